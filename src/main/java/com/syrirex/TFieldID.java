package com.syrirex;

/**
 * Maps each recognized field to the integer code used for it. Codes are not contiguous and
 * declaration order does not follow them, so ordinal() must never be used as the code; always use
 * nValue.
 */
public enum TFieldID
{
	NAME(0), /// 姓名
	SEX(1), /// 性别
	FOLK(2), /// 民族
	BIRTHDAY(3), /// 出生日期 yyyy-MM-dd
	ADDRESS(4), /// 住址
	NUM(5), /// 身份证号码
	ISSUE(6), /// 签发机关
	PERIOD(7), /// 有效期限
	/**
	 * Code 69 sits out of numeric order among the identity-card fields, so numeric sorting and
	 * declaration order differ here.
	 */
	IDC_PASS_NUM(69),/// 港澳居住证
	LPR_NUM(8), /// 车牌号码
	LPR_PLATECOLOR(9), /// 车牌颜色
	DP_PLATENO(10), /// 机动车号牌
	DP_TYPE(11), /// 号牌种类
	DP_OWNER(12), /// 所有人
	DP_ADDRESS(13), /// 住址
	DP_USECHARACTER(14), /// 使用性质
	DP_MODEL(15), /// 品牌型号
	DP_VIN(16), /// 车辆识别代码
	DP_ENGINENO(17), /// 发动机号码
	DP_REGISTER_DATE(18), /// 注册日期 yyyy-MM-dd
	DP_ISSUE_DATE(19), /// 发证日期 yyyy-MM-dd
	DL_NUM(20), /// 证号
	DL_NAME(21), /// 姓名
	DL_SEX(22), /// 性别
	DL_COUNTRY(23), /// 国籍
	DL_ADDRESS(24), /// 地址
	DL_BIRTHDAY(25), /// 出生日期 yyyy-MM-dd
	DL_ISSUE_DATE(26), /// 初次领证日期 yyyy-MM-dd
	DL_CLASS(27), /// 准驾车型
	DL_VALIDFROM(28), /// 有效起始日期 yyyy-MM-dd
	DL_VALIDFOR(29), /// 有效期限 yyyy-MM-dd
	TIC_START(30), /// 始发站
	TIC_NUM(31), /// 班次号/车厢号
	TIC_END(32), /// 终点站
	TIC_TIME(33), /// 开车时间
	TIC_SEAT(34), /// 座位号
	TIC_NAME(35), /// 姓名
	/**
	 * Ticket price, seat class and card number take 61 to 63, after the passport codes, not right
	 * after TIC_NAME's 35.
	 */
	TIC_PRICE(61), /// 价格
	TIC_SEATCLASS(62),/// 座位等级
	TIC_CARDNUM(63), /// 有效证件号码
	TBANK_NUM(36), /// 银行卡号
	TBANK_NAME(37), /// 银行卡名称
	TBANK_ORGCODE(38), /// 组织机构代码
	TBANK_CLASS(39), /// 银行卡名称英文（机构代码）
	TBANK_CARD_NAME(40), /// 卡类型
	TBANK_NUM_REGION(41), /// 卡号显示区域
	TBANK_NUM_CHECKSTATUS(42), /// 卡号校验状态
	TBANK_IMG_STREAM(43), /// 图片流
	TBANK_LENTH_IMGSTREAM(44),/// 图片流长度
	SSC_NAME(45), /// 名称中文
	SSC_NUM(46), /// 统一编码
	SSC_SHORTNUM(47), /// 简码
	SSC_PERIOD(48), /// 有效期
	SSC_BANKNUM(49), /// 银行账号
	PAS_PASNO(50), /// 证件号码
	PAS_NAME(51), /// 姓名
	PAS_SEX(52), /// 性别
	PAS_IDCARDNUM(53), /// 身份证号
	PAS_BIRTH(54), /// 出生日期
	PAS_PLACE_BIRTH(55),/// 出生地点
	PAS_DATE_ISSUE(56), /// 签发日期
	PAS_DATE_EXPIRY(57),/// 有效期
	PAS_PLACE_ISSUE(58),/// 签发地点
	PAS_NATION_NAME(59),/// 国家/国家代码
	PAS_MACHINE_RCODE(60),/// 机读码
	HSL_NAME(64), /// 姓名
	HSL_NUM(65), /// 证件编号
	HSL_DATE(66), /// 有效期限
	HSL_FIGURE(67), /// 面值
	HSL_FIGURE_SUM(68),/// 面值总计
	BLIC_CODE(72), /// 证件编码
	BLIC_NAME(73), /// 单位名称
	BLIC_TYPE(74), /// 类型
	BLIC_ADDR(75), /// 地址
	BLIC_PERSON(76), /// 法定代表人
	BLIC_CAPTIAL(77), /// 注册资本
	BLIC_DATE(78), /// 成立日期 yyyy-MM-dd
	BLIC_PERIOD(79), /// 有效期限 yyyy-MM-dd
	BLIC_ISSUE(80), /// 发证机关
	INV_CODE(84), /// 发票代码
	INV_NUM(85), /// 发票号码
	INV_DATE(86), /// 开票日期 yyyy-MM-dd
	INV_BUY(87), /// 购方名称
	INV_BUYCODE(88), /// 购方税号
	INV_SALE(89), /// 销方名称
	INV_SALECODE(90), /// 销方税号
	INV_PRODUCT(91), /// 产品信息
	INV_PRICE_TAX(92), /// 价税合计
	INV_PRICE(93), /// 合计金额
	INV_TAX(94), /// 合计税额
	INV_MARK(95), /// 备注
	INV_TAXRATE(96), /// 税率
	DOC_TEXT(100),/// 文书段落文本
	EEP_NUM(109), /// 入出境证件编号
	EEP_NAME(110), /// 姓名
	EEP_BIRTH(111), /// 出生日期
	EEP_SEX(112), /// 性别
	EEP_PERIOD(113), /// 有效期
	EEP_PLACE_ISSUE(114),/// 签发地点
	EEP_MACHINE_RCODE(115),/// 机读码
	MAR_OWNER(119), /// 所有权人
	MAR_PERIOD(120), /// 使用期限 yyyy-MM-dd
	MAR_NUM(121), /// 档案编号
	MAR_MAN(122), /// 男方
	MAR_MAN_BIRTH(123), /// 男方出生日期 yyyy-MM-dd
	MAR_MAN_NUM(124), /// 男方证件号码
	MAR_WIFE(125), /// 女方
	MAR_WIFE_BIRTH(126), /// 女方出生日期 yyyy-MM-dd
	MAR_WIFE_NUM(127), /// 女方证件号码
	RES_TYPE(131), /// 登记人类型
	RES_HOLDER(132), /// 与户主关系
	RES_NUM(133), /// 户号
	RES_ADDRESS(134), /// 住址
	RES_PERIOD(135), /// 签发日期 yyyy-MM-dd
	RES_NAME(136), /// 姓名
	RES_RELATIONSHIP(137),/// 与户主关系
	RES_USED_NAME(138), /// 曾用名
	RES_SEX(139), /// 性别
	RES_PLACE_BIRTH(140),/// 出生地点
	RES_FLOK(141), /// 民族
	RES_COUNTRY(142), /// 国籍/地区
	RES_BIRTH(143), /// 出生日期 yyyy-MM-dd
	RES_OTHER_ADDR(144),/// 其他常住处所
	RES_RELIGION(145),/// 宗教信仰
	RES_CARDNUM(146), /// 居民证件号码
	RES_HEIGHT(147), /// 身高(m)
	RES_BLOOD(148), /// 血型
	RES_EDUCATION(149),/// 文化程度
	RES_MARRY(150), /// 婚姻状况
	RES_MILITARY(151),/// 服役状况
	RES_SERVICE_ADDR(152),// 服务处所地址
	RES_OCCUPATION(153),/// 职业
	YQZ_STRING(157), /// 验证码
	LFOA_PERMITNUM(161), /// 食品生产许可证编号
	LFOA_SERIALNUM(162), /// 页码
	LFOA_COMPANY(163), /// 单位名称
	LFOA_LEGALPERSON(164),/// 法定代表人
	LFOA_BANKNAME(165), /// 开户银行
	LFOA_ACCOUNTNUM(166),/// 银行账户
	IND_NAME(170), /// 姓名
	IND_DOB(171), /// 出生日期 yyyy-MM-dd
	IND_SEX(172), /// 性别
	IND_MOBILE(173), /// 电话
	IND_NUM(174), /// 身份证号
	IND_ADDRESS(175), /// 地址
	SCR_NAME(179), /// 姓名
	SCR_RMB(180), /// 付款金额(大写)
	SCR_RMBL(181), /// 付款金额(小写)
	SCR_NUM(182), /// 支票号码
	SCR_TITLE(183), /// 收款人抬头
	DL_B_IDNUM(187), /// 证号
	DL_B_NAME(188), /// 姓名
	DL_B_SERIAL(189), /// 序号
	DL_B_RECODE(190), /// 记分分值
	DL_B_BARNUM(191), /// 累计记分周期起始日期与截止日期是否超6年
	DP_B_PLATENUM(195),/// 机动车号牌
	DP_B_SERIAL(196), /// 检验记录序号
	DP_B_PASSENGER(197), /// 载人标准
	DP_B_GROSSMASS(198), /// 总质量
	DP_B_CURBWEIGHT(199),/// 整备质量
	DP_B_LOAD(200), /// 载货标准
	DP_B_GAGARITE(201), /// 准牵引总质量
	DP_B_TRACTIONMASS(202),/// 牵引总质量
	DP_B_REMARK(203), /// 备注
	DP_B_RECODE(204), /// 记分分值
	DP_B_BARNUM(205), /// 累计记分周期起始日期与截止日期是否超6年
	TR_FULL_IMAGE(209), /// 通行证全图
	VP_LICNUM(213), /// 行驶证号码
	VP_TYPE(214), /// 通行证类型
	VP_NAME(215), /// 姓名
	VP_SEX(216), /// 性别
	VP_IDNUM(217), /// 身份证号
	VP_COMPANY(218), /// 申请公安
	VP_REASON(219), /// 申请理由
	VP_SCOPE(220), /// 许可范围
	VP_PERIOD(221), /// 有效期限
	VP_DUEDATE(222), /// 到期日期
	VP_ISSUE(223), /// 签发单位
	TEXT_LINE(227), /// 文字行
	/**
	 * No label is given for this field; only its code, 231, is fixed here.
	 */
	BQ_NUM(231),
	/**
	 * Highest code in the table. A lookup with 235 returns this constant, so it is not a "not
	 * found" result.
	 */
	TMAX(235);


    /**
     * Public and non-final, so any caller can reassign it. After that, valueOf(int) matches
     * against the new value for every later lookup.
     */
    public int nValue;

    TFieldID(int n)
    {
        nValue = n;
    }

    /**
     * Linear scan over all constants, returning the first one whose nValue equals n. Unknown
     * codes, such as 70 or 81, return null, so callers must check before use. This overloads, and
     * does not replace, Enum.valueOf(String).
     */
    public static TFieldID valueOf(int n)
    {
        // values() builds a new array on every call, so each lookup allocates one.
        TFieldID[] fieldIDs = TFieldID.values();
        for (TFieldID fieldID : fieldIDs)
        {
            if (fieldID.nValue == n)
            {
                return fieldID;
            }
        }
        return null;
    }
}
