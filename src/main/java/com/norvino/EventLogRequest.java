/*
 * Upload body; Gson, set as the Retrofit converter, writes it as a JSON object with an "events"
 * array.
 */
package com.norvino;

import java.io.Serializable;
import java.util.List;

public class EventLogRequest implements Serializable {
    private List<AnalyticsEventEntity> events;

    public List<AnalyticsEventEntity> getEvents() {
        return events;
    }

    public void setEvents(List<AnalyticsEventEntity> eventList) {
        this.events = eventList;
    }
}
