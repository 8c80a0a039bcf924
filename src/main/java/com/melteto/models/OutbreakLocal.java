/*
 * Wraps an Outbreak with local bookkeeping: an offline record id, a first-overview flag and an
 * optional OutbreakSync, with the server id delegated to the outbreak's outbreakId.
 * handlePushedRecords and populateOutbreakSync merge data coming back from the server into the
 * local outbreak.
 */
package com.melteto.models;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

public class OutbreakLocal {

    private long offlineRecordId;

    private Outbreak outbreak;

    private boolean firstOverview;

    private OutbreakSync outbreakSync;

    public OutbreakLocal() {
    }

    public OutbreakLocal(Outbreak outbreak) {
        this.outbreak = outbreak;
    }

    public static OutbreakLocal newInstance() {
        OutbreakLocal outbreakLocal = new OutbreakLocal();
        outbreakLocal.setOutbreak(Outbreak.newInstance());
        outbreakLocal.setFirstOverview(true);
        return outbreakLocal;
    }

    public Outbreak getOutbreak() {
        return outbreak;
    }

    public void setOutbreak(Outbreak outbreak) {
        this.outbreak = outbreak;
    }

    public long getOfflineRecordId() {
        return offlineRecordId;
    }

    public void setOfflineRecordId(long offlineRecordId) {
        this.offlineRecordId = offlineRecordId;
    }

    @JsonIgnore
    public long getServerRecordId(){
        // Needs outbreak to be set; a non-zero id makes isEdit true.
        return getOutbreak().getOutbreakId();
    }

    public void setServerRecordId(long id) {
        getOutbreak().setOutbreakId(id);
    }

    @JsonIgnore
    public boolean isEdit(){
        return getServerRecordId() != 0;
    }

    public boolean isFirstOverview() {
        return firstOverview;
    }

    public void setFirstOverview(boolean firstOverview) {
        this.firstOverview = firstOverview;
    }

    // Keeps the given reassessments and appends the local ones that are still pending a push
    public void handlePushedRecords(Outbreak serverOutbreak) {

        // The server list comes first, followed by local entries in their own order; for example,
        // server [A, B] with local [C pending, D pushed] gives [A, B, C].
        List<Reassessment> reassessments = new ArrayList<>();

        // Both reassessment lists must be non-null, since addAll and the loop would throw on null.
        reassessments.addAll(serverOutbreak.getReassessment());

        for(Reassessment reassessment : getOutbreak().getReassessment()){

            if(reassessment.isPushPending()){
                reassessments.add(reassessment);
            }
        }

        // Replaces the list on the current local outbreak, so local entries that are not pending
        // are dropped.
        getOutbreak().setReassessment(reassessments);


    }

    public void populateOutbreakSync(OutbreakSync outbreakSync){
        // The sync is stored even when null; the outbreak changes only when the sync carries one.
        this.outbreakSync = outbreakSync;
        if(outbreakSync != null){
            Outbreak serverOutbreak = outbreakSync.getLocalOutbreak();
            if(serverOutbreak != null){
                setOutbreak(serverOutbreak);
                // The offline record id is set to the new outbreak's id, tying the local record to
                // that outbreak.
                setOfflineRecordId(serverOutbreak.getOutbreakId());
            }
        }

    }

    public OutbreakSync getOutbreakSync() {
        return outbreakSync;
    }

    public void setOutbreakSync(OutbreakSync outbreakSync) {
        this.outbreakSync = outbreakSync;
    }

}
