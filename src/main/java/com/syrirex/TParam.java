package com.syrirex;

// 参数宏定义
public enum TParam
{

	/**
	 * Parameter codes are sparse, for example 9 then 16 and 25 then 32, so nValue, not ordinal(),
	 * is the code.
	 */
	T_ONLY_CARD_NUM(1),	/// 只识别身份证第二代号码 【默认关闭】
	T_SET_HEADIMG(2),		/// 图像采集[身份证/组织机构]【默认开启】  值 1开启，0关闭
	T_SET_LOGPATH(4),		/// 日志目录【默认内存】
	T_SET_VERSION(5),		/// 获取版本号
	T_SET_HEADIMGBUFMODE(6),/// 无文件模式, 所有中间图保存在全局内存中 【默认关闭】
	T_SET_NDCORRECTION(7),	/// 图片矫正(高性能模式生效)，识别证件边框歪斜的图片
	T_SET_RECMODE(8),		/// 选择识别模式 值：0(默认)高性能模式,1高精度模式
	/**
	 * Crop values are scaled by 10000 relative to the image size. For example, left 200 on a
	 * 1000-pixel-wide image gives 200 * 10000 / 1000 = 2000.
	 */
	T_SET_AREA_LEFT(9),		/// 设置裁减区域 值 left * 10000/width
	T_SET_AREA_TOP(16),		/// 设置裁减区域 值 top * 10000 / height
	T_SET_AREA_WIDTH(17),	/// 设置裁减区域 值 width * 10000 / width
	T_SET_AREA_HEIGHT(18),	/// 设置裁减区域 值 height * 10000 / height
	T_SET_BANK_LINE_STREAM(19),/// 银行卡获取银行卡行图像数据 【默认关闭】
	T_SET_SSC_AREA_NAME(20),/// 统一编码获取名称区域图像数据 【默认关闭】
	T_SET_ROTATE_180(21),	/// 图像处理设置 180度旋转]【默认关闭】
	T_SET_CHECKCOPY_MODE(22),/// 证照页面检测模式    值 0阴影， 1翻拍， 2屏幕【默认开启】
	T_SET_PER_CALL_ACCOUNT(23),/// 设置客户端访问用户名
	T_SET_PER_CALL_PASSWORD(24),/// 设置客户端访问用户密码
	T_SET_PER_CALL_SERVERURL(25),/// 设置客户端访问服务端URL
	T_SET_PER_CALL_TIMEOUT(32),/// 设置客户端访问超时
	T_SET_EVALUE_QUALITY(35),/// 设置质量评估
	T_GET_ANDROID_PACKAGE(36),	/// 设置AppBudnle,免激活库使用 android
	T_GET_IOS_BUNDLE_ID(37),	/// 设置OcrLicenseBundle: ios
	T_GET_THREAD_POOL_SIZE(38),	/// 获取线程池
	T_SET_DETECT_MODE(39),	/// 人脸识别模式
	T_SET_POS_COORD_X(40),
	T_SET_POS_COORD_Y(41),
	T_SET_SCAN_MODE(48),
	T_SET_BQ_WIDTH(49),		/// 设置二维码期望长度
	T_SET_BQ_HEIGHT(50),	/// 设置二维码期望宽度
	T_SET_SCALE_MODE(51),	/// 分辨率设置
	T_SET_DOC_CUT(52);		/// 文书裁边功能开关

	public int nValue;

    TParam(int n)
    {
        nValue = n;
    }

    /**
     * Returns null for any code without a constant, such as 3 or 10. Callers must check for null.
     */
    public static TParam valueOf(int n)
    {
        TParam[] params = TParam.values();
        for (TParam param : params)
        {
            if (param.nValue == n)
            {
                return param;
            }
        }
        return null;
    }

    /// 设置采集分辨率
	public enum TSCALEV
	{
		SCALE_384_128(1), // 384_128,
		SCALE_512_256(2), // 512_256,
		SCALE_576_256(3), // 576_256,
		SCALE_640_384(4), // 640_384
		SCALE_768_384(5), // 768_384
		SCALE_768_256(6), // 768_256
		SCALE_896_576(7), // 896_576
		SCALE_896_512(8), // 896_512
		SCALE_896_384(9), // 896_384
		SCALE_1024_576(10), // 1024_576
		SCALE_1024_512(11), // 1024_512
		SCALE_1280_800(12), // 1280_800
		SCALE_1280_640(13), // 1280_640
		SCALE_1920_1080(14);// 1920_1080

    	/**
    	 * Public and mutable like the outer nValue. Values 1 to 14 follow declaration order. The
    	 * width and height in the name are not stored anywhere in this type.
    	 */
    	public int nValue;
	    TSCALEV(int n)
        {
            nValue = n;
        }
    }
}
