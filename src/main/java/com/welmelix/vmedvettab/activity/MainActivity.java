/*
 * Runs the main monitor screen for a Bluetooth vital-signs device. BTController reports scan,
 * connect and raw-byte events here; the bytes go to DataParser, whose callbacks bring back ECG,
 * SpO2, temperature, NIBP and waveform samples. Those callbacks update the number fields, feed
 * three WaveForm surfaces, and check each value against DefaultPrefs thresholds through the shared
 * alarmTripped array, which drives a repeating alarm tone beside a heart-rate tone paced by
 * currentHeartRate. A state machine in evalBPCycleState uses bpState, bpLastState, a countdown
 * timer and the device's measuring flag to start, stop and repeat blood-pressure measurements.
 * Demo mode replaces the device with a Timer that plays canned samples into the same waveforms.
 */
package com.welmelix.vmedvettab.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.welmelix.vmedvettab.R;
import com.welmelix.vmedvettab.bluetooth.BTController;
import com.welmelix.vmedvettab.data.DataParser;
import com.welmelix.vmedvettab.data.DefaultPrefs;
import com.welmelix.vmedvettab.data.DefaultPrefs.parameterType;
import com.welmelix.vmedvettab.data.ECG;
import com.welmelix.vmedvettab.data.NIBP;
import com.welmelix.vmedvettab.data.SpO2;
import com.welmelix.vmedvettab.data.Temp;
import com.welmelix.vmedvettab.dialog.BluetoothDeviceAdapter;
import com.welmelix.vmedvettab.dialog.SearchDevicesDialog;
import com.welmelix.vmedvettab.waveform.DrawRunnable;
import com.welmelix.vmedvettab.waveform.WaveForm;
import com.welmelix.vmedvettab.waveform.WaveFormParams;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as listener for Bluetooth events, parsed packets and button clicks, so every input path
 * into the screen ends in a method of this class.
 */
public class MainActivity extends AppCompatActivity implements BTController.Listener, DataParser.onPackageReceivedListener, View.OnClickListener {

    private final String TAG = "MainActivity";

    /**
     * Slots in alarmTripped, one per alarmed parameter. Slot 0 belongs to parameterType.Misc and
     * is never written, because evalParamNum only stores when the index is above 0, and the
     * any-alarm scan starts at 1.
     */
    private final int index_Default = 0;
    private final int index_HR = 1;
    private final int index_SpO2 = 2;
    private final int index_Resp = 3;
    private final int index_Temp = 4;
    private final int index_BPSys = 5;
    private final int index_BPDia = 6;
    private final int index_BPMAP = 7;

    private TextView tvParamTitleECG;
    private TextView tvHeartRateECG;
    private TextView tvSpO2Param;
    private TextView tvSysNIBP;
    private TextView tvDiaNIBP;
    private TextView tvMAPNIBP;
    private TextView tvTempParam;
    private TextView tvTempUnit;
    private TextView tvRespRate;
    private TextView tvInfoDevice;
    private TextView tvInfoTitleConnected;
    private Chronometer crInfoConnectedTime;
    private TextView tvInfoMessage;

    private TextView tvDemoTextECG;
    private TextView tvDemoTextSpO2;
    private TextView tvDemoTextResp;

    private TextView tvParamTextBpError;
    private TextView tvParamTextSpO2Error;

    private TextView tvNextBP;
    private TextView tvNextBPTimer;

    private ImageButton btnBtCtr;
    private ImageButton btnCycleBP;
    private ImageButton btnToggleSound;
    private ImageButton btnEnterSettings;
    private ProgressBar pbWaiting;

    private ImageView ivBPAnimation;
    private AnimationDrawable bpAnimation;
    private ImageView ivBPX;

    private SurfaceView svSpO2;
    private SurfaceView svECG;
    private SurfaceView svResp;

    private WaveForm wfECG;
    private WaveForm wfSpO2;
    private WaveForm wfResp;

    private BTController mBtController;
    /**
     * Set to true in onCreate before initData and initView read it; it gates creation of the
     * controller, the parser and the scan dialogs.
     */
    boolean hasBt;
    SearchDevicesDialog mSearchDialog;
    ProgressDialog mConnectingDialog;
    BluetoothDeviceAdapter mBluetoothDeviceAdapter;
    ArrayList<BluetoothDevice> mBluetoothDevices;
    private BluetoothDevice device;
    DataParser mDataParser;
    /**
     * Set when the connection chronometer starts and cleared when it is reset; setBPButtonState
     * enables the NIBP button only while this is true.
     */
    private boolean bBtConnectionActive = false;
    /**
     * Holds elapsedRealtime of the most recent received bytes; the chronometer tick compares
     * against it to detect a silent link.
     */
    private long lastDataByteTime;

    /**
     * Beat period in ms. playHRSound recomputes it from currentHeartRate at each beat; without a
     * heart rate the last period is kept, so the tone loop waits instead of reposting at once.
     */
    private int mHRInterval = 2000;
    private int mAlarmInterval = 2500; // interval for alarm tone repeat

    private Handler mAlarmHandler;
    private Handler mHRHandler;
    private SoundPool soundPool;
    /**
     * Sample IDs returned by SoundPool.load and passed to SoundPool.play.
     */
    private static int heartRateSound;
    private static int alarmSound;

    private DefaultPrefs preferences;
    private boolean demoModeActive;
    private boolean initComplete = false;

    private ECG theECG;
    private SpO2 theSpO2;
    private NIBP theBP;
    private Temp theTemp;

    private Demo demo;

    /**
     * Caps the pool at two simultaneous streams, enough for the heart-rate tone and the alarm tone
     * to overlap.
     */
    private final int MAX_STREAMS = 2;
    private final int SOURCE_QUALITY = 0;
    private final int FUTURE_SOUND_PRIORITY = 1;
    private final float LEFT_VOL = 1;
    private final float RIGHT_VOL = 1;
    private final int STRM_SND_PRIORITY = 0; // 0 = lowest priority
    private final int SOUND_LOOP = 0; // 0 plays once, -1 loops forever, any other number loops that many times
    private final float SOUND_PLAY_RATE = 1.f; // normal playback rate, valid range is 0.5 - 2.0

    /**
     * Taken from the ECG while leads are on, from the SpO2 pulse rate while they are off, or from
     * the demo text; 0 silences the heart-rate tone without stopping its loop.
     */
    private int currentHeartRate;
    private static boolean alarmSoundActive;
    /**
     * Sized to match the index_ constants, slots 0 to 7.
     */
    private static boolean[] alarmTripped;
    private boolean audioEnabled;
    private boolean alarmsEnabled;

    /**
     * Records the state of the previous evaluation so entry actions run once per state change;
     * BP_INIT never equals bpState, so assigning it forces those actions to run again.
     */
    private stateOfBP bpLastState;
    private stateOfBP bpState;
    /**
     * A link that delivers no bytes for this many milliseconds is disconnected by the chronometer
     * tick listener.
     */
    private final long BT_TIMEOUT = 3000;
    /**
     * Replaced by the preference value in initData and onResume; a value of 0 makes a finished
     * measurement return to BP_OFF rather than wait and repeat.
     */
    private long bpCycleStartTime = 1200000; // 20 minutes
    private boolean bECGLeadsOn = false;
    private boolean bBPIsMeasuring;

    /**
     * The countdown to the next automatic measurement; bpTimeLeftMillis tracks what remains and is
     * reset to the full interval whenever the countdown is cancelled.
     */
    private CountDownTimer bpCountDown;
    private boolean bpTimerRunning;
    private long bpTimeLeftMillis;

    /**
     * States of the blood-pressure cycle that evalBPCycleState steps through.
     */
    public enum stateOfBP {
        BP_INIT,
        BP_OFF,
        BP_WAITING,
        BP_START_MEASURING,
        BP_MEASURING,
        BP_STOP_MEASURING;
    }

    /**
     * Image choices for the NIBP button: start a cycle or cancel one.
     */
    public enum stateButtonBP {
        BP_BTN_START,
        BP_BTN_CANCEL;
    }

    /**
     * Three mutually exclusive displays in the NIBP panel: the X mark, the cuff animation, or the
     * next-measurement countdown.
     */
    public enum stateIconBP {
        BP_ICON_OFF,
        BP_ICON_MEASURE,
        BP_ICON_TIMER;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are created after initData has built preferences and the controller. initComplete
        // is set last so evalConnectButtonState does nothing while loadPreferenceData calls it
        // before the buttons exist.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        hasBt = true;
        // Android ties Bluetooth discovery to location permission. The request is asynchronous, so
        // setup continues without waiting for the answer.
        ActivityCompat.requestPermissions(MainActivity.this,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                1001);

        initData();
        initView();
        initComplete = true;
    }

    /**
     * Order matters here: the controller and parser start first, zeroed data objects cover
     * readings not yet received, and preferences must be loaded before the BP interval is read
     * from them.
     */
    private void initData() {

        if (hasBt) {
            mBtController = BTController.getDefaultBTController(this);
            mBtController.registerBroadcastReceiver(this);
            mBtController.enableBtAdpter();

            mDataParser = new DataParser(this);
            // The parser runs on its own from this point and reports results through the
            // onPackageReceivedListener callbacks in this class.
            mDataParser.start();

            bBPIsMeasuring = false;
        }

        theECG = new ECG(0,0,0);
        theSpO2 = new SpO2(0,0,0);
        theBP = new NIBP(0,0,0,0,0);
        theTemp = new Temp(0.0, 0);

        demo = new Demo();

        // SoundPool.Builder and AudioAttributes exist only from API 21; older devices use the
        // deprecated constructor on the music stream.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // >= Lollipop
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            soundPool = new SoundPool.Builder()
                    .setMaxStreams(MAX_STREAMS)
                    .setAudioAttributes(audioAttributes)
                    .build();
        } else { // < Lollipop
            soundPool = new SoundPool(MAX_STREAMS, AudioManager.STREAM_MUSIC, SOURCE_QUALITY);
        }

        // Loading is asynchronous; the IDs are valid at once, but a sound only plays after its
        // load has finished.
        heartRateSound = soundPool.load(this, R.raw.hr, FUTURE_SOUND_PRIORITY);
        alarmSound = soundPool.load(this, R.raw.alarm_single, FUTURE_SOUND_PRIORITY);
        currentHeartRate = 0;
        audioEnabled = false;
        mHRHandler = new Handler();
        mAlarmHandler = new Handler();

        alarmTripped = new boolean[8]; // Values all default to 'false'
        // These two values differ on purpose, so the first evalBPCycleState call in initView runs
        // the BP_OFF entry actions and draws the X icon and the disabled button.
        bpLastState = stateOfBP.BP_INIT;
        bpState = stateOfBP.BP_OFF;
        loadPreferenceData();
        bpCycleStartTime = preferences.getBPIntervalMillis();
        bpTimeLeftMillis = bpCycleStartTime;
    }

    /**
     * Binds views, sizes the digit fields, wires click listeners, applies the stored audio
     * setting, builds the scan and connecting dialogs, and creates the three waveforms.
     */
    private void initView() {

        btnBtCtr = findViewById(R.id.btnBtCtr);
        btnCycleBP = findViewById(R.id.btnCycleBP);
        btnToggleSound = findViewById(R.id.btnToggleSound);
        btnEnterSettings = findViewById(R.id.btnEnterSettings);
        ImageButton btnExit = findViewById(R.id.btnExit);
        pbWaiting = findViewById(R.id.pbWaiting);
        ivBPAnimation = findViewById(R.id.bp_animation);
        // Setting the animation list as the background lets getBackground return it as an
        // AnimationDrawable; the SRC_ATOP filter tints every frame with the BP color.
        ivBPAnimation.setBackgroundResource(R.drawable.bp_animation);
        bpAnimation = (AnimationDrawable) ivBPAnimation.getBackground();
        bpAnimation.setColorFilter(getResources().getColor(R.color.colorBP), PorterDuff.Mode.SRC_ATOP);
        ivBPX = findViewById(R.id.bp_x);

        tvNextBP = findViewById(R.id.next_bp);
        tvNextBPTimer = findViewById(R.id.next_bp_timer);
        tvParamTitleECG = findViewById(R.id.tvParamTitleECG);
        tvHeartRateECG = findViewById(R.id.tvHeartRateECG);
        tvSpO2Param = findViewById(R.id.tvSpO2Param);
        tvSysNIBP = findViewById(R.id.tvSysNIBP);
        tvDiaNIBP = findViewById(R.id.tvDiaNIBP);
        tvMAPNIBP = findViewById(R.id.tvMAPNIBP);
        tvTempParam = findViewById(R.id.tvTempParam);
        tvTempUnit = findViewById(R.id.tvTempUnit);
        tvRespRate = findViewById(R.id.tvRespRate);
        tvInfoDevice = findViewById(R.id.tvInfoDevice);
        crInfoConnectedTime = findViewById(R.id.crInfoConnectedTime);
        tvInfoTitleConnected = findViewById(R.id.tvInfoTitleConnected);
        tvInfoMessage = findViewById(R.id.tvInfoMsg);
        tvDemoTextECG = findViewById(R.id.tvDemoTextECG);
        tvDemoTextSpO2 = findViewById(R.id.tvDemoTextSpO2);
        tvDemoTextResp = findViewById(R.id.tvDemoTextResp);
        tvParamTextBpError = findViewById(R.id.tvParamNIBPerror);
        tvParamTextSpO2Error = findViewById(R.id.tvParamSpO2Error);

        crInfoConnectedTime.setVisibility(View.INVISIBLE);
        tvInfoTitleConnected.setVisibility(View.INVISIBLE);
        tvDemoTextECG.setVisibility(View.INVISIBLE);
        tvDemoTextSpO2.setVisibility(View.INVISIBLE);
        tvDemoTextResp.setVisibility(View.INVISIBLE);

        svSpO2 = findViewById(R.id.svSpO2);
        svECG = findViewById(R.id.svECG);
        svResp = findViewById(R.id.svResp);

        // The large digit fields for HR, SpO2, temperature and respiration get the 90 factor; the
        // three pressure fields get the smaller 60 factor.
        biggieSizeDigits(this, tvHeartRateECG);
        biggieSizeDigits(this, tvSpO2Param);
        biggieSizeDigits(this, tvTempParam);
        biggieSizeDigits(this, tvRespRate);
        medSizeDigits(this, tvSysNIBP);
        medSizeDigits(this, tvDiaNIBP);
        medSizeDigits(this, tvMAPNIBP);

        btnBtCtr.setOnClickListener(this);
        btnCycleBP.setOnClickListener(this);
        btnToggleSound.setOnClickListener(this);
        btnEnterSettings.setOnClickListener(this);
        btnExit.setOnClickListener(this);
        audioEnabled = !audioEnabled; // toggleAudio() flips it back to the loaded setting
        toggleAudio(); // Sets preferences according to currently loaded settings
        resetAllParameterFields();

        // Without Bluetooth the connect button stays disabled.
        btnBtCtr.setEnabled(hasBt);

        if (hasBt) {
            mBluetoothDevices = new ArrayList<>();
            mBluetoothDeviceAdapter = new BluetoothDeviceAdapter(this, mBluetoothDevices);

            // Choosing a list entry stores the device, which onConnected later reads for its
            // address. Scanning stops before the connect call, and the progress dialog replaces
            // the search dialog.
            mSearchDialog = new SearchDevicesDialog(this, mBluetoothDeviceAdapter) {
                @Override
                public void onStartSearch() {
                    mBtController.startScan(true);
                }

                @Override
                public void onClickDeviceItem(int position) {
                    device = mBluetoothDevices.get(position);

                    mBtController.startScan(false);
                    mBtController.connect(MainActivity.this, device);
                    mConnectingDialog.show();
                    mSearchDialog.dismiss();
                }
            };

            // Runs on any dismissal, whether from a selection or a cancel, so a scan never
            // outlives the dialog.
            mSearchDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mBtController.startScan(false);
                }
            });

            mConnectingDialog = new ProgressDialog(this);
            String strMessage = getResources().getString(R.string.bt_connecting);
            mConnectingDialog.setMessage(strMessage);
        }

        // Each waveform draws on its own SurfaceView; samples reach it through add(), either from
        // the parser callbacks or from the demo timer.
        wfECG = new WaveForm(this, svECG, new WaveFormParams(1, 5,
                new int[]{0, 250}), DrawRunnable.WaveType.WAVE_ECG);
        wfSpO2 = new WaveForm(this, svSpO2, new WaveFormParams(4, 4,
                new int[]{0, 100}), DrawRunnable.WaveType.WAVE_SPO2);
        wfResp = new WaveForm(this, svResp, new WaveFormParams(2, 5,
                new int[]{0, 250}), DrawRunnable.WaveType.WAVE_RESP);

        findViewById(R.id.paramECG).setOnClickListener(this);

        // Draws the initial NIBP panel; with no connection yet, setBPButtonState leaves the button
        // disabled.
        evalBPCycleState(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBtCtr:
                Log.d(TAG, "onClick: Connect button pressed");
                // With demo mode allowed in settings, this button toggles the demo screen instead
                // of scanning, and any live connection is dropped first. The
                // evalConnectButtonState call that follows then only redraws the demo icon.
                if (preferences.isDemoModeEnabled()) {
                    if (mBtController.isBTConnected()) {
                        mBtController.disconnect();
                    }
                    setScreenForDemo(!demoModeActive);
                }
                evalConnectButtonState(true);
                break;
            case R.id.btnCycleBP:
                Log.d(TAG, "onClick: NIBP button pressed");
                evalBPCycleState(true); // Pass button action(true) to BP-Cycle BP method
                break;
            case R.id.btnToggleSound:
                Log.d(TAG, "onClick: Sounds button pressed");
                toggleAudio();
                break;
            case R.id.btnEnterSettings:
                Log.d(TAG, "onClick: Settings button pressed");
                // The settings button is greyed and disabled and the spinner shown until onResume
                // restores them on return.
                btnEnterSettings.setEnabled(false);
                btnEnterSettings.setColorFilter(getResources().getColor(R.color.colorPrimary));
                pbWaiting.setVisibility(View.VISIBLE);
                savePreferencesAndOpenSettings();
                break;
            case R.id.btnExit:
                Log.d(TAG, "onClick: Exit button pressed");
                verifyExit();
                break;
        }
    }

    /**
     * Asks for confirmation before shutting down; the Yes handler runs onDestroy, and No only
     * closes the dialog.
     */
    private void verifyExit() {
        AlertDialog.Builder exitDialog = new AlertDialog.Builder(this);
        exitDialog.setTitle(getResources().getString(R.string.exit_dialog_title));
        exitDialog.setMessage(getResources().getString(R.string.exit_dialog_question));
        exitDialog.setPositiveButton(getResources().getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onDestroy();
                    }
                });
        exitDialog.setNegativeButton(getResources().getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // nothing needed here
                    }
                });
        exitDialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.d(TAG, "onDestroy has been called.");

        finish();

        if (audioEnabled) {
            stopRepeatingHRSound(); // Done even if alarms disabled to be certain HR timer is stopped
            if (alarmsEnabled) {
                stopRepeatingAlarmSound();
            }
        }
        soundPool.release();
        soundPool = null;
        System.exit(0);
        mBtController.unregisterBroadcastReceiver(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        pbWaiting.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        pbWaiting.setVisibility(View.INVISIBLE);
        btnEnterSettings.setEnabled(true);
        btnEnterSettings.setColorFilter(getResources().getColor(R.color.colorPrimaryDark));
        loadPreferenceData();
        if (preferences.isDemoModeEnabled() && mBtController.isBTConnected()) {
            mBtController.disconnect();
        }
        evalConnectButtonState(false); // Updates demo mode button state
        bpCycleStartTime = preferences.getBPIntervalMillis();
        bpTimeLeftMillis = bpCycleStartTime;
        evalBPCycleState(false); // Updates BP-interval timing values and enables/disables NIBP button

        if (preferences.isTempUnitF()) { // Checks temperature display parameters
            tvTempUnit.setText(getResources().getString(R.string.param_degreeF));
        } else {
            tvTempUnit.setText(getResources().getString(R.string.param_degreeC));
        }

        if (!alarmsEnabled) {
            resetAllParameterColors();
        }
    }

    /**
     * Sets the size while a sample value is shown, then blanks the field. The factor is multiplied
     * by screen density before setTextSize, which reads the value as scaled pixels: on a density
     * of 2.0 it receives 90 × 2 = 180.
     */
    private void biggieSizeDigits(Context context, TextView myTextView) { // method enlarges text size
        myTextView.setText(R.string.dummy_200);
        final float density = context.getResources().getDisplayMetrics().density;
        final float factor = 90.0f;
        myTextView.setTextSize(factor*density);
        myTextView.setText(R.string.param_blank);
    }

    /**
     * Works the same way as biggieSizeDigits with a factor of 60, so a density of 2.0 gives 120.
     */
    private void medSizeDigits(Context context, TextView myTextView) { // method enlarges text size
        myTextView.setText(R.string.dummy_200);
        final float density = context.getResources().getDisplayMetrics().density;
        final float factor = 60.0f;
        myTextView.setTextSize(factor*density);
        myTextView.setText(R.string.param_blank);
    }

    @Override
    public void onFoundDevice(BluetoothDevice device) {
        if (mBluetoothDevices.contains(device)) {
            return;
        }
        if (validateBtDevice(device)) {
            mBluetoothDevices.add(device);
            Log.d(TAG, "Bluetooth device found and added...");
        }
        mBluetoothDeviceAdapter.notifyDataSetChanged();
    }

    /**
     * Devices with no name are rejected. A name matching bt_name is accepted as is; a name
     * matching bt_berry_name is accepted only when the hardware address ends with the fixed
     * suffix; any other name is rejected.
     */
    private boolean validateBtDevice(BluetoothDevice device) {
        String deviceName = device.getName();
        if (deviceName == null) {
            return false;
        }
        if(deviceName.equals(getString(R.string.bt_name))) {
            return true;
        } else if(deviceName.equals(getString(R.string.bt_berry_name))) {
            return device.getAddress().endsWith("4D:21:CA");   // Checks MAC address suffix
        }
        return false;
    }

    @Override
    public void onStopScan() {
        /* Call stopSearch() to stop the Progress Bar animation in the bluetooth scan dialog */
        mSearchDialog.stopSearch();
        /* Update connect button state */
        evalConnectButtonState(false);
    }

    @Override
    public void onStartScan() {
        Log.d(TAG, "Scanning for Bluetooth devices...");
        mBluetoothDevices.clear();
        mBluetoothDeviceAdapter.notifyDataSetChanged();
    }

    @Override
    public void onConnected() {

        /* Update the connection dialog */
        mConnectingDialog.setMessage(getResources().getString(R.string.bt_connected));
        // Timer tasks run on a background thread, so the dismissal is posted back to the UI
        // thread; the 800 ms delay keeps the connected message visible briefly.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mConnectingDialog.dismiss();
                    }
                });
            }
        },800);

        /* Updates device connection info */
        String baseName = getResources().getString(R.string.bt_name);
        // Builds a display name from bt_name plus the last six hex digits of the address: for
        // example, AA:BB:CC:DD:EE:FF becomes AABBCCDDEEFF, then DDEEFF from index 6 on, giving
        // bt_name-DDEEFF.
        String partialMAC = device.getAddress().replaceAll(":","");
        partialMAC = partialMAC.subSequence(6, partialMAC.length()).toString();
        String vettabNum = baseName + "-" + partialMAC;
        preferences.setDeviceName(vettabNum);
        tvInfoDevice.setText(vettabNum);
        tvInfoTitleConnected.setVisibility(View.VISIBLE);
        crInfoConnectedTime.setVisibility(View.VISIBLE);
        // Must run before evalBPCycleState, because it sets bBtConnectionActive, which decides
        // whether the NIBP button is enabled.
        startConnectionChronometer();
        svECG.setVisibility(View.VISIBLE);
        svSpO2.setVisibility(View.VISIBLE);
        svResp.setVisibility(View.VISIBLE);

        bpLastState = stateOfBP.BP_INIT;      // Ensures BP icons update
        bpState = stateOfBP.BP_OFF;
        evalBPCycleState(false);

        // The UI refresh is posted to the main thread, but the two version requests are written
        // from the timer thread. Replies arrive in onFirmwareReceived and onHardwareReceived.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        evalConnectButtonState(false);
                        evalBPCycleState(false);    // Update icon, button, and error states
                    }
                });
                mBtController.write(DataParser.CMD_FW_VERSION);     //tx to dev for fw info
                mBtController.write(DataParser.CMD_HW_VERSION);     //tx to dev for hw info
            }
        }, 800);

        Log.d(TAG, "Bluetooth device connected...");
    }

    @Override
    public void onDisconnected() {

        /* Updates device connection info */
        stopRepeatingAlarmSound();
        preferences.setDeviceName(getResources().getString(R.string.bt_not_connected));
        tvInfoDevice.setText(preferences.getDeviceName());
        preferences.setPrefsFWVersion("");
        preferences.setPrefsHWVersion("");
        tvInfoTitleConnected.setVisibility(View.INVISIBLE);
        crInfoConnectedTime.setVisibility(View.INVISIBLE);
        resetConnectionChronometer();
        svECG.setVisibility(View.INVISIBLE);
        svSpO2.setVisibility(View.INVISIBLE);
        svResp.setVisibility(View.INVISIBLE);
        evalConnectButtonState(false);
        resetAllParameterFields();

        bpLastState = stateOfBP.BP_INIT;      // Ensures the NIBP button is redrawn disabled
        bBPIsMeasuring = false;               // No device is left to report a measurement
        bpState = stateOfBP.BP_OFF;
        evalBPCycleState(false);

        Log.d(TAG, "Bluetooth device disconnected.");
    }

    @Override
    public void onReceiveData(byte[] buffer) {

        mDataParser.add(buffer);
        lastDataByteTime = SystemClock.elapsedRealtime();
    }

    /**
     * Runs only once per connection because of the bBtConnectionActive guard. The chronometer
     * counts connected time from now, and its roughly once-per-second tick acts as a watchdog: if
     * the last bytes arrived at time t, the first tick at or after t + 3000 ms calls disconnect.
     */
    public void startConnectionChronometer(){
        if(!bBtConnectionActive) {
            lastDataByteTime = SystemClock.elapsedRealtime();   // Initialize Chronometer
            crInfoConnectedTime.setBase(lastDataByteTime);

            crInfoConnectedTime.setOnChronometerTickListener(new Chronometer.
                    OnChronometerTickListener() {
                @Override
                public void onChronometerTick(Chronometer chronometer) {
                    long elapsedTime = SystemClock.elapsedRealtime() - lastDataByteTime;

                    // Timeout connection if no bytes received for BT_TIMEOUT ms
                    if (elapsedTime >= BT_TIMEOUT) {
                        mBtController.disconnect();
                    }
                }
            });
            crInfoConnectedTime.start();
            bBtConnectionActive = true;
        }
    }

    /**
     * Stops the chronometer and clears the watchdog state; it does nothing if no connection timer
     * is active.
     */
    public void resetConnectionChronometer() {
        if (bBtConnectionActive) {
            crInfoConnectedTime.stop();
            crInfoConnectedTime.setBase(SystemClock.elapsedRealtime());
            lastDataByteTime = 0;
            bBtConnectionActive = false;
        }
    }

    /**
     * Puts every reading back to the blank placeholder in its normal color. Setting
     * currentHeartRate to 0 silences the heart-rate tone, and the next-BP labels and error texts
     * are hidden or cleared.
     */
    public void resetAllParameterFields() {
        resetAllParameterColors();
        tvHeartRateECG.setText(R.string.param_blank);
        tvSpO2Param.setText(R.string.param_blank);
        tvSysNIBP.setText(R.string.param_blank);
        tvDiaNIBP.setText(R.string.param_blank);
        tvMAPNIBP.setText(R.string.param_blank);
        tvTempParam.setText(R.string.param_blank);
        tvRespRate.setText(R.string.param_blank);
        tvInfoDevice.setText(getResources().getString(R.string.bt_not_connected));
        currentHeartRate = 0;
        tvNextBP.setVisibility(View.INVISIBLE);
        tvNextBPTimer.setVisibility(View.INVISIBLE);
        tvParamTextBpError.setText("");
        tvParamTextSpO2Error.setText("");
    }

    /**
     * Restores each field's own color, which removes any alarm red.
     */
    public void resetAllParameterColors() {
        tvHeartRateECG.setTextColor(getResources().getColor(R.color.colorECG));
        tvSpO2Param.setTextColor(getResources().getColor(R.color.colorSpO2));
        tvSysNIBP.setTextColor(getResources().getColor(R.color.colorBP));
        tvDiaNIBP.setTextColor(getResources().getColor(R.color.colorBP));
        tvMAPNIBP.setTextColor(getResources().getColor(R.color.colorBP));
        tvTempParam.setTextColor(getResources().getColor(R.color.colorTemp));
        tvRespRate.setTextColor(getResources().getColor(R.color.colorResp));
        tvInfoDevice.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
    }

    /**
     * Flips audio on or off and stores the result in preferences. Turning audio on starts only the
     * heart-rate loop, and only if that tone is enabled; the alarm loop starts later from
     * evalParamNum. The icon shows what the next press will do.
     */
    public void toggleAudio() {
        if (audioEnabled) {
            stopRepeatingHRSound();
            stopRepeatingAlarmSound();
            btnToggleSound.setImageResource(R.drawable.ic_volume_up);
        } else {
            if (preferences.isHRToneEnabled()) {
                startRepeatingHRSound();
            }
            btnToggleSound.setImageResource(R.drawable.ic_volume_off);
        }
        audioEnabled = !audioEnabled;
        preferences.setAudioEnabled(audioEnabled);
    }

    /**
     * Converts beats per minute to milliseconds per beat with integer division: 75 bpm gives 60000
     * / 75 = 800 ms, and 70 bpm gives 857 ms. A rate of 0 or less returns 0, which avoids dividing
     * by zero.
     */
    private int getHRInterval() {
        int heartRateInMS = 0;
        if (currentHeartRate > 0) {
            heartRateInMS = 60000/currentHeartRate; // Divide milliseconds in one minute
        }
        return heartRateInMS;
    }

    /**
     * The beat period is recomputed only while a heart rate exists, so without one no tone plays
     * and the loop keeps its last delay.
     */
    private void playHRSound() {
        if (currentHeartRate > 0) {
            mHRInterval = getHRInterval();
            soundPool.play(heartRateSound, LEFT_VOL, RIGHT_VOL,
                    STRM_SND_PRIORITY, SOUND_LOOP, SOUND_PLAY_RATE);
        }
    }

    /**
     * Plays one beat and then schedules itself again after mHRInterval. The delay is read after
     * playHRSound updates it, so a rate change takes effect from the next beat.
     */
    private Runnable rHRStatusChecker = new Runnable() {
        @Override
        public void run() {
            try {
                playHRSound();
            } finally {
                // 100% guarantee that this always happens
                mHRHandler.postDelayed(rHRStatusChecker, mHRInterval);
            }
        }
    };

    /**
     * The first beat plays at once on the calling thread. Each call starts its own chain of posts,
     * so callers stop any running loop first, as toggleAudio does.
     */
    private void startRepeatingHRSound() {
        rHRStatusChecker.run();
    }

    /**
     * Removing the pending post ends the self-rescheduling chain.
     */
    private void stopRepeatingHRSound() {
        mHRHandler.removeCallbacks(rHRStatusChecker);
    }

    /**
     * When alarms are disabled the loop keeps running but makes no sound.
     */
    private void playAlarmSound() {
        if (alarmsEnabled) {
            soundPool.play(alarmSound, LEFT_VOL, RIGHT_VOL, STRM_SND_PRIORITY, SOUND_LOOP, SOUND_PLAY_RATE);
        }
    }

    /**
     * Repeats the alarm tone every mAlarmInterval, which is 2500 ms, until stopRepeatingAlarmSound
     * removes the pending post.
     */
    private Runnable rAlarmStatusChecker = new Runnable() {
        @Override
        public void run() {
            try {
                playAlarmSound();
            } finally {
                // 100% guarantee that this always happens
                mAlarmHandler.postDelayed(rAlarmStatusChecker, mAlarmInterval);
            }
        }
    };

    /**
     * Does nothing while audio is off, so alarms sound only when the user has sound on.
     */
    private void startRepeatingAlarmSound() {
        if (!alarmSoundActive && audioEnabled) { // Prevents method from 'restarting' if already running
            rAlarmStatusChecker.run();
            alarmSoundActive = true;
        }
    }

    /**
     * When audio is off the post is removed whatever the flag says, so turning sound off always
     * clears a pending alarm.
     */
    private void stopRepeatingAlarmSound() {
        if (alarmSoundActive || !audioEnabled) {  // Ensures stop method can always be called to stop alarms on disconnect
            mAlarmHandler.removeCallbacks(rAlarmStatusChecker);
            alarmSoundActive = false;
        }
    }

    // Set color for text parameters; Red if data NOT in range, measurement parameter color if
    // within safe range (safe color)
    private void setParamNumAlarm(Context context, TextView tvParam, boolean alarm) {
        int safeColor;
        if (alarm) {
            safeColor = context.getResources().getColor(R.color.colorAlarm);
        } else {
            switch (tvParam.getId()) {
                case R.id.tvHeartRateECG:
                    safeColor = context.getResources().getColor(R.color.colorECG);
                    break;
                case R.id.tvSpO2Param:
                    safeColor = context.getResources().getColor(R.color.colorSpO2);
                    break;
                case R.id.tvSysNIBP:
                case R.id.tvDiaNIBP:
                case R.id.tvMAPNIBP:
                    safeColor = context.getResources().getColor(R.color.colorBP);
                    break;
                case R.id.tvTempParam:
                    safeColor = context.getResources().getColor(R.color.colorTemp);
                    break;
                case R.id.tvRespRate:
                    safeColor = context.getResources().getColor(R.color.colorResp);
                    break;
                default:
                    safeColor = context.getResources().getColor(R.color.colorPrimaryDark);
                    break;
            }
        }
        tvParam.setTextColor(safeColor);
    }

    // Method compares activity's current parameters to alarm thresholds to determine 1) screen
    // text color and 2) alarm sound (if enabled)
    private void evalParamNum(double parameter, parameterType paramType) {
        int upperAlarmThreshold = 0;
        int lowerAlarmThreshold = 0;
        int boolIndex = 0;
        TextView myTVParam = null;
        boolean alarm = false;

        switch (paramType) {
            case HR:
                upperAlarmThreshold = preferences.getUpperAlarmValue(parameterType.HR);
                lowerAlarmThreshold = preferences.getLowerAlarmValue(parameterType.HR);
                boolIndex = index_HR;
                myTVParam = tvHeartRateECG;
                break;
            case SpO2:
                upperAlarmThreshold = preferences.getUpperAlarmValue(parameterType.SpO2);
                lowerAlarmThreshold = preferences.getLowerAlarmValue(parameterType.SpO2);
                boolIndex = index_SpO2;
                myTVParam = tvSpO2Param;
                break;
            case Respiration:
                upperAlarmThreshold = preferences.getUpperAlarmValue(parameterType.Respiration);
                lowerAlarmThreshold = preferences.getLowerAlarmValue(parameterType.Respiration);
                boolIndex = index_Resp;
                myTVParam = tvRespRate;
                break;
            case Temperature:
                upperAlarmThreshold = preferences.getUpperAlarmValue(parameterType.Temperature);
                lowerAlarmThreshold = preferences.getLowerAlarmValue(parameterType.Temperature);
                boolIndex = index_Temp;
                myTVParam = tvTempParam;
                break;
            case NIBP_Sys:
                upperAlarmThreshold = preferences.getUpperAlarmValue(parameterType.NIBP_Sys);
                lowerAlarmThreshold = preferences.getLowerAlarmValue(parameterType.NIBP_Sys);
                boolIndex = index_BPSys;
                myTVParam = tvSysNIBP;
                break;
            case NIBP_Dia:
                upperAlarmThreshold = preferences.getUpperAlarmValue(parameterType.NIBP_Dia);
                lowerAlarmThreshold = preferences.getLowerAlarmValue(parameterType.NIBP_Dia);
                boolIndex = index_BPDia;
                myTVParam = tvDiaNIBP;
                break;
            case NIBP_MAP:
                upperAlarmThreshold = preferences.getUpperAlarmValue(parameterType.NIBP_MAP);
                lowerAlarmThreshold = preferences.getLowerAlarmValue(parameterType.NIBP_MAP);
                boolIndex = index_BPMAP;
                myTVParam = tvMAPNIBP;
                break;
            case Misc:
                boolIndex = index_Default;
                myTVParam = null;
                break;
        }

        // Values equal to a threshold do not alarm. The double is compared with integer limits, so
        // a temperature of 39.5 against an upper limit of 39 alarms.
        if ((parameter > upperAlarmThreshold || parameter < lowerAlarmThreshold)
                && preferences.isEnabled(paramType)) {
            alarm = true;
        }

        // The slot is updated even while alarms are disabled, so re-enabling alarms sees current
        // results.
        if (boolIndex > 0) {
            alarmTripped[boolIndex] = alarm; // Tracks that an alarm was tripped for single parameter
        }

        if (alarmsEnabled) {
            if (myTVParam != null) {
                setParamNumAlarm(this, myTVParam, alarm);
            }
            if (audioEnabled) {
                boolean anyAlarmsActive = false;
                // Starts at 1 to skip the unused Misc slot; one tripped parameter is enough to
                // keep the alarm sounding.
                for (int i = 1; i < alarmTripped.length; i++) {
                    if (alarmTripped[i]) {  // Checks if any parameter has tripped alarm
                        anyAlarmsActive = true;
                        break;
                    }
                }
                if (anyAlarmsActive) { // If yes, begin alarm sound
                    startRepeatingAlarmSound();
                } else {
                    stopRepeatingAlarmSound();
                }
            }
        }
    }

    @Override
    public void onSpO2WaveReceived(int received) {
        wfSpO2.add(received);
    }

    @Override
    public void onSpO2Received(final SpO2 spo2) {
        runOnUiThread(new Runnable() {
            public void run() {
                theSpO2 = spo2;

                if (spo2.getStatus() == 0) { // 0 = valid SpO2 status
                    tvParamTextSpO2Error.setText("");
                    int spval = spo2.getSpO2();
                    evalParamNum(spval, parameterType.SpO2);
                    tvSpO2Param.setText(String.format(Locale.US, "%d", spval));
                    if (!bECGLeadsOn) { // checks if lead value needed to confirm HR/PR
                        int pulseRate = spo2.getPulseRate();
                        tvParamTitleECG.setText(R.string.param_heading_pr);
                        if (pulseRate > 0) {
                            evalParamNum(pulseRate, parameterType.HR);
                            tvHeartRateECG.setText(String.format(Locale.US, "%d", pulseRate));
                        } else {
                            tvHeartRateECG.setText(R.string.param_blank);
                        }
                        // A pulse rate of 0 sets currentHeartRate to 0, which silences the
                        // heart-rate tone.
                        currentHeartRate = pulseRate;
                    }
                } else {
                    tvParamTextSpO2Error.setText(getOxSatStatusResultString(spo2.getStatusID()));
                    tvSpO2Param.setText(R.string.param_blank);
                    tvSpO2Param.setTextColor(getResources().getColor(R.color.colorSpO2));
                    alarmTripped[index_SpO2] = false;
                    if (theECG.isLeadsOff()) { // checks if lead value needed to confirm HR/PR
                        currentHeartRate = 0;
                        tvHeartRateECG.setText(R.string.param_blank);
                        tvHeartRateECG.setTextColor(getResources().getColor(R.color.colorECG));
                        alarmTripped[index_HR] = false;
                    }
                    // Re-checks the alarm sound now that slots were cleared by hand without going
                    // through evalParamNum.
                    evalParamNum(0, parameterType.Misc);
                }
            }
        });
    }

    @Override
    public void onECGWaveReceived(int received) {
        wfECG.add(received);
    }

    @Override
    public void onRespWaveReceived(int received) {
        wfResp.add(received);
    }

    @Override
    public void onECGReceived(final ECG ecg) {
        runOnUiThread(new Runnable() {
            public void run() {
                theECG = ecg;
                int hrval = ecg.getHeartRate();
                bECGLeadsOn = !ecg.isLeadsOff();

                if (!bECGLeadsOn) {
                    wfECG.setColor(MainActivity.this, DrawRunnable.WaveType.WAVE_ECG_LEADS_OFF);
                    tvRespRate.setText(R.string.param_blank); // Also clear respiration value if leads off
                    tvRespRate.setTextColor(getResources().getColor(R.color.colorResp));
                    alarmTripped[index_HR] = false;
                    evalParamNum(0, parameterType.Misc);
                } else {
                    wfECG.setColor(MainActivity.this, DrawRunnable.WaveType.WAVE_ECG);
                    tvParamTitleECG.setText(R.string.param_ecg_title);
                    currentHeartRate = hrval;
                    if (hrval == 0) {
                        tvHeartRateECG.setTextColor(getResources().getColor(R.color.colorECG));
                        tvHeartRateECG.setText(R.string.param_blank);
                        alarmTripped[index_HR] = false;
                        tvRespRate.setTextColor(getResources().getColor(R.color.colorResp));
                        tvRespRate.setText(R.string.param_blank);
                        alarmTripped[index_Resp] = false;
                        evalParamNum(0, parameterType.Misc);
                    } else {
                        evalParamNum(hrval, parameterType.HR);
                        tvHeartRateECG.setText(String.format(Locale.US, "%d", hrval));

                        int rrval = ecg.getRespRate();
                        if (rrval > 0) {
                            evalParamNum(rrval, parameterType.Respiration);
                            tvRespRate.setText(String.format(Locale.US, "%d", rrval));
                        } else {
                            tvRespRate.setTextColor(getResources().getColor(R.color.colorResp));
                            tvRespRate.setText(R.string.param_blank);
                            alarmTripped[index_Resp] = false;
                            evalParamNum(0, parameterType.Misc);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onTempReceived(final Temp temp) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (temp.getTempUnit() == Temp.TempUnit.DEG_C) {
                    if (preferences.isTempUnitF()) {
                        temp.setTempUnit(Temp.TempUnit.DEG_F);
                    }
                } else {
                    if (!preferences.isTempUnitF()) {
                        temp.setTempUnit(Temp.TempUnit.DEG_C);
                    }
                }

                theTemp = temp;
                double tval = temp.getTemperatureDbl();
                String tStrVal = temp.getTemperatureStr();

                if (temp.isAvailable()) {
                    evalParamNum(tval, parameterType.Temperature);
                    tvTempParam.setText(tStrVal);
                    if (temp.getTempUnit() == Temp.TempUnit.DEG_C) {
                        tvTempUnit.setText(R.string.param_degreeC);
                    }else{
                        tvTempUnit.setText(R.string.param_degreeF);
                    }
                } else {
                    tvTempParam.setTextColor(getResources().getColor(R.color.colorTemp));
                    tvTempParam.setText(R.string.param_blank);
                    alarmTripped[index_Temp] = false;
                    evalParamNum(0, parameterType.Misc);
                }
            }
        });
    }

    @Override
    public void onNIBPReceived(final NIBP nibp) {
        runOnUiThread(new Runnable() {
            public void run() {
                theBP = nibp;
                bBPIsMeasuring = nibp.isBPMeasurementActive();
                evalBPCycleState(false);
                if (!nibp.isErrorDetected()) {
                    tvParamTextBpError.setText("");
                    int sysval = nibp.getSystolicPressure();
                    if (sysval > 0) {
                        evalParamNum(sysval, parameterType.NIBP_Sys);
                        tvSysNIBP.setText(String.format(Locale.US, "%d", sysval));
                    } else {
                        tvSysNIBP.setTextColor(getResources().getColor(R.color.colorBP));
                        tvSysNIBP.setText(R.string.param_blank);
                        alarmTripped[index_BPSys] = false;
                        evalParamNum(0, parameterType.Misc);
                    }

                    int diaval = nibp.getDiastolicPressure();
                    if (diaval > 0) {
                        evalParamNum(diaval, parameterType.NIBP_Dia);
                        tvDiaNIBP.setText(String.format(Locale.US, "%d", diaval));
                    } else {
                        tvDiaNIBP.setTextColor(getResources().getColor(R.color.colorBP));
                        tvDiaNIBP.setText(R.string.param_blank);
                        alarmTripped[index_BPDia] = false;
                        evalParamNum(0, parameterType.Misc);
                    }

                    int mapval = nibp.getMeanPressure();
                    if (mapval > 0) {
                        evalParamNum(mapval, parameterType.NIBP_MAP);
                        tvMAPNIBP.setText(String.format(Locale.US, "%d", mapval));
                    } else {
                        tvMAPNIBP.setTextColor(getResources().getColor(R.color.colorBP));
                        tvMAPNIBP.setText(R.string.param_blank);
                        alarmTripped[index_BPMAP] = false;
                        evalParamNum(0, parameterType.Misc);
                    }
                } else { // Case in which BP data is in error
                    // Stat message display with color changes to parameter/unit/title values
                    tvParamTextBpError.setText(getBPStatusResultString(nibp.getBPStatusResult()));
                    tvSysNIBP.setTextColor(getResources().getColor(R.color.colorBP));
                    tvDiaNIBP.setTextColor(getResources().getColor(R.color.colorBP));
                    tvMAPNIBP.setTextColor(getResources().getColor(R.color.colorBP));
                    tvSysNIBP.setText(R.string.param_blank);
                    tvDiaNIBP.setText(R.string.param_blank);
                    tvMAPNIBP.setText(R.string.param_blank);
                    alarmTripped[index_BPSys] = false;
                    alarmTripped[index_BPDia] = false;
                    alarmTripped[index_BPMAP] = false;
                    evalParamNum(0, parameterType.Misc);
                }
            }
        });
    }

    @Override
    public void onFirmwareReceived(final String fwVers) {
        runOnUiThread(new Runnable() {
            public void run() {
                preferences.setPrefsFWVersion(fwVers);
            }
        });
    }

    @Override
    public void onHardwareReceived(final String hwVers) {
        runOnUiThread(new Runnable() {
            public void run() {
                preferences.setPrefsHWVersion(hwVers);
            }
        });
    }

    /**
     * The first call creates the preferences object; later calls reload stored values into the
     * same object. If demo mode was switched off in settings while the demo was running, the demo
     * screen is closed.
     */
    public void loadPreferenceData() {

        if (preferences == null) {
            preferences = new DefaultPrefs(this); // Passes in this activity instance
        } else {
            preferences.loadFromPreferences();
        }
        audioEnabled = preferences.isAudioEnabled();
        alarmsEnabled = preferences.areAllAlarmsEnabled();
        if (!preferences.isDemoModeEnabled() && demoModeActive) {
            setScreenForDemo(false);
        }
        evalConnectButtonState(false); // Updates button state on return from settings
    }

    /**
     * When no device is connected, the name and version fields are set to the not-connected text
     * so settings shows that. Preferences are saved before SettingsScreen starts, and onResume
     * reloads them afterwards.
     */
    public void savePreferencesAndOpenSettings() {

        if (!mBtController.isBTConnected()) {
            preferences.setPrefsFWVersion(getResources().getString(R.string.bt_not_connected));
            preferences.setPrefsHWVersion(getResources().getString(R.string.bt_not_connected));
            preferences.setDeviceName(getResources().getString(R.string.bt_not_connected));
        }
        preferences.saveToPreferences(DefaultPrefs.actionLocal.MAIN_ACTION);
        startActivity(new Intent(this, SettingsScreen.class));    // Go to settings screen
    }

    /**
     * Switching off stops the demo feed, which also blanks all readings, zeroes the heart rate,
     * and hides the waveforms and demo labels. Switching on fills the fixed demo readings, starts
     * the sample timer, and shows the device name in red.
     */
    private void setScreenForDemo(boolean demoModeOn) { // Displays demo text info and deactivate data

        if (!demoModeOn) { // Default off
            /* Resets all demo screen activity when demo mode disengaged */
            demo.stopDemo();
            currentHeartRate = 0; // Ensures no current HR value
            demoModeActive = false; // Flag for demo mode state
            tvDemoTextECG.setVisibility(View.INVISIBLE);
            tvDemoTextSpO2.setVisibility(View.INVISIBLE);
            tvDemoTextResp.setVisibility(View.INVISIBLE);
            svECG.setVisibility(View.INVISIBLE);
            svSpO2.setVisibility(View.INVISIBLE);
            svResp.setVisibility(View.INVISIBLE);
            preferences.setDeviceName(getResources().getString(R.string.bt_not_connected));
            tvInfoDevice.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
        } else {
            /* Prepares the waveform and meters for demo mode */
            demo.startDemo();
            demoModeActive = true;  // Flag for demo mode state
            svECG.setVisibility(View.VISIBLE);
            svSpO2.setVisibility(View.VISIBLE);
            svResp.setVisibility(View.VISIBLE);
            tvDemoTextECG.setVisibility(View.VISIBLE);
            tvDemoTextSpO2.setVisibility(View.VISIBLE);
            tvDemoTextResp.setVisibility(View.VISIBLE);
            preferences.setDeviceName(getResources().getString(R.string.demo_mode_active));
            tvInfoDevice.setTextColor(getResources().getColor(R.color.colorRed));
        }
        tvInfoDevice.setText(preferences.getDeviceName());
    }

    // Update the Bluetooth button state based on the connection state
    private void evalConnectButtonState(boolean buttonPressed) {

        if (initComplete) {
            if (preferences.isDemoModeEnabled()) { // Show demo button if demo mode engaged in settings
                if (demoModeActive) {        // True only if demo mode engaged
                    btnBtCtr.setImageResource(R.drawable.ic_demo_disconnect);
                } else {
                    btnBtCtr.setImageResource(R.drawable.ic_demo_connect);
                }
            } else { // Demo mode not active; show Bluetooth connect button
                if (mBtController.isBTConnected()) { // Can only disconnect if previously connected
                    if (buttonPressed) {
                        mBtController.disconnect();
                        btnBtCtr.setImageResource(R.drawable.ic_bluetooth_search);
                    } else {
                        btnBtCtr.setImageResource(R.drawable.ic_bluetooth_disconnect);
                    }
                } else { // If not connected, can try a connection
                    if (buttonPressed) {
                        // The dialog shows its progress animation while the controller scans;
                        // onStopScan later stops it and restores the icon.
                        mSearchDialog.show();
                        mSearchDialog.startSearch();
                        mBtController.startScan(true);
                        Log.d(TAG, "Bt startScan()");
                        btnBtCtr.setImageResource(R.drawable.ic_bluetooth_disconnect);
                    } else {
                        btnBtCtr.setImageResource(R.drawable.ic_bluetooth_search);
                    }
                }
            }
        }
    }

    // Sets the NIBP button image state
    private void setBPButtonState(stateButtonBP buttonBPState) {

        if(bBtConnectionActive){
            btnCycleBP.setEnabled(true);
            btnCycleBP.setColorFilter(getResources().getColor(R.color.colorPrimaryDark));
            switch (buttonBPState) {
                case BP_BTN_START:
                    btnCycleBP.setImageResource(R.drawable.ic_nibp);
                    break;
                case BP_BTN_CANCEL:
                    btnCycleBP.setImageResource(R.drawable.ic_bp_end);
                    break;
            }
        } else {
            btnCycleBP.setImageResource(R.drawable.ic_nibp);
            btnCycleBP.setEnabled(false);
            btnCycleBP.setColorFilter(getResources().getColor(R.color.colorPrimary));
        }
    }

    // Sets the NIBP icon state
    private void setBPIconState(stateIconBP bpIconState) {
        switch (bpIconState) {
            case BP_ICON_OFF:   //Icon hidden, cuff inflation string hidden, show X icon
                if (bpAnimation.isRunning() || ivBPAnimation.getVisibility() == View.VISIBLE) {
                    bpAnimation.stop();
                    ivBPAnimation.setVisibility(View.INVISIBLE);
                }
                if (tvNextBPTimer.getVisibility() == View.VISIBLE) { tvNextBPTimer.setVisibility(View.INVISIBLE); }
                if (tvNextBP.getVisibility() == View.VISIBLE) { tvNextBP.setVisibility(View.INVISIBLE); }
                if (ivBPX.getVisibility() == View.INVISIBLE) { ivBPX.setVisibility(View.VISIBLE); }
                break;
            case BP_ICON_MEASURE:   //Hide X icon; icon animation ON, hide timer
                if (ivBPX.getVisibility() == View.VISIBLE) { ivBPX.setVisibility(View.INVISIBLE); }
                if (tvNextBPTimer.getVisibility() == View.VISIBLE) { tvNextBPTimer.setVisibility(View.INVISIBLE); }
                if (tvNextBP.getVisibility() == View.VISIBLE) { tvNextBP.setVisibility(View.INVISIBLE); }
                ivBPAnimation.setVisibility(View.VISIBLE);
                bpAnimation.start();
                break;
            case BP_ICON_TIMER:     // Puts up text next-bp and current bp-timer value
                if (ivBPX.getVisibility() == View.VISIBLE) { ivBPX.setVisibility(View.INVISIBLE); }
                if (bpAnimation.isRunning() || ivBPAnimation.getVisibility() == View.VISIBLE) {
                    bpAnimation.stop();
                    ivBPAnimation.setVisibility(View.INVISIBLE);
                }
                if (tvNextBPTimer.getVisibility() == View.INVISIBLE) { tvNextBPTimer.setVisibility(View.VISIBLE); }
                if (tvNextBP.getVisibility() == View.INVISIBLE) { tvNextBP.setVisibility(View.VISIBLE); }
                break;
        }
    }

    /**
     * Counts down from the current remainder with one tick per second, storing what remains and
     * refreshing the label. On finish it clears the running flag and re-runs the state machine,
     * which in BP_WAITING then starts a measurement.
     */
    private void startBPWaitTimer() {
        bpCountDown = new CountDownTimer(bpTimeLeftMillis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                bpTimeLeftMillis = millisUntilFinished;
                tvNextBPTimer.setText(updateBPCountDownText());
            }

            @Override
            public void onFinish() {
                bpTimerRunning = false;
                evalBPCycleState(false);
            }
        }.start();
        bpTimerRunning = true;
    }

    /**
     * Besides stopping the countdown, restores the full interval so the next wait starts from the
     * beginning.
     */
    private void cancelBPWaitTimer() {
        Log.d(TAG, "cancelBPWaitTimer: bpState=" + bpState.toString());
        if (bpCountDown != null) {
            bpCountDown.cancel();
        }
        bpTimerRunning =  false;
        bpTimeLeftMillis = bpCycleStartTime;
    }

    /**
     * Whole seconds are split into minutes and seconds with truncation: 754321 ms gives 754 s,
     * shown as 12:34.
     */
    private String updateBPCountDownText() {
        int minutes = (int) (bpTimeLeftMillis / 1000) / 60;
        int seconds = (int) (bpTimeLeftMillis / 1000) % 60;
        return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
    }

    /**
     * Moves the blood-pressure cycle between states. A transition sets bpState and calls this
     * method again, passing true only where a command must be sent. Entry actions run when bpState
     * differs from bpLastState. BP_START_MEASURING falls through into BP_MEASURING, and
     * BP_STOP_MEASURING falls through into BP_WAITING.
     */
    private void evalBPCycleState(boolean buttonPushed) {
        Log.d(TAG, "evalBPCycleState: bpState=" + bpState.toString());
        switch (bpState) {
            case BP_INIT:
            case BP_OFF:
                // Entry actions for the off state: stop any wait, show the X mark and the start
                // button, and clear the BP error text.
                if(bpState != bpLastState) {
                    if (bpTimerRunning) { cancelBPWaitTimer(); }
                    setBPIconState(stateIconBP.BP_ICON_OFF);
                    setBPButtonState(stateButtonBP.BP_BTN_START);
                    tvParamTextBpError.setText("");
                }
                bpLastState = stateOfBP.BP_OFF;
                if (buttonPushed) { // User requested BP cycle
                    bpState = stateOfBP.BP_START_MEASURING;  // Begin BP measuring immediately
                    evalBPCycleState(true);
                }
                // Covers a measurement reported by the device without a press here; the state
                // machine catches up to it.
                if (bBPIsMeasuring) { // BP data reports measurement active
                    bpState = stateOfBP.BP_MEASURING;
                    evalBPCycleState(false); // Refreshes eval to set correct parameters
                }
                break;
            case BP_START_MEASURING:
                // Also sends the start command when arriving from BP_WAITING, which is how the
                // wait timer triggers a repeat measurement.
                if (buttonPushed || bpLastState == stateOfBP.BP_WAITING) { // User requested BP cycle
                    mBtController.write(DataParser.CMD_START_NIBP);
                    buttonPushed = false; // Start request consumed; don't treat it as a stop below
                }
                bpLastState = stateOfBP.BP_START_MEASURING;
                // With no break, control falls into BP_MEASURING; bpLastState is
                // BP_START_MEASURING there, so the measuring entry actions run.
                bpState = stateOfBP.BP_MEASURING;  // Begin BP measuring immediately
            case BP_MEASURING:
                if(bpState != bpLastState) {
                    if (bpTimerRunning) { cancelBPWaitTimer(); }
                    setBPIconState(stateIconBP.BP_ICON_MEASURE);
                    setBPButtonState(stateButtonBP.BP_BTN_CANCEL);
                    bpLastState = stateOfBP.BP_MEASURING;
                }
                // If no packet has yet set the measuring flag, this step moves on to
                // BP_STOP_MEASURING; from BP_WAITING or BP_OFF the cycle returns to BP_MEASURING
                // once onNIBPReceived sets the flag.
                if (!bBPIsMeasuring) { // BP data from device says 'not inflating'
                    bpState = stateOfBP.BP_STOP_MEASURING;
                    evalBPCycleState(false);
                }
                if (buttonPushed) { // User requested BP cycle STOP
                    bpState = stateOfBP.BP_OFF;
                    mBtController.write(DataParser.CMD_STOP_NIBP);
                    bBPIsMeasuring = false; // Stopped now; else BP_OFF would return to measuring
                    evalBPCycleState(false);
                }
                break;
            case BP_STOP_MEASURING:
                bpLastState = stateOfBP.BP_STOP_MEASURING;
                // An interval of 0 means a single measurement with no repeat.
                if (bpCycleStartTime == 0) { //Cancels any residual wait time, then OFF
                    bpState = stateOfBP.BP_OFF;
                    evalBPCycleState(false);
                    break;
                } else {
                    // With no break, control falls into BP_WAITING with bpLastState set to
                    // BP_STOP_MEASURING, which starts the countdown.
                    bpState = stateOfBP.BP_WAITING;
                }
            case BP_WAITING:
                // The countdown starts only on arrival from a finished measurement, so later calls
                // while waiting do not restart it.
                if(bpLastState == stateOfBP.BP_STOP_MEASURING) {
                    setBPIconState(stateIconBP.BP_ICON_TIMER);
                    setBPButtonState(stateButtonBP.BP_BTN_CANCEL);
                    startBPWaitTimer();
                }
                bpLastState = stateOfBP.BP_WAITING;
                if (buttonPushed) { // User requested BP cycle stop; exit timer
                    bpState = stateOfBP.BP_OFF;
                    cancelBPWaitTimer();
                    evalBPCycleState(false);
                } else {
                    if (bBPIsMeasuring) {   // The BP cycle is restarted
                        bpState = stateOfBP.BP_MEASURING;
                        cancelBPWaitTimer();
                        evalBPCycleState(false);
                    } else if (!bpTimerRunning || bpTimeLeftMillis == 0) { // Wait timer finished
                        bpState = stateOfBP.BP_START_MEASURING;
                        cancelBPWaitTimer();
                        evalBPCycleState(false);
                    }
                }
                break;
        }
    }

    /**
     * Maps each device BP status to its display string; BP_STAT_ZERO gives a literal underscore,
     * and a status not listed gives an empty string.
     */
    public String getBPStatusResultString(NIBP.bpStatusResult statusResult) {
        String myString = "";
        switch (statusResult) {
            case BP_STAT_ZERO:
                myString= "_";
                break;
            case BP_STAT_COMPLETE:
                myString = getResources().getString(R.string.bp_stat_complete);
                break;
            case BP_STAT_MEASURING:
                myString =  getResources().getString(R.string.bp_stat_measuring);
                break;
            case BP_STAT_INITIALIZING:
                myString = getResources().getString(R.string.bp_stat_initializing);
                break;
            case BP_STAT_OVER_PRESSURE:
                myString = getResources().getString(R.string.bp_stat_over_pressure);
                break;
            case BP_STAT_LOOSE_CUFF:
                myString = getResources().getString(R.string.bp_stat_loose_cuff);
                break;
            case BP_STAT_TIME_OUT:
                myString = getResources().getString(R.string.bp_stat_time_out);
                break;
            case BP_STAT_ERROR:
                myString = getResources().getString(R.string.bp_stat_error);
                break;
            case BP_STAT_DISTURBANCE:
                myString = getResources().getString(R.string.bp_stat_disturbance);
                break;
            case BP_STAT_OUT_OF_RANGE:
                myString = getResources().getString(R.string.bp_stat_out_of_range);
                break;
            case BP_STAT_STOPPED:
                myString = getResources().getString(R.string.bp_stat_stopped);
                break;
            case BP_STAT_INITIALIZED:
                myString = getResources().getString(R.string.bp_stat_initialized);
                break;
        }
        return myString;
    }

    /**
     * SP_STAT_ZERO shows the same text as SP_STAT_NORMAL; a status not listed gives an empty
     * string.
     */
    public String getOxSatStatusResultString(SpO2.spStatusResult spStatus) {
        String retString = "";
        switch (spStatus) {
            case SP_STAT_NORMAL:
                retString = getResources().getString(R.string.sp_stat_normal);
                break;
            case SP_STAT_TIMEOUT:
                retString = getResources().getString(R.string.sp_stat_timeout);
                break;
            case SP_STAT_EMPTY:
                retString = getResources().getString(R.string.sp_stat_empty);
                break;
            case SP_STAT_OFF:
                retString = getResources().getString(R.string.sp_stat_off);
                break;
            case SP_STAT_SEARCHING:
                retString = getResources().getString(R.string.sp_stat_searching);
                break;
            case SP_STAT_ZERO:
                retString = getResources().getString(R.string.sp_stat_normal);
                break;
        }
        return retString;
    }

    /**
     * Produces demo readings and waveforms without a device, using fixed text resources and sample
     * tables played by a Timer.
     */
    private class Demo {
        private Timer mDemoTimer;
        private boolean demoModeGoing = false;

        private int ecgWaveIndex = 0;
        private int spo2WaveIndex = 0;
        private int respWaveIndex = 0;

        /**
         * ECG sample table replayed in a loop, three entries per timer tick.
         */
        private final int ecgWave[] = {118, 118, 118, 118, 118, 118, 118, 118, 118, 118, 118, 118, 118, 118, 118, 118,
                118, 118, 118, 118, 118, 118, 118, 118, 118, 118, 118, 118, 118, 118, 118, 118, 118, 118, 118, 118, 118,
                118, 118, 118, 118, 118, 118, 118, 118, 118, 118, 118, 118, 119, 120, 121, 122, 124, 126, 128, 130, 130,
                131, 131, 132, 132, 132, 132, 132, 130, 129, 127, 126, 124, 122, 121, 120, 119, 119, 119, 119, 119, 119,
                119, 119, 119, 120, 120, 120, 120, 120, 120, 117, 115, 115, 121, 134, 151, 170, 187, 201, 209, 214, 214,
                210, 198, 181, 161, 142, 128, 121, 119, 119, 119, 119, 119, 119, 119, 119, 119, 119, 119, 118, 118, 118,
                118, 118, 118, 118, 118, 118, 118, 118, 118, 118, 118, 118, 119, 119, 120, 121, 122, 123, 125, 126, 128,
                129, 131, 133, 134, 136, 138, 139, 140, 142, 143, 144, 144, 145, 145, 146, 146, 146, 146, 146, 146, 146,
                146, 145, 144, 142, 140, 138, 136, 134, 131, 128, 124, 122, 120, 119, 118, 118, 118, 118, 118, 118, 118,
                118, 118, 118, 118, 118, 118, 118, 118, 118, 118, 118, 118, 118, 118, 118, 118, 118, 118, 118, 118, 118,
                118, 118, 118, 118, 118, 118, 118, 118, 118, 118, 118, 118, 118, 118, 118, 118, 118, 118, 118, 118, 118,
                118, 118, 118, 118, 118, 118, 118, 118, 118, 118, 118, 119, 120, 121, 123, 124, 126, 128, 129, 131, 132,
                132, 132, 132, 132, 132, 132, 131, 129, 127, 126, 124, 123, 121, 120, 119, 119, 119, 119, 119, 119, 119,
                119, 119, 120, 120, 120, 121, 121, 120, 117, 115, 115, 122, 135, 153, 172, 189, 202, 210, 214, 214, 209,
                196, 179, 159, 141, 128, 121, 119, 119, 119, 119, 119, 119, 119, 119, 119, 119, 119, 118, 118, 118, 118,
                118, 118, 118, 118, 118, 118, 118, 118, 118, 118, 118, 118, 119, 120, 121, 123, 124, 125, 127, 129, 130,
                132, 134, 135, 137, 138, 140, 141, 142, 143, 143, 144, 145, 145, 146, 146, 146, 146, 146, 146, 146, 146,
                145, 143, 142, 140, 138, 135, 133, 130, 128, 125, 122, 120, 118, 118, 118, 118, 118, 118, 118, 118, 117,
                117, 117};

        /**
         * One hundred samples; the index moves by 2 modulo 100, so only the 50 even positions are
         * used, and one pass takes 50 ticks.
         */
        private final int[] spo2Wave = {35, 38, 43, 47, 52, 57, 63, 68, 73, 79,
                84, 88, 92, 95, 95, 95, 95, 95, 94, 93,
                91, 89, 86, 83, 80, 76, 73, 69, 65, 62,
                59, 55, 52, 50, 48, 46, 44, 43, 43, 43,
                43, 43, 44, 45, 46, 47, 48, 48, 49, 49,
                50, 50, 49, 49, 48, 47, 46, 46, 45, 43,
                42, 41, 41, 40, 39, 38, 37, 37, 36, 36,
                35, 34, 34, 33, 33, 32, 32, 31, 31, 30,
                30, 29, 29, 28, 28, 27, 27, 26, 26, 25,
                25, 25, 24, 24, 24, 25, 26, 27, 29, 31};

        Demo() {
        }

        /**
         * Fills every field from demo string resources and sets currentHeartRate from demo_hr, so
         * the heart-rate tone follows the demo value; that string must parse as an integer. Any
         * earlier timer is cancelled so feeds never double up. The task first runs after 1000 ms
         * and then every 10 ms on the Timer's own thread.
         */
        void startDemo() {

            tvParamTitleECG.setText(R.string.param_ecg_title);
            tvHeartRateECG.setText(R.string.demo_hr);
            currentHeartRate = Integer.parseInt(getResources().getString(R.string.demo_hr));
            tvRespRate.setText(R.string.demo_resp);
            tvSpO2Param.setText(R.string.demo_spo2);
            tvSysNIBP.setText(R.string.demo_bp_sys);
            tvDiaNIBP.setText(R.string.demo_bp_dia);
            tvMAPNIBP.setText(R.string.demo_bp_map);
            if (preferences.isTempUnitF()) {
                tvTempParam.setText(R.string.demo_temp);
                tvTempUnit.setText(R.string.param_degreeF);
            } else {
                tvTempParam.setText(R.string.demo_temp_c);
                tvTempUnit.setText(R.string.param_degreeC);
            }
            if (mDemoTimer != null) {
                mDemoTimer.cancel();
            }
            wfECG.setColor(MainActivity.this, DrawRunnable.WaveType.WAVE_ECG);
            mDemoTimer = new Timer();
            mDemoTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Iterates over arrays of values for display in demo mode
                    wfECG.add(ecgWave[ecgWaveIndex]);
                    // The modulo wraps the index back to 0 at the end of the table, so the pattern
                    // repeats.
                    ecgWaveIndex = (ecgWaveIndex + 1) % ecgWave.length;
                    wfECG.add(ecgWave[ecgWaveIndex]);
                    ecgWaveIndex = (ecgWaveIndex + 1) % ecgWave.length;
                    wfECG.add(ecgWave[ecgWaveIndex]);
                    ecgWaveIndex = (ecgWaveIndex + 1) % ecgWave.length;

                    wfSpO2.add(spo2Wave[spo2WaveIndex]);
                    spo2WaveIndex = (spo2WaveIndex + 2) % spo2Wave.length;

                    // Treats the index as degrees, giving one breath per 360 ticks: index 90 gives
                    // 125 × 1 + 63 = 188, index 270 gives 63, and index 0 gives 125.5, cast to
                    // 125.
                    wfResp.add((int)(125 * (0.5 + 0.5 * Math.sin(respWaveIndex * 2 * Math.PI / 180)) + 63));
                    respWaveIndex++;
                }
            }, 1000, 10);
            demoModeGoing = true;
        }

        // If demo mode active, this cancels the timer and resets screen values
        void stopDemo() {
            if (mDemoTimer != null) {
                mDemoTimer.cancel();
                resetAllParameterFields();
                demoModeGoing = false;
            }
        }

        /**
         * Reports whether startDemo has run since the last stopDemo.
         */
        private boolean isDemoActive(){
            return demoModeGoing;
        }
    }
}
