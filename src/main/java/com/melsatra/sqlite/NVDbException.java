/*
 * Checked exception that carries a message and its underlying cause.
 */
package com.melsatra.sqlite;

public class NVDbException extends Exception {
    public NVDbException(String message, Throwable cause) {
        super(message, cause);
    }
}
