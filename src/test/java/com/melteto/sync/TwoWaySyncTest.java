package com.melteto.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.melteto.lists.Session;
import com.melteto.models.OutbreakLocal;
import com.melteto.models.OutbreakSync;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        assertTrue(sync.getOutbreakId() > 0);
        assertEquals(0, sync.getSyncStatus());
        assertEquals("Farida", pulled.getOutbreak().getName());
        assertEquals("team_user", pulled.getOutbreak().getCreatedBy());
    }
}
