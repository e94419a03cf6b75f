/*
 * Tests that DeviceAbility turns JSON bit fields into ability flags, each from its own bit, and
 * that invalid JSON gives no ability map. They also run the NVTimerRequestManager cycle: onRequest
 * repeats after a delay, a null result or an error keeps the cycle going, and a non-null result
 * completes it. runMainLooperUntil pumps the main looper, where the cycle's callbacks arrive.
 */
package com.qkeeper.lib;

import android.os.Looper;

import com.melsatra.android.common.DeviceAbility;
import com.melsatra.clientj.webapi.exception.NVAPIException;
import com.melsatra.common.webapi.api.pojo.NVRestAPIReturnErrorCode;
import com.melsatra.manager.NVTimerRequestManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;

import static com.melsatra.android.common.AbilityUtils.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Abilities from ability JSON; the NVTimerTask request cycle. */
@RunWith(RobolectricTestRunner.class)
public class AbilityAndTimerTest {

    @Test
    public void abilityJsonGivesTheAbilities() {
        // CN: audio, night light, motion detection; VI: flip
        DeviceAbility a = new DeviceAbility("{\"CN\":" + (0x2 | 0x400 | 0x4000) + ",\"VI\":32}");
        // The flip ability comes from VI's 32, and the night light and motion detection from the
        // CN bits; the door lock bit is not set.
        assertTrue(a.canLight() && a.canFilp() && a.getAbility().get(NVC_MD_CAP) && !a.getAbility().get(NVC_DOORLOCK_CAP));
        DeviceAbility none = new DeviceAbility("{\"CN\":523}");
        assertFalse(none.canLight() || none.canFilp() || none.getAbility().get(NVC_MD_CAP));
        // each ability from its own bit: the video bits don't hide the camera's video, audio or Wi-Fi bits
        assertTrue(none.getAbility().get(NVC_VIDEO_CAP) && none.canAudioOpen() && a.canMotion() && !a.getAbility().get(NVC_WIFI_CAP));
        // CN 64 alone gives PTZ and nothing else checked, while 0x800000 alone gives stream
        // selection.
        DeviceAbility ptz = new DeviceAbility("{\"CN\":64}"), stream = new DeviceAbility("{\"CN\":" + 0x800000 + "}");
        assertTrue(ptz.canPTZ() && !ptz.canMotion() && !ptz.canAudioOpen() && !ptz.canVideoSelect() && stream.canVideoSelect());
        assertNull(analyseDeviceAbility("not json")); // bad JSON gives no abilities
    }

    /**
     * Sleeps 20 ms and idles the main looper at least once, until seen holds size entries or ms
     * runs out; a size of 99 makes it run the full time.
     */
    private static void runMainLooperUntil(long ms, List<String> seen, int size) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        } while (seen.size() < size && System.currentTimeMillis() < end);
    }

    @Test
    public void timerRequestRetriesUntilAResultThenStops() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        List<String> seen = new ArrayList<>();
        // Call 1 returns null and reports nothing, call 2 throws NETWORK_ERROR through onError,
        // and call 3 returns "online", which completes the cycle.
        NVTimerRequestManager<String> m = new NVTimerRequestManager<String>() {
            public void onPreExecute() { seen.add("pre"); }
            public String onRequest() throws NVAPIException {
                int n = calls.incrementAndGet();
                if (n == 2) throw new NVAPIException(null, NVRestAPIReturnErrorCode.NETWORK_ERROR, null);
                return n == 3 ? "online" : null;
            }
            public void onComplete(String res) { seen.add(res); }
            public void onError(NVAPIException e) { seen.add(e.getReturnErrorCode().name()); }
        };
        // Time between requests after the first one.
        m.setRequestDelayTime(50);
        long start = System.currentTimeMillis();
        m.startCycleRequest();
        runMainLooperUntil(5000, seen, 3);
        assertEquals(asList("pre", "NETWORK_ERROR", "online"), seen);
        // first request after the task's delay, then every 50 ms
        assertTrue(m.totalTime >= 1000 && System.currentTimeMillis() - start >= 1100);
        // a cycle stopped before its first request makes none
        m.startCycleRequest();
        // Stopping right after the start still lets onPreExecute add a fourth entry, but no
        // request runs, so calls stays at 3.
        m.stopCycleRequest();
        runMainLooperUntil(1300, seen, 99);
        assertEquals(asList(3, 4), asList(calls.get(), seen.size()));
    }
}
