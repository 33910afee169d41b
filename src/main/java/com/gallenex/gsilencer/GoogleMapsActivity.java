/*
 * Shows a map centred on a target location handed over through static fields, or a fixed wide view
 * when no target is set. onCreate restores the saved map type, wires the mode buttons, then draws
 * the target marker, its two circles, the current-position marker and every other saved location
 * from MainActivity's parallel lists once the map arrives asynchronously. updateLocation, called
 * statically from outside, stores a new current position and redraws the same overlays on the UI
 * thread. The static instance field is shared by these static helpers and the background threads,
 * which check it before posting UI work. Banner and interstitial ads are loaded only when
 * GoogleWalletMain.shouldShowAds() allows, and the interstitial is offered when Back is pressed.
 */
package com.gallenex.gsilencer;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMapsActivity extends FragmentActivity {
	
	/**
	 * Points at the live activity between onCreate and onDestroy, so static callers such as
	 * updateLocation and showToast can reach the map and post to its UI thread.
	 */
	public static GoogleMapsActivity instance;
	
	/**
	 * Written by the launching code before the activity starts and read by onMapReady and
	 * updateLocation to label the target marker.
	 */
	public static String markerTitle = "";
	public static String markerSnippet = "";
	/**
	 * A targetLatitude of exactly 0 is the "no target" flag: the map then shows the fixed bounds
	 * and the zoom help dialog instead of the target overlays.
	 */
	public static double targetLatitude;
	public static double targetLongitude;
	public static int targetDistance;
	/**
	 * Position of the target in MainActivity's lists. addAllMarkers skips it because the target
	 * marker and circles are drawn separately.
	 */
	public static int targetIndex;
	
	/**
	 * Updated by updateLocation even while no map is open; a currentLatitude of 0 means no
	 * position is known yet and suppresses the "Me" marker in onMapReady.
	 */
	public static double currentLatitude;
	public static double currentLongitude;
	
	/**
	 * Stays null until the getMapAsync callback runs, which is why every mode button handler
	 * checks it first.
	 */
	GoogleMap googleMap;
	
	/**
	 * Set only by the callback registered in onMapReady; updateLocation redraws nothing until it
	 * is true.
	 */
	boolean mapReady = false;
	ProgressBar progressBar = null;
	TextView progressText = null;
	LinearLayout modeLayout = null;
	TextView normalModeButton = null;
	TextView hybridModeButton = null;
	TextView satelliteModeButton = null;
	TextView terrainModeButton = null;

	
	// The name of the Preferences file
	final String PREFS_NAME = "map_settigns";
	// Saved preferences keys
	final String PREF_KEY_MAP_TYPE = "map_type";
	
	/**
	 * Holds the selected map type; loadMapType fills it from preferences and each mode button
	 * overwrites it before saveMapType persists it.
	 */
	int mapType = GoogleMap.MAP_TYPE_HYBRID;
	
	/**
	 * One shared Toast that showToast reuses, so a new message replaces the current text instead
	 * of queuing another toast.
	 */
	static Toast toast;
	
	// COMPUTING ZOOM LEVEL
	int [] zoomDistances = new int[]{
			0, 1, 10, 20, 40, 80, 160, 320, 640, 1280,
			2560, 5120, 10240, 20480, 40960, 81920, 163840, 327680, 655360, 1310720,
			2621440, 5242840, 10485760, 20971520
			};
	
	/**
	 * Paired entry by entry with zoomDistances (24 entries each, matching the index bound in
	 * computeZoomLevel); entry i is the zoom level used for a distance of zoomDistances[i] meters.
	 */
	float [] zoomLevels = new float[]{
			21.00f, 21.00f, 21.00f, 20.25f, 19.25f, 18.25f, 17.25f, 16.25f, 15.25f, 14.25f, 
			13.25f, 12.25f, 11.25f, 10.25f, 9.25f, 8.25f, 7.25f, 6.25f, 5.25f, 4.25f, 
			3.25f, 2.25f, 2.00f, 2.00f
			};
	
	/**
	 * Working values of computeZoomLevel, kept as fields; its result is read from zoomBaseLevel
	 * and zoomFraction as last set by a matching step.
	 */
	float zoomFraction;
	float zoomBaseLevel = 16.0f;
	float zoomDistanceOffset;
	int zoomStepDistance;
	float zoomStepInverse;
	
	/**
	 * Static so the static showInterstitial can reach it; replaced by each prepareInterstitial
	 * call that finds no loaded ad.
	 */
	private static InterstitialAd interstitialAd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_google_maps);
		// Set before anything else that might post through instance, including the threads started
		// by initAds and showZoomLevelHelp.
		GoogleMapsActivity.instance = GoogleMapsActivity.this;
		
		// loadMapType and bindViews must both run before the map callback, because
		// highlightMapType reads mapType and the mode button views.
		loadMapType();
		bindViews();
		
		try {
			SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.google_maps_fragment);
			// The rest of the setup happens in this callback; until it runs googleMap is null and
			// the progress views stay visible.
			mapFragment.getMapAsync(new OnMapReadyCallback() {

				@Override
				public void onMapReady(GoogleMap googleMap) {
					GoogleMapsActivity.this.googleMap = googleMap;
					
					GoogleMapsActivity.this.googleMap.setMapType(mapType);
					GoogleMapsActivity.this.googleMap.a(true);
					highlightMapType();
					setMapClickListener();

					// The fixed bounds are shown with 10 pixels of padding; a failure in that
					// camera move is only printed so the rest of the setup still runs.
					if(targetLatitude ==  0){ // No params are set
						LatLngBounds bounds = new LatLngBounds(new LatLng(12.210334748964282, -16.514251939952377), new LatLng(77.74895090022808, 103.74193746596575));

						try{
							GoogleMapsActivity.this.googleMap.a(CameraUpdateFactory.newLatLngBounds(bounds, 10));
						}catch(Exception error){
							error.printStackTrace();
						}
					}else{
						LatLng target = new LatLng(targetLatitude, targetLongitude);
						LatLng current = new LatLng(currentLatitude, currentLongitude);
						// The target marker's snippet shows the radius in meters, and it is drawn
						// here rather than in addAllMarkers, which skips targetIndex.
						GoogleMapsActivity.this.googleMap.addMarker(new MarkerOptions().position(target).a(markerTitle).b(targetDistance + " Meters").icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_gs_marker_locations)));
						if(currentLatitude != 0){
							instance.googleMap.addMarker(new MarkerOptions().position(current).a("Me").b("I am Here").icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_me)).a(0.5f, 1.0f));
						}
						//Start drawing circle
						if(targetDistance != 0){
							// Two rings share the target centre: the full radius with a
							// translucent fill, and an unfilled ring at a quarter of it (a 400 m
							// target gives 400 m and 100 m rings).
							GoogleMapsActivity.this.googleMap.addCircle(new CircleOptions().center(target).radius(targetDistance).a(0xFFFBB320).a(10.1f).b(0x1F0000FF));
							GoogleMapsActivity.this.googleMap.addCircle(new CircleOptions().center(target).radius(targetDistance*0.25).a(0xFFFBB320).a(8.0f));
						}
						//End drawing circle
						addAllMarkers();
						
						// Zoom comes from computeZoomLevel, so a larger radius yields a wider view
						// that keeps the circle on screen.
						GoogleMapsActivity.this.googleMap.a(CameraUpdateFactory.newLatLngZoom(target, computeZoomLevel()));
					}
					// The callback registered here hides the progress views and sets mapReady,
					// which unlocks redraws in updateLocation.
					GoogleMapsActivity.this.googleMap.a(new GoogleMap.b() {
                        @Override
                        public void a (){
                        	progressBar.setVisibility(View.GONE);
                        	progressText.setVisibility(View.GONE);
                        	mapReady = true;
                        }        
                    });
					
					// Called in both branches; the method itself returns early when a target is
					// set.
					showZoomLevelHelp();
				}
			});
		} catch (Exception error) {
			// Any failure while finding the fragment or requesting the map is logged and printed,
			// and the activity continues without a map, leaving googleMap null.
			Log.e("GoogleMapsActivity: ", "Exception occured..!");
			// If map hadn't been set up
			error.printStackTrace();
		}

		// Runs after the map request regardless of whether it succeeded.
		initAds();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cleared so the static helpers and background threads stop posting work to a destroyed
		// activity. The interstitial and its listener hold this activity, so they go too.
		instance = null;
		interstitialAd = null;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consuming Back and finishing here lets the interstitial be shown on the way out instead
		// of the default Back handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Show ads
			showInterstitial();
			GoogleMapsActivity.this.finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	void showZoomLevelHelp(){
		 // The target check and the instance check run on a new thread, and the dialog itself is
		 // then built on the UI thread through instance.
		 new Thread(new Runnable() {

	            @Override
	            public void run() {
	            	if(targetLatitude != 0) // Do not show zoom level help if displaying target location
	            		return;
	            	
	            	if(instance != null){
	            		instance.runOnUiThread(new Runnable(){

							@Override
							public void run() {
								final Dialog dialog = new Dialog(GoogleMapsActivity.instance, R.style.Custom_Dialog);
								dialog.setContentView(R.layout.zoom_level_help_dialog);
								// Not cancelable, so only the OK text view closes the dialog.
								dialog.setCancelable(false);
								
								TextView okTextView = (TextView) dialog.getWindow().findViewById(R.id.about_dialog_tv_ok_button);
								okTextView.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v)
									{
										dialog.dismiss();
									}
								});
								
								// The dialog's own banner is loaded only when ads are enabled and
								// becomes visible from its listener callback.
								if (GoogleWalletMain.shouldShowAds()) {
									final AdView view = (AdView) dialog.getWindow().findViewById(R.id.adview);
									view.setAdListener(new AdListener() {
										@Override
										public void a() {
											super.a();
											view.setVisibility(View.VISIBLE);
										}
									});

									AdRequest.Builder builder = new AdRequest.Builder();
									builder.b("0BA6F0BD18EC417AE14090D90A973731");
									builder.b("EECCCB2FA3276B65C2F82CA769C7673A");
									builder.b("B3CAB9B3251BF6B52968629C40D1A2FE");
									builder.b("70114161C9D56DF3B3F488FFCCE95A2A");
									builder.b("55D50533C3EB1363D80FB078B83EE425");
									AdRequest adRequest = builder.a();
									view.loadAd(adRequest);	
								}
								
								dialog.show();
							}	
	            		});
	            	}
	            }
	 
	        }).start();
	}
	
	void loadMapType(){
		// Mode 0 is Context.MODE_PRIVATE; hybrid is the fallback when nothing has been saved yet.
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
		mapType = prefs.getInt(PREF_KEY_MAP_TYPE, GoogleMap.MAP_TYPE_HYBRID);
	}
	
	void saveMapType(){
		// commit() writes synchronously, so it runs off the UI thread; mapType is read when the
		// thread runs, not when the button was pressed.
		new Thread(new Runnable() {
            @Override
            public void run() {
            	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
        	  	prefs.edit().putInt(PREF_KEY_MAP_TYPE, mapType).commit();
            }
        }).start();
	}
	
	/**
	 * Finds the first table distance above targetDistance and interpolates linearly from the entry
	 * before it. Example: 100 m stops at index 6 (160), so base 18.25, step 160-80=80, offset
	 * 100-80=20, fraction 20/80=0.25, giving 18.0. A distance of 0 stops at index 1 and gives
	 * 21.0.
	 */
	float computeZoomLevel(){
		int distanceIndex = 0;
		// Index 0 never matches for a non-negative distance because 0 < 0 is false, so
		// distanceIndex-1 is at least 0 whenever the branch is taken.
		while(distanceIndex <= 23){
			if(targetDistance < zoomDistances[distanceIndex]){
				// Found the first distance greater than ours, compute the fraction of zoom level change for a smooth transition
				zoomBaseLevel = zoomLevels[distanceIndex-1];
				zoomStepDistance = zoomDistances[distanceIndex] - zoomDistances[distanceIndex-1];
				zoomStepInverse = 1.0f/zoomStepDistance;
				zoomDistanceOffset = targetDistance-zoomDistances[distanceIndex-1];
				zoomFraction = zoomStepInverse*zoomDistanceOffset;
				break;
			}else{
				// We check next index
				distanceIndex++;
			}
		}
		
		return zoomBaseLevel-zoomFraction;
	}
	
	
	/**
	 * Reads MainActivity's titles, latitudes, longitudes and radiuses as parallel lists sharing
	 * one index; the loop is bounded by titles, so the other lists must be at least as long.
	 */
	void addAllMarkers(){
		if(MainActivity.instance == null)
			return;
		
		for(int i = 0; i < MainActivity.instance.titles.size(); i++){
			if(i == targetIndex) // ignore target location we've already set it's maker and circle
				continue; // continue launches the next iteration of the loop
			// Entries with an empty latitude get no marker at all; a latitude or longitude that
			// fails to parse drops the whole entry and is only logged.
			if(MainActivity.instance.latitudes.get(i).equals("") == false){
				try{
					Double latitude = Double.parseDouble(MainActivity.instance.latitudes.get(i));
					Double longitude = Double.parseDouble(MainActivity.instance.longitudes.get(i));
		    		LatLng latLng = new LatLng(latitude , longitude);
		    		
		    		//Start marker
		    		googleMap.addMarker(new MarkerOptions().position(latLng).a(MainActivity.instance.titles.get(i)).b(MainActivity.instance.radiuses.get(i)+" Meters").icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_gs_marker_locations)));
		    		//End marker
		    		
		    		//Start drawing circle
		    		if(MainActivity.instance.radiuses.get(i).equals("") == false){
		    			try{
		    				// A radius that fails to parse still leaves the marker in place, just
		    				// without a circle; a radius of 0 also draws no circle.
		    				int radius = Integer.parseInt(MainActivity.instance.radiuses.get(i));
		    				if(radius != 0)
		    					googleMap.addCircle(new CircleOptions().center(latLng).radius(radius).a(0xFF2F6FCF).a(10.1f).b(0x1F7F7F7F));
		    			}catch(NumberFormatException  error){
		    				Log.e("GoogleMapsActivity: ", "NumberFormatException addAllMarkers() #189");
		    			}
		    		}
		    		//End drawing circle
		    		
				}catch(NumberFormatException  error){
					Log.e("GoogleMapsActivity: ", "NumberFormatException addAllMarkers() #170, #172");
				}
			}
    	}

	}
	
	/**
	 * Always stores the new coordinates, so a map opened later starts with them; the redraw is
	 * posted only when the activity exists, the map is set and mapReady is true.
	 */
	public static void updateLocation(Location location){
		currentLatitude = location.getLatitude();
		currentLongitude = location.getLongitude();
		if(GoogleMapsActivity.instance != null){
			// The posted runnable rechecks instance because onDestroy may clear it before the
			// runnable runs on the UI thread.
			if(instance.googleMap != null && instance.mapReady){
				instance.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// The map may have closed since this was posted.
						if(instance == null) return;
						instance.googleMap.a();
						// We need to add target marker
						LatLng target = new LatLng(targetLatitude, targetLongitude);
						LatLng current = new LatLng(currentLatitude, currentLongitude);
						// Target overlays are drawn only when a target is set, matching the
						// sentinel used in onMapReady; the "Me" marker is always drawn since a
						// location was just given.
						if(targetLatitude != 0) instance.googleMap.addMarker(new MarkerOptions().position(target).a(markerTitle).b(targetDistance+" Meters").icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_gs_marker_locations)));
						instance.googleMap.addMarker(new MarkerOptions().position(current).a("Me").b("I am Here").icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_me)).a(0.5f, 1.0f));
						
						//Start drawing circle
						if(targetLatitude != 0 && targetDistance != 0){
							instance.googleMap.addCircle(new CircleOptions().center(target).radius(targetDistance).a(0xFFFBB320).a(10.1f).b(0x1F0000FF));
							instance.googleMap.addCircle(new CircleOptions().center(target).radius(targetDistance*0.25).a(0xFFFBB320).a(8.0f));
						}
						//End drawing circle
						
						instance.addAllMarkers();
					}
				});
			}
		}
	}
	
	/**
	 * Each mode button ignores taps until the map exists, then applies its type, moves the pressed
	 * highlight to itself, stores mapType and persists it.
	 */
	void bindViews(){
		progressBar = (ProgressBar) findViewById(R.id.activity_google_maps_progressbar);
		progressText = (TextView) findViewById(R.id.progress_textview);
		
		normalModeButton = (TextView) findViewById(R.id.activity_google_maps_normal_button_tv);
		hybridModeButton = (TextView) findViewById(R.id.activity_google_maps_hybrid_button_tv);
		satelliteModeButton = (TextView) findViewById(R.id.activity_google_maps_satellite_button_tv);
		terrainModeButton = (TextView) findViewById(R.id.activity_google_maps_terrain_button_tv);
		
		modeLayout = (LinearLayout) findViewById(R.id.google_maps_mode_hlayout);
		
		normalModeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(googleMap != null){
					googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
					resetModeButtons();
					normalModeButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.rectangular_clear_button_pressed));
					mapType = GoogleMap.MAP_TYPE_NORMAL;
					
					saveMapType();
				}
			}
		});
		
		hybridModeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(googleMap != null){
					googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
					resetModeButtons();
					hybridModeButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.rectangular_clear_button_pressed));
					mapType = GoogleMap.MAP_TYPE_HYBRID;
					
					saveMapType();					
				}
			}
		});


		
		satelliteModeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(googleMap != null){
					googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
					resetModeButtons();
					satelliteModeButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.rectangular_clear_button_pressed));
					mapType = GoogleMap.MAP_TYPE_SATELLITE;
					
					saveMapType();
				}
			}
		});

		terrainModeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(googleMap != null){
					googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
					resetModeButtons();
					terrainModeButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.rectangular_clear_button_pressed));
					mapType = GoogleMap.MAP_TYPE_TERRAIN;
					
					saveMapType();
				}
			}
		});
	}
	
	void setMapClickListener(){
		// The listener toggles the mode bar between visible and gone each time it is invoked with
		// a point.
		googleMap.a(new GoogleMap.a() {
			
			@Override
			public void a(LatLng point) {
				if(modeLayout.getVisibility() == View.VISIBLE){
					// If visible then hide
					hideModeLayout();
				}else{
					showModeLayout();
				}
			}
		});
	}
	
	/**
	 * Puts every mode button back to the normal selector so that only one shows the pressed
	 * background afterwards.
	 */
	void resetModeButtons(){
		normalModeButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_rectangular_clear_button));
		hybridModeButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_rectangular_clear_button));
		satelliteModeButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_rectangular_clear_button));
		terrainModeButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_rectangular_clear_button));
	}
	
	/**
	 * Highlights the button matching the restored mapType; any other value leaves all four
	 * unhighlighted.
	 */
	void highlightMapType(){
		resetModeButtons();
		if(mapType == GoogleMap.MAP_TYPE_NORMAL){
			normalModeButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.rectangular_clear_button_pressed));
		}else if(mapType == GoogleMap.MAP_TYPE_HYBRID){
			hybridModeButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.rectangular_clear_button_pressed));
		}else if(mapType == GoogleMap.MAP_TYPE_SATELLITE){
			satelliteModeButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.rectangular_clear_button_pressed));
		}else if(mapType == GoogleMap.MAP_TYPE_TERRAIN){
			terrainModeButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.rectangular_clear_button_pressed));
		}
	}

	void showModeLayout(){
		modeLayout.setVisibility(View.VISIBLE);
	}
	
	void hideModeLayout(){
		modeLayout.setVisibility(View.GONE);
	}
	
	/**
	 * Does nothing when MainActivity.enableToastNotifications is off or no activity is live; the
	 * toast is built from the application context and shown on the UI thread.
	 */
	public static void showToast(final String message){
		if(MainActivity.enableToastNotifications){
			if(instance != null){
				instance.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The first call creates the toast with LENGTH_LONG; later calls only
						// replace its text and show it again.
						if(toast != null){
							toast.setText(message);
							toast.show();
						}else{
							toast = Toast.makeText(GoogleMapsActivity.instance.getApplicationContext(), message, Toast.LENGTH_LONG);
							toast.show();
						}
					}
				});
			}
		}
	}
	
	/* Prepare ads */
	void initAds(){
		 // shouldShowAds() is checked on a background thread, and the ad views are then touched
		 // only on the UI thread through instance.
		 new Thread(new Runnable() {

	            @Override
	            public void run() {
	            	if(GoogleWalletMain.shouldShowAds()){
		            	if(instance != null){
		            		instance.runOnUiThread(new Runnable(){

								@Override
								public void run() {
									initAdMob();
								}	
		            		});
		            	}
	            	}	
	            }
	 
	        }).start();
	}
	   
	/**
	 * Loads the layout banner, making it visible from its listener callback, and then starts the
	 * interstitial chain.
	 */
	private void initAdMob(){
		Log.e("Ads: ", "initAdMob()");
		final AdView adView = (AdView) findViewById(R.id.adview);
		adView.setAdListener(new AdListener() {
			@Override
			public void a() {
				super.a();
				adView.setVisibility(View.VISIBLE);
			}
		});
		
		AdRequest.Builder builder = new AdRequest.Builder();
		
		builder.b("0BA6F0BD18EC417AE14090D90A973731");
		builder.b("EECCCB2FA3276B65C2F82CA769C7673A");
		builder.b("B3CAB9B3251BF6B52968629C40D1A2FE");
		builder.b("70114161C9D56DF3B3F488FFCCE95A2A");
		builder.b("55D50533C3EB1363D80FB078B83EE425");
		AdRequest adRequest = builder.a();
		adView.loadAd(adRequest);

	 	prepareInterstitial();
	   
	}
	
	private void prepareInterstitial() { 
		Log.e("Ads:", "prepareInterstitial()");
		if(instance == null)
			return;
		
		// If an ad is already loaded then do not request it again
		if(interstitialAd != null && interstitialAd.a()){
			Log.e("Ads:", "Interstitial has already prepared...");
			return;
		}
	    	
	    // A fresh interstitial is tied to the live activity; onDestroy drops the reference again.
	    interstitialAd = new InterstitialAd(instance);
	    interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
	    // The listener requests the next interstitial from its callback, so after one is used a
	    // new one is loaded while the activity remains.
	    interstitialAd.setAdListener(new AdListener() {
	    	@Override
	        public void c() {
	        	prepareInterstitial();
	        	super.c();
	        }
	     });
	    	
	    AdRequest adRequest = new AdRequest.Builder()
	    	.b("0BA6F0BD18EC417AE14090D90A973731")
	    	.b("EECCCB2FA3276B65C2F82CA769C7673A")
	    	.b("B3CAB9B3251BF6B52968629C40D1A2FE")
			.b("70114161C9D56DF3B3F488FFCCE95A2A")
			.b("55D50533C3EB1363D80FB078B83EE425")
	        .a();
	    
	    interstitialAd.loadAd(adRequest);
	}

 
    
    /**
     * Static so onKeyDown can call it just before finish(); it returns early when ads are
     * disabled.
     */
    private static void showInterstitial(){
    	Log.e("Ads: ", "showInterstitial()...");
    	if(!GoogleWalletMain.shouldShowAds()){
    		Log.e("Ads:", "showAds == false");
    		return;	
    	}
    		
    	// The toast goes out through showToast, so it also depends on the toast setting and on a
    	// live instance.
    	showToast("Ads can be removed from menu");
    	if (interstitialAd != null) {
    		Log.e("Ads:", "showInterstitial().mInterstitial != null");
  	        // A ready ad is shown and a replacement requested; one not ready yet gets a fresh
  	        // request instead, and neither happens if no activity is live.
  	        if (interstitialAd.a()) {
  	        	Log.e("Ads:", "showInterstitial().isLoaded()==true");
  	          	interstitialAd.b();
  	          	if(instance != null)
  	          		instance.prepareInterstitial();
  	        }else{
  	        	Log.e("Ads:", "showInterstitial().isLoaded()==false");
  	        	// If ad couldn't be loaded then request for new ad
  	        	if(instance != null)
  	          		instance.prepareInterstitial();  
  	        }
    	 }
	}
}
