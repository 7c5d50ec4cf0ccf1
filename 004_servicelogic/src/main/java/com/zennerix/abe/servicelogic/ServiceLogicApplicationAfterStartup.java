/*
 * Runs once after the Spring context has started and calls the ticket service's Redis creative
 * sync; an exception thrown here makes application startup fail.
 */
package com.zennerix.abe.servicelogic;

import com.zennerix.abe.servicelogic.service.AdxTicketService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * 应用启动后执行
 */
@Component
@Order(1)
public class ServiceLogicApplicationAfterStartup implements ApplicationRunner {

    @Autowired
    private AdxTicketService ticketCreativeService;

    /**
     * Order 1 runs this before runners with larger order values.
     */
    @Override
    public void run(ApplicationArguments args) throws Exception {
        ticketCreativeService.synCreativeForRedis();
    }
}
