/*
 * Holds one event as Room maps it to the analytics_events table. Each plain field becomes a column
 * of the same name, and Room reaches the private fields through the getter and setter pairs. The
 * same object is handed to AnalyticsManager for upload, so any field added here also changes both
 * the table schema and the uploaded element.
 */
package com.norvino;

import androidx.room.Entity;
import androidx.room.PrimaryKey;
import androidx.room.TypeConverters;

import java.util.Map;

/**
 * One logged event: a row of the analytics_events table and, through Gson, one element of the
 * "events" array that AnalyticsManager uploads. eventData is kept as JSON text by MapConverter.
 */
@Entity(tableName = "analytics_events")
@TypeConverters(MapConverter.class)
public class AnalyticsEventEntity {
    /**
     * An id of 0 on a new object lets Room assign the next row id on insert, which is why ordering
     * by id gives logging order. deleteEvents matches rows by this key, so it must be given
     * entities read back from the database, not freshly built ones.
     */
    @PrimaryKey(autoGenerate = true)
    private long id;
    private String correlationId;
    private String eventName;
    /**
     * This is kept as text. Upload order follows id, not this value.
     */
    private String eventTime;
    private String deviceId;
    private String deviceModel;
    private String osVersion;
    private String appVersion;
    private String platform;
    private String loginId;
    private String formKey;
    /**
     * This holds the text of an AnalyticsEventStatus, as returned by getValue, for example
     * "InProgress".
     */
    private String eventStatus;
    /**
     * The whole map is stored in a single column as JSON text through MapConverter, not in a
     * separate table.
     */
    private Map<String, String> eventData;

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public String getCorrelationId() { return correlationId; }
    public void setCorrelationId(String correlationId) { this.correlationId = correlationId; }
    public String getEventName() { return eventName; }
    public void setEventName(String eventName) { this.eventName = eventName; }
    public String getEventTime() { return eventTime; }
    public void setEventTime(String eventTime) { this.eventTime = eventTime; }
    public String getDeviceId() { return deviceId; }
    public void setDeviceId(String deviceId) { this.deviceId = deviceId; }
    public String getDeviceModel() { return deviceModel; }
    public void setDeviceModel(String deviceModel) { this.deviceModel = deviceModel; }
    public String getOsVersion() { return osVersion; }
    public void setOsVersion(String osVersion) { this.osVersion = osVersion; }
    public String getAppVersion() { return appVersion; }
    public void setAppVersion(String appVersion) { this.appVersion = appVersion; }
    public String getPlatform() { return platform; }
    public void setPlatform(String platform) { this.platform = platform; }
    public String getLoginId() { return loginId; }
    public void setLoginId(String loginId) { this.loginId = loginId; }
    public String getFormKey() { return formKey; }
    public void setFormKey(String formKey) { this.formKey = formKey; }
    public String getEventStatus() { return eventStatus; }
    public void setEventStatus(String eventStatus) { this.eventStatus = eventStatus; }
    public Map<String, String> getEventData() { return eventData; }
    public void setEventData(Map<String, String> eventData) { this.eventData = eventData; }
}
