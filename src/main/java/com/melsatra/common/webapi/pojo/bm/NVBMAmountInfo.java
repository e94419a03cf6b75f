/*
 * Holds three float totals (amount, income, commission) that the transactions response sends next
 * to its page of rows.
 */
package com.melsatra.common.webapi.pojo.bm;

import com.fasterxml.jackson.annotation.JsonProperty;

public class NVBMAmountInfo {
    
    @JsonProperty("amount")
    public float amount;
    
    @JsonProperty("income")
    public float income;
    
    @JsonProperty("commission")
    public float commission;

    /**
     * The no-argument constructor is what Jackson uses when it reads this object from JSON.
     */
    public NVBMAmountInfo() {
        super();
    }

    public NVBMAmountInfo(float amount, float income, float commission) {
        this.amount = amount;
        this.income = income;
        this.commission = commission;
    }
    
}
