/*
 * Declares GeTui operations: dmp by id, a clip check for each bid request, and a clip-token reset.
 */
package com.zennerix.abe.servicelogic.service;

import com.zennerix.abe.common.bidding.BidRequest;

public interface GeTuiService {

    void dmp(final String dmpId);

    void clip(final BidRequest bidRequest);

    void resetClipToken();

}
