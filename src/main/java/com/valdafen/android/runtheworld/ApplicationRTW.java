/*
 * Holds process-wide state for the app: onCreate stores the instance for getInstance, starts crash
 * reporting, resets the shared flags and tracking thresholds, builds the server base URLs and
 * endpoint names, and swaps the default typefaces. Other code reads and writes the public fields
 * directly, so the values set in onCreate are only starting values. getInstance returns null until
 * onCreate has run, and the static fields offline and position are reset each time the application
 * object is created.
 */
package com.valdafen.android.runtheworld;

import android.app.Application;
import android.content.res.Configuration;
import android.os.StrictMode;
import android.provider.Settings;

import com.crashlytics.android.Crashlytics;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.valdafen.android.runtheworld.bo.LoginBO;
import com.valdafen.android.runtheworld.bo.Poi;
import com.valdafen.android.runtheworld.bo.TrackPath;
import com.valdafen.android.runtheworld.utils.MediaPlayerUtils;
import com.valdafen.android.runtheworld.utils.OfflineUtils;

import io.fabric.sdk.android.Fabric;

import java.util.List;

public class ApplicationRTW extends Application {

	/**
	 * Request codes for activities started for a result; LoginReqCode and LoginReqCodeFinished
	 * alias the first two, so 500 and 501 each have two names.
	 */
	public static final int RTW_LOGIN_ACTIVITY = 500;
	public static final int RTW_LOGIN_FORM_ACTIVITY = 501;
    public static final int RTW_ENABLE_GPS = 502;
    public static final int RTW_CATEGORY_ACTIVITY = 700;
    public static final int RTW_PROFILE_EDIT = 2500;
    public static final int LoginReqCode = RTW_LOGIN_ACTIVITY;
    public static final int LoginReqCodeFinished = RTW_LOGIN_FORM_ACTIVITY;
	
	private static ApplicationRTW singleton;
	
	public boolean showTrackAlert;
    public String showTrackAlertName;
    public String showTrackAlertLength;

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	
	}

	public static ApplicationRTW getInstance(){
	    return singleton;
	}

	public LoginBO loginBO;
	
	/**
	 * Returns the in-memory login when set, otherwise asks OfflineUtils on each call; the fallback
	 * result is not stored in loginBO, so while loginBO stays null every call repeats that lookup.
	 */
	public LoginBO getLoginBO () {
		return loginBO != null?loginBO: OfflineUtils.getLoginBo(this);
	}

    public String android_id;
	
	private String pathId;
	public List<Poi> lPoi;

    public static boolean offline;
    public static MediaPlayerUtils mPlayerU;
    public boolean pauseAudio;
    public static final double showTracks = .05;
    public static LatLng position;
    public int fasterInterval;

    public int smallDispacement;

    public int inspectStep;
	

	public void onCreate() {
		super.onCreate();

        Fabric.with(this, new Crashlytics());

        // A builder with no detect calls yields a VM policy with every check off, so this replaces
        // whatever VM policy was active with an empty one.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

		// Publishing the instance here makes getInstance non-null for everything that runs after
		// the application object is created.
		singleton = this;
		
		// Cleared so that getLoginBO falls back to OfflineUtils until some code assigns a login.
		loginBO = null;

        // Per-device identifier from the secure settings provider, read once at startup.
        this.android_id = Settings.Secure.getString(this.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // Default path id until setPathId replaces it.
        pathId = "26";
        offline = false;
        interpolateDistance = 9;
        pauseAudio = false;

        showTrackAlert = false;

        // Starting values for the tracking thresholds; the fields are public, so other code may
        // change them after startup.
        tolleration = .015;
        maxPathDistance = .03;
        takeMeToTheStartDistance = .5;
        poiTolleration = .1;
        maxPathSkeep = .3;
        lockTrackwalked = .04;

        wsBaseUrl = "https://api.trailsvc.example/apiBe/";
        baseUrl = "https://api.trailsvc.example";
        // The Java system property rtw.baseUrl, when set, replaces the server; wsBaseUrl follows it.
        if (System.getProperty("rtw.baseUrl") != null) {
            baseUrl = System.getProperty("rtw.baseUrl");
            wsBaseUrl = baseUrl + "/apiBe/";
        }

        wsReadTO = 10000;
        wsConnTO = 15000;

        // Endpoint names are kept apart from wsBaseUrl, so a server change made above leaves them
        // untouched.
        wsLogin = "userLogin";
        wsLoginFast = "userLoginFast";
        wsGetProfile = "getProfile";
        wsLoginFb = "userLoginFB";
        wsCities = "getCities";
        wsCity = "getCity";
        wsCityNearest = "getCityNearest";
        wsPaths = "getPaths";
        wsPath = "getPath";
        wsPathNearest = "getPathNearest";
        wsDownload = "getZip";
        wsOffline = "getOffline";
        wsCategories = "getCategories";

        wsWallMessages = "getWallMessages";
        wsWallMessagesSend = "sendWallMessage";

        wsUserRegister = "userRegister";
        wsSetPurchased = "setPurchased";
        wsProfileSave = "saveProfile";
        wsCheckCodeAvailable = "checkCodeAvailable";
        wsActivateBoostCode = "activateBoostCode";
        wsSocialShare = "socialShare";
        wsPathCompleted = "pathCompleted";
        wsRequestExtension = "requestExtension";
        wsRequestJoin = "requestJoin";
        wsCompleteProfile = "saveProfileQuestions";

        smallDispacement = 0;
        fasterInterval = 500;

		position = null;

        // Maps each of the four default typeface families to one of the bundled font files named
        // here.
        FontsOverride.setDefaultFont(getApplicationContext(), "DEFAULT", "brandon_blk.ttf");
        FontsOverride.setDefaultFont(getApplicationContext(), "MONOSPACE", "brandon_blk_it.ttf");
        FontsOverride.setDefaultFont(getApplicationContext(), "SERIF", "brandon_med.ttf");
        FontsOverride.setDefaultFont(getApplicationContext(), "SANS_SERIF", "brandon_bld.ttf");

	}

	public void setPathId(String pathId) {
		this.pathId = pathId;
	}

	public String getPathId() {
		return pathId;
	}

    /**
     * Key names for stored offline data; CategoryActivity reads OFFLINE_PATHS_JSON from the
     * default shared preferences.
     */
    public static final String OFFLINE_PATHS = "offline_paths";

    public static final String OFFLINE_PATHS_JSON = "offline_path_json";
	
	public void onLowMemory() {
		super.onLowMemory();
	}

	public void onTerminate() {
		super.onTerminate();
	}
	
	/**
	 * Walk progress state: currentWalked starts at 0 in each new application object, and the
	 * others hold Java default values until assigned, except the thresholds that onCreate sets.
	 */
	public double currentWalked = 0;
	public double pathLength;
	public int zoomLevel;
	public double startWalk;
	public double tolleration;
	public double maxPathDistance;
	public double takeMeToTheStartDistance;
	public double poiTolleration;
	public boolean endOfTrack;
	public double maxPathSkeep;
	public int currentTrack;
	public List<TrackPath> tracks;
	public double lockTrackwalked;
	public double interpolateDistance;

    public int wsReadTO;
    public int wsConnTO;

    public String baseUrl;

    public String wsBaseUrl;
    public String wsLogin;
    public String wsLoginFast;
    public String wsGetProfile;
    public String wsLoginFb;
    public String wsCities;
    public String wsCity;
    public String wsCityNearest;
    public String wsPaths;
    public String wsPath;
    public String wsPathNearest;
    public String wsDownload;
    public String wsOffline;
    public String wsCategories;

    public String wsWallMessages;
    public String wsWallMessagesSend;

    public String wsUserRegister;
    public String wsSetPurchased;
    public String wsProfileSave;
    public String wsCheckCodeAvailable;
    public String wsActivateBoostCode;
    public String wsSocialShare;
    public String wsPathCompleted;
    public String wsRequestExtension;
    public String wsRequestJoin;
    public String wsCompleteProfile;

}
