/*
 * Holds per-device measurement settings and converts them to and from JSON with Gson. Most fields
 * map to snake_case keys through @SerializedName, while vendor and model keep their own names. The
 * API reply and the stored copy use the same layout, so getDeviceSettings parses both.
 */
package nl.caltarex.bevingmeter.device;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

public class DeviceSettings {
    private String vendor;
    private String model;

    /**
     * Keys missing from the JSON leave the int and float fields at Java's default of 0, because
     * Gson sets only the fields it finds.
     */
    @SerializedName("calibration_delay")
    private int calibrationDelay;

    @SerializedName("calibration_time")
    private int calibrationTime;

    @SerializedName("finishing_time")
    private int finishingTime;

    @SerializedName("max_earthquake_time")
    private int maxEarthquakeTime;

    @SerializedName("noise_multiplier")
    private float noiseMultiplier;

    @SerializedName("initial_noise_level")
    private float initialNoiseLevel;

    @SerializedName("realistic_threshold")
    private float realisticThreshold;

    @SerializedName("measurement_rate")
    private int measurementRate;

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public int getCalibrationDelay() {
        return calibrationDelay;
    }

    public void setCalibrationDelay(int calibrationDelay) {
        this.calibrationDelay = calibrationDelay;
    }

    public int getCalibrationTime() {
        return calibrationTime;
    }

    public void setCalibrationTime(int calibrationTime) {
        this.calibrationTime = calibrationTime;
    }

    public int getFinishingTime() {
        return finishingTime;
    }

    public void setFinishingTime(int finishingTime) {
        this.finishingTime = finishingTime;
    }

    public int getMaxEarthquakeTime() {
        return maxEarthquakeTime;
    }

    public void setMaxEarthquakeTime(int maxEarthquakeTime) {
        this.maxEarthquakeTime = maxEarthquakeTime;
    }

    public float getNoiseMultiplier() {
        return noiseMultiplier;
    }

    public void setNoiseMultiplier(float noiseMultiplier) {
        this.noiseMultiplier = noiseMultiplier;
    }

    public float getInitialNoiseLevel() {
        return initialNoiseLevel;
    }

    public void setInitialNoiseLevel(float initialNoiseLevel) {
        this.initialNoiseLevel = initialNoiseLevel;
    }

    public float getRealisticThreshold() {
        return realisticThreshold;
    }

    public void setRealisticThreshold(float realisticThreshold) {
        this.realisticThreshold = realisticThreshold;
    }

    public int getMeasurementRate() {
        return measurementRate;
    }

    public void setMeasurementRate(int measurementRate) {
        this.measurementRate = measurementRate;
    }

    public String toJsonString() {
        // Writes each field under its @SerializedName key, so the output reads back through
        // getDeviceSettings with the same values.
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    /**
     * Returns null for null or empty text, for malformed JSON and for the literal JSON null, and
     * never throws for bad syntax.
     */
    public static DeviceSettings getDeviceSettings(String response) {
        DeviceSettings deviceSettings;
        try {
            // TextUtils.isEmpty treats null and the empty string alike, so Gson only ever sees
            // non-empty input.
            if (!TextUtils.isEmpty(response)) {
                Gson gson = new Gson();
                deviceSettings = gson.fromJson(response, DeviceSettings.class);
            } else {
                deviceSettings = null;
            }
        } catch (JsonSyntaxException e) {
            // Only syntax errors are caught here; the caller treats a null result as no usable
            // settings.
            deviceSettings = null;
        }
        return deviceSettings;
    }
}
