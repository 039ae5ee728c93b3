package com.evrozo.engine;

import com.syrirex.TFieldID;

import java.io.Serializable;

/**
 * 扫描结果信息实体类
 */
public class InfoCollection implements Serializable {
    private String desc;
    private int code;
    private String allinfo;
    private String[] typeString;
    private int[] framingRect = new int[4];
    private int imageProperty;
    private int imageRotate;


    public enum IDCardType implements Serializable {
        IDNONE(0),
        IDFRONT(1),
        IDBACK(2);

        IDCardType(int type) {
            this.type = type;
        }

        int type;
    }


    private IDCardType idCardType;

    public InfoCollection() {
        // The array has one slot per TFieldID value below TMAX, and the slot is indexed by nValue.
        // A field whose nValue is TMAX or higher has no slot.
        typeString = new String[TFieldID.TMAX.nValue];
        setNull();
    }

    /**
     * Clears allinfo and every field to "". desc, code, framingRect and idCardType are left
     * unchanged.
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
     * Problems are reported as message strings instead of exceptions or null. A caller cannot tell
     * such a message from real field text without checking the input first.
     */
    public String getFieldString(TFieldID tFieldID) {
        if (tFieldID == null) {
            return "tFieldID is null";
        }
        if (typeString == null) {
            return "fieldString is null";
        }
        if (tFieldID.nValue >= typeString.length || tFieldID.nValue < 0) {
            return "ArrayIndexOutOfBoundsException:tFieldID.nValue";
        }
        return typeString[tFieldID.nValue];
    }

    /**
     * A null or out-of-range field is dropped without notice. A null info is stored as a
     * placeholder text, so later reads never return null.
     */
    public void setFieldString(TFieldID tFieldID, String info) {
        if (tFieldID == null) {
            return;
        }
        if (info == null) {
            info = "info is null";
        }
        if (typeString == null) {
            return;
        }
        if (tFieldID.nValue >= typeString.length || tFieldID.nValue < 0) {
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
}
