/*
 * Runs the SmartAuthentication plugin through a fresh Host per test and compares each answer with
 * the JSON error that error() builds from a message and a numeric code. initialise must succeed
 * with a URL before other actions, so the tests that reach the SDK call it first. Two tests skip
 * the bridge: SAInternalComponentException keeps its message, and a TokenDatabase instance held
 * across reset still initialises.
 */
package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obdavia.smartauthentication.SAInternalComponentException;
import com.obdavia.smartauthentication.TokenDatabase;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Past the plugin's own checks, each answer stops at the SDK's own error code: the SDK's strings
 * and storage live in libxsalib, which cannot be had (README).
 */
@RunWith(RobolectricTestRunner.class)
public class SmartAuthenticationTest {

    private Host host;

    @Before
    public void setUp() throws Exception {
        host = Host.quiet();
    }

    private String call(String action, String args) throws Exception {
        return host.call("SmartAuthentication", action, args);
    }

    private static String error(String message, int code) {
        // Host's recorded form, with message before code: error("x", 18) gives ERROR
        // {"message":"x","code":18}.
        return "ERROR {\"message\":\"" + message + "\",\"code\":" + code + "}";
    }

    private void initialise() throws Exception {
        // The .invalid domain never resolves; the call only needs a well-formed URL.
        assertEquals("OK \"OK\"", call("initialise", "[\"https://auth.example.invalid/sa/\"]"));
    }

    @Test
    public void initialiseChecksItsArgumentsAndComesFirst() throws Exception {
        // Before initialise even wipe_database is refused, with the not-invoked code.
        assertEquals(error("initialisation function not invoked", 12587536), call("wipe_database", "[]"));
        // Two arguments where one is expected gives a message carrying both counts.
        assertEquals(error("not enough arguments (provided 2, expected: 1)", 12587538),
                call("initialise", "[\"https://a.invalid/\", \"x\"]"));
        assertEquals(error("invalid endpoint URL provided", 12587539), call("initialise", "[\"not a url\"]"));
        initialise();
    }

    @Test
    public void tokenAndOtpFlowsStopAtTheSdkErrorCodes() throws Exception {
        initialise();
        // 18 and 22 come from the SDK, unlike the plugin's own codes from 12587536 upward.
        assertEquals(error("token initialisation failed", 18),
                call("new_software_token", "[\"activation\", \"password\", \"tag\", \"user-key\"]"));
        assertEquals(error("OTP generation failed", 22),
                call("generate_otp", "[\"data\", \"script\", \"tx\", \"user-key\", \"it\", \"tag\"]"));
        assertEquals(error("OTP generation failed", 22),
                call("generate_otp_with_metadata", "[\"data\", \"script\", \"tx\", \"user-key\", \"it\", \"tag\", {\"a\": 1}]"));
    }

    @Test
    public void storageActionsAnswerTheirPluginCodes() throws Exception {
        initialise();
        // With no stored token the answer is an empty list, not an error.
        assertEquals("OK []", call("get_user_software_token", "[\"tag\", \"user-key\"]"));
        // The token id is quoted inside the message, so it is escaped twice: once in the JSON
        // answer, once in this Java literal.
        assertEquals(error("revoke of token \\\"t1\\\" failed", 12587540), call("revoke_token", "[\"t1\", \"tag\"]"));
        assertEquals(error("revoke of all tokens failed", 12587541), call("revoke_all_tokens", "[\"user-key\"]"));
        assertEquals(error("userkey update failed", 12587544), call("update_user_key", "[\"old\", \"new\", \"tag\"]"));
        assertEquals(error("Error during user secure storage deletion", 12587547), call("wipe_user_storage", "[\"user-key\"]"));
        assertEquals(error("challenge extraction failed", 12587543), call("extract_challenge", "[\"otp\", \"tx\", \"tag\", \"x\"]"));
        // wipe_database succeeds after initialise although the other storage actions fail.
        assertEquals("OK \"OK\"", call("wipe_database", "[]"));
        assertEquals(error("invalid cordova action", 12587537), call("unknown", "[]"));
    }

    @Test
    public void internalExceptionsKeepTheirMessage() {
        assertEquals("no storage", new SAInternalComponentException("no storage").getMessage());
        // Passing a cause does not change the message.
        assertEquals("no storage", new SAInternalComponentException("no storage", new IOException()).getMessage());
    }

    @Test
    public void aHeldDatabaseInitialisesAfterReset() {
        // The instance taken before reset must still work: initialize on it returns true with the
        // app's files directory.
        TokenDatabase held = TokenDatabase.getInstance();
        TokenDatabase.reset();
        assertTrue(held.initialize(host.activity.getFilesDir().getAbsolutePath()));
    }
}
