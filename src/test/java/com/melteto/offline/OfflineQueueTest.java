package com.melteto.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.melteto.R;
import com.melteto.activities.OfflineInputActivity;
import com.melteto.activities.OfflineOutputActivity;
import com.melteto.database.DatabaseHandler;
import com.melteto.database.OfflineDataDb;
import com.melteto.models.OfflineInputLocal;
import com.melteto.models.Permission;
import com.melteto.models.PushData;
import com.melteto.models.UserAuth;
import com.melteto.services.OfflineSyncIntentService;
import com.melteto.utils.LoginUtils;
import com.melteto.utils.SyncUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OfflineQueueTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void logIn() {
        Permission permission = new Permission();
        permission.setType(5);
        permission.setWrite(1);
        LoginUtils.loggedInUser = new UserAuth("nurse", "nurse-token", permission);
    }

    @Test
    public void readyForDischargeQueuesTheInputAndStartsANewOne() throws Exception {
        SyncUtils.saveCurrentInput(new OfflineInputLocal(OfflineOutputActivityTest.input(2, 1, 12, 2, false)));
        ActivityController<OfflineOutputActivity> controller = Robolectric.buildActivity(OfflineOutputActivity.class).setup();
        OfflineOutputActivity activity = controller.get();

        activity.findViewById(R.id.output_ready_for_discharge).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause();

        List<PushData> queued = new DatabaseHandler(app).getRecordsForPosting();
        assertEquals(1, queued.size());
        assertEquals("INPUT", queued.get(0).getType());
        assertTrue(queued.get(0).getDecryptedJson().contains("\"weight\":12.0"));
        assertTrue(new OfflineDataDb(app).getOfflineIdFromPush((int) queued.get(0).getId()) > 0);
        // The SYNC_RECORDS broadcast reached the screen's ConnectivityReceiver, which starts the sender.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(OfflineSyncIntentService.class.getName(), service.getComponent().getClassName());
        assertEquals(OfflineInputActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, SyncUtils.getCurrentInput().getInput().getAgeYear());
    }
}
