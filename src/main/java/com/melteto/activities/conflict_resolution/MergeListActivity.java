/*
 * Shows two adapters in turn on one RecyclerView: the conflict list, then the field resolver for a
 * tapped record. currentSync is null while the list is shown and is set while a record is being
 * resolved; onBackPressed relies on that. A tap builds an OutbreakMerger from the local, server
 * and old server copies. A record that merges without field conflicts is stored at once; otherwise
 * one ConflictResolver per conflicting Merger is shown. Each stored record lowers the conflict
 * count and rebuilds the list. When the list is empty, the count is reset and the outbreak list
 * opens.
 */
package com.melteto.activities.conflict_resolution;

import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melteto.R;
import com.melteto.activities.SecureActivity;
import com.melteto.activities.outbreak.OutbreakListActivity;
import com.melteto.adapters.OutbreakMergeAdapter;
import com.melteto.adapters.OutbreakResolverAdapter;
import com.melteto.models.Outbreak;
import com.melteto.models.OutbreakSync;
import com.melteto.models.conflict_resolution.ConflictResolver;
import com.melteto.models.conflict_resolution.Merger;
import com.melteto.models.conflict_resolution.OutbreakMerger;
import com.melteto.provider.OutbreakItemsContract;
import com.melteto.provider.dao.OutbreakProviderDao;
import com.melteto.utils.JacksonUtils;
import com.melteto.utils.LoginUtils;
import com.melteto.utils.SyncUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Lists the records left in conflict by a sync, the user's own edits first. A tapped record is
 * shown field by field; once every field has a side, the merged record is stored for the next sync.
 */
public class MergeListActivity extends SecureActivity implements OutbreakMergeAdapter.OnInteractionListener,
        OutbreakResolverAdapter.OnInteractionListener {

    private static final Logger logger = Logger.getLogger("MergeListActivity");

    private RecyclerView conflictList;
    private OutbreakProviderDao outbreakProviderDao;
    private OutbreakSync currentSync;
    private OutbreakMerger outbreakMerger;
    private List<ConflictResolver> resolvers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.l_activity_merge_list);
        setTitle(R.string.l_title_merge_list);
        // With a rejected login nothing is bound and showConflicts never runs.
        if (loginRejected)
            return;
        conflictList = findViewById(R.id.l_conflict_list);
        conflictList.setLayoutManager(new LinearLayoutManager(this));
        outbreakProviderDao = new OutbreakProviderDao(this);
        showConflicts();
    }

    private void showConflicts() {
        // Clearing currentSync marks the list as showing, which sends the next back press to the
        // outbreak list.
        currentSync = null;
        List<OutbreakSync> myConflicts = new ArrayList<>();
        List<OutbreakSync> othersConflicts = new ArrayList<>();
        for (OutbreakSync sync : outbreakProviderDao.getOutbreakWithConflicts(LoginUtils.loggedInUser)) {
            // A record whose modifiedBy is null or differs from the logged-in username goes to the
            // others' group.
            if (LoginUtils.loggedInUser.getUsername().equals(sync.getModifiedBy()))
                myConflicts.add(sync);
            else
                othersConflicts.add(sync);
        }
        if (myConflicts.isEmpty() && othersConflicts.isEmpty()) {
            SyncUtils.resetConflictsCount();
            openList();
            return;
        }
        conflictList.setAdapter(new OutbreakMergeAdapter(this, myConflicts, othersConflicts, this));
    }

    @Override
    public void onConflictItemClick(OutbreakSync sync) {
        currentSync = sync;
        try {
            // A failing copy is logged and the tap is ignored; the list stays on screen.
            outbreakMerger = new OutbreakMerger(sync.getLocalOutbreak(), sync.getServerOutbreak(), sync.getOldServerOutbreak());
        } catch (IllegalStateException e) {
            logger.log(Level.SEVERE, "Error copying the local record", e);
            return;
        }
        if (outbreakMerger.merge()) {
            storeResolved();
            return;
        }
        resolvers = new ArrayList<>();
        for (Merger merger : outbreakMerger.getConflicts()) {
            resolvers.add(new ConflictResolver(merger));
        }
        conflictList.setAdapter(new OutbreakResolverAdapter(this, resolvers, outbreakMerger, this));
    }

    /**
     * A false status does nothing, so the resolver stays on screen until every field has a valid
     * choice.
     */
    @Override
    public void updateResolveStatus(boolean isValid) {
        if (isValid) {
            outbreakMerger.resolveConflicts(resolvers);
            storeResolved();
        }
    }

    /**
     * The conflict row becomes the merged local version, waiting for sync; the server copy it was
     * merged with is the base of any later merge.
     */
    private void storeResolved() {
        Outbreak merged = outbreakMerger.getMergedBreak();
        try {
            // A serialization failure returns before any column changes or any count is lowered;
            // currentSync stays set.
            currentSync.setDecryptedLocalJson(JacksonUtils.getMapper().writeValueAsString(merged));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error storing the resolved record", e);
            return;
        }
        currentSync.setDecryptedOldServerJson(currentSync.getDecryptedServerJson());
        // The local version takes the merged record's server version, and the name, patient id and
        // scan columns are refreshed from the merged record too.
        currentSync.setLocalVersion(merged.getServerVersion());
        OutbreakSync.populateOutbreak(merged, currentSync);
        currentSync.setName(merged.getName());
        currentSync.setPatientId(merged.getPatientId());
        currentSync.setScan(merged.getScan());
        currentSync.setSyncStatus(2);
        currentSync.setConflictStatus(false);
        // The row is updated by appending its id to the internal content URI.
        getContentResolver().update(OutbreakItemsContract.Outbreak.INTERNAL_CONTENT_URI.buildUpon()
                .appendPath(currentSync.getId() + "").build(), currentSync.toContentValues(), null, null);
        // Lowers the count by one per stored record. showConflicts then re-reads the rows, and
        // leaves the screen if none are left.
        SyncUtils.decrementConflicts(1);
        showConflicts();
    }

    private void openList() {
        Intent intent = new Intent(this, OutbreakListActivity.class);
        // The extra and CLEAR_TOP reuse an existing outbreak list below this screen, and finish
        // removes this screen.
        intent.putExtra("FLAG_SKIP_CONFLICTS", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        if (currentSync != null)
            showConflicts();
        else
            openList();
    }
}
