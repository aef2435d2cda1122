/*
 * Checks OcraCalculator.generateOtp against RFC 6287 one-way results, and against a 10-digit value
 * worked out here with HmacSHA1 and dynamic truncation.
 */
package host;

import static org.junit.Assert.assertEquals;

import com.obdavia.smartauthentication.OcraCalculator;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class OcraCalculatorTest {

    /**
     * Hex text, passed to generateOtp as is and turned into key bytes by hexToBytes below.
     */
    private static final String KEY = "3132333435363738393031323334353637383930";

    @Test
    public void givesRfc6287OneWayResults() {
        assertEquals("237653", OcraCalculator.generateOtp("OCRA-1:HOTP-SHA1-6:QN08", KEY, "", "0", "", "", ""));
        assertEquals("243178", OcraCalculator.generateOtp("OCRA-1:HOTP-SHA1-6:QN08", KEY, "", "A98AC7", "", "", ""));
    }

    @Test
    public void keepsAllTenDigits() throws Exception {
        String suite = "OCRA-1:HOTP-SHA1-10:QN08";
        byte[] suiteBytes = suite.getBytes(StandardCharsets.US_ASCII);
        // The message is the suite's ASCII bytes, one zero separator byte, then a 128-byte
        // question field; question 1234 fills its first two bytes as 0x12 and 0x34, the rest stays
        // zero.
        byte[] message = new byte[suiteBytes.length + 1 + 128];
        System.arraycopy(suiteBytes, 0, message, 0, suiteBytes.length);
        message[suiteBytes.length + 1] = 0x12;
        message[suiteBytes.length + 2] = 0x34;
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(OcraCalculator.hexToBytes(KEY), "RAW"));
        byte[] hash = mac.doFinal(message);
        // The low 4 bits of the last byte choose where 4 bytes are read; masking the first with
        // 0x7f keeps the value at most 2147483647, which fits in ten digits.
        int offset = hash[hash.length - 1] & 0xf;
        long truncated = ((hash[offset] & 0x7fL) << 24) | ((hash[offset + 1] & 0xffL) << 16)
                | ((hash[offset + 2] & 0xffL) << 8) | (hash[offset + 3] & 0xffL);

        // Below 10^10 no modulo cuts the value, so only zero padding applies: a value of 12345
        // must come back as 0000012345.
        assertEquals(String.format("%010d", truncated), OcraCalculator.generateOtp(suite, KEY, "", "1234", "", "", ""));
    }
}
