/*
 * Holds settings for the Cord analytics SDK, built through the nested Builder, which starts every
 * option at a default and lets callers override options in a chain before build copies them into a
 * CordConfig. Every setting except systemAttributes is final, so it is fixed once built.
 * systemAttributes starts null and is the only value that can be replaced later, through its
 * setter. Builder values are copied as given with no range checks, so a batchSize of 0 or a null
 * apiKey reaches the getters unchanged.
 */
package ai.obmera.cord;

import org.json.JSONArray;

/**
 * Cord SDK - Configuration for Cord analytics
 */
public class CordConfig {
    public enum Environment {
        PRODUCTION,
        DEVELOPMENT
    }

    private final String apiKey;
    private final boolean trackLifecycleEvents;
    private final boolean enableCrashReporting;
    private final long sessionTimeout;
    private final boolean trackScreens;
    private final Environment environment;
    private final int batchSize;
    private final long batchInterval;
    private final int maxQueueSize;
    private final String storageKey;
    private final long maxStorageAge;
    /**
     * This field is not final and Builder does not set it, so it stays null until
     * setSystemAttributes is called, and readers of getSystemAttributes must handle null.
     */
    private JSONArray systemAttributes;

    /**
     * The constructor is private, so instances come only from Builder.build. It reads the
     * builder's fields once, so later changes to the same builder do not affect this instance.
     */
    private CordConfig(Builder builder) {
        this.apiKey = builder.apiKey;
        this.trackLifecycleEvents = builder.trackLifecycleEvents;
        this.enableCrashReporting = builder.enableCrashReporting;
        this.sessionTimeout = builder.sessionTimeout;
        this.trackScreens = builder.trackScreens;
        this.environment = builder.environment;
        this.batchSize = builder.batchSize;
        this.batchInterval = builder.batchInterval;
        this.maxQueueSize = builder.maxQueueSize;
        this.storageKey = builder.storageKey;
        this.maxStorageAge = builder.maxStorageAge;
        this.systemAttributes = null;
    }

    public String getApiKey() {
        return apiKey;
    }

    public boolean shouldTrackLifecycleEvents() {
        return trackLifecycleEvents;
    }

    public boolean isCrashReportingEnabled() {
        return enableCrashReporting;
    }

    public long getSessionTimeout() {
        return sessionTimeout;
    }

    public boolean shouldTrackScreens() {
        return trackScreens;
    }

    public Environment getEnvironment() {
        return environment;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public long getBatchInterval() {
        return batchInterval;
    }

    public int getMaxQueueSize() {
        return maxQueueSize;
    }

    public String getStorageKey() {
        return storageKey;
    }

    public long getMaxStorageAge() {
        return maxStorageAge;
    }

    /**
     * Returns the stored array itself rather than a copy, so any change a caller makes to it is
     * visible through this config.
     */
    public JSONArray getSystemAttributes() {
        return systemAttributes;
    }

    /**
     * Replaces the whole array reference, and passing null restores the initial unset state.
     */
    public void setSystemAttributes(JSONArray systemAttributes) {
        this.systemAttributes = systemAttributes;
    }

    /**
     * Each setter stores one value and returns this, so calls chain in any order and the last call
     * for an option wins. The API key has no setter and is fixed when the builder is constructed.
     */
    public static class Builder {
        private final String apiKey;
        private boolean trackLifecycleEvents = true;
        private boolean enableCrashReporting = true;
        private long sessionTimeout = 1800000; // 30 minutes in milliseconds
        private boolean trackScreens = true;
        private Environment environment = Environment.PRODUCTION;
        private int batchSize = 10;
        private long batchInterval = 10000L;
        private int maxQueueSize = 100;
        private String storageKey = "cord_event_queue";
        private long maxStorageAge = 604800000L; // 7 days in milliseconds

        public Builder(String apiKey) {
            this.apiKey = apiKey;
        }

        public Builder trackLifecycleEvents(boolean track) {
            this.trackLifecycleEvents = track;
            return this;
        }

        public Builder enableCrashReporting(boolean enable) {
            this.enableCrashReporting = enable;
            return this;
        }

        public Builder sessionTimeout(long timeoutMs) {
            this.sessionTimeout = timeoutMs;
            return this;
        }

        public Builder trackScreens(boolean track) {
            this.trackScreens = track;
            return this;
        }

        public Builder environment(Environment env) {
            this.environment = env;
            return this;
        }

        public Builder batchSize(int batchSize) {
            this.batchSize = batchSize;
            return this;
        }

        public Builder batchInterval(long batchInterval) {
            this.batchInterval = batchInterval;
            return this;
        }

        public Builder maxQueueSize(int maxQueueSize) {
            this.maxQueueSize = maxQueueSize;
            return this;
        }

        public Builder storageKey(String storageKey) {
            this.storageKey = storageKey;
            return this;
        }

        public Builder maxStorageAge(long maxStorageAge) {
            this.maxStorageAge = maxStorageAge;
            return this;
        }

        /**
         * Each call creates a new CordConfig from the builder's current state, so one builder can
         * produce several configs with different settings.
         */
        public CordConfig build() {
            return new CordConfig(this);
        }
    }
}
