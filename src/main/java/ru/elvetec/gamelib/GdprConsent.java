package ru.elvetec.gamelib;

import android.app.Activity;
import android.util.Log;

/**
 * Consent step for the ad publishers. The consent service behind it is an ad service and is not
 * rebuilt here: the publisher ids are kept and no service is consulted.
 */
public class GdprConsent {
    final String[] publisherIds;

    public GdprConsent(String[] publisherIds) {
        this.publisherIds = publisherIds;
    }

    public void loadConsent(Activity activity) {
        Log.d("GDPR", "consent service not consulted for " + publisherIds.length + " publisher ids");
    }
}
