package com.melteto.activities.scanner;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.garvilia.SDKHelper.CaptureFrame;
import com.garvilia.SDKHelper.FutronicException;
import com.garvilia.SDKHelper.ICaptureFrameCallback;
import com.melteto.R;
import com.melteto.activities.outbreak.SaveActivity;

/**
 * Scanner activity hosting the fingerprint scan screens, with a skip
 * option back to the scan menu
 * 
 */
public class ScannerActivity extends SaveActivity {

	/**
	 * Value sent back to ScanMenuActivity when the user skips.
	 */
	public int prevScan = 0;

	@Override
	protected void onStart() {
		super.onStart();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.melteto.activities.outbreak.SaveActivity#saveOutbreak()
	 */
	@Override
	public boolean saveOutbreak() {
		return super.saveOutbreak();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scanner_test);
		setTitle(R.string.title_finger_print_scanner);

		if (getActionBar() != null) {
			getActionBar().hide();
		}
		// Requires extras. ScanMenuActivity always sends prev_scan, possibly -1; if it is missing,
		// getInt gives 0.
		prevScan = getIntent().getExtras().getInt("prev_scan");
		setup();

		if (getActionBar() != null) {
			getActionBar().show();
		}
	}

	private void setup() {
		// Captures one frame and stores it as the scan of the person sent (1 mother, 2 father,
		// otherwise the patient), then returns to the scan menu.
		final int scanPerson = getIntent().getIntExtra("scan_person", 0);
		try {
			final CaptureFrame captureFrame = new CaptureFrame();
			captureFrame.Capture(new ICaptureFrameCallback() {
				@Override
				public void OnCaptureFrameDone(final int result) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (isFinishing()) {
								return;
							}
							if (result == 0) {
								String scan = Base64.encodeToString(captureFrame.getCapturedFrame(), Base64.NO_WRAP);
								if (scanPerson == 1) {
									outbreak.setMotherScan(scan);
								} else if (scanPerson == 2) {
									outbreak.setFatherScan(scan);
								} else {
									outbreak.setScan(scan);
								}
								saveOutbreak();
							}
							Intent intent = new Intent(getApplicationContext(), ScanMenuActivity.class);
							intent.putExtra("scan_person", scanPerson);
							startActivity(intent);
							finish();
						}
					});
				}
			});
		} catch (FutronicException e) {
			// No reader: only the skip item is left.
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Method to push the fragment based on the scan screens
	 * 
	 * @param viewController
	 *            Type of scan view that needs to be shown
	 * @param addToBackstack
	 *            Whether the transaction is added to the back stack
	 */
	void pushViewController(Fragment viewController, boolean addToBackstack) {
		FragmentTransaction t = getSupportFragmentManager().beginTransaction();
		// Tagged with the fragment's simple class name so it can be found by tag.
		t.replace(R.id.fragment_container, viewController,
				viewController.getClass().getSimpleName());
		if (addToBackstack) {
			// Entries are not popped by the back key, since onBackPressed does nothing here.
			t.addToBackStack(null);
		}
		t.commit();
	}

	/**
	 * null the onbackPressed to disable the back button
	 */
	@Override
	public void onBackPressed() {

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// 0 is the id of the skip item, added without an explicit id.
		if (item.getItemId() == 0) {
			// Under 18 goes back to the scan menu. Otherwise super.onBackPressed runs the normal
			// back action, bypassing the empty override.
			if (outbreak.getAgeYear() < 18) {
				Intent intent = new Intent(getApplicationContext(),
						ScanMenuActivity.class);
				intent.putExtra("scan_person", prevScan);
				startActivity(intent);
				finish();
			} else {
				super.onBackPressed();

			}
		}
		return super.onOptionsItemSelected(item);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The only item, so getItem(0) below returns it.
		menu.add(R.string.skip_header);
		MenuItem mi = menu.getItem(0);
		// Customize the font color
		SpannableString s = new SpannableString(mi.getTitle());
		s.setSpan(new ForegroundColorSpan(getResources().getColor(
				R.color.app_new_blue)), 0, s.length(), 0);
		mi.setTitle(s);
		mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

}
