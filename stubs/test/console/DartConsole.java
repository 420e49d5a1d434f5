// Stand-in for the Dart side of the app: a console on Robolectric (the Android host). It reads
// lines "<channel> <method> [JSON arguments]" from standard input, delivers each as a MethodCall
// through the engine's messenger and prints the reply; it prints each call the app makes to the
// Dart side as "<- <channel> <method> <arguments>". A line starting with "&" is sent without
// waiting; its reply is printed, after "& ", once it comes. In a line "$files" and "$cache" stand
// for the app's files and cache dirs, "$<key>" for that key's value in the last map replied.
// Lines on the channel "android" act as the device instead (see AppHost.device), e.g. "android
// advance <ms>" lets that much of Robolectric's clock pass. With the environment variable
// RENNERA_MEDIA set, MediaStoreProvider serves the files under that folder, and each .wav file
// under it is registered with WavDecoder.
package console;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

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
    @SuppressWarnings("unchecked")
    public void run() throws Exception {
        String media = System.getenv("RENNERA_MEDIA");
        if (media != null) {
            MediaStoreProvider.register(new File(media));
            for (Path wav : (Iterable<Path>) Files.walk(Paths.get(media))
                    .filter(path -> path.toString().endsWith(".wav"))::iterator) {
                WavDecoder.register(wav.toString());
            }
        }
        AppHost host = new AppHost(System.out);
        Map<AppHost.Reply, String> waiting = new LinkedHashMap<>();
        Map<String, Object> names = new LinkedHashMap<>();
        names.put("files", host.activity.getFilesDir().getPath());
        names.put("cache", host.activity.getCacheDir().getPath());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            line = line.trim();
            for (Map.Entry<String, Object> name : names.entrySet()) {
                line = line.replace("$" + name.getKey(), String.valueOf(name.getValue()));
            }
            boolean send = line.startsWith("&");
            String[] parts = (send ? line.substring(1).trim() : line).split("\\s+", 3);
            if (parts.length < 2) {
                continue;
            }
            if (parts[0].equals("android")) {
                System.out.println(line + " -> ok " + host.device(parts[1], parts.length > 2 ? parts[2] : ""));
                continue;
            }
            Object arguments = parts.length > 2 ? AppHost.parse(parts[2]) : null;
            if (send) {
                waiting.put(host.send(parts[0], parts[1], arguments), "& " + parts[0] + " " + parts[1] + " ");
            } else {
                AppHost.Reply reply = host.call(parts[0], parts[1], arguments);
                if (reply.value instanceof Map) {
                    names.putAll((Map<String, Object>) reply.value);
                }
            }
            for (Iterator<Map.Entry<AppHost.Reply, String>> it = waiting.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<AppHost.Reply, String> entry = it.next();
                if (entry.getKey().done) {
                    System.out.println(entry.getValue() + entry.getKey());
                    it.remove();
                }
            }
        }
        for (Map.Entry<AppHost.Reply, String> entry : waiting.entrySet()) {
            host.settle(entry.getKey());
            System.out.println(entry.getValue() + entry.getKey());
        }
    }
}
