// Stand-in for the Dart side of the app: a console on Robolectric (the Android host). It reads
// lines "<channel> <method> [JSON arguments]" from standard input, delivers each as a MethodCall
// through the engine's messenger and prints the reply; it prints each call the app makes to the
// Dart side as "<- <channel> <method> <arguments>". A line starting with "&" is sent without
// waiting; its reply is printed, after "& ", once it comes. In a line "$files" and "$cache" stand
// for the app's files and cache dirs, "$<key>" for that key's value in the last map replied.
// Lines on the channel "android" act as the device instead: "android advance <ms>" lets that much
// of Robolectric's clock pass, "android deny <permission>..." takes permissions back, "android
// viewer <type>" installs an app that views that MIME type, "android started" prints the activity
// the app last started (and the intent a chooser carries), "android ls <dir>" lists the files of
// a folder with size and CRC-32. With the environment variable RENNERA_MEDIA set,
// MediaStoreProvider serves the files under that folder.
package console;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;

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
            Object arguments = parts.length > 2 && !parts[0].equals("android") ? AppHost.parse(parts[2]) : null;
            if (parts[0].equals("android")) {
                System.out.println(line + " -> ok" + device(host, parts[1], parts.length > 2 ? parts[2] : ""));
            } else if (send) {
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
            host.await(entry.getKey());
            System.out.println(entry.getValue() + entry.getKey());
        }
    }

    private static String device(AppHost host, String event, String argument) throws Exception {
        switch (event) {
            case "advance":
                host.advance(Long.parseLong(argument));
                return "";
            case "deny":
                shadowOf(host.activity.getApplication()).denyPermissions(argument.split("\\s+"));
                return "";
            case "viewer":
                host.addViewer(argument);
                return "";
            case "started":
                Intent started = shadowOf(host.activity).getNextStartedActivity();
                Intent carried = started == null ? null : started.getParcelableExtra(Intent.EXTRA_INTENT);
                return started == null ? " none" : " " + started.toUri(0) + (carried == null ? "" : " " + carried.toUri(0));
            case "ls":
                StringBuilder list = new StringBuilder();
                File[] files = new File(argument).listFiles(File::isFile);
                Arrays.sort(files);
                for (File file : files) {
                    CRC32 crc = new CRC32();
                    crc.update(Files.readAllBytes(file.toPath()));
                    list.append(' ').append(file.getName()).append(' ').append(file.length())
                            .append(" crc32=").append(Long.toHexString(crc.getValue()));
                }
                return list.toString();
            default:
                throw new IllegalArgumentException("unknown device event: " + event);
        }
    }
}
