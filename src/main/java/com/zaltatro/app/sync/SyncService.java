package com.zaltatro.app.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the system the contacts sync adapter (res/xml/syncadapter.xml). One adapter serves the
 * whole process, however often the system binds.
 */
public class SyncService extends Service {
    private static SyncAdapter adapter;

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (SyncService.class) {
            if (adapter == null)
                adapter = new SyncAdapter(getApplicationContext());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return adapter.getSyncAdapterBinder();
    }
}
