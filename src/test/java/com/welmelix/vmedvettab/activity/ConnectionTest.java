/*
 * Robolectric tests that drive MainActivity against the monitor object returned by monitorInRange,
 * covering the device search, linking and unlinking, the silence watchdog, live values, alarms,
 * the heart-rate tone, the NIBP cycle and the drawn waveforms. Each test follows the same order:
 * put the monitor in range, optionally after storing preferences or setting the monitor's values,
 * then startMain, then connect, then advance the clock with run, runLong or runUntil before
 * asserting. Assertions read view text, text colour, sound playbacks and bitmaps rendered by
 * Traces.draw, using the activity's sound pool and waveforms obtained through part.
 */
package com.welmelix.vmedvettab.activity;

import static com.welmelix.vmedvettab.MonitorRun.ADDRESS;
import static com.welmelix.vmedvettab.MonitorRun.color;
import static com.welmelix.vmedvettab.MonitorRun.connect;
import static com.welmelix.vmedvettab.MonitorRun.monitorInRange;
import static com.welmelix.vmedvettab.MonitorRun.part;
import static com.welmelix.vmedvettab.MonitorRun.pixelsOf;
import static com.welmelix.vmedvettab.MonitorRun.prefs;
import static com.welmelix.vmedvettab.MonitorRun.run;
import static com.welmelix.vmedvettab.MonitorRun.runLong;
import static com.welmelix.vmedvettab.MonitorRun.runUntil;
import static com.welmelix.vmedvettab.MonitorRun.startMain;
import static com.welmelix.vmedvettab.MonitorRun.text;
import static com.welmelix.vmedvettab.MonitorRun.textColor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.media.SoundPool;
import android.view.View;
import android.widget.ListView;

import com.welmelix.vmedvettab.MonitorRun;
import com.welmelix.vmedvettab.R;
import com.welmelix.vmedvettab.data.DefaultPrefs;
import com.welmelix.vmedvettab.monitor.MonitorStandIn;
import com.welmelix.vmedvettab.waveform.Traces;
import com.welmelix.vmedvettab.waveform.WaveForm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

/** The main screen's jobs with the monitor in Bluetooth range. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConnectionTest {

    /**
     * Text the main screen shows in place of any value it does not have, for example after the
     * link ends or a sensor reports no reading.
     */
    private static final String BLANK = "- - -";

    /**
     * Makes discovery report a device as a real scan would: a shadow device with the given address
     * and name, which may be null, is wrapped in an ACTION_FOUND broadcast under EXTRA_DEVICE and
     * sent to the application, so the activity's receiver handles it when the main looper runs.
     */
    private static void announce(String name, String address) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
        found.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        RuntimeEnvironment.getApplication().sendBroadcast(found);
    }

    /**
     * Only VISIBLE counts, so both GONE and INVISIBLE views read as hidden.
     */
    private static boolean visible(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * With nothing linked, the Bluetooth button starts discovery; only devices carrying the berry
     * name may reach the picker list, and picking the monitor's row stops discovery, shows a
     * progress dialog and links.
     */
    @Test
    public void searchListsOnlyMonitorsAndPickingOneConnects() {
        monitorInRange();
        MainActivity activity = startMain().get();
        String berry = activity.getString(R.string.bt_berry_name);

        // No link exists yet, so the Bluetooth button starts a search rather than ending a link.
        activity.findViewById(R.id.btnBtCtr).performClick();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        // Four finds: one with no name, two with the berry name and one with another name; only
        // the two berry devices are expected in the list.
        announce(null, "11:22:33:44:55:66");
        announce(berry, "00:15:83:4D:21:CA");
        announce(berry, "00:15:83:4D:21:CB");
        announce("Headset", "22:33:44:55:66:77");
        // Lets the main looper deliver the four broadcasts before the list is read.
        run(500);

        ListView list = MonitorRun.findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertEquals(2, list.getAdapter().getCount());
        // The list order is not fixed, so the monitor's row is located by its address and the
        // remaining row must hold the other berry device.
        int monitorRow = ((BluetoothDevice) list.getAdapter().getItem(0)).getAddress().equals(ADDRESS) ? 0 : 1;
        assertEquals("00:15:83:4D:21:CA", ((BluetoothDevice) list.getAdapter().getItem(1 - monitorRow)).getAddress());

        // Picking a row must end discovery and put up a ProgressDialog before the link is up.
        list.performItemClick(null, monitorRow, 0);
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        MonitorRun.awaitConnected();

        // The device text is the bt_name string followed by the suffix the monitor reports, and it
        // appears only once the link is up, together with the connected-time view and all three
        // waveform views.
        assertEquals(activity.getString(R.string.bt_name) + "-DDEEFF", text(activity, R.id.tvInfoDevice));
        assertTrue(visible(activity, R.id.crInfoConnectedTime));
        assertTrue(visible(activity, R.id.svECG) && visible(activity, R.id.svSpO2) && visible(activity, R.id.svResp));
        // Once linked, the progress dialog must be gone.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * While linked, the same Bluetooth button ends the link and clears the screen, and a new link
     * then shows fresh values.
     */
    @Test
    public void buttonEndsTheLinkAndTheMonitorCanBeLinkedAgain() {
        MonitorStandIn monitor = monitorInRange();
        MainActivity activity = startMain().get();
        connect(activity);
        // 92 is the heart rate the monitor reports until a test changes it.
        assertEquals("92", text(activity, R.id.tvHeartRateECG));

        activity.findViewById(R.id.btnBtCtr).performClick();
        run(500);

        // Ending the link resets the device text, blanks the values and hides the waves and the
        // connected-time view.
        assertEquals(activity.getString(R.string.bt_not_connected), text(activity, R.id.tvInfoDevice));
        assertEquals(BLANK, text(activity, R.id.tvHeartRateECG));
        assertFalse(visible(activity, R.id.svECG) || visible(activity, R.id.crInfoConnectedTime));

        // The heart rate is changed before relinking so that the 75 shown afterwards can only come
        // from the new link, not from values left over from the first one.
        monitor.setEcg(75, 18, 0);
        connect(activity);
        assertEquals(activity.getString(R.string.bt_name) + "-DDEEFF", text(activity, R.id.tvInfoDevice));
        assertEquals("75", text(activity, R.id.tvHeartRateECG));
    }

    /**
     * When the monitor stops sending, the link is kept for a while and then dropped without any
     * button press.
     */
    @Test
    public void watchdogEndsASilentLink() {
        MonitorStandIn monitor = monitorInRange();
        MainActivity activity = startMain().get();
        connect(activity);

        monitor.setInRange(false); // the last values came up to a second before
        // After 1.5 s of silence the link must still count as up.
        run(1500);
        assertTrue(visible(activity, R.id.crInfoConnectedTime));
        // After 5 s in all, the link must be gone, so the watchdog limit lies between these two
        // points and a change to it must stay inside that window.
        run(3500);
        assertEquals(activity.getString(R.string.bt_not_connected), text(activity, R.id.tvInfoDevice));
    }

    /**
     * Values and sensor statuses sent by the monitor must reach their views, with blanks and
     * status texts taking the place of values the monitor cannot give.
     */
    @Test
    public void liveValuesAndStatusesReachTheScreen() {
        MonitorStandIn monitor = monitorInRange();
        MainActivity activity = startMain().get();
        connect(activity);
        // One second gives every parameter time to arrive at least once.
        run(1000);

        assertEquals("HR", text(activity, R.id.tvParamTitleECG));
        assertEquals("92", text(activity, R.id.tvHeartRateECG));
        assertEquals("18", text(activity, R.id.tvRespRate));
        assertEquals("97", text(activity, R.id.tvSpO2Param));
        assertEquals("101.1", text(activity, R.id.tvTempParam));
        // Fahrenheit is the unit here because no preference was stored; MainScreenTest gets °C
        // only after storing setTempUnitF(false).
        assertEquals("°F", text(activity, R.id.tvTempUnit));

        // Status bit 0x02 is the leads-off flag (DataParserTest decodes 0x02 as leads off): the
        // title switches to PR and shows 88, the SpO2 pulse rate, while the respiration rate,
        // measured through the leads, blanks.
        monitor.setEcg(0, 0, 0x02); // leads off: the pulse rate takes the heart rate's place
        run(1500);
        assertEquals("PR", text(activity, R.id.tvParamTitleECG));
        assertEquals("88", text(activity, R.id.tvHeartRateECG));
        assertEquals(BLANK, text(activity, R.id.tvRespRate));

        // Status 3 decodes as SP_STAT_OFF; with the probe off the SpO2 value blanks and so does
        // the heart-rate field, which was showing the SpO2 pulse rate during leads off.
        monitor.setSpO2(0, 0, 3); // probe off
        run(1500);
        assertEquals(activity.getString(R.string.sp_stat_off), text(activity, R.id.tvParamSpO2Error));
        assertEquals(BLANK, text(activity, R.id.tvSpO2Param));
        assertEquals(BLANK, text(activity, R.id.tvHeartRateECG));

        // Starting a measurement and stopping it 1.5 s later must leave the stopped status text
        // and a blank systolic value.
        activity.findViewById(R.id.btnCycleBP).performClick();
        run(1500);
        activity.findViewById(R.id.btnCycleBP).performClick(); // the monitor reports the stop as an error
        run(1000);
        assertEquals(activity.getString(R.string.bp_stat_stopped), text(activity, R.id.tvParamNIBPerror));
        assertEquals(BLANK, text(activity, R.id.tvSysNIBP));
    }

    /**
     * A heart rate of 160 lies above the default upper limit of 140 (see SettingsScreenTest), so
     * it must turn red and sound the single alarm repeatedly until the value returns within
     * limits.
     */
    @Test
    public void valueOutOfLimitsTurnsRedAndAlarmsUntilBackInRange() {
        MonitorStandIn monitor = monitorInRange();
        // Set before startMain so the very first reading is already out of limits.
        monitor.setEcg(160, 18, 0);
        MainActivity activity = startMain().get();
        connect(activity);
        SoundPool sounds = part(activity, "soundPool");

        // Five seconds out of limits must give at least two plays of the single alarm.
        run(5000);
        assertEquals(color(R.color.colorAlarm), textColor(activity, R.id.tvHeartRateECG));
        assertTrue(shadowOf(sounds).getResourcePlaybacks(R.raw.alarm_single).size() >= 2);

        monitor.setEcg(92, 18, 0);
        run(1500);
        assertEquals(color(R.color.colorECG), textColor(activity, R.id.tvHeartRateECG));
        // Playbacks are counted once the value is back in range; the count must not grow over the
        // next five seconds.
        int alarms = shadowOf(sounds).getResourcePlaybacks(R.raw.alarm_single).size();
        run(5000);
        assertEquals(alarms, shadowOf(sounds).getResourcePlaybacks(R.raw.alarm_single).size());
    }

    /**
     * With every alarm switched off in the stored settings, an out-of-limits value is still shown
     * but keeps its normal colour.
     */
    @Test
    public void withAllAlarmsOffNothingTurnsRed() {
        DefaultPrefs settings = prefs();
        settings.setAllAlarmsEnabled(false);
        // Saved before startMain so the activity finds the switch already off when it starts.
        settings.saveToPreferences(DefaultPrefs.actionLocal.SETTINGS_ACTION);
        MonitorStandIn monitor = monitorInRange();
        monitor.setEcg(160, 18, 0);
        MainActivity activity = startMain().get();
        connect(activity);
        run(1000);

        assertEquals("160", text(activity, R.id.tvHeartRateECG));
        assertEquals(color(R.color.colorECG), textColor(activity, R.id.tvHeartRateECG));
    }

    /**
     * The heart-rate tone plays once per beat while sound is on and stops while the sound button
     * has muted it.
     */
    @Test
    public void heartRateToneFollowsTheSoundButton() {
        monitorInRange();
        MainActivity activity = startMain().get();
        connect(activity);
        SoundPool sounds = part(activity, "soundPool");
        View soundButton = activity.findViewById(R.id.btnToggleSound);

        run(3000);
        int beats = shadowOf(sounds).getResourcePlaybacks(R.raw.hr).size();
        // At 92 beats per minute, 3 s holds about 4.6 beats, so at least 3 plays are required.
        assertTrue(beats >= 3);

        soundButton.performClick();
        // Muted, the button shows ic_volume_up, the same icon MainScreenTest sees when audio is
        // stored as off.
        assertEquals(R.drawable.ic_volume_up, shadowOf(((android.widget.ImageButton) soundButton).getDrawable()).getCreatedFromResId());
        run(3000);
        assertEquals(beats, shadowOf(sounds).getResourcePlaybacks(R.raw.hr).size());

        soundButton.performClick();
        run(3000);
        // Unmuted again, another 3 s must add at least 3 more beats.
        assertTrue(shadowOf(sounds).getResourcePlaybacks(R.raw.hr).size() >= beats + 3);
    }

    /**
     * The BP button starts a measurement, results appear with a countdown to the next one, that
     * one starts on its own, and a press stops a running measurement or cancels a countdown.
     */
    @Test
    public void nibpCycleMeasuresWaitsAndMeasuresAgain() {
        monitorInRange();
        MainActivity activity = startMain().get();
        connect(activity);
        assertTrue(activity.findViewById(R.id.btnCycleBP).isEnabled());

        activity.findViewById(R.id.btnCycleBP).performClick();
        run(1500);
        assertTrue(visible(activity, R.id.bp_animation));
        // 4.5 s after the press the measurement has finished with 128 over 84 and a mean of 98.
        run(3000);
        assertEquals("128", text(activity, R.id.tvSysNIBP));
        assertEquals("84", text(activity, R.id.tvDiaNIBP));
        assertEquals("98", text(activity, R.id.tvMAPNIBP));
        assertTrue(visible(activity, R.id.next_bp_timer));
        // The default interval is 3 minutes and a few seconds have already passed, so the
        // countdown reads 02:5x, for example 02:57.
        assertTrue(text(activity, R.id.next_bp_timer).startsWith("02:5"));

        runLong(175000); // most of the interval of the default settings, 3 minutes
        // The next measurement starts somewhere near the end of the interval, so the test waits up
        // to 15 s more for its animation rather than fixing the moment.
        assertTrue(runUntil(() -> visible(activity, R.id.bp_animation), 15000));

        activity.findViewById(R.id.btnCycleBP).performClick(); // stops the measurement
        run(1000);
        // A press during a measurement stops it, replaces the animation with the bp_x mark and
        // does not start a countdown.
        assertTrue(visible(activity, R.id.bp_x));
        assertFalse(visible(activity, R.id.bp_animation));

        activity.findViewById(R.id.btnCycleBP).performClick();
        run(5000);
        assertTrue(visible(activity, R.id.next_bp_timer));
        // A press during a countdown cancels it and leaves the bp_x mark.
        activity.findViewById(R.id.btnCycleBP).performClick(); // cancels the countdown
        run(500);
        assertFalse(visible(activity, R.id.next_bp_timer));
        assertTrue(visible(activity, R.id.bp_x));
    }

    /**
     * With the stored interval set to Off, a single measurement runs and no countdown follows it.
     */
    @Test
    public void nibpIntervalOffRunsNoCountdown() {
        DefaultPrefs settings = prefs();
        settings.setBPInterval(DefaultPrefs.intervalBP.Off);
        settings.saveToPreferences(DefaultPrefs.actionLocal.SETTINGS_ACTION);
        monitorInRange();
        MainActivity activity = startMain().get();
        connect(activity);

        activity.findViewById(R.id.btnCycleBP).performClick();
        run(5000);
        assertEquals("128", text(activity, R.id.tvSysNIBP));
        assertFalse(visible(activity, R.id.next_bp_timer));
        assertTrue(visible(activity, R.id.bp_x));
    }

    /**
     * Each of the three waves is drawn in its own colour once samples arrive, and with leads off
     * the ECG trace is drawn in colorPrimary instead of colorECG.
     */
    @Test
    public void wavesAreTracedAndTheEcgTraceChangesColourWithLeadsOff() {
        MonitorStandIn monitor = monitorInRange();
        // Three sample series: the ECG samples, the SpO2 samples and a shorter respiration series.
        monitor.setWaves(new int[]{118, 118, 130, 214, 150, 100, 118, 120},
                new int[]{35, 50, 70, 95, 80, 60, 45, 40}, new int[]{63, 100, 150, 188, 150, 100});
        MainActivity activity = startMain().get();
        connect(activity);
        run(1000);

        View ecgView = activity.findViewById(R.id.svECG);
        WaveForm ecg = part(activity, "wfECG");
        WaveForm spo2 = part(activity, "wfSpO2");
        WaveForm resp = part(activity, "wfResp");
        // Traces.draw renders a waveform to a bitmap of the given size and pixelsOf counts the
        // pixels of one colour, so a count above zero shows the trace was drawn in that colour;
        // the ECG view's size serves for all three traces.
        assertTrue(pixelsOf(Traces.draw(ecg, ecgView.getWidth(), ecgView.getHeight()), color(R.color.colorECG)) > 0);
        assertTrue(pixelsOf(Traces.draw(spo2, ecgView.getWidth(), ecgView.getHeight()), color(R.color.colorSpO2)) > 0);
        assertTrue(pixelsOf(Traces.draw(resp, ecgView.getWidth(), ecgView.getHeight()), color(R.color.colorResp)) > 0);

        monitor.setEcg(0, 0, 0x02);
        run(1500);
        android.graphics.Bitmap leadsOff = Traces.draw(ecg, ecgView.getWidth(), ecgView.getHeight());
        // Leads off must remove every ECG-coloured pixel, not merely add some of the other colour.
        assertEquals(0, pixelsOf(leadsOff, color(R.color.colorECG)));
        assertTrue(pixelsOf(leadsOff, color(R.color.colorPrimary)) > 0);
    }
}
