/*
 * Decodes a non-invasive blood pressure reading. The constructor stores systolic, mean, diastolic
 * and cuff pressures with a raw status word, then calls enumerateStatus. That method pulls a 4-bit
 * code from bits 2-5 into statusFlag and maps codes 0-10 to a bpStatusResult plus error,
 * results-available and measurement-active flags; it also marks a large patient when bit 0 is
 * clear. Some getters re-run the decode before answering, while getBPStatusResult and
 * isBPMeasurementActive read what the constructor's decode left.
 */
package com.welmelix.vmedvettab.data;

public class NIBP {
    public enum bpStatusResult {
        BP_STAT_COMPLETE,
        BP_STAT_MEASURING,
        BP_STAT_INITIALIZING,
        BP_STAT_OVER_PRESSURE,
        BP_STAT_LOOSE_CUFF,
        BP_STAT_TIME_OUT,
        BP_STAT_ERROR,
        BP_STAT_DISTURBANCE,
        BP_STAT_OUT_OF_RANGE,
        BP_STAT_STOPPED,
        BP_STAT_INITIALIZED,
        BP_STAT_ZERO
    };

    public final int NIBP_SYS_PRESSURE_INVALID = 0;
    public final int NIBP_DIA_PRESSURE_INVALID = 0;

    private int systolicPressure;
    private int mapPressure;
    private int diastolicPressure;
    private int cuffPressure;
    private int status;
    /**
     * The code from bits 2-5 of status, 0 to 15; codes 11 to 15 have no case of their own.
     */
    private int statusFlag;

    private boolean bLargePatient;
    private boolean bErrorDetected;
    private boolean bResultsAvailable;

    private boolean bBPMeasurementActive;

    private bpStatusResult statusResult;

    public NIBP(int sysPres, int mapPres, int diaPres, int cuffPres, int bpStatus) {
        systolicPressure = sysPres;
        mapPressure = mapPres;
        diastolicPressure = diaPres;
        cuffPressure = cuffPres;
        status = bpStatus;
        // Preset because the default branch of enumerateStatus assigns nothing: for codes 11-15
        // these stay false and BP_STAT_ZERO, while bErrorDetected and bResultsAvailable keep
        // Java's default of false.
        bBPMeasurementActive = false;
        statusResult = bpStatusResult.BP_STAT_ZERO;

        enumerateStatus();
    }

    public int getMeanPressure() {
        return mapPressure;
    }

    public int getSystolicPressure() {
        return systolicPressure;
    }

    public int getDiastolicPressure() {
        return diastolicPressure;
    }

    public int getCuffPressure() {
        return cuffPressure;
    }

    public int getFullStatus() {
        return status;
    }

    public int getStatusFlag() {
        return statusFlag;
    }

    public boolean isBPMeasurementActive() {
        return bBPMeasurementActive;
    }

    public boolean isLargePatientSelected() {
        // status is set only in the constructor, so re-running the decode gives the same flags
        // each time.
        enumerateStatus();
        return bLargePatient;
    }

    public bpStatusResult getBPStatusResult() {
        return statusResult;
    }

    public boolean isErrorDetected() {
        enumerateStatus();
        return bErrorDetected;
    }

    public boolean areResultsAvailable() {
        enumerateStatus();
        return bResultsAvailable;
    }

    private void enumerateStatus()
    {
        // Masks bits 2-5 and shifts them down; for example status 0x0D gives 0x0C >> 2 = 3, Over
        // Pressure, and because its bit 0 is set, bLargePatient is left unchanged.
        statusFlag = (status & 0x3c)>>2;
        // Only ever sets the flag to true; a set bit 0 leaves the field at its prior value.
        if((status & 1) == 0) {
            bLargePatient = true;
        }

        switch (statusFlag) {
            // Code 0 is the only one that reports results as available; codes 2-8 are the ones
            // flagged as errors.
            case 0: //Normal Completion
                statusResult = bpStatusResult.BP_STAT_COMPLETE;
                bErrorDetected = false;
                bResultsAvailable = true;
                bBPMeasurementActive = false;
                break;

            // Code 1 is the only one that marks a measurement as active.
            case 1: //Start Measurement
                statusResult = bpStatusResult.BP_STAT_MEASURING;
                bErrorDetected = false;
                bResultsAvailable = false;
                bBPMeasurementActive = true;
                break;

            case 2: //Channel Intercept
                statusResult = bpStatusResult.BP_STAT_STOPPED;
                bErrorDetected = true;
                bResultsAvailable = false;
                bBPMeasurementActive = false;
                break;

            case 3: //Over Pressure
                statusResult = bpStatusResult.BP_STAT_OVER_PRESSURE;
                bErrorDetected = true;
                bResultsAvailable = false;
                bBPMeasurementActive = false;
                break;

            case 4: //Loose Cuff
                statusResult = bpStatusResult.BP_STAT_LOOSE_CUFF;
                bErrorDetected = true;
                bResultsAvailable = false;
                bBPMeasurementActive = false;
                break;

            case 5: //Time Out
                statusResult = bpStatusResult.BP_STAT_TIME_OUT;
                bErrorDetected = true;
                bResultsAvailable = false;
                bBPMeasurementActive = false;
                break;

            case 6: //Error
                statusResult = bpStatusResult.BP_STAT_ERROR;
                bErrorDetected = true;
                bResultsAvailable = false;
                bBPMeasurementActive = false;
                break;

            case 7: //Disturbance
                statusResult = bpStatusResult.BP_STAT_DISTURBANCE;
                bErrorDetected = true;
                bResultsAvailable = false;
                bBPMeasurementActive = false;
                break;

            case 8: //Out Of Range
                statusResult = bpStatusResult.BP_STAT_OUT_OF_RANGE;
                bErrorDetected = true;
                bResultsAvailable = false;
                bBPMeasurementActive = false;
                break;

            // Codes 9 and 10 report neither an error nor results.
            case 9: //Initializing
                statusResult = bpStatusResult.BP_STAT_INITIALIZING;
                bErrorDetected = false;
                bResultsAvailable = false;
                bBPMeasurementActive = false;
                break;

            case 10: //Initialized
                statusResult = bpStatusResult.BP_STAT_INITIALIZED;
                bErrorDetected = false;
                bResultsAvailable = false;
                bBPMeasurementActive = false;
                break;

            // Leaves every field as it was, so a new object keeps the constructor's presets.
            default: //Not Initialized
                break;
        }
    }

    @Override
    public String toString() {
        // Prints the decoded code number, not the bpStatusResult name, and leaves out the raw
        // status word.
        return "Cuff=" + cuffPressure +
                ", Sys=" + systolicPressure +
                ", Dia=" + diastolicPressure +
                ", MAP=" + mapPressure +
                ", STATUS_FLAG=" + statusFlag;
    }
}
