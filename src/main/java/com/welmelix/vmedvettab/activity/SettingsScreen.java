/*
 * Edits the monitor's alarm limits, alarm switches, heart-rate tone, temperature unit,
 * blood-pressure interval and demo mode, all held in one DefaultPrefs object created when the
 * screen starts. initViews copies every stored value into its widget and only then attaches
 * listeners, so the first setChecked calls do not echo back through onCheckedChanged. Switches,
 * the unit toggle and the spinner pass their changes to DefaultPrefs as soon as they happen, while
 * the numeric limit fields are read only by savePrefs, which then saves everything and closes the
 * screen. updateEnableViews runs after each switch change so that limit fields follow both the
 * master alarm switch and their own switch.
 */
package com.welmelix.vmedvettab.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;

import com.welmelix.vmedvettab.R;
import com.welmelix.vmedvettab.data.DefaultPrefs;

import java.util.Locale;

/**
 * This activity will allow the user to set default and/or specific parameters of the Vet Tab
 */
public class SettingsScreen extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener,
        CompoundButton.OnCheckedChangeListener {

    /**
     * Tag for the Log calls below; it is the runtime class name, so a subclass would log under its
     * own name.
     */
    private final String TAG = this.getClass().getName();
    private ToggleButton tbTempF;
    /**
     * Per-parameter alarm switches, the master switch swAllAlarms that gates them in
     * updateEnableViews, and the demo switch; swHRTone is not gated by the master switch.
     */
    private Switch swHRAlarms, swHRTone, swRespAlarms, swSpO2Alarms, swTempAlarms, swBPSysAlarms, swBPDiaAlarms, swBPMapAlarms, swAllAlarms, swDemoMode;
    /**
     * Upper and lower limit fields, two per parameter; savePrefs parses every one of them and
     * stops at the first that does not parse.
     */
    private EditText etAlarmHRHigh, etAlarmHRLow, etAlarmSpO2High, etAlarmSpO2Low, etAlarmTempHigh, etAlarmTempLow, etAlarmRespHigh, etAlarmRespLow;
    private EditText etAlarmBPSysHigh, etAlarmBPSysLow, etAlarmBPDiaHigh, etAlarmBPDiaLow, etAlarmBPMapHigh, etAlarmBPMapLow;
    private Spinner spPrefsBPInterval;
    /**
     * Adapter over the prefs_bp_intvl_array resource; the spinner's selected position is what gets
     * stored as the interval, so the order of that array defines the stored numbers.
     */
    private ArrayAdapter<CharSequence> aaBpInt;
    /**
     * Settings model read by every view refresh and written by every listener; it is created in
     * initViews and reused for the life of the activity.
     */
    private DefaultPrefs preferences;
    private TextView tvFWVersion, tvHWVersion, tvSettingsDeviceName;
    private String prefsFWVersion, prefsHWVersion, deviceName;
    private boolean demoEnabled;
//===========================
//        SIDE METHODS
//===========================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_screen);
        // Every widget field is looked up here, so the listeners and updateEnableViews can only
        // work after this call has run.
        initViews();
    }

    private void initViews() {
        // Creates the settings object only when none exists yet, so a second call would keep
        // working on the same instance.
        if (preferences == null) {
            preferences = new DefaultPrefs(this);
        }
        swHRAlarms = findViewById(R.id.swHRAlarms);
        // Stored flags and limits are copied into the widgets before any listener is attached
        // further down, so these setChecked calls do not reach onCheckedChanged and write nothing
        // back.
        swHRAlarms.setChecked(preferences.isEnabled(DefaultPrefs.parameterType.HR));
        swHRTone = findViewById(R.id.swHRTone);
        swHRTone.setChecked(preferences.isHRToneEnabled());
        etAlarmHRHigh = findViewById(R.id.etAlarmHRHigh);
        int upperHR = preferences.getUpperAlarmValue(DefaultPrefs.parameterType.HR);
        // Limits are stored as whole numbers and shown as plain integers; only the temperature
        // fields can later hold one decimal, after a unit switch.
        etAlarmHRHigh.setText(Integer.toString(upperHR));
        etAlarmHRLow = findViewById(R.id.etAlarmHRLow);
        int lowerHR = preferences.getLowerAlarmValue(DefaultPrefs.parameterType.HR);
        etAlarmHRLow.setText(Integer.toString(lowerHR));
        swRespAlarms = findViewById(R.id.swRespAlarms);
        swRespAlarms.setChecked(preferences.isEnabled(DefaultPrefs.parameterType.Respiration));
        etAlarmRespHigh = findViewById(R.id.etAlarmRespHigh);
        int upperResp = preferences.getUpperAlarmValue(DefaultPrefs.parameterType.Respiration);
        etAlarmRespHigh.setText(Integer.toString(upperResp));
        etAlarmRespLow = findViewById(R.id.etAlarmRespLow);
        int lowerResp = preferences.getLowerAlarmValue(DefaultPrefs.parameterType.Respiration);
        etAlarmRespLow.setText(Integer.toString(lowerResp));
        swSpO2Alarms = findViewById(R.id.swSpO2Alarms);
        swSpO2Alarms.setChecked(preferences.isEnabled(DefaultPrefs.parameterType.SpO2));
        etAlarmSpO2High = findViewById(R.id.etAlarmSpO2High);
        int upperSpO2 = preferences.getUpperAlarmValue(DefaultPrefs.parameterType.SpO2);
        etAlarmSpO2High.setText(Integer.toString(upperSpO2));
        etAlarmSpO2Low = findViewById(R.id.etAlarmSpO2Low);
        int lowerSpO2 = preferences.getLowerAlarmValue(DefaultPrefs.parameterType.SpO2);
        etAlarmSpO2Low.setText(Integer.toString(lowerSpO2));
        swTempAlarms = findViewById(R.id.swTempAlarms);
        swTempAlarms.setChecked(preferences.isEnabled(DefaultPrefs.parameterType.Temperature));
        etAlarmTempHigh = findViewById(R.id.etAlarmTempHigh);
        int upperTemp = preferences.getUpperAlarmValue(DefaultPrefs.parameterType.Temperature);
        etAlarmTempHigh.setText(Integer.toString(upperTemp));
        etAlarmTempLow = findViewById(R.id.etAlarmTempLow);
        int lowerTemp = preferences.getLowerAlarmValue(DefaultPrefs.parameterType.Temperature);
        etAlarmTempLow.setText(Integer.toString(lowerTemp));
        tbTempF = findViewById(R.id.tbTempF);
        // The unit toggle uses a click listener, not a checked-change listener, so setChecked here
        // and in updateViewsFromPrefs never triggers a conversion; only a user tap converts the
        // fields.
        tbTempF.setOnClickListener(this);
        tbTempF.setChecked(preferences.isTempUnitF());
        swBPSysAlarms = findViewById(R.id.swBPSysAlarms);
        swBPSysAlarms.setChecked(preferences.isEnabled(DefaultPrefs.parameterType.NIBP_Sys));
        etAlarmBPSysHigh = findViewById(R.id.etAlarmBPSysHigh);
        int upperBPSys = preferences.getUpperAlarmValue(DefaultPrefs.parameterType.NIBP_Sys);
        etAlarmBPSysHigh.setText(Integer.toString(upperBPSys));
        etAlarmBPSysLow = findViewById(R.id.etAlarmBPSysLow);
        int lowerBPSys = preferences.getLowerAlarmValue(DefaultPrefs.parameterType.NIBP_Sys);
        etAlarmBPSysLow.setText(Integer.toString(lowerBPSys));
        swBPDiaAlarms = findViewById(R.id.swBPDiaAlarms);
        swBPDiaAlarms.setChecked(preferences.isEnabled(DefaultPrefs.parameterType.NIBP_Dia));
        etAlarmBPDiaHigh = findViewById(R.id.etAlarmBPDiaHigh);
        int upperBPDia = preferences.getUpperAlarmValue(DefaultPrefs.parameterType.NIBP_Dia);
        etAlarmBPDiaHigh.setText(Integer.toString(upperBPDia));
        etAlarmBPDiaLow = findViewById(R.id.etAlarmBPDiaLow);
        int lowerBPDia = preferences.getLowerAlarmValue(DefaultPrefs.parameterType.NIBP_Dia);
        etAlarmBPDiaLow.setText(Integer.toString(lowerBPDia));
        swBPMapAlarms = findViewById(R.id.swBPMapAlarms);
        swBPMapAlarms.setChecked(preferences.isEnabled(DefaultPrefs.parameterType.NIBP_MAP));
        etAlarmBPMapHigh = findViewById(R.id.etAlarmBPMapHigh);
        int upperBPMap = preferences.getUpperAlarmValue(DefaultPrefs.parameterType.NIBP_MAP);
        etAlarmBPMapHigh.setText(Integer.toString(upperBPMap));
        etAlarmBPMapLow = findViewById(R.id.etAlarmBPMapLow);
        int lowerBPMap = preferences.getLowerAlarmValue(DefaultPrefs.parameterType.NIBP_MAP);
        etAlarmBPMapLow.setText(Integer.toString(lowerBPMap));
        spPrefsBPInterval = findViewById(R.id.spPrefsBPInt);
        // Spinner entries come from a string-array resource, and the stored interval is a position
        // in this list, not a time value.
        aaBpInt = ArrayAdapter.createFromResource(this, R.array.prefs_bp_intvl_array, android.R.layout.simple_spinner_item);
        aaBpInt.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spPrefsBPInterval.setAdapter(aaBpInt);
        // The listener is attached before setSelection below, so the restored selection may be
        // reported through onItemSelected, which writes the same position back.
        spPrefsBPInterval.setOnItemSelectedListener(this);
        swAllAlarms = findViewById(R.id.swAllAlarms);
        swAllAlarms.setChecked(preferences.areAllAlarmsEnabled());
        swDemoMode = findViewById(R.id.swDemo);
        swDemoMode.setChecked(preferences.isDemoModeEnabled());
        ImageButton btnSave = findViewById(R.id.btnSaveSettings);
        ImageButton btnDefault = findViewById(R.id.btnDefaultSettings);
        tvFWVersion = findViewById(R.id.tvSettingsFWVersion);
        tvHWVersion = findViewById(R.id.tvSettingsHWVersion);
        tvSettingsDeviceName = findViewById(R.id.tvSettingsDeviceName);
        TextView tvAppVersion = findViewById(R.id.tvSettingsAppVersion);
        TextView tvHelpManual = findViewById(R.id.tvSettingsHelpManual);
        ImageButton btnHelpManual = findViewById(R.id.btnHelpManual);
        ImageButton btnVmedWeb = findViewById(R.id.btnVmedWeb);
        TextView tvVmedWeb = findViewById(R.id.tvSettingsVmedWeb);
        // The app version shown is this literal, not read from the package.
        tvAppVersion.setText("1.0.0");
        // Listeners are attached only after all switches hold their stored state; attaching them
        // before the setChecked calls would run onCheckedChanged, and updateEnableViews, once for
        // each switch whose stored state differs from the layout default.
        swHRTone.setOnCheckedChangeListener(this);
        swHRAlarms.setOnCheckedChangeListener(this);
        swRespAlarms.setOnCheckedChangeListener(this);
        swSpO2Alarms.setOnCheckedChangeListener(this);
        swTempAlarms.setOnCheckedChangeListener(this);
        swBPSysAlarms.setOnCheckedChangeListener(this);
        swBPDiaAlarms.setOnCheckedChangeListener(this);
        swBPMapAlarms.setOnCheckedChangeListener(this);
        swAllAlarms.setOnCheckedChangeListener(this);
        swDemoMode.setOnCheckedChangeListener(this);
        btnSave.setOnClickListener(this);
        btnDefault.setOnClickListener(this);
        // The manual and the website each have a text label and an icon button that share one case
        // in onClick.
        tvHelpManual.setOnClickListener(this);
        tvVmedWeb.setOnClickListener(this);
        btnHelpManual.setOnClickListener(this);
        btnVmedWeb.setOnClickListener(this);
        // Restores the stored zero-based position in the interval list built above.
        spPrefsBPInterval.setSelection(preferences.getBPIntervalInt());
        // Sets the enabled state of switches and fields from the master switch and fills the
        // version and device-name labels, which initViews itself never fills.
        updateEnableViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // Runs on each return to the screen, reapplying enabled states and re-reading demo mode,
        // firmware and hardware versions and device name from the DefaultPrefs object; on first
        // start it follows the call made in initViews.
        updateEnableViews();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

//===========================
//    EVENT METHODS
//===========================

    @Override
    public void onClick(View view) {
        // One handler serves both image buttons, the two links and the unit toggle, dispatched by
        // view id; ids not listed are ignored.
        switch (view.getId()) {
            case R.id.btnDefaultSettings: {
                // Order matters: defaults are loaded into the object, saved at once, then copied
                // into the widgets, so this button saves without Save and discards any limits
                // typed but not saved.
                preferences.loadFactoryDefaults();
                preferences.saveToPreferences(DefaultPrefs.actionLocal.SETTINGS_ACTION);
                // updateViewsFromPrefs calls setChecked on switches that have listeners, so each
                // switch whose state differs runs onCheckedChanged and writes the same default
                // back.
                updateViewsFromPrefs();
                Toast.makeText(this, "The Settings values have been reset to factory defaults", Toast.LENGTH_SHORT).show();
                break;
            }
            case R.id.btnHelpManual:        //User Manual button
            case R.id.tvSettingsHelpManual: {
                openUserManualActivity();
                break;
            }
            case R.id.btnSaveSettings: {
                try {
                    // On a NumberFormatException the screen stays open with the typed values so
                    // they can be corrected; on success savePrefs closes the activity.
                    savePrefs();
                } catch (NumberFormatException e) {
                    Toast.makeText(this, "Please enter a valid number in every alarm limit field", Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.btnVmedWeb:           //Vmed Web button
            case R.id.tvSettingsVmedWeb: {
                launchVmedWebsiteExt();
                break;
            }
            case R.id.tbTempF: {
                ToggleButton toggleButton = (ToggleButton) view;
                boolean isChecked = toggleButton.isChecked();
                // The unit setter runs on the tap itself rather than waiting for Save.
                preferences.setTempUnitF(isChecked);
                // The toggle has already flipped when this runs, so isChecked is the new unit and
                // the fields are converted to Celsius exactly when it is off. For example, 102
                // entered in Fahrenheit becomes "38.9" after switching to Celsius. An empty or
                // non-numeric field is left as it is, and Save then asks for a valid number.
                try {
                    etAlarmTempHigh.setText(convertTemperature(!isChecked, Double.parseDouble(etAlarmTempHigh.getText().toString())));
                } catch (NumberFormatException ignored) {
                    // Left as typed
                }
                try {
                    etAlarmTempLow.setText(convertTemperature(!isChecked, Double.parseDouble(etAlarmTempLow.getText().toString())));
                } catch (NumberFormatException ignored) {
                    // Left as typed
                }
                break;
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Each switch passes its state to DefaultPrefs at once; these setters act on the same
        // object that savePrefs and the defaults button later hand to saveToPreferences.
        switch (compoundButton.getId()) {
            case R.id.swAllAlarms: {
                // The master switch changes only its own flag; the per-parameter flags keep their
                // values and are merely greyed out by updateEnableViews below.
                preferences.setAllAlarmsEnabled(isChecked);
                break;
            }
            case R.id.swBPDiaAlarms: {
                preferences.setEnabled(DefaultPrefs.parameterType.NIBP_Dia, isChecked);
                break;
            }
            case R.id.swBPMapAlarms: {
                preferences.setEnabled(DefaultPrefs.parameterType.NIBP_MAP, isChecked);
                break;
            }
            case R.id.swBPSysAlarms: {
                preferences.setEnabled(DefaultPrefs.parameterType.NIBP_Sys, isChecked);
                break;
            }
            case R.id.swDemo: {
                // The long notice appears only when demo mode is turned on; both directions are
                // logged and stored.
                if (isChecked) {
                    Toast.makeText(SettingsScreen.this, getResources().getString(R.string.prefs_demo_msg), Toast.LENGTH_LONG).show();
                    Log.d(TAG, "Demo Mode Enabled.");
                } else Log.d(TAG, "Demo Mode Disabled.");
                preferences.setDemoModeEnabled(isChecked);
                break;
            }
            case R.id.swHRAlarms: {
                preferences.setEnabled(DefaultPrefs.parameterType.HR, isChecked);
                break;
            }
            // The tone switch is never touched by updateEnableViews, so it stays usable when all
            // alarms are off.
            case R.id.swHRTone: {
                preferences.setHRToneEnabled(isChecked);
                break;
            }
            case R.id.swRespAlarms: {
                preferences.setEnabled(DefaultPrefs.parameterType.Respiration, isChecked);
                break;
            }
            case R.id.swSpO2Alarms: {
                preferences.setEnabled(DefaultPrefs.parameterType.SpO2, isChecked);
                break;
            }
            case R.id.swTempAlarms: {
                preferences.setEnabled(DefaultPrefs.parameterType.Temperature, isChecked);
                break;
            }
        }
        // Runs for every switch, including changes made by setChecked in updateViewsFromPrefs and
        // updateEnableViews, so enabled states are recomputed after each change.
        updateEnableViews();
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
        // pos is the zero-based position in the adapter; picking the third interval entry stores
        // 2, which initViews later passes back to setSelection.
        switch (adapterView.getId()) {
            case R.id.spPrefsBPDefCuff: {
                preferences.setBPCuffInt(pos);
                break;
            }
            case R.id.spPrefsBPInt: {
                preferences.setBPIntervalInt(pos);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Clearing the selection leaves the stored interval as it was.
     */
    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

//===========================
//    OTHER METHODS
//===========================

    /**
     * Opens the Vmed website in an external browser
     */
    public void launchVmedWebsiteExt() {
        // ACTION_VIEW hands the address from a string resource to whatever app handles it; with no
        // such app installed startActivity throws ActivityNotFoundException, which is caught so a
        // message appears instead of a crash.
        try {
            Intent launchVmedWeb = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.vmed_webpage_uri)));
            startActivity(launchVmedWeb);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "Application can't handle this request. Please install a web browser", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    public void openUserManualActivity() {
        // Explicit intent to UserManual inside this app; the settings screen stays on the back
        // stack beneath it.
        Intent manualIntent = new Intent(this, UserManual.class);
        startActivity(manualIntent);
    }

    private void savePrefs() {
        // Every limit field is parsed with no check, so an empty field, a value too large for an
        // int, or a decimal point in a non-temperature field throws NumberFormatException, which
        // onClick turns into a message. Because that happens before saveToPreferences, nothing is
        // written when it does.
        preferences.setUpperAlarmValue(DefaultPrefs.parameterType.HR, Integer.parseInt(etAlarmHRHigh.getText().toString()));
        preferences.setLowerAlarmValue(DefaultPrefs.parameterType.HR, Integer.parseInt(etAlarmHRLow.getText().toString()));
        preferences.setUpperAlarmValue(DefaultPrefs.parameterType.Respiration, Integer.parseInt(etAlarmRespHigh.getText().toString()));
        preferences.setLowerAlarmValue(DefaultPrefs.parameterType.Respiration, Integer.parseInt(etAlarmRespLow.getText().toString()));
        preferences.setUpperAlarmValue(DefaultPrefs.parameterType.SpO2, Integer.parseInt(etAlarmSpO2High.getText().toString()));
        preferences.setLowerAlarmValue(DefaultPrefs.parameterType.SpO2, Integer.parseInt(etAlarmSpO2Low.getText().toString()));

        // Temperature fields may hold a decimal after a unit switch, so they are parsed as double
        // and rounded to the whole number the preferences store: "38.9" saves as 39 and "38.4" as
        // 38. The number is stored in whichever unit the toggle shows, already recorded by the
        // toggle tap.
        int upper = (int) Math.round(Double.parseDouble(etAlarmTempHigh.getText().toString()));
        preferences.setUpperAlarmValue(DefaultPrefs.parameterType.Temperature, upper);

        int lower = (int) Math.round(Double.parseDouble(etAlarmTempLow.getText().toString()));
        preferences.setLowerAlarmValue(DefaultPrefs.parameterType.Temperature, lower);
        preferences.setUpperAlarmValue(DefaultPrefs.parameterType.NIBP_Sys, Integer.parseInt(etAlarmBPSysHigh.getText().toString()));
        preferences.setLowerAlarmValue(DefaultPrefs.parameterType.NIBP_Sys, Integer.parseInt(etAlarmBPSysLow.getText().toString()));
        preferences.setUpperAlarmValue(DefaultPrefs.parameterType.NIBP_Dia, Integer.parseInt(etAlarmBPDiaHigh.getText().toString()));
        preferences.setLowerAlarmValue(DefaultPrefs.parameterType.NIBP_Dia, Integer.parseInt(etAlarmBPDiaLow.getText().toString()));
        preferences.setUpperAlarmValue(DefaultPrefs.parameterType.NIBP_MAP, Integer.parseInt(etAlarmBPMapHigh.getText().toString()));
        preferences.setLowerAlarmValue(DefaultPrefs.parameterType.NIBP_MAP, Integer.parseInt(etAlarmBPMapLow.getText().toString()));

        // Reached only when all fourteen limit fields have parsed, so one bad field means this
        // call never runs.
        preferences.saveToPreferences(DefaultPrefs.actionLocal.SETTINGS_ACTION);
        // The toast uses the application context and stays on screen after finish() closes this
        // activity.
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.prefs_saved), Toast.LENGTH_SHORT).show();
        // A successful save returns to the previous screen; a failed parse never reaches this
        // line.
        finish();
    }

    private void updateEnableViews() {
        // With the master switch off, each parameter switch and its two fields are disabled but
        // their checked states are left alone, so turning the master back on restores the earlier
        // per-parameter choices.
        if (swAllAlarms.isChecked()) {
            // With the master on, every parameter switch is usable and its two fields follow its
            // own checked state; HR on and SpO2 off leaves only the HR fields editable.
            swHRAlarms.setEnabled(true);
            boolean isAlarmedHR = swHRAlarms.isChecked();
            etAlarmHRHigh.setEnabled(isAlarmedHR);
            setEditTextEnabled(etAlarmHRHigh, isAlarmedHR);
            etAlarmHRLow.setEnabled(swHRAlarms.isChecked());
            setEditTextEnabled(etAlarmHRLow, isAlarmedHR);
            swSpO2Alarms.setEnabled(true);
            boolean isAlarmedSpO2 = swSpO2Alarms.isChecked();
            etAlarmSpO2High.setEnabled(swSpO2Alarms.isChecked());
            setEditTextEnabled(etAlarmSpO2High, isAlarmedSpO2);
            etAlarmSpO2Low.setEnabled(swSpO2Alarms.isChecked());
            setEditTextEnabled(etAlarmSpO2Low, isAlarmedSpO2);
            swBPSysAlarms.setEnabled(true);
            boolean isAlarmedBPSys = swBPSysAlarms.isChecked();
            etAlarmBPSysHigh.setEnabled(swBPSysAlarms.isChecked());
            setEditTextEnabled(etAlarmBPSysHigh, isAlarmedBPSys);
            etAlarmBPSysLow.setEnabled(swBPSysAlarms.isChecked());
            setEditTextEnabled(etAlarmBPSysLow, isAlarmedBPSys);
            swBPDiaAlarms.setEnabled(true);
            boolean isAlarmedBPDia = swBPDiaAlarms.isChecked();
            etAlarmBPDiaHigh.setEnabled(swBPDiaAlarms.isChecked());
            setEditTextEnabled(etAlarmBPDiaHigh, isAlarmedBPDia);
            etAlarmBPDiaLow.setEnabled(swBPDiaAlarms.isChecked());
            setEditTextEnabled(etAlarmBPDiaLow, isAlarmedBPDia);
            swBPMapAlarms.setEnabled(true);
            boolean isAlarmedBPMap = swBPMapAlarms.isChecked();
            etAlarmBPMapHigh.setEnabled(swBPMapAlarms.isChecked());
            setEditTextEnabled(etAlarmBPMapHigh, isAlarmedBPMap);
            etAlarmBPMapLow.setEnabled(swBPMapAlarms.isChecked());
            setEditTextEnabled(etAlarmBPMapLow, isAlarmedBPMap);
            swTempAlarms.setEnabled(true);
            boolean isAlarmedTemp = swTempAlarms.isChecked();
            etAlarmTempHigh.setEnabled(swTempAlarms.isChecked());
            setEditTextEnabled(etAlarmTempHigh, isAlarmedTemp);
            etAlarmTempLow.setEnabled(swTempAlarms.isChecked());
            setEditTextEnabled(etAlarmTempLow, isAlarmedTemp);
            swRespAlarms.setEnabled(true);
            boolean isAlarmedResp = swRespAlarms.isChecked();
            etAlarmRespHigh.setEnabled(swRespAlarms.isChecked());
            setEditTextEnabled(etAlarmRespHigh, isAlarmedResp);
            etAlarmRespLow.setEnabled(swRespAlarms.isChecked());
            setEditTextEnabled(etAlarmRespLow, isAlarmedResp);
        } else {
            swHRAlarms.setEnabled(false);
            setEditTextEnabled(etAlarmHRHigh, false);
            setEditTextEnabled(etAlarmHRLow, false);
            swSpO2Alarms.setEnabled(false);
            setEditTextEnabled(etAlarmSpO2High, false);
            setEditTextEnabled(etAlarmSpO2Low, false);
            swBPSysAlarms.setEnabled(false);
            setEditTextEnabled(etAlarmBPSysHigh, false);
            setEditTextEnabled(etAlarmBPSysLow, false);
            swBPDiaAlarms.setEnabled(false);
            setEditTextEnabled(etAlarmBPDiaHigh, false);
            setEditTextEnabled(etAlarmBPDiaLow, false);
            swBPMapAlarms.setEnabled(false);
            setEditTextEnabled(etAlarmBPMapHigh, false);
            setEditTextEnabled(etAlarmBPMapLow, false);
            swTempAlarms.setEnabled(false);
            setEditTextEnabled(etAlarmTempHigh, false);
            setEditTextEnabled(etAlarmTempLow, false);
            swRespAlarms.setEnabled(false);
            setEditTextEnabled(etAlarmRespHigh, false);
            setEditTextEnabled(etAlarmRespLow, false);
        }
        // The demo switch is reset from preferences on each refresh; if that changes its state,
        // onCheckedChanged runs and stores the same value.
        swDemoMode.setChecked(preferences.isDemoModeEnabled());
        // Firmware, hardware and device-name labels are filled only here, so each resume shows
        // whatever DefaultPrefs returns at that moment.
        tvFWVersion.setText(preferences.getPrefsFWVersion());
        tvHWVersion.setText(preferences.getPrefsHWVersion());
        tvSettingsDeviceName.setText(preferences.getDeviceName());
    }

    private void updateViewsFromPrefs() {
        // Mirrors initViews for the values the defaults button can change, but reuses the existing
        // listeners and adapter instead of creating them again.
        swHRAlarms.setChecked(preferences.isEnabled(DefaultPrefs.parameterType.HR));
        swHRTone.setChecked(preferences.isHRToneEnabled());
        int upperHR = preferences.getUpperAlarmValue(DefaultPrefs.parameterType.HR);
        etAlarmHRHigh.setText(Integer.toString(upperHR));
        int lowerHR = preferences.getLowerAlarmValue(DefaultPrefs.parameterType.HR);
        etAlarmHRLow.setText(Integer.toString(lowerHR));
        swRespAlarms.setChecked(preferences.isEnabled(DefaultPrefs.parameterType.Respiration));
        int upperResp = preferences.getUpperAlarmValue(DefaultPrefs.parameterType.Respiration);
        etAlarmRespHigh.setText(Integer.toString(upperResp));
        int lowerResp = preferences.getLowerAlarmValue(DefaultPrefs.parameterType.Respiration);
        etAlarmRespLow.setText(Integer.toString(lowerResp));
        swSpO2Alarms.setChecked(preferences.isEnabled(DefaultPrefs.parameterType.SpO2));
        int upperSpO2 = preferences.getUpperAlarmValue(DefaultPrefs.parameterType.SpO2);
        etAlarmSpO2High.setText(Integer.toString(upperSpO2));
        int lowerSpO2 = preferences.getLowerAlarmValue(DefaultPrefs.parameterType.SpO2);
        etAlarmSpO2Low.setText(Integer.toString(lowerSpO2));
        swTempAlarms.setChecked(preferences.isEnabled(DefaultPrefs.parameterType.Temperature));
        int upperTemp = preferences.getUpperAlarmValue(DefaultPrefs.parameterType.Temperature);
        // Temperature limits come back as integers in the stored unit, replacing any one-decimal
        // value left by an earlier unit switch.
        etAlarmTempHigh.setText(Integer.toString(upperTemp));
        int lowerTemp = preferences.getLowerAlarmValue(DefaultPrefs.parameterType.Temperature);
        etAlarmTempLow.setText(Integer.toString(lowerTemp));
        // setChecked on the unit toggle does not run onClick, so the temperature fields are not
        // converted here; they already hold values in the stored unit.
        tbTempF.setChecked(preferences.isTempUnitF());
        swBPSysAlarms.setChecked(preferences.isEnabled(DefaultPrefs.parameterType.NIBP_Sys));
        int upperBPSys = preferences.getUpperAlarmValue(DefaultPrefs.parameterType.NIBP_Sys);
        etAlarmBPSysHigh.setText(Integer.toString(upperBPSys));
        int lowerBPSys = preferences.getLowerAlarmValue(DefaultPrefs.parameterType.NIBP_Sys);
        etAlarmBPSysLow.setText(Integer.toString(lowerBPSys));
        swBPDiaAlarms.setChecked(preferences.isEnabled(DefaultPrefs.parameterType.NIBP_Dia));
        int upperBPDia = preferences.getUpperAlarmValue(DefaultPrefs.parameterType.NIBP_Dia);
        etAlarmBPDiaHigh.setText(Integer.toString(upperBPDia));
        int lowerBPDia = preferences.getLowerAlarmValue(DefaultPrefs.parameterType.NIBP_Dia);
        etAlarmBPDiaLow.setText(Integer.toString(lowerBPDia));
        swBPMapAlarms.setChecked(preferences.isEnabled(DefaultPrefs.parameterType.NIBP_MAP));
        int upperBPMap = preferences.getUpperAlarmValue(DefaultPrefs.parameterType.NIBP_MAP);
        etAlarmBPMapHigh.setText(Integer.toString(upperBPMap));
        int lowerBPMap = preferences.getLowerAlarmValue(DefaultPrefs.parameterType.NIBP_MAP);
        etAlarmBPMapLow.setText(Integer.toString(lowerBPMap));
        // The master switch is set after the parameter switches; if it changes, its listener runs
        // updateEnableViews, and the explicit call below covers the case where it did not.
        swAllAlarms.setChecked(preferences.areAllAlarmsEnabled());
        spPrefsBPInterval.setSelection(preferences.getBPIntervalInt());
        updateEnableViews();
    }

    /**
     * Enabled fields take the numeric input type and the darker background; disabled ones get
     * TYPE_NULL, so no soft keyboard opens, and the lighter background, making the state visible
     * as well as enforced.
     */
    private void setEditTextEnabled(EditText editText, boolean isChecked) {
        editText.setEnabled(isChecked);
        if (isChecked) {
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            editText.setBackgroundResource(R.color.colorPrimaryDark);
        } else {
            editText.setInputType(InputType.TYPE_NULL);
            editText.setBackgroundResource(R.color.colorPrimary);
        }
    }

    /**
     * Formats with one decimal under Locale.US so the separator is a dot, which Double.parseDouble
     * accepts on the next switch or on Save. 102 °F to Celsius is (102 − 32) × 5 / 9 = 38.888…,
     * shown "38.9"; 38.9 °C back is 38.9 × 9 / 5 + 32 = 102.02, shown "102.0".
     */
    private String convertTemperature(boolean toCelsius, double degrees) {
        return toCelsius ? String.format(Locale.US, "%.1f", (degrees - 32.0D) * 5.0D / 9.0D) : String
                .format(Locale.US, "%.1f", (degrees * 9.0D / 5.0D) + 32.0D);
    }
}
