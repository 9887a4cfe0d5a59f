/*
 * Runs a guided walk along a route loaded from a GeoJSON file in app storage, drawing its lines
 * and points of interest on a map and tracking the user's progress along it. DrawGeoJson parses
 * the file off the main thread once the map is ready and fills the shared route state in app
 * (tracks, POI list, path length), where index 0 of app.tracks is a placeholder, so currentTrack 0
 * means nothing is loaded yet. Location fixes reach LocationChanged from the bound Listener
 * service and from the map's own location layer. Each fix it accepts measures the distance from
 * the track, updates the off-route banner, marker tint and camera zoom, and opens the nearest POI
 * in range. The pause button first starts the run (foreground service plus binding), then toggles
 * pause and resume through the service; the camera button saves photos to external storage and
 * hands them to the media scanner.
 */
package com.valdafen.android.runtheworld;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;
import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.constants.MyBearingTracking;
import com.mapbox.mapboxsdk.constants.MyLocationTracking;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.LocationSource;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.TrackingSettings;
import com.mapbox.mapboxsdk.maps.UiSettings;
import com.mapbox.mapboxsdk.maps.widgets.MyLocationViewSettings;
import com.mapbox.services.android.telemetry.location.LocationEngine;
import com.valdafen.android.runtheworld.adapters.CustomPagerAdapter;
import com.valdafen.android.runtheworld.adapters.VideoAdapter;
import com.valdafen.android.runtheworld.bo.DistanzePointBO;
import com.valdafen.android.runtheworld.bo.Media;
import com.valdafen.android.runtheworld.bo.Poi;
import com.valdafen.android.runtheworld.bo.TrackPath;
import com.valdafen.android.runtheworld.bo.TrackPoint;
import com.valdafen.android.runtheworld.service.Listener;
import com.valdafen.android.runtheworld.service.PhoneStateBroadcastReceiver;
import com.valdafen.android.runtheworld.utils.MediaPlayerUtils;
import com.valdafen.android.runtheworld.utils.math;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the map-ready callback used by MapView.getMapAsync and the GoogleApiClient connection
 * callbacks; the fused LocationListener method is empty, so fixes come through the service
 * listener and the map's location-change listener.
 */
public class RunActivity extends RtwBaseActivity implements OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    private static final int PERMISSIONS_LOCATION = 0;
    /**
     * Request code for the camera intent; onActivityResult matches it to scan the saved photo.
     */
    static final int REQUEST_IMAGE_CAPTURE = 9001;
    /**
     * Request code for the storage permission; a grant in onRequestPermissionsResult goes straight
     * on to TakePhoto.
     */
    static final int REQUEST_STORAGE = 9100;

    /**
     * When true, updatePathUI writes the distance from the track in metres and the chosen zoom
     * into edDistanza.
     */
    private boolean debugMode = false;

    private MapboxMap mapboxMap;
    private MapView mapView;
    private Location currentLocation = null;

    private LocationEngine locationEngine;
    /**
     * Request code used by onConnected when asking for fine location; a grant reconnects the API
     * client.
     */
    private final int MY_PERMISSIONS_LOCATION = 20;
    private final int MY_PERMISSIONS_FINE_LOCATION = 21;
    private final int MY_PERMISSIONS_STORAGE = 22;

    /**
     * POI whose data is loaded into the panel; set by both loaders and cleared by ClosePoi.
     */
    private Poi currentPoi;

    private TextView edDistanza, twWalked, twTotal, currentTrack, twPoiName, twPoiDesc, twShtfrtName, twShtfrtLength, txtSkip, txtUM;
    private LinearLayout llPoi, llMedia, llInfo, llWalked, llTotale, llWalked2, llTotale2, llFooter, llWaitingFooter, llgoShorterFurther;
    private RelativeLayout rlPath, rlPath2;
    private ImageView llOutOfTrack;

    private ImageButton btAudioStop, btPause, btPhoto, btImage, btClosePoi, btInfo;
    private ViewPager pager;
    private LinearLayout mPagerContainer;
    private WebView webView;
    private ListView listVideo;
    private HorizontalScrollView slVideoPOI;
    /**
     * Route id from the launching intent; names the folder and JSON file DrawGeoJson reads and
     * prefixes the POI image paths.
     */
    private String pathId;
    /**
     * Id of the POI last loaded into the panel; OpenPoi and OpenPoiStatic reload data only when
     * the POI id differs, and ClosePoi sets it to null so the next POI is loaded again.
     */
    private String lastId;

    private Polyline polyline = null;

    /**
     * Set by the POI loaders from the POI's media types; mediaImage and mediaVideo decide whether
     * the image pager and video list appear when the panel opens.
     */
    private boolean mediaImage = false;
    private boolean mediaAudio = false;
    private boolean mediaVideo = false;
    /**
     * True until the run is started: while it holds, the pause button calls StartRun and the map's
     * location listener drops fixes. EnableStartRun sets it back to true.
     */
    private boolean needStart = true;

    /**
     * Keeps the off-route banner from being re-shown on every fix while the user stays off the
     * track; cleared once a fix is back within range.
     */
    private boolean userIsAlreadyOff;

    private ImageView imView;

    private GoogleApiClient mGoogleApiClient;
    private LocationServices locationServices;
    private CirclePageIndicator titleIndicator;
    /**
     * Bound Listener service; null until onServiceConnected, so callers check it before use.
     */
    private Listener mService;
    private Intent service;
    private ServiceConnection serviceConnection;

    /**
     * True between onServiceConnected and onServiceDisconnected; onDestroy unbinds and stops the
     * service only while it is set.
     */
    boolean mBound;

    boolean isWriteExternalStorage = false;


    /**
     * Handles both permission prompts: a location grant connects the API client, and a storage
     * grant takes the photo that was waiting for it. A denial, or an empty result from a cancelled
     * prompt, does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_LOCATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mGoogleApiClient.connect();
                }
                return;
            }

            case REQUEST_STORAGE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    TakePhoto();

                }
                return;
            }

        }
    }


    /**
     * Sets up the map, the API client, all views, button handlers and the service connection. A
     * fresh start resets the shared route state; a recreation keeps it and rebinds the running
     * service. Route drawing happens later, in onMapReady.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        runActivity = true;
        needStart = true;
        userIsAlreadyOff = false;

        // Mapbox access token is configured here. This needs to be called either in your application
        // object or in the same activity which contains the mapview.
        Mapbox.getInstance(this, getString(R.string.map_token));

        // This contains the MapView in XML and needs to be called after the access token is configured.
        setContentView(R.layout.activity_run);

        // The route state lives in app and outlives the activity, so it is reset only on a fresh
        // start; a restored session keeps its tracks, POIs and currentTrack.
        if (savedInstanceState == null) {
            app.currentTrack = 0;
            app.endOfTrack = false;
            app.tracks = new ArrayList<>();
            // Questa Coordinate sono finte perché servono da Inizializzazione per il CurrentTrack 0
            TrackPath path = new TrackPath("", "");
            path.trackPoints = new ArrayList<>();
            // Real tracks built by DrawGeoJson follow from index 1, so track 1 is the main route.
            app.tracks.add(path);
            app.lPoi = new ArrayList<>();

            // The player sits in a static field of ApplicationRTW and is created only on a fresh
            // start; on recreation the existing one is reused by the skip link, the intro audio
            // and onDestroy.
            ApplicationRTW.mPlayerU = new MediaPlayerUtils(this, app, findViewById(R.id.activity_run));

        } else {
            Toast.makeText(this, "Restored session", Toast.LENGTH_SHORT).show();
        }
        // Phone calls pause the audio; the receiver needs this Activity as its context.
        registerReceiver(new PhoneStateBroadcastReceiver(), new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));

        // The launching intent must carry extras with pathId; without extras getExtras returns
        // null and the next call throws.
        Bundle extras = getIntent().getExtras();
        pathId = extras.getString("pathId");
        app.setPathId(pathId);

        getApplication();

        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Map location engine; activated when the run starts or resumes and deactivated on pause.
        locationEngine = LocationSource.getLocationEngine(this);

        // Gets the MapView from the XML layout and creates it
        mapView = (MapView) findViewById(R.id.mapView);
        // The MapView needs each lifecycle call forwarded, which the lifecycle methods below do;
        // getMapAsync later calls onMapReady on this activity.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);


        // Check Google Play Service is available
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        // A missing or outdated Play services install is only printed; the client is still built.
        if (status != ConnectionResult.SUCCESS) {
            System.out.println(status);
        }
        // The client is only built here; onStart connects it and onStop disconnects it.
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }

        edDistanza = (TextView) findViewById(R.id.edDistanza);
        twWalked = (TextView) findViewById(R.id.twWalked);
        txtUM = (TextView) findViewById(R.id.txtUM);
        // Only the exact string MI switches the unit label; any other value, or null, keeps the
        // layout's default.
        if (app.getLoginBO().um != null && app.getLoginBO().um.equals("MI")) txtUM.setText("Mi");
        twTotal = (TextView) findViewById(R.id.twTotal);
        currentTrack = (TextView) findViewById(R.id.currentTrack);

        llFooter = (LinearLayout) findViewById(R.id.linearLayout);
        llWaitingFooter = (LinearLayout) findViewById(R.id.waiting_footer);
        txtSkip = (TextView) findViewById(R.id.txtSkip);
        llWalked = (LinearLayout) findViewById(R.id.llWalked);
        llTotale = (LinearLayout) findViewById(R.id.llTotale);
        rlPath = (RelativeLayout) findViewById(R.id.rlPath);

        llWalked2 = (LinearLayout) findViewById(R.id.llWalked2);
        llTotale2 = (LinearLayout) findViewById(R.id.llTotale2);
        rlPath2 = (RelativeLayout) findViewById(R.id.rlPath2);

        llgoShorterFurther = (LinearLayout) findViewById(R.id.llShorterFurther);
        llOutOfTrack = (ImageView) findViewById(R.id.llOutOfTrack);
        // Tapping the off-route banner hides it; userIsAlreadyOff stays set, so it does not return
        // until the user is back on the track and then leaves it again.
        llOutOfTrack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                llOutOfTrack.setVisibility(View.GONE);
            }
        });
        twShtfrtName = (TextView) findViewById(R.id.twShorterFurtherName);
        twShtfrtLength = (TextView) findViewById(R.id.twShorterFurtherLength);
        webView = (WebView) findViewById(R.id.webView);
        // POI descriptions are loaded into this view as UTF-8 HTML, so the default encoding is set
        // to match.
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        llPoi = (LinearLayout) findViewById(R.id.llPoi);
        llMedia = (LinearLayout) findViewById(R.id.llMedia);
        llInfo = (LinearLayout) findViewById(R.id.llInfo);
        twPoiName = (TextView) findViewById(R.id.twPoiName);
        twPoiDesc = (TextView) findViewById(R.id.twPoiDesc);

        //RESET
        txtSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ApplicationRTW.mPlayerU.ResetAudio();
                ApplicationRTW.mPlayerU.releaseAudioFocusForMyApp();
                EnableStartRun();
            }
        });

        btClosePoi = (ImageButton) findViewById(R.id.btClosePoi);
        btClosePoi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClosePoi();
            }
        });

        btAudioStop = (ImageButton) findViewById(R.id.btAudioStop);
        btAudioStop.setEnabled(false);

        // Toggles the service's music between paused and playing and swaps the icon; does nothing
        // before the service is bound or while it reports not connected.
        btAudioStop.setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onClick(View v) {
                if ((mService != null) && (mService.isConnected())) {
                    if (mService.isMusicPaused()) {
                        mService.restartMusic();
                        ((ImageView) v).setImageDrawable(getDrawable(R.drawable.volume));
                    } else {
                        mService.pauseMusic();
                        ((ImageView) v).setImageDrawable(getDrawable(R.drawable.btn_muto));
                    }
                }
            }
        });

        btPhoto = (ImageButton) findViewById(R.id.btPhoto);
        btPhoto.setEnabled(false);
        // Takes a photo at once when storage permission is held; otherwise the prompt is shown and
        // onRequestPermissionsResult takes the photo after a grant.
        btPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (requestPermission()) {
                    TakePhoto();
                }

            }
        });

        btPause = (ImageButton) findViewById(R.id.btPause);
        btPause.setEnabled(false);
        // The first press after the controls are enabled starts the run. Later presses treat
        // mService.isConnected as the running state: running means pause (follow off, compass
        // bearing, engine off, banner hidden), otherwise resume with follow mode and GPS bearing.
        btPause.setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onClick(View v) {
                if (needStart) {
                    StartRun();
                } else {
                    // Before the service is bound mService is null; the resulting exception is
                    // caught here and only the change-status error toast appears.
                    try {
                        if (mService.isConnected()) {
                            mService.pauseService();
                            Toast.makeText(context, getString(R.string.client_pause), Toast.LENGTH_SHORT).show();
                            TrackingSettings trackingSettings = mapboxMap.getTrackingSettings();
                            trackingSettings.setMyLocationTrackingMode(MyLocationTracking.TRACKING_NONE);
                            trackingSettings.setMyBearingTrackingMode(MyBearingTracking.COMPASS);
                            trackingSettings.setDismissAllTrackingOnGesture(true);
                            locationEngine.deactivate();
                            mapboxMap.setMyLocationEnabled(false);
                            llOutOfTrack.setVisibility(View.GONE);
                            ((ImageView) v).setImageDrawable(getDrawable(R.drawable.btn_play));
                        } else {
                            mService.resumeService();
                            Toast.makeText(context, getString(R.string.client_resume), Toast.LENGTH_SHORT).show();
                            TrackingSettings trackingSettings = mapboxMap.getTrackingSettings();
                            trackingSettings.setMyLocationTrackingMode(MyLocationTracking.TRACKING_FOLLOW);
                            trackingSettings.setMyBearingTrackingMode(MyBearingTracking.GPS);
                            trackingSettings.setDismissAllTrackingOnGesture(false);
                            locationEngine.activate();
                            mapboxMap.setMyLocationEnabled(true);
                            ((ImageView) v).setImageDrawable(getDrawable(R.drawable.pause));
                        }
                    } catch (Exception e) {
                        Toast.makeText(context, getString(R.string.client_change_status_error), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        btInfo = (ImageButton) findViewById(R.id.btInfo);
        // Shows the description web view together with the media area, or hides the whole media
        // area if the description is already showing.
        btInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView.getVisibility() != View.VISIBLE) {
                    webView.setVisibility(View.VISIBLE);
                    llMedia.setVisibility(View.VISIBLE);
                    mPagerContainer.setVisibility(View.VISIBLE);
                    listVideo.setVisibility(View.GONE);
                } else {
                    mPagerContainer.setVisibility(View.GONE);
                    listVideo.setVisibility(View.GONE);
                    webView.setVisibility(View.GONE);
                    llMedia.setVisibility(View.GONE);
                }
            }
        });
        btImage = (ImageButton) findViewById(R.id.btImage);
        // Same toggle for the image pager; opening it hides the description web view.
        btImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPagerContainer.getVisibility() != View.VISIBLE) {
                    webView.setVisibility(View.GONE);
                    llMedia.setVisibility(View.VISIBLE);
                    mPagerContainer.setVisibility(View.VISIBLE);
                    listVideo.setVisibility(View.GONE);
                } else {
                    mPagerContainer.setVisibility(View.GONE);
                    listVideo.setVisibility(View.GONE);
                    webView.setVisibility(View.GONE);
                    llMedia.setVisibility(View.GONE);
                }
            }
        });

        // START LISTENER - START
        service = new Intent(context, Listener.class);

        // On bind, registers LocationChanged as the service's location callback, so service fixes
        // go through the same handler as the map's listener.
        serviceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name,
                                           IBinder _service) {
                Listener.LocalBinder binder = (Listener.LocalBinder) _service;
                mService = binder.getService();
                mService.setOnLocationUpdateListener(new Listener.LocationUpdateListener() {

                    @Override
                    public void onLocationUpdate(Location location) {
                        LocationChanged(location);
                    }
                });
                mBound = true;
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                mBound = false;
            }
        };
        mBound = false;
        lastId = "";
        // A recreated activity starts and binds the service again and reactivates the location
        // engine, so fixes keep coming after recreation, and shows the run's controls as started.
        // Below Android O, bindService with BIND_AUTO_CREATE creates the service by itself.
        if (savedInstanceState != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(service);
            }
            context.bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
            locationEngine.activate();
            EnableStartRun();
            needStart = false;
            btPause.setImageDrawable(getDrawable(R.drawable.pause));
        }

        // These views are looked up after the click handlers are set; the handlers read them only
        // when clicked, which happens after onCreate returns.
        mPagerContainer = (LinearLayout) findViewById(R.id.pager_container);
        pager = (ViewPager) findViewById(R.id.my_recycler_view);
        titleIndicator = (CirclePageIndicator) findViewById(R.id.titles);
        imView = (ImageView) findViewById(R.id.imImage);

        LinearLayoutManager HorizontalLayout = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        listVideo = (ListView) findViewById(R.id.videoList);
    }

    /**
     * Called when the intro audio finishes or is skipped, or at once when there is none, and on
     * recreation. needStart goes back to true, so the next press on the pause button starts the
     * run; a recreated activity sets it to false again, as its run has started.
     */
    private void EnableStartRun() {

        llWaitingFooter.setVisibility(View.GONE);
        txtSkip.setVisibility(View.GONE);
        llFooter.setVisibility(View.VISIBLE);
        if (ApplicationRTW.mPlayerU != null)
            ApplicationRTW.mPlayerU.ResetAudio();

        // The controls start disabled in onCreate, so the run cannot be started before the route
        // is loaded and its intro audio has finished or been skipped.
        btPause.setEnabled(true);
        btPhoto.setEnabled(true);
        btAudioStop.setEnabled(true);
        needStart = true;
    }

    /**
     * Starts the Listener service in the foreground on Android O and later, binds it, and turns on
     * map following with GPS bearing and the location layer. needStart is cleared first, so the
     * map's location listener begins passing fixes to LocationChanged.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void StartRun() {

        needStart = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(service);
        }

        context.bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);

        btPause.setImageDrawable(getDrawable(R.drawable.pause));

        TrackingSettings trackingSettings = mapboxMap.getTrackingSettings();
        trackingSettings.setMyLocationTrackingMode(MyLocationTracking.TRACKING_FOLLOW);
        trackingSettings.setMyBearingTrackingMode(MyBearingTracking.GPS);
        trackingSettings.setDismissAllTrackingOnGesture(false);
        // A failure activating the engine or the location layer is swallowed; the run still counts
        // as started.
        try {
            locationEngine.activate();
            mapboxMap.setMyLocationEnabled(true);
        } catch (Exception e) {
            e.getStackTrace();
        }

    }

    /**
     * Does nothing if no camera app can handle the intent or the file cannot be created. The photo
     * is written to the file passed as EXTRA_OUTPUT, and the result comes back in
     * onActivityResult.
     */
    private void TakePhoto() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                ex.printStackTrace();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                Uri photoURI = Uri.fromFile(photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            }
        }
    }

    String mCurrentPhotoPath;

    /**
     * createTempFile adds random characters between the RTW prefix and the .jpg suffix, so each
     * photo gets a new name in the external storage root and earlier photos are not overwritten.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String imageFileName = "RTW";
        File storageDir = Environment.getExternalStorageDirectory();

        File image = File.createTempFile(
                imageFileName, /* prefix */
                ".jpg", /* suffix */
                storageDir /* directory */
        );

        // Path kept for the media scanner once the photo is taken
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * A successful capture goes to the media scanner; a cancelled capture is dropped without
     * calling super, and other request codes are passed to the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
            galleryAddPic();

        } else if (requestCode != REQUEST_IMAGE_CAPTURE) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Broadcasts the saved file so the media scanner adds it to the gallery; it depends on
     * mCurrentPhotoPath from the latest createImageFile call.
     */
    private void galleryAddPic() {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(mCurrentPhotoPath);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        this.sendBroadcast(mediaScanIntent);
    }

    /**
     * Returns true only when write access is already held. Otherwise it shows a toast, asks for
     * the permission and returns false; the answer arrives in onRequestPermissionsResult under
     * REQUEST_STORAGE.
     */
    private boolean requestPermission() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "Requesting permission to save foto in your gallery", Toast.LENGTH_LONG).show();
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_STORAGE);
            return false;
        }
        return true;
    }

    /**
     * Stores the map and configures its style, marker taps, location layer and colours, then
     * starts DrawGeoJson. The route is parsed only now because onPostExecute draws on this map.
     */
    @Override
    public void onMapReady(MapboxMap mapboxMap) {
        this.mapboxMap = mapboxMap;
        this.mapboxMap.setStyleUrl("mapbox://styles/exampleuser/examplestyle");
        // A marker tap opens the nearest POI within app.tolleration of the marker, ignoring how
        // far the user has walked, and does not mark it as shown.
        mapboxMap.setOnMarkerClickListener(new MapboxMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(@NonNull Marker p) {
                OpenPoiStatic(getPoiOver(p.getPosition(), 0, true), false);
                return false;
            }
        });
        UiSettings mapSettings = this.mapboxMap.getUiSettings();
        mapSettings.setLogoEnabled(false);
        mapSettings.setAttributionEnabled(false);

        this.mapboxMap.setMyLocationEnabled(true);
        // Fixes also arrive from the bound service listener, and both paths go through
        // LocationChanged. This one is dropped until the run has started, and when it has no fix.
        this.mapboxMap.setOnMyLocationChangeListener(new MapboxMap.OnMyLocationChangeListener() {
            @Override
            public void onMyLocationChange(@Nullable Location location) {
                if (!needStart && location != null)
                    LocationChanged(location);
            }
        });
        MyLocationViewSettings changeSettings = this.mapboxMap.getMyLocationViewSettings();
        changeSettings.setPadding(0, 0, 0, 0);
        changeSettings.setForegroundTintColor(Color.parseColor("#56B881"));
        changeSettings.setAccuracyTintColor(Color.parseColor("#FBB03B"));
        changeSettings.setAccuracyAlpha(90);
        // Run on the thread pool executor so it does not queue behind other AsyncTasks on the
        // default serial executor.
        new DrawGeoJson().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Connecting leads to onConnected, where the location permission is checked.
        mGoogleApiClient.connect();
        mapView.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        mGoogleApiClient.disconnect();
        mapView.onStop();
        super.onStop();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    /**
     * Unbinds and stops the service only if it is still bound, then stops any audio; the map is
     * destroyed last.
     */
    @Override
    protected void onDestroy() {

        if (mBound) {
            context.unbindService(serviceConnection);
            mService.stopSelf();
            mBound = false;
        }

        if (ApplicationRTW.mPlayerU != null) {
            ApplicationRTW.mPlayerU.ResetAudio();
        }

        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    /**
     * Implementazioni di GoogleApiClient.ConnectionCallbacks
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        int permissionCheck = ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
            System.out.println("Problem with rights");
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    MY_PERMISSIONS_LOCATION);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * Stores the fix and, once the current track has more than two points, finds the user's point
     * on it, which also refreshes the walked labels and bar. With two or fewer points it returns
     * the distance of the default DistanzePointBO built from 0.0. The caller compares the result
     * with app.maxPathDistance.
     */
    private double getPathDistanceUiUpdate(Location location) {
        currentLocation = location;
        DistanzePointBO blp = new DistanzePointBO(0.0, 0);

        if (app.tracks.get(app.currentTrack).trackPoints.size() > 2) {
            blp = math.findCurrentPoint(location, app.tracks.get(app.currentTrack));
            UpdateUIWalked();
        }
        return blp.distanse;
    }

    /**
     * Shows or hides the off-route banner, tints the location marker by accuracy, picks a zoom and
     * animates the camera only when the zoom changes; calls EndPathActionBar when app.endOfTrack
     * is set.
     */
    private void updatePathUI(Location location, double distanza) {
        double zoom = 17;

        Log.d("RTW", "Distanza: " + distanza + "," + " TOT: " + app.maxPathDistance + " " + location.getAccuracy() / 1000f);
        // Accuracy is in metres, so dividing by 1000 brings it to the distance's unit (the debug
        // text multiplies by 1000 for metres). Example: maxPathDistance 0.03 and accuracy 10 give
        // a limit of 0.04, so a distance of 0.035 counts as on the track.
        if (distanza < app.maxPathDistance + (location.getAccuracy() / 1000f)) {
            userIsAlreadyOff = false;
            llOutOfTrack.setVisibility(View.GONE);
            zoom = 17;


            if (app.showTrackAlert) {
                StartShowAlert();
            }
        } else {
            // The banner appears only while the service reports connected, that is while the run
            // is not paused, and only on the first off-route fix.
            if ((mService != null) && (mService.isConnected())) {
                if (!userIsAlreadyOff) {
                    userIsAlreadyOff = true;
                    llOutOfTrack.setVisibility(View.VISIBLE);
                }
                Log.d("RTW", "OUTTTTT Distanza: " + distanza + "," + " TOT: " + app.maxPathDistance + " " + location.getAccuracy() / 1000f);

            } else {
                llOutOfTrack.setVisibility(View.GONE);
            }
            edDistanza.setVisibility(View.VISIBLE);
            // Far from the track the map zooms out: above 50 minus the accuracy term the zoom is
            // 6, above 20 minus it the zoom is 8, otherwise it stays 17.
            if (distanza > 50 - location.getAccuracy() / 1000f)
                zoom = 6;
            else if (distanza > 20 - location.getAccuracy() / 1000f)
                zoom = 8;
        }

        MyLocationViewSettings customChange = mapboxMap.getMyLocationViewSettings();
        // This runs after the distance check and overwrites the zoom when accuracy is 15 m or
        // more: with accuracy 20 and a distance of 60, zoom 6 becomes 16. The far-off zooms
        // survive only with accuracy under 15.
        if (location.getAccuracy() < 5f) {
            customChange.setForegroundTintColor(getResources().getColor(R.color.cursor1));
        } else if (location.getAccuracy() < 15f) {
            customChange.setForegroundTintColor(getResources().getColor(R.color.cursor2));
        } else if (location.getAccuracy() < 25f) {
            customChange.setForegroundTintColor(getResources().getColor(R.color.cursor3));
            zoom = 16;
        } else {
            customChange.setForegroundTintColor(getResources().getColor(R.color.cursor4));
            zoom = 17;
        }

        if (debugMode) {
            edDistanza.setVisibility(View.VISIBLE);
            edDistanza.setText(String.format("Distanza: %.0f mt - Zoom %d", distanza * 1000, (int) zoom));
        }

        // app.zoomLevel is an int compared with the double zoom; both hold whole values here, so
        // the camera moves only when the level actually changes.
        if (app.zoomLevel != zoom) {
            app.zoomLevel = (int) zoom;
            CameraPosition position = new CameraPosition.Builder()
                    .zoom(zoom)
                    .build();

            mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(position));
        }

        if (app.endOfTrack) {
            EndPathActionBar();

        }
    }


    /**
     * Clears the loaded POI and all media flags, so the next open reloads data even for the same
     * POI; the panel becomes invisible but keeps its space, while the media views are removed from
     * layout.
     */
    private void ClosePoi() {
        currentPoi = null;
        lastId = null;

        mediaImage = false;
        mediaAudio = false;
        mediaVideo = false;

        llPoi.setVisibility(View.INVISIBLE);
        llMedia.setVisibility(View.GONE);
        mPagerContainer.setVisibility(View.INVISIBLE);
        listVideo.setVisibility(View.GONE);
    }

    /**
     * Used for marker taps. A null POI closes the panel. Data is reloaded only when the id differs
     * from lastId, and the panel becomes visible only while the POI is not yet marked shown;
     * showed is not set here, so a tap does not stop it opening on the route later.
     */
    private void OpenPoiStatic(Poi poi, boolean hideOnInfo) {
        Boolean openPoi = false;

        if (poi != null) {
            openPoi = true;
            if (poi.id != lastId) {
                mPagerContainer.setVisibility(View.GONE);
                listVideo.setVisibility(View.GONE);
                loadPoiDataStatic(poi, hideOnInfo);
                lastId = poi.id;
            }
        }

        if (openPoi) {
            if (!poi.showed) {
                llPoi.setVisibility(View.VISIBLE);
                mPagerContainer.setVisibility(mediaImage ? View.VISIBLE : View.GONE);
                listVideo.setVisibility((mediaVideo ? View.VISIBLE : View.GONE));
            }
        } else {
            ClosePoi();
        }
    }

    /**
     * Used for fixes on the route. A POI is loaded only if it has not been shown and is marked
     * shown after the first pass, so it opens once. A fix with no POI in range closes the panel,
     * so it stays open only while the user is near the POI.
     */
    private void OpenPoi(Poi poi, boolean hideOnNext) {
        Boolean openPoi = false;

        if (poi != null) {
            openPoi = true;
            if (poi.id != lastId && !poi.showed) {
                mPagerContainer.setVisibility(View.GONE);
                listVideo.setVisibility(View.GONE);
                loadPoiData(poi, hideOnNext);
                lastId = poi.id;
            }
        }

        if (openPoi) {
            if (!poi.showed) {
                llPoi.setVisibility(View.VISIBLE);
                mPagerContainer.setVisibility(mediaImage ? View.VISIBLE : View.GONE);
                listVideo.setVisibility((mediaVideo ? View.VISIBLE : View.GONE));
            }
            poi.showed = true;
        } else {
            ClosePoi();
        }
    }

    /**
     * Handles fixes from both the service and the map. Fixes count only after DrawGeoJson has set
     * currentTrack to 1 and when accuracy is under 30 m. The distance is computed first, the
     * take-me-to-start check uses it, then the path UI and POI panel follow.
     */
    public void LocationChanged(Location location) {
        if ((app.currentTrack > 0) && (location.getAccuracy() < 30)) {
            LatLng c = new LatLng(location.getLatitude(), location.getLongitude());
            double distance = getPathDistanceUiUpdate(location);
            // showTakeMe is cleared after the first accepted fix, so the dialog is offered at most
            // once per activity instance, and only if that first fix is beyond
            // app.takeMeToTheStartDistance plus the accuracy term.
            if (showTakeMe && distance > app.takeMeToTheStartDistance + (location.getAccuracy() / 1000f)) {
                TakeMeToTheStart(c);
            }
            showTakeMe = false;
            updatePathUI(location, distance);
            OpenPoi(getPoiOver(c, location.getAccuracy(), false), true);
        }

        // Runs for rejected fixes too, so the track index stays current.
        currentTrack.setText("" + app.currentTrack);
    }

    /**
     * Picks the POI closest to c among candidates, and only if it lies within app.tolleration.
     * Outside a static lookup a POI is a candidate only when its toWalk is near the current
     * track's walked distance: with walked 1.20, toWalk 1.25, poiTolleration 0.1 and accuracy 20,
     * the gap 0.05 is under 0.12, so it counts. Returns null when no POI qualifies.
     */
    private Poi getPoiOver(LatLng c, double accuracy, boolean static_) {
        Poi P = null;
        if (app.lPoi.size() > 0) {
            List<Pair<Poi, Double>> allDistances = new ArrayList<>();
            for (Poi p : app.lPoi) {
                if (Math.abs(p.toWalk - app.tracks.get(app.currentTrack).walked) < app.poiTolleration + accuracy / 1000 || static_) {
                    allDistances.add(new Pair<>(p, math.getSide(p.position, c)));
                }
            }
            // Sorted by ascending distance, so index 0 is the nearest candidate.
            Collections.sort(allDistances, new Comparator<Pair<Poi, Double>>() {
                public int compare(Pair<Poi, Double> p1, Pair<Poi, Double> p2) {
                    return p1.second.compareTo(p2.second);
                }
            });

            if (allDistances.size() > 0) {
                if (allDistances.get(0).second < app.tolleration) {
                    P = allDistances.get(0).first;
                }
            }

        }
        return P;
    }

    /**
     * Loads a POI into the panel and its media views. On the route (hideOnNext) its dot on the
     * progress bar gets the walked drawable. The description is shown both as spanned text and as
     * HTML in the web view.
     */
    private void loadPoiData(Poi P, boolean hideOnNext) {
        currentPoi = P;

        // Recolours the POI's dot on the progress bar; OpenPoi marks it shown after opening the
        // panel.
        if (hideOnNext && (P.llPoi != null)) {
            Drawable res = getResources().getDrawable(R.drawable.map_poi_walked);
            P.llPoi.setBackground(res);
        }

        twPoiName.setText(P.name);
        twPoiDesc.setText(Html.fromHtml(P.description));
        webView.loadData(P.description, "text/html; charset=utf-8", "UTF-8");

        mediaImage = false;
        mediaAudio = false;
        mediaVideo = false;

        List<CustomPagerAdapter.MediaImage> mImages = new ArrayList<>();
        List<String> mVideo = new ArrayList<>();

        CustomPagerAdapter mCustomPagerAdapter = new CustomPagerAdapter(context, mImages);
        mVideo.clear();
        // Type 2 media are images read from the files folder at pathId followed directly by the
        // filename, with no separator between them; the first image also goes to imView, and later
        // ones switch it to the rtw_ios_notransp drawable. Type 3 shows the audio button; other
        // types are skipped.
        for (Media m : P.media) {
            switch (m.type) {
                case 2:
                    try {

                        Uri image = Uri.parse(new File(getFilesDir() + "/" + pathId + m.filename).getAbsolutePath());
                        mImages.add(mCustomPagerAdapter.NewMediaImage(image, m.description));

                        if (mImages.size() == 1) {
                            imView.setImageURI(image);
                        } else {
                            imView.setImageResource(R.drawable.rtw_ios_notransp);
                        }
                        mediaImage = true;
                    } catch (Exception e) {
                        e.getStackTrace();
                        // A failure here returns before the new adapter is set, so the pager keeps
                        // the previous POI's images.
                        return;
                    }

                    break;
                case 3:
                    try {
                        btAudioStop.setVisibility(View.VISIBLE);
                        mediaAudio = true;
                    } catch (Exception e) {
                    }
                    break;
            }
        }
        // The pager gets a new adapter on each load, and the indicator is reattached so it follows
        // the new page count.
        pager.setAdapter(mCustomPagerAdapter);
        titleIndicator.setViewPager(pager);
        VideoAdapter mVideoAdapter = new VideoAdapter(mVideo);
    }

    /**
     * Variant for marker taps: the same loading, but imView is reset before the loop and audio
     * media are ignored, so mediaAudio stays false and the audio button is left untouched.
     */
    private void loadPoiDataStatic(Poi P, boolean hideOnNext) {
        currentPoi = P;

        if (hideOnNext && (P.llPoi != null)) {
            Drawable res = getResources().getDrawable(R.drawable.map_poi_walked);
            P.llPoi.setBackground(res);
        }

        twPoiName.setText(P.name);
        twPoiDesc.setText(Html.fromHtml(P.description));
        webView.loadData(P.description, "text/html; charset=utf-8", "UTF-8");

        mediaImage = false;
        mediaAudio = false;
        mediaVideo = false;

        List<CustomPagerAdapter.MediaImage> mImages = new ArrayList<>();
        List<String> mVideo = new ArrayList<>();

        CustomPagerAdapter mCustomPagerAdapter = new CustomPagerAdapter(context, mImages);
        mVideo.clear();
        imView.setImageResource(R.drawable.rtw_ios_notransp);
        for (Media m : P.media) {
            switch (m.type) {
                case 2:
                    try {

                        Uri image = Uri.parse(new File(getFilesDir() + "/" + pathId + m.filename).getAbsolutePath());
                        mImages.add(mCustomPagerAdapter.NewMediaImage(image, m.description));

                        if (mImages.size() == 1) {
                            imView.setImageURI(image);
                        } else {
                            imView.setImageResource(R.drawable.rtw_ios_notransp);
                        }

                        mediaImage = true;
                    } catch (Exception e) {
                        e.getStackTrace();
                        return;
                    }

                    break;
            }
        }
        pager.setAdapter(mCustomPagerAdapter);
        titleIndicator.setViewPager(pager);
        VideoAdapter mVideoAdapter = new VideoAdapter(mVideo);
    }

    /**
     * Returns the walked distance of the track 1 point nearest to c. The search starts with
     * app.pathLength as the best distance, so a POI farther than that from every point gets 0.
     * Requires app.tracks to have an index 1.
     */
    private double FindPoiToWalkInTrack(LatLng c) {
        double distance = app.pathLength;
        double walked = 0;

        for (TrackPoint p : app.tracks.get(1).trackPoints) {
            double Dpoi = math.getSide(p.position, c);
            if (Dpoi < distance) {
                distance = Dpoi;
                walked = p.walked;
            }
        }
        return walked;
    }

    /**
     * Reads the route file off the main thread and collects lines, POIs and intro audio;
     * onPostExecute turns them into map drawings and shared route state on the main thread.
     */
    private class DrawGeoJson extends AsyncTask<Void, Void, DrawGeoJson.GeoData> {

        /**
         * One GeoJSON LineString: its points, stroke colour, title and description.
         */
        public class GeoPath {
            public List<LatLng> points;
            public String color;
            public String name;
            public String diff;

            public GeoPath() {
                points = new ArrayList<>();
                color = "red";
            }
        }

        /**
         * Everything parsed from the file: lines, Point features as POIs, and route-level audio
         * media.
         */
        public class GeoData {
            public List<GeoPath> geoPath;
            public List<Poi> marker;
            public List<Media> media;

            public GeoData() {
                geoPath = new ArrayList<>();
                marker = new ArrayList<>();
                media = new ArrayList<>();
            }
        }

        /**
         * Any failure, such as a missing file, bad JSON or a missing key, ends parsing and returns
         * what was collected so far, possibly nothing; the caller then draws only that.
         */
        @Override
        protected GeoData doInBackground(Void... voids) {
            GeoData mGeoData = new GeoData();
            try {
                // Path: the app files folder, then pathId as a folder with pathId.json inside.
                InputStream stream = new FileInputStream(new File(getFilesDir() + "/" + pathId + "/" + pathId + ".json"));

                BufferedReader reader = new BufferedReader(new InputStreamReader(stream, Charset.forName("UTF-8")));
                StringBuilder builder = new StringBuilder();
                // Reads one char at a time into the builder; the reader decodes the bytes as
                // UTF-8.
                for (int c = reader.read(); c != (-1); c = reader.read())
                    builder.append((char) c);
                stream.close();

                JSONObject rootObject = new JSONObject(builder.toString());
                JSONArray features = rootObject.getJSONArray("features");
                // Route-level media: only type 3 entries are kept, and onPostExecute plays the
                // first as the intro.
                JSONArray propertyMedia = rootObject.getJSONObject("properties").getJSONArray("media");

                for (int i = 0; i < propertyMedia.length(); i++) {
                    JSONObject field = (JSONObject) propertyMedia.get(i);
                    Media mMedia = new Media(
                            field.getString("name"),
                            field.getString("description"),
                            "",
                            field.getString("filename"),
                            Integer.parseInt(field.getString("type")));
                    if (mMedia.type == 3)
                        mGeoData.media.add(mMedia);
                }

                // features
                for (int i = 0; i < features.length(); i++) {
                    JSONObject feature = features.getJSONObject(i);
                    JSONObject geometry = feature.getJSONObject("geometry");
                    if (geometry == null)
                        continue;
                    String type = geometry.getString("type");
                    if (TextUtils.isEmpty(type))
                        continue;
                    if (type.equalsIgnoreCase("LineString")) {

                        GeoPath mGeoPath = new GeoPath();
                        JSONArray coordinates = geometry.getJSONArray("coordinates");
                        for (int j = 0; j < coordinates.length(); j++) {
                            JSONArray oCoordinates = coordinates.getJSONArray(j);

                            // GeoJSON stores longitude first, so index 1 is the latitude.
                            LatLng p = new LatLng(oCoordinates.getDouble(1), oCoordinates.getDouble(0));
                            mGeoPath.points.add(p);
                        }

                        // If stroke or title is missing, all three fields fall back to red and
                        // placeholder text, including any already read before the failure.
                        try {
                            mGeoPath.color = feature.getJSONObject("properties").getString("stroke");
                            mGeoPath.name = feature.getJSONObject("properties").getString("title");
                            if (feature.getJSONObject("properties").has("description")) {
                                mGeoPath.diff = feature.getJSONObject("properties").getString("description");
                            } else {
                                // A missing description alone does not trigger the fallback.
                                mGeoPath.diff = "xxx";
                            }

                        } catch (Exception e) {
                            mGeoPath.color = "#ff0000";
                            mGeoPath.name = "---";
                            mGeoPath.diff = "---";
                            e.getStackTrace();
                        }

                        mGeoData.geoPath.add(mGeoPath);
                    } else if (type.equalsIgnoreCase("Point")) {
                        JSONArray coordinates = geometry.getJSONArray("coordinates");
                        LatLng p = new LatLng(coordinates.getDouble(1), coordinates.getDouble(0));

                        JSONObject oProperties = feature.getJSONObject("properties");
                        // A POI without a type gets 100, which has no icon case and so takes the
                        // generic icon; the fifth constructor argument is false only for type 102.
                        if (!oProperties.has("type")) {
                            oProperties.put("type", 100);
                        }
                        // Each Point needs media, title, description, id and toCheck; a missing
                        // key throws and stops parsing of every later feature.
                        JSONArray objMedia = oProperties.getJSONArray("media");
                        Poi mPoi = new Poi(
                                p,
                                oProperties.getString("title"),
                                oProperties.getString("description"),
                                oProperties.getString("id"),
                                (oProperties.getInt("type") != 102),
                                oProperties.getInt("type"),
                                oProperties.getInt("toCheck"));
                        for (int j = 0; j < objMedia.length(); j++) {
                            JSONObject field = (JSONObject) objMedia.get(j);
                            Media mMedia = new Media(
                                    field.getString("name"),
                                    field.getString("description"),
                                    "",
                                    field.getString("filename"),
                                    Integer.parseInt(field.getString("type")));
                            mPoi.media.add(mMedia);
                        }
                        mGeoData.marker.add(mPoi);
                    }
                }

                return mGeoData;

            } catch (Exception exception) {
                exception.printStackTrace();
            }
            return mGeoData;
        }

        /**
         * On first load (currentTrack 0) it also builds the interpolated track points, the path
         * length and the POI list; on recreation those stay in app, and only the drawings and
         * progress-bar dots are redone.
         */
        @Override
        protected void onPostExecute(GeoData geoData) {
            super.onPostExecute(geoData);

            if (app.currentTrack == 0) {
                app.pathLength = 0;
                app.currentWalked = 0;
            }

            // Every non-empty line is drawn on each load; only on first load is it also turned
            // into a TrackPath appended after the placeholder.
            for (int i = 0; i < geoData.geoPath.size(); i++) {
                GeoPath item = geoData.geoPath.get(i);

                if (item.points.size() > 0) {
                    TrackPath mTrackPath = new TrackPath(item.name, item.diff);
                    mapboxMap.addPolyline(new PolylineOptions()
                            .addAll(item.points)
                            .color(Color.parseColor(item.color))
                            .width(5));
                    if (app.currentTrack == 0) {
                        double distance = 0.0;
                        for (int j = 0; j < item.points.size(); j++) {
                            if (j > 0) {
                                double side = math.getSide(item.points.get(j - 1), item.points.get(j));
                                distance += side;
                                // Inserts a point every app.interpolateDistance along the segment,
                                // with side scaled by 1000 to match, each carrying its walked
                                // distance. Example: side 0.05 and interpolateDistance 10 give ip
                                // 10 to 50 and five points; with 0.10 walked before, distance is
                                // 0.15 and the points carry 0.11 to 0.15. A segment shorter than
                                // interpolateDistance adds none.
                                for (double ip = app.interpolateDistance; ip <= side * 1000; ip += app.interpolateDistance) {
                                    // Posizione, DistanceToWalk
                                    TrackPoint mTrackPoint = new TrackPoint(math.interpolate(item.points.get(j - 1), item.points.get(j), ip), distance - side + ip / 1000);
                                    mTrackPath.trackPoints.add(mTrackPoint);
                                }

                            } else {
                                TrackPoint mTrackPoint = new TrackPoint(item.points.get(j), distance);
                                mTrackPath.trackPoints.add(mTrackPoint);
                            }
                        }
                        // Only the first line sets app.pathLength, which the progress-bar dots and
                        // FindPoiToWalkInTrack use.
                        if (i == 0) {
                            app.pathLength = distance;
                        }
                        app.tracks.add(mTrackPath);

                    }
                }
            }
            // For each POI: an icon by type (any unlisted type uses the generic one), a marker
            // when visible, its position along the route, and a dot on the progress bar.
            if (geoData.marker.size() > 0) {
                for (int i = 0; i < geoData.marker.size(); i++) {
                    Poi item = geoData.marker.get(i);
                    IconFactory iconFactory = IconFactory.getInstance(getApplication());
                    Icon icon;
                    switch (item.type) {
                        case 103:
                            icon = iconFactory.fromResource(R.drawable.alert);
                            break;
                        case 104:
                            icon = iconFactory.fromResource(R.drawable.cultural);
                            break;
                        case 105:
                            icon = iconFactory.fromResource(R.drawable.food_drink);
                            break;
                        case 106:
                            icon = iconFactory.fromResource(R.drawable.foto);
                            break;
                        case 107:
                            icon = iconFactory.fromResource(R.drawable.getting_there);
                            break;
                        case 108:
                            icon = iconFactory.fromResource(R.drawable.naturalistic);
                            break;
                        case 109:
                            icon = iconFactory.fromResource(R.drawable.panoramic);
                            break;
                        case 110:
                            icon = iconFactory.fromResource(R.drawable.toilet);
                            break;
                        case 111:
                            icon = iconFactory.fromResource(R.drawable.itop);
                            break;
                        case 112:
                            icon = iconFactory.fromResource(R.drawable.water_fountain);
                            break;
                        case 113:
                            icon = iconFactory.fromResource(R.drawable.go);
                            break;
                        case 114:
                            icon = iconFactory.fromResource(R.drawable.finish);
                            break;
                        case 115:
                            icon = iconFactory.fromResource(R.drawable.religious);
                            break;
                        case 116:
                            icon = iconFactory.fromResource(R.drawable.modern_architecture);
                            break;
                        case 117:
                            icon = iconFactory.fromResource(R.drawable.ancient_architecture);
                            break;
                        case 118:
                            icon = iconFactory.fromResource(R.drawable.bridge);
                            break;
                        default:
                            icon = iconFactory.fromResource(R.drawable.generico);
                            break;
                    }

                    // Aggiunge un marker
                    if (item.visible) {
                        MarkerOptions marker = new MarkerOptions()
                                .position(item.position)
                                .icon(icon);
                        mapboxMap.addMarker(marker);
                    }

                    // Aggiunge un POI nel flusso del percorso
                    item.toWalk = FindPoiToWalkInTrack(item.position);

                    if (item.visible) {
                        item.llPoi = ((LayoutInflater) context
                                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_poi, rlPath, false);
                        rlPath.addView(item.llPoi);
                        // Places the dot at the bar width minus 70 px, scaled by toWalk over
                        // pathLength, plus 5. Example: width 1070, pathLength 10 and toWalk 2.5
                        // give 250 and a left margin of 255.
                        int pxPoi = (int) Math.round(((llTotale.getWidth() - 70) / app.pathLength) * item.toWalk);
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) item.llPoi.getLayoutParams();
                        params.leftMargin = pxPoi + 5;
                        item.llPoi.setLayoutParams(params);
                    }


                    // Added only on first load, for the same reason the tracks are; app.lPoi
                    // already holds them on restore, in the same order, and takes their new dots.
                    if (app.currentTrack == 0)
                        app.lPoi.add(item);
                    else
                        app.lPoi.get(i).llPoi = item.llPoi;
                }
            }

            // Index 0 is the placeholder, so a route without any line leaves currentTrack at 0.
            if (app.tracks.size() > 1) {
                // First load only: the path length becomes app.startWalk, the offset
                // UpdateUIWalked subtracts from the walked label, and track 1 becomes current,
                // which lets LocationChanged start using fixes.
                if (app.currentTrack == 0) {
                    app.startWalk = app.pathLength;
                    app.currentTrack = 1;


                    try {
                        // With intro audio, the waiting footer and skip link replace the controls
                        // until the audio finishes or is skipped, and both paths call
                        // EnableStartRun. Without audio the controls are enabled at once.
                        if (geoData.media.size() > 0) {
                            llWaitingFooter.setVisibility(View.VISIBLE);
                            txtSkip.setVisibility(View.VISIBLE);
                            llFooter.setVisibility(View.GONE);


                            ApplicationRTW.mPlayerU.setonMusicFinishListener(new MediaPlayerUtils.MusicFinishListener() {
                                @Override
                                public void onMusicFinish() {
                                    ApplicationRTW.mPlayerU.releaseAudioFocusForMyApp();
                                    EnableStartRun();
                                }
                            });
                            // Plays the first route-level audio file from the route folder.
                            ApplicationRTW.mPlayerU.SetupAudio(new File(getFilesDir() + "/" + app.getPathId() + "/" + geoData.media.get(0).filename));
                        } else {
                            EnableStartRun();
                        }
                        mediaAudio = true;
                    } catch (Exception ignored) {
                    }
                }
            }
            // Refreshes the labels and bar now that track 1 exists, then hides the POI panel and
            // media until a POI opens.
            UpdateUIWalked();

            llPoi.setVisibility(View.INVISIBLE);
            mPagerContainer.setVisibility(View.INVISIBLE);
            listVideo.setVisibility(View.INVISIBLE);

            // Overview zoom for the route; updatePathUI later animates to its own zoom, since that
            // differs from 13.
            app.zoomLevel = 13;
            // The camera moves to the first point of track 1, which has at least one point when
            // it exists; without a loaded track the camera stays where it is.
            if (app.tracks.size() > 1) {
                CameraUpdate mCameraUpdate = CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                        .target(app.tracks.get(1).trackPoints.get(0).position)
                        .zoom(app.zoomLevel)
                        .build());
                mapboxMap.animateCamera(mCameraUpdate);
            }
        }
    }

    /**
     * Sets the walked and total labels from track 1 and sizes the progress bars. The labels show
     * walked minus app.startWalk, floored at 0, and the last point's walked value as the total,
     * both divided by 1.609344 when the unit is MI: a total of 8.0 shows as 5.0.
     */
    private void UpdateUIWalked() {
        double maxTotalLength;
        double maxWalked;
        double walked;
        double total;
        if (app.tracks.size() > 1) {
            walked = app.tracks.get(1).walked;
            total = app.tracks.get(1).trackPoints.get(app.tracks.get(1).trackPoints.size() - 1).walked;
        } else {
            walked = 0f;
            total = 0f;
        }

        // Displayed values; the progress bar below uses the raw track values
        maxWalked = Math.max(walked - app.startWalk, 0f);
        maxTotalLength = total;
        if (app.getLoginBO().um != null && app.getLoginBO().um.equals("MI")) {
            maxTotalLength = total / 1.609344;
            maxWalked = maxWalked / 1.609344;
        }
        twWalked.setText(String.format("%.1f", maxWalked));
        twTotal.setText(String.format("%.1f", maxTotalLength));

        // The bar uses the raw walked value: width 1000, total 8 and walked 2 give 250 px. With no
        // track both values are 0, the division yields NaN, and Math.round turns it into 0.
        int pixelToWalked = (int) Math.round((llTotale.getWidth() / total) * walked);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) llWalked.getLayoutParams();
        params.width = pixelToWalked;
        llWalked.setLayoutParams(params);

        // A second bar shows progress on the current track only when the current track is past
        // track 1.
        if (app.currentTrack > 1) {
            rlPath2.setVisibility(View.VISIBLE);
            walked = app.tracks.get(app.currentTrack).walked;
            total = app.tracks.get(app.currentTrack).trackPoints.get(app.tracks.get(app.currentTrack).trackPoints.size() - 1).walked;
            pixelToWalked = (int) Math.round((llTotale2.getWidth() / total) * walked);
            params = (RelativeLayout.LayoutParams) llWalked2.getLayoutParams();
            params.width = pixelToWalked;
            llWalked2.setLayoutParams(params);
        } else {
            rlPath2.setVisibility(View.GONE);
        }
    }

    /**
     * Starts true for each activity instance; LocationChanged clears it after the first accepted
     * fix.
     */
    private boolean showTakeMe = true;

    /**
     * Offers directions to the route start: the first button closes the dialog, and the second
     * opens an external map view with the given position as origin and the current track's first
     * point as destination, leaving the dialog open.
     */
    public void TakeMeToTheStart(final LatLng position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.alert);
        View view = inflater.inflate(R.layout.alert_take_start, null);

        Button btn1 = (Button) view.findViewById(R.id.btn1);
        Button btn2 = (Button) view.findViewById(R.id.btn2);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });
        builder.setView(view);
        AlertDialog alert2Dlg = builder.create();

        btn1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View btn1) {
                alert2Dlg.dismiss();
            }
        });

        btn2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View btn2) {
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse("http://maps.google.com/maps?" + "saddr=" + position.getLatitude() + "," + position.getLongitude() +
                                "&daddr=" + app.tracks.get(app.currentTrack).trackPoints.get(0).position.getLatitude() + "," + app.tracks.get(app.currentTrack).trackPoints.get(0).position.getLongitude() +
                                "&dirflg=w"));
                startActivity(intent);
            }
        });

        alert2Dlg.show();
    }

    /**
     * Shows the banner with app.showTrackAlertName and app.showTrackAlertLength, waits 10 s on a
     * pool thread, then hides it and clears app.showTrackAlert, so updatePathUI stops starting it.
     */
    public void StartShowAlert() {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                twShtfrtName.setText(app.showTrackAlertName);
                twShtfrtLength.setText(app.showTrackAlertLength);
                llgoShorterFurther.setVisibility(View.VISIBLE);
            }

            @Override
            protected Void doInBackground(Void... args) {
                try {
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                llgoShorterFurther.setVisibility(View.GONE);
                app.showTrackAlert = false;
            }

        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Fixes reach LocationChanged through the service and the map listener instead; this callback
     * does nothing.
     */
    @Override
    public void onLocationChanged(Location location) {
    }

    /**
     * Scales by horizontal dpi over the 160 dpi baseline rather than by the display density: xdpi
     * 320 gives a scale of 2, so 10 dp becomes 20 px.
     */
    public int dpToPx(int dp) {
        float scale = context.getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT;
        return Math.round(dp * scale);
    }
}
