/*
 * Event object that carries one TrackerUpdate to subscribers through its public data field.
 */
package au.com.bralenor.olo.android.app.event;

import au.com.bralenor.olo.android.app.TrackerUpdate;

public class TrackerUpdateEvent {

    public TrackerUpdate data;

    public TrackerUpdateEvent(TrackerUpdate data){
        this.data = data;
    }
}
