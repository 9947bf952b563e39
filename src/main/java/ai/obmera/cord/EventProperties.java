package ai.obmera.cord;

import java.util.HashMap;
import java.util.Map;

/**
 * Cord SDK - Event Properties builder
 */
public class EventProperties {
    /**
     * A later put with the same key replaces the earlier value, whatever its type.
     */
    private final Map<String, Object> properties;

    public EventProperties() {
        properties = new HashMap<>();
    }

    /**
     * Add a string property
     */
    public EventProperties putString(String key, String value) {
        properties.put(key, value);
        return this;
    }

    /**
     * Add an integer property
     */
    public EventProperties putInt(String key, int value) {
        properties.put(key, value);
        return this;
    }

    /**
     * Add a long property
     */
    public EventProperties putLong(String key, long value) {
        properties.put(key, value);
        return this;
    }

    /**
     * Add a double property
     */
    public EventProperties putDouble(String key, double value) {
        properties.put(key, value);
        return this;
    }

    /**
     * Add a boolean property
     */
    public EventProperties putBoolean(String key, boolean value) {
        properties.put(key, value);
        return this;
    }

    /**
     * Add a map of properties
     */
    public EventProperties putMap(Map<String, Object> map) {
        // A null map is ignored. Entries in a given map overwrite existing keys.
        if (map != null) {
            properties.putAll(map);
        }
        return this;
    }

    /**
     * Convert to map
     */
    public Map<String, Object> toMap() {
        // Returns a shallow copy. Adding to it leaves this object unchanged, but mutable values
        // inside are shared.
        return new HashMap<>(properties);
    }

    /**
     * Create new instance
     */
    public static EventProperties create() {
        return new EventProperties();
    }
}
