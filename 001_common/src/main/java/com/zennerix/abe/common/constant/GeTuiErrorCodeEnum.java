/*
 * Maps response code strings to Chinese descriptions and checks whether a returned code string
 * equals the success code.
 */
package com.zennerix.abe.common.constant;

import org.apache.commons.lang.StringUtils;

/**
 * 〈getui 错误码〉
 *
 */

public enum  GeTuiErrorCodeEnum {


	SUCCESS("0","成功"),
	COMMON_ERR("100","通用错误"),
	UN_LOGIN("101","没有登录"),
	NOT_EXIST("102","不存在该广告主"),
	NO_AUTH("103","没有权限"),
	POI_ERR("201","创建 poi 失败"),
	REGION_ERR("202","创建 region 失败"),
	PARAM_ERR("301","参数错误(会有具体信息)"),
	NO_RESOURCE("404","找不到资源");



	private String code;

	private String desc;

	GeTuiErrorCodeEnum(String code,String desc)
	{
		this.code=code;
		this.desc=desc;

	}

	/**
	 * Returns false for null or empty input and for any code other than SUCCESS's; the match is
	 * exact, so " 0" fails.
	 */
	public static boolean isSuccess(String code)
	{
		if (StringUtils.isNotEmpty(code))
		{
			if (code.equals(SUCCESS.code))
			{
				return true;
			}else {
				return false;
			}
		}
		return false;
	}

}
