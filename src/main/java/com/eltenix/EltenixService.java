/*
 * Android service that builds the single EltenixManagerService in onCreate and returns that
 * manager from onBind. getSystemService hands out EltenixServer wrappers once the manager exists,
 * and a one-count latch orders these steps across threads.
 */
package com.eltenix;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.concurrent.CountDownLatch;

import static com.eltenix.common.LogUtils.LOGE;

/**
 * Starts EltenixManagerService and tells it that the system is ready.
 */
public class EltenixService extends Service {
    public static final String SERVICE_NAME = "eltenix_manager";
    private static final String TAG = "EltenixService";
    private final CountDownLatch created = new CountDownLatch(1);
    private EltenixManagerService manager;

    @Override
    public void onCreate() {
        super.onCreate();
        manager = new EltenixManagerService(this);
        // Released before notifySystemReady, so anything that step triggers and that asks for the
        // manager gets it instead of blocking.
        created.countDown();
        try {
            manager.notifySystemReady();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return manager;
    }

    /**
     * The manager's own thread asks for the service while the manager is still being built: it
     * waits here until onCreate has it.
     */
    @Override
    public Object getSystemService(String name) {
        if (SERVICE_NAME.equals(name)) {
            try {
                created.await();
            } catch (InterruptedException e) {
                LOGE(TAG, "interrupted while waiting for the manager");
            }
            // Each call makes a fresh wrapper, but all of them share the one manager.
            return new EltenixServer(manager);
        }
        return super.getSystemService(name);
    }
}
