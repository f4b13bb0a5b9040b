package com.dratalin.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ColorTest {
    @Test
    public void hexFormsGiveArgb() {
        assertEquals(0xFFFF00AA, new Color("#F0A").colorValue());
        assertEquals(0xFF123456, new Color("#123456").colorValue());
        // eight digits are RRGGBBAA; a red byte with its top bit set stays out of the alpha byte
        assertEquals(0x40FF8000, new Color("#FF800040").colorValue());
        assertEquals(0xCCFF0000, new Color("#F00C").colorValue());
        assertEquals("#40FF8000", new Color(0x40FF8000).hexString());
        assertEquals("#FF8000", new Color(0x40FF8000).hexString(false));
    }

    @Test
    public void namesAndRandom() {
        assertEquals(0xFFFFB6C1, new Color("lightPink").colorValue());
        assertEquals(0, new Color("nosuchcolor").colorValue());
        assertEquals(0xFF000000, new Color("RANDOM").colorValue() & 0xFF000000);
    }
}
