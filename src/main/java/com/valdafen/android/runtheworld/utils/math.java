package com.valdafen.android.runtheworld.utils;

import android.content.Context;
import android.location.Location;
import android.util.DisplayMetrics;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.valdafen.android.runtheworld.bo.DistanzePointBO;
import com.valdafen.android.runtheworld.bo.TrackPath;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class math {

    /**
     * Returns lower-case hex with two digits per byte, so the result is always 32 characters. An
     * empty string returns "" without hashing, and null throws. The bytes come from the platform
     * default charset.
     */
    public static String md5(String s) {
        if(s.isEmpty()) return "";
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
            byte[] hashBytes = digest.digest(s.getBytes());
            String hash = "";
            for (byte b : hashBytes) {
                String hex = Integer.toHexString(b & 0xff);
                // toHexString drops the leading zero, so byte 0x0a gives "a", which is padded to
                // "0a".
                if (hex.length() == 1) hex = "0" + hex;
                hash = hash + hex;
            }
            return hash;
        } catch(NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Calcola altezza di un triangolo noti i lati
     * @param a side 1
     * @param b side 2
     * @param c side 3
     * @return altezza
     */
    public static double getH(double a, double b, double c) {
        // Heron's formula: p is the semi-perimeter, s the area, and 2s/a the height onto side a.
        // For sides 3, 4, 5: p = 6, s = sqrt(6*3*2*1) = 6, height = 12/3 = 4. Sides that break the
        // triangle inequality make the product negative and the result NaN. A value of 0 for a
        // divides by zero.
        double p = (a+b+c)/2;
        double s = Math.sqrt(p*(p-a)*(p-b)*(p-c));
        return s*2/a;
    }

    /**
     * Calcola altezza di un triangolo noti i lati
     * @param abc lati
     * @return altezza
     */
    public static double getAltezza(double[] abc) {
        // Same as getH, with abc[0] as the base. The array needs at least three elements.
        double p = (abc[0] + abc[1] + abc[2]) / 2;
        double s = Math.sqrt(p*(p-abc[0])*(p-abc[1])*(p-abc[2]));
        return s*2/abc[0];
    }

    /**
     * Da due punti calcola la distanza in km
     * @param PointA punto A
     * @param PointB punto B
     * @return distanza in km
     */
    public static double getSide(LatLng PointA, LatLng PointB) {
        // Haversine form: with d the diameter, asin(sqrt(a))*d equals 2R*asin(...). One degree of
        // latitude gives a of about 7.6e-5 and roughly 111.2 km.
        double d   = 12742.0; // diametro medio della Terra in km
        double lat1 = PointA.getLatitude();
        double lon1 = PointA.getLongitude();
        double lat2 = PointB.getLatitude();
        double lon2 = PointB.getLongitude();
        double dLat = (lat2 - lat1) * (Math.PI/180);
        double dLon = (lon2 - lon1) * (Math.PI/180);
        lat1= (lat1) * (Math.PI/180);
        lat2 = (lat2) * (Math.PI/180);
        double a = 0.5 - Math.cos(dLat)/2 + Math.cos(lat1) * Math.cos(lat2) * (1 - Math.cos(dLon))/2;
        return Math.asin(Math.sqrt(a)) * d;
    }

    /**
     * Calcola altezza di un triangolo dati due punti con l'altro
     * @param a punto a
     * @param b punto b
     * @param c altro punto (auto)
     * @return altezza
     */
    public static double getDistance(LatLng a, LatLng b, LatLng c) {
        // getSide(a,b) is the base, so this is the distance in km of c from the line through a and
        // b.
        return getH(getSide(a,b),getSide(a,c),getSide(b,c));
    }

    /**
     * Calcola coordinat di un punto a una determinato distanza in metri da un altro punto
     * @param fromPoint Punto di partemza
     * @param toPoint Punto di arrivo
     * @param currentKm distanza da calcolare
     * @return nuovo punto
     */
    public static LatLng interpolate(LatLng fromPoint, LatLng toPoint, double currentKm) {
        double side = getSide(fromPoint,toPoint);
        double meters = 1000*side;
        // The offset is divided by the segment length in metres, so currentKm acts as metres. For
        // example, 500 on a 1 km segment gives the midpoint, interpolated linearly in degrees.
        // Equal endpoints give 0/0 and NaN coordinates.
        double lat = fromPoint.getLatitude() + ((toPoint.getLatitude() - fromPoint.getLatitude())/meters)*(currentKm);
        double lng = fromPoint.getLongitude() + ((toPoint.getLongitude() - fromPoint.getLongitude())/meters)*(currentKm);
        return new LatLng(lat, lng);
    }

    /**
     * Dato il track calcola il punto più vicino e l'altezza
     * @param location punto auto
     * @param track traccia completa
     * @return dati
     */
    public static DistanzePointBO findCurrentPoint(Location location, TrackPath track) {
        int sizePath = track.trackPoints.size();
        int nearestIndex = 0;
        LatLng currentPoint = new LatLng(location.getLatitude(), location.getLongitude());
        // Starting bound in km. With an empty track the result is index 0 with this distance.
        double currentDistance = 99999.9;
        int p = 0;
        do {
            p++;
            for (int i = 0; i < sizePath; i++) {
                // Pass 1 checks only points whose walked is within 0.1 of the track's walked. Pass
                // 2 (p == 2) checks every point, keeping the best distance found in pass 1.
                if (Math.abs(track.trackPoints.get(i).walked - track.walked) < 0.1 || p == 2) {
                    double test = getSide(track.trackPoints.get(i).position, currentPoint);
                    if (test < currentDistance) {
                        nearestIndex = i;
                        currentDistance = test;
                    }
                }
            }
            // 0.015 km is 15 m, so a match this close in pass 1 skips the full scan.
            if(currentDistance < 0.015) {
                break;
            }
        } while(p < 2);

        return new DistanzePointBO(currentDistance, nearestIndex);
    }

    /**
     * Converte dp in px
     * @param dp valore da convertire
     * @param context context applicazione
     * @return valore convertito in px
     */
    public static int dpToPx(int dp, Context context) {
        // Uses physical horizontal dpi over DENSITY_DEFAULT (160). With an xdpi of 320, 10 dp
        // becomes 20 px.
        float px = dp * (context.getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT);
        return Math.round(px);
    }
}
