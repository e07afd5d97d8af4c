package com.calvodex.apminsight.agent.memoryleaks.monitor;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Linear regression of an object's size over time, on the latest <i>window</i> samples. An object
 * counts as growing when the window holds at least {@link #MIN_SAMPLES} samples, the fitted slope is
 * positive and the samples lie close to the fitted line (correlation at least
 * {@link #MIN_CORRELATION}), so a size that only rises and falls does not count.
 */
public class RegressionModel {

    private static final int MIN_SAMPLES = 5;

    private static final double MIN_CORRELATION = 0.9;

    private final String name;

    private final int window;

    private final Deque<long[]> samples = new ArrayDeque<long[]>();

    public RegressionModel(String name, int window) {
        this.name = name;
        this.window = window;
    }

    /**
     * @param timeMs time of the sample in milliseconds
     * @param size   size in bytes; a negative size (not measurable) is ignored
     */
    public synchronized void addData(long timeMs, long size) {
        if (size < 0) {
            return;
        }
        samples.addLast(new long[]{timeMs, size});
        while (samples.size() > window) {
            samples.removeFirst();
        }
    }

    /**
     * @return the fitted growth in bytes per minute, 0 when it cannot be fitted
     */
    public synchronized double getSlope() {
        double[] fit = fit();
        return fit == null ? 0 : fit[0];
    }

    public synchronized boolean isGrowing() {
        if (samples.size() < MIN_SAMPLES) {
            return false;
        }
        double[] fit = fit();
        return fit != null && fit[0] > 0 && fit[1] >= MIN_CORRELATION;
    }

    /**
     * True once the window holds enough samples for {@link #isGrowing()} to judge.
     */
    public synchronized boolean hasEnoughSamples() {
        return samples.size() >= MIN_SAMPLES;
    }

    public String getName() {
        return name;
    }

    /**
     * @return {slope in bytes per minute, correlation}, or null when all samples share one time or
     *         one size
     */
    private double[] fit() {
        int n = samples.size();
        if (n < 2) {
            return null;
        }
        // Times are taken relative to the first sample and in minutes. The sums are taken about
        // the means, so large sizes that barely change do not lose their variation to rounding.
        long t0 = samples.peekFirst()[0];
        double meanX = 0, meanY = 0;
        for (long[] sample : samples) {
            meanX += (sample[0] - t0) / 60000.0;
            meanY += sample[1];
        }
        meanX /= n;
        meanY /= n;
        double varX = 0, varY = 0, cov = 0;
        for (long[] sample : samples) {
            double dx = (sample[0] - t0) / 60000.0 - meanX;
            double dy = sample[1] - meanY;
            varX += dx * dx;
            varY += dy * dy;
            cov += dx * dy;
        }
        if (varX <= 0 || varY <= 0) {
            return null;
        }
        return new double[]{cov / varX, cov / Math.sqrt(varX * varY)};
    }
}
