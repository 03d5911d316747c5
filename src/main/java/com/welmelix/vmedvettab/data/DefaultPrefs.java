/*
 * Keeps a vital-sign monitor's alarm limits and related settings in memory and persists them in
 * the private "sharedPrefs" SharedPreferences file. The constructor first builds every ParamAlarms
 * holder from the hardcoded defaults, then overwrites each value with whatever is stored, falling
 * back to the same defaults for any missing key. Callers read and change values through getters
 * and setters keyed by parameterType, but nothing is written to storage until saveToPreferences
 * runs, and its actionLocal argument picks which group of keys is written. The cuff size and BP
 * interval are stored as enum ordinals and also index string-array resources, so the order of
 * those enum constants is tied to saved data and to the resources.
 */
package com.welmelix.vmedvettab.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.welmelix.vmedvettab.R;

public class DefaultPrefs {

    private final String TAG = this.getClass().getName();
    /**
     * Each factory value is used twice: loadFactoryDefaults assigns it, and loadFromPreferences
     * passes it as the fallback when its key is absent. Changing a constant therefore changes both
     * the first-run value and the value used for any key that was never saved.
     */
    private final int DEFAULT_HR_HI                 = 140;
    private static final int DEFAULT_HR_LO          = 80;
    private final boolean DEFAULT_HR_EN             = true;
    private final int DEFAULT_SPO2_HI               = 100;
    private final int DEFAULT_SPO2_LO               = 92;
    private final boolean DEFAULT_SPO2_EN           = true;
    private final int DEFAULT_BP_SYS_HI             = 190;
    private final int DEFAULT_BP_SYS_LO             = 110;
    private final boolean DEFAULT_BP_SYS_EN         = true;
    private final int DEFAULT_BP_DIA_HI             = 110;
    private final int DEFAULT_BP_DIA_LO             = 55;
    private final boolean DEFAULT_BP_DIA_EN         = true;
    private final int DEFAULT_BP_MAP_HI             = 120;
    private final int DEFAULT_BP_MAP_LO             = 90;
    private final boolean DEFAULT_BP_MAP_EN         = true;
    /**
     * Limits are kept exactly as given. Nothing in this class converts them when
     * tempUnitFahrenheit changes, so switching the unit alone leaves these numbers untouched.
     */
    private final int DEFAULT_TEMP_HI               = 103;
    private final int DEFAULT_TEMP_LO               = 95;
    private final boolean DEFAULT_TEMP_EN           = true;
    private final int DEFAULT_RESP_HI               = 40;
    private final int DEFAULT_RESP_LO               = 10;
    /**
     * Respiration is the only per-parameter alarm disabled by default.
     */
    private final boolean DEFAULT_RESP_EN           = false;
    /**
     * Persisted as an ordinal, so ThreeM is saved as 2 and read back through
     * intervalBP.values()[2].
     */
    private final intervalBP DEFAULT_BP_INTVL       = intervalBP.ThreeM;
    private final cuffBP DEFAULT_BP_CUFF            = cuffBP.Three;
    private final boolean DEFAULT_TEMP_UNIT_F       = true;
    private final boolean DEFAULT_ALL_ALARMS_EN     = true;
    private final boolean DEFAULT_HR_TONE_EN        = true;
    private final boolean DEFAULT_DEMO_EN           = false;
    private final boolean DEFAULT_AUDIO_EN          = true;
    /**
     * Name of the single preferences file used for every key below. Renaming the file or any key
     * string leaves earlier stored values unread, and loadFromPreferences then falls back to the
     * defaults.
     */
    private final String SHARED_PREFS               = "sharedPrefs";
    private final String PREFS_BOOL_FIRST_TIME      = "prefs_bool_first_time";
    private final String PREFS_NUM_HR_HI            = "prefs_num_hr_hi";
    private final String PREFS_NUM_HR_LO            = "prefs_num_hr_lo";
    private final String PREFS_SWITCH_HR_EN         = "prefs_switch_hr_en";
    private final String PREFS_SWITCH_HR_TONE_EN    = "prefs_hr_tone_en";
    private final String PREFS_NUM_SPO2_HI          = "prefs_num_spo2_hi";
    private final String PREFS_NUM_SPO2_LO          = "prefs_num_spo2_lo";
    private final String PREFS_SWITCH_SPO2_EN       = "prefs_switch_spo2_en";
    private final String PREFS_NUM_BP_SYS_HI        = "prefs_num_bp_sys_hi";
    private final String PREFS_NUM_BP_SYS_LO        = "prefs_num_bp_sys_lo";
    private final String PREFS_SWITCH_BP_SYS_EN     = "prefs_switch_bp_sys_en";
    private final String PREFS_NUM_BP_DIA_HI        = "prefs_num_bp_dia_hi";
    private final String PREFS_NUM_BP_DIA_LO        = "prefs_num_bp_dia_lo";
    private final String PREFS_SWITCH_BP_DIA_EN     = "prefs_switch_bp_dia_en";
    private final String PREFS_NUM_BP_MAP_HI        = "prefs_num_bp_map_hi";
    private final String PREFS_NUM_BP_MAP_LO        = "prefs_num_bp_map_lo";
    private final String PREFS_SWITCH_BP_MAP_EN     = "prefs_switch_bp_map_en";
    private final String PREFS_BP_CUFF_SIZE         = "prefs_bp_cuff_size";
    private final String PREFS_BP_INTERVAL          = "prefs_bp_interval";
    private final String PREFS_NUM_TEMP_HI          = "prefs_num_temp_hi";
    private final String PREFS_NUM_TEMP_LO          = "prefs_num_temp_lo";
    private final String PREFS_SWITCH_TEMP_EN       = "prefs_switch_temp_en";
    private final String PREFS_SWITCH_TEMP_F        = "prefs_switch_temp_f";
    private final String PREFS_NUM_RESP_HI          = "prefs_num_resp_hi";
    private final String PREFS_NUM_RESP_LO          = "prefs_num_resp_lo";
    private final String PREFS_SWITCH_RESP_EN       = "prefs_switch_resp_en";
    private final String PREFS_SWITCH_ALL_ALARMS    = "prefs_switch_all_alarms";
    private final String PREFS_SWITCH_DEMO_MODE     = "prefs_switch_demo";
    private final String PREFS_TEXT_HW_VERSION      = "prefs_text_HW_version";
    private final String PREFS_TEXT_FW_VERSION      = "prefs_text_FW_version";
    private final String PREFS_TEXT_DEVICE          = "prefs_text_device";
    private final String PREFS_SWITCH_AUDIO_EN      = "prefs_switch_audio_en";
    /**
     * Misc has no ParamAlarms holder. Every switch keyed by this enum falls to its default branch
     * for Misc: getters return 0 or false, and setters change nothing.
     */
    public enum parameterType{
        HR, SpO2, NIBP_Sys, NIBP_Dia, NIBP_MAP, Temperature, Respiration, Misc
    }
    /**
     * The ordinal is persisted and also indexes R.array.prefs_bp_intvl_array. Reordering or
     * inserting constants changes the meaning of saved values and of the displayed text.
     * getBPIntervalMillis maps each constant to a duration.
     */
    public enum intervalBP{
        Off, OneM, ThreeM, FiveM, TenM, FifteenM
    }
    /**
     * Same ordinal rule as intervalBP: the ordinal is the stored value and also the index into
     * R.array.prefs_bp_cuff_array.
     */
    public enum cuffBP{
        One, Two, Three, Four, Five, Child
    }
    /**
     * Argument to saveToPreferences that selects which key groups are written; see the switch
     * there.
     */
    public enum actionLocal{
        MAIN_ACTION, SETTINGS_ACTION, EVERYTHING_ACTION
    }

    /**
     * firstTime is only read (default true on a fresh store) and written back by SETTINGS_ACTION
     * or EVERYTHING_ACTION. No method in this class changes it, so a save stores the value that
     * was loaded.
     */
    private boolean
            firstTime, hrToneEnabled, tempUnitFahrenheit,
            allAlarmsEnabled, demoModeEnabled, audioEnabled;

    /**
     * Filled only by loadFromPreferences, which replaces a missing or empty stored string with a
     * resource default. Persisted only by MAIN_ACTION or EVERYTHING_ACTION.
     */
    private String deviceName, prefsFWVersion, prefsHWVersion;

    private intervalBP bpInterval;
    private cuffBP bpCuff;

    /**
     * One holder per parameterType except Misc. They stay null until loadFactoryDefaults creates
     * them, and loadFromPreferences and all the keyed accessors dereference them.
     */
    private ParamAlarms hr, spo2, bpSys, bpDia, bpMAP, temperature, respiration;
    /**
     * Needed for SharedPreferences access in load and save, and for resource lookups in
     * loadFromPreferences and the two string getters.
     */
    private Context context;

    /**
     * The order matters: loadFromPreferences calls setters on the ParamAlarms objects, which only
     * loadFactoryDefaults creates. Reversing the two calls would dereference null holders.
     */
    public DefaultPrefs(Context context) {
        this.context = context;
        loadFactoryDefaults();
        loadFromPreferences();
    }

    /**
     * Mutable triple of upper limit, lower limit and enabled flag for one parameter. Nothing
     * enforces lower <= upper, so callers of the outer setters must keep the pair consistent
     * themselves.
     */
    private class ParamAlarms {

        private parameterType typeOfParameter;
        private int upperAlarmValue, lowerAlarmValue;
        private boolean paramAlarmEnabled;

        ParamAlarms(parameterType typeOfParameter, int upperAlarmValue, int lowerAlarmValue,
                    boolean paramAlarmEnabled) {
            this.typeOfParameter = typeOfParameter;
            this.upperAlarmValue = upperAlarmValue;
            this.lowerAlarmValue = lowerAlarmValue;
            this.paramAlarmEnabled = paramAlarmEnabled;
        }

        private int getUpperVal() {
            return upperAlarmValue;
        }

        private int getLowerVal() {
            return lowerAlarmValue;
        }

        private boolean isEnabled() {
            return paramAlarmEnabled;
        }

        public parameterType getTypeOfParameter(){return typeOfParameter;}

        private void setUpperVal(int upperAlarmValue){
            this.upperAlarmValue = upperAlarmValue;
        }

        private void setLowerVal(int lowerAlarmValue){
            this.lowerAlarmValue = lowerAlarmValue;
        }

        private void setEnabled(boolean paramAlarmEnabled){
            this.paramAlarmEnabled = paramAlarmEnabled;
        }

        public void setTypeOfParameter(parameterType typeOfParameter){
            this.typeOfParameter = typeOfParameter;
        }
    }

    /**
     * Replaces all seven holders with new objects and resets the scalar settings to their factory
     * values. It leaves firstTime, the version strings and deviceName unchanged and writes nothing
     * to storage. Calling it and then saveToPreferences(SETTINGS_ACTION) persists a full reset of
     * the alarm settings.
     */
    public void loadFactoryDefaults(){
        // Load all the default alarm values from above declared defaults
        hr = new ParamAlarms(parameterType.HR, DEFAULT_HR_HI, DEFAULT_HR_LO, DEFAULT_HR_EN);
        spo2 = new ParamAlarms(parameterType.SpO2, DEFAULT_SPO2_HI, DEFAULT_SPO2_LO, DEFAULT_SPO2_EN);
        bpSys = new ParamAlarms(parameterType.NIBP_Sys, DEFAULT_BP_SYS_HI, DEFAULT_BP_SYS_LO, DEFAULT_BP_SYS_EN);
        bpDia = new ParamAlarms(parameterType.NIBP_Dia, DEFAULT_BP_DIA_HI, DEFAULT_BP_DIA_LO, DEFAULT_BP_DIA_EN);
        bpMAP = new ParamAlarms(parameterType.NIBP_MAP, DEFAULT_BP_MAP_HI, DEFAULT_BP_MAP_LO, DEFAULT_BP_MAP_EN);
        temperature = new ParamAlarms(parameterType.Temperature, DEFAULT_TEMP_HI, DEFAULT_TEMP_LO, DEFAULT_TEMP_EN);
        respiration = new ParamAlarms(parameterType.Respiration, DEFAULT_RESP_HI, DEFAULT_RESP_LO, DEFAULT_RESP_EN);

        bpInterval = DEFAULT_BP_INTVL;
        bpCuff = DEFAULT_BP_CUFF;
        tempUnitFahrenheit = DEFAULT_TEMP_UNIT_F;
        allAlarmsEnabled = DEFAULT_ALL_ALARMS_EN;
        hrToneEnabled = DEFAULT_HR_TONE_EN;
        demoModeEnabled = DEFAULT_DEMO_EN;
        audioEnabled = DEFAULT_AUDIO_EN;
    }

    /**
     * The action decides which group of keys is written. All keys go to the same "sharedPrefs"
     * file in private mode.
     */
    public void saveToPreferences(actionLocal typeOfAction){
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // MAIN_ACTION writes only the firmware, hardware and device strings plus the audio flag.
        // SETTINGS_ACTION writes firstTime, every alarm limit and flag, cuff, interval,
        // temperature unit, HR tone, the all-alarms switch and demo mode. EVERYTHING_ACTION writes
        // both groups.
        switch(typeOfAction){
            case MAIN_ACTION:
                //because the main doesn't save demo mode to the prefs
                editor.putString(PREFS_TEXT_FW_VERSION, prefsFWVersion);
                editor.putString(PREFS_TEXT_HW_VERSION, prefsHWVersion);
                editor.putString(PREFS_TEXT_DEVICE, deviceName);
                editor.putBoolean(PREFS_SWITCH_AUDIO_EN, audioEnabled);
                break;
            // No break here is what makes EVERYTHING_ACTION write the settings group. Execution
            // falls into SETTINGS_ACTION after the four device and audio keys.
            case EVERYTHING_ACTION:
                editor.putString(PREFS_TEXT_FW_VERSION, prefsFWVersion);
                editor.putString(PREFS_TEXT_HW_VERSION, prefsHWVersion);
                editor.putString(PREFS_TEXT_DEVICE, deviceName);
                editor.putBoolean(PREFS_SWITCH_AUDIO_EN, audioEnabled);
            case SETTINGS_ACTION:
                editor.putBoolean(PREFS_BOOL_FIRST_TIME, firstTime);

                editor.putInt(PREFS_NUM_HR_HI, hr.getUpperVal());
                editor.putInt(PREFS_NUM_HR_LO, hr.getLowerVal());
                editor.putBoolean(PREFS_SWITCH_HR_EN, hr.isEnabled());
                editor.putBoolean(PREFS_SWITCH_HR_TONE_EN, hrToneEnabled);


                editor.putInt(PREFS_NUM_SPO2_HI, spo2.getUpperVal());
                editor.putInt(PREFS_NUM_SPO2_LO, spo2.getLowerVal());
                editor.putBoolean(PREFS_SWITCH_SPO2_EN, spo2.isEnabled());


                editor.putInt(PREFS_NUM_BP_SYS_HI, bpSys.getUpperVal());
                editor.putInt(PREFS_NUM_BP_SYS_LO, bpSys.getLowerVal());
                editor.putBoolean(PREFS_SWITCH_BP_SYS_EN, bpSys.isEnabled());

                editor.putInt(PREFS_NUM_BP_DIA_HI, bpDia.getUpperVal());
                editor.putInt(PREFS_NUM_BP_DIA_LO, bpDia.getLowerVal());
                editor.putBoolean(PREFS_SWITCH_BP_DIA_EN, bpDia.isEnabled());

                editor.putInt(PREFS_NUM_BP_MAP_HI, bpMAP.getUpperVal());
                editor.putInt(PREFS_NUM_BP_MAP_LO, bpMAP.getLowerVal());
                editor.putBoolean(PREFS_SWITCH_BP_MAP_EN, bpMAP.isEnabled());

                // Enums are stored by ordinal. For example, cuffBP.Three is saved as 2 and
                // intervalBP.FiveM as 3, which loadFromPreferences maps back through values().
                editor.putInt(PREFS_BP_CUFF_SIZE, bpCuff.ordinal());
                editor.putInt(PREFS_BP_INTERVAL, bpInterval.ordinal());

                editor.putInt(PREFS_NUM_TEMP_HI, temperature.getUpperVal());
                editor.putInt(PREFS_NUM_TEMP_LO, temperature.getLowerVal());
                editor.putBoolean(PREFS_SWITCH_TEMP_EN, temperature.isEnabled());
                editor.putBoolean(PREFS_SWITCH_TEMP_F, tempUnitFahrenheit);

                editor.putInt(PREFS_NUM_RESP_HI, respiration.getUpperVal());
                editor.putInt(PREFS_NUM_RESP_LO, respiration.getLowerVal());
                editor.putBoolean(PREFS_SWITCH_RESP_EN, respiration.isEnabled());

                editor.putBoolean(PREFS_SWITCH_ALL_ALARMS, allAlarmsEnabled);

                editor.putBoolean(PREFS_SWITCH_DEMO_MODE, demoModeEnabled);

                break;
            default:
                break;
        }
        // commit writes synchronously and returns a success flag that is not checked here. The
        // default branch reaches this line with no edits queued.
        editor.commit();
    }

    /**
     * Requires the ParamAlarms holders to exist, so loadFactoryDefaults must have run first. Each
     * key that was never saved takes the matching factory constant, and firstTime becomes true
     * when its key is absent.
     */
    public void loadFromPreferences(){
        // Resource strings used as fallbacks for the device name and the two version texts.
        String defaultBT = context.getResources().getString(R.string.bt_not_connected);
        String defaultPrefs = context.getResources().getString(R.string.prefs_default_na);

        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        firstTime = prefs.getBoolean(PREFS_BOOL_FIRST_TIME, true);

        hr.setUpperVal(prefs.getInt(PREFS_NUM_HR_HI, DEFAULT_HR_HI));
        hr.setLowerVal(prefs.getInt(PREFS_NUM_HR_LO, DEFAULT_HR_LO));
        hr.setEnabled(prefs.getBoolean(PREFS_SWITCH_HR_EN, DEFAULT_HR_EN));
        hrToneEnabled = prefs.getBoolean(PREFS_SWITCH_HR_TONE_EN, DEFAULT_HR_TONE_EN);

        spo2.setUpperVal(prefs.getInt(PREFS_NUM_SPO2_HI, DEFAULT_SPO2_HI));
        spo2.setLowerVal(prefs.getInt(PREFS_NUM_SPO2_LO, DEFAULT_SPO2_LO));
        spo2.setEnabled(prefs.getBoolean(PREFS_SWITCH_SPO2_EN, DEFAULT_SPO2_EN));

        bpSys.setUpperVal(prefs.getInt(PREFS_NUM_BP_SYS_HI, DEFAULT_BP_SYS_HI));
        bpSys.setLowerVal(prefs.getInt(PREFS_NUM_BP_SYS_LO, DEFAULT_BP_SYS_LO));
        bpSys.setEnabled(prefs.getBoolean(PREFS_SWITCH_BP_SYS_EN, DEFAULT_BP_SYS_EN));

        bpDia.setUpperVal(prefs.getInt(PREFS_NUM_BP_DIA_HI, DEFAULT_BP_DIA_HI));
        bpDia.setLowerVal(prefs.getInt(PREFS_NUM_BP_DIA_LO, DEFAULT_BP_DIA_LO));
        bpDia.setEnabled(prefs.getBoolean(PREFS_SWITCH_BP_DIA_EN, DEFAULT_BP_DIA_EN));

        bpMAP.setUpperVal(prefs.getInt(PREFS_NUM_BP_MAP_HI, DEFAULT_BP_MAP_HI));
        bpMAP.setLowerVal(prefs.getInt(PREFS_NUM_BP_MAP_LO, DEFAULT_BP_MAP_LO));
        bpMAP.setEnabled(prefs.getBoolean(PREFS_SWITCH_BP_MAP_EN, DEFAULT_BP_MAP_EN));

        // The stored int is used directly as an index into values(). Stored 2 gives cuffBP.Three,
        // and a stored value outside 0..5 would make the array access throw.
        bpCuff = cuffBP.values()[prefs.getInt(PREFS_BP_CUFF_SIZE, DEFAULT_BP_CUFF.ordinal())];
        bpInterval = intervalBP.values()[prefs.getInt(PREFS_BP_INTERVAL, DEFAULT_BP_INTVL.ordinal())];

        temperature.setUpperVal(prefs.getInt(PREFS_NUM_TEMP_HI, DEFAULT_TEMP_HI));
        temperature.setLowerVal(prefs.getInt(PREFS_NUM_TEMP_LO, DEFAULT_TEMP_LO));
        temperature.setEnabled(prefs.getBoolean(PREFS_SWITCH_TEMP_EN, DEFAULT_TEMP_EN));
        tempUnitFahrenheit = prefs.getBoolean(PREFS_SWITCH_TEMP_F, DEFAULT_TEMP_UNIT_F);

        respiration.setUpperVal(prefs.getInt(PREFS_NUM_RESP_HI, DEFAULT_RESP_HI));
        respiration.setLowerVal(prefs.getInt(PREFS_NUM_RESP_LO, DEFAULT_RESP_LO));
        respiration.setEnabled(prefs.getBoolean(PREFS_SWITCH_RESP_EN, DEFAULT_RESP_EN));

        audioEnabled = prefs.getBoolean(PREFS_SWITCH_AUDIO_EN, DEFAULT_AUDIO_EN);
        allAlarmsEnabled = prefs.getBoolean(PREFS_SWITCH_ALL_ALARMS, DEFAULT_ALL_ALARMS_EN);
        demoModeEnabled = prefs.getBoolean(PREFS_SWITCH_DEMO_MODE, DEFAULT_DEMO_EN);

        //here load the versions and devices from prefs for their default
        prefsFWVersion = prefs.getString(PREFS_TEXT_FW_VERSION, defaultPrefs);
        // getString returns the fallback only when the key is absent. A stored empty string comes
        // back as "", so this check replaces it with the default too. Saving "" and then reloading
        // yields defaultPrefs.
        if(prefsFWVersion == null || prefsFWVersion.equals("")){
            prefsFWVersion = defaultPrefs;
        }
        prefsHWVersion = prefs.getString(PREFS_TEXT_HW_VERSION, defaultPrefs);
        if(prefsHWVersion == null || prefsHWVersion.equals("")){
            prefsHWVersion = defaultPrefs;
        }
        // The device name falls back to the bt_not_connected text rather than prefs_default_na,
        // both when the key is missing and when it is empty.
        deviceName = prefs.getString(PREFS_TEXT_DEVICE, defaultBT);
        if(deviceName == null || deviceName.equals("")){
            deviceName = defaultBT;
        }
    }

    /**
     * Returns 0 for Misc, which cannot be told apart from a real limit of 0.
     */
    public int getUpperAlarmValue(DefaultPrefs.parameterType paramType){
        int iReturn = 0;
        switch(paramType){
            case HR:
                iReturn = hr.getUpperVal();
                break;
            case SpO2:
                iReturn = spo2.getUpperVal();
                break;
            case NIBP_Sys:
                iReturn = bpSys.getUpperVal();
                break;
            case NIBP_Dia:
                iReturn = bpDia.getUpperVal();
                break;
            case NIBP_MAP:
                iReturn = bpMAP.getUpperVal();
                break;
            case Temperature:
                iReturn = temperature.getUpperVal();
                break;
            case Respiration:
                iReturn = respiration.getUpperVal();
                break;
            default:
                break;
        }
        return iReturn;
    }

    /**
     * Same lookup as getUpperAlarmValue for the lower limit, with 0 returned for Misc.
     */
    public int getLowerAlarmValue(DefaultPrefs.parameterType paramType){
        int iReturn = 0;
        switch(paramType){
            case HR:
                iReturn = hr.getLowerVal();
                break;
            case SpO2:
                iReturn = spo2.getLowerVal();
                break;
            case NIBP_Sys:
                iReturn = bpSys.getLowerVal();
                break;
            case NIBP_Dia:
                iReturn = bpDia.getLowerVal();
                break;
            case NIBP_MAP:
                iReturn = bpMAP.getLowerVal();
                break;
            case Temperature:
                iReturn = temperature.getLowerVal();
                break;
            case Respiration:
                iReturn = respiration.getLowerVal();
                break;
            default:
                break;
        }
        return iReturn;
    }

    /**
     * Per-parameter flag only. The allAlarmsEnabled switch is kept separately and is not combined
     * here. Misc yields false.
     */
    public boolean isEnabled(DefaultPrefs.parameterType paramType){
        boolean bReturn = false;
        switch(paramType){
            case HR:
                bReturn = hr.isEnabled();
                break;
            case SpO2:
                bReturn = spo2.isEnabled();
                break;
            case NIBP_Sys:
                bReturn = bpSys.isEnabled();
                break;
            case NIBP_Dia:
                bReturn = bpDia.isEnabled();
                break;
            case NIBP_MAP:
                bReturn = bpMAP.isEnabled();
                break;
            case Temperature:
                bReturn = temperature.isEnabled();
                break;
            case Respiration:
                bReturn = respiration.isEnabled();
                break;
            default:
                break;
        }
        return bReturn;
    }

    public boolean areAllAlarmsEnabled(){
        return allAlarmsEnabled;
    }

    public boolean isHRToneEnabled(){return hrToneEnabled;}

    public intervalBP getBPInterval(){
        return bpInterval;
    }

    /**
     * Returns the same ordinal that saveToPreferences stores, for example 2 for ThreeM.
     */
    public int getBPIntervalInt(){
        return bpInterval.ordinal();
    }

    /**
     * Off maps to 0. Each other value is whole minutes in milliseconds, for example FiveM gives
     * 60*1000*5 = 300000. The products are computed in int and then widened to long; the largest,
     * 900000, fits easily.
     */
    public long getBPIntervalMillis(){
        long numMillis = 0;

        switch(bpInterval){
            case Off:
                break;
            case OneM:
                numMillis = 60*1000;
                break;
            case ThreeM:
                numMillis = 60*1000*3;
                break;
            case FiveM:
                numMillis = 60*1000*5;
                break;
            case TenM:
                numMillis = 60*1000*10;
                break;
            case FifteenM:
                numMillis = 60*1000*15;
                break;
        }
        return numMillis;
    }

    /**
     * The resource array must have at least six entries in intervalBP order. Entry [0] is the text
     * for Off.
     */
    public String getBPIntervalString(){
        return context.getResources().getStringArray(R.array.prefs_bp_intvl_array)[bpInterval.ordinal()];
    }

    public cuffBP getBPCuffSize(){
        return bpCuff;
    }

    /**
     * Same ordinal that is persisted, for example 5 for Child.
     */
    public int getBPCuffSizeInt(){
        return bpCuff.ordinal();
    }

    /**
     * Indexes R.array.prefs_bp_cuff_array by ordinal, so the array must list six entries in cuffBP
     * order.
     */
    public String getBPCuffSizeString(){
        return context.getResources().getStringArray(R.array.prefs_bp_cuff_array)[bpCuff.ordinal()];
    }

    public boolean isTempUnitF(){
        return tempUnitFahrenheit;
    }

    public boolean isDemoModeEnabled(){
        return demoModeEnabled;
    }

    public String getPrefsFWVersion() {
        return prefsFWVersion;
    }

    public String getPrefsHWVersion() {
        return prefsHWVersion;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public boolean isAudioEnabled(){
        return audioEnabled;
    }

    /**
     * Only the in-memory holder changes; there is no range check, and Misc is ignored. The new
     * value reaches storage only through saveToPreferences with SETTINGS_ACTION or
     * EVERYTHING_ACTION.
     */
    public void setUpperAlarmValue(DefaultPrefs.parameterType paramType, int alarmValue){
        switch(paramType){
            case HR:
                hr.setUpperVal(alarmValue);
                break;
            case SpO2:
                spo2.setUpperVal(alarmValue);
                break;
            case NIBP_Sys:
                bpSys.setUpperVal(alarmValue);
                break;
            case NIBP_Dia:
                bpDia.setUpperVal(alarmValue);
                break;
            case NIBP_MAP:
                bpMAP.setUpperVal(alarmValue);
                break;
            case Temperature:
                temperature.setUpperVal(alarmValue);
                break;
            case Respiration:
                respiration.setUpperVal(alarmValue);
                break;
            default:
                break;
        }
    }

    /**
     * Same rules as setUpperAlarmValue. Nothing here compares the new lower limit with the current
     * upper one.
     */
    public void setLowerAlarmValue(DefaultPrefs.parameterType paramType, int alarmValue){
        switch(paramType){
            case HR:
                hr.setLowerVal(alarmValue);
                break;
            case SpO2:
                spo2.setLowerVal(alarmValue);
                break;
            case NIBP_Sys:
                bpSys.setLowerVal(alarmValue);
                break;
            case NIBP_Dia:
                bpDia.setLowerVal(alarmValue);
                break;
            case NIBP_MAP:
                bpMAP.setLowerVal(alarmValue);
                break;
            case Temperature:
                temperature.setLowerVal(alarmValue);
                break;
            case Respiration:
                respiration.setLowerVal(alarmValue);
                break;
            default:
                break;
        }
    }

    /**
     * Toggles one parameter's alarm in memory. Misc is ignored, and persistence again needs
     * SETTINGS_ACTION or EVERYTHING_ACTION.
     */
    public void setEnabled(DefaultPrefs.parameterType paramType, boolean paramEnabled){
        switch(paramType){
            case HR:
                hr.setEnabled(paramEnabled);
                break;
            case SpO2:
                spo2.setEnabled(paramEnabled);
                break;
            case NIBP_Sys:
                bpSys.setEnabled(paramEnabled);
                break;
            case NIBP_Dia:
                bpDia.setEnabled(paramEnabled);
                break;
            case NIBP_MAP:
                bpMAP.setEnabled(paramEnabled);
                break;
            case Temperature:
                temperature.setEnabled(paramEnabled);
                break;
            case Respiration:
                respiration.setEnabled(paramEnabled);
                break;
            default:
                break;
        }
    }
    /**
     * Stored under PREFS_SWITCH_ALL_ALARMS only by SETTINGS_ACTION or EVERYTHING_ACTION. It does
     * not change the per-parameter flags.
     */
    public void setAllAlarmsEnabled(boolean allAlarmsEnabled){
        this.allAlarmsEnabled = allAlarmsEnabled;
    }

    public void setHRToneEnabled(boolean toneEnabled){
        this.hrToneEnabled = toneEnabled;
    }

    public void setBPInterval(intervalBP bpInterval){
        this.bpInterval = bpInterval;
    }

    /**
     * The int is used as an index into values(), so it must be 0..5. For example, 3 selects FiveM,
     * and 0 selects Off, for which getBPIntervalMillis returns 0.
     */
    public void setBPIntervalInt(int bpInterval){
        this.bpInterval = intervalBP.values()[bpInterval];
    }

    public void setBPCuff(cuffBP bpCuff){
        this.bpCuff = bpCuff;
    }

    /**
     * Index into cuffBP.values(), so it must be 0..5. For example, 5 selects Child.
     */
    public void setBPCuffInt(int bpCuff){
        this.bpCuff = cuffBP.values()[bpCuff];
    }

    public void setTempUnitF(boolean isFah){
        tempUnitFahrenheit = isFah;
    }

    /**
     * Demo mode is persisted only by SETTINGS_ACTION or EVERYTHING_ACTION. A MAIN_ACTION save
     * leaves its stored value as it was.
     */
    public void setDemoModeEnabled(boolean enabled){
        this.demoModeEnabled = enabled;
    }

    /**
     * Stored as given by MAIN_ACTION or EVERYTHING_ACTION. A null value makes putString remove the
     * key, and a later load then turns a missing or empty value into the prefs_default_na text.
     */
    public void setPrefsFWVersion(String prefsFWVersion) {
        this.prefsFWVersion = prefsFWVersion;
    }
    public void setPrefsHWVersion(String prefsHWVersion) {
        this.prefsHWVersion = prefsHWVersion;
    }
    /**
     * Same persistence path as the version strings. An empty or removed value reloads as the
     * bt_not_connected text.
     */
    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }
    /**
     * The audio flag belongs to the device group, so only MAIN_ACTION or EVERYTHING_ACTION saves
     * it. A SETTINGS_ACTION save does not.
     */
    public void setAudioEnabled(boolean enabled){
        this.audioEnabled = enabled;
    }
}
