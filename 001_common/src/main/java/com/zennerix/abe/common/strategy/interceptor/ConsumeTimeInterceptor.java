/*
 * Times every method run through an AbstractStrategy bean. It logs a warning with the target class
 * name when one call takes longer than 500 ms.
 */
package com.zennerix.abe.common.strategy.interceptor;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Configuration;

@Aspect
@Configuration
public class ConsumeTimeInterceptor {

    private static final Logger log = LoggerFactory.getLogger(ConsumeTimeInterceptor.class);

    /**
     * this() matches on the proxy's type, so every method invoked through a strategy proxy is
     * advised.
     */
    @Pointcut(value ="this(com.zennerix.abe.common.strategy.AbstractStrategy)")
    public void pointcut() {
    }


    @Around(value = "pointcut()")
    public Object around(ProceedingJoinPoint point) throws Throwable {
        String clazz = point.getTarget().getClass().getName();
        long start = System.currentTimeMillis();
        try {
            return point.proceed();
        } finally {
            // Measured in finally, so a slow call is reported even when it throws. Exactly 500 ms
            // does not warn.
            long consume = System.currentTimeMillis() - start;
            if (consume > 500 && log.isWarnEnabled()) {
                log.warn("{} process time {}ms", clazz, consume);
            }
        }
    }
}
