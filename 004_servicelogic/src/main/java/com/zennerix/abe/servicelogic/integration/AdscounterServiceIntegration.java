/*
 * Turns on Feign client scanning in the adscounter facade package and wraps the injected
 * TicketCounterService, so callers send ticket count messages through this one bean.
 */
package com.zennerix.abe.servicelogic.integration;

import com.zennerix.adscounter.facade.TicketCounterService;
import com.zennerix.adscounter.facade.model.AdxTicketCountMsgDto;
import com.zennerix.adscounter.facade.model.NoStatisticsException;
import com.zennerix.adscounter.facade.model.Response;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableFeignClients("com.zennerix.adscounter.facade")
public class AdscounterServiceIntegration {

    @Autowired
    private TicketCounterService ticketCounterService;

    /**
     * Passes the DTO straight to the counter client and returns its Response; a
     * NoStatisticsException from that call reaches the caller unchanged.
     */
    public Response saveAdxCountMsg(final AdxTicketCountMsgDto ticketCountMsg) throws NoStatisticsException {
        return ticketCounterService.saveAdxCountMsg(ticketCountMsg);
    }

}
