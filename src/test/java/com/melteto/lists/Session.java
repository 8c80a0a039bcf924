package com.melteto.lists;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;

import com.melteto.models.Outbreak;
import com.melteto.models.OutbreakLocal;
import com.melteto.provider.dao.OutbreakProviderDao;
import com.melteto.testing.Backend;
import com.melteto.utils.HashUtils;
import com.melteto.utils.JacksonUtils;
import com.melteto.utils.LoginUtils;
import com.melteto.utils.OutbreakConstants;
import com.melteto.utils.SettingsUtils;
import com.melteto.utils.SyncUtils;
import com.melteto.utils.net.SyncNetworkService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Date;
import java.util.concurrent.Callable;

/** Test set-up through the replacement server, the app's own login store and its record save path. */
public final class Session {

    public static final String PASSWORD = "Passw0rd1";

    private Session() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The replacement server's token for a user, as its login answers it. */
    public static String token(String username) throws Exception {
        Backend.start();
        return new JSONObject(http("POST", "https://backend.example/api-token-auth/login/", null,
                "username=" + username + "&password=" + PASSWORD)).getString("token");
    }

    /** Logs in on the replacement server and stores the login as the login screen does. */
    public static String login(String username) throws Exception {
        String token = token(username);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        new SyncNetworkService(context());
        JSONObject role = new JSONObject(http("GET", "https://backend.example/reports/getcurrentuserrole/", token, null));
        String record = http("GET", "https://backend.example/reports/getcurrentuserrecord/", token, null);
        SettingsUtils.setProjectList(record);
        LoginUtils.userLoggedIn(context(), username, HashUtils.computeSHAHash(PASSWORD), token, role,
                new JSONObject(record).getJSONObject("record_data"), "Bangladesh");
        LoginUtils.saveCurrentLoggedInUser(context(), username);
        LoginUtils.saveLastInteractedTime(context(), System.currentTimeMillis());
        LoginUtils.loadAuthentication(context());
        return token;
    }

    /** A user of team 1 known on this device only, with the given read and write rights. */
    public static void loginOffline(String username, int read, int write) throws Exception {
        JSONObject permission = new JSONObject().put("user_id", 99).put("type", 5).put("type_id", 1)
                .put("read", read).put("write", write);
        LoginUtils.userLoggedIn(context(), username, HashUtils.computeSHAHash(PASSWORD), "offline-token", permission,
                new JSONObject(), "");
        LoginUtils.saveCurrentLoggedInUser(context(), username);
        LoginUtils.loadAuthentication(context());
    }

    public static String http(String method, String url, String token, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        if (token != null)
            c.setRequestProperty("Authorization", "Token " + token);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", body.startsWith("[") || body.startsWith("{")
                    ? "application/json" : "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Another device's edit: the server's copy with one key changed, posted as the next version. */
    public static void serverEdit(String username, long outbreakId, String key, Object value) throws Exception {
        String token = token(username);
        JSONObject record = new JSONObject(http("GET", "https://health-sync.example/reports/outbreak/" + outbreakId, token, null));
        record.put(key, value).put("serverVersion", record.getInt("serverVersion") + 1);
        http("POST", "https://health-sync.example/reports/v2/updates/", token, new JSONArray().put(record.toString()).toString());
    }

    /** A record another device posted long ago, with its own dates. */
    public static void serverRecord(String username, Outbreak outbreak) throws Exception {
        http("POST", "https://health-sync.example/reports/v2/updates/", token(username),
                new JSONArray().put(JacksonUtils.getMapper().writeValueAsString(outbreak)).toString());
    }

    /** A record of team 1 that team_user2 stored on the server 40 days ago, older than the sync window. */
    public static void oldServerRecord(String name) throws Exception {
        Outbreak old = Outbreak.newInstance();
        old.setName(name);
        old.setTeamId(1);
        old.setProjectId(1);
        old.setServerVersion(1);
        Date longAgo = new Date(System.currentTimeMillis() - 40L * 86400_000L);
        old.setPatientAdmittedTime(longAgo);
        old.setModifiedDate(longAgo);
        serverRecord("team_user2", old);
    }

    /** The stored record with this patient id, as the lists read it. */
    public static OutbreakLocal find(String patientId) {
        for (OutbreakLocal local : new OutbreakProviderDao(context()).getOutbreakLocalByPage(1, 100,
                OutbreakConstants.OutbreakFilterType.BOTH, patientId, null)) {
            if (patientId.equals(local.getOutbreak().getPatientId()))
                return local;
        }
        return null;
    }

    /** Saves a record as the chart screens do (current outbreak, then persistRecords). */
    public static OutbreakLocal save(OutbreakLocal local) {
        SyncUtils.saveCurrentOutbreak(local);
        return SyncUtils.persistRecords(context());
    }

    /** A new patient as a team user's chart makes it: team and project stamped, then saved. */
    public static OutbreakLocal newPatient(String name, String patientId, int dehydration, long admittedAgo) {
        OutbreakLocal local = OutbreakLocal.newInstance();
        Outbreak outbreak = local.getOutbreak();
        outbreak.setName(name);
        outbreak.setPatientId(patientId);
        outbreak.setDehydrationStatus(dehydration);
        outbreak.setPatientAdmittedTime(new Date(System.currentTimeMillis() - admittedAgo));
        outbreak.setTeamId(LoginUtils.loggedInUser.getRoleId());
        outbreak.setProjectId(SettingsUtils.getPreferenceProject());
        return save(local);
    }

    public static OutbreakLocal discharge(OutbreakLocal local) {
        local.getOutbreak().setDischarged(true);
        local.getOutbreak().getDischarge().setLeftTime(new Date());
        return save(local);
    }

    /** Runs a two-way sync for the logged-in user on its own thread, as the app does. */
    public static void sync() throws Exception {
        // A sync still running (the app starts one after a save) would make this one return at once.
        waitFor(() -> !SyncNetworkService.isSyncing);
        Bundle extras = new Bundle();
        extras.putString("token", LoginUtils.loggedInUser.getAuthToken());
        SyncNetworkService service = new SyncNetworkService(context());
        Thread thread = new Thread(() -> service.processSync(extras));
        thread.start();
        waitFor(() -> !thread.isAlive() && !SyncNetworkService.isSyncing);
    }

    /** A Wi-Fi connection, which the lists take as fast enough for the server's pages. */
    public static void fastNetwork() {
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Runs the main looper until the condition holds (background work and the server answer meanwhile). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.call())
                return;
            Thread.sleep(50);
        }
        throw new AssertionError("condition not met");
    }
}
