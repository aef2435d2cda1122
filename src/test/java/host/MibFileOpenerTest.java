/*
 * Checks that the MibFileOpener plugin answers open as an invalid action, and that
 * CFSecurityLibraryActivity, built alone, returns a null packet.
 */
package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import it.iks.xmoresdk.android.CFSecurityLibraryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MibFileOpenerTest {

    @Test
    public void everyActionIsInvalid() throws Exception {
        // The expected text is Host's recorded form: status name, then the JSON-encoded message.
        assertEquals("INVALID_ACTION \"Invalid action\"", Host.quiet().call("MibFileOpener", "open", "[\"a.pdf\"]"));
    }

    @Test
    public void deprecatedWrapperActivityAnswersNullPacket() throws Exception {
        // Built as a plain activity outside Host, so no plugin or config.xml is involved.
        CFSecurityLibraryActivity activity = Robolectric.buildActivity(CFSecurityLibraryActivity.class).setup().get();
        assertNull(activity.XSecCreateMorePkt("tag"));
    }
}
