/*
 * Checked exception for a cloud call that was refused or failed. It carries the result class and
 * the error code beside the text message.
 */
package com.melsatra.clientj.webapi.exception;

import com.melsatra.common.webapi.api.pojo.NVRestAPIReturnErrorCode;
import com.melsatra.common.webapi.api.pojo.NVRestAPIReturnResult;

/** a refused or failed call of the cloud service */
public class NVAPIException extends Exception {

    private final NVRestAPIReturnResult returnResult;
    private final NVRestAPIReturnErrorCode returnErrorCode;

    public NVAPIException(NVRestAPIReturnResult returnResult, NVRestAPIReturnErrorCode returnErrorCode, String message) {
        // The message is the code name, plus the text when there is one. For example,
        // TOKEN_INVALID with "expired" gives "TOKEN_INVALID: expired", and a null message gives
        // just "TOKEN_INVALID". A null error code makes name() throw.
        super(returnErrorCode.name() + (message == null ? "" : ": " + message));
        this.returnResult = returnResult;
        this.returnErrorCode = returnErrorCode;
    }

    public NVRestAPIReturnResult getReturnResult() {
        return returnResult;
    }

    public NVRestAPIReturnErrorCode getReturnErrorCode() {
        return returnErrorCode;
    }
}
