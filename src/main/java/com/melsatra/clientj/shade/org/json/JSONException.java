package com.melsatra.clientj.shade.org.json;

/**
 * 共享(shaded) org.json 的异常: 与 org.json 原版一样是非受检异常
 */
public class JSONException extends RuntimeException {
    public JSONException(String message) {
        super(message);
    }

    public JSONException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
