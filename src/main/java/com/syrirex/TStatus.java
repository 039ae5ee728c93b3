/*
 * Lists the statuses the recognition engine returns, each with its numeric code in nValue, and
 * turns a raw code back into a constant. Every code appears once, so the linear scan in
 * valueOf(int) finds at most one match. This int overload sits beside the name-based
 * valueOf(String) that every enum has.
 */
package com.syrirex;

/**
 * 识别引擎返回的状态码，nValue 为对应的数值。
 * */
public enum TStatus {

	TR_FAIL(0), //失败
	TR_OK(1), //成功
	TR_TIME_OUT(100), //超时
	TR_BUILD_ERR(101),
	TR_NO_SUPPOR(102), //不支持
	ERR_HTTP_RECEIVE_400(400),
	ERR_HTTP_LOCAL_2001(2001),
	ERR_HTTP_LOCAL_2002(2002),
	ERR_HTTP_LOCAL_2003(2003),
	ERR_HTTP_LOCAL_2004(2004),
	ERR_HTTP_LOCAL_2005(2005),
	ERR_HTTP_LOCAL_2006(2006),
	ERR_HTTP_RECEIVE_2007(2007),
	ERR_HTTP_RECEIVE_1001(1001),
	ERR_HTTP_RECEIVE_1002(1002),
	ERR_HTTP_RECEIVE_1003(1003),
	ERR_HTTP_RECEIVE_1004(1004),
	ERR_HTTP_RECEIVE_1005(1005),
	ERR_HTTP_RECEIVE_1006(1006),
	ERR_HTTP_RECEIVE_1007(1007),
	ERR_HTTP_RECEIVE_1008(1008),
	ERR_HTTP_RECEIVE_1009(1009),
	ERR_HTTP_RECEIVE_1010(1010),
	ERR_HTTP_RECEIVE_1011(1011),
	ERR_HTTP_RECEIVE_1100(1100),
	ERR_HTTP_RECEIVE_1101(1101),
	TR_ENGINE_ERROR(700);
	
	public int nValue;
	TStatus(int value)
	{
		nValue = value;
	}
	
	// 按数值查找状态，找不到时返回 null
	public static TStatus valueOf(int value)
	{
		for(TStatus e :TStatus.values())
		{
			if (e.nValue == value)
			{
				return e;
			}
			
		}
		
		return null;
	}
}
