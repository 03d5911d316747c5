/*
 * Tests of DataParser and of the value classes it produces. The parser runs as its own thread
 * after start, add hands it raw bytes, and a listener records each callback as text in a blocking
 * queue that the test reads with a 2 s timeout, so a missing callback shows up as a null and fails
 * its assertion. Packets are built with DataParser.packet, and the SpO2, ECG and Temp tests check
 * status, filter and unit decoding.
 */
package com.welmelix.vmedvettab.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The packet rules the live values rest on, and the decoding of the readings. */
@RunWith(RobolectricTestRunner.class)
public class DataParserTest {

    /** Collects what the parser reports, each as its text. */
    private static class Received implements DataParser.onPackageReceivedListener {
        /**
         * Filled on the parser's thread and read on the test thread, which is why a blocking queue
         * is used.
         */
        final BlockingQueue<String> items = new LinkedBlockingQueue<>();

        /**
         * Returns null if nothing arrives within 2 s.
         */
        String next() throws InterruptedException {
            return items.poll(2, TimeUnit.SECONDS);
        }

        public void onSpO2WaveReceived(int received) { items.add("spo2 wave " + received); }
        public void onSpO2Received(SpO2 spo2) { items.add("spo2 " + spo2.getSpO2() + " " + spo2.getPulseRate()); }
        public void onECGWaveReceived(int received) { items.add("ecg wave " + received); }
        public void onRespWaveReceived(int received) { items.add("resp wave " + received); }
        public void onECGReceived(ECG ecg) { items.add("ecg " + ecg.getHeartRate() + " " + ecg.isLeadsOff()); }
        public void onTempReceived(Temp temp) { items.add("temp " + temp.getTemperatureStr()); }
        public void onNIBPReceived(NIBP nibp) { items.add("nibp " + nibp.getSystolicPressure() + "/" + nibp.getDiastolicPressure()); }
        public void onFirmwareReceived(String fwVers) { items.add("fw " + fwVers); }
        public void onHardwareReceived(String hwVers) { items.add("hw " + hwVers); }
    }

    /**
     * Concatenates the parts in order into one byte stream.
     */
    private static byte[] join(byte[]... parts) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }

    @Test
    public void packetsSplitAcrossBuffersAmidGarbageAreParsed() throws Exception {
        Received received = new Received();
        DataParser parser = new DataParser(received);
        parser.start();
        byte[] ecg = DataParser.packet(DataParser.TYPE_ECG, 75, 20, 0x02);
        // Four junk bytes come before the first packet, so the parser must resync on a real packet
        // start.
        byte[] stream = join(new byte[]{0x13, 0x55, 0x07, (byte) 0xAA}, ecg,
                DataParser.packet(DataParser.TYPE_ECG_WAVE, 118, 214));

        // Splitting at 7 leaves the four junk bytes and the first three bytes of the ECG packet in
        // the first buffer, so the packet must be rebuilt across two add calls.
        parser.add(java.util.Arrays.copyOfRange(stream, 0, 7));
        parser.add(java.util.Arrays.copyOfRange(stream, 7, stream.length));

        // Status 0x02 decodes as leads off.
        assertEquals("ecg 75 true", received.next());
        // A wave packet with two samples gives one callback per sample, in order.
        assertEquals("ecg wave 118", received.next());
        assertEquals("ecg wave 214", received.next());
    }

    /**
     * A packet with a corrupted check byte and an NIBP packet the test treats as too short are
     * both dropped, and the packets after them are still parsed.
     */
    @Test
    public void aPacketWithABadCheckOrTooShortForItsTypeIsSkipped() throws Exception {
        Received received = new Received();
        DataParser parser = new DataParser(received);
        parser.start();
        byte[] bad = DataParser.packet(DataParser.TYPE_SPO2, 97, 80, 0);
        // The last byte is the check, so raising it by one makes the SpO2 packet fail its check.
        bad[bad.length - 1]++;

        parser.add(join(bad, DataParser.packet(DataParser.TYPE_NIBP, 120, 93, 80),
                DataParser.packet(DataParser.TYPE_TEMP, 385, 0),
                DataParser.packet(DataParser.TYPE_FW_VERSION, "FW 2".getBytes())));

        // No spo2 or nibp item may come first; the temperature 385 is in tenths and reads 38.5.
        assertEquals("temp 38.5", received.next());
        assertEquals("fw FW 2", received.next());
    }

    /**
     * Codes 0 to 5 map to the status values in the order of the expected array, and 0x40 falls
     * back to SP_STAT_ZERO.
     */
    @Test
    public void spo2StatusCodesDecodeAndUnknownOnesGiveZero() {
        SpO2.spStatusResult[] expected = {SpO2.spStatusResult.SP_STAT_NORMAL, SpO2.spStatusResult.SP_STAT_TIMEOUT,
                SpO2.spStatusResult.SP_STAT_EMPTY, SpO2.spStatusResult.SP_STAT_OFF,
                SpO2.spStatusResult.SP_STAT_SEARCHING, SpO2.spStatusResult.SP_STAT_ZERO};
        for (int code = 0; code < expected.length; code++) {
            assertEquals(expected[code], new SpO2(0, 0, code).getStatusID());
        }
        assertEquals(SpO2.spStatusResult.SP_STAT_ZERO, new SpO2(0, 0, 0x40).getStatusID());
    }

    /**
     * Bit 0x10 alone names the Monitor filter, while 0x30 sets both bits and gives an empty name,
     * which toString also shows as empty.
     */
    @Test
    public void ecgFilterBitsBothSetGiveNoFilterName() {
        assertEquals("Monitor", new ECG(75, 20, 0x10).getECGFilterModeString());
        ECG unnamed = new ECG(75, 20, 0x30);
        assertEquals("", unnamed.getECGFilterModeString());
        assertTrue(unnamed.toString().contains("FilterMode=,"));
    }

    /**
     * 38.5 °C shows as 38.5 × 1.8 + 32 = 101.3 °F and back as 38.5, and a reading of 0.0 stays
     * unavailable whatever the unit.
     */
    @Test
    public void temperatureConvertsBothWaysAndNoReadingStaysUnavailable() {
        Temp temp = new Temp(38.5, 0);
        temp.setTempUnit(Temp.TempUnit.DEG_F);
        assertEquals("101.3", temp.getTemperatureStr());
        temp.setTempUnit(Temp.TempUnit.DEG_C);
        assertEquals("38.5", temp.getTemperatureStr());
        assertTrue(temp.isAvailable());

        Temp none = new Temp(0.0, 0);
        none.setTempUnit(Temp.TempUnit.DEG_F);
        assertFalse(none.isAvailable());
    }
}
