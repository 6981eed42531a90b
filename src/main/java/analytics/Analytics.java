package analytics;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's analytics. No analytics service is reached: it keeps the events and user properties
 * it is given.
 */
public class Analytics {
    private static Analytics instance;

    private final List<String> events = new ArrayList<>();
    private final Map<String, String> userProperties = new HashMap<>();

    public static synchronized Analytics getInstance() {
        if (instance == null) {
            instance = new Analytics();
        }
        return instance;
    }

    public synchronized void setUserProperty(String key, String value) {
        userProperties.put(key, value);
    }

    public synchronized void trackEvent(String event) {
        events.add(event);
    }

    public synchronized void logEvent(String event, Bundle params) {
        events.add(event + ":" + params.getString("item_name"));
    }
}
