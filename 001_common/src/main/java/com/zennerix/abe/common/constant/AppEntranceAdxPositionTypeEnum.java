/*
 * Maps the short creative-type codes to constants; getByCode checks every constant and gives
 * UNKNOWN for any code not listed, such as 9, so it never returns null.
 */
package com.zennerix.abe.common.constant;

/**
 * adx广告位(创意)类型
 */
public enum AppEntranceAdxPositionTypeEnum {

	/**
	 * 未知类型，走各处的default分支
	 */
	UNKNOWN((short) 0),

	PICTURE((short) 1),

	VIDEO((short) 2),

	TEXT((short) 3),

	NATIVE((short) 4);

	private final short code;

	AppEntranceAdxPositionTypeEnum(short code) {
		this.code = code;
	}

	public static AppEntranceAdxPositionTypeEnum getByCode(short code) {
		for (AppEntranceAdxPositionTypeEnum type : values()) {
			if (type.code == code) {
				return type;
			}
		}
		return UNKNOWN;
	}
}
