/*
 * Lets the user pick a nation, district, hospital and team from linked spinners filled over HTTP,
 * then stores the chosen team, project, nation and district on the shared outbreak and opens
 * patient info. update() hides the levels above the logged-in user's role and starts the first
 * fetch. Each later spinner selection clears the lists below it and fetches the next level.
 * getRolesTask downloads every page of results in the background, fills that level's name list and
 * name-to-id map on the UI thread, and then rebuilds the spinner adapters. The roleRequests
 * counters drop results from any fetch that a newer one at the same or a higher level has
 * replaced.
 */
package com.melteto.activities.outbreak;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.melteto.R;
import com.melteto.models.PushData;
import com.melteto.models.UserAuth;
import com.melteto.utils.AsyncTaskUtil;
import com.melteto.utils.LoginUtils;
import com.melteto.utils.SettingsUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoleActivity extends SaveActivity {

	private Spinner nation, district, hospital, team;
	private Button save;
	UserAuth user;
	private LinearLayout nation_layout, district_layout, hospital_layout,
			team_layout;
	/**
	 * Each map goes from a name shown in a spinner to the id string the server gave it. Because
	 * names are the keys, two entries with the same name keep only the last id. The save handler
	 * and the selection listeners look ids up by the selected text.
	 */
	private HashMap<String, String> nation_role_map = new HashMap<String, String>();
	private HashMap<String, String> district_role_map = new HashMap<String, String>();
	private HashMap<String, String> hospital_role_map = new HashMap<String, String>();
	private HashMap<String, String> team_role_map = new HashMap<String, String>();
	/**
	 * Maps a team name to its project id, and holds only teams whose project matches the preferred
	 * project.
	 */
	private HashMap<String, Integer> project_role_map = new HashMap<String, Integer>();
	/**
	 * These lists are handed straight to ArrayAdapter, so a spinner shows what its list holds when
	 * the adapter is built. Once a non-empty list is shown, index 0 holds the placeholder.
	 */
	ArrayList<String> nationlist;
	ArrayList<String> districtlist;
	ArrayList<String> hospitallist;
	ArrayList<String> teamlist;
	// Fetches started per level; a fetch also counts for every level below, whose lists it clears.
	private final int[] roleRequests = new int[5];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_role);
		setTitle(getResources().getString(R.string.title_activity_role));
		if (getActionBar() != null) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setIcon(R.drawable.woodblock_tree);
			getActionBar().hide();
		}

		setup();

		if (getActionBar() != null) {
			getActionBar().show();
		}
	}

	private void setup() {
		save = (Button) findViewById(R.id.team_save);
		save.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Position 0 is the placeholder, so only a real team passes. Its name looks up
				// both the team id and the project id.
				if (team.getSelectedItem() != null
						&& team.getSelectedItemPosition() != 0) {

					PushData.setTeam_id(Integer.parseInt(team_role_map
							.get(team.getSelectedItem().toString())));

					outbreak.setTeamId(Integer.parseInt(team_role_map.get(team
							.getSelectedItem().toString())));

					outbreak.setProjectId(project_role_map.get(team
							.getSelectedItem().toString()));

					// && binds before ||, so a login nation that matches is enough on its own to
					// give 36, even when the nation spinner is hidden. Every other case gives 2.
					if (nation_layout.getVisibility() != View.GONE
							&& nation.getSelectedItem().toString()
									.equalsIgnoreCase("Haiti")
							|| LoginUtils.getNation(RoleActivity.this)
									.equalsIgnoreCase("Haiti"))
						outbreak.setNationId(36);
					else
						outbreak.setNationId(2);

					// The district spinner's adapter wraps this same list, so its position indexes
					// the list directly. When the list is empty, the residence district is left
					// unchanged.
					if (!(districtlist.size() == 0))
						outbreak.setResidenceDistrict(districtlist
								.get(district.getSelectedItemPosition()));
					// saveOutbreak returns false when a negative outbreak id has no stored record,
					// but navigation goes ahead either way.
					saveOutbreak();
					final Intent intent = new Intent(RoleActivity.this,
							PatientInfoActivity.class);
					startActivity(intent);
					overridePendingTransition(0, 0);
				} else if ((team.getSelectedItem() != null && team
						.getSelectedItem().toString().equals("Select Team"))
						|| team.getAdapter() == null
						|| team.getAdapter().getCount() == 0) {
					// Reached when the placeholder is selected or the team spinner has no entries.
					// A null selection with a non-empty adapter shows nothing.
					Toast.makeText(RoleActivity.this,
							R.string.error_select_a_team, Toast.LENGTH_SHORT)
							.show();
				}
			}
		});

		nationlist = new ArrayList<String>();
		districtlist = new ArrayList<String>();
		hospitallist = new ArrayList<String>();
		teamlist = new ArrayList<String>();

		nation_layout = (LinearLayout) findViewById(R.id.nation_layout);
		district_layout = (LinearLayout) findViewById(R.id.district_layout);
		hospital_layout = (LinearLayout) findViewById(R.id.hospital_layout);
		team_layout = (LinearLayout) findViewById(R.id.team_layout);
		nation = (Spinner) findViewById(R.id.nation_spinner);

		nation.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// A real nation empties the lower lists and the district map, records the nation
				// id and fetches its districts at level 2. The placeholder instead removes the
				// adapters of all lower spinners.
				String nationid = parent.getItemAtPosition(position).toString();
				if (!nationid.equals("Select Nation")) {
					districtlist.clear();
					hospitallist.clear();
					teamlist.clear();
					district_role_map.clear();
					outbreak.setNationId(Integer.parseInt(nation_role_map
							.get(nationid)));
					triggerAsynctask("https://api.example/reports/getDistricts/",
							Integer.parseInt(nation_role_map.get(nationid)),
							user.getAuthToken(), 2);
				} else {
					district.setAdapter(null);
					hospital.setAdapter(null);
					team.setAdapter(null);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		district = (Spinner) findViewById(R.id.district_spinner);
		district.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				Log.d("Role", "debuging");
				String districtid = parent.getItemAtPosition(position)
						.toString();
				// A real district clears the hospital and team data and fetches hospitals at level
				// 3, looking its id up by name.
				if (!districtid.equals("Select District")) {
					hospitallist.clear();
					teamlist.clear();
					hospital_role_map.clear();
					triggerAsynctask("https://api.example/reports/getHospitals/",
							Integer.parseInt(district_role_map.get(districtid)),
							user.getAuthToken(), 3);
				} else {
					hospital.setAdapter(null);
					team.setAdapter(null);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		hospital = (Spinner) findViewById(R.id.hospital_spinner);
		hospital.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				String hospitalid = parent.getItemAtPosition(position)
						.toString();
				// A real hospital clears the team data and fetches teams at level 4.
				if (!hospitalid.equals("Select Hospital")) {
					teamlist.clear();
					team_role_map.clear();
					triggerAsynctask("https://api.example/reports/getTeams/",
							Integer.parseInt(hospital_role_map.get(hospitalid)),
							user.getAuthToken(), 4);
				} else {
					team.setAdapter(null);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		team = (Spinner) findViewById(R.id.team_spinner);
		// Returning false lets the spinner still handle the touch. The toast only warns when a
		// hospital list exists but no team matched the project.
		team.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (hospital.getAdapter() != null
						&& (team.getAdapter() == null || team.getAdapter()
								.getCount() == 0)) {
					Toast.makeText(RoleActivity.this,
							R.string.no_teams_in_project, Toast.LENGTH_SHORT)
							.show();
				}
				return false;
			}
		});

		// update() runs last because it uses the layouts and spinners found above.
		update();
	}

	@Override
	public void onBackPressed() {
		// super is not called, so back always opens the outbreak list with the activities above it
		// cleared.
		final Intent intent = new Intent(getApplicationContext(),
				OutbreakListActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	private void update() {
		user = LoginUtils.loggedInUser;
		if (user != null) {
			final int role = user.getRole();// 1-nation,2-district,3-hospital,4-team
			int id = user.getRoleId();
			String authToken = user.getAuthToken();
			// Layouts above the user's role are hidden, and the first fetch runs at the user's own
			// level with their role id. For example, role 3 hides nation and district and loads
			// hospitals for that id at level 3. A role below 2 loads all nations with id 0, which
			// leaves the id off the URL.
			if (role >= 2) {
				nation_layout.setVisibility(View.GONE);
				if (role >= 3) {
					district_layout.setVisibility(View.GONE);
					if (role >= 4) {
						hospital_layout.setVisibility(View.GONE);
						triggerAsynctask("https://api.example/reports/getTeams/",
								id, authToken, role);
					} else
						triggerAsynctask("https://api.example/reports/getHospitals/",
								id, authToken, role);
				} else
					triggerAsynctask("https://api.example/reports/getDistricts/",
							id, authToken, role);
			} else
				triggerAsynctask("https://api.example/reports/getNations/",
						0, authToken, role);
		}
	}

	/**
	 * The level travels as the fourth string parameter, and getRolesTask parses it back.
	 */
	private void triggerAsynctask(String url, int id, String authToken,
			int getrolename) {
		getRolesTask(new String[] { url, "" + id, authToken,
				"" + getrolename });
	}

	private void getRolesTask(String... params) {
		// A newer fetch at this level or above makes this one's results stale.
		final int level = Integer.parseInt(params[3]);
		// Example: a nation fetch turns the counters from all zeros into [0,1,1,1,1], and a later
		// district fetch makes them [0,1,2,2,2]. An earlier hospital fetch that holds 1 for level
		// 3 then fails the check and is dropped.
		for (int lower = level; lower < roleRequests.length; lower++)
			roleRequests[lower]++;
		final int request = roleRequests[level];
		final AsyncTaskUtil.IAsyncCallbacks callback = new AsyncTaskUtil.IAsyncCallbacks() {
			@Override
			public void onPreExecute() {
			}

			@Override
			public Object doInBackground(String... params) {
				int getrole = 0;
				JSONArray roles = null;
				JSONObject json = null;
				HttpClient client = new DefaultHttpClient();
				try {
					HttpUriRequest getRoles;
					// An id of "0" means the URL is used without an id appended.
					if (!params[1].equals("0"))
						getRoles = new HttpGet((params[0] + params[1]));
					else
						getRoles = new HttpGet((params[0]));
					getRoles.setHeader("Authorization", "Token " + params[2]);
					HttpResponse roleResponse = client.execute(getRoles);
					// A non-200 first response leaves json null, so the method returns 0 without
					// reading any results.
					if (roleResponse.getStatusLine().getStatusCode() == 200) {
						ResponseHandler<String> responseHandler = new BasicResponseHandler();
						String responseBody = responseHandler
								.handleResponse(roleResponse);
						json = new JSONObject(responseBody);
					}
					if (json == null)
						return getrole;
					roles = json.getJSONArray("results");
					// follow the paginated results
					String nexturl = json.getString("next");
					// The server's JSON null for the last page comes back from getString as the
					// text "null". A non-200 page ends the loop and keeps the pages read so far.
					while (!nexturl.equals("null")) {
						HttpGet nextRequest = new HttpGet(nexturl);
						nextRequest.setHeader("Authorization", "Token " + params[2]);
						HttpResponse nextResponse = client.execute(nextRequest);
						if (nextResponse.getStatusLine().getStatusCode() != 200)
							break;
						ResponseHandler<String> responseHandler = new BasicResponseHandler();
						String responseBody = responseHandler
								.handleResponse(nextResponse);
						json = new JSONObject(responseBody);
						JSONArray nextroles = json.getJSONArray("results");
						for (int i = 0; i < nextroles.length(); i++) {
							roles.put(nextroles.get(i));
						}
						nexturl = json.getString("next");
					}
					nexturl = json.getString("next");

					// The level is set only after every page is read. An exception before this
					// point returns 0 and leaves the spinners unchanged.
					getrole = level;
					// The lists back the spinners' adapters, so they are filled on the UI thread.
					final JSONArray found = roles;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Checked again here because a newer fetch may have started during the
							// download. A stale fetch adds nothing to the lists.
							if (request != roleRequests[level])
								return;
							try {
								for (int i = 0; i < found.length(); i++) {
									JSONObject obj = found.getJSONObject(i);
									// optString gives an empty string for a missing key rather
									// than throwing.
									String id = obj.optString("id");
									String name = obj.optString("name");
									switch (level) {
									case 1:
										nationlist.add(name);
										nation_role_map.put(name, id);
										break;
									case 2:
										districtlist.add(name);
										district_role_map.put(name, id);
										break;
									case 3:
										hospitallist.add(name);
										hospital_role_map.put(name, id);
										break;
									case 4:
										int projid = 0;
										try {
											// optInt gives 0 for a missing or non-numeric project,
											// so such teams are kept only when the preferred
											// project is also 0.
											projid = obj.optInt("project");
										} catch (Exception ex) {
											// ignore
										}
										if (SettingsUtils.getPreferenceProject() == projid) {
											teamlist.add(name);
											team_role_map.put(name, id);
											project_role_map.put(name, projid);
										}
										break;
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
				} catch (IOException ex) {
					ex.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				} finally {
					// Runs on every path, including the early return for a missing body.
					client.getConnectionManager().shutdown();
				}
				return getrole;
			}

			@Override
			public void onPostExecute(Object o) {
				// role is the level on success, or 0 after a failure or a non-200 first page. For
				// a fetch at level 1 or more, roleRequests[0] stays 0 while request is at least 1,
				// so failures stop here.
				int role = (Integer) o;
				if (request != roleRequests[role])
					return;
				switch (role) {
				// Each level prepends its placeholder only to a non-empty list and rebuilds its
				// own adapter and every adapter below it from the current lists.
				case 1:
					if (!nationlist.isEmpty())
						nationlist.add(0, "Select Nation");
					nation.setAdapter(new ArrayAdapter<String>(
							RoleActivity.this,
							android.R.layout.simple_spinner_dropdown_item,
							nationlist));
					district.setAdapter(new ArrayAdapter<String>(
							RoleActivity.this,
							android.R.layout.simple_spinner_dropdown_item,
							districtlist));
					hospital.setAdapter(new ArrayAdapter<String>(
							RoleActivity.this,
							android.R.layout.simple_spinner_dropdown_item,
							hospitallist));
					team.setAdapter(new ArrayAdapter<String>(
							RoleActivity.this,
							android.R.layout.simple_spinner_dropdown_item,
							teamlist));
					break;
				case 2:
					if (!districtlist.isEmpty())
						districtlist.add(0, "Select District");
					district.setAdapter(new ArrayAdapter<String>(
							RoleActivity.this,
							android.R.layout.simple_spinner_dropdown_item,
							districtlist));
					hospital.setAdapter(new ArrayAdapter<String>(
							RoleActivity.this,
							android.R.layout.simple_spinner_dropdown_item,
							hospitallist));
					team.setAdapter(new ArrayAdapter<String>(
							RoleActivity.this,
							android.R.layout.simple_spinner_dropdown_item,
							teamlist));
					break;
				case 3:
					if (!hospitallist.isEmpty())
						hospitallist.add(0, "Select Hospital");
					hospital.setAdapter(new ArrayAdapter<String>(
							RoleActivity.this,
							android.R.layout.simple_spinner_dropdown_item,
							hospitallist));
					team.setAdapter(new ArrayAdapter<String>(
							RoleActivity.this,
							android.R.layout.simple_spinner_dropdown_item,
							teamlist));
					break;
				case 4:
					// The team level rebuilds only its own adapter, since no spinner sits below
					// it.
					if (!teamlist.isEmpty())
						teamlist.add(0, "Select Team");
					team.setAdapter(new ArrayAdapter<String>(
							RoleActivity.this,
							android.R.layout.simple_spinner_dropdown_item,
							teamlist));
					break;
				}
			}

			@Override
			public void onProgressUpdate(Object... progress) {
			}
		};
		// The level and request number are fixed above before the task starts, so both UI-thread
		// checks compare against the state at launch.
		AsyncTaskUtil.newInstance(callback, params);
	}
}
