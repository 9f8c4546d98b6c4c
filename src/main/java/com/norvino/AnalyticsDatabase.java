package com.norvino;

import androidx.room.Database;
import androidx.room.RoomDatabase;

/**
 * Room database behind AnalyticsManager ("analytics.db"), holding the events not yet uploaded.
 */
@Database(entities = {AnalyticsEventEntity.class}, version = 1, exportSchema = false)
public abstract class AnalyticsDatabase extends RoomDatabase {
    public abstract AnalyticsEventDao analyticsEventDao();
}
