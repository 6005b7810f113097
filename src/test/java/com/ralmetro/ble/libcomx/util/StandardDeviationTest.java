/*
 * Checks StandardDeviation.calc on int, float and double arrays, covering a negative start that
 * counts from the end, a negative count that runs to the end, and a result of 0 that leaves the
 * previous fields untouched.
 */
package com.ralmetro.ble.libcomx.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** StandardDeviation.calc: population deviation over a range of the input. */
public class StandardDeviationTest {

    @Test
    public void calcGivesDeviationAndFields() {
        StandardDeviation sd = new StandardDeviation();
        // Population deviation: sum 40, mean 5, squared deviations summing to 32, and 32 / 8 = 4,
        // whose square root is 2.
        assertEquals(2.0, sd.calc(new int[]{2, 4, 4, 4, 5, 5, 7, 9}, 0, 8), 0);
        assertEquals(40.0, sd.sum, 0);
        assertEquals(5.0, sd.average, 0);
        assertEquals(4.0, sd.variance, 0);
        assertEquals(2.0, sd.stdDeviation, 0);
    }

    @Test
    public void calcRangeRules() {
        StandardDeviation sd = new StandardDeviation();
        int[] v = {1, 2, 3, 10, 20};
        // Start -2 on five values is index 3, and the count is clamped to the end, giving 10 and
        // 20: mean 15, variance 25, deviation 5.
        assertEquals("start -2 counts from the end", 5.0, sd.calc(v, -2, 5), 0);
        assertEquals("start before the front is clamped", 0.5, sd.calc(v, -9, 2), 0);
        assertEquals("negative count runs to the end", 5.0, sd.calc(v, 3, -1), 0);
        assertEquals(0.5, sd.calc(v, 1, 2), 0);
        assertEquals(2.5, sd.average, 0);
        // Nothing to calculate: 0, and the fields keep the last result.
        assertEquals(0, sd.calc(v, 5, 1), 0);
        assertEquals(0, sd.calc(v, 0, 0), 0);
        assertEquals(0, sd.calc((int[]) null, 0, 1), 0);
        assertEquals(0, sd.calc(new int[0], 0, -1), 0);
        assertEquals(2.5, sd.average, 0);
        assertEquals(0.25, sd.variance, 0);
    }

    @Test
    public void calcFloatAndDoubleOverloads() {
        StandardDeviation sd = new StandardDeviation();
        // Start -3 on three floats is index 0, so 2 and 4 give mean 3 and deviation 1.
        assertEquals(1.0, sd.calc(new float[]{2f, 4f, 9f}, -3, 2), 0);
        assertEquals(3.0, sd.average, 0);
        assertEquals(0, sd.calc((float[]) null, 0, 1), 0);
        // A count of 5 is clamped to the two values: sum 4, mean 2, variance 0.25.
        assertEquals(0.5, sd.calc(new double[]{1.5, 2.5}, 0, 5), 0);
        assertEquals(4.0, sd.sum, 0);
        assertEquals(0, sd.calc(new double[]{1.0}, 1, -1), 0);
        assertEquals(4.0, sd.sum, 0);
    }
}
