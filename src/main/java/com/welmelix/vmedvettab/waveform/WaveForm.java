package com.welmelix.vmedvettab.waveform;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.welmelix.vmedvettab.R;

/**
 * A running trace on a SurfaceView. Each sample takes the next column, xStep pixels on from the
 * last, and the trace starts again at the left edge once it reaches the right one, writing over
 * the oldest samples; a short gap ahead of the newest sample keeps new and old apart. Samples may
 * come from any thread.
 */
public class WaveForm implements SurfaceHolder.Callback {

    private static final int GAP_COLUMNS = 10;

    private final SurfaceView surfaceView;
    private final WaveFormParams params;
    private final Paint paint = new Paint();

    private int[] samples = new int[0];
    private int filled = 0;
    private int position = 0;

    private DrawRunnable drawRunnable;
    private Thread drawThread;

    public WaveForm(Context context, SurfaceView surfaceView, WaveFormParams params, DrawRunnable.WaveType waveType) {
        this.surfaceView = surfaceView;
        this.params = params;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(params.getLineWidth());
        paint.setAntiAlias(true);
        setColor(context, waveType);
        surfaceView.getHolder().addCallback(this);
    }

    public void setColor(Context context, DrawRunnable.WaveType waveType) {
        int colorId;
        switch (waveType) {
            case WAVE_SPO2:
                colorId = R.color.colorSpO2;
                break;
            case WAVE_RESP:
                colorId = R.color.colorResp;
                break;
            case WAVE_ECG_LEADS_OFF:
                colorId = R.color.colorPrimary;
                break;
            default:
                colorId = R.color.colorECG;
                break;
        }
        paint.setColor(context.getResources().getColor(colorId));
    }

    /**
     * Takes one sample. Nothing is kept while the view has no width yet.
     */
    public synchronized void add(int sample) {
        int columns = surfaceView.getWidth() / params.getXStep();
        if (columns == 0) {
            return;
        }
        if (columns != samples.length) {
            samples = new int[columns];
            filled = 0;
            position = 0;
        }
        samples[position] = sample;
        position = (position + 1) % columns;
        filled = Math.min(filled + 1, columns);
    }

    /**
     * Paints the trace over a black background: the newest samples from the left edge up to the
     * current column and, once the trace has wrapped, the older ones after the gap.
     */
    synchronized void draw(Canvas canvas) {
        canvas.drawColor(Color.BLACK);
        Path path = new Path();
        if (filled == samples.length) {
            addRun(path, position + GAP_COLUMNS, samples.length, canvas.getHeight());
        }
        addRun(path, 0, position, canvas.getHeight());
        canvas.drawPath(path, paint);
    }

    /**
     * Scales each sample from the value range to the height, the lowest value at the bottom.
     */
    private void addRun(Path path, int from, int to, int height) {
        int low = params.getValueRange()[0];
        int high = params.getValueRange()[1];
        for (int column = from; column < to; column++) {
            float x = column * params.getXStep();
            float y = height - (samples[column] - low) * (float) height / (high - low);
            y = Math.max(0, Math.min(height, y));
            if (column == from) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        drawRunnable = new DrawRunnable(holder, this);
        drawThread = new Thread(drawRunnable, "WaveForm");
        drawThread.start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The surface is gone once this returns, so the loop must have ended by then.
        if (drawRunnable != null) {
            drawRunnable.stop();
            drawThread.interrupt();
            try {
                drawThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            drawRunnable = null;
        }
    }
}
