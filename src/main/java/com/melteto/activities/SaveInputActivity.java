/*
 * Base activity that keeps an OfflineInputLocal from SyncUtils as its working input. The first
 * time none is stored, it creates a fresh one and saves it as both current and original.
 * Subclasses read the input through input or getInputLocal and persist changes with saveInput.
 * onResume reloads the stored input, and hides the offline_cache view when that input did not come
 * from cache.
 */
package com.melteto.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.melteto.R;
import com.melteto.models.OfflineInput;
import com.melteto.models.OfflineInputLocal;
import com.melteto.utils.SyncUtils;

public class SaveInputActivity extends HelperActivity {
  protected OfflineInput input;
	private OfflineInputLocal inputLocal;

	@Override
	protected  void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//create OfflineInputLocal, if not exist
		if(SyncUtils.getCurrentInput() == null) {
			OfflineInputLocal inputLocal = OfflineInputLocal.newInstance();
			SyncUtils.saveCurrentInput(inputLocal);
			SyncUtils.saveOriginalInput(inputLocal);
		}
		setInputLocal(SyncUtils.getCurrentInput());
	}

	@Override
	protected void onResume () {
		super.onResume();
		// Reloaded on every resume so the most recently stored input replaces the one held in
		// memory.
		setInputLocal(SyncUtils.getCurrentInput());
		View view = findViewById(R.id.offline_cache);
		if(view != null) {//that means have warning message
			if(!inputLocal.isFromCache()){
				view.setVisibility(View.GONE);
			}
		}
	}

	protected void saveInput(){
		SyncUtils.saveCurrentInput(inputLocal);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	protected OfflineInputLocal getInputLocal() {
		return inputLocal;
	}

	protected void setInputLocal(OfflineInputLocal inputLocal) {
		this.inputLocal = inputLocal;
    // input always mirrors the wrapped OfflineInputLocal, so both must be replaced through this
    // setter.
    this.input = inputLocal.getInput();
	}
}
