/*
 * One transaction row in the transactions response, with its app, distributor, member, serial
 * number, description, creation time and the same three money fields as the amount summary.
 */
package com.melsatra.common.webapi.pojo.bm;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

public class NVBMTransactionInfo {
    
    @JsonProperty("appID")
    public long appID;
    
    /**
     * amount, income and commission use the same keys as NVBMAmountInfo, which the response pairs
     * with a list of these rows.
     */
    @JsonProperty("amount")
    public float amount;
    
    @JsonProperty("income")
    public float income;
    
    @JsonProperty("commission")
    public float commission;
    
    @JsonProperty("createTime")
    public Date createTime;
    
    @JsonProperty("serialNumber")
    public String serialNumber;
    
    @JsonProperty("description")
    public String description;
    
    @JsonProperty("memberName")
    public String memberName;

    @JsonProperty("distributorID")
    public long distributorID;


}
