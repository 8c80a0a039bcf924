/*
 * Robolectric tests of sync between two users of one team. A record created and synced by the
 * first user must reach the second with a server id, status 0 and its creator kept. A record
 * flagged deleted on the server must vanish from the device, with a toast, while the patient list
 * is open.
 */
package com.melteto.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melteto.lists.Session;
import com.melteto.models.OutbreakLocal;
import com.melteto.models.OutbreakSync;

import com.melteto.activities.outbreak.OutbreakListActivity;
import com.melteto.lists.PatientListTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class TwoWaySyncTest {

    @Test
    public void recordSavedByOneUserReachesAnotherUserOfTheTeam() throws Exception {
        String patientId = "S-" + UUID.randomUUID().toString().substring(0, 8);
        Session.login("team_user");
        Session.newPatient("Farida", patientId, 1, 3600_000L);
        Session.sync();

        Session.login("team_user2");
        Session.sync();

        OutbreakLocal pulled = Session.find(patientId);
        assertNotNull(pulled);
        OutbreakSync sync = pulled.getOutbreakSync();
        // Positive ids mark records known to the server, unlike the negative ids of records that
        // exist only locally.
        assertTrue(sync.getOutbreakId() > 0);
        assertEquals(0, sync.getSyncStatus());
        assertEquals("Farida", pulled.getOutbreak().getName());
        assertEquals("team_user", pulled.getOutbreak().getCreatedBy());
    }

    @Test
    public void recordsDeletedOnTheServerAreRemovedWhileTheListIsOpen() throws Exception {
        String patientId = "D-" + UUID.randomUUID().toString().substring(0, 8);
        Session.login("team_user");
        Session.newPatient("Karim", patientId, 1, 0);
        Session.sync();
        // The second user's edit sets isDeleted on the server copy, found by the id that the first
        // sync assigned.
        Session.serverEdit("team_user2", Session.find(patientId).getOutbreakSync().getOutbreakId(), "isDeleted", true);
        // The list screen is started before the sync so that the deletion arrives while it is
        // showing.
        OutbreakListActivity list = PatientListTest.start();

        Session.sync();
        assertNull(Session.find(patientId));
        assertEquals("Some records have been deleted by the administrator", ShadowToast.getTextOfLatestToast());
    }
}
