package com.melsatra.aws.android;

import android.content.SharedPreferences;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.melsatra.application.NVAppConfig;

/**
 * Keeps the temporary AWS credential handed out by the service in the SharedPreferences given to it and makes
 * the S3 client from it; the endpoint is the setting "s3.endpoint", with path-style access (http://host/bucket/key).
 */
public class AmazonClientManager {

    private static final String KEY_ID = "aws_key_id", SECRET = "aws_secret_key", TOKEN = "aws_security_token",
            EXPIRES = "aws_expires", REGION = "aws_region", USER = "aws_user", POLICY = "aws_policy_type";

    private final SharedPreferences sp;

    private AmazonS3Client s3Client;

    /** the key id and token s3Client was made with */
    private String clientStamp;

    public AmazonClientManager(SharedPreferences settings) {
        this.sp = settings;
    }

    /** The S3 client for the credential kept; an anonymous one when none is kept or it has expired. */
    public synchronized AmazonS3Client s3() {
        String keyID = sp.getString(KEY_ID, null);
        boolean none = keyID == null || isExpired();
        String token = sp.getString(TOKEN, null);
        String stamp = none ? "" : keyID + "|" + token;
        if (s3Client == null || !stamp.equals(clientStamp)) {
            AWSCredentials credentials = none ? new AnonymousAWSCredentials() : token == null || token.isEmpty()
                    ? new BasicAWSCredentials(keyID, sp.getString(SECRET, null))
                    : new BasicSessionCredentials(keyID, sp.getString(SECRET, null), token);
            s3Client = new AmazonS3Client(credentials);
            s3Client.setEndpoint(NVAppConfig.get("s3.endpoint"));
            s3Client.setS3ClientOptions(new S3ClientOptions().withPathStyleAccess(true));
            clientStamp = stamp;
        }
        return s3Client;
    }

    public synchronized void setCredentials(String keyID, String keySecret, String token, String expires, String region) {
        sp.edit().putString(KEY_ID, keyID).putString(SECRET, keySecret).putString(TOKEN, token)
                .putString(EXPIRES, expires).putString(REGION, region).commit();
    }

    /**
     * True when a credential is kept for this user and policy type and has not expired. Otherwise the kept one is
     * dropped, the user and policy are remembered, and the caller must fetch and set a new one.
     */
    public synchronized boolean validateCredentials(String username, String policyType) {
        if (username.equals(sp.getString(USER, null)) && policyType.equals(sp.getString(POLICY, null))
                && sp.getString(KEY_ID, null) != null && !isExpired()) {
            return true;
        }
        wipe();
        sp.edit().putString(USER, username).putString(POLICY, policyType).commit();
        return false;
    }

    public synchronized void wipe() {
        sp.edit().remove(KEY_ID).remove(SECRET).remove(TOKEN).remove(EXPIRES).remove(REGION).remove(USER).remove(POLICY).commit();
        s3Client = null;
    }

    /** expires is the end of the credential in ms since 1970; none given (0 or not a number) means the service set no end. */
    private boolean isExpired() {
        try {
            long expires = Long.parseLong(sp.getString(EXPIRES, "0").trim());
            return expires > 0 && expires <= System.currentTimeMillis();
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
