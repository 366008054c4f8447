/*
 * Hosts the game: onCreate sets up a full-screen window, builds the frame hierarchy holding the GL
 * view, loads the saved control type and starts consent and ad setup. The lifecycle callbacks
 * pause and resume the GL view, ads, music, the worker pool and a background TimerThread, and on
 * resume move the screen manager off the play or ad screen. gameStep runs pending work, steps the
 * current level, requests a render and applies volume keys recorded by onKeyDown. Progress and
 * settings are read from SettingsStore under "levelId", "level_N", "controlType", "feedback" and
 * "login". Several methods return null or do nothing here, so game content comes from overriding
 * them.
 */
package ru.elvetec.gamelib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;

public class GameActivity extends Activity {
    public FrameLayout mainFrame;
    public FrameLayout gameFrame;
    protected Analytics myAnaliticsStack;
    public GdprConsent myGDPR;
    public BitmapCache utilMetods=new BitmapCache();
    public PlaceholderStub gravityControl;
    public ControlType controlType;
    private GlesView glesView;
    /**
     * Set the first time mesh loading passes half progress, so gameStep calls loadAll once per
     * activity instance.
     */
    private boolean levelLoaded=false;
    private SoundManager sound;
    private int scoreAllLevels;
    /**
     * Holds work submitted through runIt_parallelThread; gameStep updates it and onPause cancels
     * it.
     */
    ThreadPool threads=new ThreadPool();
    private AdControl adControl;
    protected GameLevel levelAbstract;
    private String packageName;
    AdSettings adSettings;
    NetworkDownloader networkDownloader;
    /**
     * Pending volume key: null means none, true means up, false means down. onKeyDown writes it
     * and applyVolumeKey clears it after changing the volume.
     */
    Boolean volumeKeyPressed;
    /**
     * Captured in onResume; gameStep logs its state when it is no longer alive.
     */
    Thread mainThread;
    /**
     * A new one is started in each onResume, and onPause interrupts it and drops the reference.
     */
    TimerThread backgroundThread;
    public boolean analiticsenabled=false;
    int currentLevel=0;
    public ControlType defControlType=ControlType.swipes;

    /**
     * Calls createGame whenever there is no level or its levelId differs from currentLevel. The
     * base createGame does nothing, so an override decides what levelAbstract holds afterwards.
     */
    public GameLevel getLevel() {
        if (levelAbstract==null || levelAbstract.levelId!=currentLevel)
            createGame(currentLevel);
        return levelAbstract;
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("TMP"," MainActivity onCreate.");
        // Registers this instance so static helpers such as askFeedback, which reach the activity
        // through GameApplication.getMainActivity, find it.
        GameApplication.setMainActivity(this);
        packageName = this.getPackageName();
        networkDownloader = new NetworkDownloader();
        // Installed before the rest of setup, so uncaught exceptions thrown later in onCreate
        // already pass through the handler.
        setupExceptionHandler();
        // Hide the window title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Window flags are set before setContentView below; Android requires requestWindowFeature
        // to run before content is added.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN );
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        updateAllLevelsScore();
        glesView=new GlesView(this);
        glesView.initGl();
        mainFrame=new FrameLayout(this);
        setContentView(mainFrame);

        // gameFrame sits inside mainFrame and holds the GL view; onResume and onPause attach and
        // detach the touch listener on gameFrame.
        gameFrame=new FrameLayout(this);

        mainFrame.addView(gameFrame);

        gameFrame.addView(glesView);
        controlType=loadControlType();

        sound=new SoundManager();
        setAdControl(new AdControl());
        // Consent loading is wrapped in a Throwable catch, so a failure is printed and ad setup
        // below still runs.
        this.myGDPR = new GdprConsent(getPublisherIDs());
        try {
            myGDPR.loadConsent(this);
        } catch (Throwable t) {
            t.printStackTrace();
        }

        // addADS is an empty hook in this class and runs before onCreateAds.
        addADS();

        getAdControl().onCreateAds();


    }

    private void setupExceptionHandler() {
        // Replaces the default handler for every thread in the process, and hands each exception
        // on to the one it replaces, which ends the process. It reads myAnaliticsStack when the
        // exception happens, not when the handler is installed.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                if (myAnaliticsStack != null) myAnaliticsStack.sendError(e);
                if (previous != null) previous.uncaughtException(t, e);
            }
        });
    }

    public void addADS() {


    }

    /**
     * loadControlType matches stored strings against these constant names, so renaming a constant
     * makes saved settings fall back to defControlType.
     */
    public enum ControlType { buttons, swipes, buttonsAndSwipes, taptap, gravity,touch ,touchAndSwipe,gravityAndSwipe}

    /**
     * Passed to GdprConsent in onCreate; the base returns one fixed id.
     */
    public String[] getPublisherIDs() {
        return new String[]{"1234"};
    }

    public HashMap<String, ControlType> getControlTypes() {// add custom control types
        return null;
    }

    /**
     * Sums the stored scores of every level below the stored level id. For example, with levelId 3
     * it adds level_0, level_1 and level_2; with levelId 0 the total is 0.
     */
    void updateAllLevelsScore() {
        int allLevels=0;
        for(int i=0;i<getLevelId();i++) {
            allLevels+=loadLevelScore(i);
        }
        scoreAllLevels=allLevels;
        Log.d("TMP","updateAllLevelsScore ="+scoreAllLevels);
    }

    /**
     * Compares the stored "controlType" string with each enum name, ignoring case, so "SWIPES"
     * yields swipes. A missing or unmatched value yields defControlType.
     */
    private ControlType loadControlType() {
        ControlType[] types=ControlType.values();
        try {
            String ct = null;
            try {
                ct = SettingsStore.readString("controlType", GameApplication.getContext());
            } catch (ClassCastException e1) {
                e1.printStackTrace();
            }
            if (ct != null) {
                for (ControlType t:types){
                    if (ct.equalsIgnoreCase(t.name())) return t;
                }
            }
        } catch(Throwable t) {
            // Any other failure is reported and the default is returned.
            getMyAnalitics().sendError(t);
        }
        return defControlType;
    }

    void setAdControl(AdControl adControl) {
        this.adControl = adControl;
    }

    AdControl getAdControl() {
        return adControl;
    }

    /**
     * Reaches the play screen through glesView, so it needs onCreate to have built glesView first.
     */
    public void addButtonToPlayScreen(Sprite btn) {
        getGlesView().renderer.screenManager.playScreen.buttons.add(btn);
    }

    /**
     * The base returns null; the hooks from here to loadAll return null or do nothing until
     * overridden.
     */
    public LevelRenderer createRenderer() {
        return null;
    }

    public void createGame(int num) {
    }

    public ArrayList<Object> getControlButtons() { // add custom control buttons
        return null;
    }

    public SceneActor createPaint(ScreenManager screenManager) {
        return null;
    }

    public ArrayList<Object> getScoreFieldsForMenu() { // add fields for main meny
        return null;
    }

    public ArrayList<Object> getScoreFieldsForPlay() {
        return null;
    }

    public TouchControl createTouchControl() {
        return null;
    }

    public void loadAll() {
    }

    public Analytics getMyAnalitics() {
        return myAnaliticsStack;
    }

    /**
     * Applies at most one pending volume step to the music stream; the step is one tenth of the
     * maximum, rounded down by integer division.
     */
    void applyVolumeKey() {
        if (volumeKeyPressed!=null) {
            AudioManager audio = ((AudioManager) GameApplication.getContext().getSystemService(Context.AUDIO_SERVICE));
            if (audio==null)
            {
                // Leaves volumeKeyPressed set, so the next gameStep tries again.
                return;
            }
            int current=audio.getStreamVolume(AudioManager.STREAM_MUSIC);
            // Example: with a maximum of 15 the step is 1, so up from 14 gives min(15, 15) = 15
            // and down from 0 gives max(0, -1) = 0. Flag 0 shows no system volume UI.
            audio.setStreamVolume(AudioManager.STREAM_MUSIC,
                    volumeKeyPressed ?
                            Math.min(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC),current+audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)/10) :
                            Math.max(0,current-audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)/10),
                            0);
            SoundManager.updateSystemVolume();
            // Clearing the pending key makes one key press change the volume once.
            volumeKeyPressed=null;
        }
    }

    /**
     * 30000 ms is 30 seconds.
     */
    public int getAdsDelay_ms() {
        return 30000;//ms
    }

    String getAppPackage() {
        return packageName;
    }

    /**
     * Returns false once "feedback" is saved, so the feedback screen is shown at most once. It is
     * shown only when the stored level id is 5 or more.
     */
    static boolean askFeedback() {
        if (SettingsStore.readBoolean("feedback",GameApplication.getContext())) {
            Log.e("TMP","askFeedback alreadySended");
            return false;
        }
        if (getLevelId()>=5) {
            SettingsStore.saveBoolean("feedback",GameApplication.getContext(),true);
            // Records now as the ad control's last show time before switching to the feedback
            // screen.
            GameApplication.getMainActivity().getAdControl().lastShowTime = System.currentTimeMillis();
            GameApplication.getMainActivity().getGlesView().renderer.screenManager.setNextScreen(GameApplication.getMainActivity().getGlesView().renderer.screenManager.feedbackScreen);
            return true;
        }
        return false;
    }



    void showLevelEnd() {
        getGlesView().renderer.screenManager.setNextScreen(getGlesView().renderer.screenManager.adScreen);

    }

    /**
     * Does not call super, so back only does what the current screen's onBack does.
     */
    @Override
    public void onBackPressed() {
        try {
            getGlesView().renderer.screenManager.currentScreen.onBack();
        } catch(Throwable t) {
            getMyAnalitics().sendError(t);
        }
    }
    public void settingsMessage(String name, String message) {}
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onPause() {
        super.onPause();
        // All steps share one try, so if one throws, the steps after it are skipped and the error
        // is reported.
        try {
            getGlesView().onPause();
            getAdControl().onPauseAds();
            threads.cancelAll();
            getSound().stopMusic();
            backgroundThread.interrupt();
            backgroundThread=null;
            // Removing the listener stops touch handling while paused; onResume sets it again.
            gameFrame.setOnTouchListener(null);
        } catch(Throwable t) {
            getMyAnalitics().sendError(t);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onResume() {
        super.onResume();
        // Captured before the background thread starts, so gameStep has a thread to check.
        mainThread=Thread.currentThread();
        // Interrupts any thread left from a previous resume before starting a new one.
        if (backgroundThread!=null)
            backgroundThread.interrupt();
        backgroundThread=new TimerThread();
        backgroundThread.start();
        try {
            // A game in progress comes back on the pause screen, and a pending ad screen is
            // replaced by the game menu.
            if (getGlesView().renderer.screenManager!=null && getGlesView().renderer.screenManager.currentScreen==getGlesView().renderer.screenManager.playScreen) {
                getGlesView().renderer.screenManager.setNextScreen(getGlesView().renderer.screenManager.pauseScreen);
            }
            if (getGlesView().renderer.screenManager!=null && getGlesView().renderer.screenManager.currentScreen== getGlesView().renderer.screenManager.adScreen) {
                getGlesView().renderer.screenManager.setNextScreen(getGlesView().renderer.screenManager.gameMenu);
            }
            nextMusic();
            getGlesView().onResume();
            getAdControl().onResumeAds();
        } catch(Throwable t) {
            getMyAnalitics().sendError(t);
        }
        // The touch control is created lazily on the first resume. The base createTouchControl
        // returns null, which leaves gameFrame with no listener.
        if (getGlesView().renderer.touchControl==null) {
            getGlesView().renderer.touchControl=GameApplication.getMainActivity().createTouchControl();
        }
        // Runs outside the try, so the listener is set even if the steps above failed.
        gameFrame.setOnTouchListener(getGlesView().renderer.touchControl);

    }

    public int getScoreAllLevels() {
        return scoreAllLevels;
    }

    public GlesView getGlesView() {
        return glesView;
    }
    public SoundManager getSound() {
        return sound;
    }

    /**
     * Step order: queued thread work, then the level step, then a render request. After these come
     * the one-time loadAll, the analytics step and the pending volume key.
     */
    void gameStep() {
        threads.update();
        getLevel().levelStep();
        getGlesView().requestRender();

        // Fires once, when mesh loading first passes half progress.
        if (!levelLoaded && getGlesView().renderer.meshLoader.progress>0.5f) {
            loadAll();
            levelLoaded=true;
        }
        getMyAnalitics().step();
        applyVolumeKey();
        String mainThreadStatus=mainThread.getState().toString();
        if (!mainThread.isAlive()) {
            Log.e("TMP", "mainThreadStatus=" + mainThreadStatus);
        }
    }

    public void nextMusic() {
    }

    /**
     * Returns the thread that ThreadPool.submit gives back for the task.
     */
    public Thread runIt_parallelThread(Runnable run) {
        return threads.submit(run);
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            getAdControl().onStopAds();
        } catch(Throwable t) {
            getMyAnalitics().sendError(t);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            getAdControl().onDestroyAds();
        } catch(Throwable t) {
            getMyAnalitics().sendError(t);
        }
    }
    @Override
    public void onStart() {
        super.onStart();
        try {
            getAdControl().onStartAds();
        } catch(Throwable t) {
            getMyAnalitics().sendError(t);
        }
    }


    /**
     * Reads the stored "levelId" setting; askFeedback and updateAllLevelsScore both depend on it.
     */
    static int getLevelId() {
        return SettingsStore.readInt("levelId", GameApplication.getContext());
    }
    static String getLogin() {
        String login = SettingsStore.readString("login", GameApplication.getContext());
        // A missing login becomes an empty string, so callers get a non-null value.
        if (login==null) login ="";
        return login;
    }

    /**
     * Key is "level_" plus the number, e.g. "level_3".
     */
    static int loadLevelScore(int num) {
        return SettingsStore.readInt("level_"+num, GameApplication.getContext());
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        try {
            // Volume keys are only recorded here; applyVolumeKey applies them on the next game
            // step.
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                volumeKeyPressed=true;
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                volumeKeyPressed=false;
                return true;
            }
        } catch(Throwable t) {
            getMyAnalitics().sendError(t);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Returning true marks volume key releases as handled, so default handling does not act on
        // them.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // Long presses of the volume keys are consumed as well, so only onKeyDown's recorded step
        // applies.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return true;
        }
        return super.onKeyLongPress(keyCode, event);
    }

}
