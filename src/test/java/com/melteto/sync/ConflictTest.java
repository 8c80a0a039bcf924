/*
 * Robolectric tests of sync conflicts against the stub back end through Session. editedOnBothSides
 * syncs a new record, edits one field on the server as a second user, renames the record locally
 * and syncs again. An edit of the same field leaves one conflict, which MergeListActivity resolves
 * field by field and the next sync pushes to the server. An edit of different fields merges with
 * no conflict. row lays out the merge list so its child views exist.
 */
package com.melteto.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.melteto.R;
import com.melteto.activities.conflict_resolution.MergeListActivity;
import com.melteto.activities.outbreak.OutbreakListActivity;
import com.melteto.lists.Session;
import com.melteto.models.OutbreakLocal;
import com.melteto.provider.dao.OutbreakProviderDao;
import com.melteto.utils.LoginUtils;
import com.melteto.utils.SyncUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class ConflictTest {

    /**
     * A RecyclerView has no children until it is measured and laid out, so this uses a fixed 480
     * by 4000 box. The position is a child index among the laid-out views.
     */
    static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.getChildAt(position);
    }

    /** A synced record, then edited here and on the server; the sync after that. */
    static long editedOnBothSides(String patientId, String serverKey, Object serverValue, String localName) throws Exception {
        // The order matters: the first sync gives the record its server id, the server edit has to
        // land before the second sync, and the local rename must be saved before that sync so both
        // sides have changed.
        Session.login("team_user");
        Session.newPatient("Halima", patientId, 1, 3600_000L);
        Session.sync();
        long id = Session.find(patientId).getOutbreakSync().getOutbreakId();
        Session.serverEdit("team_user2", id, serverKey, serverValue);
        OutbreakLocal local = new OutbreakProviderDao(Session.context()).getOutbreakById(id);
        local.getOutbreak().setName(localName);
        Session.save(local);
        Session.sync();
        return id;
    }

    @Test
    public void bothSidesEditingTheNameIsAConflictResolvedFieldByField() throws Exception {
        // The random suffix keeps this patient id distinct from ids made by other runs or tests.
        String patientId = "C-" + UUID.randomUUID().toString().substring(0, 8);
        long id = editedOnBothSides(patientId, "name", "Halima Server", "Halima Local");
        assertEquals(1, SyncUtils.getConflictsCount());

        MergeListActivity merge = Robolectric.buildActivity(MergeListActivity.class).setup().get();
        RecyclerView list = merge.findViewById(R.id.l_conflict_list);
        // Clicking the conflict's row shows its fields in the same list, with the name row first.
        // That row's server text must carry the server's name.
        row(list, 1).performClick();
        View nameRow = row(list, 0);
        assertTrue(((android.widget.TextView) nameRow.findViewById(R.id.server_text)).getText().toString().contains("Halima Server"));
        // Choosing the local value settles the only conflict, and the screen returns to the
        // outbreak list.
        nameRow.findViewById(R.id.local_radio).performClick();

        assertEquals(0, SyncUtils.getConflictsCount());
        assertEquals(OutbreakListActivity.class.getName(),
                Shadows.shadowOf(merge).getNextStartedActivity().getComponent().getClassName());
        // The next sync sends the chosen value. Reading the record back from the server proves the
        // local name won there.
        Session.sync();
        JSONObject server = new JSONObject(Session.http("GET", "https://health-sync.example/reports/outbreak/" + id,
                LoginUtils.loggedInUser.getAuthToken(), null));
        assertEquals("Halima Local", server.getString("name"));
    }

    @Test
    public void editsOfDifferentFieldsMergeWithoutAConflict() throws Exception {
        String patientId = "M-" + UUID.randomUUID().toString().substring(0, 8);
        // The server changes the phone while the local side changes the name, so each side keeps
        // its own field.
        editedOnBothSides(patientId, "phone", "0123456789", "Halima Local");
        assertEquals(0, SyncUtils.getConflictsCount());
        OutbreakLocal merged = Session.find(patientId);
        assertNotNull(merged);
        assertEquals("Halima Local", merged.getOutbreak().getName());
        assertEquals("0123456789", merged.getOutbreak().getPhone());
        assertFalse(merged.getOutbreakSync().isConflictStatus());
        // The merged record is not flagged as a conflict and ends with sync status 2.
        assertEquals(2, merged.getOutbreakSync().getSyncStatus());
    }
}
