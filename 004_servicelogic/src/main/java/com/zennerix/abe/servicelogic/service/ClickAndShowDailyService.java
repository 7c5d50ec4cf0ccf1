/*
 * Declares the reset of the daily click-and-show map, which is triggered through /job.
 */
package com.zennerix.abe.servicelogic.service;

public interface ClickAndShowDailyService {

    void resetClickAndShowDailyMap();
}
