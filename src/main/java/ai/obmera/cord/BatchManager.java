package ai.obmera.cord;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that keeps JSON events in memory, mirrors them to SharedPreferences and POSTs them in
 * batches. The timer runs on the main looper and requests run on one background thread.
 */
public class BatchManager {
    private static final String TAG = "BatchManager";
    private static final int DEFAULT_BATCH_SIZE = 10;
    private static final long DEFAULT_BATCH_INTERVAL = 10_000;

    private static BatchManager instance;

    private Context context;
    private SharedPreferences preferences;
    private CordConfig config;
    private List<JSONObject> queue;
    private Handler handler;

    private int batchSize = DEFAULT_BATCH_SIZE;
    private long batchInterval = DEFAULT_BATCH_INTERVAL;
    private int maxQueueSize = 100;
    private String endpoint = null;
    private volatile boolean processingBatch = false;
    private volatile long lastBatchTime = System.currentTimeMillis();
    private String storageKey = "cord_event_queue";
    /**
     * 7 days is 604,800,000 ms, which still fits in an int before widening to long.
     */
    private long maxStorageAge = 7 * 24 * 60 * 60 * 1000; // 7 days in milliseconds

    // For network operations
    private ExecutorService networkExecutor;
    private AtomicBoolean initialized = new AtomicBoolean(false);
    private volatile boolean isOnline = true;

    private BatchManager() {
        // Single calls are synchronized by the list itself. Compound steps (check then remove,
        // subList clear) lock on queue explicitly.
        queue = Collections.synchronizedList(new ArrayList<>());
        handler = new Handler(Looper.getMainLooper());
        // A single thread means at most one request runs at a time, in submission order.
        networkExecutor = Executors.newSingleThreadExecutor();
    }

    public static synchronized BatchManager getInstance() {
        if (instance == null) {
            instance = new BatchManager();
        }
        return instance;
    }

    /**
     * Gets the appropriate base URL for API endpoints based on the environment.
     * For Android development: the cord.devUrl system property, else 10.0.2.2, which maps to
     * localhost on the host machine
     * @return Base URL string
     */
    private String getBaseUrl() {
        // If config is not set, default to production
        if (config == null) {
            return "https://service.example";
        }
        
        // Return different base URLs based on environment
        if (config.getEnvironment() == CordConfig.Environment.DEVELOPMENT) {
            // The cord.devUrl system property, else the Android emulator's 10.0.2.2, which maps
            // to localhost on the host machine
            // Note: For physical devices, you'd need to use your computer's actual IP address
            return System.getProperty("cord.devUrl", "http://10.0.2.2:8001");
        } else {
            return "https://service.example";
        }
    }

    public void init(Context context, CordConfig cordConfig) {
        // Only the first call configures the manager. Later calls are ignored even if they pass a
        // different config.
        if (initialized.getAndSet(true)) {
            Log.w(TAG, "BatchManager already initialized");
            return;
        }
        
        // Keeps the application context so no Activity is held for the singleton's lifetime.
        this.context = context.getApplicationContext();
        this.preferences = context.getSharedPreferences("cord_batch_manager", Context.MODE_PRIVATE);
        this.config = cordConfig;

        // Update configuration values from CordConfig
        if (cordConfig != null) {
            this.batchSize = cordConfig.getBatchSize();
            this.batchInterval = cordConfig.getBatchInterval();
            this.maxQueueSize = cordConfig.getMaxQueueSize();
            this.storageKey = cordConfig.getStorageKey();
            this.maxStorageAge = cordConfig.getMaxStorageAge();
            // Update endpoint based on environment
            String baseUrl = getBaseUrl();
            // The endpoint is only set when a config is given. Without one it stays null, and
            // sendBatch puts every batch back into the queue.
            this.endpoint = baseUrl + "/trackgrowth/batch-events";
        }

        Log.i(TAG, "Initialized with config: batchSize=" + this.batchSize + 
              ", batchInterval=" + this.batchInterval + 
              ", maxQueueSize=" + this.maxQueueSize +
              ", endpoint=" + this.endpoint);

        // Load any queued events from storage
        loadEventsFromStorage();

        // Start the batch processing timer
        startBatchTimer();

        // Check network status
        updateNetworkStatus();
        Log.i(TAG, "Initial network status: " + (isOnline ? "Online" : "Offline"));
    }

    /**
     * Updates the network connectivity status
     */
    public void updateNetworkStatus() {
        ConnectivityManager connectivityManager = (ConnectivityManager)
            context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        
        boolean wasOnline = isOnline;
        // Having no active network counts as offline.
        isOnline = networkInfo != null && networkInfo.isConnected();
        
        // If we're back online and have events in the queue, trigger batch processing
        if (!wasOnline && isOnline && !queue.isEmpty()) {
            Log.i(TAG, "Back online with " + queue.size() + " events in queue. Processing batch.");
            processBatch();
        }
    }

    /**
     * Saves the current event queue to persistent storage (SharedPreferences)
     */
    private void saveEventsToStorage() {
        try {
            long now = System.currentTimeMillis();
            List<JSONObject> eventsToStore = new ArrayList<>();

            // Ensure all events have a storage timestamp
            synchronized (queue) {
                for (JSONObject event : queue) {
                    try {
                        // The stamp is set once, so an event's age counts from its first save, not
                        // its latest.
                        if (!event.has("_storedAt")) {
                            event.put("_storedAt", now);
                        }
                        eventsToStore.add(event);
                    } catch (JSONException e) {
                        Log.e(TAG, "Error adding timestamp to event", e);
                    }
                }
            }

            // Limit the number of events stored to maxQueueSize
            if (eventsToStore.size() > maxQueueSize) {
                // Keeps the newest entries. For example, 120 events with a max of 100 keeps
                // indices 20 to 119.
                eventsToStore = eventsToStore.subList(eventsToStore.size() - maxQueueSize, eventsToStore.size());
                Log.i(TAG, "Limiting stored events to " + maxQueueSize);
            }

            JSONArray jsonArray = new JSONArray();
            for (JSONObject event : eventsToStore) {
                jsonArray.put(event);
            }

            preferences.edit()
                    .putString(storageKey, jsonArray.toString())
                    .apply();
            
            Log.i(TAG, "Saved " + eventsToStore.size() + " events to SharedPreferences");
        } catch (Exception e) {
            Log.e(TAG, "Failed to save events to SharedPreferences", e);
        }
    }

    /**
     * Loads events from persistent storage back into the queue
     * Also removes expired events from storage
     */
    private void loadEventsFromStorage() {
        try {
            String storedEvents = preferences.getString(storageKey, null);
            
            if (storedEvents != null) {
                JSONArray jsonArray = new JSONArray(storedEvents);
                long now = System.currentTimeMillis();
                List<JSONObject> validEvents = new ArrayList<>();

                // Filter out events older than maxStorageAge
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject event = jsonArray.getJSONObject(i);
                    // Events without _storedAt are dropped on load. An age exactly equal to
                    // maxStorageAge also counts as expired.
                    if (event.has("_storedAt")) {
                        long storedAt = event.getLong("_storedAt");
                        if (now - storedAt < maxStorageAge) {
                            validEvents.add(event);
                        }
                    }
                }

                if (!validEvents.isEmpty()) {
                    // Limit to maxQueueSize
                    List<JSONObject> eventsToLoad = validEvents.size() > maxQueueSize
                            ? validEvents.subList(validEvents.size() - maxQueueSize, validEvents.size())
                            : validEvents;

                    synchronized (queue) {
                        queue.addAll(eventsToLoad);
                        if (queue.size() > maxQueueSize) {
                            // Trims from the front, so the oldest events go first.
                            queue.subList(0, queue.size() - maxQueueSize).clear();
                        }
                    }
                    
                    Log.i(TAG, "Loaded " + eventsToLoad.size() + " events from SharedPreferences");
                    
                    // Storage is rewritten so it matches what was kept after trimming.
                    if (eventsToLoad.size() < validEvents.size()) {
                        saveEventsToStorage();
                        Log.i(TAG, "Limited loaded events to " + maxQueueSize + ", updated storage");
                    }
                }

                // Expired entries are removed from storage by rewriting it from the current queue.
                if (jsonArray.length() > validEvents.size()) {
                    saveEventsToStorage();
                    Log.i(TAG, "Removed " + (jsonArray.length() - validEvents.size()) + " expired events from storage");
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to load events from SharedPreferences", e);
        }
    }

    public boolean queueEvent(JSONObject eventData) {
        try {
            // Add timestamp and other metadata
            eventData.put("_queuedAt", System.currentTimeMillis());
            // This changes the caller's object, which is then kept in the queue. Any earlier
            // _storedAt is replaced.
            eventData.put("_storedAt", System.currentTimeMillis());

            synchronized (queue) {
                // Check if queue is already at max size
                if (queue.size() >= maxQueueSize) {
                    Log.w(TAG, "Queue full (" + queue.size() + " events). Dropping oldest event.");
                    queue.remove(0); // Remove oldest event
                }
                
                queue.add(eventData);
            }
            
            Log.i(TAG, "Event queued. Queue size: " + queue.size());

            // Save to persistent storage
            saveEventsToStorage();

            // Check if we should process the batch immediately
            if (queue.size() >= batchSize && isOnline) {
                processBatch();
            }

            return true;
        } catch (JSONException e) {
            Log.e(TAG, "Error queueing event", e);
            return false;
        }
    }

    private void startBatchTimer() {
        // Polls every second for the life of the process. The interval counts from lastBatchTime,
        // which is set when a batch starts.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                long now = System.currentTimeMillis();
                long timeElapsed = now - lastBatchTime;
                
                if (!queue.isEmpty() && timeElapsed >= batchInterval && isOnline) {
                    Log.i(TAG, "Batch interval reached (" + timeElapsed + "ms). Processing batch.");
                    processBatch();
                }

                handler.postDelayed(this, 1000); // Check every second
            }
        }, 1000);
    }

    private synchronized void processBatch() {
        // Only one batch is in flight at a time: callers on any thread check and set the flag under
        // this lock. The flag is cleared on the network thread after success or failure.
        if (processingBatch || queue.isEmpty() || !isOnline) {
            if (!isOnline) {
                Log.i(TAG, "Not processing batch - device is offline");
            }
            return;
        }

        processingBatch = true;
        // Set at the start of an attempt, so the timer waits a full interval after any send.
        lastBatchTime = System.currentTimeMillis();

        List<JSONObject> batchEvents;
        synchronized (queue) {
            // Takes the oldest events, up to batchSize. For example, batchSize 10 with 4 queued
            // sends 4.
            int actualBatchSize = Math.min(batchSize, queue.size());
            batchEvents = new ArrayList<>(queue.subList(0, actualBatchSize));
            queue.subList(0, actualBatchSize).clear();
        }

        Log.i(TAG, "Processing batch of " + batchEvents.size() + " events");
        sendBatch(batchEvents);
    }

    private void sendBatch(List<JSONObject> batch) {
        if (batch.isEmpty()) {
            return;
        }

        if (endpoint == null || endpoint.isEmpty()) {
            Log.e(TAG, "No endpoint configured for batch sending");
            // Return events to queue
            synchronized (queue) {
                // Put back at the front to keep the original order.
                queue.addAll(0, batch);
            }
            saveEventsToStorage();
            processingBatch = false;
            return;
        }

        Log.i(TAG, "Sending batch of " + batch.size() + " events to " + endpoint);

        // Execute network operation on a background thread
        networkExecutor.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                
                try {
                    // Runs on the network thread. The batch was already removed from the queue, so
                    // new events can be queued meanwhile.
                    URL url = new URL(endpoint);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setRequestProperty("Accept", "application/json");
                    connection.setDoOutput(true);
                    connection.setConnectTimeout(15000); // 15 seconds
                    connection.setReadTimeout(15000);    // 15 seconds
                    
                    // Prepare the batch data
                    JSONArray jsonBatch = new JSONArray();
                    for (JSONObject event : batch) {
                        jsonBatch.put(event);
                    }
                    
                    // Send the data
                    String jsonPayload = jsonBatch.toString();
                    try (OutputStream os = connection.getOutputStream()) {
                        byte[] input = jsonPayload.getBytes("utf-8");
                        os.write(input, 0, input.length);
                    }
                    
                    // Check response
                    int responseCode = connection.getResponseCode();
                    
                    // Only 2xx counts as delivered. Any other code is treated like an I/O error
                    // and the batch is requeued.
                    if (responseCode >= 200 && responseCode < 300) {
                        // Success
                        Log.i(TAG, "Batch sent successfully: HTTP " + responseCode);
                        processingBatch = false;
                        
                        // Update stored events
                        saveEventsToStorage();
                        
                        // Check if we have more events to process
                        if (queue.size() >= batchSize) {
                            // Posted to the main thread so processBatch runs there, as it does
                            // from the timer. Only a full batch is sent right away; a smaller
                            // remainder waits for the timer.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    processBatch();
                                }
                            });
                        }
                    } else {
                        // Handle error response
                        Log.e(TAG, "Error sending batch: HTTP " + responseCode);
                        handleSendError(batch);
                    }
                } catch (IOException e) {
                    Log.e(TAG, "Error sending batch", e);
                    handleSendError(batch);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        });
    }
    
    /**
     * Handles errors during batch send
     * @param failedBatch The batch that failed to send
     */
    private void handleSendError(List<JSONObject> failedBatch) {
        // Add the failed batch back to the queue
        synchronized (queue) {
            // The failed events go back ahead of newer ones. If this overflows, the trim drops the
            // oldest first, which may include events from this batch.
            queue.addAll(0, failedBatch);
            
            // Cap queue size if needed
            if (queue.size() > maxQueueSize) {
                int overflow = queue.size() - maxQueueSize;
                queue.subList(0, overflow).clear();
                Log.w(TAG, "Queue overflow. Dropped " + overflow + " oldest events.");
            }
        }
        
        // Save updated queue to storage
        saveEventsToStorage();
        
        // Reset processing flag
        processingBatch = false;
        
        // Check network status
        updateNetworkStatus();
    }

    public void flushQueue() {
        if (queue.isEmpty()) {
            Log.i(TAG, "Queue empty, nothing to flush");
            return;
        }
        
        if (!isOnline) {
            Log.i(TAG, "Cannot flush queue - device is offline");
            return;
        }
        
        Log.i(TAG, "Flushing queue of " + queue.size() + " events");
        // Sends a single batch of at most batchSize. Further batches follow only while full
        // batches remain after each success.
        processBatch();
    }

    /**
     * Returns the current number of events in the queue
     * @return Number of events in queue
     */
    public int getQueueSize() {
        return queue.size();
    }
    
    /**
     * Returns whether the device is currently online
     * @return true if online, false otherwise
     */
    public boolean isOnline() {
        return isOnline;
    }
}
