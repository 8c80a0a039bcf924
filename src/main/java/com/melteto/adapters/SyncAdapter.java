/*
 * Connects the Android sync framework to SyncNetworkService: each constructor stores the context
 * and builds the service, and every sync run passes only its extras bundle to performSync.
 */
package com.melteto.adapters;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import com.melteto.utils.net.SyncNetworkService;

public class SyncAdapter extends AbstractThreadedSyncAdapter {
	private Context mContext;
	SyncNetworkService syncNetworkService;

	private void init(Context context) {
		// Builds the service from mContext, not the argument, so a constructor must assign
		// mContext before calling this, as both do.
		syncNetworkService = new SyncNetworkService(mContext);
	}

	public SyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
		mContext = context;
		init(context);
	}

	public SyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
		super(context, autoInitialize, allowParallelSyncs);
		mContext = context;
		init(context);
	}

	@Override
	public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
		syncNetworkService.performSync(extras);
	}
}
