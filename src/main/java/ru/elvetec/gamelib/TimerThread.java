/*
 * Runs the game step loop on its own thread for as long as the main activity's backgroundThread
 * still refers to this thread. Assigning another thread there, or interrupting this one, ends the
 * loop. A Throwable from gameStep is reported and the loop continues. Any other error in the loop
 * is reported and the loop goes on to its next step.
 */
package ru.elvetec.gamelib;

import android.util.Log;

import java.util.concurrent.TimeUnit;

/**
 * Calls gameStep on the main activity about every 30 ms, at thread priority 9.
 */
class TimerThread extends Thread{
    private final String threadName="gameControl/MyTimerThread";
    TimerThread(){
        super();
        setName(threadName);
        setPriority(9);
    }
    @Override
    public void run() {
        long lastStepTime=System.currentTimeMillis();
        Log.d("MyTimer", "started");
        while (!isInterrupted()) try {
            // Logs when the time since the previous step's start exceeds 60 ms.
            if (System.currentTimeMillis()-lastStepTime>60) {
                Log.i("TIME", "step time=" + (System.currentTimeMillis() - lastStepTime));
            }
            lastStepTime=System.currentTimeMillis();
            if (GameApplication.getMainActivity().backgroundThread!=TimerThread.this) return;
            try {
                GameApplication.getMainActivity().gameStep();
            } catch (Exception | Error ex) {
                GameApplication.getMainActivity().getMyAnalitics().sendError(ex, threadName);
            }

            int delay=30;
            // Sleeps for what remains of the 30 ms slot, e.g. a 12 ms step sleeps 18 ms. A step
            // over 30 ms gives a negative delay, and TimeUnit.sleep returns at once.
            delay-=(int) (System.currentTimeMillis() - lastStepTime);
            if (delay>30) delay=30;
            TimeUnit.MILLISECONDS.sleep(delay);
        }  catch (InterruptedException ex) {
            ex.printStackTrace();
            return;
        } catch (Throwable ex){
            GameApplication.getMainActivity().getMyAnalitics().sendError(ex);
        }
        super.run();
        Log.d("MyTimer", "end");
    }
}
