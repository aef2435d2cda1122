/*
 * Drives the More plugin through a fresh Host per test and checks its answers: packet actions must
 * return a JSON object with non-empty txi, tkn and sig and a new txi per call, too few arguments
 * give an error, and stop actions succeed only after the matching start. Because each host is new,
 * call ids restart at More1 and nothing is running when a test begins.
 */
package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MoreTest {

    private Host host;

    @Before
    public void setUp() throws Exception {
        host = Host.quiet();
    }

    private JSONObject packet(String action, String args) throws Exception {
        String answer = host.call("More", action, args);
        // The answer is the assertion message, so a failure shows what came back; substring(3)
        // then drops the "OK " prefix.
        assertTrue(answer, answer.startsWith("OK "));
        JSONObject packet = new JSONObject(answer.substring(3));
        for (String field : new String[]{"txi", "tkn", "sig"}) {
            assertTrue(field, packet.getString(field).length() > 0);
        }
        return packet;
    }

    @Test
    public void createsPacketsWithAFreshTxiEachCall() throws Exception {
        JSONObject first = packet("XSecCreateMorePkt", "[\"seed\"]");
        JSONObject second = packet("XSecCreateMorePkt", "[\"seed\"]");
        assertNotEquals(first.getString("txi"), second.getString("txi"));
        // Only checks that the metadata variant returns a full packet; its txi is not compared.
        packet("XSecCreateMorePktWithTagAndMetadata", "[\"tag\", \"seed\", {\"amount\": \"10\"}]");
    }

    @Test
    public void rejectsPacketCallsWithoutArguments() throws Exception {
        assertEquals("ERROR \"invalid arguments provided\"", host.call("More", "XSecCreateMorePkt", "[]"));
        // Two arguments are too few here; tag, seed and a metadata object are needed.
        assertEquals("ERROR \"invalid arguments provided\"",
                host.call("More", "XSecCreateMorePktWithTagAndMetadata", "[\"tag\", \"seed\"]"));
    }

    private void assertStopsOnlyOnceStarted(String start, String startArgs, String stop, String stopBeforeStart)
            throws Exception {
        // Order matters: a stop before any start must fail, proving the started state is checked,
        // and then start and stop must both succeed.
        assertEquals("ERROR \"" + stopBeforeStart + "\"", host.call("More", stop, "[]"));
        assertEquals("OK \"OK\"", host.call("More", start, startArgs));
        assertEquals("OK \"OK\"", host.call("More", stop, "[]"));
    }

    @Test
    public void monitoringAnswersEachStartAndStop() throws Exception {
        // As this host's first call its id is More1; it collects two errors, memory analysis then
        // MITM facade, since nothing has been started.
        host.call("More", "XSecStopMonitoring", "[]");
        assertEquals(List.of("ERROR \"internal exception (memory analysis is not started)\"",
                "ERROR \"internal exception (MITM facade is not started)\""), host.answers("More1"));
        // Its id is More2 and the stop's is More3, following the call order; start answers three
        // times, stop twice.
        host.call("More", "XSecStartupMonitoring", "[true]");
        assertEquals(List.of("OK \"OK\"", "OK \"OK\"", "OK \"OK\""), host.answers("More2"));
        host.call("More", "XSecStopMonitoring", "[]");
        assertEquals(List.of("OK \"OK\"", "OK \"OK\""), host.answers("More3"));
    }

    @Test
    public void samplingStopsOnlyOnceStarted() throws Exception {
        assertStopsOnlyOnceStarted("XStartSampling", "[]", "XStopSampling", "internal exception");
    }

    @Test
    public void malwareEngineStopsOnlyOnceStarted() throws Exception {
        assertStopsOnlyOnceStarted("XMalwareEngineStart", "[false]", "XMalwareEngineStop",
                "internal exception (malware engine is not started)");
    }

    @Test
    public void biometricCheckAlwaysSucceedsAndUnknownActionsGive1028() throws Exception {
        assertEquals("OK \"OK\"", host.call("More", "XSecBiometricFacadeCheckAvailability", "[]"));
        // An unknown action answers with a bare numeric code, not a JSON string.
        assertEquals("ERROR 1028", host.call("More", "XSecUnknown", "[]"));
    }
}
