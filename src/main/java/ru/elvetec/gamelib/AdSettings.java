/*
 * Loads the ad and server configuration on a background thread: built-in defaults first, then any
 * cached settings file, then a freshly downloaded copy. Each stage is applied to the main
 * activity's ad control and network downloader lists. readSettingsFile runs twice, so the cached
 * values stay in force until the download finishes. After the second read, the promo loader runs
 * again with a newly downloaded image only when the configured promo app name differs from the one
 * already loaded.
 */
package ru.elvetec.gamelib;

import android.util.Log;

import java.util.ArrayList;

public  class AdSettings {
    private final String TAG = "SETTINGS";
    private final String SETTINGS_FILE_NAME = "ad_settings.txt";

    public AdSettings() {
        // Everything runs on the thread the main activity supplies. Each isInterrupted check lets
        // a cancelled thread stop between steps, and whatever was already applied stays in place.
        GameApplication.getMainActivity().runIt_parallelThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "new MySettings");
                setDefaultSettings();

                if (Thread.currentThread().isInterrupted()) return;

                readSettingsFile();

                if (Thread.currentThread().isInterrupted()) return;

                // The promo loader runs on the cached settings before the network download, so a
                // promo that was already configured does not wait for the network.
                GameApplication.getMainActivity().getAdControl().promo.loader.run();

                if (Thread.currentThread().isInterrupted()) return;

                GameApplication.getMainActivity().networkDownloader.fileHelper.downloadFile(SETTINGS_FILE_NAME);

                if (Thread.currentThread().isInterrupted()) return;

                readSettingsFile();

                if (Thread.currentThread().isInterrupted()) return;

                // A promo already loaded under the same app name needs no new image, so the thread
                // ends here. A null on either side falls through.
                if (GameApplication.getMainActivity().getAdControl().promo.appName != null && GameApplication.getMainActivity().getAdControl().promo.loadedAppName != null && GameApplication.getMainActivity().getAdControl().promo.appName.equals(GameApplication.getMainActivity().getAdControl().promo.loadedAppName)) {
                    Log.e(TAG, "MainActivity.adsControl.promo.appName.equals(MainActivity.adsControl.promo.loadedAppName)");
                    return;
                }
                if (Thread.currentThread().isInterrupted()) return;

                if (GameApplication.getMainActivity().getAdControl().promo.appName != null) {
                    // The image name is the app name plus ".jpg", so "puzzle" gives "puzzle.jpg".
                    // The loader then runs again to pick it up.
                    GameApplication.getMainActivity().networkDownloader.fileHelper.downloadFile(GameApplication.getMainActivity().getAdControl().promo.appName + ".jpg");
                    GameApplication.getMainActivity().getAdControl().promo.loader.run();
                }
            }
        });
    }

    /**
     * Lines have the form prefix[action]value. A missing or empty file returns before adOrder is
     * cleared, so the defaults stay. A file with lines but no interstitial entry leaves adOrder
     * empty. Any line that throws, such as one with no brackets or a non-numeric number, is
     * skipped on its own by the inner catch.
     */
    private void readSettingsFile() {
        Log.e(TAG, "start read settingsMessage file");

        try {
            ArrayList<String> lines = GameApplication.getMainActivity().networkDownloader.fileHelper.readLines(SETTINGS_FILE_NAME, GameApplication.getMainActivity());
            if (lines == null || lines.isEmpty())
                return;
            GameApplication.getMainActivity().getAdControl().adOrder.clear();

            for (String s : lines) {
                try {
                    String key = s.substring(0, s.indexOf("["));
                    // a line without a "=package" prefix applies to every package
                    boolean needUse = true;

                    // A key longer than one character applies only when it is "=" followed by this
                    // app's package name, compared ignoring case. So "=my.pkg[exit]x" applies only
                    // in package my.pkg, while "[exit]x" or a one-character key applies
                    // everywhere.
                    if (key.length() > 1) {
                        needUse = false;
                        if (key.substring(1).equalsIgnoreCase(GameApplication.getContext().getPackageName())) {
                            if (key.substring(0, 1).equalsIgnoreCase("=")) {
                                needUse = true;
                            }
                        }
                    }

                    if (needUse) {
                        String action = s.substring(s.indexOf("[") + 1, s.indexOf("]"));

                        switch (action) {
                            case "interstitial":
                                // Each interstitial line appends one integer, so these lines give
                                // adOrder its order.
                                GameApplication.getMainActivity().getAdControl().adOrder.add(Integer.parseInt(s.substring(s.indexOf("]") + 1)));
                                break;
                            case "admob_rewarded":
                                break;
                            case "exit":
                                GameApplication.getMainActivity().getAdControl().promo.appName = s.substring(s.indexOf("]") + 1);

                                break;
                            case "fileServer":
                                GameApplication.getMainActivity().networkDownloader.adServers.add(0, GameApplication.getMainActivity().networkDownloader.new ServerAddress(s.substring(s.indexOf("]") + 1, s.lastIndexOf(":")), Integer.parseInt(s.substring(s.lastIndexOf(":") + 1))));

                                break;
                            case "javaServer":
                                GameApplication.getMainActivity().networkDownloader.gameServers.add(0, GameApplication.getMainActivity().networkDownloader.new ServerAddress(s.substring(s.indexOf("]") + 1, s.lastIndexOf(":")), Integer.parseInt(s.substring(s.lastIndexOf(":") + 1))));

                                break;
                            default:
                                // Unknown actions go to the main activity with the whole raw line,
                                // so the activity parses its own value.
                                GameApplication.getMainActivity().settingsMessage(action, s);
                                break;
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            //#end read settingsMessage file
            Log.e(TAG, "end read settingsMessage file." + "adPriority=" + GameApplication.getMainActivity().getAdControl().adOrder.toString() + "   promo.appName=" + GameApplication.getMainActivity().getAdControl().promo.appName);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets adOrder to two fixed entries and appends the built-in game and ad servers after
     * whatever the lists already hold. This runs before any file is read, so file entries, which
     * are prepended later, come first.
     */
    private void setDefaultSettings() {
        Log.e(TAG, "set defoults ADPriority");
        GameApplication.getMainActivity().getAdControl().adOrder.clear();
        GameApplication.getMainActivity().getAdControl().adOrder.add(0);
        GameApplication.getMainActivity().getAdControl().adOrder.add(3);

        // The stored "server_ip" setting, when there is one, stands in for the fixed IP addresses.
        String ip = SettingsStore.readString("server_ip", GameApplication.getContext());
        // When a stored value exists, the first and second entries both use that one address.
        String firstIp = ip == null ? "203.0.113.10" : ip, secondIp = ip == null ? "203.0.113.20" : ip;
        GameApplication.getMainActivity().networkDownloader.gameServers.add(GameApplication.getMainActivity().networkDownloader.new ServerAddress(firstIp, 36487));
        GameApplication.getMainActivity().networkDownloader.gameServers.add(GameApplication.getMainActivity().networkDownloader.new ServerAddress(secondIp, 36487));
        GameApplication.getMainActivity().networkDownloader.gameServers.add(GameApplication.getMainActivity().networkDownloader.new ServerAddress("gameserver.example", 36487));

        GameApplication.getMainActivity().networkDownloader.adServers.add(GameApplication.getMainActivity().networkDownloader.new ServerAddress("http://gameserver.example", 80));
        GameApplication.getMainActivity().networkDownloader.adServers.add(GameApplication.getMainActivity().networkDownloader.new ServerAddress("http://files-mirror.example", 80));
        GameApplication.getMainActivity().networkDownloader.adServers.add(GameApplication.getMainActivity().networkDownloader.new ServerAddress("http://" + firstIp, 80));

        GameApplication.getMainActivity().networkDownloader.adServers.add(GameApplication.getMainActivity().networkDownloader.new ServerAddress("http://" + secondIp, 80));
    }
}
