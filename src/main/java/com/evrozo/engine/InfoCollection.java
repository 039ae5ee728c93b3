/*
 * Holds the outcome of one recognition: a status code and description, the full text, per-field
 * strings indexed by TFieldID.nValue, a four-int framing rectangle, JSON text, image property and
 * rotation, ID-card side, and a quality score. The constructor sizes the field array to
 * TMAX.nValue and fills it with empty strings through setNull. The field accessors check bounds
 * and never throw; on bad input they return or store text markers instead.
 */
package com.evrozo.engine;

import com.syrirex.TFieldID;

import java.io.Serializable;

/**
 * 结果类定义
 */
public class InfoCollection implements Serializable {
    private String desc;
    private int code;
    private String allinfo;//识别的所有信息
    private String[] typeString;//按字段ID索引的识别结果
    /**
     * Starts as four zeros; the setter swaps in the given reference without checking its length.
     */
    private int[] framingRect = new int[4];//回传四个点矩形的信息
    private String jsonInfo;
    private int imageProperty;//图片信息属性
    private int imageRotate;//图片旋转角度
    private IDCardType idCardType;
    /**
     * Stays -1 until setEvalueQuality stores a value.
     */
    private int evalueQuality = -1;//图片质量评测结果

    public InfoCollection() {
        // The array must exist before setNull runs, because setNull writes to every slot.
        typeString = new String[TFieldID.TMAX.nValue];
        setNull();
    }

    /**
     * 清空原有数据
     */
    public void setNull() {
        allinfo = "";
        for (int i = 0; i < TFieldID.TMAX.nValue; i++) {
            typeString[i] = "";
        }
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getAllinfo() {
        return allinfo;
    }

    public void setAllinfo(String allinfo) {
        this.allinfo = allinfo;
    }

    public int[] getFramingRectIntArr() {
        return framingRect;
    }

    public void setFramingRectIntArr(int[] framingRect) {
        this.framingRect = framingRect;
    }

    /**
     * Problems come back as message strings rather than exceptions. For example, an ID whose
     * nValue equals the array length returns the ArrayIndexOutOfBoundsException text, which a
     * caller cannot tell apart from a real field value.
     */
    public String getFieldString(TFieldID tFieldID) {
        if (null == tFieldID) {
            return "tFieldID is null";
        } else if (null == typeString) {
            return "fieldString is null";
        } else if (tFieldID.nValue >= typeString.length || tFieldID.nValue < 0) {
            return "ArrayIndexOutOfBoundsException:tFieldID.nValue";
        }
        return typeString[tFieldID.nValue];
    }

    /**
     * A null info is stored as the text "info is null", and a null or out-of-range ID is ignored
     * without any signal.
     */
    public void setFieldString(TFieldID tFieldID, String info) {
        if (null == tFieldID) {
            return;
        }
        if (null == info) {
            info = "info is null";
        }
        if (null == typeString) {
            return;
        } else if (tFieldID.nValue >= typeString.length || tFieldID.nValue < 0) {
            return;
        }
        typeString[tFieldID.nValue] = info;
    }

    public int getImageProperty() {
        return imageProperty;
    }

    public void setImageProperty(int imageProperty) {
        this.imageProperty = imageProperty;
    }

    public int getImageRotate() {
        return imageRotate;
    }

    public void setImageRotate(int imageRotate) {
        this.imageRotate = imageRotate;
    }

    public IDCardType getIdCardType() {
        return idCardType;
    }

    public void setIdCardType(IDCardType idCardType) {
        this.idCardType = idCardType;
    }

    public String getJsonInfo() {
        return jsonInfo;
    }

    public void setJsonInfo(String jsonInfo) {
        this.jsonInfo = jsonInfo;
    }

    public int getEvalueQuality() {
        return evalueQuality;
    }

    public void setEvalueQuality(int evalueQuality) {
        this.evalueQuality = evalueQuality;
    }

    public enum IDCardType implements Serializable {
        IDNONE(0),
        IDFRONT(1),
        IDBACK(2);
        int type;

        IDCardType(int type) {
            this.type = type;
        }
    }

}
