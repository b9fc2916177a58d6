package com.eltenix.host;

import android.os.Looper;

import com.eltenix.EltenixService;
import com.eltenix.common.SystemProperty;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the head unit's Android system, which can't be had here: Robolectric hosts the
 * service. It points persist.eltenix.uartport at the pty given as -Deltenix.uart, creates
 * EltenixService, prints the log and keeps the main looper running until stopped.
 * Run by stubs/start.sh; not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class EltenixHost {

    @Test
    public void run() throws InterruptedException {
        ShadowLog.stream = System.out;
        SystemProperty.set("persist.eltenix.uartport", System.getProperty("eltenix.uart"));
        Robolectric.buildService(EltenixService.class).create();
        while (true) {
            // the clock moves with real time
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
