// Stand-in for Google Play services (com.google.android.gms.iid.InstanceID): the token is made on this phone, kept in
// the app's preferences until deleted, and refused with IOException("SERVICE_NOT_AVAILABLE") without Play services.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
    private final Context context;
    private final SharedPreferences sp;

    private InstanceID(Context context) {
        this.context = context;
        sp = context.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }

    public String getId() {
        String id = sp.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "").substring(0, 11);
            sp.edit().putString("id", id).commit();
        }
        return id;
    }

    /**
     * extras is ignored in this stub, while Play services sends it along with the token request.
     */
    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
            throw new IOException("SERVICE_NOT_AVAILABLE");
        }
        String key = "token|" + authorizedEntity + "|" + scope;
        String token = sp.getString(key, null);
        if (token == null) {
            token = getId() + ":" + UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString(key, token).commit();
        }
        return token;
    }
}
