/*
 * Template for builders that fill one BidRequest held in a field, each build method setting one
 * part, with getResult returning that same instance.
 */
package com.zennerix.abe.common.bidding;

public abstract class BaseBidRequestBuilder {

    protected BidRequest bidRequest = new BidRequest();

    public abstract void buildAdx();
    public abstract void buildId();
    public abstract void buildImps();
    public abstract void buildBiddingType();
    public abstract void buildAt();
    public abstract void buildTest();
    public abstract void buildtMax();
    public abstract void buildDevice();
    public abstract void buildExt();
    public abstract void buildAll();

    public BidRequest getResult() {
        return bidRequest;
    }
}
