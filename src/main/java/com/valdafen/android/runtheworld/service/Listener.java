/*
 * Runs as a bound service that follows the user's position along tracks held in the shared
 * ApplicationRTW state and plays audio cues. onCreate connects a Google API client and, on Android
 * O and later, enters the foreground; onConnected then requests high-accuracy fixes, which arrive
 * in onLocationChanged. Each accepted fix is forwarded to registered listeners and matched to the
 * current track to advance its walked distance. It can also switch between track 1 and the later
 * tracks, warn when off the path, and trigger the nearest unplayed point of interest. pauseService
 * and resumeService stop and restart updates by disconnecting and reconnecting the client.
 */
package com.valdafen.android.runtheworld.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.valdafen.android.runtheworld.ApplicationRTW;
import com.valdafen.android.runtheworld.R;
import com.valdafen.android.runtheworld.bo.DistanzePointBO;
import com.valdafen.android.runtheworld.bo.Media;
import com.valdafen.android.runtheworld.bo.Poi;
import com.valdafen.android.runtheworld.bo.TrackPath;
import com.valdafen.android.runtheworld.utils.math;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

public class Listener extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    private final IBinder mBinder = new LocalBinder();
    private final Random mGenerator = new Random();
    private GoogleApiClient googleClient;
    private LocationRequest mLocationRequest;
    private ApplicationRTW app;
    private Location mCurrentLocation;
    private String precId;
    private int precDay;
    Boolean outOfTrackShow = false;
    CustomPhoneStateListener phoneListener = new CustomPhoneStateListener(app, this);


    public interface LocationUpdateListener {
        void onLocationUpdate(Location loc);

    }

    /**
     * Callbacks from bound clients; they are called in registration order and are all dropped when
     * the last client unbinds.
     */
    private ArrayList<LocationUpdateListener> listeners = new ArrayList<>();


    public void setOnLocationUpdateListener(LocationUpdateListener onLocationUpdateListener) {
        listeners.add(onLocationUpdateListener);
    }

    private void updateLocation(Location loc) {
        for (LocationUpdateListener l : listeners) {
            l.onLocationUpdate(loc);
        }
    }



    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Clearing here stops the service from calling back into clients that have gone away.
        listeners.clear();
        return super.onUnbind(intent);
    }

    /**
     * Clients in the same process cast the IBinder from onBind to this class to reach the
     * service's public methods.
     */
    public class LocalBinder extends Binder {
        public Listener getService() {
            // Return this instance so clients can call public methods
            return Listener.this;
        }
    }

    public int getRandomNumber() {
        // Returns a value from 0 to 99 inclusive.
        return mGenerator.nextInt(100);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        precId = "";
        app = (ApplicationRTW) getApplication();
        this.googleClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        googleClient.connect();

        //NEW NOTIFICATION

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            // The channel must exist before a notification can be posted to "RTW_01" on Android O
            // and later; creating an existing channel again leaves it as it is.
            NotificationChannel channel = new NotificationChannel("RTW_01", "Run the World background tracking", NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);

            Notification notification = new NotificationCompat.Builder(Listener.this, "RTW_01")
                    .setSmallIcon(R.drawable.rtw_ios_notransp)
                    .setContentTitle("Run The World")
                    .setContentText("Run the World background tracking")
                    .build();

            // Foreground status with notification id 1 keeps the service running for background
            // tracking; the same version check guards stopForeground in onDestroy.
            startForeground(1, notification);
        }

    }

    @Override
    public void onDestroy() {
        ApplicationRTW.mPlayerU.ResetAudio();

        googleClient.disconnect();

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Passing true also removes the notification posted by startForeground.
            stopForeground(true);
        }

        super.onDestroy();
    }

    @Override
    public void onLocationChanged(Location location) {

        // Fixes are processed only while a track is selected and the reported accuracy is under 30
        // meters; other fixes are dropped without reaching listeners.
        if (app.currentTrack > 0 && location.getAccuracy() < 30) {

            updateLocation(location);
            DistanzePointBO dpoiCurrent = new DistanzePointBO(0, 0);
                // The path logic needs more than two points on the current track; the
                // point-of-interest check further down runs either way.
                if (app.tracks.get(app.currentTrack).trackPoints.size() > 2) {
                LatLng position = new LatLng(location.getLatitude(), location.getLongitude());


                // While on track 1, the unvisited tracks from index 2 onward are checked by the
                // distance from the user to their first point.
                if (app.currentTrack == 1) {
                    for (int i = 2; i < app.tracks.size(); i++) {
                        double dS;
                        if (app.tracks.get(i).tracked == false)
                        {
                            TrackPath path = app.tracks.get(i);

                            dS = math.getSide(position, path.trackPoints.get(0).position);

                            if (dS < ApplicationRTW.showTracks)
                            {
                                app.showTrackAlert = true;
                                app.showTrackAlertName = app.tracks.get(i).name;
                                app.showTrackAlertLength = app.tracks.get(i).diff;
                            }
                            // The fix's accuracy in meters, divided by 1000, widens the threshold;
                            // a 20 m fix adds 0.02. If several starts are within range, each is
                            // marked tracked and the last one in list order becomes current,
                            // because the loop keeps running after a switch.
                            if (dS < app.tolleration + location.getAccuracy() / 1000 && !path.tracked)
                            {
                                app.currentTrack = i;
                                path.startAt = 0;
                                path.tracked = true;
                            }
                        }
                    }
                }

                //find current distance point.
                dpoiCurrent = math.findCurrentPoint(location, app.tracks.get(app.currentTrack));

                TrackPath current = app.tracks.get(app.currentTrack);
                // The track counts as walked enough once progress since startAt exceeds a fifth of
                // its total length, taken from the last point's walked value; with a total of 5.0
                // and startAt 0, walked must pass 1.0.
                boolean walkedEnough = current.walked - current.startAt > current.trackPoints.get(current.trackPoints.size() - 1).walked / 5.0;
                boolean nearEnd = math.getSide(position, current.trackPoints.get(current.trackPoints.size() - 1).position) < app.maxPathDistance;
                boolean nearStart = math.getSide(position, current.trackPoints.get(0).position) < app.lockTrackwalked;
                app.endOfTrack = true;

                if (app.currentTrack > 1) {

                    // Nearest point on track 1, used to decide whether to leave a later track.
                    DistanzePointBO tmp = math.findCurrentPoint(location, app.tracks.get(1));

                    //go back to the main path when it is closer near the start, or at the end of the track
                    if (nearStart && tmp.distanse < dpoiCurrent.distanse && dpoiCurrent.distanse > app.maxPathDistance + location.getAccuracy() / 1000
                            || nearEnd && walkedEnough) {
                        app.currentTrack = 1;
                        dpoiCurrent = tmp;
                    }
                }

                // Progress only moves while the fix is inside the path corridor, and it is set to
                // the matched point's cumulative distance rather than added to, so stepping back
                // along the path lowers it.
                if (dpoiCurrent.distanse <= app.maxPathDistance + location.getAccuracy() / 1000) {

                    //add runs points
                    double offset = app.tracks.get(app.currentTrack).trackPoints.get(dpoiCurrent.point).walked;
                    app.tracks.get(app.currentTrack).walked = offset;
                }

                // startWalk keeps the lowest walked value seen on track 1.
                app.startWalk = Math.min(app.startWalk, app.tracks.get(1).walked);
                Boolean distOut = dpoiCurrent.distanse > app.maxPathDistance + location.getAccuracy() / 1000;


                if (distOut) {
                    // The off-track sound plays only on the change from on-path to off-path;
                    // outOfTrackShow stays true until a fix is back inside the corridor, and a
                    // missing asset is ignored.
                    if (!outOfTrackShow) {
                        try {
                            ApplicationRTW.mPlayerU.SetupAudio(getAssets().openFd("off_track_en-GB.mp3"));
                        } catch (Exception e) {

                        }
                    }
                    outOfTrackShow = true;
                } else {
                    outOfTrackShow = false;
                }

            }

            if (app.lPoi.size() > 0) {
                //ci sono POI
                List<android.support.v4.util.Pair<Poi, Double>> lVIP = new ArrayList<>();
                LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());

                for (Poi p : app.lPoi) {
                    // Candidates are points of interest whose position along the route, toWalk,
                    // lies within poiTolleration, widened by accuracy, of the current track's
                    // walked distance.
                    if (Math.abs(p.toWalk - app.tracks.get(app.currentTrack).walked) < app.poiTolleration + location.getAccuracy() / 1000)
                        lVIP.add(new android.support.v4.util.Pair<Poi, Double>(p, math.getSide(p.position, latLng)));
                }


                //sorting on distance
                Collections.sort(lVIP, new Comparator<android.support.v4.util.Pair<Poi, Double>>() {

                    @Override
                    public int compare(android.support.v4.util.Pair<Poi, Double> o1, android.support.v4.util.Pair<Poi, Double> o2) {
                        // Sorting by straight-line distance puts the nearest candidate first, and
                        // only that one is considered.
                        return o1.second.compareTo(o2.second);
                    }
                });

                if (lVIP.size() > 0) {
                    //trovata almeno 1 .. prendo quella con distanza minore
                    android.support.v4.util.Pair<Poi, Double> vipPoi = lVIP.get(0);
                    // The nearest candidate fires only within tolleration and only once.
                    if (vipPoi.second < app.tolleration && !vipPoi.first.played) {

                        // Marked as played before its media are handled, so a failed playback is
                        // not retried on later fixes.
                        vipPoi.first.played = true;

                        for (Media m : vipPoi.first.media) {
                            // Only media of type 3 are acted on, as audio files stored under the
                            // files directory in a folder named by app.getPathId(); other types
                            // are skipped.
                            switch (m.type) {
                                case 3:
                                    try {
                                        boolean reproduce = true;
                                        if (vipPoi.first.toCheck > 0) {
                                            // play only if one of the previous four POIs was played
                                            reproduce = false;
                                            int posInList = app.lPoi.indexOf(vipPoi.first);
                                            // POIs at list positions 0 to 3 never pass this check,
                                            // so with toCheck set they stay silent.
                                            if (posInList >= 4) {
                                                // Checks the four entries just before this one in
                                                // app.lPoi, at posInList minus 1 through minus 4.
                                                for (int i = 1; i < 5; i++) {
                                                    if (app.lPoi.get(posInList - i).played)
                                                        reproduce = true;
                                                }
                                            }
                                        }

                                        if (reproduce)
                                            ApplicationRTW.mPlayerU.SetupAudio(new File(getFilesDir() + "/" + app.getPathId() + "/" + m.filename));
                                    } catch (Exception e) {
                                        //non faccio nulla
                                    }
                                    break;
                            }
                        }

                    }
                }
            }
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Updates are requested when no request exists: on the first connection, and after
        // pauseService, whose disconnect drops the request.
        if (mLocationRequest == null) {
            createLocationRequest();
        }

    }

    public void pauseMusic() {
        ApplicationRTW.mPlayerU.PauseAudio();
    }

    public boolean isMusicPaused() {
        return !ApplicationRTW.mPlayerU.isPlaying();
    }

    public void restartMusic() {
        ApplicationRTW.mPlayerU.StartAudio();
    }

    public void pauseService() {
        // Clearing the request makes the next onConnected, after resumeService, request updates
        // again.
        mLocationRequest = null;
        googleClient.disconnect();
    }

    public void resumeService() {
        googleClient.connect();
    }

    public boolean isConnected() {
        return googleClient.isConnected();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Builds a high-accuracy request with a 10 second interval and a fastest interval and minimum
     * displacement taken from the app. The client must already be connected. A SecurityException,
     * thrown when location permission is missing, is swallowed, which leaves the service without
     * updates.
     */
    protected void createLocationRequest() {

        try {
            mLocationRequest = new LocationRequest();

            mLocationRequest.setSmallestDisplacement(app.smallDispacement);

            mLocationRequest.setFastestInterval(app.fasterInterval);

            mLocationRequest.setInterval(10000);

            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

            LocationServices.FusedLocationApi.requestLocationUpdates(googleClient,
                    mLocationRequest, this);

        } catch (SecurityException e) {

        }
    }

}
