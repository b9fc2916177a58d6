/*
 * Wraps an IEltenixManager binder proxy so callers can make plain calls. Each method passes its
 * arguments unchanged to the matching remote method and returns the remote answer. A
 * RemoteException is printed and turned into false, so a false result can mean the service refused
 * or the binder call failed.
 */
package com.eltenix;

import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

/**
 * What getSystemService("eltenix_manager") hands out: the client side of IEltenixManager.
 */
public class EltenixServer {
    /**
     * The remote manager every call goes through; the constructor sets it once and nothing
     * replaces it.
     */
    private IEltenixManager mService;

    public EltenixServer(IEltenixManager service) {
        mService = service;
    }

    public boolean registerMcuListener(String user, byte[] cmds, IBinder binder) {
        try {
            return mService.registerMcuListener(user, cmds, binder);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean unregisterMcuListener(String user, byte[] cmds, IBinder binder) {
        try {
            return mService.unregisterMcuListener(user, cmds, binder);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean send2Mcu(String user, byte cmd, byte[] data, byte data_len, boolean bNeedAck, int iMask) {
        try {
            return mService.send2Mcu(user, cmd, data, data_len, bNeedAck, iMask);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean monopoly(String user, boolean bEntry, byte[] cmds) {
        try {
            return mService.monopolize(user, bEntry, cmds);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean requestPage(String page) {
        try {
            // Always starts the page with FLAG_ACTIVITY_NEW_TASK and passes null as the third
            // argument, so callers cannot choose flags or extras here.
            return mService.requestPage(page, Intent.FLAG_ACTIVITY_NEW_TASK, null);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean simulateKey(int keyCode) {
        try {
            return mService.simulateKey(keyCode);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }
}
