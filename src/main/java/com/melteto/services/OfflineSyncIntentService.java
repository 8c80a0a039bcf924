/*
 * Pushes queued PushData requests from the local database to the server on an IntentService worker
 * thread. Each run calls SyncUtils.syncAccount, resets bad records once while a preference flag is
 * unset, makes up to three passes of JSON posts, and then uploads consent images as multipart
 * requests, so outbreak pushes, whose replies can rewrite the outbreak id stored with a pending
 * consent image, go first. pushEnabled tracks a record: 2 while its request runs, 4 after a
 * handled success, 1 when queued again; the posting code sets isBad to 1 for a 400 or 500 reply
 * and to 2 for other failing statuses.
 */
package com.melteto.services;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.melteto.MyApp;
import com.melteto.database.DatabaseHandler;
import com.melteto.database.OfflineDataDb;
import com.melteto.models.Outbreak;
import com.melteto.models.OutbreakLocal;
import com.melteto.models.Plan;
import com.melteto.models.PushData;
import com.melteto.utils.SyncUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class OfflineSyncIntentService extends IntentService {

	/**
	 * Holds whichever list getRecords or getConsentImageRecords fetched last; both overwrite it.
	 */
	List<PushData> recordList = new ArrayList<PushData>();

	private int attempts;

	private Logger logger = Logger.getLogger(OfflineSyncIntentService.class.toString());

	private static final String PREF_RESET_BAD_RECORDS = "PREF_RESET_BAD_RECORDS_v1";

	public OfflineSyncIntentService() {
		super("OfflineSyncIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs before the null-intent check, so it happens even for a null intent.
		SyncUtils.syncAccount(null);

		if (intent == null) {
			return;
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Runs only while the preference flag is unset: every record from db.getBadRecords gets
		// isBad 2 and pushEnabled 1, and the flag is then stored.
		if (!prefs.getBoolean(PREF_RESET_BAD_RECORDS, false)) {
			logger.info("Resetting bad records");
			DatabaseHandler db = new DatabaseHandler(this);
			for (PushData p : db.getBadRecords()) {
				p.setIsBad(2);
				p.setPushEnabled(1);
				db.updateRecord(p);
			}
			db.close();
			prefs.edit().putBoolean(PREF_RESET_BAD_RECORDS, true).commit();
		}

		this.attempts = 0;
		// The post-increment tests 0, 1 and 2 against 3, giving at most three passes; the loop
		// ends early when getRecordsCount reports no rows.
		while (this.attempts++ < 3) {
			List<PushData> records = getRecords();
			if (records == null)
				break;
			postRecords(records);
		}

		List<PushData> consentImageRecords = getConsentImageRecords();
		if (consentImageRecords != null) {
			postConsentImages(consentImageRecords);
		}
	}

	private List<PushData> getConsentImageRecords() {
		DatabaseHandler db = new DatabaseHandler(this);
		int count = db.getRecordsCount();
		if (count > 0) {
			recordList = db.getConsentImageRecordsForPosting();
			db.close();
			return recordList;
		}
		db.close();
		return null;

	}

	public List<PushData> getRecords() {
		DatabaseHandler db = new DatabaseHandler(this);
		int count = db.getRecordsCount();
		if (count > 0) {
			recordList = db.getRecordsForPosting();
			db.close();
			return recordList;
		}
		db.close();
		return null;
	}

	public void postRecords(List<PushData> records) {

		String data = null;

		// One client is shared by every request in this list.
		HttpClient client = new DefaultHttpClient();

		for (PushData record : records) {
			DatabaseHandler db = new DatabaseHandler(this);

			// Placeholder request; it is replaced only for methodType 2 (POST) or 3 (PUT), and
			// both carry the decrypted JSON as the body.
			HttpRequestBase request = new HttpRequestBase() {
				@Override
				public String getMethod() {
					return null;
				}
			};
			StringEntity se = null;

			try {
				data = record.getDecryptedJson();
				se = new StringEntity(data, "UTF-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}

			if (record.getMethodType() == 2) {
				request = new HttpPost(record.getUrl());
				((HttpEntityEnclosingRequestBase) request).setEntity(se);

			} else if (record.getMethodType() == 3) {
				request = new HttpPut(record.getUrl());
				((HttpEntityEnclosingRequestBase) request).setEntity(se);
			}

			if (record.getIsAuthTokenReq() == 2) {
				request.setHeader("Authorization", "Token " + record.getAuthToken());
			}

			request.setHeader("Content-Type", "application/json");

			logger.info("Url : " + record.getUrl() + "; Record post started");

			try {

				// Stored before sending because handlePush and enableRecord re-read the record
				// afterwards and act differently when its pushEnabled has become 3.
				record.setPushEnabled(2);
				db.updateRecord(record);
				HttpResponse response = client.execute(request);

				int status = response.getStatusLine().getStatusCode();

				if (status >= 200 && status < 300) {
					logger.info("Push record success. Adding to offline data");

					// Only OUTBREAK records are handled on success; other types keep the
					// pushEnabled value 2 written above.
					if (record.getType().equals("OUTBREAK")) {
						handlePush(record.getId(), response);
					}

					logger.info("Push record deleted");
				} else {
					// Both branches mark the record bad; enableRecord with false queues it again
					// only if its stored pushEnabled is 3.
					if (status == 400 || status == 500) {
						record.setIsBad(1);
						db.updateRecord(record);
						enableRecord(record.getId(), false);
					} else {
						record.setIsBad(2);
						db.updateRecord(record);
						enableRecord(record.getId(), false);
					}

				}
				// Frees the connection for the next record; an unread reply would hold it.
				EntityUtils.consume(response.getEntity());

				logger.info("Url : " + record.getUrl() + " {} Status : " + status + " {} Object : " + data);

			} catch (IOException e) {
				logger.log(Level.SEVERE, "Error While posting records", e);
				// Network failures queue the record again unconditionally, with pushEnabled 1 and
				// isBad 0.
				enableRecord(record.getId(), true);
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Error While posting records", e);
				enableRecord(record.getId(), true);
			}
			db.close();
		}
	}

	public void postConsentImages(List<PushData> records) {

		String data = null;

		for (PushData record : records) {

			HttpClient client;
			HttpRequestBase request;
			DatabaseHandler db = new DatabaseHandler(this);

			String outbreakIdPush = "";
			File f = null;
			String consentImagePath = "";

			try {

				// The multipart body carries the local image file as consent_image and the
				// outbreak id from the record's JSON as outbreak_id.
				MultipartEntity reqEntity = new MultipartEntity();

				data = record.getDecryptedJson();

				JSONObject jObject = new JSONObject(data);

				// JSONObject.get throws when a key is missing; that exception reaches the outer
				// catch, which queues the record again.
				outbreakIdPush = jObject.get("outbreakID").toString();
				consentImagePath = jObject.get("consentImageUrlLocal").toString();

				f = new File(consentImagePath);

				reqEntity.addPart("consent_image", new FileBody(f));
				reqEntity.addPart("outbreak_id", new StringBody(outbreakIdPush));
				client = new DefaultHttpClient();

				// methodType 3 sends a PUT; any other value, including 2, sends a POST.
				if (record.getMethodType() == 2) {
					HttpPost httppost = new HttpPost(record.getUrl());
					httppost.setEntity(reqEntity);
					request = httppost;

				} else if (record.getMethodType() == 3) {
					HttpPut httpput = new HttpPut(record.getUrl());
					httpput.setEntity(reqEntity);
					request = httpput;

				} else {
					HttpPost httppost = new HttpPost(record.getUrl());
					httppost.setEntity(reqEntity);
					request = httppost;

				}

				if (record.getIsAuthTokenReq() == 2) {
					request.setHeader("Authorization", "Token " + record.getAuthToken());
				}

				try{
					record.setPushEnabled(2);
					db.updateRecord(record);

					logger.info("Url : " + record.getUrl() + "; Record post started");
					HttpResponse response = client.execute(request);

					logger.info("Url : " + record.getUrl() + "; Record post started");
					int status = response.getStatusLine().getStatusCode();

					if (status >= 200 && status < 300){
						logger.info("Push record success. Adding to offline data");

						// Updating consent image status
						record.setPushEnabled(4);
						db.updateRecord(record);

						logger.info("Push record deleted");
					}else {
						if (status == 400 || status == 500) {
							record.setIsBad(1);
							db.updateRecord(record);
							enableRecord(record.getId(), false);
						} else {
							record.setIsBad(2);
							db.updateRecord(record);
							enableRecord(record.getId(), false);
						}
					}

					logger.info("Url : " + record.getUrl() + " {} Object : " + data + " {} Status : " + status);

				} catch (IOException e) {
					logger.log(Level.SEVERE, "Error While posting records", e);
					enableRecord(record.getId(), true);
				}
				// Each consent upload gets its own client, shut down here once its response is
				// handled.
				client.getConnectionManager().shutdown();
				db.close();
			} catch (IOException e) {
				e.toString();
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Error While posting records", e);
				enableRecord(record.getId(), true);
			} finally {
				db.close();
			}
		}
	}

	private void enableRecord(long id, boolean increaseAttempt) {
		DatabaseHandler db = new DatabaseHandler(this);
		PushData pushData = db.getRecord(id);
		// Resets the record to pushEnabled 1 and isBad 0 when increaseAttempt is true, or
		// otherwise only when its stored pushEnabled is 3; any other record keeps the isBad value
		// the caller wrote.
		if (pushData.getPushEnabled() == 3 || increaseAttempt) {
			pushData.setPushEnabled(1);
			pushData.setIsBad(0);
			db.updateRecord(pushData);
		}
		db.close();
	}

	private void handlePush(long id, HttpResponse response) {

		DatabaseHandler db = new DatabaseHandler(this);

		try {
			PushData pushData = db.getRecord(id);

			// BasicResponseHandler returns the body as a string; it is only reached for 2xx
			// replies, so its status check passes.
			String content = new BasicResponseHandler().handleResponse(response);

			ObjectMapper mapper = new ObjectMapper();

			Outbreak saved = mapper.readValue(content, Outbreak.class);

			// Server-assigned id of the saved outbreak, used for the offline copy, the consent
			// record and the report URL.
			long outbreakPushId = saved.getOutbreakId();

			// Still 2 means the record was not changed during the request: the server reply is
			// stored offline with status 1 and the record is marked 4.
			if (pushData.getPushEnabled() == 2) {

					String jsonStr = mapper.writeValueAsString(saved);

					OfflineDataDb dbOffline = new OfflineDataDb(this);

					dbOffline.updatePushStatus(id, outbreakPushId, jsonStr, 1);
					
					// Maps this push record back to its local outbreak so that outbreak's consent
					// image record can be found; a consent image id of 0 is skipped.
					long localOutbreakId = dbOffline.getOfflineIdFromPush((int)id);
					
					long consentImageId = dbOffline.getConsentImagePushId(localOutbreakId);
					
					if (consentImageId != 0){
						PushData p = PushData.populateConsentImageOutbreakID(this, consentImageId, localOutbreakId, saved);
						db.updateOutbreakIdforConsent(p);
					}

					dbOffline.close();
					pushData.setPushEnabled(4);
					db.updateRecord(pushData);
					db.close();

			} else if (pushData.getPushEnabled() == 3) {
				// A record changed to 3 during the request is pointed at the new outbreak's report
				// URL and queued again with 1.
				pushData.setUrl("https://app.example/reports/outbreak/" + outbreakPushId + "/");
				pushData.setPushEnabled(1);
				db.updateRecord(pushData);
				db.close();
			}

		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error reading response", e);
		} finally {
			db.close();
		}

	}

	/**
	 * For each local outbreak, gives it a new plan if it has none, and when the plan is unsaved or
	 * at version 1 saves it, sets version 2 and syncs the outbreak. A failure on one item is
	 * logged at debug level and the loop moves on to the next.
	 */
	public static void addPlan(List<OutbreakLocal> recordList) {
		for (OutbreakLocal temp : recordList) {
			try {
				Outbreak o = temp.getOutbreak();
				if (o.getPlan() == null) {
					o.setPlan(Plan.newInstance());
				}
				if (!o.planSaved() || o.getPlanVersion() == 1) {
					o.savePlanData();
					o.setPlanVersion(2);
					temp.setOutbreak(o);
					SyncUtils.syncOutbreak(MyApp.getAppContext(), temp);
				}
			} catch (Exception e) {
				Log.d("Plan Update", e.toString());
			}
		}
	}

}
