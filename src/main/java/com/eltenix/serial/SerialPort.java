/*
 * Talks to the MCU over a character device, with one stream that reads and another that writes,
 * both opened on the same path. Before any traffic, an stty child process puts a tty into raw mode
 * without echo at the given baud rate.
 */
package com.eltenix.serial;

import com.eltenix.common.LogUtils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The MCU's UART, opened as a device file. A tty is set raw at the baud rate with the system's stty.
 */
public class SerialPort {
    private static final String TAG = "SerialPort";
    private FileInputStream mInput;
    private FileOutputStream mOutput;

    /**
     * Both streams open before stty runs, so a missing device throws IOException out of the
     * constructor, while an stty failure is only logged and leaves the port open with its current
     * settings.
     */
    public SerialPort(String path, int baudrate) throws IOException {
        mInput = new FileInputStream(path);
        mOutput = new FileOutputStream(path);
        try {
            Process stty = new ProcessBuilder("stty", "-F", path, "raw", "-echo", String.valueOf(baudrate))
                    .redirectErrorStream(true).start();
            // waitFor blocks until stty has exited, and its exit code is only logged.
            LogUtils.LOGI(TAG, path + " stty exit:" + stty.waitFor());
        } catch (Exception e) {
            LogUtils.LOGW(TAG, "stty not run on " + path + ": " + e);
        }
    }

    public void Write(byte[] data) throws IOException {
        // The flush pushes each frame out at once instead of leaving it buffered.
        mOutput.write(data);
        mOutput.flush();
    }

    /**
     * Blocks until some bytes arrive; returns how many were read.
     */
    public int Read(byte[] buf, int off, int len) throws IOException {
        // Returns -1 at end of stream, as any InputStream read does.
        return mInput.read(buf, off, len);
    }

    public void nativeClose() {
        try {
            mInput.close();
            mOutput.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
