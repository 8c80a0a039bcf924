/*
 * Robolectric tests of local saving and of the daily cleanup, which read results back through the
 * OutbreakItemsContract provider. One test creates and edits patients and checks the stored sync
 * row. The other syncs in a record dated 300 days back and adds a fresh one; it then runs
 * AlarmReceiver directly and expects only the old row to be gone.
 */
package com.melteto.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;

import com.melteto.lists.Session;
import com.melteto.models.Outbreak;
import com.melteto.models.OutbreakLocal;
import com.melteto.models.OutbreakSync;
import com.melteto.provider.OutbreakItemsContract;
import com.melteto.services.AlarmReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class SaveAndCleanupTest {

    /** The newest stored version of a record. */
    static OutbreakSync latest(long outbreakId) {
        // Appends the id as a path segment to the provider URI and turns the first returned row
        // into an OutbreakSync, or gives null when the query finds no row; try-with-resources
        // closes the cursor on both paths.
        try (Cursor c = Session.context().getContentResolver().query(OutbreakItemsContract.Outbreak.CONTENT_URI
                .buildUpon().appendPath(outbreakId + "").build(), null, null, null, null)) {
            return c.moveToFirst() ? OutbreakSync.fromCursor(c) : null;
        }
    }

    @Test
    public void newAndEditedRecordsAreStoredForSync() throws Exception {
        Session.login("team_user");
        OutbreakLocal first = Session.newPatient("Amal", "N-1", 1, 0);
        OutbreakLocal second = Session.newPatient("Badr", "N-2", 1, 0);
        long firstId = first.getOutbreakSync().getOutbreakId();
        // A record made locally and not yet synced is expected to have a negative id, while
        // records pulled from the server get positive ones.
        assertTrue(firstId < 0);
        assertNotEquals(firstId, (long) second.getOutbreakSync().getOutbreakId());
        assertNotNull(latest(second.getOutbreakSync().getOutbreakId()));

        first.getOutbreak().setName("Amal Bakr");
        Session.save(first);
        OutbreakSync stored = latest(firstId);
        assertEquals("Amal Bakr", stored.getLocalOutbreak().getName());
        // The single edit after creation is expected to leave the local version and the sync
        // status both at 2.
        assertEquals(2, stored.getLocalVersion());
        assertEquals(2, stored.getSyncStatus());
        assertFalse(stored.isConflictStatus());
        assertEquals(1, stored.getTeamId());
        assertEquals(1, stored.getProjectId());
    }

    @Test
    public void dailyCleanupRemovesOnlyRecordsUntouchedFor280Days() throws Exception {
        String oldId = "O-" + UUID.randomUUID().toString().substring(0, 8);
        Outbreak old = Outbreak.newInstance();
        old.setName("Old patient");
        old.setPatientId(oldId);
        old.setTeamId(1);
        old.setProjectId(1);
        old.setServerVersion(1);
        old.setCreatedBy("team_user2");
        // 300 days is 300 × 86,400,000 = 25,920,000,000 ms, past the 280-day limit; the L suffix
        // keeps the product in long, since it would overflow int.
        Date longAgo = new Date(System.currentTimeMillis() - 300L * 86400_000L);
        old.setCreatedDate(longAgo);
        old.setPatientAdmittedTime(longAgo);
        old.setModifiedDate(longAgo);
        Session.serverRecord("team_user2", old);
        Session.login("team_user");
        Session.sync();
        long oldOutbreakId = Session.find(oldId).getOutbreakSync().getOutbreakId();
        long newOutbreakId = Session.newPatient("New patient", "N-3", 1, 0).getOutbreakSync().getOutbreakId();

        // Calling onReceive with an empty Intent runs the cleanup at once instead of waiting for
        // an alarm.
        new AlarmReceiver().onReceive(Session.context(), new Intent());

        assertNull(latest(oldOutbreakId));
        assertNotNull(latest(newOutbreakId));
    }
}
