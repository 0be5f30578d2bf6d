/*
 * Payment periods for a claim's economy settings, with UNDEFINED when none is set.
 */
package com.ralrolix.api.economy;

public enum PaymentType {
    DAILY,
    HOURLY,
    UNDEFINED
}
