package com.norvino;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

/**
 * Access to stored events. Rows come back oldest first, so uploads keep logging order.
 */
@Dao
public interface AnalyticsEventDao {
    @Insert
    void insertEvent(AnalyticsEventEntity event);

    @Query("SELECT COUNT(*) FROM analytics_events")
    int getEventCount();

    @Query("SELECT * FROM analytics_events ORDER BY id")
    List<AnalyticsEventEntity> getAllEvents();

    /**
     * Deletes by primary key; rows already gone are skipped.
     */
    @Delete
    void deleteEvents(List<AnalyticsEventEntity> events);
}
