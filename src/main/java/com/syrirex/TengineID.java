package com.syrirex;

// 识别引擎类型
public enum TengineID
{
	/**
	 * There are no explicit codes here. ordinal() follows declaration order, so inserting or
	 * reordering constants shifts it.
	 */
	TIDCARD2,		/// 二代身份证
	TIDCARDBACK,	/// 二代身份证背面
	TIDBANK,		/// 银行卡
	TIDLPR,			/// 车牌
	TIDJSZCARD,		/// 驾驶证
	TIDXSZCARD,		/// 行驶证
	TIDTICKET,		/// 火车票
	TIDSSCCARD,		/// 社保卡
	TIDPASSPORT,	/// 护照
	TIDBIZLIC,		/// 营业执照
	TIDEEPHK,		/// 港澳通行证
	TIDBQLABLE,		/// 标签
	TIDDOCUMENT		/// 文书
}
