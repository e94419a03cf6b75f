package com.melsatra.clientj.webapi;

import com.melsatra.common.webapi.pojo.user.NVUserAWSCredential;
import com.melsatra.common.webapi.pojo.user.NVUserCredential;

/** keeps the logged-in user's credential (with its token) and the last S3 credential */
public interface NVKeyManager {

    /** null when nobody is logged in */
    NVUserCredential loadUserCredential();

    void saveUserCredential(NVUserCredential credential);

    void saveAWSCredential(NVUserAWSCredential credential);

    void wipeAll();
}
