/*
 * Keeps the session in two places: the static loggedInUser in memory, and the username, last
 * interaction time, nation and auto-refresh flag in the default shared preferences. After a login,
 * userLoggedIn or userOffline saves the user's hash and token to UserDb. userLoggedIn also saves
 * the permission to PermissionDb. loadAuthentication later rebuilds loggedInUser from those rows,
 * which lets a user back in without a network. logout clears the session keys and the in-memory
 * user.
 */
package com.melteto.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.melteto.database.PermissionDb;
import com.melteto.database.UserDb;
import com.melteto.models.Permission;
import com.melteto.models.User;
import com.melteto.models.UserAuth;

import org.json.JSONObject;

/**
 * The session: who is logged in (username and last interaction kept in the default preferences)
 * and the stored login details that let a user in again without a connection.
 */
public class LoginUtils {

    private static final String CURRENT_USER = "CURRENT_USER", LAST_INTERACTED = "LAST_INTERACTED",
            USER_NATION = "USER_NATION", AUTO_REFRESH = "AUTO_REFRESH";

    /**
     * This is public and read directly by other classes, for example PushData to attach a token.
     * It is null whenever nobody is logged in.
     */
    public static UserAuth loggedInUser;

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static UserAuth getLoggedInUser() {
        return loggedInUser;
    }

    public static boolean isLoggedIn() {
        return loggedInUser != null;
    }

    public static long getLastInteractedTime(Context context) {
        // Returns 0 when nothing is stored, the same value logout writes.
        return prefs(context).getLong(LAST_INTERACTED, 0);
    }

    public static void saveLastInteractedTime(Context context, long time) {
        // commit() writes synchronously, so the value is on disk when this returns.
        prefs(context).edit().putLong(LAST_INTERACTED, time).commit();
    }

    public static void saveCurrentLoggedInUser(Context context, String username) {
        prefs(context).edit().putString(CURRENT_USER, username).commit();
    }

    /**
     * Rebuilds loggedInUser from the stored username, its token in UserDb and its permission row;
     * null when any of them is missing.
     */
    public static void loadAuthentication(Context context) {
        // loggedInUser is cleared first, so any early return below leaves the session logged out
        // rather than keeping a previous user.
        loggedInUser = null;
        String username = prefs(context).getString(CURRENT_USER, null);
        if (username == null) {
            return;
        }
        User user = new UserDb(context).getUserByName(username);
        if (user == null) {
            return;
        }
        Permission permission = new PermissionDb(context).getUserPermissions(user.getUserId());
        if (permission != null) {
            loggedInUser = new UserAuth(username, user.getSecretKey(), permission);
        }
    }

    public static void loadUserNation(Context context, String username) {
        User user = new UserDb(context).getUserByName(username);
        // A missing user or nation is stored as an empty string, which matches the default
        // getNation returns.
        String nation = user == null || user.getNationName() == null ? "" : user.getNationName();
        prefs(context).edit().putString(USER_NATION, nation).commit();
    }

    public static String getNation(Context context) {
        return prefs(context).getString(USER_NATION, "");
    }

    public static void enableAutoRefresh(Context context, boolean enable) {
        prefs(context).edit().putBoolean(AUTO_REFRESH, enable).commit();
    }

    public static boolean getAutoRefresh(Context context) {
        return prefs(context).getBoolean(AUTO_REFRESH, false);
    }

    public static boolean hasUserLoginDetails(Context context, String username, String shaHash) {
        // True only when UserDb holds a token for this username and hash pair, which is the check
        // for an offline login.
        return new UserDb(context).getUserToken(username, shaHash) != null;
    }

    /**
     * Stores the user (password hash, token, nation) and its permission from the role data, so the
     * next login also works offline.
     */
    public static void userLoggedIn(Context context, String username, String shaHash, String token,
                                    JSONObject roleData, JSONObject recordData, String nationName) {
        Permission permission;
        try {
            // If the role data cannot be parsed into a Permission, the method returns before
            // touching either database, so nothing is stored.
            permission = JacksonUtils.getMapper().readValue(roleData.toString(), Permission.class);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        UserDb userDb = new UserDb(context);
        // The user is found by the id in the role data, not by username, so a changed username
        // updates the same row.
        User user = userDb.getUser(permission.getUser_id());
        boolean isNew = user == null;
        if (isNew) {
            user = new User();
            user.setUserId(permission.getUser_id());
        }
        user.setUsername(username);
        user.setPassword(shaHash);
        user.setSecretKey(token);
        user.setNationName(nationName);
        // optString keeps the stored name and email when the record lacks those keys. For a new
        // user, that stored value is null.
        user.setName(recordData.optString("name", user.getName()));
        user.setEmail(recordData.optString("email", user.getEmail()));
        if (isNew) {
            userDb.addUser(user);
        } else {
            userDb.updateUser(user);
        }
        PermissionDb permissionDb = new PermissionDb(context);
        // The old permission is deleted before the new one is added, so each login leaves one
        // permission row per user.
        permissionDb.deletePermission(permission.getUser_id());
        permissionDb.addPermission(permission);
    }

    /**
     * The role could not be fetched: a user known on this device keeps the permission it has and
     * takes the new token.
     */
    public static void userOffline(Context context, String username, String shaHash, String token,
                                   JSONObject roleData) {
        UserDb userDb = new UserDb(context);
        User user = userDb.getUserByName(username);
        // A username this device has never seen stores nothing, so that user still cannot log in
        // offline later.
        if (user != null) {
            user.setPassword(shaHash);
            user.setSecretKey(token);
            userDb.updateUser(user);
        }
    }

    public static void logout(Context context) {
        saveLastInteractedTime(context, 0);
        // Only the session keys are removed. The auto-refresh setting is kept across logins.
        prefs(context).edit().remove(CURRENT_USER).remove(USER_NATION).commit();
        SettingsUtils.clearPreferencesOnLogout();
        // The in-memory user is cleared last, after the stored session data and settings.
        loggedInUser = null;
    }
}
