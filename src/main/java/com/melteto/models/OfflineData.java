/*
 * Wraps one record for offline storage and sync, keeping its payload both as a typed object and as
 * a JSON string and converting between them with Jackson. setObject serializes at once into json,
 * while getObject deserializes json only on first use, through deSerializeClass, and caches the
 * result in obj. The copy constructor carries over the stored metadata and json but not the cached
 * object, so the payload is rebuilt from json with the class given there. The push state is kept
 * as an int flag behind both int and boolean accessors.
 */
package com.melteto.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * When Jackson reads this class, JSON properties with no matching field are skipped instead of
 * failing the read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OfflineData <T>{

    private long id;

    /**
     * Only the value 1 counts as completed in isPushCompleted; any other number reads as not
     * completed.
     */
    private int pushCompleted;

    private int ignore;

    private String json;

    private long pushRecordId;

    private long serverRecordId;

    private String username;

    private String type;

    private T obj;

    /**
     * Must be set before getObject can rebuild obj from json; while it is null, getObject returns
     * only what was cached.
     */
    private Class<?> deSerializeClass;

    public OfflineData() {

    }

    public OfflineData(T obj, Class<?> deSerializeClass) {
        this.deSerializeClass = deSerializeClass;
        // Goes through setObject so json is filled from obj straight away.
        setObject(obj);
    }

    /**
     * obj is left null here, so the first getObject call deserializes the copied json into
     * deSerializeClass.
     */
    public OfflineData(OfflineData offlineData, Class<?> deSerializeClass) {
        this.deSerializeClass = deSerializeClass;
        this.id = offlineData.getId();
        this.json = offlineData.getJson();
        this.pushRecordId = offlineData.getPushRecordId();
        this.serverRecordId = offlineData.getServerRecordId();
        this.pushCompleted = offlineData.getPushCompleted();
        this.ignore = offlineData.getIgnore();
        this.username = offlineData.getUsername();
        this.type = offlineData.getType();
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }


    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public long getPushRecordId() {
        return pushRecordId;
    }

    public void setPushRecordId(long pushRecordId) {
        this.pushRecordId = pushRecordId;
    }

    public long getServerRecordId() {
        return serverRecordId;
    }

    public void setServerRecordId(long serverRecordId) {
        this.serverRecordId = serverRecordId;
    }

    public int getPushCompleted() {
        return pushCompleted;
    }

    public void setPushCompleted(int pushCompleted) {
        this.pushCompleted = pushCompleted;
    }

    public int getIgnore() {
        return ignore;
    }

    public void setIgnore(int ignore) {
        this.ignore = ignore;
    }

    public boolean isPushCompleted() {
        return pushCompleted == 1;
    }

    /**
     * Maps true to 1 and false to 0, matching the int form that isPushCompleted reads.
     */
    public void setPushCompleted(boolean pushCompleted) {

        if (pushCompleted) {
            this.pushCompleted = 1;
        } else {
            this.pushCompleted = 0;
        }
    }

    public T getObject() {

        // Deserializes only when nothing is cached, a target class is known and json exists; in
        // any other case, it returns obj as it stands, possibly null.
        if (obj == null && deSerializeClass != null && json != null) {
            ObjectMapper mapper = new ObjectMapper();
            try {
                // The cast to T is unchecked, so a class that does not match T fails only where
                // the caller uses the result.
                obj = (T) mapper.readValue(getJson(), deSerializeClass);
            } catch (IOException e) {
                // On a parse error the trace is printed and obj stays null, so the next call tries
                // the parse again.
                e.printStackTrace();
            }
        }
        return obj;
    }

    public void setObject(T obj) {
        this.obj = obj;

        // A null object leaves json untouched, so clearing obj does not clear the stored JSON.
        if (obj != null) {
            ObjectMapper mapper = new ObjectMapper();
            try {
                setJson(mapper.writeValueAsString(obj));
            } catch (JsonProcessingException e) {
                // If serialization fails, json keeps its previous value while obj already holds
                // the new object.
                e.printStackTrace();
            }
        }
    }

    public Class<?> getDeSerializeClass() {
        return deSerializeClass;
    }

    public void setDeSerializeClass(Class<?> deSerializeClass) {
        this.deSerializeClass = deSerializeClass;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
