package ru.elvetec.gamelib;

import android.app.Application;
import android.content.Context;

/**
 * Application class of the engine: keeps the running game activity and the application context
 * for the UI, GL, timer and loader threads.
 */
public class GameApplication extends Application {
    public static boolean debugMode = false;
    private static GameActivity mainActivity;
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static GameActivity getMainActivity() {
        return mainActivity;
    }

    static void setMainActivity(GameActivity activity) {
        mainActivity = activity;
        if (context == null) context = activity.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
