/*
 * Drives one SmoothFilter through a fixed sequence: a window of 1, a second sample dropped by the
 * 100 ms gate, growth to 2, a real 120 ms sleep to pass the gate, then shrinking back to 1.
 */
package com.solmevel.android.kompass;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SmoothFilterTest {
    @Test
    public void circularMeanSampleGateAndResize() throws Exception {
        SmoothFilter filter = new SmoothFilter(1);
        assertEquals(3.1f, filter.newValue(3.1f), 1e-5);
        assertEquals("a sample within 100 ms is dropped", 3.1f, filter.newValue(0f), 1e-5);
        filter.resize(2); // grows with the newest value in front: 3.1, 3.1
        Thread.sleep(120);
        assertEquals("3.1 and -3.1 average to +/-pi, not 0", Math.PI, Math.abs(filter.newValue(-3.1f)), 1e-5);
        filter.resize(1); // shrinking keeps the newest: -3.1
        assertEquals(-3.1f, filter.newValue(1f), 1e-5);
    }
}
