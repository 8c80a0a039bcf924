/*
 * Static helpers shared by screens: they start activities through explicit intents (plain, with
 * extras, tagged with the caller's class, or as the only activity of a new task), hide the soft
 * keyboard, show long toasts, copy string-array resources into lists, and post or clear the sync
 * status notification. Both notification methods use one notification id and the same class-wide
 * lock, so a post and a removal cannot interleave.
 */
package com.melteto.utils;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.melteto.MyApp;
import com.melteto.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ActivityUtil {

    /**
     * Fixed id for the sync notification; reusing it lets each post replace the previous one and
     * lets removeSyncNotification find it.
     */
    public static final int SYNC_SUCCESS_NOTIFICATION_ID = 1;

    public static void openNewActivity(Activity activity, Class destination) {
        Intent intent = new Intent(activity, destination);
        activity.startActivity(intent);
    }

    /**
     * A null bundle just starts the destination with no extras.
     */
    public static void openNewActivity(Activity activity, Class destination, Bundle intentData) {
        Intent intent = new Intent(activity, destination);
        if (intentData != null) {
            intent.putExtras(intentData);
        }
        activity.startActivity(intent);
    }


    /**
     * The caller's bundle is copied first and LAUNCH_ACTIVITY is added after it, so a
     * LAUNCH_ACTIVITY key in the bundle is overwritten; the destination can read the caller's
     * Class back with getSerializableExtra.
     */
    public static void openNewActivityWithCallerClass(Activity activity, Class destination, Bundle bundle) {
        Intent intent = new Intent(activity, destination);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        Bundle bundleData = new Bundle();
        bundleData.putSerializable("LAUNCH_ACTIVITY", activity.getClass());
        intent.putExtras(bundleData);
        activity.startActivity(intent);
    }

    public static void openNewActivityAsOnlyActivity(Activity activity, Class destination, Bundle bundle) {
        Intent intent = new Intent(activity, destination);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        // NEW_TASK together with CLEAR_TASK discards every activity already in the task, leaving
        // the destination as its root, so Back cannot return to earlier screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager inputManager = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        View currentFocusedView = activity.getCurrentFocus();
        // With no focused view there is no window token to pass, so nothing happens.
        if (currentFocusedView != null) {
            inputManager.hideSoftInputFromWindow(currentFocusedView.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }

    }

    /**
     * The shown toast is returned so a caller can cancel it before its long duration ends.
     */
    public static Toast showToast(String toastText, Context context) {
        Toast toast = Toast.makeText(context, toastText, Toast.LENGTH_LONG);
        toast.show();
        return toast;
    }


    /**
     * Cancels the current sync notification, then posts under the same id either a finished one
     * (check icon, synced text) or an in-progress one (loading icon, syncing text); both append
     * the time from DateFormatUtils.getCurrentTimeText, e.g. '14:05 PM'.
     */
    public synchronized static void showSyncNotification(Context context, boolean showDoneNotification) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(SYNC_SUCCESS_NOTIFICATION_ID);

        Notification notification;
        if (showDoneNotification) {
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.ic_checked)
                    .setContentTitle(context.getString(R.string.outbreak_synced_notification_header))
                    .setContentText(context.getString(R.string.outbreak_synced_timer_notification_header) + " " + DateFormatUtils.getCurrentTimeText());
            notification = mBuilder.build();
        } else {
            NotificationCompat.Builder macBuilder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.ic_sync_loading)
                    .setContentTitle(context.getString(R.string.outbreak_syncing_notification_header))
                    .setContentText(context.getString(R.string.outbreak_syncing_timer_notification_header) + " " + DateFormatUtils.getCurrentTimeText());
            notification = macBuilder.build();
        }
        mNotificationManager.notify(SYNC_SUCCESS_NOTIFICATION_ID, notification);
    }

    /**
     * Uses the application context, so it can be called where no Context is at hand.
     */
    public synchronized static void removeSyncNotification() {
        NotificationManager nMgr = (NotificationManager) MyApp.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        nMgr.cancel(SYNC_SUCCESS_NOTIFICATION_ID);
    }


    /**
     * Returns a new, modifiable ArrayList holding the array's strings in resource order.
     */
    public static List<String> getListFromArrayResoure(Context context, int resourcetId) {
        String[] stringArray = context.getResources().getStringArray(resourcetId);
        List<String> genericList = new ArrayList<String>();
        Collections.addAll(genericList, stringArray);
        return genericList;
    }
}
