/*
 * Lets an app process exchange MCU packets with the system service it obtains as
 * "eltenix_manager". Outgoing commands go straight to the service. Packets for commands this
 * client registered arrive on a binder thread through the callback stub, which packs each one into
 * a Bundle and posts it as message 3 to a private HandlerThread. There handleMessage unpacks the
 * packet and hands it first to the optional McuParse and then to the optional listener. Init must
 * run before Register, UnRegister or the monopoly calls, since they use the service proxy that
 * Init sets; DeInit stops the worker thread.
 */
package com.eltenix.mcu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import com.eltenix.EltenixServer;
import com.eltenix.common.LogDebug;
import com.eltenix.common.LogUtils;
import com.eltenix.protocol.McuParse;
import com.eltenix.source.SourceMgr;

/**
 * Client side of the MCU link. It registers one binder callback with the "eltenix_manager" service
 * and moves every incoming packet onto its own HandlerThread.
 */
public class McuClient implements Handler.Callback {
    /**
     * TAG doubles as the client id passed with every service call, so the service tracks
     * registrations, sends and monopoly requests under it.
     */
    private String TAG = "McuClient";
    private EltenixServer mcuProxy;
    private McuDataListener mMcuDataListener;
    private Handler mWorkerHandler;
    private HandlerThread mHandlerThread;
    private McuParse mcuParse;
    @Override
    public boolean handleMessage(Message msg) {
        try {
            switch (msg.what) {
                // packet forwarded from the MCU service
                case 3:
                    Bundle bundle = msg.getData();
                    if (bundle != null) {
                        byte bycmd = bundle.getByte("bundle_key_cmd");
                        byte[] byArr_data = bundle.getByteArray("bundle_key_arr");
                        int iLen = bundle.getInt("bundle_key_len");
                        int iMask = bundle.getInt("bundle_key_mask");
                        if (LogDebug.IS_DEBUG_READ()) {
                            McuDef.LogHex(TAG + ":RcvMcu:", bycmd, byArr_data, iLen);
                        }
                        // Both consumers run on the worker thread: the parser sees each packet
                        // before the listener does, and packets are handled one at a time in
                        // arrival order.
                        if (mcuParse != null) {
                            mcuParse.parse(bycmd, byArr_data, iLen);
                        }
                        if (mMcuDataListener != null) {
                            mMcuDataListener.RcvFromMcu(bycmd, byArr_data, iLen, iMask);
                        }
                    }
                    break;
            }
            // Returning true marks the message as handled. An exception from the parser or the
            // listener is caught below and gives false. The looper recycles msg after this.
            return true;
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Runs on a binder thread of this process; the hop to mWorkerHandler keeps parsing and
     * listener work off that thread. The return value only says whether the message was queued.
     */
    private IMcuCallback callback = new IMcuCallback.Stub() {

        @Override
        public boolean OnMcuData(byte bycmd, byte[] byData, int iLen, int iMask) throws RemoteException {
            Message message = Message.obtain();
            message.what = 3;
            message.setData(McuDef.newPacketBundle(bycmd, byData, iLen, false, iMask));
            return mWorkerHandler.sendMessage(message);
        }
    };

    public McuClient() {

    }

    public McuClient(String id) {
        if (id != null) {
            TAG = id;
        }
    }

    public void getId(Context context) {
        // Only a client built without an id gets renamed, so an id passed to the constructor wins.
        // The part after the last dot of the process name is used: a process "a.b.radio" gives TAG
        // "radio", and a name with no dot is kept whole because lastIndexOf returns -1.
        if (context != null && TAG.equals("McuClient")) {
            String cmdLine = SourceMgr.getProssNameByPid(context, android.os.Process.myPid());
            if (cmdLine != null) {
                TAG = cmdLine.substring(cmdLine.lastIndexOf('.') + 1);
            }
        }

    }

    /**
     * 注册MCU回调
     */
    public boolean Register(byte bycmd) {
        // The cmd is wrapped in a one-element array, and the same stub binder goes with every
        // command, so the service sees a single caller per client.
        return mcuProxy.registerMcuListener(TAG, new byte[]{bycmd}, callback.asBinder());
    }


    /**
     * 反注册MCU回调
     */
    public boolean UnRegister(byte bycmd) {
        return mcuProxy.unregisterMcuListener(TAG, new byte[]{bycmd}, callback.asBinder());
    }

    /**
     * 发送数据到MCU
     *
     * @param cmd       命令
     * @param data      命令数据数值
     * @param data_len  命令数据长度
     */
    public boolean Send2Mcu(byte cmd, byte[] data, byte data_len) {
        // The defaults are ACK requested and mask 0; McuSerial treats a mask of 0 as none given
        // and keeps the packet's own mask.
        return Send2Mcu(cmd, data, data_len, true);
    }

    public boolean Send2Mcu(byte cmd, byte[] data, byte data_len, boolean isNeedAck) {
        return Send2Mcu(cmd, data, data_len, isNeedAck, 0);
    }

    public boolean Send2Mcu(byte cmd, byte[] data, byte data_len, boolean isNeedAck, int mmask) {
        boolean ret = false;
        // Before Init the proxy is null, so the call returns false instead of sending.
        if (mcuProxy != null) {
            ret =  mcuProxy.send2Mcu(TAG, cmd, data, data_len, isNeedAck, mmask);
        }
        return ret;
    }

    /**
     * 进入独占模式
     *
     * @param cmds 独占手段可以通过的cmds
     */
    public void EntryMonopolize(byte[] cmds) {
        _Monopolize(true, cmds);
    }

    /**
     * 退出独占模式
     */
    public void LeaveMonopolize() {
        // Null cmds make the service leave monopoly mode no matter what the entry flag says.
        _Monopolize(false, null);
    }

    private void _Monopolize(boolean entry, byte[] cmds) {
        try {
            // Any failure, including the null proxy before Init, is only printed and never reaches
            // the caller.
            mcuProxy.monopoly(TAG, entry, cmds);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setMcuDataListener(McuDataListener li) {
        mMcuDataListener = li;
    }

    public void setMcuParse(McuParse mcuParse) {
        this.mcuParse = mcuParse;
    }

    @SuppressLint("WrongConstant")
    public void Init(Context context) {

        getId(context);
        LogUtils.LOGE(TAG, "McuClient Init++:" + this);
        mHandlerThread = new HandlerThread(this.toString());
        mHandlerThread.start();
        Looper loop = mHandlerThread.getLooper();
        mWorkerHandler = new Handler(loop, this);

        this.mcuProxy = (EltenixServer) context.getSystemService("eltenix_manager");
        LogUtils.LOGE(TAG, "McuClient Init--:" + this);

    }

    public void DeInit(Context context) {
        // quitSafely still runs messages that are already due, then stops the looper.
        mHandlerThread.quitSafely();
        mWorkerHandler = null;
    }

    public interface McuDataListener {
        public void RcvFromMcu(byte bycmd, byte[] byData, int iLen, int iMask);
    }
}
