/*
 * Response for one page of transactions: the page's rows, the page size and number, a total count
 * and summed amounts, bound to short JSON keys such as pgs and pgn.
 */
package com.melsatra.common.webapi.api.pojo.bm.response;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melsatra.common.webapi.pojo.bm.NVBMAmountInfo;
import com.melsatra.common.webapi.pojo.bm.NVBMTransactionInfo;

import java.util.List;

public class NVRestAPIBMGetTransactionsResponse {
    
    @JsonProperty("count")
    public int totalCount;
    
    @JsonProperty("pgs")
    public int pageSize;
    
    @JsonProperty("pgn")
    public int pageNumber;
    
    @JsonProperty("transactions")
    public List<NVBMTransactionInfo> transactions;
    
    @JsonProperty("amountInfo")
    public NVBMAmountInfo amountInfo;

    public NVRestAPIBMGetTransactionsResponse() {
        super();
    }

    /**
     * This constructor leaves totalCount at 0, so a caller must set it separately to report how
     * many transactions exist over all pages.
     */
    public NVRestAPIBMGetTransactionsResponse(int pgs, int pgn,
            List<NVBMTransactionInfo> transactions, NVBMAmountInfo amountInfo) {
        super();
        this.pageSize = pgs;
        this.pageNumber = pgn;
        this.transactions = transactions;
        this.amountInfo = amountInfo;
    }
    
}
