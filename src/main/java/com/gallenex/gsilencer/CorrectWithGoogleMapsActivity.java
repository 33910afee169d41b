/*
 * Lets the user pick a center point and radius on a Google map and hands them back to
 * MainActivity's input fields. The chosen center, the radius and the defaults live in public
 * static fields, so they persist between launches of this screen and are read when the map becomes
 * ready. A center latitude of exactly 0 means no center has been chosen yet. onCreate binds the
 * views and the radius input, then requests the map asynchronously; the ready callback draws the
 * other saved areas, draws the current one, positions the camera and shows help dialogs. Map
 * callbacks and radius edits redraw the circles and set mapDirty, which makes Back ask before
 * leaving.
 */
package com.gallenex.gsilencer;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.g;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

public class CorrectWithGoogleMapsActivity extends FragmentActivity {
	/**
	 * Set in onCreate and cleared in onDestroy; background threads use it to reach the UI thread,
	 * and a null value makes them skip their dialogs or ads.
	 */
	public static CorrectWithGoogleMapsActivity instance;
	private static g		   adUnit;

	GoogleMap googleMap;
	
	public static String defaultTitle = "Untitled";
	public static String defaultDescription = "Undescriptive";
	/**
	 * Together with centerLongitude this holds the chosen center; a value of 0 selects the default
	 * camera bounds and the zoom help dialog.
	 */
	public static double centerLatitude = 0;
	public static double centerLongitude = 0;
	/**
	 * Radius in meters for the orange circle and for the zoom calculation; it is reset to 75 when
	 * the user discards changes.
	 */
	public static int radiusMeters = 75;
	public static int radiusBackup = 0;
	
	/**
	 * Set by map callbacks and radius edits; while true, Back opens the exit dialog instead of
	 * finishing.
	 */
	boolean mapDirty = false;
	
	ProgressBar progressBar = null;
	TextView progressText   = null;
	
	LinearLayout modeLayout 		  = null;
	TextView	 normalModeButton 	  = null;
	TextView	 hybridModeButton 	  = null;
	TextView	 satelliteModeButton  = null;
	TextView	 terrainModeButton 	  = null;
	
	EditText radiusInput = null;
	TextView backButton  = null;
	
	/**
	 * Preferences file and key that record whether the map help dialog still needs to be shown.
	 */
	String prefsName = "b.h.p.n";
	String prefsKey  = "b.h.p.key";
	
	/**
	 * Preferences file and key where saveMapType stores the last chosen map type.
	 */
	final String settingsPrefsName = "map_settigns";
	final String mapTypeKey 	   = "map_type";
	
	int mapType = GoogleMap.MAP_TYPE_NORMAL;
	
	/**
	 * Radius breakpoints in meters, each roughly double the previous one; getZoomAdjustment finds
	 * the first breakpoint above the radius and interpolates between neighbouring zoomScales
	 * entries, giving about one zoom level per doubling.
	 */
	int []   zoomThresholds   = {0, 1, 10, 20, 40, 80, 160, 320, 640, 1280, 2560, 5120, 10240, 20480, 40960, 81920, 163840, 327680, 655360, 1310720, 2621440, 5242840, 10485760, 20971520};
    /**
     * Zoom level for the breakpoint at the same index; it must have the same length (24) as
     * zoomThresholds.
     */
    float [] zoomScales       = {21.0f,	21.0f, 21.0f, 20.25f, 19.25f, 18.25f, 17.25f, 16.25f, 15.25f, 14.25f, 13.25f, 12.25f, 11.25f, 10.25f, 9.25f, 8.25f, 7.25f, 6.25f, 5.25f, 4.25f, 3.25f, 2.25f, 2.0f, 2.0f};
	/**
	 * Working values of getZoomAdjustment, kept in fields, so when no breakpoint matches, the
	 * previous result is returned again.
	 */
	float zoomBase 		 	  = 16.0f;
    int   zoomStepSize   	  = 0;
    float zoomDelta 		  = 0;
    float zoomStepInverse 	  = 0;
    float zoomInterpolation   = 0;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_correct_using_google_maps);
        
        instance = this;
        
        // Views must be bound before setupRadiusInput runs and before any click can arrive.
        bindViews();
        setupRadiusInput();
        
        try {
        	((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.google_maps_fragment)).getMapAsync(new OnMapReadyCallback() {
        		@Override
        		public void onMapReady(GoogleMap map) {
        			try {
        				googleMap = map;
        				// Starts in hybrid mode regardless of the mapType saved by saveMapType.
        				googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        				googleMap.a(true);
        				// Other entries' areas are drawn first, so the current circle is added
        				// after them.
        				addAllMarkers();
        				
        				// No center chosen yet: frame a fixed bounding box with 10 pixels of
        				// padding instead of zooming to a point.
        				if(centerLatitude == 0) {
        					LatLngBounds bounds = new LatLngBounds(new LatLng(12.210334748964282, -16.514251939952377), new LatLng(77.74895090022808, 103.74193746596575));
        					googleMap.a(CameraUpdateFactory.newLatLngBounds(bounds, 10));
        				} else {
            				LatLng center = new LatLng(centerLatitude, centerLongitude);

            				// A zero radius draws no circle, but the camera is still centered.
            				if(radiusMeters != 0) {
            					googleMap.addCircle(new CircleOptions().center(center).radius(radiusMeters).a(Color.argb(255, 251, 179, 32)).a(10.1f).b(Color.argb(63, 0, 0, 255)));
            				}
            				// The zoom comes from the radius so the circle fits the view; for
            				// example, 75 m gives 18.375.
            				googleMap.a(CameraUpdateFactory.newLatLngZoom(center, getZoomAdjustment()));
            			}
        				
        				setupMapListeners();
        				
        				// The progress bar and its label stay visible until this callback fires.
        				googleMap.a(new GoogleMap.b() {
        					@Override
							public void a() {
        						try {
        							progressBar.setVisibility(View.GONE);
        							progressText.setVisibility(View.GONE);
		    					} catch(Exception e) {
		    						e.printStackTrace();
		    					}
        					}
        				});
        				
        				// Each helper decides on a background thread whether to show its dialog.
        				showCorrectMapHelp();
        				showZoomLevelHelp();
        			} catch(Exception e) { 
        				e.printStackTrace();
        			}
        		}
        	});
        } catch(Exception e) {
        	Log.e("GoogleMapsActivity: ", "Exception occured..!");
        	e.printStackTrace();
        }
        
        // Cleared after setup so that only later user actions mark the map as changed.
        mapDirty = false;
        initAds();
	 }
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();	
		instance = null;
	}
	
	/**
	 * Defaults to true, so the help stays pending until markMapHelpShown has stored false.
	 */
	boolean isMapHelpPending() {
		SharedPreferences settings = getSharedPreferences(prefsName, 0);
		return settings.getBoolean(prefsKey, true);
	}
	
	void markMapHelpShown() {
		// apply() already writes asynchronously; the thread only keeps the preference access off
		// the caller.
		new Thread(new Runnable() {
			@Override
			public void run() {
				SharedPreferences settings = getSharedPreferences(prefsName, 0);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean(prefsKey, false);
				editor.apply();
			}
		}).start();
	}
	
	void showCorrectMapHelp() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The preference is read off the UI thread, while the dialog itself must be built
				// on it.
				if(!isMapHelpPending()) {
					return;
				}
				if(instance != null) {
					instance.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							final Dialog dialog = new Dialog(instance, R.style.Custom_Dialog);
							dialog.setContentView(R.layout.correct_map_help_dialog);
							dialog.setCancelable(false);
			
							TextView ok 	   = (TextView) dialog.getWindow().findViewById(R.id.correct_map_help_dialog_tv_ok);

							ok.setOnClickListener(new View.OnClickListener() {
								@Override
		    					public void onClick(View aView) {
		    						dialog.dismiss();
		    					}
		    				});
		
							// The help is marked as shown as soon as the dialog is built, not when
							// OK is pressed.
							markMapHelpShown();
							dialog.show();
						}
					});
				}
			}
		}).start();
	}
	
	void showZoomLevelHelp() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Shown only while no center is set, which is when the camera shows the wide
				// default area.
				if(centerLatitude != 0) {
					return;
				}
				
				if(instance != null) {
					instance.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							final Dialog dialog = new Dialog(instance, R.style.Custom_Dialog);
							dialog.setContentView(R.layout.zoom_level_help_dialog);
							dialog.setCancelable(false);
			
							TextView  ok_text = (TextView) dialog.getWindow().findViewById(R.id.about_dialog_tv_ok_button);
							ok_text.setOnClickListener(new View.OnClickListener() {
								@Override
		    					public void onClick(View aView) {
		    						dialog.dismiss();
		    					}
		    				});
							
							// Same ad setup as loadAdMob, but for the AdView inside the dialog
							// layout.
							if(GoogleWalletMain.shouldShowAds()) {
								final AdView adView  = (AdView) dialog.getWindow().findViewById(R.id.adview);
								adView.setAdListener(new AdListener() {
							        @Override
							        public void a() {
							            super.a();
							            adView.setVisibility(View.VISIBLE);
							        }
							    });
								
								AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
							    adRequestBuilder.b("0BA6F0BD18EC417AE14090D90A973731");
							    adRequestBuilder.b("EECCCB2FA3276B65C2F82CA769C7673A");
							    adRequestBuilder.b("B3CAB9B3251BF6B52968629C40D1A2FE");  
							    adRequestBuilder.b("70114161C9D56DF3B3F488FFCCE95A2A");
							    adRequestBuilder.b("55D50533C3EB1363D80FB078B83EE425");
							    adView.loadAd(adRequestBuilder.build());  
							}
		
							dialog.show();
						}
					});
				}
			}
		}).start();
	}
	
	void saveMapType() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				SharedPreferences settings = getSharedPreferences(settingsPrefsName, 0);
				SharedPreferences.Editor editor = settings.edit();
				editor.putInt(mapTypeKey, mapType);
				// commit() blocks until the write finishes, hence the background thread; mapType
				// is read when the thread runs, so the latest click wins.
				editor.commit();
			}
		}).start();
	}

	/**
	 * Maps radiusMeters to a camera zoom by linear interpolation between breakpoints. For 75 m,
	 * the first larger threshold is 80 at index 5, so the base is zoomScales[4] = 19.25 and the
	 * step is 80 - 40 = 40. The delta is 75 - 40 = 35, the interpolation is 35 / 40 = 0.875, and
	 * the result is 18.375. A radius of 0 stops at index 1 and returns 21.
	 */
	float getZoomAdjustment() {
		for(int index = 0; index <= 23; index++) {
			if(radiusMeters < zoomThresholds[index]) {
				zoomBase = zoomScales[index - 1];
				zoomStepSize = zoomThresholds[index] - zoomThresholds[index - 1];
				zoomStepInverse = 1.0f / zoomStepSize;
				
				zoomDelta = radiusMeters - zoomThresholds[index - 1];
				zoomInterpolation = zoomDelta * zoomStepInverse;
				break;
			}
		}
		
		// Also reached without a break when the radius is at least 20971520, in which case the
		// field values from the previous call are returned.
		return (zoomBase - zoomInterpolation);
	}
	
	/**
	 * Draws every other entry from MainActivity's parallel lists as a gray circle; the latitude,
	 * longitude and radius lists must be at least as long as titles.
	 */
	void addAllMarkers() {
		if(MainActivity.instance == null) return;	
					
		for(int index = 0; index < MainActivity.instance.titles.size(); index++) {
			// The entry being edited is drawn separately in orange by the caller.
			if(index == MainActivity.instance.selectedIndex) {
				continue;
			}		
				
			// An entry without a latitude has no location to draw.
			if(MainActivity.instance.latitudes.get(index).equals("")) {
				continue;
			}
					
			try {
				Double latitude  = Double.parseDouble(MainActivity.instance.latitudes.get(index));
				Double longitude = Double.parseDouble(MainActivity.instance.longitudes.get(index));
				LatLng tmpLatLng = new LatLng(latitude, longitude);
						
				// A blank radius draws nothing for this entry, and a radius of 0 is skipped as
				// well.
				if(!(MainActivity.instance.radiuses.get(index).equals(""))) {
					try {
						int tmpRadius = Integer.parseInt(MainActivity.instance.radiuses.get(index));
						
						if(tmpRadius == 0) continue;
						
						googleMap.addCircle(new CircleOptions().center(tmpLatLng).radius(tmpRadius).a(Color.rgb(127, 127, 127)).a(10.0f).b(Color.argb(63, 127, 127, 127)));
					} catch(NumberFormatException e) {
						Log.e("GoogleMapsActivity: ", "NumberFormatException addAllMarkers() #189");
					}
				} 
			} catch(NumberFormatException e) {
				Log.e("GoogleMapsActivity: ", "NumberFormatException addAllMarkers() #170, #172");
			}
		}
	}
	
	void setupRadiusInput() {
		radiusInput = (EditText) findViewById(R.id.activity_correct_using_google_maps_et_radius);
		// The text is filled in before the watcher is attached, so this initial value neither
		// marks the map dirty nor redraws.
		radiusInput.setText("" + radiusMeters);
		
		radiusInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged (Editable cs) {
				try {
					// Unparsable text, such as an empty field mid-edit, throws here and leaves the
					// previous radius in place.
					radiusMeters = Integer.parseInt(cs.toString());
					// Without a chosen center there is nothing to redraw, so the new radius is
					// only stored.
					if(centerLatitude != 0) {
						// googleMap.a() runs before the redraw, and drawRadiusCircle adds all
						// circles again afterwards.
						googleMap.a();
					
						LatLng center = new LatLng(centerLatitude, centerLongitude);
						drawRadiusCircle(center);
						mapDirty = true;
					}
				} catch(NumberFormatException e) {
					Log.e("GoogleMapView: ", "NFE afterTextChanged()");
					e.printStackTrace();
				}
			}
			@Override
			public void beforeTextChanged (CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged (CharSequence s, int start, int before, int count) {}
		});
		
		backButton = (TextView) findViewById(R.id.activity_correct_using_google_maps_tv_back_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Same rule as the hardware Back key in onKeyDown.
				if(mapDirty) {
					showExitDialog();
				} else {
					finish();
				}
			}
		});
	}
	
	void drawRadiusCircle(LatLng center) {
		// Adds the gray circles of all other entries again, then the orange circle for the current
		// one, so each call rebuilds the full set.
		addAllMarkers();
		googleMap.addCircle(new CircleOptions().center(center).radius(radiusMeters).a(Color.argb(255, 251, 179, 32)).a(10.1f).b(Color.argb(63, 0, 0, 255)));
	}

	void bindViews() {
		progressBar  = (ProgressBar) findViewById(R.id.activity_google_maps_progressbar);
		progressText = (TextView) findViewById(R.id.progress_textview);
		
		normalModeButton	= (TextView) findViewById(R.id.activity_google_maps_normal_button_tv);
		hybridModeButton  	= (TextView) findViewById(R.id.activity_google_maps_hybrid_button_tv);
		satelliteModeButton = (TextView) findViewById(R.id.activity_google_maps_satellite_button_tv);
		terrainModeButton   = (TextView) findViewById(R.id.activity_google_maps_terrain_button_tv);
		modeLayout		 	= (LinearLayout) findViewById(R.id.google_maps_mode_hlayout);
		
		normalModeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View aView) {
				// Clicks that arrive before the map is ready are ignored.
				if(googleMap != null) {
					googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
					resetMapTypeButtons();
					// All four buttons are reset first, then only the chosen one is marked as
					// pressed.
					normalModeButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.rectangular_clear_button_pressed));
					mapType = GoogleMap.MAP_TYPE_NORMAL;
					saveMapType();
				}
			}
		});
    	
    	hybridModeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View aView) {
				if(googleMap != null) {
					googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
					resetMapTypeButtons();
					hybridModeButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.rectangular_clear_button_pressed));
					mapType = GoogleMap.MAP_TYPE_HYBRID;
					saveMapType();
				}
			}
		});
    	
    	satelliteModeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View aView) {
				if(googleMap != null) {
					googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
					resetMapTypeButtons();
					satelliteModeButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.rectangular_clear_button_pressed));
					mapType = GoogleMap.MAP_TYPE_SATELLITE;
					saveMapType();
				}
			}
		});
    	
    	terrainModeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View aView) {
				if(googleMap != null) {
					googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
					resetMapTypeButtons();
					terrainModeButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.rectangular_clear_button_pressed));
					mapType = GoogleMap.MAP_TYPE_TERRAIN;
					saveMapType();
				}
			}
		});
	}
	
	void setupMapListeners() {
		googleMap.a(new GoogleMap.a() {
			@Override
            public void a (LatLng aLatLng) {
                // Each position delivered here becomes the new center and is redrawn with the
                // current radius.
                Log.e("CWGMActivity: ", "onMapClick(Lat: " + aLatLng.latitude + " Long: " + aLatLng.longitude);
                centerLatitude  = aLatLng.latitude;
                centerLongitude = aLatLng.longitude;
                mapDirty = true;
                googleMap.a();
                drawRadiusCircle(aLatLng);
            }
        });
		
		googleMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
			@Override
			public void a(Marker aMarker) {
				Log.e("CWGMActivity: ", "onMarkerDragStart()");
			}
			@Override
			public void b(Marker aMarker) {
				Log.e("CWGMActivity: ", "onMarkerDrag()");
			}
			@Override
			public void c(Marker aMarker) {
				Log.e("CWGMActivity: ", "onMarkerDragEnd()");
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			if(mapDirty) {
				showExitDialog();
			} else {
				finish();
			}
			// Consumes the key so the default Back handling does not also run.
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	private void showExitDialog() {
		// The dialog is cancelable, so dismissing it keeps the user on the map with changes
		// intact.
		final Dialog dialog = new Dialog(this, R.style.Custom_Dialog);
		dialog.setContentView(R.layout.exit_from_edit_map_dialog);
		dialog.setCancelable(true);

		TextView no = (TextView) dialog.getWindow().findViewById(R.id.exit_from_edit_map_dialog_tv_no);
		TextView yes = (TextView) dialog.getWindow().findViewById(R.id.exit_from_edit_map_dialog_tv_yes);
		
		no.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View aView) {
				// Discards the selection: the static center and radius return to their defaults,
				// so the next launch starts with no center.
				finish();
				centerLatitude = 0;
				centerLongitude = 0;
				radiusMeters = 75;
				
				dialog.dismiss();
			}
		});
		
		yes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View aView) {
				// The values are copied before finishing, and the static fields keep them for the
				// next launch.
				updateMainActivityFields();
				finish();
				dialog.dismiss();
			}
		});

		if(GoogleWalletMain.shouldShowAds()) {
			final AdView adView  = (AdView) dialog.getWindow().findViewById(R.id.adview);
			adView.setAdListener(new AdListener() {
		        @Override
		        public void a() {
		            super.a();
		            adView.setVisibility(View.VISIBLE);
		        }
		    });
			
			AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
		    adRequestBuilder.b("0BA6F0BD18EC417AE14090D90A973731");
		    adRequestBuilder.b("EECCCB2FA3276B65C2F82CA769C7673A");
		    adRequestBuilder.b("B3CAB9B3251BF6B52968629C40D1A2FE");  
		    adRequestBuilder.b("70114161C9D56DF3B3F488FFCCE95A2A");
		    adRequestBuilder.b("55D50533C3EB1363D80FB078B83EE425");
		    adView.loadAd(adRequestBuilder.build());  
		}

		dialog.show();
	}
	
	/**
	 * Writes into whichever MainActivity dialog is open, with the first dialog taking priority; if
	 * neither is open, or the relevant latitude input is null, nothing is written.
	 */
	void updateMainActivityFields() {
		if(MainActivity.instance != null) {
			if(MainActivity.instance.firstDialogOpen) {
				if(MainActivity.instance.latitudeInput != null) {
					MainActivity.instance.latitudeInput.setText("" + centerLatitude);
					MainActivity.instance.longitudeInput.setText("" + centerLongitude);
					MainActivity.instance.radiusInput.setText("" + radiusMeters);
				}
			} else if(MainActivity.instance.editDialogOpen) {
				if(MainActivity.instance.editLatitudeInput != null) {
					MainActivity.instance.editLatitudeInput.setText("" + centerLatitude);
					MainActivity.instance.editLongitudeInput.setText("" + centerLongitude);
					MainActivity.instance.editRadiusInput.setText("" + radiusMeters);
				}
			}
		}
	}
	
	void resetMapTypeButtons() {
		normalModeButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_rectangular_clear_button));
		hybridModeButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_rectangular_clear_button));
		satelliteModeButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_rectangular_clear_button));
		terrainModeButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_rectangular_clear_button));
	}
	
	void initAds() {
		// The ad eligibility check runs off the UI thread, and loading the ad is posted back to
		// it.
		new Thread(new Runnable() {
			@Override
			public void run() {
				if(!GoogleWalletMain.canShowAds(CorrectWithGoogleMapsActivity.this)) return;
				
				if(instance != null) {
					instance.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							loadAdMob();
						}
					});
				}
			}
		}).start();
	}
	
	private void loadAdMob() {
		Log.e("Ads: ", "initAdMob()");

	    // This AdView comes from the activity's own layout and is made visible only when the
	    // listener's callback fires.
	    final AdView adView  = (AdView) findViewById(R.id.adview);
	    
	    // Set an AdListener.
	    adView.setAdListener(new AdListener() {
	        @Override
	        public void a() {
	            super.a();
	            adView.setVisibility(View.VISIBLE);
	        }
	    });
	    
	    AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
	    adRequestBuilder.b("0BA6F0BD18EC417AE14090D90A973731");
	    adRequestBuilder.b("EECCCB2FA3276B65C2F82CA769C7673A");
	    adRequestBuilder.b("B3CAB9B3251BF6B52968629C40D1A2FE");  
	    adRequestBuilder.b("70114161C9D56DF3B3F488FFCCE95A2A");
	    adRequestBuilder.b("55D50533C3EB1363D80FB078B83EE425");
	    
	    adView.loadAd(adRequestBuilder.build());
	}
}
