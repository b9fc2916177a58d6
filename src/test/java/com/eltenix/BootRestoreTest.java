/*
 * Checks what EltenixService restores on create from saved data and properties. The last source
 * activity starts before the navigation activity stored with setGpsVisible. The boot services
 * start in the order the property lists them. All values are set before the service is built.
 */
package com.eltenix;

import android.content.Intent;

import com.eltenix.common.SystemProperty;
import com.eltenix.data.DataStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.eltenix.EltenixServiceTest.nextActivity;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the service brings back at system ready from before a restart.
 */
@RunWith(RobolectricTestRunner.class)
public class BootRestoreTest {

    @Test
    public void bootServicesThenLastSourceThenNavigation() throws Exception {
        // The space after the comma is trimmed by the boot service thread, so both names resolve.
        SystemProperty.set("persist.eltenix.bootservices", "com.bt/com.bt.BtService, com.gps/com.gps.GpsService");
        SystemProperty.set("persist.eltenix.navidelay", "100");
        DataStore.setLastSource("com.music/com.music.Main");
        DataStore.setGpsVisible("com.navi/com.navi.Map");

        Robolectric.buildService(EltenixService.class).create();

        // nextActivity polls, so launches made on other threads are still caught, and its order of
        // results is the order of launch.
        assertEquals("com.music.Main", nextActivity().getComponent().getClassName());
        assertEquals("com.navi.Map", nextActivity().getComponent().getClassName());
        Intent bt = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.bt.BtService", bt.getComponent().getClassName());
        assertEquals("com.gps.GpsService", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }
}
