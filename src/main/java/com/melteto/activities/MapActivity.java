/*
 * Lets the user pick a point on a map and returns it to the caller as an activity result. onCreate
 * binds the buttons and the places search field. The map then arrives asynchronously, and
 * mapLoaded centres it on the INITIAL_GPS extra, or on a synchronously fixed current location, and
 * draws a marker there. The set button stores the camera centre in geoPosition. handleBack then
 * resolves a text for that position and finishes with RESULT_OK, carrying GPS_RESULT and
 * GPS_TEXT_RESULT; without a valid position it finishes with RESULT_CANCELED. The three type
 * buttons share mapType, which changeMapType applies to the map and shows by highlighting the
 * matching button.
 */
package com.melteto.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.melteto.R;
import com.melteto.adapters.PlacesAutoCompleteAdapter;
import com.melteto.models.GeoPosition;
import com.melteto.utils.ActivityUtil;
import com.melteto.utils.GPSUtils;
import com.melteto.utils.LocationTaskUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public class MapActivity extends Activity {

	/** Info logger. */
	private static Logger logger = Logger.getLogger(MapActivity.class.toString());
	/**
	 * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
	 */
	private static final int MY_PERMISSIONS_REQUEST_COARSE_LOCATION = 0;
	/**
	 * Extra key under which the chosen GeoPosition is returned on success, next to its text under
	 * GPS_TEXT_RESULT.
	 */
	public static final String GPS_RESULT = "GPS_POSITION";
	public static final String GPS_TEXT_RESULT = "GPS_TEXT_POSITION";
	/**
	 * Extra read in mapLoaded as the starting position; when it is absent the current location is
	 * fixed instead.
	 */
	public static final String INITIAL_GPS = "INITIAL_GPS";
  /**
   * Optional title extra, applied in setup only when it is not empty.
   */
  public static final String MAP_TITLE = "MAP_TITLE";

	/**
	 * First holds the starting position until its marker is drawn, then the position to return;
	 * handleBack returns a result only while this is valid.
	 */
	private GeoPosition geoPosition;
	/**
	 * Stays null until getMapAsync delivers the map, which is why changeMapType and savePosition
	 * check it before use.
	 */
	private GoogleMap map;
	private MapView mapView;
	private Button setBtn;
	private Button mapBtn;
	private Button hybridBtn;
	private Button satelliteBtn;
	/**
	 * Set by the three type buttons before each call to changeMapType; it starts as normal, so the
	 * map button is highlighted first.
	 */
	private int mapType = GoogleMap.MAP_TYPE_NORMAL;
	private AutoCompleteTextView placesAutoComplete;
	private PlacesAutoCompleteAdapter placesAdapter;

	/**
	 * Called on Activity creation. Sets up the variable bindings with the layout and the map.
	 *
	 * @param savedInstanceState
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_map);
		if (getActionBar() != null) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setIcon(R.drawable.woodblock_tree);
			getActionBar().hide();
		}
		setup(savedInstanceState);
		if (getActionBar() != null) {
			getActionBar().show();
		}
	}

	private void setup(Bundle bundle) {
		if (getIntent() != null) {
		  String title = getIntent().getStringExtra(MAP_TITLE);
		  if(StringUtils.isNotEmpty(title)){
        setTitle(title);
      }
    }
		// Bind UI objects for interaction.
		setBtn = (Button) findViewById(R.id.set_location);
		setBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				savePosition();
			}
		});
		mapBtn = (Button) findViewById(R.id.map_btn);
		hybridBtn = (Button) findViewById(R.id.hybrid_btn);
		satelliteBtn = (Button) findViewById(R.id.satellite_btn);

    Drawable icon = getResources().getDrawable(android.R.drawable.ic_menu_search);
    final Drawable cancel = getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);

		// Black and white color filters for the search and clear icons.
		LightingColorFilter lightBlackFilter =
				new LightingColorFilter(0xFF000000, 0xFF000000);
		LightingColorFilter lightWhiteFilter =
				new LightingColorFilter(0xFFFFFFFF, 0xFFFFFFFF);
		icon.setColorFilter(lightBlackFilter);
		cancel.setColorFilter(lightWhiteFilter);

		mapBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mapType = GoogleMap.MAP_TYPE_NORMAL;
				changeMapType();
			}
		});
		hybridBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mapType = GoogleMap.MAP_TYPE_HYBRID;
				changeMapType();
			}
		});
		satelliteBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mapType = GoogleMap.MAP_TYPE_SATELLITE;
				changeMapType();
			}
		});

		// Gets the GoogleMap from the MapFragment and does initialization stuff
		MapFragment mapFragment = ((MapFragment) getFragmentManager()
				.findFragmentById(R.id.map_fragment));
		// mapLoaded runs only once the map is assigned, so everything it does can use map
		// directly.
		mapFragment.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				map = googleMap;
				mapLoaded();
			}
		});

		placesAutoComplete = (AutoCompleteTextView) findViewById(R.id.places_map);
		placesAdapter = new PlacesAutoCompleteAdapter(this, android.R.layout.simple_list_item_1);
		placesAutoComplete.setAdapter(placesAdapter);
		placesAutoComplete
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapterView, View view, int position,
											long id) {
						autoCompleteItemClicked(position);
					}
				});
		placesAutoComplete.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The clear icon is tinted black while the field holds text and white when it is
				// empty; both callbacks apply the same rule, so the tint follows every edit.
				if (placesAutoComplete.length() <= 0) {
					cancel.setColorFilter(lightWhiteFilter);
				} else {
					cancel.setColorFilter(lightBlackFilter);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (placesAutoComplete.length() <= 0) {
					cancel.setColorFilter(lightWhiteFilter);
				} else {
					cancel.setColorFilter(lightBlackFilter);
				}
			}
		});
		placesAutoComplete.setOnTouchListener(new View.OnTouchListener() {
			final int DRAWABLE_LEFT = 0;
			final int DRAWABLE_TOP = 1;
			final int DRAWABLE_RIGHT = 2;
			final int DRAWABLE_BOTTOM = 3;
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				// A finger lifted within the right drawable's width of the field's right edge
				// counts as a tap on the clear icon. For example, with right 1000 and a 48 px
				// icon, x 952 or more clears the field. Returning true consumes that tap; every
				// other touch returns false, so normal focus and typing still happen.
				if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
					if (motionEvent.getRawX() >= (placesAutoComplete.getRight() -
							placesAutoComplete.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
						placesAutoComplete.setText("");
						cancel.setColorFilter(lightWhiteFilter);
						return true;
					}
				}
				return false;
			}
		});
	}

	/**
	 * Hides the keyboard and moves the camera to the place behind the chosen suggestion, using its
	 * place id.
	 */
	private void autoCompleteItemClicked(int position) {
		hideKeyboard();
		final String placeId = placesAdapter.getItem(position).getPlaceId();
		if (placesAdapter.getItem(position) != null) {
			moveMapCameraAndfetchLatLongFromPlaceID(placesAdapter.getItem(position).getPlaceId());
		}
	}

	private void mapLoaded() {
		try {
			// A failure to initialise is only logged, and setup of the map continues.
			MapsInitializer.initialize(MapActivity.this);
		} catch (Exception e) {
			Log.e("","",e);
		}
		if(getIntent() != null){
			geoPosition = (GeoPosition)getIntent().getSerializableExtra(INITIAL_GPS);
		}
		if(geoPosition == null) {
			geoPosition = GPSUtils.fixCurrentLocationSync(this);
		}
		// The camera moves and a marker is drawn only for a valid position, at zoom 16.
		if (GeoPosition.valid(geoPosition)) {
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(GeoPosition.convertToLatLang(geoPosition),
					16.0F));
			Bitmap traceBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.map_location_icon);
			// The marker icon is scaled to a quarter of its size: a 200x120 bitmap gives 50x30 and
			// a scale of 0.25 on both axes, and createBitmap with the matrix and filtering on
			// returns the smoothed, scaled copy.
			int desiredWidth = traceBitmap.getWidth()/4;
			int desiredHeight = traceBitmap.getHeight()/4;
			float scaleWidth = ((float)desiredWidth)/traceBitmap.getWidth();
			float scaleHeight = ((float)desiredHeight)/traceBitmap.getHeight();
			Matrix mat = new Matrix();
			mat.postScale(scaleWidth, scaleHeight);
			Bitmap scaledTraceBitmap = Bitmap.createBitmap(traceBitmap, 0,  0, traceBitmap.getWidth(), traceBitmap.getHeight(), mat, true);
			double lat = geoPosition.getLocationLatitude();
			double lng = geoPosition.getLocationLongitude();
			MarkerOptions markerOptions =
					new MarkerOptions().position(new LatLng(lat, lng)).title("Selected").alpha(0.5f);
			markerOptions.icon(BitmapDescriptorFactory.fromBitmap(scaledTraceBitmap));
			map.addMarker(markerOptions);
			// Cleared so that going back without pressing set cancels instead of returning the
			// starting position.
			geoPosition = null;
		}
		map.getUiSettings().setMyLocationButtonEnabled(true);
		map.getUiSettings().setZoomGesturesEnabled(true);
		changeMapType();

		// On API 23 and above, holding neither location permission triggers a request for both,
		// and the my-location layer is enabled later in onRequestPermissionsResult. Older
		// versions, or an existing grant, enable it at once.
		if (Build.VERSION.SDK_INT >= 23 &&
				ContextCompat.checkSelfPermission(this,
						Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
				ContextCompat.checkSelfPermission(this,
						Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION,
					Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_COARSE_LOCATION);
		} else {
			// Permission has already been granted
			map.setMyLocationEnabled(true);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == MY_PERMISSIONS_REQUEST_COARSE_LOCATION && map != null) {
			// One granted entry is enough to enable the layer; an empty result array, as from a
			// cancelled request, leaves it off.
			for (int result : grantResults) {
				if (result == PackageManager.PERMISSION_GRANTED) {
					map.setMyLocationEnabled(true);
					break;
				}
			}
		}
	}

	/**
	 * Takes the camera centre as the result. A valid position goes to handleBack for text lookup;
	 * otherwise geoPosition is reset and a toast is shown, so a later back press cancels.
	 */
	private void savePosition() {
		geoPosition = null;
		if(map != null){
			geoPosition = GeoPosition.convertGeoPosition(map.getCameraPosition().target);
		}
		if(GeoPosition.valid(geoPosition)) {
			handleBack();
		} else {
			geoPosition = null;
			Toast.makeText(this, R.string.unable_to_save_location, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Every button is first reset to white and then the selected one is greyed, so exactly one is
	 * highlighted; an unknown type highlights the map button. Before the map is ready only the
	 * buttons change.
	 */
	private void changeMapType(){
		if(map != null) {
			map.setMapType(mapType);
		}
		int white = getResources().getColor(R.color.white_color);
		mapBtn.setBackgroundColor(white);
		hybridBtn.setBackgroundColor(white);
		satelliteBtn.setBackgroundColor(white);
		int grey = getResources().getColor(R.color.grey_map_btn_color);
		switch (mapType){
			case GoogleMap.MAP_TYPE_NORMAL:
				mapBtn.setBackgroundColor(grey);
				break;
			case GoogleMap.MAP_TYPE_HYBRID:
				hybridBtn.setBackgroundColor(grey);
				break;
			case GoogleMap.MAP_TYPE_SATELLITE:
				satelliteBtn.setBackgroundColor(grey);
				break;
			default:
				mapBtn.setBackgroundColor(grey);
				break;
		}
	}

	//map logging
	private void logLocation() {
		// Logs the camera target beside a screen point built from half the far-right x and half
		// the near-left y, converted back to lat/lng. For example, farRight (1080, 0) and nearLeft
		// (0, 1920) give the point (540, 960).
		LatLng latLng = map.getCameraPosition().target;
		Projection projection = map.getProjection();
		VisibleRegion vr = projection.getVisibleRegion();

		Point leftSide = projection.toScreenLocation(vr.farRight);
		Point bottom = projection.toScreenLocation(vr.nearLeft);
		Point center = new Point(leftSide.x/2, bottom.y/2);

		LatLng centerLatLng = map.getProjection().fromScreenLocation(center);
		logger.log(Level.INFO, "Center From camera: Long: "+latLng.longitude + " Lat" +  latLng.latitude);
		logger.log(Level.INFO, "x:"+leftSide.x+ "y:"+ leftSide.y);
		logger.log(Level.INFO, "y:"+bottom.x+ "y:"+ bottom.y);
		logger.log(Level.INFO, "Center From Point: Long: "+centerLatLng.longitude + " Lat" + centerLatLng.latitude);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_map, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The home/up button takes the same path as the back key.
		if (id == android.R.id.home) {
			handleBack();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		handleBack();
	}

	/**
	 * A valid position starts an asynchronous text lookup, and only its success callback finishes
	 * the activity; without one the activity cancels and finishes at once.
	 */
	private void handleBack(){
		if(GeoPosition.valid(geoPosition)) {
			updateLocationTextAndfetchLocationText(geoPosition);
		} else {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	private void hideKeyboard() {
		ActivityUtil.hideKeyboard(this);
	}

	private void moveMapCameraAndfetchLatLongFromPlaceID(String placeID) {

		// An empty place id is ignored. On success the camera moves to zoom 16, and errors are
		// only printed.
		if (StringUtils.isEmpty(placeID)) {
			return;
		}

		LocationTaskUtil.fetchLatLongFromPlaceID(placeID, new LocationTaskUtil.ILatLongFetchTaskCallback() {
			@Override
			public void onSuccess(double lat, double lng) {
				LatLng latlang = new LatLng(lat, lng);
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(latlang, 16.0F));
			}

			@Override
			public void onError(Exception exception) {
				exception.printStackTrace();
			}
		});
	}

	private void updateLocationTextAndfetchLocationText(final GeoPosition geoPosition) {

		if (geoPosition == null) {
			return;
		}

		// On success the position and its text are returned and the activity finishes. On no
		// internet or error, geoPosition is cleared and a toast is shown, leaving the activity
		// open so the next back press cancels.
		LocationTaskUtil.fetchLocationText(this, geoPosition, new LocationTaskUtil.ILocationTaskCallback() {
			@Override
			public void onSuccess(String locationText) {
				Intent intent = new Intent();
				intent.putExtra(GPS_RESULT, geoPosition);
				intent.putExtra(GPS_TEXT_RESULT, locationText);
				setResult(RESULT_OK, intent);
				MapActivity.this.finish();
			}

			@Override
			public void onNoInternet() {
				MapActivity.this.geoPosition = null;
				Toast.makeText(MapActivity.this, R.string.unable_to_save_location, Toast.LENGTH_LONG).show();
			}

			@Override
			public void onError(Exception e) {
				e.printStackTrace();
				MapActivity.this.geoPosition = null;
				Toast.makeText(MapActivity.this, R.string.unable_to_save_location, Toast.LENGTH_LONG).show();
			}
		});
	}
}
