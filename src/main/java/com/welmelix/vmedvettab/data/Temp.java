package com.welmelix.vmedvettab.data;

import java.util.Locale;

/**
 * Holds one temperature reading and its unit. The monitor reports 0 when it has no temperature,
 * so a reading is available only when it was above 0 as received, whatever unit it is turned into
 * later.
 */
public class Temp {
    public enum TempUnit {
        DEG_C,
        DEG_F
    }

    private double temperature;
    private TempUnit tempUnit;
    private final boolean available;

    /**
     * tempUnit is the ordinal of TempUnit: 0 for Celsius, 1 for Fahrenheit.
     */
    public Temp(double temperature, int tempUnit) {
        this.temperature = temperature;
        this.tempUnit = TempUnit.values()[tempUnit];
        available = temperature > 0;
    }

    public TempUnit getTempUnit() {
        return tempUnit;
    }

    /**
     * Converts the value held into the new unit. For example, 38.5 in Celsius becomes 101.3.
     */
    public void setTempUnit(TempUnit newUnit) {
        if (newUnit != tempUnit) {
            if (newUnit == TempUnit.DEG_F) {
                temperature = temperature * 9.0D / 5.0D + 32.0D;
            } else {
                temperature = (temperature - 32.0D) * 5.0D / 9.0D;
            }
            tempUnit = newUnit;
        }
    }

    public double getTemperatureDbl() {
        return temperature;
    }

    /**
     * One decimal with a dot, as shown on screen.
     */
    public String getTemperatureStr() {
        return String.format(Locale.US, "%.1f", temperature);
    }

    public boolean isAvailable() {
        return available;
    }

    @Override
    public String toString() {
        return "Temp " + getTemperatureStr() + " " + tempUnit + ", Available=" + available;
    }
}
