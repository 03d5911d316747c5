/*
 * Robolectric tests of MainActivity apart from a live link: the start-up state built from stored
 * preferences, demo mode, the settings button and the exit question. Preferences are stored
 * through prefs and saveToPreferences before startMain so the activity reads them when it is
 * created; demo mode is also switched off through the preferences followed by a pause and resume.
 */
package com.welmelix.vmedvettab.activity;

import static com.welmelix.vmedvettab.MonitorRun.color;
import static com.welmelix.vmedvettab.MonitorRun.connect;
import static com.welmelix.vmedvettab.MonitorRun.monitorInRange;
import static com.welmelix.vmedvettab.MonitorRun.part;
import static com.welmelix.vmedvettab.MonitorRun.pixelsOf;
import static com.welmelix.vmedvettab.MonitorRun.prefs;
import static com.welmelix.vmedvettab.MonitorRun.run;
import static com.welmelix.vmedvettab.MonitorRun.startMain;
import static com.welmelix.vmedvettab.MonitorRun.text;
import static com.welmelix.vmedvettab.MonitorRun.textColor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageButton;

import com.welmelix.vmedvettab.R;
import com.welmelix.vmedvettab.data.DefaultPrefs;
import com.welmelix.vmedvettab.monitor.MonitorStandIn;
import com.welmelix.vmedvettab.waveform.Traces;
import com.welmelix.vmedvettab.waveform.WaveForm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/** The main screen's start, demo mode, settings button and exit. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest {

    /**
     * Text the main screen shows in place of any value it does not have.
     */
    private static final String BLANK = "- - -";

    /**
     * Returns the resource id the button's drawable was created from, so icons are compared by
     * resource rather than by pixels.
     */
    private static int icon(MainActivity activity, int buttonId) {
        return shadowOf(((ImageButton) activity.findViewById(buttonId)).getDrawable()).getCreatedFromResId();
    }

    /**
     * At start, every value is blank, the stored unit and sound choices are applied, location
     * permission is requested and Bluetooth is switched on.
     */
    @Test
    public void startShowsBlankValuesAndTheStoredChoices() {
        DefaultPrefs settings = prefs();
        settings.setTempUnitF(false);
        settings.setAudioEnabled(false);
        // EVERYTHING_ACTION is the save action used when the sound choice is stored along with the
        // unit.
        settings.saveToPreferences(DefaultPrefs.actionLocal.EVERYTHING_ACTION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);

        MainActivity activity = startMain().get();

        for (int id : new int[]{R.id.tvHeartRateECG, R.id.tvSpO2Param, R.id.tvRespRate, R.id.tvTempParam,
                R.id.tvSysNIBP, R.id.tvDiaNIBP, R.id.tvMAPNIBP}) {
            assertEquals(BLANK, text(activity, id));
        }
        assertEquals("°C", text(activity, R.id.tvTempUnit));
        // Audio stored as off gives the ic_volume_up icon.
        assertEquals(R.drawable.ic_volume_up, icon(activity, R.id.btnToggleSound));
        assertEquals(R.drawable.ic_bluetooth_search, icon(activity, R.id.btnBtCtr));
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains("android.permission.ACCESS_FINE_LOCATION"));
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    /**
     * With demo mode stored as on, the Bluetooth button starts and stops demo values instead of a
     * search, and clearing the preference takes effect on the next resume.
     */
    @Test
    public void demoModeFeedsTheScreenUntilStoppedOrTurnedOff() {
        DefaultPrefs settings = prefs();
        settings.setDemoModeEnabled(true);
        settings.saveToPreferences(DefaultPrefs.actionLocal.SETTINGS_ACTION);
        ActivityController<MainActivity> controller = startMain();
        MainActivity activity = controller.get();
        assertEquals(R.drawable.ic_demo_connect, icon(activity, R.id.btnBtCtr));

        activity.findViewById(R.id.btnBtCtr).performClick();
        // The demo values appear straight after the click, with no clock advance.
        assertEquals("120", text(activity, R.id.tvHeartRateECG));
        assertEquals("98", text(activity, R.id.tvSpO2Param));
        assertEquals("101.5", text(activity, R.id.tvTempParam));
        assertEquals("120", text(activity, R.id.tvSysNIBP));
        assertEquals(activity.getString(R.string.demo_mode_active), text(activity, R.id.tvInfoDevice));
        assertEquals(color(R.color.colorRed), textColor(activity, R.id.tvInfoDevice));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.svECG).getVisibility());
        // Four seconds let the demo feed enough ECG samples to draw a visible trace.
        run(4000);
        View ecgView = activity.findViewById(R.id.svECG);
        WaveForm ecg = part(activity, "wfECG");
        assertTrue(pixelsOf(Traces.draw(ecg, ecgView.getWidth(), ecgView.getHeight()), color(R.color.colorECG)) > 0);

        activity.findViewById(R.id.btnBtCtr).performClick();
        assertEquals(BLANK, text(activity, R.id.tvHeartRateECG));
        // Stopping the demo blanks the values but keeps the demo icon, since demo mode is still
        // enabled.
        assertEquals(R.drawable.ic_demo_connect, icon(activity, R.id.btnBtCtr));

        activity.findViewById(R.id.btnBtCtr).performClick();
        settings.setDemoModeEnabled(false);
        settings.saveToPreferences(DefaultPrefs.actionLocal.SETTINGS_ACTION);
        // The demo is running again when the preference is cleared; only the pause and resume make
        // the activity reread it, stop the demo and go back to the search icon.
        controller.pause().resume();
        assertEquals(BLANK, text(activity, R.id.tvHeartRateECG));
        assertEquals(R.drawable.ic_bluetooth_search, icon(activity, R.id.btnBtCtr));
    }

    /**
     * With a link up, the settings button stores the monitor's firmware, hardware and device name
     * texts with the sound choice, opens SettingsScreen and stays disabled afterwards.
     */
    @Test
    public void settingsButtonStoresTheDeviceTextsAndOpensSettings() {
        monitorInRange();
        MainActivity activity = startMain().get();
        connect(activity);
        // One second lets the firmware and hardware replies arrive before they are stored.
        run(1000);

        activity.findViewById(R.id.btnEnterSettings).performClick();

        assertEquals(SettingsScreen.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(activity.findViewById(R.id.btnEnterSettings).isEnabled());
        DefaultPrefs stored = prefs();
        assertEquals(MonitorStandIn.FIRMWARE, stored.getPrefsFWVersion());
        assertEquals(MonitorStandIn.HARDWARE, stored.getPrefsHWVersion());
        assertEquals(activity.getString(R.string.bt_name) + "-DDEEFF", stored.getDeviceName());
        assertTrue(stored.isAudioEnabled());
    }

    /**
     * Exit asks the question from exit_dialog_question, and the negative answer closes the dialog
     * and leaves the activity running.
     */
    @Test
    public void exitAsksAndNoKeepsTheAppRunning() {
        MainActivity activity = startMain().get();

        activity.findViewById(R.id.btnExit).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.exit_dialog_question), shadowOf(dialog).getMessage().toString());

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Gives the main looper time to carry out the dismissal before it is checked.
        run(100);
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
    }
}
