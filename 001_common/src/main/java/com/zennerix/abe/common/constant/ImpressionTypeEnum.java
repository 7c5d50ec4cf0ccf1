package com.zennerix.abe.common.constant;

/**
 *@fileName: ImpressionTypeEnum
 *@description: 曝光类型
 */
//0，未定义；1，图片；2，视频；3，原生广告；4，文字；
public enum ImpressionTypeEnum {
	/**
	 * 未定义
	 */
	UNKNOW(0),

	/**
	 * 图片
	 */
	IMAGE(1),
	/**
	 * 视频
	 */
	VIDEO(2),
	/**
	 * 原生广告
	 */
	NATIVE(3),
	/**
	 * 文字
	 */
	TEXT(4);


	/**
	 * The numeric code that getType returns, 0 to 4 as listed in the comment above the enum.
	 */
	private int type;

	ImpressionTypeEnum(int type){
		this.type= type;
	}

	public int getType() {
		return type;
	}
}
