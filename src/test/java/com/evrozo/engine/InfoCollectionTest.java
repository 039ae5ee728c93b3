package com.evrozo.engine;

import static org.junit.Assert.assertEquals;

import com.syrirex.TFieldID;

import org.junit.Test;

/**
 * Checks that InfoCollection stores strings under their TFieldID, returns "" for a field never
 * set, returns a fixed index-error text for TMAX instead of the value passed for it, and that
 * setNull clears the stored fields.
 */
public class InfoCollectionTest {
    @Test
    public void keepsEachFieldUnderItsCodeAndRefusesCodesOutsideItsTable() {
        InfoCollection info = new InfoCollection();
        info.setFieldString(TFieldID.NAME, "张三");
        info.setFieldString(TFieldID.BQ_NUM, "BQ-1");
        info.setFieldString(TFieldID.TMAX, "outside");

        assertEquals("张三", info.getFieldString(TFieldID.NAME));
        assertEquals("BQ-1", info.getFieldString(TFieldID.BQ_NUM));
        assertEquals("", info.getFieldString(TFieldID.SEX));
        assertEquals("ArrayIndexOutOfBoundsException:tFieldID.nValue", info.getFieldString(TFieldID.TMAX));

        info.setNull();
        assertEquals("", info.getFieldString(TFieldID.NAME));
    }
}
