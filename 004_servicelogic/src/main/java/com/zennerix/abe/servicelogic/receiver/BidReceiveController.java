/*
 * Receives bid requests posted to /post/{name}, where the name selects a ModelAdapter that decodes
 * the raw body into a BidRequest and encodes the BidResponse back. Between these two steps, the
 * request goes to dotBidRequest and then to the GeTui clip check. After that it goes to the
 * Bidder, and the result goes to dotBidResponse together with the extension map the bidder was
 * given. An unknown adapter name or an RTBException ends the request with no body written; other
 * exceptions go to RTBControllerAdvice.
 */
package com.zennerix.abe.servicelogic.receiver;

import com.zennerix.abe.common.adapter.ModelAdapter;
import com.zennerix.abe.common.adapter.ModelAdapterDispatcher;
import com.zennerix.abe.common.bidding.BidRequest;
import com.zennerix.abe.common.bidding.BidResponse;
import com.zennerix.abe.common.bidding.BidResponseExt;
import com.zennerix.abe.common.bidding.Bidder;
import com.zennerix.abe.common.exception.RTBException;
import com.zennerix.abe.common.utils.ServletUtils;
import com.zennerix.abe.servicelogic.service.AdxTicketService;
import com.zennerix.abe.servicelogic.service.GeTuiService;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class BidReceiveController {

    private static final Logger LOGGER = LoggerFactory.getLogger(BidReceiveController.class);

    private final ModelAdapterDispatcher dispatcher;

    private final Bidder bidder;

    @Autowired
    private AdxTicketService adxTicketService;

    @Autowired
    private GeTuiService geTuiService;

    public BidReceiveController(final ModelAdapterDispatcher dispatcher, final Bidder bidder) {
        this.dispatcher = dispatcher;
        this.bidder = bidder;
    }

    @RequestMapping(value = "/post/{name}", method = RequestMethod.POST)
    public void post(@PathVariable("name") final String name, final HttpServletRequest request, final HttpServletResponse response) {
        final ModelAdapter modelAdapter = dispatcher.getAdapter(name);
        // An unmatched name returns before the body is read, so nothing is written and the caller
        // gets an empty reply.
        if (null == modelAdapter) {
            return;
        }
        final byte[] body = ServletUtils.getBodyForBuffer(request);
        try {
            final BidRequest bidRequest = modelAdapter.of(body);
//            建立打点数据
            adxTicketService.dotBidRequest(bidRequest);

//            监测是否需要调用个推获取cookie
            geTuiService.clip(bidRequest);
            // Both maps are created fresh for each request. The same extMap instance goes to the
            // bidder and then to dotBidResponse, so whatever bidding puts into it reaches the
            // response tracking.
            final Map<String, BidResponseExt> extMap = new HashMap<>();
            final Map<String, String> tagToPositionMap = new HashMap<>();
            final BidResponse bidResponse = bidder.bidding(bidRequest, tagToPositionMap, extMap);
//            建立打点数据
            adxTicketService.dotBidResponse(bidRequest, bidResponse, extMap);
            final byte[] r = modelAdapter.to(bidResponse);
            // The adapter supplies both the encoded bytes and the header written with them, so
            // each channel keeps its own wire format.
            ServletUtils.println(response, r, modelAdapter.header());
        } catch (RTBException e) {
            // The guard skips building both debug messages when debug logging is off; apart from
            // that, the RTBException is swallowed here.
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("bid failed", e);
                LOGGER.debug("bid failed ,Reason = {}", e.getMessage());
            }
        }
    }
}
