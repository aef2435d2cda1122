package host;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The Cordova host example, the start: runs each line of the calls file named by -Dcalls through
 * the plugins and prints what they answer. Robolectric plays Android, so it runs as
 * mvn -B test -Dtest=CordovaHost -Dcalls=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class CordovaHost {

    @Test
    public void run() throws Exception {
        Host host = new Host(System.out);
        // -Dcalls must name the file. Lines run in order on one host, so dialogs, stored items and
        // call ids carry over from line to line.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            host.run(line);
        }
    }
}
