package com.mapbox.mapboxsdk.offline;

/**
 * Stand-in (stubs/) for the Mapbox Android SDK's OfflineRegion: a region kept by OfflineManager. Setting it
 * active reports a finished download to its observer; delete removes it from the manager. Callbacks come on the
 * main thread.
 */
public class OfflineRegion {

    public static final int STATE_ACTIVE = 1;

    private final OfflineManager manager;
    private final byte[] metadata;
    private OfflineRegionObserver observer;

    OfflineRegion(OfflineManager manager, byte[] metadata) {
        this.manager = manager;
        this.metadata = metadata;
    }

    public interface OfflineRegionObserver {
        void onStatusChanged(OfflineRegionStatus status);

        void onError(OfflineRegionError error);

        void mapboxTileCountLimitExceeded(long limit);
    }

    public interface OfflineRegionDeleteCallback {
        void onDelete();

        void onError(String error);
    }

    public byte[] getMetadata() {
        return metadata;
    }

    public void setObserver(OfflineRegionObserver observer) {
        this.observer = observer;
    }

    /**
     * The observer is read when the report is delivered, so one set right after this call still gets it.
     */
    public void setDownloadState(int state) {
        if (state != STATE_ACTIVE) {
            return;
        }
        manager.handler.post(new Runnable() {
            @Override
            public void run() {
                if (observer != null) {
                    observer.onStatusChanged(new OfflineRegionStatus(1, 1, true));
                }
            }
        });
    }

    public void delete(final OfflineRegionDeleteCallback callback) {
        manager.handler.post(new Runnable() {
            @Override
            public void run() {
                manager.regions.remove(OfflineRegion.this);
                callback.onDelete();
            }
        });
    }
}
