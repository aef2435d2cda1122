/*
 * Parses a suite once, then turns caller-supplied values into the hex strings OcraCalculator
 * expects. The constructor splits the suite into three fields and runs the parse methods. These
 * validate the algorithm and crypto function and record in public fields which data inputs are
 * present and how they are encoded. generate formats the counter, question, hashed PIN, session
 * and timestamp according to those fields. It passes them with the unchanged suite to
 * OcraCalculator.generateOtp and wraps that call's parse and index errors in OtpException.
 */
package com.obdavia.smartauthentication;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class OtpGenerator {
    public String suite;

    public boolean hasCounter = false;

    /**
     * Question encoding as read by encodeQuestion: 0 is text, 1 numeric and 2 hex. Numeric stays
     * the default unless a four-character Q entry picks another.
     */
    public int encoding = 1;

    public boolean hasSession = false;
    /**
     * Session length counted in characters; 64 applies when an S entry carries no readable number.
     */
    public int sessionLength = 64;

    public boolean hasPinHash = false;
    public String pinHashAlgorithm = "SHA1";

    public boolean hasTimestamp = false;
    /**
     * timeStep counts units of timeUnit, where 0 means seconds, 1 minutes and 2 hours, so the
     * defaults give one-minute steps.
     */
    public int timeStep = 1;
    public int timeUnit = 1;


    public OtpGenerator(String suite) throws OtpException {

        this.suite = suite;

        // parse crypto suite
        String[] components = this.suite.split(NativeStrings.decode(25));
        // A suite that does not split into exactly three fields is rejected before any parser
        // runs.
        if (components.length != 3) {
            throw new OtpException(NativeStrings.decode(27));
        }

        // The fields are parsed in order and the first failure throws; only parseDataInput sets
        // the fields that generate reads later.
        parseAlgorithm(components[0]);
        parseCryptoFunction(components[1]);
        parseDataInput(components[2]);
    }

    public String generate(String key, int counter, String question, String password,
                                  String sessionInformation, long timeStamp) throws OtpException {
        String sCounter = "";
        // formatCounter gives hex, which the calculator left-pads to 16 digits; counter 255
        // becomes "ff".
        if (hasCounter) {
            sCounter = formatCounter(counter);
        }

        // The question is always encoded, even without a Q entry, so an unparseable numeric
        // challenge throws NumberFormatException here, outside the wrapping try below.
        String sQuestion = encodeQuestion(question);

        String sPassword = "";
        if (hasPinHash) {
            try {
                sPassword = hashPin(password);
            } catch (NoSuchAlgorithmException e) {
                throw new OtpException(NativeStrings.decode(28), e);
            }
        }
        // else format is correct, but pin data element is not used

        String sSessionInfo = "";
        if (hasSession) {
            sSessionInfo = encodeSession(sessionInformation);
        }
        // else format is correct, but session data element is not used

        String sTimeStamp = "";
        if (hasTimestamp) {
            sTimeStamp = formatTimestamp(timeStamp);
        }
        // else format is correct, but timestamp data element is not used

        try {
            // The original suite string is passed, not the parsed fields, so the calculator
            // derives the algorithm, digit count and inputs from it again.
            return OcraCalculator.generateOtp(suite, key, sCounter, sQuestion, sPassword,
                    sSessionInfo, sTimeStamp);
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            throw new OtpException(NativeStrings.decode(29), e);
        }
    }

    /**
     * analyze the first field of the suite
     */
    public final void parseAlgorithm(String algorithm) throws OtpException {
        String[] components = algorithm.split(NativeStrings.decode(26));
        // A non-numeric second part makes parseInt throw NumberFormatException rather than
        // OtpException.
        if(components.length != 2) {
            throw new OtpException(NativeStrings.decode(31));
        }
        // only checks that the second part is numeric
        int truncation = Integer.parseInt(components[1]);
    }

    /**
     * analyze the data input string, block after block
     */
    public final void parseDataInput(String dataInputString) throws OtpException {
        String[] components = dataInputString.split(NativeStrings.decode(26));
        for (String element : components) {
            if(element.length() > 0) {
                final char ch = element.charAt(0);
                // Letters are matched case-sensitively, so a lowercase entry reaches the default
                // branch and throws; empty elements are skipped.
                switch (ch) {
                    case 'C':
                        hasCounter = true;
                        break;
                    case 'Q':
                        parseQuestion(element);
                        break;
                    case 'P':
                        parsePinHash(element);
                        break;
                    case 'S':
                        parseSession(element);
                        break;
                    case 'T':
                        parseTimestamp(element);
                        break;
                    default:
                        throw new OtpException(NativeStrings.decode(35));
                }
            }
        }
    }

    public final void parsePinHash(String entry) {
        hasPinHash = true;
        if (entry.length() <= 1)
            return;

        String arg = entry.substring(1);
        // Only the exact names SHA1, SHA256 and SHA512 change the algorithm; any other argument,
        // or a bare P, keeps the current value, SHA1 by default.
        switch (arg) {
            case "SHA1":
                pinHashAlgorithm = "SHA1";
                break;
            case "SHA256":
                pinHashAlgorithm = "SHA256";
                break;
            case "SHA512":
                pinHashAlgorithm = "SHA512";
                break;
        }
    }

    public final void parseQuestion(String entry) {
        // only entries of exactly four characters are read
        if (entry.length() > 3 && entry.length() <= 4) {
            String arg = entry.substring(1);
            if (arg.length() >= 1) {
                final char ch = arg.charAt(0);
                // The letter after Q picks the encoding, so QA08 selects text and QH40 hex; an
                // unknown letter leaves the encoding unchanged.
                switch (ch) {
                    case 'N':
                        encoding = 1;
                        break;
                    case 'A':
                        encoding = 0;
                        break;
                    case 'H':
                        encoding = 2;
                        break;
                }
            }
            String lengthStr = arg.substring(1);
            try {
                int length = Integer.parseInt(lengthStr);
            } catch (NumberFormatException x) {
                // an invalid length is ignored
            }
        }
    }

    public final void parseSession(String entry) {
        hasSession = true;
        // The digits after S become the length, so S064 gives 64 and S128 gives 128. Entries of
        // any other length keep the current value but still enable the session.
        if (entry.length() >= 2 && entry.length() <= 4) {
            String lengthStr = entry.substring(1);
            try {
                sessionLength = Integer.parseInt(lengthStr);
            } catch (NumberFormatException x) {
                // keep the default session length
            }
        }
    }

    public final void parseTimestamp(String entry) {
        hasTimestamp = true;
        if(entry.length() <= 1)
            return;

        // The middle of the entry is the step and its last character the unit, so T30S gives
        // 30-second steps and T1H one-hour steps; a bare T keeps one-minute steps.
        String lengthStr = entry.substring(1, entry.length() - 1);

        if(lengthStr.length() < 1) {
            return;
        }

        try {
           timeStep  = Integer.parseInt(lengthStr);
        } catch (NumberFormatException x) {
            return;
        }

        // The unit is read only after the step has parsed, so T30X sets step 30 but leaves
        // timeUnit at its previous value.
        char unit = entry.charAt(entry.length() - 1);

        switch (unit) {
            case 'S':
                timeUnit = 0;
                break;
            case 'M':
                timeUnit = 1;
                break;
            case 'H':
                timeUnit = 2;
                break;
        }
    }

    /**
     * analyze the cryptographic function field
     */
    public final void parseCryptoFunction(String cryptoFunction) throws OtpException {
        String[] components = cryptoFunction.split(NativeStrings.decode(26));
        if(components.length != 3) {
            throw new OtpException(NativeStrings.decode(32));
        }

        switch (components[1]) {
            case "SHA1":
            case "SHA256":
            case "SHA512":
                break;
            default:
                throw new OtpException(NativeStrings.decode(33));
        }

        int truncation = Integer.parseInt(components[2]);
        // Truncation values 1 to 3 and above 10 are rejected, while 0 and 4 to 10 pass;
        // non-numeric text throws NumberFormatException from parseInt.
        if(truncation > 0 && truncation < 4 || truncation > 10) {
            throw new OtpException(NativeStrings.decode(34) + truncation);
        }
    }

    public String base64ToHex(String input) {
        // Decodes the whole input as Base64 with NO_WRAP, then returns the bytes as lowercase hex.
        byte[] decoded = Base64.decode(input.getBytes(), Base64.NO_WRAP);
        return toHex(decoded);
    }

    public String encodeSession(String sessionInfo) {
        if (!hasSession)
            return "";

        String session = sessionInfo;
        // The input is cut or padded to exactly sessionLength characters, and each byte then
        // becomes two hex digits. With S064 that gives 128 digits, the width the calculator pads
        // to.
        if (session.length() > sessionLength) {
            session = session.substring(0, sessionLength);
        }
        if (session.length() < sessionLength) {
            // padLeft appends its zeros after the text, so "ab" padded to 4 becomes "ab00".
            session = padLeft(session, sessionLength, '0');
        }
        byte[] sessionBytes = session.getBytes();
        return OcraCalculator.bytesToHex(sessionBytes);
    }

    public String hashPin(String pinInput) throws NoSuchAlgorithmException {
        if (!hasPinHash)
            return "";

        final String digestNameForSha1 = NativeStrings.decode(3);
        final String digestNameForSha256 = NativeStrings.decode(4);
        final String digestNameForSha512 = NativeStrings.decode(5);
        MessageDigest hash;
        // Each of the three algorithm names maps to a digest name from NativeStrings, and the
        // digest of the PIN's bytes is returned as lowercase hex.
        switch (pinHashAlgorithm) {
            case "SHA1":
            hash = MessageDigest.getInstance(digestNameForSha1);
            break;
            case "SHA256":
            hash = MessageDigest.getInstance(digestNameForSha256);
            break;
            case "SHA512":
            hash = MessageDigest.getInstance(digestNameForSha512);
            break;
            default:
            return "";
        }
        return toHex(hash.digest(pinInput.getBytes()));
    }

    public String encodeQuestion(String challengeInput) throws OtpException {
        String cryptoInput;
        // Text "Hi" gives "4869", numeric "12345678" gives "BC614E", and hex input passes through
        // unchanged.
        switch (encoding) {
            case 0:
                // text
                cryptoInput = OcraCalculator.bytesToHex(challengeInput.getBytes());
                break;
            case 1:
                //numeric
                cryptoInput = OcraCalculator.decimalToHex(challengeInput);
                break;
            case 2:
                //hexadecimal, already in the form OcraCalculator expects
                cryptoInput = challengeInput;
                break;
            default:
                throw new OtpException(NativeStrings.decode(30));
        }
        return cryptoInput;
    }
    /**
     * Counter 255 gives "ff"; a negative counter gives the eight hex digits of its two's
     * complement.
     */
    public String formatCounter(int counter) {
        // OcraCalculator reads the counter as hex.
        if (hasCounter)
            return Integer.toHexString(counter);
        else
            return "";
    }

    public String formatTimestamp(long tsInSecond)
    {
        if (!hasTimestamp)
            return "";

        // A zero step is treated as one, so the divisions below never divide by zero.
        int step = timeStep != 0 ? timeStep : 1;

        long value;
        switch (timeUnit) {
            case 0:
                value = tsInSecond / step;
                break;
            case 1:
                // With one-minute steps, 3600 seconds gives 60, returned as "3c"; integer division
                // floors within each step.
                value = tsInSecond / 60 / step;
                break;
            case 2:
                value = tsInSecond / 3600 / step;
                break;
            default:
                return "";
        }
        return Long.toHexString(value);
    }

    public static String toHex(byte[] bytes) {
        String result = "";
        for (byte aByte : bytes) {
            // Adding 0x100 forces three hex digits, and dropping the first keeps two, so 0x05
            // becomes "105" and then "05".
            result += Integer.toString((aByte & 0xff) + 0x100, 16).substring(1);
        }
        return result;
    }

    public static String padLeft(String s, int n, char pads) {
        // A string already n characters or longer is returned unchanged; a shorter one gets pads
        // appended at its end until it reaches n.
        if (s.length() >= n) {
            return s;
        }
        StringBuilder sb = new StringBuilder(n);
        sb.append(s);
        for (int i = s.length(); i < n; ++i) {
            sb.append(pads);
        }
        return sb.toString();
    }

}
