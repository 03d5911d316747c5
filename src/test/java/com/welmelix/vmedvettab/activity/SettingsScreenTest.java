/*
 * Robolectric tests of SettingsScreen, each on a freshly built screen that shows the stored
 * preferences and is checked again through prefs after a button press. They cover which limit
 * fields the alarm switches enable, Save storing values and closing or refusing an empty limit,
 * the default button, the temperature unit conversion, the BP interval spinner, the demo switch,
 * the device texts and the help and web links.
 */
package com.welmelix.vmedvettab.activity;

import static com.welmelix.vmedvettab.MonitorRun.prefs;
import static com.welmelix.vmedvettab.MonitorRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import com.welmelix.vmedvettab.R;
import com.welmelix.vmedvettab.data.DefaultPrefs;
import com.welmelix.vmedvettab.data.DefaultPrefs.parameterType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The settings screen's jobs. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    /**
     * setup runs create, start and resume, so the fields already hold the stored values when the
     * test reads them.
     */
    private static SettingsScreen start() {
        return Robolectric.buildActivity(SettingsScreen.class).setup().get();
    }

    private static void click(SettingsScreen screen, int id) {
        screen.findViewById(id).performClick();
    }

    /**
     * Sets the text directly, with no key events.
     */
    private static void type(SettingsScreen screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /**
     * A limit field counts as editable when its view is enabled.
     */
    private static boolean editable(SettingsScreen screen, int id) {
        return screen.findViewById(id).isEnabled();
    }

    /**
     * The HR switch disables both HR limits and nothing else, the all-alarms switch disables every
     * limit, and Save stores a typed limit and finishes the screen.
     */
    @Test
    public void limitsAreEditableOnlyWithTheirSwitchesAndSaveStoresThem() {
        SettingsScreen screen = start();
        assertEquals("140", text(screen, R.id.etAlarmHRHigh));
        assertTrue(editable(screen, R.id.etAlarmHRHigh));

        click(screen, R.id.swHRAlarms);
        assertFalse(editable(screen, R.id.etAlarmHRHigh) || editable(screen, R.id.etAlarmHRLow));
        assertTrue(editable(screen, R.id.etAlarmSpO2High));
        click(screen, R.id.swHRAlarms);
        click(screen, R.id.swAllAlarms);
        assertFalse(editable(screen, R.id.etAlarmHRHigh) || editable(screen, R.id.etAlarmSpO2High));
        // Turning all alarms back on re-enables the HR limits only because the HR switch was
        // turned back on first.
        click(screen, R.id.swAllAlarms);
        assertTrue(editable(screen, R.id.etAlarmHRHigh));

        type(screen, R.id.etAlarmHRHigh, "150");
        click(screen, R.id.btnSaveSettings);
        assertEquals(150, prefs().getUpperAlarmValue(parameterType.HR));
        assertTrue(screen.isFinishing());
    }

    /**
     * One empty limit stops the whole save: a toast asks for a valid number, the typed upper limit
     * of 150 is not stored, so 140 remains, and the screen stays open.
     */
    @Test
    public void anEmptyLimitDoesNotSave() {
        SettingsScreen screen = start();
        type(screen, R.id.etAlarmHRHigh, "150");
        type(screen, R.id.etAlarmHRLow, "");

        click(screen, R.id.btnSaveSettings);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("valid number"));
        assertEquals(140, prefs().getUpperAlarmValue(parameterType.HR));
        assertFalse(screen.isFinishing());
    }

    /**
     * The default button restores the factory limits and switches, enabling the limit fields
     * again, and stores them at once with no Save press.
     */
    @Test
    public void defaultButtonRestoresAndStoresTheFactoryValues() {
        DefaultPrefs settings = prefs();
        settings.setUpperAlarmValue(parameterType.HR, 170);
        settings.setAllAlarmsEnabled(false);
        // Stored before start so the screen opens showing 170 with every alarm off.
        settings.saveToPreferences(DefaultPrefs.actionLocal.SETTINGS_ACTION);
        SettingsScreen screen = start();
        assertEquals("170", text(screen, R.id.etAlarmHRHigh));

        click(screen, R.id.btnDefaultSettings);
        assertEquals("140", text(screen, R.id.etAlarmHRHigh));
        assertTrue(editable(screen, R.id.etAlarmHRHigh));
        assertEquals(140, prefs().getUpperAlarmValue(parameterType.HR));
        assertTrue(prefs().areAllAlarmsEnabled());
    }

    /**
     * The unit toggle converts both temperature limits, and a limit left empty stays empty while
     * the other one is still converted.
     */
    @Test
    public void unitToggleConvertsBothTemperatureLimits() {
        SettingsScreen screen = start();
        click(screen, R.id.tbTempF);
        // The default unit is Fahrenheit, so the first click converts to Celsius: (102.9 − 32) × 5
        // / 9 = 39.39, shown as 39.4, and 95.0 becomes 35.0.
        assertEquals("39.4", text(screen, R.id.etAlarmTempHigh));
        assertEquals("35.0", text(screen, R.id.etAlarmTempLow));
        click(screen, R.id.tbTempF);
        // Back to Fahrenheit: 39.4 × 9 / 5 + 32 = 102.92, shown as 102.9.
        assertEquals("102.9", text(screen, R.id.etAlarmTempHigh));
        assertEquals("95.0", text(screen, R.id.etAlarmTempLow));

        type(screen, R.id.etAlarmTempHigh, "");
        click(screen, R.id.tbTempF);
        assertEquals("", text(screen, R.id.etAlarmTempHigh));
        // Starting from Fahrenheit again, the low limit 95.0 becomes 35.0 while the emptied high
        // limit is left as it is.
        assertEquals("35.0", text(screen, R.id.etAlarmTempLow));
    }

    @Test
    public void intervalSpinnerListsSixIntervalsAndTheChoiceIsStored() {
        SettingsScreen screen = start();
        Spinner intervals = screen.findViewById(R.id.spPrefsBPInt);
        assertEquals(6, intervals.getAdapter().getCount());
        assertEquals("Off", intervals.getAdapter().getItem(0).toString());
        // Position 2 is the default interval, the 3 minutes ConnectionTest relies on.
        assertEquals(2, intervals.getSelectedItemPosition());

        intervals.setSelection(4);
        // Runs the spinner's selection callback before Save reads the choice; position 4 must
        // store TenM.
        shadowOf(Looper.getMainLooper()).idle();
        click(screen, R.id.btnSaveSettings);
        assertEquals(DefaultPrefs.intervalBP.TenM, prefs().getBPInterval());
    }

    /**
     * The demo switch shows its message at once but is stored only when Save is pressed.
     */
    @Test
    public void demoSwitchShowsItsMessageAndIsStoredWithSave() {
        SettingsScreen screen = start();
        click(screen, R.id.swDemo);
        assertEquals(screen.getString(R.string.prefs_demo_msg), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().isDemoModeEnabled());

        click(screen, R.id.btnSaveSettings);
        assertTrue(prefs().isDemoModeEnabled());
    }

    @Test
    public void deviceInformationIsShown() {
        DefaultPrefs settings = prefs();
        settings.setPrefsFWVersion("FW 9.1");
        settings.setPrefsHWVersion("HW 4");
        settings.setDeviceName("VetMonitor-0A0B0C");
        // MAIN_ACTION is the save action that stores the device texts.
        settings.saveToPreferences(DefaultPrefs.actionLocal.MAIN_ACTION);
        SettingsScreen screen = start();

        assertEquals("FW 9.1", text(screen, R.id.tvSettingsFWVersion));
        assertEquals("HW 4", text(screen, R.id.tvSettingsHWVersion));
        assertEquals("VetMonitor-0A0B0C", text(screen, R.id.tvSettingsDeviceName));
        // The app version is shown as 1.0.0 in this build.
        assertEquals("1.0.0", text(screen, R.id.tvSettingsAppVersion));
    }

    /**
     * The manual text and button both open UserManual, and the web button sends ACTION_VIEW with
     * the URI from vmed_webpage_uri.
     */
    @Test
    public void linksOpenTheManualAndTheWebPage() {
        SettingsScreen screen = start();
        click(screen, R.id.tvSettingsHelpManual);
        assertEquals(UserManual.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        click(screen, R.id.btnHelpManual);
        assertEquals(UserManual.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        click(screen, R.id.btnVmedWeb);
        Intent web = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(Uri.parse(screen.getString(R.string.vmed_webpage_uri)), web.getData());

        // checkActivities(true) makes startActivity throw ActivityNotFoundException when nothing
        // handles the intent, so the text link must catch it and show a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no browser on this tablet
        click(screen, R.id.tvSettingsVmedWeb);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("install a web browser"));
    }
}
