/*
 * Spring service built on the shared JSON adapter base; both conversion methods log their own name
 * at info level before returning.
 */
package com.zennerix.abe.plugin.sohu;

import com.zennerix.abe.common.adapter.AbstractJsonAdapter;
import com.zennerix.abe.common.bidding.BidRequest;
import com.zennerix.abe.common.bidding.BidResponse;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 搜狐适配器
 */
@Service
public class SohuAdapter extends AbstractJsonAdapter {
    /**
     * Class-scoped logger shared by both conversion methods to trace each call.
     */
    private final static Logger log = LoggerFactory.getLogger(SohuAdapter.class);


    @Override
    public BidRequest of(byte[] data) {
        log.info("of:");
        return null;
    }


    @Override
    public byte[] to(BidResponse bidResponse) {
        log.info("to:");
        return new byte[0];
    }

    @Override
    public Map<String, String> header() {
        return null;
    }


}
