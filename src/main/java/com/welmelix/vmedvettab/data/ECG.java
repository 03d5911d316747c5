/*
 * Decodes a packed ECG status word that comes with heart and respiration rates. The constructor
 * stores the raw values and calls enumerateStatus, which uses the mask constants to split status
 * into weak-signal and leads-off flags, a gain, a filter mode and a lead-mode value. The public
 * status getters call it again before reading those fields, and the string getters and toString
 * turn the results into display text. For example, status 0x46 gives normal signal, leads off,
 * gain x0.5, filter Operation and 3 Lead.
 */
package com.welmelix.vmedvettab.data;

public class ECG {
    public final int HEART_RATE_INVALID = 0;
    public final int RESP_RATE_INVALID = 0;

    private int heartRate;
    private int respRate;

    private int status;
    /**
     * Masks for the fields of status: one bit each for signal intensity and lead status, then
     * two-bit fields at bits 2-3, 4-5 and 6-7. The value constants below are compared against the
     * masked status as is, not shifted down.
     */
    public final int ECG_SIGNAL_INTENSITY = (1 << 0);
    public final int ECG_LEAD_STATUS = (1 << 1);
    public final int ECG_WAVE_GAIN = (1 << 2) + (1 << 3);
    public final int ECG_FILTER_MODE = (1 << 4) + (1 << 5);
    public final int ECG_LEAD_MODE = (1 << 6) + (1 << 7);

    public final int ECG_SIG_INTENSITY_NORMAL = 0;
    public final int ECG_SIG_INTENSITY_WEAK = (1 << 0);

    public final int ECG_LEADS_ON = 0;
    public final int ECG_LEADS_OFF = (1 << 1);

    public final int ECG_GAIN_025 = 0;
    public final int ECG_GAIN_050 = (1 << 2);
    public final int ECG_GAIN_100 = (1 << 3);
    public final int ECG_GAIN_200 = (1 << 2) + (1 << 3);

    public final int ECG_FILTER_OP = 0;
    public final int ECG_FILTER_MON = (1 << 4);
    public final int ECG_FILTER_DIAG = (1 << 5);

    /**
     * A lead-mode field of 00 or 10 matches neither value and is reported as "unknown".
     */
    public final int ECG_LEAD_3MODE = (1 << 6);
    public final int ECG_LEAD_5MODE = (1 << 6) + (1 << 7);

    private boolean bSignalIntensityWeak;
    private boolean bLeadsOff;
    private ECGGain gain;
    private ECGFilterMode filterMode;
    /**
     * Holds bits 6-7 masked but not shifted, so it is 0, 64, 128 or 192 rather than a count of
     * leads.
     */
    private int leadNum;

    enum ECGGain {
        X025,
        X05,
        X1,
        X2
    }

    enum ECGFilterMode {
        OPERATION,
        MONITOR,
        DIAGNOSE
    }

    public ECG(int heartRate, int respRate, int ecgStatus) {
        this.heartRate = heartRate;
        this.respRate = respRate;
        this.status = ecgStatus;

        enumerateStatus();
    }

    public int getHeartRate() {
        return heartRate;
    }

    public int getRespRate() {
        return respRate;
    }

    private int getStatus() {
        enumerateStatus();
        return status;
    }

    public boolean isSignalIntensityWeak() {
        enumerateStatus();
        return bSignalIntensityWeak;
    }

    public boolean isLeadsOff() {
        enumerateStatus();
        return bLeadsOff;
    }

    public ECGGain getGain() {
        enumerateStatus();
        return gain;
    }

    /**
     * All four gain bit patterns assign gain, so after enumerateStatus it is set and one of the
     * four named cases always matches.
     */
    public String getECGGainString() {
        enumerateStatus();
        String ret;
        switch (gain) {
            case X025:
                ret = "x0.25";
                break;
            case X05:
                ret = "x0.5";
                break;
            case X1:
                ret = "x1";
                break;
            case X2:
                ret = "x2";
                break;
            default:
                ret = "";
                break;
        }

        return ret;
    }

    public ECGFilterMode getFilterMode() {
        enumerateStatus();
        return filterMode;
    }

    public String getECGFilterModeString() {
        enumerateStatus();
        // Guards the switch, which would throw NullPointerException on a null enum;
        // enumerateStatus explains when filterMode stays null.
        if (filterMode == null) {
            return "";
        }
        String ret;
        switch (filterMode) {
            case DIAGNOSE:
                ret = "Diagnose";
                break;
            case OPERATION:
                ret = "Operation";
                break;
            case MONITOR:
                ret = "Monitor";
                break;
            default:
                ret = "";
                break;
        }

        return ret;
    }

    private int getLeadModeNum() {
        return leadNum;
    }

    private String getLeadModeStr() {
        String ret;
        // These case labels compile because the final int fields are initialized with constant
        // expressions, which makes them compile-time constants.
        switch (leadNum) {
            case ECG_LEAD_3MODE:
                ret = "3 Lead";
                break;
            case ECG_LEAD_5MODE:
                ret = "5 Lead";
                break;
            default:
                ret = "unknown";
                break;
        }

        return ret;
    }

    /**
     * Gain covers all four combinations of its two bits. Filter mode names only three of its four;
     * for bits 4-5 = 11, no case matches and filterMode stays null, which has no name.
     */
    private void enumerateStatus() {
        bSignalIntensityWeak = (status & ECG_SIGNAL_INTENSITY) == ECG_SIG_INTENSITY_WEAK;
        bLeadsOff = (status & ECG_LEAD_STATUS) == ECG_LEADS_OFF;
        // A masked value of 0x0C, for example, matches ECG_GAIN_200 and gives X2.
        switch (status & ECG_WAVE_GAIN) {
            case ECG_GAIN_025:
                gain = ECGGain.X025;
                break;
            case ECG_GAIN_050:
                gain = ECGGain.X05;
                break;
            case ECG_GAIN_100:
                gain = ECGGain.X1;
                break;
            case ECG_GAIN_200:
                gain = ECGGain.X2;
                break;
        }
        switch (status & ECG_FILTER_MODE) {
            case ECG_FILTER_OP:
                filterMode = ECGFilterMode.OPERATION;
                break;
            case ECG_FILTER_MON:
                filterMode = ECGFilterMode.MONITOR;
                break;
            case ECG_FILTER_DIAG:
                filterMode = ECGFilterMode.DIAGNOSE;
                break;
        }
        // Kept as raw masked bits with no mapping here; getLeadModeStr turns them into text.
        leadNum = status & ECG_LEAD_MODE;
    }

    @Override
    public String toString() {
        enumerateStatus();
        return "ECG " +
                " HR=" + heartRate +
                ", RR=" + respRate +
                ", Gain=" + getECGGainString() +
                ", FilterMode=" + getECGFilterModeString() +
                ", LeadsOff=" + isLeadsOff() +
                ", SigIntWeak=" + isSignalIntensityWeak() +
                ", LeadMode='" + getLeadModeStr() + '\'';
    }
}
