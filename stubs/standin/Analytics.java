// Stand-in for the attribution/analytics service (the SDK's appsFlyerEvent, Tracker and the
// purchase reporters hand their events to it): it records each event with its values in memory
// and logs it, and sends nothing anywhere.
package standin;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class Analytics {

    /** each event as "name {values as JSON}", oldest first */
    public static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<String>());

    private Analytics() {
    }

    public static void track(String name, Map<String, ?> values) {
        String event = name + " " + new JSONObject(values);
        EVENTS.add(event);
        Log.i("Analytics", event);
    }
}
