package com.melteto.lists;

import android.content.Context;
import android.os.Looper;

import com.melteto.models.Outbreak;
import com.melteto.models.OutbreakLocal;
import com.melteto.utils.LoginUtils;
import com.melteto.utils.SyncUtils;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.time.Duration;
import java.util.Date;
import java.util.concurrent.Callable;

/** Test set-up through the app's own login store and record save path. */
public final class Session {

    private Session() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Stores the login as the login screen does and opens the session. */
    public static void login(String username, String token, long userId, int role, int roleId, boolean write) throws Exception {
        JSONObject permission = new JSONObject().put("user_id", userId).put("type", role).put("type_id", roleId)
                .put("read", 1).put("write", write ? 1 : 0);
        LoginUtils.userLoggedIn(context(), username, "hash", token, permission, new JSONObject(), "");
        LoginUtils.saveCurrentLoggedInUser(context(), username);
        LoginUtils.saveLastInteractedTime(context(), System.currentTimeMillis());
        LoginUtils.loadAuthentication(context());
    }

    /** Saves a record as the chart screens do (current outbreak, then persistRecords). */
    public static OutbreakLocal save(OutbreakLocal local) {
        SyncUtils.saveCurrentOutbreak(local);
        return SyncUtils.persistRecords(context());
    }

    public static OutbreakLocal newPatient(String name, String patientId, int dehydration, long admittedAgo) {
        OutbreakLocal local = OutbreakLocal.newInstance();
        Outbreak outbreak = local.getOutbreak();
        outbreak.setName(name);
        outbreak.setPatientId(patientId);
        outbreak.setDehydrationStatus(dehydration);
        outbreak.setPatientAdmittedTime(new Date(System.currentTimeMillis() - admittedAgo));
        return save(local);
    }

    public static OutbreakLocal discharge(OutbreakLocal local) {
        local.getOutbreak().setDischarged(true);
        local.getOutbreak().getDischarge().setLeftTime(new Date());
        return save(local);
    }

    /** Runs the main looper until the condition holds (background tasks and the server answer meanwhile). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 150; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.call())
                return;
            Thread.sleep(20);
        }
        throw new AssertionError("condition not met");
    }
}
