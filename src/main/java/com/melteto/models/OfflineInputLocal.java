/*
 * Wraps an OfflineInput with local bookkeeping: its offline record id, whether it was loaded from
 * cache, and a first-overview flag. The server record id is not stored here but read from and
 * written to the wrapped input's inputId, and a non-zero id marks the record as an edit.
 */
package com.melteto.models;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class OfflineInputLocal {

    private long offlineRecordId;

    private OfflineInput input;

    private boolean fromCache;

    private boolean firstOverview;

    public OfflineInputLocal() {
    }

    public OfflineInputLocal(OfflineInput offlineInput) {
        this.input = offlineInput;
    }

    /**
     * A fresh wrapper gets a new default input and starts with firstOverview set to true.
     */
    public static OfflineInputLocal newInstance() {
        OfflineInputLocal offlineInputLocal = new OfflineInputLocal();
        offlineInputLocal.setInput(OfflineInput.newInstance());
        offlineInputLocal.setFirstOverview(true);
        return offlineInputLocal;
    }

    public OfflineInput getInput() {
        return input;
    }

    public void setInput(OfflineInput input) {
        this.input = input;
    }

    public long getOfflineRecordId() {
        return offlineRecordId;
    }

    public void setOfflineRecordId(long offlineRecordId) {
        this.offlineRecordId = offlineRecordId;
    }

    public boolean isFromCache() {
        return fromCache;
    }

    public void setFromCache(boolean fromCache) {
        this.fromCache = fromCache;
    }

    @JsonIgnore
    public long getServerRecordId(){
        // Needs input to be set; after the no-argument constructor, this method and isEdit throw
        // NullPointerException until setInput is called.
        return getInput().getInputId();
    }

    public void setServerRecordId(long id) {
        getInput().setInputId(id);
    }

    @JsonIgnore
    public boolean isEdit(){
        // Any non-zero server id counts as editing an existing record; 0 means a new one.
        return getServerRecordId() != 0;
    }

    public boolean isFirstOverview() {
        return firstOverview;
    }

    public void setFirstOverview(boolean firstOverview) {
        this.firstOverview = firstOverview;
    }
}
