package com.welmelix.vmedvettab.waveform;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

/**
 * The drawing loop of one trace: while its surface exists it paints the trace about 50 times a
 * second, and skips a frame whenever the surface gives no canvas.
 */
public class DrawRunnable implements Runnable {

    public enum WaveType {
        WAVE_ECG,
        WAVE_SPO2,
        WAVE_RESP,
        WAVE_ECG_LEADS_OFF
    }

    private static final long FRAME_MS = 20;

    private final SurfaceHolder holder;
    private final WaveForm waveForm;
    private volatile boolean running = true;

    DrawRunnable(SurfaceHolder holder, WaveForm waveForm) {
        this.holder = holder;
        this.waveForm = waveForm;
    }

    void stop() {
        running = false;
    }

    @Override
    public void run() {
        while (running) {
            Canvas canvas = holder.lockCanvas();
            if (canvas != null) {
                try {
                    waveForm.draw(canvas);
                } finally {
                    holder.unlockCanvasAndPost(canvas);
                }
            }
            try {
                Thread.sleep(FRAME_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
