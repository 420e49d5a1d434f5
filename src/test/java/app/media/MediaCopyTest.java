/*
 * Tests the copyMedia and copyPreviewMedia channel methods against a scanned WAV and MP4, built
 * with MediaTestBase helpers. Each copy names a source locator, a destination path, and the
 * expected size and modification time. The reply code is null on success, or one of
 * copy_arguments, source_changed, copy_failed, copy_busy and copy_cancelled. Blocking the copy
 * executor holds a copy in flight, which lets the busy and cancel cases be staged.
 */
package app.media;

import static console.AppHost.args;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import console.AppHost;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("unchecked")
public class MediaCopyTest extends MediaTestBase {
    String audio;
    String video;
    byte[] tone = wav(40000);

    /** Serves a WAV and an MP4 file and scans them for their locators. */
    void serve() throws Exception {
        grant();
        file("Music/tone.wav", tone);
        file("Movies/clip.mp4", new byte[]{9, 8, 7});
        List<Map<String, Object>> items = (List<Map<String, Object>>) scan(args()).get("items");
        // The scan lists the audio item first and the video second.
        audio = (String) items.get(0).get("locator");
        video = (String) items.get(1).get("locator");
    }

    /**
     * Every argument is sent even when null, so a missing value reaches the method's own
     * validation.
     */
    AppHost.Reply copy(String method, String uri, Object destination, Object size, Object modifiedMs) {
        return host.call(CHANNEL, method, args("uri", uri, "destination", destination,
                "expectedSize", size, "expectedModifiedMs", modifiedMs));
    }

    @Test
    public void copyMediaWritesAByteExactCopy() throws Exception {
        serve();
        File destination = new File(host.activity.getFilesDir(), "tone.wav");
        // A null code means success, and the destination must equal the source byte for byte.
        assertNull(copy("copyMedia", audio, destination.getPath(), tone.length, MODIFIED_MS).code);
        assertArrayEquals(tone, Files.readAllBytes(destination.toPath()));
    }

    @Test
    public void copyChecksArgumentsAndSource() throws Exception {
        serve();
        String files = host.activity.getFilesDir().getPath();
        String cache = host.activity.getCacheDir().getPath();
        // Each row must be refused as copy_arguments: a locator the scan never produced, a null
        // destination, the files directory itself, a path climbing out with "..", a sibling
        // directory whose name only starts with the files path, a destination under the base's
        // folder, a null or zero size, and a null or negative modification time.
        Object[][] refused = {{"content://media/external/audio/media/x", files + "/a", tone.length, MODIFIED_MS},
                {audio, null, tone.length, MODIFIED_MS}, {audio, files, tone.length, MODIFIED_MS},
                {audio, files + "/../a", tone.length, MODIFIED_MS}, {audio, files + "2/a", tone.length, MODIFIED_MS},
                {audio, folder + "/a", tone.length, MODIFIED_MS}, {audio, files + "/a", null, MODIFIED_MS},
                {audio, files + "/a", 0, MODIFIED_MS}, {audio, files + "/a", tone.length, null},
                {audio, files + "/a", tone.length, -1}};
        for (Object[] call : refused) {
            assertEquals("copy_arguments", copy("copyMedia", (String) call[0], call[1], call[2], call[3]).code);
        }
        // A size one byte off, a time 1000 ms off, or a locator whose trailing number is replaced
        // by 99 all count as source_changed, and no file a is left behind.
        assertEquals("source_changed", copy("copyMedia", audio, files + "/a", tone.length + 1, MODIFIED_MS).code);
        assertEquals("source_changed", copy("copyMedia", audio, files + "/a", tone.length, MODIFIED_MS + 1000).code);
        assertEquals("source_changed", copy("copyMedia", audio.replaceAll("\\d+$", "99"), files + "/a", tone.length, MODIFIED_MS).code);
        assertFalse(new File(files, "a").exists());
        // The first copy into the cache succeeds; repeating it onto the now-existing destination
        // answers copy_failed.
        assertNull(copy("copyMedia", video, cache + "/clip.mp4", 3, MODIFIED_MS).code);
        assertEquals("copy_failed", copy("copyMedia", video, cache + "/clip.mp4", 3, MODIFIED_MS).code);
    }

    @Test
    public void busyAndCancelledCopies() throws Exception {
        serve();
        File destination = new File(host.activity.getFilesDir(), "tone.wav");
        // Blocking the copy executor keeps the first copy from finishing.
        CountDownLatch latch = block(handler().copyExecutor);
        AppHost.Reply copying = host.send(CHANNEL, "copyMedia", args("uri", audio, "destination", destination.getPath(),
                "expectedSize", tone.length, "expectedModifiedMs", MODIFIED_MS));
        // A second copy while one is pending is refused at once as copy_busy.
        assertEquals("copy_busy", copy("copyMedia", video, destination.getPath() + "2", 3, MODIFIED_MS).code);
        // cancelCopy replies immediately; after the executor is released the pending copy ends as
        // copy_cancelled and leaves no destination file.
        assertNull(host.call(CHANNEL, "cancelCopy", null).code);
        latch.countDown();
        host.settle(copying);
        assertEquals("copy_cancelled", copying.code);
        assertFalse(destination.exists());
        // Cancelling with nothing running still succeeds.
        assertNull(host.call(CHANNEL, "cancelCopy", null).code);
    }

    @Test
    public void previewCopyIsAudioOnlyInTheCacheAndCancelDeletesIt() throws Exception {
        serve();
        File destination = new File(host.activity.getCacheDir(), "preview.wav");
        // Preview copies refuse a video source and a destination outside the cache directory.
        assertEquals("copy_arguments", copy("copyPreviewMedia", video, destination.getPath(), 3, MODIFIED_MS).code);
        assertEquals("copy_arguments", copy("copyPreviewMedia", audio,
                new File(host.activity.getFilesDir(), "preview.wav").getPath(), tone.length, MODIFIED_MS).code);
        assertNull(copy("copyPreviewMedia", audio, destination.getPath(), tone.length, MODIFIED_MS).code);
        assertArrayEquals(tone, Files.readAllBytes(destination.toPath()));
        destination.delete();

        AppHost.Reply copying = host.send(CHANNEL, "copyPreviewMedia", args("uri", audio, "destination",
                destination.getPath(), "expectedSize", tone.length, "expectedModifiedMs", MODIFIED_MS));
        // Busy-waits until the copy has created its file, so the cancel reaches a copy that is
        // mid-write.
        while (!destination.exists()) {
            Thread.sleep(1);
        }
        AppHost.Reply cancel = host.send(CHANNEL, "cancelPreviewCopy", null);
        // cancelPreviewCopy does not reply until the running copy has stopped; by then the copy
        // has answered copy_cancelled and its partial file is gone.
        assertFalse(cancel.done);
        host.settle(cancel);
        assertNull(cancel.code);
        assertEquals("copy_cancelled", copying.code);
        assertFalse(destination.exists());
        assertNull(host.call(CHANNEL, "cancelPreviewCopy", null).code);
    }
}
