package com.ralrilin.booster.common.format;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FormattedSizeTest {

    @Test
    public void sizesTakeTheLargestUnitBelow1024WithOneDecimalUnder100() {
        assertEquals("512 B", new FormattedSize(512).text);
        assertEquals("1.5 KB", new FormattedSize(1536).text);
        FormattedSize size = new FormattedSize(150L * 1024 * 1024);
        assertEquals("150", size.value);
        assertEquals("MB", size.unit);
        assertEquals("2.0 GB", new FormattedSize(2L * 1024 * 1024 * 1024).text);
    }
}
