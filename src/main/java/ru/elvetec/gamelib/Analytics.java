/*
 * Collects screen names, named events and error reports into three lock-free queues that any
 * thread may add to, and writes each entry to the Android log as it arrives. Nothing in this class
 * removes entries.
 */
package ru.elvetec.gamelib;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.ConcurrentLinkedQueue;

public class Analytics{
    protected final ConcurrentLinkedQueue<String[]> eventStack = new ConcurrentLinkedQueue<>();
    protected final ConcurrentLinkedQueue<String> screenStack = new ConcurrentLinkedQueue<>();
    protected final ConcurrentLinkedQueue<String[]> errorStack = new ConcurrentLinkedQueue<>();

    void logScreen(String name) {
            screenStack.add(name);
            Log.d("SCREEN", name);
    }

    void logEvent(String name, String details) {
            eventStack.add(new String[]{name, details});
            Log.d(name, details);
    }

    public void step(){

    }

    public void sendError(Throwable e){
        sendError(e,Thread.currentThread().getName());
    }
    /**
     * Builds the report text from the tag, the app's version name when the package lookup
     * succeeds, and the throwable's stack trace; a null throwable gives just the header.
     */
    public void sendError(Throwable e, String tag){
        String result = "Exception|Error ";
        result+="in thread: "+tag+"\n";
        String appVersion;
        try {
            appVersion =
                    "Version:  " +
                            GameApplication.getContext().getPackageManager()
                                    .getPackageInfo(GameApplication.getContext().getPackageName(), 0).versionName;
        } catch (Exception e1) {
            e1.printStackTrace();
            appVersion = null;
        }
        if (appVersion != null) result += "appVersion:" + appVersion + "\n";
        if (e != null) {
            e.printStackTrace();
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            // Keeps the trace from its first "Caused by" onward; with no cause indexOf returns -1,
            // so max turns it into 0 and the whole trace is kept.
            result+=sw.toString().substring(Math.max(0,sw.toString().indexOf("Caused by")));
        }
        Log.e("ERROR",result);
        errorStack.add(new String[]{"ERROR",result});
    }
}
