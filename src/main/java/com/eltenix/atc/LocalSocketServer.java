/*
 * An accept thread first prepares the McuClient and its listener, then opens the server socket and
 * starts one reader thread per connection. Connections are kept in a copy-on-write list, so
 * RcvFromMcu can walk it while clients join or leave. Each reader scans for a packet head, checks
 * the whole frame and forwards its payload. Replies are routed by the commands each reader has
 * recorded.
 */
package com.eltenix.atc;

import android.content.Context;
import android.net.LocalServerSocket;
import android.net.LocalSocket;

import com.eltenix.common.LogUtils;
import com.eltenix.mcu.McuClient;
import com.eltenix.protocol.Packet;
import com.eltenix.protocol.Protocol;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Local socket "eltenix_atc": a local client exchanges MCU frames through it. Each frame read from a
 * client goes on to the MCU through this server's own McuClient; MCU packets of the commands that
 * client has sent are written back to it as frames.
 */
public class LocalSocketServer implements McuClient.McuDataListener {
    private static final String TAG = "LocalSocketServer";
    private static final String SOCKET_NAME = "eltenix_atc";
    /**
     * Shared by all connections; each connection calls Register for a command the first time it
     * uses that command.
     */
    private McuClient mcuClient = new McuClient("atc");
    private LocalServerSocket mServerSocket;
    private final List<Client> mClients = new CopyOnWriteArrayList<>();

    public void Init(final Context context) {
        Thread acceptThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mcuClient.Init(context);
                    mcuClient.setMcuDataListener(LocalSocketServer.this);
                    mServerSocket = new LocalServerSocket(SOCKET_NAME);
                    // The loop has no exit of its own; only an IOException from the socket calls
                    // ends it, and with it the accept thread.
                    while (true) {
                        Client client = new Client(mServerSocket.accept());
                        mClients.add(client);
                        client.start();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }, TAG);
        acceptThread.start();
    }

    public void DeInit(Context context) {
        try {
            if (mServerSocket != null) {
                mServerSocket.close();
            }
            for (Client client : mClients) {
                client.socket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        mcuClient.DeInit(context);
    }

    @Override
    public void RcvFromMcu(byte bycmd, byte[] byData, int iLen, int iMask) {
        Packet packet = Packet.obtain();
        packet.Initialize(bycmd, byData, iLen);
        packet.setMask(iMask);
        // The frame bytes are taken before recycle returns the packet to its pool, and they are
        // built once for all clients.
        byte[] frame = packet.array();
        packet.recycle();
        for (Client client : mClients) {
            if (client.cmds.contains(bycmd)) {
                try {
                    OutputStream out = client.socket.getOutputStream();
                    out.write(frame);
                    out.flush();
                } catch (IOException e) {
                    // A write failure is only printed; that client stays in the list and the other
                    // clients are still served.
                    e.printStackTrace();
                }
            }
        }
    }

    class Client extends Thread {
        final LocalSocket socket;
        /**
         * Commands this connection has sent; its reader thread writes the set while RcvFromMcu
         * reads it, hence a concurrent set.
         */
        final Set<Byte> cmds = ConcurrentHashMap.newKeySet();

        Client(LocalSocket socket) {
            super(TAG + ".Client");
            this.socket = socket;
        }

        @Override
        public void run() {
            // Room for 260 bytes; frame[0] and frame[1] double as a two-byte sliding window while
            // the head is searched for.
            byte[] frame = new byte[260];
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    // slide over the stream until a head is found
                    frame[0] = frame[1];
                    frame[1] = in.readByte();
                    if (Protocol.makeHead(frame[0], frame[1]) != Protocol.getHead()) {
                        continue;
                    }
                    frame[2] = in.readByte();
                    int len = Protocol.getPacketLen(frame, 0);
                    // The length comes from the first three bytes, so the remaining len minus 3
                    // bytes are read in full, or the end of the stream ends the loop.
                    in.readFully(frame, 3, len - 3);
                    if (!Protocol.isValidPacket(frame, len)) {
                        LogUtils.LOGE(TAG, "invalid frame from client");
                        // frame[1] still holds the last byte of the dropped frame, so the head
                        // search restarts from there.
                        continue;
                    }
                    Packet packet = Packet.obtain();
                    packet.Initialize(frame, len);
                    byte cmd = packet.getCmd();
                    // add returns true only the first time, so Register runs once per command per
                    // connection.
                    if (cmds.add(cmd)) {
                        mcuClient.Register(cmd);
                    }
                    mcuClient.Send2Mcu(cmd, packet.getData(), (byte) packet.getDataLen(), packet.getNeedAck(), packet.getMask());
                    packet.recycle();
                }
            } catch (IOException e) {
                LogUtils.LOGE(TAG, "client gone: " + e);
            }
            // Reached only after an IOException, including end of stream from readByte; from then
            // on the client receives no MCU frames.
            mClients.remove(this);
        }
    }
}
