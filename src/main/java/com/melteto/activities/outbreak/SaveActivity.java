/*
 * Base activity that keeps the current outbreak loaded from SyncUtils and saves it on request.
 * onCreate and onResume reload it, falling back to a new empty instance, and expose its inner
 * Outbreak through the public outbreak field that subclasses edit. saveOutbreak first checks that
 * an outbreak with a negative id still has a stored record. It then saves only for a logged-in
 * user with write permission and otherwise shows a message. The home button leaves for the
 * outbreak list or the patient chart with the task cleared.
 */
package com.melteto.activities.outbreak;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.melteto.R;
import com.melteto.activities.SecureActivity;
import com.melteto.models.Outbreak;
import com.melteto.models.OutbreakLocal;
import com.melteto.provider.OutbreakItemsContract;
import com.melteto.utils.LoginUtils;
import com.melteto.utils.SyncUtils;

public class SaveActivity extends SecureActivity {
	private ContentResolver mResolver;

	private OutbreakLocal outbreakLocal;
	public Outbreak outbreak;
	
	private View offlineCacheView;

	/**
	 * Returns false only when the sync check fails. A save refused for lack of permission still
	 * returns true, and the message shows only if the layout has an offline_cache view.
	 */
	protected boolean saveOutbreak() {
		if(handleSyncUpdate()){
			TextView errormessage = (TextView) findViewById(R.id.offline_cache);	
				
			if (LoginUtils.isLoggedIn() && LoginUtils.loggedInUser.isPermWrite()) {
				SyncUtils.saveCurrentOutbreak(outbreakLocal);
			} else {
				if (errormessage != null) {
					String errmsg = getResources().getString(
							R.string.role_permission_error_msg);
					errormessage.setText(errmsg);
					errormessage.setVisibility(View.VISIBLE);
				}
			}
			return true;
		} else {
			return false;
		}
	}
	
	private boolean handleSyncUpdate() {
		// Only negative ids are looked up in the content provider, so zero or positive ids pass
		// without a query. The cursor is closed on both paths.
		if(outbreak.getOutbreakId() < 0) {
			Uri syncUri = OutbreakItemsContract.Outbreak.CONTENT_URI.buildUpon().appendPath("" + outbreak.getOutbreakId()).build();

			Cursor syncCur = mResolver.query(syncUri,
					OutbreakItemsContract.Outbreak.PROJECTION_ALL, null, null, null);
			if(syncCur == null || syncCur.getCount() == 0) {
				if(syncCur != null)
					syncCur.close();
				return false;
			}
			syncCur.close();
		} 
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mResolver = getApplicationContext().getContentResolver();

		// When no current outbreak exists, a fresh instance is set.
		safeSetOutbreakLocal();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// When no current outbreak exists, a fresh one is set and the offline_cache view keeps
		// whatever visibility it had.
		if(!safeSetOutbreakLocal())
			return;
		
		offlineCacheView = findViewById(R.id.offline_cache);
		if (offlineCacheView != null)
			offlineCacheView.setVisibility(View.GONE);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent intent;
			// Matches by simple class name, so RoleActivity goes to the outbreak list and any
			// other subclass goes to the patient chart.
			if(!getClass().getSimpleName().equals("RoleActivity"))	{
				intent = new Intent(this, PatientChartActivity.class);
			}
			else	{
				intent = new Intent(this, OutbreakListActivity.class);
			}
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	protected OutbreakLocal getOutbreakLocal() {
		return outbreakLocal;
	}

	protected void setOutbreakLocal(final OutbreakLocal outbreak) {
		this.outbreakLocal = outbreak;
		this.outbreak = outbreakLocal.getOutbreak();
		// An id of 0 with a sync record present takes the sync record's id.
		if(this.outbreak.getOutbreakId()==0 &&  outbreakLocal.getOutbreakSync() != null)
			this.outbreak.setOutbreakId(outbreakLocal.getOutbreakSync().getOutbreakId());
	}
	
	private boolean safeSetOutbreakLocal()	{
		OutbreakLocal localOutbreak = SyncUtils.getCurrentOutbreak();
		if(localOutbreak == null)	// if it was null, try again
			localOutbreak = SyncUtils.getCurrentOutbreak();
		// Returns whether an existing current outbreak was found.
		if(localOutbreak == null)	{
			setOutbreakLocal(OutbreakLocal.newInstance());
			return false;
		}
		else	{
			setOutbreakLocal(localOutbreak);
			return true;
		}
	}
}
