/*
 * Lists the two service periods for transactions: monthly and yearly.
 */
package com.belvenix.transaction;

public enum SERVICE_PERIOD {
    MONTHLY, YEARLY
}
