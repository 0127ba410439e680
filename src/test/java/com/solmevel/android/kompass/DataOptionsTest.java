/*
 * Checks DataOptions.equals by changing one constructor argument at a time from a base value, with
 * the last constructor argument always false. The results show which fields take part in equality
 * and which are ignored.
 */
package com.solmevel.android.kompass;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DataOptionsTest {
    /**
     * Narrows passkode to short because the constructor takes a short; the values used here (11,
     * 12) fit unchanged.
     */
    private static DataOptions options(String fil, int radius, int[] flagg, String koder, int type, int passkode) {
        return new DataOptions(fil, radius, flagg, koder, type, (short) passkode, false);
    }

    @Test
    public void equalsComparesFileRadiusFlagsAndCodes() {
        DataOptions a = options("data1.dat", 0, new int[] {1, 2}, "AB", 1, 11);
        assertTrue("type and passkode do not count", a.equals(options("data1.dat", 0, new int[] {1, 2}, "AB", 0, 12)));
        assertFalse(a.equals(options("data2.dat", 0, new int[] {1, 2}, "AB", 1, 11)));
        assertFalse(a.equals(options("data1.dat", 20000, new int[] {1, 2}, "AB", 1, 11)));
        assertFalse(a.equals(options("data1.dat", 0, new int[] {1}, "AB", 1, 11)));
        assertFalse(a.equals(options("data1.dat", 0, new int[] {1, 2}, "C", 1, 11)));
        assertFalse(a.equals(null));
    }

    @Test
    public void nullCodesOnTheArgumentMatchAny() {
        DataOptions medKoder = options("data2.dat", 20000, null, "AB", 0, 12);
        DataOptions utenKoder = options("data2.dat", 20000, null, null, 0, 12);
        assertTrue(medKoder.equals(utenKoder));
        // The reverse call must be false, so equals is not symmetric when only one side has null
        // koder, and swapping receiver and argument changes the answer.
        assertFalse(utenKoder.equals(medKoder));
    }
}
