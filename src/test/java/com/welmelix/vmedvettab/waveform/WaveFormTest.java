package com.welmelix.vmedvettab.waveform;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.view.SurfaceView;

import com.welmelix.vmedvettab.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The trace's rule: samples scaled from their range to the height, wrapping at the right edge. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WaveFormTest {
    private static final int BLACK = 0xFF000000;

    @Test
    public void samplesAreScaledToTheHeightAndWrapToTheLeftEdge() {
        SurfaceView view = new SurfaceView(RuntimeEnvironment.getApplication());
        view.layout(0, 0, 200, 101);
        WaveForm wave = new WaveForm(RuntimeEnvironment.getApplication(), view,
                new WaveFormParams(10, 2, new int[]{0, 100}), DrawRunnable.WaveType.WAVE_SPO2);
        int trace = RuntimeEnvironment.getApplication().getColor(R.color.colorSpO2);

        for (int i = 0; i < 15; i++) {
            wave.add(25); // a quarter of the range: three quarters down the view
        }
        Bitmap first = Traces.draw(wave, 200, 101);
        assertEquals(trace, first.getPixel(0, 75));
        assertEquals(trace, first.getPixel(100, 75));
        assertEquals(BLACK, first.getPixel(170, 75));

        for (int i = 0; i < 7; i++) {
            wave.add(75); // five to the right edge, then two from the left edge again
        }
        Bitmap wrapped = Traces.draw(wave, 200, 101);
        assertEquals(trace, wrapped.getPixel(5, 25));
        assertEquals(BLACK, wrapped.getPixel(5, 75));
        assertEquals(BLACK, wrapped.getPixel(60, 75)); // the gap ahead of the newest sample
        assertEquals(trace, wrapped.getPixel(130, 75));
        assertEquals(trace, wrapped.getPixel(170, 25));
    }
}
