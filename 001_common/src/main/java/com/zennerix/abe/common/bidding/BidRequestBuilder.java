/*
 * Abstract builder: the constructor creates one empty BidRequest, subclasses fill it through the
 * build methods, and getResult hands that instance back.
 */
package com.zennerix.abe.common.bidding;

public abstract class BidRequestBuilder {

    protected BidRequest bidRequest;

    public BidRequestBuilder(){
        this.bidRequest = new BidRequest();
    }

    public abstract void buildId();

    public abstract void buildImps();

    public abstract void buildBiddingType();

    public abstract void buildAt();

    public abstract void buildTest();

    public abstract void buildtMax();

    public abstract void buildAll();

    /**
     * Returns the live instance, not a copy.
     */
    public BidRequest getResult(){
        return this.bidRequest;
    }

}
