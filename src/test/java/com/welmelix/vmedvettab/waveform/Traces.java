package com.welmelix.vmedvettab.waveform;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/** Draws a trace as its surface would get it, into a picture the test can read. */
public final class Traces {
    private Traces() {
    }

    public static Bitmap draw(WaveForm waveForm, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        waveForm.draw(new Canvas(bitmap));
        return bitmap;
    }
}
