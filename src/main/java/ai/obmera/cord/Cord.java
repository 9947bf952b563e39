/*
 * Turns app calls and Activity lifecycle callbacks into analytics events and hands them to
 * BatchManager for queued delivery. init must run before any tracking call, because every other
 * method reads the fields it sets. It stores the config and preferences, restores or creates the
 * visitor and session IDs, configures BatchManager, hooks network and lifecycle callbacks, and
 * starts a download of the server's system attribute list. Every track, screen and profile call
 * goes through trackInternal and send. send waits for that download, then stamps the event with
 * tracking and session IDs plus system attributes whose names come from the downloaded list. The
 * download and any sends deferred behind it run on one background thread. SharedPreferences holds
 * the visitor, session, UTM and user profile values that later events read back.
 */
package ai.obmera.cord;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main entry point for Cord Analytics SDK for Android.
 * Singleton that handles tracking events, users, and screens.
 */
public class Cord {
    private static final String TAG = "Cord";
    /**
     * Created lazily by getInstance under the class lock; the constructor is private, so
     * getInstance always hands out this one object.
     */
    private static Cord instance;
    
    private Context context;
    private SharedPreferences preferences;
    private String apiKey;
    private CordConfig config;
    /**
     * Chosen once in initSession and not replaced anywhere else in this class; every event sent
     * carries it.
     */
    private String sessionId;
    /**
     * Built once in init from getBaseUrl; fetchAllEventAttributes appends its query string to it.
     */
    private String attributesEndpoint;
    /**
     * A single worker thread, so attribute requests and the callbacks they run execute one at a
     * time, in the order they were submitted.
     */
    private ExecutorService networkExecutor;

    /**
     * Written on the network thread and read by callers on any thread, hence volatile. Nothing in
     * this class sets it back to false, so once true, send stops deferring events.
     */
    private volatile boolean attributesLoaded = false;
    
    // Default session timeout (30 minutes in milliseconds)
    private final long SESSION_TIMEOUT = 30 * 60 * 1000;
    
    private Cord() {
        networkExecutor = Executors.newSingleThreadExecutor();
    }
    
    /**
     * Get the singleton instance of Cord.
     *
     * @return The Cord instance
     */
    public static synchronized Cord getInstance() {
        // Checked under the class lock, so concurrent first calls cannot create two instances.
        if (instance == null) {
            instance = new Cord();
        }
        return instance;
    }

    private String getBaseUrl() {
        // init assigns config before calling this, so the null branch only applies if this method
        // is called before init.
        if (config == null) {
            return "https://analytics.example"; // Default to production
        }
        
        // Only the DEVELOPMENT environment switches hosts; every other environment value falls
        // through to the production URL.
        if (config.getEnvironment() == CordConfig.Environment.DEVELOPMENT) {
            // Development URL: the cord.devUrl system property, else 10.0.2.2, the local host IP for Android emulator
            return System.getProperty("cord.devUrl", "http://10.0.2.2:8001");
        } else {
            return "https://analytics.example"; // Production URL
        }
    }

    
    /**
     * Initialize the Cord SDK with a simple API key and default settings.
     *
     * @param context The Android context
     * @param apiKey Your Cord API key
     */
    public void init(Context context, String apiKey) {
        // The defaults come from CordConfig.Builder, so this is the same as building a config with
        // only the key set.
        CordConfig config = new CordConfig.Builder(apiKey).build();
        init(context, config);
    }
    
    /**
     * Initialize the Cord SDK with full configuration options.
     *
     * @param context The Android context
     * @param config SDK configuration
     */
    public void init(Context context, CordConfig config) {
        // The application context is kept so the singleton does not hold on to an Activity that
        // was passed in as the context.
        this.context = context.getApplicationContext();
        this.apiKey = config.getApiKey();
        this.config = config;
        // The preferences must exist before initVisitor and initSession run below, since both read
        // and write them.
        this.preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        String baseUrl = getBaseUrl();
        // Derived once here from the environment; changing the config later does not update this
        // endpoint.
        this.attributesEndpoint = baseUrl + "/trackgrowth/attributes";
        String batchEndpoint = baseUrl + "/trackgrowth/batch-events";
        
        // Log initialization info
        Log.i(TAG, "Initializing with API key");
        Log.i(TAG, "Using environment: " + config.getEnvironment());
        Log.i(TAG, "Using base URL: " + baseUrl);
        
        // Initialize visitor ID and session
        initVisitor();
        // Reuses the stored session when it is recent enough. The BatchManager below then gets a
        // new config that copies only the environment, batching and storage fields from the
        // caller's config.
        initSession();
        
        // Initialize the BatchManager with full configuration
        BatchManager.getInstance().init(context, new CordConfig.Builder(apiKey)
                .environment(config.getEnvironment())
                .batchSize(config.getBatchSize())
                .batchInterval(config.getBatchInterval())
                .maxQueueSize(config.getMaxQueueSize())
                .storageKey(config.getStorageKey())
                .maxStorageAge(config.getMaxStorageAge())
                .build());
        
        Log.i(TAG, "BatchManager initialized with environment: " + config.getEnvironment() + 
                ", batchSize=" + config.getBatchSize() + 
                ", batchInterval=" + config.getBatchInterval() + 
                ", maxQueueSize=" + config.getMaxQueueSize());
        
        // Registered after this.context is set, because registering the callback reads that field.
        registerNetworkCallbacks();
        
        // Register for lifecycle callbacks if configured
        if (context instanceof Application && config.shouldTrackLifecycleEvents()) {
            // Reached only when the caller passed the Application itself. An Activity or any other
            // context skips both the lifecycle hooks and the crash hook, even with lifecycle
            // tracking enabled.
            registerLifecycleCallbacks((Application) context);
        }
        
        // Load attributes first, then track app start once complete
        fetchAllEventAttributes(() -> {
            // This callback runs on the network thread once the attribute download has finished or
            // failed, so app_start goes out after the attribute list is settled.
            if (config.shouldTrackLifecycleEvents()) {
                track("app_start");
            }
            Log.i(TAG, "Initialization complete");
        });
    }
    
    // Key for preferences
    private static final String PREF_NAME = "cord_analytics";
    /**
     * Keys inside the cord_analytics preferences file. User profile values are stored apart from
     * these, under a user_ prefix written by setUserProperties.
     */
    private static final String VISITOR_ID_KEY = "visitor_id";
    private static final String SESSION_ID_KEY = "session_id";
    private static final String LAST_ACTIVITY_KEY = "last_activity";
    private static final String UTM_SOURCE_KEY = "utm_source";
    private static final String UTM_MEDIUM_KEY = "utm_medium";
    private static final String UTM_CAMPAIGN_KEY = "utm_campaign";
    private static final String UTM_TERM_KEY = "utm_term";
    private static final String UTM_CONTENT_KEY = "utm_content";
    
    /**
     * Initialize the persistent visitor ID.
     */
    private void initVisitor() {
        // The visitor ID survives restarts because it is read back from preferences; one is
        // generated only when none is stored yet, as on first launch.
        String visitorId = preferences.getString(VISITOR_ID_KEY, null);
        if (visitorId == null) {
            // The random UUID loses its hyphens, giving vis_ followed by 32 hex characters.
            visitorId = "vis_" + generateUUID();
            preferences.edit().putString(VISITOR_ID_KEY, visitorId).apply();
            Log.i(TAG, "Generated new visitor ID: " + visitorId);
        } else {
            Log.i(TAG, "Using existing visitor ID: " + visitorId);
        }
    }
    
    /**
     * Initialize session tracking.
     */
    private void initSession() {
        String existingSession = preferences.getString(SESSION_ID_KEY, null);
        long lastActivity = preferences.getLong(LAST_ACTIVITY_KEY, 0);
        long now = System.currentTimeMillis();
        
        // A new session starts when none is stored or when the gap since the last recorded
        // activity reaches the configured timeout. Example with a 30-minute timeout: activity 10
        // minutes ago keeps the stored ID, while 30 minutes or more creates a new one.
        if (existingSession == null || (now - lastActivity) >= config.getSessionTimeout()) {
            // Create new session
            sessionId = generateSessionId();
            Log.i(TAG, "Created new session: " + sessionId);
        } else {
            // Use existing session
            sessionId = existingSession;
            Log.i(TAG, "Using existing session: " + sessionId);
        }
        
        // Update activity time
        updateActivity();
    }
    
    /**
     * Update the last activity timestamp.
     */
    private void updateActivity() {
        long now = System.currentTimeMillis();
        // Writes the session ID together with the time, so the next initSession compares against
        // the session it would reuse. Only initSession and onActivityResumed call this, so
        // tracking calls alone do not extend the session.
        preferences.edit()
                .putString(SESSION_ID_KEY, sessionId)
                .putLong(LAST_ACTIVITY_KEY, now)
                .apply();
    }
    
    /**
     * Track an event with no properties.
     *
     * @param eventName The name of the event
     */
    public void track(String eventName) {
        EventProperties emptyProps = new EventProperties();
        track(eventName, emptyProps);
    }
    
    /**
     * Track an event with properties using the EventProperties builder.
     *
     * @param eventName The name of the event
     * @param properties Event properties
     */
    public void track(String eventName, EventProperties properties) {
        // A null properties argument becomes an empty map, which trackInternal then leaves out of
        // the payload.
        Map<String, Object> props = properties != null ? properties.toMap() : new HashMap<>();
        trackInternal(eventName, props);
    }
    
    /**
     * Track an event with properties using a Map.
     *
     * @param eventName The name of the event
     * @param properties Event properties
     */
    public void track(String eventName, Map<String, Object> properties) {
        trackInternal(eventName, properties != null ? properties : new HashMap<>());
    }
    
    /**
     * Internal method to track an event with properties.
     */
    private void trackInternal(String eventName, Map<String, Object> properties) {
        Log.i(TAG, "Tracking event: " + eventName);
        
        // The timestamp is taken here, at call time, and send reuses it, so an event deferred
        // while attributes load keeps its original time.
        Map<String, Object> payload = new HashMap<>();
        payload.put("event", eventName);
        payload.put("timestamp", System.currentTimeMillis());
        
        // Add properties if provided
        if (properties != null && !properties.isEmpty()) {
            // Empty maps are dropped, so an event with no properties has no properties key at all
            // rather than an empty object.
            payload.put("properties", properties);
        }
        
        send(payload);
    }
    
    /**
     * Track a screen view with no properties.
     *
     * @param screenName The name of the screen
     */
    public void screen(String screenName) {
        EventProperties emptyProps = new EventProperties();
        screen(screenName, emptyProps);
    }
    
    /**
     * Track a screen view with properties using the EventProperties builder.
     *
     * @param screenName The name of the screen
     * @param properties Screen properties
     */
    public void screen(String screenName, EventProperties properties) {
        Map<String, Object> props = properties != null ? properties.toMap() : new HashMap<>();
        // Set after the caller's properties are converted, so it overrides any screen_name the
        // caller supplied.
        props.put("screen_name", screenName);
        
        trackInternal("screen_view", props);
    }
    
    /**
     * Associate events with a specific user ID.
     *
     * @param userId A unique user identifier
     */
    public void identify(String userId) {
        // The ID is only stored under cord_user_id. No method in this class adds it to events, and
        // because the key lacks the user_ prefix, getUserProfile does not return it.
        if (userId != null && !userId.isEmpty()) {
            // Store the user ID in preferences
            preferences.edit().putString("cord_user_id", userId).apply();
            Log.i(TAG, "User identified: " + userId);
        } else {
            Log.w(TAG, "User ID cannot be null or empty");
        }
    }
    
    /**
     * Update the current user profile with the given attributes.
     *
     * @param user The user object with attributes to update
     */
    public void setUserProperties(User user) {
        // A null user sends no profile_update event and changes no stored values.
        if (user == null) {
            Log.w(TAG, "User cannot be null");
            return;
        }
        
        Map<String, Object> userProps = user.toMap();
        Log.i(TAG, "Updating user profile");
        
        // Store user properties in preferences
        SharedPreferences.Editor editor = preferences.edit();
        // Each key is stored as user_ plus the original key, the form getUserProfile strips back
        // off; for example, an Integer age of 30 becomes the int user_age.
        for (Map.Entry<String, Object> entry : userProps.entrySet()) {
            String key = "user_" + entry.getKey();
            Object value = entry.getValue();
            
            // Only these five types are persisted. Other values, such as Double or nested maps,
            // are skipped here but still sent in the profile_update event below.
            if (value instanceof String) {
                editor.putString(key, (String) value);
            } else if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                editor.putLong(key, (Long) value);
            } else if (value instanceof Float) {
                editor.putFloat(key, (Float) value);
            } else if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            }
        }
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // the getUserProfile read during the following track call already sees these values.
        editor.apply();

        // Track profile update
        track("profile_update", new EventProperties().putMap(userProps));
    }

    /**
     * Builds the system_attributes object for one event and is called fresh for every event sent.
     */
    private Map<String, Object> getSystemAttributes() {
        Map<String, Object> attributes = new HashMap<>();
        // The server-supplied list decides which attribute names are reported; this method only
        // fills in a value for each name.
        JSONArray systemAttrs = config.getSystemAttributes();
        
        // Stays null until a download succeeds and parses, so in that state events go out with an
        // empty system_attributes object.
        if (systemAttrs == null) {
            Log.e(TAG, "System attributes not loaded from server");
            return attributes;
        }
        
        try {
            for (int i = 0; i < systemAttrs.length(); i++) {
                JSONObject attr = systemAttrs.getJSONObject(i);
                String attrName = attr.getString("attribute_name");
                
                // Skip tracking_id and session_id as they're already included
                if ("tracking_id".equals(attrName) || "session_id".equals(attrName)) {
                    // send writes these two at the top level of the event, so they are not
                    // repeated inside system_attributes.
                    continue;
                }
                
                if ("visitor_id".equals(attrName)) {
                    // Read from preferences because initVisitor stores the visitor ID only there,
                    // not in a field.
                    attributes.put(attrName, preferences.getString(VISITOR_ID_KEY, null));
                } else if ("platform".equals(attrName)) {
                    attributes.put(attrName, "android");
                } else if ("device_manufacturer".equals(attrName)) {
                    attributes.put(attrName, Build.MANUFACTURER);
                } else if ("device_model".equals(attrName)) {
                    attributes.put(attrName, Build.MODEL);
                } else if ("os_version".equals(attrName)) {
                    attributes.put(attrName, Build.VERSION.RELEASE);
                } else if ("api_level".equals(attrName)) {
                    attributes.put(attrName, Build.VERSION.SDK_INT);
                } else if ("app_version".equals(attrName)) {
                    // A missing package entry leaves the value null instead of failing the whole
                    // event.
                    String appVersion = null;
                    try {
                        PackageInfo pInfo = context.getPackageManager()
                            .getPackageInfo(context.getPackageName(), 0);
                        appVersion = pInfo.versionName;
                    } catch (PackageManager.NameNotFoundException e) {
                    }
                    attributes.put(attrName, appVersion);
                } else if ("app_build".equals(attrName)) {
                    String appBuild = null;
                    try {
                        PackageInfo pInfo = context.getPackageManager()
                            .getPackageInfo(context.getPackageName(), 0);
                        // versionCode is turned into a string, so app_build is sent as text while
                        // api_level stays a number.
                        appBuild = String.valueOf(pInfo.versionCode);
                    } catch (PackageManager.NameNotFoundException e) {
                    }
                    attributes.put(attrName, appBuild);
                } else if ("screen_width".equals(attrName)) {
                    // Read fresh from the default display for every event; a null window service
                    // sends a null value.
                    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                    if (wm != null) {
                        DisplayMetrics metrics = new DisplayMetrics();
                        wm.getDefaultDisplay().getMetrics(metrics);
                        attributes.put(attrName, metrics.widthPixels);
                    } else {
                        attributes.put(attrName, null);
                    }
                } else if ("screen_height".equals(attrName)) {
                    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                    if (wm != null) {
                        DisplayMetrics metrics = new DisplayMetrics();
                        wm.getDefaultDisplay().getMetrics(metrics);
                        attributes.put(attrName, metrics.heightPixels);
                    } else {
                        attributes.put(attrName, null);
                    }
                } else if ("network_type".equals(attrName)) {
                    ConnectivityManager cm = (ConnectivityManager) 
                        context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    if (cm != null) {
                        // getActiveNetworkInfo returns null when no network is active, and that is
                        // sent as a null value.
                        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                        if (activeNetwork != null) {
                            attributes.put(attrName, activeNetwork.getTypeName());
                        } else {
                            attributes.put(attrName, null);
                        }
                    } else {
                        attributes.put(attrName, null);
                    }
                } else if ("is_emulator".equals(attrName)) {
                    // Basic emulator detection
                    boolean isEmulator = Build.FINGERPRINT.startsWith("generic")
                        || Build.FINGERPRINT.startsWith("unknown")
                        || Build.MODEL.contains("google_sdk")
                        || Build.MODEL.contains("Emulator")
                        || Build.MODEL.contains("Android SDK built for x86")
                        || Build.MANUFACTURER.contains("Genymotion")
                        || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                        || "google_sdk".equals(Build.PRODUCT);
                    // The value is true as soon as any one of the Build checks above matches.
                    attributes.put(attrName, isEmulator);
                } else if (attrName != null && attrName.startsWith("utm_")) {
                    // Handle UTM parameters
                    if ("utm_source".equals(attrName)) {
                        // Only the five known UTM names map to stored values; any other name
                        // starting with utm_ is reported as null.
                        attributes.put(attrName, preferences.getString(UTM_SOURCE_KEY, null));
                    } else if ("utm_medium".equals(attrName)) {
                        attributes.put(attrName, preferences.getString(UTM_MEDIUM_KEY, null));
                    } else if ("utm_campaign".equals(attrName)) {
                        attributes.put(attrName, preferences.getString(UTM_CAMPAIGN_KEY, null));
                    } else if ("utm_term".equals(attrName)) {
                        attributes.put(attrName, preferences.getString(UTM_TERM_KEY, null));
                    } else if ("utm_content".equals(attrName)) {
                        attributes.put(attrName, preferences.getString(UTM_CONTENT_KEY, null));
                    } else {
                        attributes.put(attrName, null);
                    }
                } else if (attrName != null && attrName.startsWith("add_")) {
                    // Handle custom attributes
                    Map<String, Object> userProfile = getUserProfile();
                    // Matched against profile keys after the user_ prefix is removed. For example,
                    // setUserProperties with key add_plan, stored as user_add_plan, supplies the
                    // value for the add_plan attribute.
                    if (userProfile != null && userProfile.containsKey(attrName)) {
                        attributes.put(attrName, userProfile.get(attrName));
                    } else {
                        attributes.put(attrName, null);
                    }
                } else if ("ip_address".equals(attrName)) {
                    // IP address needs to be detected by backend
                    attributes.put(attrName, "server_side");
                } else if ("timestamp".equals(attrName)) {
                    // This is the time the attributes were gathered, which for a deferred event is
                    // later than the event's own timestamp.
                    attributes.put(attrName, System.currentTimeMillis());
                } else {
                    // For any other system attributes not explicitly handled
                    attributes.put(attrName, null);
                }
            }
        } catch (JSONException e) {
            // A malformed entry ends the loop, so attributes gathered before it are still returned
            // and the entries after it are dropped.
            Log.e(TAG, "Error processing system attributes", e);
        }
        
        return attributes;
    }
    
    /**
     * Get stored UTM parameters.
     */
    private Map<String, Object> getStoredUTMParams() {
        // Reads the same five preference keys that getSystemAttributes reads, with null for any
        // key that was never set.
        Map<String, Object> params = new HashMap<>();
        params.put("utm_source", preferences.getString(UTM_SOURCE_KEY, null));
        params.put("utm_medium", preferences.getString(UTM_MEDIUM_KEY, null));
        params.put("utm_campaign", preferences.getString(UTM_CAMPAIGN_KEY, null));
        params.put("utm_term", preferences.getString(UTM_TERM_KEY, null));
        params.put("utm_content", preferences.getString(UTM_CONTENT_KEY, null));
        return params;
    }
    
    /**
     * Get stored user profile data.
     */
    private Map<String, Object> getUserProfile() {
        Map<String, Object> profile = new HashMap<>();
        // Scans every stored preference in the file, and getSystemAttributes calls this once per
        // add_ attribute on each event.
        Map<String, ?> allPrefs = preferences.getAll();
        
        for (Map.Entry<String, ?> entry : allPrefs.entrySet()) {
            if (entry.getKey().startsWith("user_")) {
                String key = entry.getKey().substring("user_".length());
                profile.put(key, entry.getValue());
            }
        }
        
        return profile;
    }
    
    /**
     * Build an event and queue it for batch sending.
     *
     * @param payload The event payload
     */
    private void send(Map<String, Object> payload) {
        // If system attributes aren't ready yet, delay sending
        if (!attributesLoaded) {
            // The flag is checked before the fetch is submitted, so each event that arrives before
            // the first download completes queues its own fetch task. The tasks run in order on
            // the worker thread, and each then resends its copy.
            Log.i(TAG, "System attributes not loaded yet, queuing event: " + payload.get("event"));
            
            // Create a copy of the payload to avoid reference issues
            final Map<String, Object> eventCopy = new HashMap<>(payload);
            
            // Wait for attributes to be loaded then retry
            fetchAllEventAttributes(() -> {
                // After loading attributes, recursively call send again
                send(eventCopy);
            });
            // Returning here keeps the event from being sent twice. The copy is resent from the
            // completion callback, which passes the flag check by then, because the fetch sets the
            // flag on success, on an HTTP error and on an I/O failure.
            return;
        }
        
        // Format the event for queueing
        Map<String, Object> eventObject = new HashMap<>();
        // The queued object holds event, tracking_id (the API key), session_id, timestamp,
        // system_attributes and, when present, properties.
        eventObject.put("event", payload.get("event"));
        eventObject.put("tracking_id", apiKey);
        eventObject.put("session_id", sessionId);
        eventObject.put("timestamp", payload.containsKey("timestamp") ? 
                payload.get("timestamp") : System.currentTimeMillis());
        
        // Add system attributes
        Map<String, Object> systemAttributes = getSystemAttributes();
        eventObject.put("system_attributes", systemAttributes);
        
        // Add user-provided properties
        if (payload.containsKey("properties") && payload.get("properties") instanceof Map) {
            eventObject.put("properties", payload.get("properties"));
        }
        
        // Convert Map to JSONObject for queue
        try {
            // Nested maps and lists, such as properties and system attributes, are converted
            // recursively so the queue receives JSON types.
            JSONObject jsonEvent = mapToJson(eventObject);
            
            // Queue the event instead of sending immediately
            BatchManager.getInstance().queueEvent(jsonEvent);
            
            Log.d(TAG, "Event queued for batch processing: " + payload.get("event"));
        } catch (JSONException e) {
            Log.e(TAG, "Error converting event to JSON", e);
        }
    }
    
    /**
     * Fetch all event attributes from the server.
     * @param onComplete Callback when attributes are loaded
     */
    private void fetchAllEventAttributes(Runnable onComplete) {
        // Once the attributes are loaded, the callback runs straight away on the caller's thread
        // rather than on the network thread.
        if (attributesLoaded) {
            if (onComplete != null) {
                onComplete.run();
            }
            return;
        }
        
        networkExecutor.execute(() -> {
            HttpURLConnection connection = null;
            try {
                // system attributes
                URL url = new URL(attributesEndpoint + "?tracking_id=" + apiKey + "&attribute_type=system&channel_type=mobile,all");
                // The request asks for system attributes for the mobile and all channel types,
                // keyed by the API key sent as tracking_id.
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Accept", "application/json");
                
                int responseCode = connection.getResponseCode();
                // Any 2xx status counts as success. The body is read line by line and joined
                // without newlines, which the JSON parse does not need.
                if (responseCode >= 200 && responseCode < 300) {
                    BufferedReader br = new BufferedReader(
                            new InputStreamReader(connection.getInputStream(), "utf-8"));
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        response.append(line);
                    }
                    
                    try {
                        JSONObject jsonResponse = new JSONObject(response.toString());
                        JSONArray attributesArray = jsonResponse.getJSONArray("data");
                        Log.d(TAG, "Received " + attributesArray.length() + " system attributes");
                        // Stored on the config so that getSystemAttributes reads this same list
                        // for every later event; only the data array of the response is kept.
                        config.setSystemAttributes(attributesArray);
                    } catch (JSONException e) {
                        Log.e(TAG, "Error parsing system attributes response: " + e.getMessage());
                        Log.e(TAG, "Response was: " + response.toString());
                    }
                    
                    Log.d(TAG, "Attributes loaded successfully");
                    // Set even when parsing failed, so a bad body leaves the list null and events
                    // go out without system attributes instead of waiting.
                    attributesLoaded = true;
                } else {
                    Log.e(TAG, "Error loading attributes: HTTP " + responseCode);
                    attributesLoaded = true; // Set to true anyway to avoid blocking
                }
                
                // Callbacks run on this worker thread, so events deferred through send and init's
                // app_start are built here, not on the caller's thread.
                if (onComplete != null) {
                    onComplete.run();
                }
            } catch (IOException e) {
                Log.e(TAG, "Error loading attributes", e);
                attributesLoaded = true; // Set to true anyway to avoid blocking
                if (onComplete != null) {
                    onComplete.run();
                }
            } finally {
                if (connection != null) {
                    // Runs whether the request succeeded or an IOException was caught above.
                    connection.disconnect();
                }
            }
        });
    }
    
    /**
     * Register for activity lifecycle callbacks to track app lifecycle events.
     */
    private void registerLifecycleCallbacks(Application application) {
        // One anonymous callback object serves every Activity in the app, and the counter below
        // belongs to that object.
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            // Counts activities that have started but not yet stopped; the app counts as being in
            // the foreground while the count is above zero.
            private int activeActivities = 0;
            
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Not tracking creation
            }
            
            @Override
            public void onActivityStarted(Activity activity) {
                // Only the step from 0 to 1 fires app_foreground. Example: A starts (0 to 1,
                // foreground), B starts (1 to 2), A stops (2 to 1), B stops (1 to 0,
                // app_background).
                if (activeActivities == 0) {
                    track("app_foreground");
                }
                activeActivities++;
            }
            
            @Override
            public void onActivityResumed(Activity activity) {
                // Update session activity time
                updateActivity();
                
                // Track screen view if configured
                if (config.shouldTrackScreens()) {
                    // The screen name is the Activity's simple class name, so every resume,
                    // including a return from another Activity, sends a new screen_view.
                    screen(activity.getClass().getSimpleName());
                }
            }
            
            @Override
            public void onActivityPaused(Activity activity) {
                // Not tracking pause
            }
            
            @Override
            public void onActivityStopped(Activity activity) {
                // Decrementing before the check means only the stop that brings the count to zero
                // reports app_background.
                activeActivities--;
                if (activeActivities == 0) {
                    track("app_background");
                }
            }
            
            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                // Not tracking save state
            }
            
            @Override
            public void onActivityDestroyed(Activity activity) {
                // Not tracking destruction
            }
        });
        
        // Register for crashes if enabled
        if (config.isCrashReportingEnabled()) {
            // Keep the previously installed handler so crashes are still forwarded to it
            final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            // Installed only when crash reporting is on and only through this lifecycle path, so
            // it also depends on init receiving the Application.
            Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
                Map<String, Object> crashData = new HashMap<>();
                crashData.put("exception_type", throwable.getClass().getName());
                crashData.put("exception_message", throwable.getMessage());
                crashData.put("thread_name", thread.getName());
                
                // Get stack trace
                StringBuilder stackTrace = new StringBuilder();
                // Frames are appended until the text passes 1000 characters, and then an ellipsis
                // is added. The result can run past 1000 characters by up to one frame plus three.
                for (StackTraceElement element : throwable.getStackTrace()) {
                    stackTrace.append(element.toString()).append("\n");
                    // Limit stack trace size to avoid huge payloads
                    if (stackTrace.length() > 1000) {
                        stackTrace.append("...");
                        break;
                    }
                }
                // The crash goes through the normal trackInternal and send path; if system
                // attributes have not loaded yet, it is handed to the worker thread instead of
                // being queued here.
                crashData.put("stack_trace", stackTrace.toString());
                
                // Track the crash
                trackInternal("app_crash", crashData);
                
                // Forward to the previous handler
                if (defaultHandler != null) {
                    // Forwarding comes after recording, so the previous handler still receives the
                    // crash; when none was installed, the lambda returns after tracking.
                    defaultHandler.uncaughtException(thread, throwable);
                }
            });
        }
    }
    
    /**
     * Store the given UTM parameters and track the update.
     *
     * @param utmParams Map of UTM parameters
     */
    public void setUTMParameters(Map<String, String> utmParams) {
        // A null map is ignored without any log entry or event.
        if (utmParams == null) {
            return;
        }
        
        Log.i(TAG, "Setting UTM parameters");
        
        // Store UTM parameters in preferences
        SharedPreferences.Editor editor = preferences.edit();
        // Only keys present in the map are written, so omitted parameters keep their earlier
        // stored values.
        if (utmParams.containsKey("utm_source"))
            editor.putString(UTM_SOURCE_KEY, utmParams.get("utm_source"));
        if (utmParams.containsKey("utm_medium"))
            editor.putString(UTM_MEDIUM_KEY, utmParams.get("utm_medium"));
        if (utmParams.containsKey("utm_campaign"))
            editor.putString(UTM_CAMPAIGN_KEY, utmParams.get("utm_campaign"));
        if (utmParams.containsKey("utm_term"))
            editor.putString(UTM_TERM_KEY, utmParams.get("utm_term"));
        if (utmParams.containsKey("utm_content"))
            editor.putString(UTM_CONTENT_KEY, utmParams.get("utm_content"));
        // The utm_updated event below carries a copy of the whole map, including any keys outside
        // the five UTM names.
        editor.apply();
        
        // Track UTM update event
        track("utm_updated", new EventProperties().putMap(new HashMap<>(utmParams)));
    }
    
    /**
     * Generate a session ID
     */
    private String generateSessionId() {
        return "sess_" + generateUUID();
    }
    
    /**
     * Generate a UUID
     */
    private String generateUUID() {
        // Removing the four hyphens leaves 32 hex characters; both the visitor and the session IDs
        // use this form after their prefixes.
        return UUID.randomUUID().toString().replace("-", "");
    }
    
    /**
     * Convert a Map to a JSONObject
     */
    private JSONObject mapToJson(Map<String, Object> map) throws JSONException {
        // Values that are not null, a Map or a List are passed to JSONObject.put unchanged.
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            
            if (value == null) {
                json.put(key, JSONObject.NULL);
            } else if (value instanceof Map) {
                // Unchecked cast: any Map found here is treated as having String keys.
                json.put(key, mapToJson((Map<String, Object>) value));
            } else if (value instanceof List) {
                json.put(key, listToJsonArray((List<?>) value));
            } else {
                json.put(key, value);
            }
        }
        return json;
    }
    
    /**
     * Convert a List to a JSONArray
     */
    private JSONArray listToJsonArray(List<?> list) throws JSONException {
        // Mirrors mapToJson for lists, so maps inside lists and lists inside maps convert at any
        // depth.
        JSONArray jsonArray = new JSONArray();
        for (Object item : list) {
            if (item == null) {
                jsonArray.put(JSONObject.NULL);
            } else if (item instanceof Map) {
                jsonArray.put(mapToJson((Map<String, Object>) item));
            } else if (item instanceof List) {
                jsonArray.put(listToJsonArray((List<?>) item));
            } else {
                jsonArray.put(item);
            }
        }
        return jsonArray;
    }

    /**
     * Explicitly flush any queued events immediately.
     */
    public void flush() {
        Log.i(TAG, "Flushing event queue");
        // Delegates entirely to BatchManager; this class holds no event queue of its own.
        BatchManager.getInstance().flushQueue();
    }

    /**
     * Update network connectivity status in the event queue.
     */
    public void updateNetworkStatus() {
        Log.i(TAG, "Updating network status");
        // Called from the network callback below whenever a network becomes available or is lost,
        // and public so apps can also call it directly.
        BatchManager.getInstance().updateNetworkStatus();
    }

    private void registerNetworkCallbacks() {
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                // registerDefaultNetworkCallback needs API 24, so older devices get no automatic
                // network updates and depend on explicit updateNetworkStatus calls.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    cm.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                        @Override
                        public void onAvailable(Network network) {
                            updateNetworkStatus();
                        }

                        @Override
                        public void onLost(Network network) {
                            updateNetworkStatus();
                        }
                    });
                    Log.i(TAG, "Registered network callback for API 24+");
                } else {
                    Log.i(TAG, "Network callbacks not registered for older API versions");
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to register network callbacks", e);
        }
    }

    /**
     * Create a new EventProperties instance for building event properties.
     */
    public static EventProperties createEventProperties() {
        // These static helpers need no init, as they only build new objects and touch no state in
        // the singleton.
        return EventProperties.create();
    }

    /**
     * Create a new User instance for building user properties.
     */
    public static User createUser() {
        return User.create();
    }

    /**
     * Create a new CordConfig builder for configuring the SDK.
     */
    public static CordConfig.Builder createConfig(String apiKey) {
        return new CordConfig.Builder(apiKey);
    }
}
