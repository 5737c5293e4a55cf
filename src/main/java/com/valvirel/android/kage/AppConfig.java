package com.valvirel.android.kage;

import android.os.Build;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * An application's configuration.
 */
public class AppConfig {
    /**
     * Created eagerly when the class loads, so the constructor reads Build.MODEL once per process.
     */
    private static final AppConfig INSTANCE = new AppConfig();

    // Set by default on the T-Mobile G1, whose GPU is slower than on other devices
    private volatile boolean reducedSpeedGPU = false;
    /**
     * Flags are volatile, so a value set on one thread is visible to reads on any other thread
     * without locking.
     */
    private volatile boolean liteVersion = false;
    private volatile boolean upgradable = false;
    private volatile boolean isTestMode = false;
    
    // Free-form named attributes
    private Map<String, Object> attributes = Collections.synchronizedMap(new HashMap<String, Object>());
    
    private AppConfig() {
        // This is only the default. setReducedSpeedGPU can override it later.
        reducedSpeedGPU = "T-Mobile G1".equals(Build.MODEL);
    }

    public static AppConfig getInstance() { return INSTANCE; }
    
    public boolean isReducedSpeedGPU() {
        return reducedSpeedGPU;
    }
    
    public AppConfig setReducedSpeedGPU(boolean reducedSpeedGPU) {
        this.reducedSpeedGPU = reducedSpeedGPU;
        return this;
    }
    
    public boolean isLiteVersion() {
        return liteVersion;
    }
    
    public AppConfig setLiteVersion(boolean liteVersion) {
        this.liteVersion = liteVersion;
        return this;
    }
    
    public boolean isUpgradable() {
        return upgradable;
    }
    
    public AppConfig setUpgradable(boolean isUpgradable) {
        upgradable = isUpgradable;
        return this;
    }
    
    public boolean isTestMode() {
        return isTestMode;
    }
    
    public AppConfig setTestMode(boolean isTestMode) {
        this.isTestMode = isTestMode;
        return this;
    }
    
    public String getAttributeString(String name) {
        // Returns null for a name never set. Only setAttribute stores values, and it stores
        // Strings, so the cast holds.
        return (String) attributes.get(name);
    }

    /**
     * Returns defaultValue for a name never set. The app reads its server addresses this way, so
     * a start or test can point them elsewhere.
     */
    public String getAttributeString(String name, String defaultValue) {
        String value = getAttributeString(name);
        return value == null ? defaultValue : value;
    }
    
    public AppConfig setAttribute(String key, String value) {
        attributes.put(key, value);
        return this;
    }
}
