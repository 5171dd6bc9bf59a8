/*
 * Tests SimWriteImsiThread against the stub reader's new SIM. The Caller activity collects each
 * thread's postExecSim result by pid. A write with a wrong key is refused, and a write with the
 * right key succeeds. SimGetICCIDThread then reads the card back, and its IMSI must match the
 * written one.
 */
package com.obvoto.magicporting.usb;

import static org.junit.Assert.assertEquals;

import com.obvoto.magicporting.Flow;
import com.obvoto.magicporting.util.Activities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import stub.usb.Reader;

/** The IMSI that SimWriteImsiThread writes reads back through SIMReader.parseIMSI unchanged. */
@RunWith(RobolectricTestRunner.class)
public class SimWriteImsiThreadTest {
    /**
     * The threads report into `results` while the test thread polls it, so the map is concurrent;
     * the other callbacks are empty because only SIM results are checked.
     */
    public static class Caller extends Activities {
        final Map<Integer, Map<String, String>> results = new ConcurrentHashMap<>();

        public void onUsbChange(int status) {
        }

        public void onSimSlotChange(int status) {
        }

        public void postExecHttp(int pid, Map<String, String> result) {
        }

        public void postExecSim(int pid, Map<String, String> result) {
            results.put(pid, result);
        }
    }

    @Test
    public void writtenImsiReadsBack() {
        Flow.toMenu();
        Reader.insert("sim-new");
        Caller caller = Robolectric.setupActivity(Caller.class);

        new SimWriteImsiThread(caller, 2, "520059876543210", "wrong-key").start();
        Flow.await("ADM refused", () -> caller.results.containsKey(2));
        // The refused result is removed, so the next wait under the same pid waits for the new
        // write's result.
        assertEquals("7", caller.results.remove(2).get("error"));

        new SimWriteImsiThread(caller, 2, "520059876543210", "4A3F9C21D07B6E58").start();
        Flow.await("IMSI written", () -> caller.results.containsKey(2));
        assertEquals("0", caller.results.get(2).get("error"));

        // A different pid keeps the read's result apart from the write's.
        new SimGetICCIDThread(caller, 1).start();
        Flow.await("SIM read", () -> caller.results.containsKey(1));
        assertEquals("520059876543210", caller.results.get(1).get("imsi"));
    }
}
