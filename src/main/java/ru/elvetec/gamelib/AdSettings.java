package ru.elvetec.gamelib;

import android.util.Log;

import java.util.ArrayList;

public  class AdSettings {
    private final String TAG = "SETTINGS";
    private final String SETTINGS_FILE_NAME = "ad_settings.txt";

    public AdSettings() {
        GameApplication.getMainActivity().runIt_parallelThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "new MySettings");
                setDefaultSettings();

                if (Thread.currentThread().isInterrupted()) return;

                readSettingsFile();

                if (Thread.currentThread().isInterrupted()) return;

                GameApplication.getMainActivity().getAdsControl().myAD.refreshImage.run();

                if (Thread.currentThread().isInterrupted()) return;

                GameApplication.getMainActivity().network.fileLoader.download(SETTINGS_FILE_NAME);

                if (Thread.currentThread().isInterrupted()) return;

                readSettingsFile();

                if (Thread.currentThread().isInterrupted()) return;

                if (GameApplication.getMainActivity().getAdsControl().myAD.appToPromoute != null && GameApplication.getMainActivity().getAdsControl().myAD.appToPromouteLoadedImage != null && GameApplication.getMainActivity().getAdsControl().myAD.appToPromoute.equals(GameApplication.getMainActivity().getAdsControl().myAD.appToPromouteLoadedImage)) {
                    Log.e(TAG, "MainActivity.adsControl.myAD.appToPromoute.equals(MainActivity.adsControl.myAD.appToPromouteLoadedImage)");
                    return;
                }
                if (Thread.currentThread().isInterrupted()) return;

                if (GameApplication.getMainActivity().getAdsControl().myAD.appToPromoute != null) {
                    GameApplication.getMainActivity().network.fileLoader.download(GameApplication.getMainActivity().getAdsControl().myAD.appToPromoute + ".jpg");
                    GameApplication.getMainActivity().getAdsControl().myAD.refreshImage.run();
                }
            }
        });
    }

    private void readSettingsFile() {
        Log.e(TAG, "start read settingsMessage file");

        try {
            ArrayList<String> o = GameApplication.getMainActivity().network.fileLoader.readLines(SETTINGS_FILE_NAME, GameApplication.getMainActivity());
            if (o == null || o.isEmpty())
                return;
            GameApplication.getMainActivity().getAdsControl().adPriority.clear();

            for (String s : o) {
                try {
                    String key = s.substring(0, s.indexOf("["));
                    // a line without a "=package" prefix applies to every package
                    boolean needUse = true;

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
                                Integer l = Integer.parseInt(s.substring(s.indexOf("]") + 1));
                                GameApplication.getMainActivity().getAdsControl().adPriority.add(l);
                                break;
                            case "admob_rewarded":
                                break;
                            case "exit":
                                GameApplication.getMainActivity().getAdsControl().myAD.appToPromoute = s.substring(s.indexOf("]") + 1);

                                break;
                            case "fileServer":
                                GameApplication.getMainActivity().network.fileServers.add(GameApplication.getMainActivity().network.new ServerAddress(s.substring(s.indexOf("]") + 1, s.lastIndexOf(":")), Integer.parseInt(s.substring(s.lastIndexOf(":") + 1))));

                                break;
                            case "javaServer":
                                GameApplication.getMainActivity().network.javaServers.add(GameApplication.getMainActivity().network.new ServerAddress(s.substring(s.indexOf("]") + 1, s.lastIndexOf(":")), Integer.parseInt(s.substring(s.lastIndexOf(":") + 1))));

                                break;
                            default:
                                GameApplication.getMainActivity().settingsMessage(action, s);
                                break;
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            //#end read settingsMessage file
            Log.e(TAG, "end read settingsMessage file." + "adPriority=" + GameApplication.getMainActivity().getAdsControl().adPriority.toString() + "   myAD.appToPromoute=" + GameApplication.getMainActivity().getAdsControl().myAD.appToPromoute);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void setDefaultSettings() {
        Log.e(TAG, "set defoults ADPriority");
        GameApplication.getMainActivity().getAdsControl().adPriority.clear();
        GameApplication.getMainActivity().getAdsControl().adPriority.add(0);
        GameApplication.getMainActivity().getAdsControl().adPriority.add(3);

        GameApplication.getMainActivity().network.javaServers.add(GameApplication.getMainActivity().network.new ServerAddress("203.0.113.10", 36487));
        GameApplication.getMainActivity().network.javaServers.add(GameApplication.getMainActivity().network.new ServerAddress("203.0.113.20", 36487));
        GameApplication.getMainActivity().network.javaServers.add(GameApplication.getMainActivity().network.new ServerAddress("gameserver.example", 36487));

        GameApplication.getMainActivity().network.fileServers.add(GameApplication.getMainActivity().network.new ServerAddress("http://gameserver.example", 80));
        GameApplication.getMainActivity().network.fileServers.add(GameApplication.getMainActivity().network.new ServerAddress("http://files-mirror.example", 80));
        GameApplication.getMainActivity().network.fileServers.add(GameApplication.getMainActivity().network.new ServerAddress("http://203.0.113.10", 80));

        GameApplication.getMainActivity().network.fileServers.add(GameApplication.getMainActivity().network.new ServerAddress("http://203.0.113.20", 80));
    }
}
