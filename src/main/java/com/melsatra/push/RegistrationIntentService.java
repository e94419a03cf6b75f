/*
 * Runs on the IntentService worker thread and uploads the token only when a user credential is
 * loaded. It then records in the default preferences, under sentTokenToServer, whether that upload
 * succeeded.
 */
package com.melsatra.push;

import android.app.IntentService;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.melsatra.clientj.webapi.NVRestFactory;
import com.melsatra.common.webapi.pojo.NVPushPlatform;
import com.qkeeper.R;

import java.io.IOException;

/** Gets the GCM token from Play services, keeps it in NVPushManager.gcmToken and registers it with the service. */
public class RegistrationIntentService extends IntentService {

    public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stays false when no credential is loaded or getToken throws, so the flag is then written
        // as false.
        boolean sent = false;
        try {
            String token = InstanceID.getInstance(this).getToken(getString(R.string.gcm_defaultSenderId),
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            NVPushManager.gcmToken = token;
            if (NVRestFactory.getKeyManager().loadUserCredential() != null) {
                sent = NVPushManager.uploadUserPNSInfo(token, this, NVPushPlatform.GCM);
            }
        } catch (IOException e) {
            // getToken throws IOException, for example when Play services are unavailable; no
            // retry is made.
            Log.w("push", "GCM token: " + e.getMessage());
        }
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("sentTokenToServer", sent).apply();
    }
}
