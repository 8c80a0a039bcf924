/*
 * Follows an offline calculator input from the output screen into the local push queue and on to
 * the server. The first test queues an input through the screen's ready-for-discharge button. The
 * second queues inputs through SyncUtils.persistRecordsforInput and runs OfflineSyncIntentService
 * by hand. Rows are read back through DatabaseHandler, where getRecordsForPosting lists what is
 * still due and getAllRecords lists every row. The user lives in the static
 * LoginUtils.loggedInUser, which each test sets before queuing.
 */
package com.melteto.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import android.widget.TimePicker;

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
import com.melteto.services.ConnectivityReceiver;
import com.melteto.services.OfflineSyncIntentService;
import com.melteto.testing.Backend;
import com.melteto.utils.LoginUtils;
import com.melteto.utils.SyncUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class OfflineQueueTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Places a user with permission type 5, write access and the given token straight into
     * LoginUtils, without going through the login screen.
     */
    private static void logIn(String token) {
        Permission permission = new Permission();
        permission.setType(5);
        permission.setWrite(1);
        LoginUtils.loggedInUser = new UserAuth("team_user", token, permission);
    }

    // A token of the back-end replacement for its seeded team user.
    private static String serverToken() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://backend.example/api-token-auth/login/").openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write("username=team_user&password=Passw0rd1".getBytes(StandardCharsets.UTF_8));
        }
        // The \A delimiter makes next return the whole reply body as one token.
        String reply = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        // Keeps only the quoted value after "token". If the reply has no such field, replaceAll
        // returns it unchanged.
        return reply.replaceAll(".*\"token\"\\s*:\\s*\"([^\"]+)\".*", "$1");
    }

    @Test
    public void changedTimeAndReadyForDischargeQueueTheInputAndStartANewOne() throws Exception {
        LoginUtils.loggedInUser = null; // the calculator is used without a login
        SyncUtils.saveCurrentInput(new OfflineInputLocal(OfflineOutputActivityTest.input(2, 1, 12, 2, false)));
        ActivityController<OfflineOutputActivity> controller = Robolectric.buildActivity(OfflineOutputActivity.class).setup();
        OfflineOutputActivity activity = controller.get();
        // The change-time button opens a dialog with a TimePicker. 8:00 is set and confirmed, then
        // the looper is idled so the time label updates.
        activity.findViewById(R.id.output_change_time).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TimePicker) dialog.findViewById(R.id.timePicker)).setHour(8);
        ((TimePicker) dialog.findViewById(R.id.timePicker)).setMinute(0);
        dialog.findViewById(R.id.done_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("08:00", ((TextView) activity.findViewById(R.id.output_time_text)).getText().toString());

        // Idling runs the work the click posted, and pause takes the screen through onPause before
        // the queue is read.
        activity.findViewById(R.id.output_ready_for_discharge).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause();

        List<PushData> queued = new DatabaseHandler(app).getRecordsForPosting();
        assertEquals(1, queued.size());
        assertEquals("INPUT", queued.get(0).getType());
        // The queued JSON carries the input's 12 kg and the 08:00 time picked above.
        assertTrue(queued.get(0).getDecryptedJson().contains("\"weight\":12.0"));
        assertTrue(queued.get(0).getDecryptedJson().contains("T08:00:"));
        // The queued push row is linked to an offline data row with a positive id.
        assertTrue(new OfflineDataDb(app).getOfflineIdFromPush((int) queued.get(0).getId()) > 0);
        // The SYNC_RECORDS broadcast reached the screen's ConnectivityReceiver, which starts the sender.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(OfflineSyncIntentService.class.getName(), service.getComponent().getClassName());
        assertEquals(OfflineInputActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // A new blank input replaces the discharged one, so its age is 0.
        assertEquals(0, SyncUtils.getCurrentInput().getInput().getAgeYear());
    }

    @Test
    public void syncRecordsStartsTheSenderWhichPostsEveryQueuedInputInOnePass() throws Exception {
        // Backend.start must come first, since serverToken asks it for a token.
        Backend.start();
        logIn(serverToken());
        // Each pass replaces the current input and queues it, giving four rows with ages 30 to 33.
        for (int i = 0; i < 4; i++) {
            SyncUtils.saveCurrentInput(new OfflineInputLocal(OfflineOutputActivityTest.input(30 + i, 1, 60, 2, false)));
            SyncUtils.persistRecordsforInput(app);
        }

        // The receiver is called directly with the SYNC_RECORDS action. The service intent it
        // starts is then built and run in place.
        new ConnectivityReceiver().onReceive(app, new Intent(SyncUtils.SYNC_RECORDS));
        Intent service = shadowOf(app).getNextStartedService();
        IntentServiceController<OfflineSyncIntentService> sender = Robolectric.buildIntentService(OfflineSyncIntentService.class, service).create();
        sender.handleIntent();

        // Accepted (2xx): not marked bad and no longer due; a refused or failed post is marked or re-queued.
        List<PushData> rows = new DatabaseHandler(app).getAllRecords();
        assertEquals(4, rows.size());
        for (PushData row : rows) {
            assertEquals(0, row.getIsBad());
            assertEquals(2, row.getPushEnabled());
        }
        assertTrue(new DatabaseHandler(app).getRecordsForPosting().isEmpty());

        // The same sender instance also posts what a later intent finds queued.
        SyncUtils.saveCurrentInput(new OfflineInputLocal(OfflineOutputActivityTest.input(40, 1, 60, 2, false)));
        SyncUtils.persistRecordsforInput(app);
        // A second handleIntent on the same controller runs without creating the service again.
        sender.handleIntent();
        assertTrue(new DatabaseHandler(app).getRecordsForPosting().isEmpty());
    }
}
