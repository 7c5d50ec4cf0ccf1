package com.zennerix.abe.common.constant;

/**
 *@fileName: TicketDailyDataTypeEnum
 *@description: 流量日志类型
 */
public enum TicketDailyDataTypeEnum {

	/**
	 * Reordering these constants changes their ordinal values and their natural sort order.
	 */
	CLICK,SHOW;
}
