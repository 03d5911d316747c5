/*
 * Robolectric tests of UserManual: when the remote copy cannot be fetched it shows its bundled
 * PDF, and closing the screen while the fetch is still waiting dismisses the progress dialog and
 * survives the late result. The second test holds the fetch open by pointing HTTPS at a local
 * socket that never answers.
 */
package com.welmelix.vmedvettab.activity;

import static com.welmelix.vmedvettab.MonitorRun.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.welmelix.vmedvettab.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;

/** The manual: the remote copy cannot be fetched here, so the bundled one is shown. */
@RunWith(RobolectricTestRunner.class)
public class UserManualTest {

    @Test
    public void bundledManualIsShownWhenTheRemoteOneCannotBeFetched() {
        UserManual manual = Robolectric.buildActivity(UserManual.class).setup().get();

        // Waits up to 30 s for the toast that reports the failed fetch, then checks that the PDF
        // view describes the bundled file with one page.
        assertTrue(runUntil(() -> ShadowToast.shownToastCount() > 0, 30000));
        assertEquals("VetTab_Manual_04202020.pdf, page 1 of 1",
                manual.findViewById(R.id.viewPDF).getContentDescription().toString());
    }

    @Test
    public void closingWhileTheManualLoadsDismissesTheSpinner() throws Exception {
        // A proxy on this machine that never answers holds the fetch open until it is closed.
        try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The JVM proxy properties route HTTPS through the local socket; it is only accepted
            // into the backlog and never read, so the request gets no reply.
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", Integer.toString(proxy.getLocalPort()));
            ActivityController<UserManual> screen = Robolectric.buildActivity(UserManual.class).setup();
            Dialog spinner = ShadowDialog.getLatestDialog();
            assertTrue(spinner.isShowing());

            // Destroying the screen must dismiss its progress dialog while the fetch is still
            // blocked.
            screen.pause().stop().destroy();
            assertFalse(spinner.isShowing());
        } finally {
            // Cleared in finally so later tests in the same JVM do not send HTTPS through a closed
            // port.
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
        assertTrue(runUntil(() -> ShadowToast.shownToastCount() > 0, 30000)); // the late answer, with no crash
    }
}
