/*
 * Catches any exception that escapes a controller handler and logs it at error level with its
 * stack trace. It then answers with status 500 and no body, because the handler returns nothing.
 */
package com.zennerix.abe.servicelogic.receiver;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@ControllerAdvice
public class RTBControllerAdvice {

    private static final Logger LOGGER = LoggerFactory.getLogger(RTBControllerAdvice.class);

    @ExceptionHandler
    @ResponseBody
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    public void handler(final Exception e) throws IOException {
        LOGGER.error("request failed", e);
    }

}
