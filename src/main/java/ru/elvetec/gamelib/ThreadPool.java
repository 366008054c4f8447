/*
 * Runs submitted tasks each on its own thread, started gradually through update. submit wraps a
 * task in an unstarted Thread that reports any throwable and puts it in the queue. Each update
 * drops finished threads and then starts at most one queued thread while fewer than four are
 * tracked as running. cancelAll empties the queue and interrupts the running threads. Every change
 * to either list is made while holding the pendingThreads monitor.
 */
package ru.elvetec.gamelib;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.concurrent.RejectedExecutionException;

class ThreadPool {
    /**
     * FIFO queue of unstarted threads, also used as the lock for runningThreads.
     */
    private final LinkedList<Thread> pendingThreads;
    private ArrayList<Thread> runningThreads;
    private final int maxThreads;

    ThreadPool(){
        maxThreads = 4;
        pendingThreads = new LinkedList<Thread>();

        runningThreads = new ArrayList<Thread>();
    }

    /**
     * Walking backwards keeps indices valid while items are removed.
     */
    private void pruneFinished(){
        synchronized (pendingThreads){
            for(int i = runningThreads.size()-1; i >= 0;i--){
                if(!runningThreads.get(i).isAlive()){
                    runningThreads.remove(i);
                }
            }
        }
    }

    /**
     * Starts at most one thread per call, so five queued tasks need several update calls to all
     * begin.
     */
    private void startNext(){
        if(!pendingThreads.isEmpty() && runningThreads.size() < maxThreads){
            Log.d("TMP", "_Interface. !allRunnables.isEmpty()");

            Thread next = null;

            try{
                synchronized (pendingThreads){
                    next = pendingThreads.getFirst();
                }
            }
            catch (NoSuchElementException e){
                e.printStackTrace();
            }

            if(next != null){
                try{
                    // A thread that cancelAll cleared from the queue meanwhile is not started.
                    synchronized (pendingThreads){
                        if (pendingThreads.remove(next)) {
                            runningThreads.add(next);
                            next.start();
                        }
                    }
                }
                catch (RejectedExecutionException e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The returned thread has not been started yet; only startNext starts it, and cancelAll may
     * discard it first.
     */
    Thread submit(final Runnable runnable){
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                runnable.run();
                }catch (Throwable e){
                    GameApplication.getMainActivity().getMyAnalitics().sendError(e);
                }
            }
        });

        synchronized (pendingThreads){
            pendingThreads.add(thread);
        }

        return thread;
    }

    /**
     * Interrupting only sets each thread's flag, so a task keeps running unless it checks for
     * interruption.
     */
    void cancelAll(){
        synchronized (pendingThreads){
            try{
                pendingThreads.clear();

                for (int i = runningThreads.size()-1; i>=0; i--) {
                    runningThreads.get(i).interrupt();
                }
            }
            catch (Throwable e){
                GameApplication.getMainActivity().getMyAnalitics().sendError(e);
            }
        }
    }

    /**
     * Pruning first frees slots that finished threads still hold.
     */
    void update(){
        pruneFinished();
        startNext();
    }
}
