/*
 * Persists the user credential and the S3 credential as JSON strings under two keys of one private
 * preferences file. Every write goes through commit, so it is on disk before the call returns, and
 * wipeAll clears both keys in a single commit.
 */
package com.melsatra.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.melsatra.clientj.webapi.NVKeyManager;
import com.melsatra.common.webapi.pojo.user.NVUserAWSCredential;
import com.melsatra.common.webapi.pojo.user.NVUserCredential;
import com.melsatra.common.webapi.pojo.util.NVObjectMapperFactory;

/** keeps the user credential and the S3 credential as JSON in the app's preferences */
public class NVClientKeyManager implements NVKeyManager {

    private static final String PREFS = "nv_client_keys";
    private static final String KEY_USER = "user_credential";
    private static final String KEY_AWS = "aws_credential";

    private final SharedPreferences sp;

    public NVClientKeyManager(Context context) {
        sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    @Override
    public NVUserCredential loadUserCredential() {
        return load(KEY_USER, NVUserCredential.class);
    }

    @Override
    public void saveUserCredential(NVUserCredential credential) {
        save(KEY_USER, credential);
    }

    @Override
    public void saveAWSCredential(NVUserAWSCredential credential) {
        save(KEY_AWS, credential);
    }

    @Override
    public void wipeAll() {
        sp.edit().remove(KEY_USER).remove(KEY_AWS).commit();
    }

    /**
     * A missing key and a string that fails to parse both give null, so callers cannot tell an
     * absent credential from a corrupt one.
     */
    private <T> T load(String key, Class<T> type) {
        String json = sp.getString(key, null);
        if (json == null) {
            return null;
        }
        try {
            return NVObjectMapperFactory.getObjectMapper().readValue(json, type);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Saving null stores a null string, which SharedPreferences treats as removing the key, so a
     * later load returns null. A serialization failure is only logged and leaves the old value in
     * place.
     */
    private void save(String key, Object value) {
        try {
            sp.edit().putString(key, value == null ? null : NVObjectMapperFactory.getObjectMapper().writeValueAsString(value))
                    .commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
