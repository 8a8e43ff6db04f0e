/*
 * Lets the user pick a place on a Google map and returns it to the caller as an activity result.
 * onCreate checks the location permissions. Once they are held, initMap loads the map
 * asynchronously, and onMapReady calls requestLocation. requestLocation takes the network
 * provider's last known fix, or waits for the first update, and showLocation drops a draggable
 * marker there. Placing or dragging the marker runs updateAddress, which copies its position into
 * latitude and longitude and reverse-geocodes it into placeName. returnResult hands those three
 * values back; cancel returns resultCancelled with no data.
 */
package info.selmevia.calendar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.safedk.android.utils.Logger;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class MapActivity extends AppCompatActivity implements OnMapReadyCallback {
    /**
     * Same value as Activity.RESULT_CANCELED; sent by cancel, and by returnResult when no location
     * is set.
     */
    public static final int resultCancelled = 0;	
    /**
     * Set in onMapReady. requestLocation returns early while it is null, and loadMap only asks for
     * the map while it is null.
     */
    public GoogleMap map;
    public Context context = this;
    /**
     * Coordinates of the chosen point, set from a location fix and then from the marker. A 0 in
     * either one counts as no location in showLocation and returnResult.
     */
    public double longitude = 0;
	public double latitude = 0;
	public LocationManager locationManager;
	/**
	 * True between onResume and onPause; the provider-disabled callback only shows its dialog
	 * while this is true.
	 */
	public boolean isActive = true;
	/**
	 * Reverse-geocoded text for the marker position, returned as the name extra. It is cleared
	 * when a drag starts and filled again when the drag ends.
	 */
	public String placeName;
	public String address = "";
	/**
	 * Registered only when there is no last known fix; removed after the first fix or in
	 * onDestroy.
	 */
	public LocationListener locationListener;
	
    /**
     * Reverse-geocodes to at most one result and joins its address lines, each followed by a
     * space. With no match, or on an IOException, it falls back to the raw coordinates: lat 10.5
     * and lng 20.25 give "10.5 20.25".
     */
    public String getAddress(double lat, double lng){
        Geocoder geocoder = new Geocoder(getBaseContext(), Locale.getDefault());
        try {
            List<Address> addresses = geocoder.getFromLocation(lat, lng, 1);
            String add = "";
            if (addresses != null && addresses.size() > 0)
            {   
                // getMaxAddressLineIndex is the last index rather than a count, so the loop uses
                // <=. It is -1 when the address has no lines, which leaves add empty.
                for (int i=0; i<=addresses.get(0).getMaxAddressLineIndex(); i++)
                	add += addresses.get(0).getAddressLine(i) + " ";
            }   
            else {
            	add = lat + " " + lng;
            }
            
            return add;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return lat + " " + lng;
        }
    }
    
    @Override
    public void finish() {
    	super.finish();
    }

    /**
     * 0 is the success code of the availability check. Any other code shows the Play services
     * error dialog instead of loading the map. Errors while showing that dialog are ignored;
     * errors in loadMap are only logged.
     */
    public final void initMap() {
    	int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
    	if (resultCode != 0) {
    		int requestCode = 0;
    		try {
    			GooglePlayServicesUtil.getErrorDialog(resultCode, this, requestCode, null).show();		
    		} catch(Exception ex) {
    		}
    	} else {
    		try {
		        loadMap();
    		} catch(Exception ex) {
    			ex.printStackTrace();
    		}
    	}    
    }
    
    public final void cancel() {
		setResult(resultCancelled);
		this.finish();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.isActive = true;
        CalendarUtils.applyLocale(context, this);
        
        setContentView(R.layout.activity_map);

        // Request code 11 is matched in onRequestPermissionsResult. The map is only initialised
        // here when every permission is already held; otherwise the grant path restarts this
        // activity.
        String[] permissions = MainActivity.requiredPermissions;
        if (PermissionHelper.hasPermissions(this, permissions) == false) {
            int requestCode = 11;
            ActivityCompat.requestPermissions(this, permissions, requestCode);
        } 
        else {
            initMap();
        }
        
        // The action bar is styled on both paths, without waiting for the map.
        prepareActionBar();	                
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.map, menu);
        return true;
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// The listener exists only when requestLocation found no last known fix; errors while
    	// removing it are swallowed.
    	if (this.locationListener != null) {
    		try {
    			 this.locationManager.removeUpdates(this.locationListener);
    		}
    		catch(Exception ex) {
    		}
    	}
    }

    @Override
    public void onMapReady(GoogleMap googleMap)
    {
        // Reached through getMapAsync in loadMap. The location request waits for this because
        // showLocation draws on the map.
        this.map = googleMap;
        this.requestLocation();
    }    

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
        // Home and save both return the current point; returnResult falls back to cancel when no
        // location is set.
        case android.R.id.home:
        	returnResult();
            break;
        case R.id.action_save:
    		returnResult();
            break;
        case R.id.action_cancel:
    		cancel();
        	break;
        }
        return super.onOptionsItemSelected(item);
    }    
    
    @Override
    public void onPause() {
    	this.isActive = false;
    	super.onPause();
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // For this request, the Runnable given to PermissionHelper marks the location as
            // picked, finishes this activity and starts it again with the same intent. The new
            // instance then passes the permission check in onCreate and loads the map. The
            // rationale text and request code also go to the helper.
            case 11: {
                String rationale = getString(R.string.require_location_sunrise_permission);
                String[] requestedPermissions = MainActivity.requiredPermissions;
                PermissionHelper.handlePermissionResult(this, new Runnable() {
                    
                	@Override
                    public void run() {
        	            try {
        	            	if (MapActivity.getContext(MapActivity.this) != null) {
        	            		MainActivity.setLocationPicked(context, true);
        	           		 	finish();
        	            		startActivitySafely(MapActivity.this, getIntent());                                    
        	            	}
        	            } catch(Exception ex) {
        	            	ex.printStackTrace();
        	            }	
        			}

                	// Starts the intent only when it is non-null, after writing a debug log line.
                	public static void startActivitySafely(Context context, Intent intent) {
                		Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
                		if (intent != null) {
                				context.startActivity(intent);
                		}
                	}                    
                }, rationale, requestCode, requestedPermissions);
                
            }
            break;
        }
    }
    
    public static Context getContext(MapActivity activity) {
    	return activity.context;
    }
    
    @Override
    public void onResume() {
    	this.isActive = true;
		super.onResume();
    }    
    
	private void prepareActionBar()
	{
		ActionBar actionBar = this.getSupportActionBar();
		CalendarUtils.styleActionBar(actionBar);
	}    
	
    /**
     * Returns early until both the map and the permissions are present, because it can be reached
     * before either exists.
     */
    @SuppressLint("MissingPermission")
	public final void requestLocation() {
    	if (map== null) 
    		return;
    	
    	if (PermissionHelper.hasPermissions(this, MainActivity.requiredPermissions) == false) {
    		return;
    	}
    	
	    this.locationManager = (LocationManager) getSystemService(LOCATION_SERVICE); 
	    Criteria criteria = new Criteria();
	    this.locationManager.getBestProvider(criteria, false);

	    // Only the network provider is used, both for the cached fix and for the updates below. A
	    // cached fix is shown at once, and no listener is registered.
	    Location location = this.locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);  
	
	    if( location != null ){ 
	        this.longitude = location.getLongitude();
	        this.latitude = location.getLatitude();
	        Log.d("calendar", "Retrieve last known location.");
	        this.showLocation();
	    }
	    else{
	        // One-shot listener: the first fix sets the coordinates, draws the marker and then
	        // unregisters itself.
	        this.locationListener = new LocationListener(){
	            @Override
	            public void onLocationChanged(Location location){
	                // setLongitude writes the same field as the direct latitude assignment below.
	                // Both must be set before showLocation, which skips any point with a zero
	                // coordinate.
	                setLongitude(MapActivity.this, location.getLongitude());
	                latitude = location.getLatitude();

	                Log.d("calendar", "GPS: " + latitude + " " + longitude );
	                
	                showLocation();
	                locationManager.removeUpdates(this);
	            }

	            @Override
	            public void onStatusChanged(String provider, int status, Bundle extras){
	            }
	
	            @Override
	            public void onProviderEnabled(String provider){				
					// Tells the user to wait for a fix when the provider is switched back on.
					Toast.makeText(getContext(MapActivity.this), context.getString(R.string.location_service_wait), Toast.LENGTH_LONG).show();
				}
	
	            @Override
	            public void onProviderDisabled(String provider){ 
	    	   		// Offers to open the system location settings, but only while the activity is
	    	   		// in the foreground. The no button just closes the dialog.
	    	   		if (isActive(MapActivity.this) == true) {
	       		 		String title = context.getString(R.string.location_service);	 
	       		 		String enableMsg = context.getString(R.string.enable_location_service);
	           		 	String okText = context.getString(R.string.yes);	
	           		 	String cancelText = context.getString(R.string.no);
	       		 		
	           		 	DialogInterface.OnClickListener okAction = new DialogInterface.OnClickListener() {
	       		 			@Override
	       		 			public void onClick(DialogInterface dialog, int which) {
	       	           		 	// Opens the system location source settings screen by its action
	       	           		 	// string.
	       	           		 	Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
	       	            		startActivitySafely(MapActivity.this, intent);	       	            		
	       		 			}
	                   
	                   	public static void startActivitySafely(Context context, Intent intent) {
	                   		Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
	                   		if (intent != null) {
	                   				context.startActivity(intent);
	                   		}
	                   	}
	       		 		};
	           		 	
	           		 	DialogInterface.OnClickListener cancelAction = new DialogInterface.OnClickListener() {
	       		 			@Override
	       		 			public void onClick(DialogInterface dialog, int which) {	       		 				
	       		 			}
	       		 		};
	       		 		
	       		 		CalendarUtils.showLocationDialog(
	       		 				context, title, enableMsg, okText, cancelText, okAction, cancelAction);     		 		        		 			
	           		}
	            }
	        };
	
	        // A minimum time and distance of zero deliver the first available network fix, after
	        // which the listener removes itself.
	        this.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0f, this.locationListener);
	    }
	  
    }	    
    
    /**
     * These static accessors read or write the instance fields for callers that hold the activity,
     * such as the anonymous listeners in this class.
     */
    public static boolean isActive(MapActivity activity) {
    	return activity.isActive;
    }
    
    /**
     * Returns name, longitude and latitude extras with RESULT_OK. Because 0 counts as unset, a
     * point with either coordinate exactly 0 goes back as a cancel instead.
     */
    public final void returnResult() {
		Bundle bundle = new Bundle();
		Intent mIntent = new Intent();
		
		if (this.longitude != 0 && this.latitude != 0) {
			bundle.putString("name", this.placeName);
			bundle.putDouble("longitude", this.longitude);
			bundle.putDouble("latitude", this.latitude);		
			mIntent.putExtras(bundle);
			
			setResult(RESULT_OK, mIntent);
			this.finish();
		}
		else {
			cancel();
		}
		
    }
    
	public static double getLongitude(MapActivity activity) {    	
		return activity.longitude;
	}  
	
	public static double setLongitude(MapActivity activity, double newValue) {    	
		activity.longitude = newValue;
		return newValue;
	}    
    
	public static double getLatitude(MapActivity activity) {    	
		return activity.latitude;
	}    
	
	public static double setLatitude(MapActivity activity, double newValue) {    	
		activity.latitude = newValue;
		return newValue;
	}        
	
	public static void showLocation(MapActivity activity) {    	
		activity.showLocation();
	}   
	
    /**
     * Asks the fragment with id map for its GoogleMap, which arrives later in onMapReady. Skipped
     * while a map is already held, so a repeated initMap does not request it again.
     */
    @SuppressLint("NewApi")
    public final void loadMap() { 
        if (this.map == null) { 
            // Try to obtain the map from the SupportMapFragment. 
        	SupportMapFragment mapFrag; 
        	mapFrag = (SupportMapFragment) getSupportFragmentManager() 
                        .findFragmentById(R.id.map); 
        	mapFrag.getMapAsync(this); 
        } 
    }	

    public static LocationManager getLocationManager(MapActivity activity) {    	
		return activity.locationManager;
	}     
    
	public static String setPlaceName(MapActivity activity, String newValue) {
		activity.placeName = newValue;
		
		return newValue;
	}

	public static void updateAddressFromMarker(MapActivity activity, final Marker marker) {
		activity.updateAddress(marker);
	}

	/**
	 * Draws a draggable marker at the current point, wires the drag callbacks, centres the camera
	 * at zoom 15 and fills in the address. Does nothing while either coordinate is 0.
	 */
	public final void showLocation() {
		if (this.longitude != 0 && this.latitude != 0) {
            GoogleMap googleMap = this.map; 
            LatLng p = new LatLng(this.latitude, this.longitude);
            MarkerOptions marker_options = new MarkerOptions();
            marker_options.position(p);
            marker_options.draggable(true);
            marker_options.title(getString(R.string.drag_marker_desc));
            marker_options.snippet(getString(R.string.drag_marker_desc));
            Marker marker = googleMap.addMarker(marker_options);
            
	        // Drag start clears placeName, and drag end reverse-geocodes the dropped position, so
	        // after a drop placeName follows the new point.
	        this.map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
				@Override
				public void onMarkerDragEnd(Marker marker) {
					updateAddressFromMarker(MapActivity.this, marker);
				}
	
				@Override
				public void onMarkerDrag(Marker marker) {
				}
	
				@Override
				public void onMarkerDragStart(Marker marker) {
					setPlaceName(MapActivity.this, "");
				}
	        });
	            
	    	// The camera jumps to the point without animation.
	    	CameraPosition.Builder b2 = new CameraPosition.Builder();
		 	b2.target(new LatLng(this.latitude, this.longitude));
		 	
		 	b2.zoom(15.0F);
		   
	    	CameraPosition position = b2.build();
	        map.moveCamera(CameraUpdateFactory.newCameraPosition(position));		    	
	        
	        // Run on the new marker too, so placeName and the snippet are set even if the user
	        // never drags.
	        updateAddress(marker);
		    	            
            if(this.map == null) {
                 Toast.makeText(getApplicationContext(), context.getString(R.string.google_map_not_available), Toast.LENGTH_SHORT).show();
            }
		}
	}

	/**
	 * Copying the marker position into latitude and longitude is what makes a drag change the
	 * point returned by returnResult.
	 */
	public final void updateAddress(final Marker marker) {
		LatLng p = marker.getPosition();
		this.latitude = p.latitude;
		this.longitude = p.longitude;
		
		this.placeName = this.getAddress(this.latitude, this.longitude);
		marker.setSnippet(this.placeName);
		// Hiding and then showing the info window redraws it with the new snippet.
		marker.hideInfoWindow();
		marker.showInfoWindow();
	}
}
