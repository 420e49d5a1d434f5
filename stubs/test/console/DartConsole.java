// Stand-in for the Dart side of the app: a console on Robolectric (the Android host). It reads
// lines "<channel> <method> [JSON arguments]" from standard input, delivers each as a MethodCall
// through the engine's messenger and prints the reply; it prints each call the app makes to the
// Dart side as "<- <channel> <method> <arguments>". Lines on the channel "android" act as the
// device instead (see AppHost.device), e.g. "android advance <ms>" lets that much of Robolectric's
// clock pass. Each .wav file of the folder named by the environment variable RENNERA_MEDIA is
// registered with WavDecoder.
package console;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public final class DartConsole {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(DartConsole.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.out.flush();
        // The app's executors keep their threads, so the console ends the process itself.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        AppHost host = new AppHost(System.out);
        String media = System.getenv("RENNERA_MEDIA");
        File[] wavs = media == null ? null : new File(media).listFiles((dir, name) -> name.endsWith(".wav"));
        for (File wav : wavs == null ? new File[0] : wavs) {
            WavDecoder.register(wav.getPath());
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            String[] parts = line.trim().split("\\s+", 3);
            if (parts.length < 2) {
                continue;
            }
            if (parts[0].equals("android")) {
                String shown = host.device(parts[1], parts.length > 2 ? parts[2] : "");
                System.out.println(line.trim() + " -> ok " + shown);
                continue;
            }
            host.call(parts[0], parts[1], parts.length > 2 ? AppHost.parse(parts[2]) : null);
        }
    }
}
