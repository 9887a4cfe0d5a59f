package com.mapbox.mapboxsdk.offline;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in (stubs/) for the Mapbox Android SDK's OfflineManager: keeps the offline regions in memory (one manager
 * per application) and answers every callback on the main thread. No tiles are downloaded.
 */
public class OfflineManager {

    private static OfflineManager instance;

    private final Context context;
    final Handler handler = new Handler(Looper.getMainLooper());
    final List<OfflineRegion> regions = new ArrayList<>();

    private OfflineManager(Context context) {
        this.context = context;
    }

    public interface ListOfflineRegionsCallback {
        void onList(OfflineRegion[] offlineRegions);

        void onError(String error);
    }

    public interface CreateOfflineRegionCallback {
        void onCreate(OfflineRegion offlineRegion);

        void onError(String error);
    }

    public static synchronized OfflineManager getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) {
            instance = new OfflineManager(application);
        }
        return instance;
    }

    public void listOfflineRegions(final ListOfflineRegionsCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onList(regions.toArray(new OfflineRegion[0]));
            }
        });
    }

    /**
     * The definition is ignored and no tiles are fetched, unlike the SDK, which stores the region
     * with its definition in an offline database and downloads tiles once the region is set
     * active.
     */
    public void createOfflineRegion(OfflineRegionDefinition definition, byte[] metadata,
                                    final CreateOfflineRegionCallback callback) {
        final OfflineRegion region = new OfflineRegion(this, metadata);
        handler.post(new Runnable() {
            @Override
            public void run() {
                regions.add(region);
                callback.onCreate(region);
            }
        });
    }
}
