package com.zennerix.adscounter.facade;

import com.zennerix.adscounter.facade.model.AdxTicketCountMsgDto;
import com.zennerix.adscounter.facade.model.NoStatisticsException;
import com.zennerix.adscounter.facade.model.Response;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;

/**
 * Stand-in for the maker's adscounter facade (not available here): the Feign client of the
 * counting service, found by the service name "adscounter" through the discovery client.
 */
@FeignClient(name = "adscounter")
public interface TicketCounterService {

    @PostMapping("/counter/adx")
    Response saveAdxCountMsg(@RequestBody AdxTicketCountMsgDto ticketCountMsg) throws NoStatisticsException;
}
