package com.welmelix.vmedvettab.data;

import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Splits the monitor's byte stream into packets and hands each one to the listener as a data
 * object, a wave sample or a version string. A packet is
 *
 * 0x55 0xAA type length payload[length] check
 *
 * where check is the low byte of the sum of type, length and every payload byte. Readings carry
 * their data class's constructor values as 16-bit big-endian numbers, temperature in tenths of a
 * degree; a wave packet carries one or more samples; a version reply carries its text. Bytes that
 * are no packet, and packets whose check fails, are skipped.
 */
public class DataParser {

    private final String TAG = "DataParser";

    public static final int HEADER_1 = 0x55;
    public static final int HEADER_2 = 0xAA;

    public static final int TYPE_ECG = 0x01;
    public static final int TYPE_SPO2 = 0x02;
    public static final int TYPE_NIBP = 0x03;
    public static final int TYPE_TEMP = 0x04;
    public static final int TYPE_ECG_WAVE = 0x05;
    public static final int TYPE_SPO2_WAVE = 0x06;
    public static final int TYPE_RESP_WAVE = 0x07;
    public static final int TYPE_FW_VERSION = 0x10;
    public static final int TYPE_HW_VERSION = 0x11;
    public static final int TYPE_START_NIBP = 0x12;
    public static final int TYPE_STOP_NIBP = 0x13;

    /* Commands to the monitor; the version requests are answered with a packet of the same type. */
    public static final byte[] CMD_FW_VERSION = packet(TYPE_FW_VERSION, new byte[0]);
    public static final byte[] CMD_HW_VERSION = packet(TYPE_HW_VERSION, new byte[0]);
    public static final byte[] CMD_START_NIBP = packet(TYPE_START_NIBP, new byte[0]);
    public static final byte[] CMD_STOP_NIBP = packet(TYPE_STOP_NIBP, new byte[0]);

    public interface onPackageReceivedListener {
        void onSpO2WaveReceived(int received);

        void onSpO2Received(SpO2 spo2);

        void onECGWaveReceived(int received);

        void onRespWaveReceived(int received);

        void onECGReceived(ECG ecg);

        void onTempReceived(Temp temp);

        void onNIBPReceived(NIBP nibp);

        void onFirmwareReceived(String fwVers);

        void onHardwareReceived(String hwVers);
    }

    private final onPackageReceivedListener mListener;
    private final BlockingQueue<byte[]> mBuffers = new LinkedBlockingQueue<>();

    /* Parser state: the number of packet bytes read so far and the packet being read. */
    private int mRead = 0;
    private int mType;
    private int mLength;
    private int mSum;
    private byte[] mPayload;

    public DataParser(onPackageReceivedListener listener) {
        mListener = listener;
    }

    /**
     * Parses on a thread of its own, so the caller of add never waits for the listener.
     */
    public void start() {
        Thread parserThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        for (byte b : mBuffers.take()) {
                            parse(b & 0xFF);
                        }
                    }
                } catch (InterruptedException e) {
                    Log.d(TAG, "Parser stopped.");
                }
            }
        }, TAG);
        parserThread.setDaemon(true);
        parserThread.start();
    }

    /**
     * Takes bytes as they arrive; a packet may be split across any number of buffers. The buffer
     * is kept until parsed, so the caller must not reuse it.
     */
    public void add(byte[] buffer) {
        mBuffers.add(buffer);
    }

    private void parse(int b) {
        switch (mRead) {
            case 0:
                if (b == HEADER_1) {
                    mRead = 1;
                }
                return;
            case 1:
                // A repeated first header byte may still start a packet.
                mRead = (b == HEADER_2) ? 2 : (b == HEADER_1 ? 1 : 0);
                return;
            case 2:
                mType = b;
                mSum = b;
                mRead = 3;
                return;
            case 3:
                mLength = b;
                mSum += b;
                mPayload = new byte[b];
                mRead = 4;
                return;
            default:
                int index = mRead - 4;
                if (index < mLength) {
                    mPayload[index] = (byte) b;
                    mSum += b;
                    mRead++;
                } else {
                    mRead = 0;
                    if ((mSum & 0xFF) != b) {
                        Log.d(TAG, "Packet dropped: bad check.");
                        return;
                    }
                    try {
                        dispatch(mType, mPayload);
                    } catch (IndexOutOfBoundsException e) {
                        Log.d(TAG, "Packet dropped: too short for its type.");
                    }
                }
        }
    }

    private void dispatch(int type, byte[] payload) {
        int[] v = new int[payload.length / 2];
        for (int i = 0; i < v.length; i++) {
            v[i] = ((payload[2 * i] & 0xFF) << 8) | (payload[2 * i + 1] & 0xFF);
        }
        switch (type) {
            case TYPE_ECG:
                mListener.onECGReceived(new ECG(v[0], v[1], v[2]));
                break;
            case TYPE_SPO2:
                mListener.onSpO2Received(new SpO2(v[0], v[1], v[2]));
                break;
            case TYPE_NIBP:
                mListener.onNIBPReceived(new NIBP(v[0], v[1], v[2], v[3], v[4]));
                break;
            case TYPE_TEMP:
                mListener.onTempReceived(new Temp(v[0] / 10.0, v[1]));
                break;
            case TYPE_ECG_WAVE:
                for (int sample : v) {
                    mListener.onECGWaveReceived(sample);
                }
                break;
            case TYPE_SPO2_WAVE:
                for (int sample : v) {
                    mListener.onSpO2WaveReceived(sample);
                }
                break;
            case TYPE_RESP_WAVE:
                for (int sample : v) {
                    mListener.onRespWaveReceived(sample);
                }
                break;
            case TYPE_FW_VERSION:
                mListener.onFirmwareReceived(new String(payload, StandardCharsets.US_ASCII));
                break;
            case TYPE_HW_VERSION:
                mListener.onHardwareReceived(new String(payload, StandardCharsets.US_ASCII));
                break;
            default:
                Log.d(TAG, "Unknown packet type " + type);
                break;
        }
    }

    /**
     * Builds a packet around the payload.
     */
    public static byte[] packet(int type, byte[] payload) {
        byte[] packet = new byte[payload.length + 5];
        int sum = type + payload.length;
        packet[0] = (byte) HEADER_1;
        packet[1] = (byte) HEADER_2;
        packet[2] = (byte) type;
        packet[3] = (byte) payload.length;
        for (int i = 0; i < payload.length; i++) {
            packet[4 + i] = payload[i];
            sum += payload[i] & 0xFF;
        }
        packet[packet.length - 1] = (byte) sum;
        return packet;
    }

    /**
     * Builds a packet of 16-bit values.
     */
    public static byte[] packet(int type, int... values) {
        byte[] payload = new byte[values.length * 2];
        for (int i = 0; i < values.length; i++) {
            payload[2 * i] = (byte) (values[i] >> 8);
            payload[2 * i + 1] = (byte) values[i];
        }
        return packet(type, payload);
    }
}
