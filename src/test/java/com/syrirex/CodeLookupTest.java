/*
 * Checks that the int valueOf lookups on TFieldID, TParam and TStatus return the constant carrying
 * a given numeric code, and return null for a code that no constant carries.
 */
package com.syrirex;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class CodeLookupTest {
    @Test
    public void looksCodesUpByValueNotOrdinal() {
        assertSame(TFieldID.IDC_PASS_NUM, TFieldID.valueOf(69));
        assertSame(TFieldID.BQ_NUM, TFieldID.valueOf(231));
        assertNull(TFieldID.valueOf(70));
        assertSame(TParam.T_SET_AREA_TOP, TParam.valueOf(16));
        assertNull(TParam.valueOf(10));
        assertSame(TStatus.TR_ENGINE_ERROR, TStatus.valueOf(700));
        assertNull(TStatus.valueOf(3));
    }
}
