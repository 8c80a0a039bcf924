/*
 * On each alarm broadcast, requests a fresh location through GPSUtils and then deletes outbreak
 * rows whose modified_date is at or before the cut-off, rerunning the whole pass when either step
 * throws. Every query and update goes through mResolver, which only onReceive assigns, so the
 * other methods must run after onReceive on the same instance.
 */
package com.melteto.services;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.melteto.models.OutbreakSync;
import com.melteto.provider.OutbreakItemsContract;
import com.melteto.utils.GPSUtils;

import java.util.Calendar;

public class AlarmReceiver extends BroadcastReceiver {

	ContentResolver mResolver;

	/**
	 * Retry budget for onReceive; it is never reset, so one instance allows five retries in total
	 * across all broadcasts it handles.
	 */
	int count = 5;

	@Override
	public void onReceive(Context context, Intent intent) {
		mResolver = context.getContentResolver();
		try {
			GPSUtils.getCurrentLocation(context, true);

			// Delete records from db
			deleteOlderRecords(context);
		} catch (Exception e) {
			Log.e("AlarmReceiver", "Location lookup or record deletion failed", e);
			if (count > 0) {
				count--;
				onReceive(context, intent);
			}
		}
	}

	public void deleteOlderRecords(Context context) {
		// The cut-off below is computed in whole seconds: integer division drops the millisecond
		// part before 24192000 seconds are subtracted.
		Calendar cal = Calendar.getInstance();
		// Cut-off: 280 days ago
		cal.setTimeInMillis(((cal.getTimeInMillis() / 1000) - 24192000) * 1000);
		String sel = "modified_date" + " <= ?";
		Cursor c = mResolver.query(OutbreakItemsContract.Outbreak.CONTENT_URI,
				OutbreakItemsContract.Outbreak.PROJECTION_ALL, sel, new String[] { "" + cal.getTimeInMillis() },
				null);
		if (c != null && c.moveToFirst()) {
			do {
				long id = c.getLong(c.getColumnIndex("_outbreak_id"));
				// Deletes one row at a time by appending its _outbreak_id to the table URI.
				mResolver.delete(OutbreakItemsContract.Outbreak.CONTENT_URI.buildUpon().appendPath("" + id).build(),
						null, null);
			} while (c.moveToNext());
		}
		if (c != null) {
			c.close();
		}
	}

	public void dischargeOlderInpatient() {
		Calendar cal = Calendar.getInstance();
		// 14 days is 1,209,600,000 ms, which still fits in int before being subtracted from the
		// long time.
		cal.setTimeInMillis(cal.getTimeInMillis() - (14 * 24 * 60 * 60 * 1000));
		String sel = "arrival_date" + " <= ? AND "
				+ "discharged" + " = ?";
		Cursor c = mResolver.query(OutbreakItemsContract.Outbreak.CONTENT_URI,
				OutbreakItemsContract.Outbreak.PROJECTION_ALL, sel, new String[] { "" + cal.getTimeInMillis(), "2" },
				null);
		if (c != null && c.moveToFirst()) {
			do {
				OutbreakSync.fromCursor(c);
			} while (c.moveToNext());
		}
		if (c != null) {
			c.close();
		}
	}

	public void dischargePatient(OutbreakSync sync) {
		sync.setDischarged(true);
		sync.setDischargeDate(Calendar.getInstance().getTimeInMillis());
		Uri url = OutbreakItemsContract.Outbreak.INTERNAL_CONTENT_URI.buildUpon().appendPath("" + sync.getId())
				.build();
		mResolver.update(url, sync.toContentValues(), null, null);
	}

}
