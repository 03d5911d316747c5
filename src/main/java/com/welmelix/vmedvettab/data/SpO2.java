package com.welmelix.vmedvettab.data;

/**
 * Holds one pulse oximeter reading: saturation, pulse rate and a status code. Status 0 is a valid
 * reading; codes 1 to 4 say why there is none, in the order of spStatusResult.
 */
public class SpO2 {
    public enum spStatusResult {
        SP_STAT_NORMAL,
        SP_STAT_TIMEOUT,
        SP_STAT_EMPTY,
        SP_STAT_OFF,
        SP_STAT_SEARCHING,
        SP_STAT_ZERO
    }

    private int spo2;
    private int pulseRate;
    private int status;

    public SpO2(int spo2, int pulseRate, int status) {
        this.spo2 = spo2;
        this.pulseRate = pulseRate;
        this.status = status;
    }

    public int getSpO2() {
        return spo2;
    }

    public int getPulseRate() {
        return pulseRate;
    }

    public int getStatus() {
        return status;
    }

    /**
     * A code outside 0 to 4 is not mapped and gives SP_STAT_ZERO.
     */
    public spStatusResult getStatusID() {
        spStatusResult statusResult = spStatusResult.SP_STAT_ZERO;
        switch (status) {
            case 0: //Valid reading
                statusResult = spStatusResult.SP_STAT_NORMAL;
                break;
            case 1: //Pulse search timed out
                statusResult = spStatusResult.SP_STAT_TIMEOUT;
                break;
            case 2: //No finger in the probe
                statusResult = spStatusResult.SP_STAT_EMPTY;
                break;
            case 3: //Probe disconnected
                statusResult = spStatusResult.SP_STAT_OFF;
                break;
            case 4: //Searching for a pulse
                statusResult = spStatusResult.SP_STAT_SEARCHING;
                break;
            default:
                break;
        }
        return statusResult;
    }

    @Override
    public String toString() {
        return "SpO2 " +
                " SpO2=" + spo2 +
                ", PR=" + pulseRate +
                ", Status=" + getStatusID();
    }
}
