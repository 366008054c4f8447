/*
 * Game-specific activity that plugs this game's pieces into the library's activity. It creates the
 * interstitial wrapper, loads the three game sounds into static ids, builds a Level for a
 * requested level number, and supplies the renderer and the touch handler. Analytics are switched
 * on in onCreate, after the base class has run.
 */
package asd.kids_games.dragon_rider;

import android.os.Bundle;

import ru.elvetec.gamelib.LevelRenderer;
import ru.elvetec.gamelib.SoundManager;
import ru.elvetec.gamelib.TouchControl;

public class GameActivity extends ru.elvetec.gamelib.GameActivity {
    AdmobNew adMobAds;

    /**
     * The sound ids stay -1 until loadAll() succeeds, and Level plays WIN and FAIL through them.
     */
    public static int WIN = -1;
    public static int FLY = -1;
    public static int FAIL = -1;

    @Override
    public void addADS() {
        // Any error while creating the ad wrapper is printed and swallowed, so the game still
        // starts without ads.
        try {
            adMobAds = new AdmobNew("ca-app-pub-0000000000000000/0000000000");
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public void loadAll() {
        super.loadAll();
        try {
            WIN = SoundManager.loadSound(R.raw.win);
            FLY = SoundManager.loadSound(R.raw.dragonfly);
            FAIL = SoundManager.loadSound(R.raw.step0);
        }
        catch (Throwable t)
        {
            getMyAnalitics().sendError(t , "load sounds");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analiticsenabled = true;
        myAnaliticsStack = new MyAnalitics("YOUR_ANALYTICS_API_KEY");
    }

    @Override
    public void createGame(int level) {
        // A negative level number leaves levelAbstract unchanged.
        if (level < 0) return;
        levelAbstract = new Level(level);
    }

    @Override
    public LevelRenderer createRenderer() {
        return new GameRenderer(getGlesView().renderer);
    }

    @Override
    public TouchControl createTouchControl() {
        return new MyTouchControl();
    }

    @Override
    public void settingsMessage(String name, String msg) {
        switch (name) {
            case "admob": {
                break;
            }
            case "chartboost": {
                break;
            }
        }
    }
}
