package com.ralmetro.ble.libcomx.util;

/**
 *   class used to calc the stddev of a vector
 *   sum x(i)               (i from 0 to n - 1)
 *   avg = -----------        equ(1)
 *             n
 *
 *         sum(xi - avg)^2
 *   var = --------------     equ(2)
 *             n
 *
 *   stdDev = sqrt(var)       equ(3)
 */
public class StandardDeviation {
    /** if input is not null,the sum of the element in the vector */
    public double sum;
    /** if input is not null,the average of the all the element */
    public double average;
    /** if input is not null, the variance of the input vector */
    public double variance;
    /** if input is not null, the calculate stdDeviation of the input */
    public double stdDeviation;

    /**
     * calculate the standard deviation of the input array, calculation is based on the equ(1)-equ(3)
     * @param input to calc the stddev, if it is null, then just return 0. you can get the sum,average,variance,stdDeviation after the method return
     * @param inputStartIndex first index to use, a negative value counts from the end of the array
     * @param inputCount number of elements to use, a negative value means up to the end of the array
     * @return the standard deviation, or 0 if there is nothing to calculate
     */
    public double calc(int[] input, int inputStartIndex, int inputCount) {
        // A null array or zero count returns 0 at once. The public fields are left as they were,
        // so they still hold the previous call's results.
        if(input == null || inputCount == 0) {
            return 0;
        }

        // A negative start counts back from the end: start -2 on a length-5 array becomes 3. If it
        // reaches past the front, it is clamped to 0.
        if(inputStartIndex < 0) {
            inputStartIndex = inputStartIndex + input.length;
            if(inputStartIndex < 0) {
                inputStartIndex = 0;
            }
        }

        // A negative count adds the whole array length, which the clamp below always cuts back to
        // the end. For example, start 3, count -1, length 5 gives 8, clamped to 5.
        int inputLastIndexExclude = inputStartIndex + (inputCount < 0 ? input.length : inputCount);
        if(inputLastIndexExclude > input.length) {
            inputLastIndexExclude = input.length;
        }

        // An empty range returns 0 with the fields untouched. This happens when the start is at or
        // past the end, or the array is empty.
        if(inputStartIndex >= inputLastIndexExclude) {
            return 0;
        }

        // calc the sum
        double sum = 0;
        for (int i = inputStartIndex; i < inputLastIndexExclude; i++) {
            // Each int is added into a double, so the running sum cannot wrap the way an int sum
            // would.
            sum += input[i];
        }

        // calc the aver
        double aver = sum / (inputLastIndexExclude - inputStartIndex);
        // The fields are written only once the range is known to be non-empty.
        this.sum = sum;
        this.average = aver;

        // calc the variance
        sum = 0;
        for (int i = inputStartIndex; i < inputLastIndexExclude; i++) {
            // The average is taken over n, not n - 1. For {2, 4}: average 3, squared deviations 1
            // + 1, variance 2 / 2 = 1, standard deviation 1.
            double temp = input[i] - aver;
            sum += temp * temp;
        }
        this.variance = sum / (inputLastIndexExclude - inputStartIndex);

        // calc the std deviation
        this.stdDeviation = Math.sqrt(this.variance);

        return this.stdDeviation;
    }

    /**
     * calculate the standard deviation of the input array, calculation is based on the equ(1)-equ(3)
     * @param input to calc the stddev, if it is null, then just return 0. you can get the sum,average,variance,stdDeviation after the method return
     * @param inputStartIndex first index to use, a negative value counts from the end of the array
     * @param inputCount number of elements to use, a negative value means up to the end of the array
     * @return the standard deviation, or 0 if there is nothing to calculate
     */
    public double calc(float[] input, int inputStartIndex, int inputCount) {
        // Same rules as the int version: a null array or zero count returns 0 and the fields keep
        // their old values.
        if(input == null || inputCount == 0) {
            return 0;
        }

        if(inputStartIndex < 0) {
            inputStartIndex = inputStartIndex + input.length;
            if(inputStartIndex < 0) {
                inputStartIndex = 0;
            }
        }

        // A negative count means up to the end of the array, after the same clamp.
        int inputLastIndexExclude = inputStartIndex + (inputCount < 0 ? input.length : inputCount);
        if(inputLastIndexExclude > input.length) {
            inputLastIndexExclude = input.length;
        }

        if(inputStartIndex >= inputLastIndexExclude) {
            return 0;
        }

        // calc the sum
        double sum = 0;
        for (int i = inputStartIndex; i < inputLastIndexExclude; i++) {
            // Each float is widened to double before it is added.
            sum += input[i];
        }

        // calc the aver
        double aver = sum / (inputLastIndexExclude - inputStartIndex);
        this.sum = sum;
        this.average = aver;

        // calc the variance
        sum = 0;
        for (int i = inputStartIndex; i < inputLastIndexExclude; i++) {
            double temp = input[i] - aver;
            sum += temp * temp;
        }
        this.variance = sum / (inputLastIndexExclude - inputStartIndex);

        // calc the std deviation
        this.stdDeviation = Math.sqrt(this.variance);

        return this.stdDeviation;
    }

    /**
     * calculate the standard deviation of the input array, calculation is based on the equ(1)-equ(3)
     * @param input to calc the stddev, if it is null, then just return 0. you can get the sum,average,variance,stdDeviation after the method return
     * @param inputStartIndex first index to use, a negative value counts from the end of the array
     * @param inputCount number of elements to use, a negative value means up to the end of the array
     * @return the standard deviation, or 0 if there is nothing to calculate
     */
    public double calc(double[] input, int inputStartIndex, int inputCount) {
        // Same rules as the int version: a null array or zero count returns 0 and the fields are
        // unchanged.
        if(input == null || inputCount == 0) {
            return 0;
        }

        if(inputStartIndex < 0) {
            inputStartIndex = inputStartIndex + input.length;
            if(inputStartIndex < 0) {
                inputStartIndex = 0;
            }
        }

        int inputLastIndexExclude = inputStartIndex + (inputCount < 0 ? input.length : inputCount);
        if(inputLastIndexExclude > input.length) {
            inputLastIndexExclude = input.length;
        }

        if(inputStartIndex >= inputLastIndexExclude) {
            return 0;
        }

        // calc the sum
        double sum = 0;
        for (int i = inputStartIndex; i < inputLastIndexExclude; i++) {
            sum += input[i];
        }

        // calc the aver
        double aver = sum / (inputLastIndexExclude - inputStartIndex);
        this.sum = sum;
        this.average = aver;

        // calc the variance
        sum = 0;
        for (int i = inputStartIndex; i < inputLastIndexExclude; i++) {
            double temp = input[i] - aver;
            sum += temp * temp;
        }
        // The variance is taken over n, as in the other overloads.
        this.variance = sum / (inputLastIndexExclude - inputStartIndex);

        // calc the std deviation
        this.stdDeviation = Math.sqrt(this.variance);

        return this.stdDeviation;
    }
}
