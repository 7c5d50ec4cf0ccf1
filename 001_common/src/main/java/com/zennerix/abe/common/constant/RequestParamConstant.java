package com.zennerix.abe.common.constant;

/**
 * 〈请求参数〉
 *
 */
public class RequestParamConstant
{

	/**
	 * AT值 (AuctionType)
	 */
	public static class At{
		/**
		 * 竞价
		 */
		public static final Integer BID = 1;

		/**
		 * 一口价
		 */
		public static final Integer FIXED_PRICE = 2;

	}

	/**
	 * BT (BiddingType)
	 */
	public static class BiddingType{

		/**
		 * 一价
		 */
		public static final Integer FIRST_PRICE = 1;

		/**
		 * 二价
		 */
		public static final Integer SECOND_PRICE = 2;

	}

	/**
	 * 测试标识
	 */
	public static class Test{

		/**
		 * 测试
		 */
		public static final Integer YES = 1;

		/**
		 * 非测试
		 */
		public static final Integer NO = 0;

	}
}
