/*
 * Lists what a transaction is for; cloud recording is the only use.
 */
package com.belvenix.transaction;

public enum USAGE {
    CLOUD_RECORDING
}
