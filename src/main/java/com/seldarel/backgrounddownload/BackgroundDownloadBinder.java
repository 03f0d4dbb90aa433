/*
 * Holds the download service instance handed to it when constructed and returns that same instance
 * to whoever holds this binder.
 */
package com.seldarel.backgrounddownload;

import android.os.Binder;

public class BackgroundDownloadBinder extends Binder {
    private BackgroundDownloadService service = null;
    public BackgroundDownloadBinder(BackgroundDownloadService srv) {
        service = srv;
    }
    public BackgroundDownloadService getService() {
        return service;
    }
}
