/*
 * Runs the current builder's buildAll and returns its result; setBuilder changes which builder the
 * next construct call uses.
 */
package com.zennerix.abe.common.bidding;

public class BidRequestDirector {

    private BaseBidRequestBuilder builder;

    public BidRequestDirector(BaseBidRequestBuilder builder) {
        this.builder = builder;
    }

    public void setBuilder(BaseBidRequestBuilder builder) {
        this.builder = builder;
    }

    public BidRequest construct() {
        builder.buildAll();
        return builder.getResult();
    }
}
