package com.welmelix.vmedvettab.activity;

import static com.welmelix.vmedvettab.MonitorRun.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welmelix.vmedvettab.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The manual: the remote copy cannot be fetched here, so the bundled one is shown. */
@RunWith(RobolectricTestRunner.class)
public class UserManualTest {

    @Test
    public void bundledManualIsShownWhenTheRemoteOneCannotBeFetched() {
        UserManual manual = Robolectric.buildActivity(UserManual.class).setup().get();

        assertTrue(runUntil(() -> ShadowToast.shownToastCount() > 0, 30000));
        assertEquals("VetTab_Manual_04202020.pdf, page 1 of 1",
                manual.findViewById(R.id.viewPDF).getContentDescription().toString());
    }
}
