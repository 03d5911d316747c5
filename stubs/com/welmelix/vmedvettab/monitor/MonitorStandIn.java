/*
 * Stand-in for the veterinary monitor, a device that is not rebuilt here. It plays the device's
 * part under Robolectric, through Robolectric's Bluetooth shadows: while Bluetooth discovery runs
 * it answers as a device named bt_name, and once the app has connected over Robolectric's shared
 * RFCOMM socket it sends, in DataParser's packet format, the vital values and wave samples it is
 * given, again and again until the link ends; then, as a real monitor does, it takes a new
 * connection, on a fresh socket. It answers the firmware and hardware requests; on
 * CMD_START_NIBP it reports measuring for 3 s, then the result it is given; on CMD_STOP_NIBP it
 * reports the measurement stopped. It runs on the main looper, every 100 ms of its clock.
 */
package com.welmelix.vmedvettab.monitor;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.welmelix.vmedvettab.R;
import com.welmelix.vmedvettab.data.DataParser;

import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class MonitorStandIn {

    public static final String FIRMWARE = "FW 2.3.1";
    public static final String HARDWARE = "HW rev C";

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final long TICK_MS = 100;
    /** Vital values go out once a second, wave samples every tick. */
    private static final int TICKS_PER_VITALS = 10;
    private static final int SAMPLES_PER_TICK = 5;
    private static final int NIBP_MEASURE_TICKS = 30;
    /* NIBP status words: the flag in bits 2-5, bit 0 set for a normal-sized patient. */
    private static final int NIBP_COMPLETE = (0 << 2) | 1;
    private static final int NIBP_MEASURING = (1 << 2) | 1;
    private static final int NIBP_STOPPED = (2 << 2) | 1;

    private final Context context;
    private final BluetoothDevice device;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ByteArrayOutputStream commands = new ByteArrayOutputStream();

    private boolean inRange = true;
    private boolean announced = false;
    private boolean linked = false;
    private int tick = 0;

    private int[] ecg;
    private int[] spo2;
    private double tempCelsius = -1;
    private int[] nibpResult = {0, 0, 0};
    private int nibpTicks = -1;
    private int[] ecgWave = new int[0];
    private int[] spo2Wave = new int[0];
    private int[] respWave = new int[0];
    private int wavePosition = 0;

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (inRange) {
                answerDiscovery();
                serveLink();
            }
            handler.postDelayed(this, TICK_MS);
        }
    };

    public MonitorStandIn(Context context, String address) {
        this.context = context;
        device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(context.getString(R.string.bt_name));
        handler.post(ticker);
    }

    public void setEcg(int heartRate, int respRate, int status) {
        ecg = new int[]{heartRate, respRate, status};
    }

    public void setSpO2(int saturation, int pulseRate, int status) {
        spo2 = new int[]{saturation, pulseRate, status};
    }

    /** 0 reports that there is no temperature. */
    public void setTemp(double celsius) {
        tempCelsius = celsius;
    }

    public void setNibpResult(int systolic, int mean, int diastolic) {
        nibpResult = new int[]{systolic, mean, diastolic};
    }

    public void setWaves(int[] ecgWave, int[] spo2Wave, int[] respWave) {
        this.ecgWave = ecgWave;
        this.spo2Wave = spo2Wave;
        this.respWave = respWave;
    }

    /** Out of range, the monitor neither answers discovery nor sends a byte. */
    public void setInRange(boolean inRange) {
        this.inRange = inRange;
    }

    private void answerDiscovery() {
        if (!BluetoothAdapter.getDefaultAdapter().isDiscovering()) {
            announced = false;
        } else if (!announced) {
            announced = true;
            Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
            found.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
            found.putExtra(BluetoothDevice.EXTRA_NAME, device.getName());
            context.sendBroadcast(found);
        }
    }

    private void serveLink() {
        BluetoothSocket socket;
        try {
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
        } catch (IOException e) {
            return;
        }
        if (!socket.isConnected()) {
            if (linked) {
                linked = false;
                nibpTicks = -1;
                commands.reset();
                ShadowBluetoothDevice.reset(); // the next connection gets a fresh socket
            }
            return;
        }
        linked = true;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        readCommands(shadowOf(socket).getOutputStreamSink(), out);
        if (tick % TICKS_PER_VITALS == 0) {
            if (ecg != null) {
                out.writeBytes(DataParser.packet(DataParser.TYPE_ECG, ecg));
            }
            if (spo2 != null) {
                out.writeBytes(DataParser.packet(DataParser.TYPE_SPO2, spo2));
            }
            if (tempCelsius >= 0) {
                out.writeBytes(DataParser.packet(DataParser.TYPE_TEMP, (int) Math.round(tempCelsius * 10), 0));
            }
        }
        measureNibp(out);
        out.writeBytes(nextSamples(DataParser.TYPE_ECG_WAVE, ecgWave));
        out.writeBytes(nextSamples(DataParser.TYPE_SPO2_WAVE, spo2Wave));
        out.writeBytes(nextSamples(DataParser.TYPE_RESP_WAVE, respWave));
        wavePosition += SAMPLES_PER_TICK;
        tick++;
        try {
            shadowOf(socket).getInputStreamFeeder().write(out.toByteArray());
            shadowOf(socket).getInputStreamFeeder().flush(); // wakes the app's reading thread
        } catch (IOException e) {
            linked = false;
        }
    }

    private byte[] nextSamples(int type, int[] wave) {
        if (wave.length == 0) {
            return new byte[0];
        }
        int[] samples = new int[SAMPLES_PER_TICK];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = wave[(wavePosition + i) % wave.length];
        }
        return DataParser.packet(type, samples);
    }

    /** While measuring, the cuff pressure rises once a second until the result is reported. */
    private void measureNibp(ByteArrayOutputStream out) {
        if (nibpTicks < 0) {
            return;
        }
        if (nibpTicks == NIBP_MEASURE_TICKS) {
            nibpTicks = -1;
            out.writeBytes(DataParser.packet(DataParser.TYPE_NIBP,
                    nibpResult[0], nibpResult[1], nibpResult[2], 0, NIBP_COMPLETE));
            return;
        }
        if (nibpTicks % TICKS_PER_VITALS == 0) {
            out.writeBytes(DataParser.packet(DataParser.TYPE_NIBP, 0, 0, 0, 40 + 5 * nibpTicks, NIBP_MEASURING));
        }
        nibpTicks++;
    }

    /** Finds each command packet in what the app has written and answers it. */
    private void readCommands(InputStream sink, ByteArrayOutputStream out) {
        try {
            while (sink.available() > 0) {
                commands.write(sink.read());
            }
        } catch (IOException e) {
            return;
        }
        byte[] bytes = commands.toByteArray();
        int i = 0;
        for (; i + 4 < bytes.length; i++) {
            if ((bytes[i] & 0xFF) != DataParser.HEADER_1 || (bytes[i + 1] & 0xFF) != DataParser.HEADER_2) {
                continue;
            }
            int end = i + 5 + (bytes[i + 3] & 0xFF);
            if (end > bytes.length) {
                break;
            }
            switch (bytes[i + 2]) {
                case DataParser.TYPE_FW_VERSION:
                    out.writeBytes(DataParser.packet(DataParser.TYPE_FW_VERSION, FIRMWARE.getBytes(StandardCharsets.US_ASCII)));
                    break;
                case DataParser.TYPE_HW_VERSION:
                    out.writeBytes(DataParser.packet(DataParser.TYPE_HW_VERSION, HARDWARE.getBytes(StandardCharsets.US_ASCII)));
                    break;
                case DataParser.TYPE_START_NIBP:
                    nibpTicks = 0;
                    break;
                case DataParser.TYPE_STOP_NIBP:
                    nibpTicks = -1;
                    out.writeBytes(DataParser.packet(DataParser.TYPE_NIBP, 0, 0, 0, 0, NIBP_STOPPED));
                    break;
                default:
                    break;
            }
            i = end - 1;
        }
        commands.reset();
        commands.write(bytes, i, bytes.length - i);
    }
}
