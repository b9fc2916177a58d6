/*
 * Unit checks of common helpers and DataStore. They cover ListThread's order, signal wait and
 * exit, Stack's top-first iteration and removal by iterator, ExtraData surviving a Parcel, and
 * DataStore ignoring writes while disabled.
 */
package com.eltenix.common;

import android.os.Parcel;

import com.eltenix.data.DataStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Iterator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CommonTest {

    @Test
    public void listThreadOrderSignalAndExit() {
        ListThread list = new ListThread("list");
        list.Push("a");
        list.Push("b");
        // AddFirst and MergetoFirst put items at the front, the merged list keeping its own order,
        // so the list reads d e c a b.
        list.AddFirst("c");
        list.MergetoFirst(Arrays.asList("d", "e"));
        assertEquals(5, list.size());
        assertEquals("d", list.Pop());
        // removeAll returns what remains, front first, and empties the list, so Pop then gives
        // null.
        assertEquals(Arrays.asList("e", "c", "a", "b"), list.removeAll());
        assertNull(list.Pop());

        long start = System.currentTimeMillis();
        // Both waits are timed from the same start. The first must end well inside its 5000 ms,
        // and the second must last its full 200 ms.
        list.WaitForSignalObject(5000);
        assertTrue(System.currentTimeMillis() - start < 1000);
        list.WaitForSignalObject(200);
        assertTrue(System.currentTimeMillis() - start >= 200);

        assertTrue(list.isRuning());
        list.exit();
        assertFalse(list.isRuning());
    }

    @Test
    public void stackTopAndRemovalThroughItsIterator() {
        Stack<Integer> stack = new Stack<>();
        assertNull(stack.peek());
        stack.push(1);
        stack.push(2);
        stack.push(3);
        assertEquals(Integer.valueOf(3), stack.peek());
        // The iterator runs from the top down. remove(it) takes out the item it returned last, 2,
        // leaving 3 and 1.
        Iterator<Integer> it = stack.iterator();
        assertEquals(Integer.valueOf(3), it.next());
        assertEquals(Integer.valueOf(2), it.next());
        stack.remove(it);
        assertEquals(Integer.valueOf(3), stack.pop());
        assertEquals(Integer.valueOf(1), stack.pop());
        assertNull(stack.pop());
    }

    @Test
    public void extraDataAcrossAParcel() {
        Parcel parcel = Parcel.obtain();
        new ExtraData().put("device", "fm").put("band", "am").writeToParcel(parcel, 0);
        // Rewinds the parcel so the values are read back from the start, in the order they were
        // written.
        parcel.setDataPosition(0);
        ExtraData copy = ExtraData.CREATOR.createFromParcel(parcel);
        assertEquals("fm", copy.getBundle().getString("device"));
        assertEquals("am", copy.getBundle().getString("band"));
    }

    @Test
    public void dataStoreWritesNothingWhileDisabledAndKeepsItsValues() {
        // With nothing stored, the last source is null while the gps path reads as the string
        // "null".
        assertNull(DataStore.getLastSource());
        assertEquals("null", DataStore.getGpsPath());
        DataStore store = new DataStore(RuntimeEnvironment.getApplication());
        DataStore.setLastSource("com.music/com.music.Main");
        store.setMcuVersion("V1");
        // While disabled, the static setters and setMcuVersion change nothing. The old values stay
        // after Enable and a new DataStore, and the MCU version is kept in a system property.
        DataStore.Disable();
        DataStore.setLastSource("com.radio/com.radio.Fm");
        DataStore.setGpsVisible("com.navi/com.navi.Map");
        store.setMcuVersion("V2");
        DataStore.Enable();
        new DataStore(RuntimeEnvironment.getApplication());
        assertEquals("com.music/com.music.Main", DataStore.getLastSource());
        assertEquals("null", DataStore.getGpsPath());
        assertEquals("V1", SystemProperty.get("persist.eltenix.mcuversion", ""));
    }
}
