package com.welmelix.vmedvettab.waveform;

/**
 * How one trace is drawn: the pixels it advances per sample, the width of its line, and the range
 * of sample values, lowest first, that spans the view's height.
 */
public class WaveFormParams {
    private final int xStep;
    private final int lineWidth;
    private final int[] valueRange;

    public WaveFormParams(int xStep, int lineWidth, int[] valueRange) {
        this.xStep = xStep;
        this.lineWidth = lineWidth;
        this.valueRange = valueRange;
    }

    public int getXStep() {
        return xStep;
    }

    public int getLineWidth() {
        return lineWidth;
    }

    public int[] getValueRange() {
        return valueRange;
    }
}
