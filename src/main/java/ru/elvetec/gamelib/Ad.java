package ru.elvetec.gamelib;

/**
 * An ad source. It joins the running activity's AdControl under its id, the key that adOrder lists.
 */
public abstract class Ad {
    public String adName;
    public boolean isReady;

    public Ad(int id) {
        GameApplication.getMainActivity().getAdControl().ads.put(id, this);
    }

    public abstract void onCreate();
    public abstract void onStart();
    public abstract void onResume();
    public abstract void onPause();
    public abstract void onStop();
    public abstract void onDestroy();
    public abstract boolean show();
    public abstract boolean onBackPressed();
}
