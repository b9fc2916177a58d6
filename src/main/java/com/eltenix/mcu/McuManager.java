/*
 * Serves the MCU link for client apps: it owns one McuSerial on a UART chosen by system property,
 * keeps per-command lists of client binders and routes traffic in both directions. Clients
 * register command bytes together with a binder. Packets the serial layer reads arrive in Send2App
 * and go to every live binder registered for that command. Outgoing packets pass through Send2Mcu,
 * which in monopoly mode forwards only whitelisted commands. mMapBinder is guarded by its own
 * monitor, the monopoly state shares the lock on this object with Send2Mcu, and a static counter
 * makes only the first Init open the port.
 */
package com.eltenix.mcu;

import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;

import com.eltenix.atc.LocalSocketServer;
import com.eltenix.common.LogDebug;
import com.eltenix.common.LogUtils;
import com.eltenix.common.SystemProperty;
import com.eltenix.common.XUtils;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

public class McuManager implements McuSerial.AppCallback {
    private static final String TAG = "McuServer";
    private static final String UART_TTY1 = "/dev/ttyMT1";
    private static final String UART_TTY2 = "/dev/ttyMT2";
    private static final int UART_BAUD = 115200;
    private McuSerial mcuSerial;

    /**
     * There is one node per command and binder pair. Each node keeps the full cmds array from the
     * registering call, so when the client process dies binderDied drops that binder from all of
     * those commands at once.
     */
    protected class McuCallbackDeathHandler implements IBinder.DeathRecipient {
        private IBinder mBinder;
        private IMcuCallback mCb;
        private String id;
        private byte[] cmds;

        public McuCallbackDeathHandler(String id, byte[] cmds, IBinder binder) {
            this.id = id;
            mBinder = binder;
            this.cmds = cmds;
            mCb = IMcuCallback.Stub.asInterface(mBinder);

        }

        public void linkDeath() {
            try {
                mBinder.linkToDeath(this, 0);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        public void unlinkDeath() {
            mBinder.unlinkToDeath(this, 0);
        }

        @Override
        public void binderDied() {
            UnRegister(id, cmds, mBinder);
        }

        public IBinder getBinder() {
            return mBinder;
        }

        public IMcuCallback getMcuCallback() {
            return mCb;
        }

        public String getId() {
            return id;
        }
    }

    /**
     * Keys are command bytes widened to int, so 0x90 is stored as -112. Send2App widens the same
     * way, which keeps the lookups matching.
     */
    TreeMap<Integer, LinkedList<McuCallbackDeathHandler>> mMapBinder = new TreeMap<>();

    LocalSocketServer localSocket4Atc;
    /**
     * 给其它APP 调用
     *
     * @param cmds   需要注册的命令
     * @param binder 注册者的IBinder
     */

    public boolean Register(final String id, byte[] cmds, IBinder binder) {
        synchronized (mMapBinder) {
            try {
                next:
                for (int cmd : cmds) {
                    LinkedList<McuCallbackDeathHandler> lst;
                    if (!mMapBinder.containsKey(cmd)) {
                        lst = new LinkedList<>();
                        mMapBinder.put(cmd, lst);
                    } else {
                        lst = mMapBinder.get(cmd);
                    }
                    // A binder already in this command's list is skipped, so a repeated
                    // registration neither doubles delivery nor links death a second time.
                    for (McuCallbackDeathHandler handler : lst) {
                        if (handler.getBinder().equals(binder)) {
                            LogUtils.LOGE(TAG, id + ".Register: repeat cmd:" + XUtils.Byte2Hex((byte) (cmd & 0xff)));
                            continue next;
                        }
                    }
                    LogUtils.LOGE(TAG, id + ".Register:" + XUtils.Byte2Hex((byte) (cmd & 0xff)));
                    McuCallbackDeathHandler node = new McuCallbackDeathHandler(id, cmds, binder);
                    node.linkDeath();
                    // push adds at the head, so the most recent registrant is called first in
                    // Send2App.
                    lst.push(node);
                }
                // False only when cmds is empty.
                return cmds.length > 0;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    public boolean UnRegister(String id, byte[] cmds, IBinder binder) {
        boolean bRet = false;
        synchronized (mMapBinder) {
            try {
                for (int cmd : cmds) {
                    LogUtils.LOGE(TAG, id + ".UnRegister:" + XUtils.Byte2Hex((byte) (cmd & 0xff)));
                    // Every node with a matching binder is unlinked and removed. A command whose
                    // list ends up empty is dropped from the map, so Send2App no longer finds it.
                    if (mMapBinder.containsKey(cmd)) {
                        LinkedList<McuCallbackDeathHandler> lst = mMapBinder.get(cmd);
                        Iterator<McuCallbackDeathHandler> iterator = lst.iterator();
                        while (iterator.hasNext()) {
                            McuCallbackDeathHandler tmp = iterator.next();
                            if (tmp.getBinder().equals(binder)) {
                                tmp.unlinkDeath();
                                iterator.remove();
                                bRet = true;
                            }
                        }
                        if (lst.isEmpty()) {
                            mMapBinder.remove(cmd);
                            bRet = true;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // True when at least one node was removed or a list was dropped; commands or binders that
        // aren't registered give false.
        return bRet;
    }

    byte[] mCmdsMonopoly;//进入独占模式后，保存的命令
    boolean mbMonopoly = false;//独占开关
    public boolean Monopoly(String id, boolean bEntry, byte[] cmds) {
        try {
            synchronized (this) {
                // Null cmds always mean leave: Monopoly(id, true, null) ends with the flag false
                // and no whitelist. Non-null cmds replace any earlier whitelist, even on a leave
                // call.
                mbMonopoly = bEntry;
                if (cmds != null) {
                    LogUtils.LOGE(id + ".Monopoly", "cmds: " + XUtils.ByteArrToHex(cmds));
                    mCmdsMonopoly = cmds;//立马生效，以APP传入的为准
                } else {
                    mCmdsMonopoly = null;
                    mbMonopoly = false;
                }
                LogUtils.LOGE(id + ".Monopoly", mbMonopoly ? "Entry" : "Leave");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mbMonopoly;
    }

    /**
     * 此为外部给Mcu writer的函数
     *
     * @param cmd  命令
     * @param data 命令的数据
     * @param len  数据的长度
     * @param ack  是否需要回应ACK
     */

    public boolean Send2Mcu(String id, byte cmd, byte[] data, int len, boolean ack, int mask) {
        try {
            if (id == null) return false;
            if (LogDebug.IS_DEBUG_WRITE()) {
                LogUtils.LOGE(id + ".App2Mcu", "cmd:" + XUtils.Byte2Hex(cmd) + " data_len:" + data.length + " len:" + len + " need ack:" + ack + " mask:" + mask);
            }
            // This holds the same lock as Monopoly, so a send never sees the mode flag and the
            // whitelist halfway through a change.
            synchronized (this) {
                if (mbMonopoly && mCmdsMonopoly != null) {
                    boolean b = false;
                    // Linear search of the whitelist: with {0x10, 0x21}, cmd 0x21 is queued and
                    // returns true, while cmd 0x30 is logged, dropped and returns false.
                    for (byte bcmd : mCmdsMonopoly) {
                        if (bcmd == cmd) {
                            b = true;
                            break;
                        }
                    }
                    if (b) {
                        mcuSerial.Send2Mcu(cmd, data, len, ack, mask);
                        return true;
                    } else {
                        LogUtils.LOGE(TAG, "Under Monopoly Mode ignore Cmd:" + XUtils.Byte2Hex(cmd));
                    }
                    return false;
                } else {
                    // Outside monopoly mode every command is queued; true means handed to the
                    // write thread, not written or acknowledged.
                    mcuSerial.Send2Mcu(cmd, data, len, ack, mask);
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * Static, so the count of Init calls is shared by every instance in the process.
     */
    private static AtomicInteger giReference = new AtomicInteger(0);
    public McuManager() {
        mcuSerial = new McuSerial(SystemProperty.get("persist.eltenix.uartport", UART_TTY1), UART_BAUD);
        if(SystemProperty.getBoolean("persist.eltenix.supportics", false)){
            localSocket4Atc = new LocalSocketServer();
        }
    }

    public void Init(Context context) {
        //open uart
        if (giReference.getAndIncrement() == 0) {
            LogUtils.LOGE(TAG, "ElteNix McuManager Running!!!");
            mcuSerial.Init(this);
            if(localSocket4Atc != null) {
                localSocket4Atc.Init(context);
            }
        }
    }

    public void DeInit(Context context) {
        //close uart
        if (giReference.decrementAndGet() <= 0) {
            if(localSocket4Atc != null) {
                localSocket4Atc.DeInit(context);
            }
            mcuSerial.DeInit();
            giReference.set(0);
        }
    }

    /**
     * 从mcu 收到了数据，
     * 分发给注册了该命令的App回调
     */
    @Override
    public void Send2App(byte byCmd, byte[] byCmdDatas, byte byDataLen, int iMask) {
        // Called on McuSerial's AppClient thread for each non-ACK packet read from the UART.
        if (LogDebug.IS_DEBUG_READ()) {
            McuDef.LogHex("Send2App", byCmd, byCmdDatas, byDataLen);
        }

        int iCmd = byCmd;
        LinkedList<McuCallbackDeathHandler> lst = null;
        // A copy taken under the lock, so Register and UnRegister can't change the list mid-delivery.
        synchronized (mMapBinder) {
            if (mMapBinder.containsKey(iCmd)) {
                lst = new LinkedList<>(mMapBinder.get(iCmd));
            }
        }
        if (lst != null) {
            Iterator<McuCallbackDeathHandler> iterator = lst.iterator();
            while (iterator.hasNext()) {
                McuCallbackDeathHandler tmp = iterator.next();
                try {
                    if (tmp.getBinder().isBinderAlive()) {
                        // byDataLen & 0xff turns the signed byte back into 0..255, so a length
                        // byte of -56 is delivered as 200. Dead binders are skipped, and an
                        // exception from one callback is caught so the remaining registrants still
                        // receive the packet.
                        tmp.getMcuCallback().OnMcuData(byCmd, byCmdDatas, byDataLen & 0xff, iMask);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
