/*
 * Tests the media scan channel end to end on a MediaStore backed by a temporary folder. A first
 * scan call returns a scanId and the first batch, scanNext returns later batches for that id, and
 * cancelScan ends the scan. The tests cover permission handling, which files are left out, batch
 * size and order, busy and cancelled scans, and opening an item through a chooser. The last test
 * calls MediaChannelHandler.parseMediaUri directly to pin which locators count as media items.
 */
package app.media;

import static console.AppHost.args;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import console.AppHost;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings({"unchecked", "rawtypes"})
public class MediaScanTest extends MediaTestBase {
    @Test
    public void scanAsksForThePermissionsThenAnswersTheFirstBatch() throws Exception {
        file("Music/tone.wav", wav(16000));
        file("Movies/clip.mp4", new byte[]{1, 2, 3});
        file("Music/.hidden.mp3", new byte[]{1});
        file("Skip/skipped.mp3", new byte[]{1});
        file("Music/empty.mp3", new byte[0]);
        // No arguments means no permission prompt, and with nothing granted the scan answers with
        // an empty item list and audioAccess "denied" rather than an error code.
        Map<String, Object> denied = scan(args());
        assertEquals(Collections.emptyList(), denied.get("items"));
        assertEquals("denied", denied.get("audioAccess"));

        // The excluded folder is passed as its path with a trailing slash, and the permission
        // prompt is answered inside the same call.
        Map<String, Object> batch = scan(args("requestPermission", true,
                "excludedPaths", Arrays.asList(new File(folder, "Skip").getPath() + "/")));
        // The prompt asks for three permissions at once; the test counts them but does not check
        // their names.
        assertEquals(3, shadowOf(host.activity).getLastRequestedPermission().requestedPermissions.length);
        List<Map<String, Object>> items = (List<Map<String, Object>>) batch.get("items");
        // Only tone.wav and clip.mp4 come back of the five files: the dot-prefixed file, the one
        // under the excluded folder and the zero-byte file are all left out.
        assertEquals(2, items.size());
        Map<String, Object> tone = items.get(0);
        assertEquals(tone.get("sourceId"), tone.get("locator"));
        assertTrue(((String) tone.get("locator")).startsWith("content://media/external/audio/media/"));
        // The size is the 44-byte WAV header plus 16000 sample bytes, 16044. At 16000 bytes a
        // second that is 1000 ms, and folder is the parent folder's name.
        assertEquals(Arrays.asList("tone.wav", "audio", 16044L, MODIFIED_MS, 1000L, "Music"),
                Arrays.asList(tone.get("name"), tone.get("category"), tone.get("sizeBytes"),
                        tone.get("modifiedMs"), tone.get("durationMs"), tone.get("folder")));
        assertEquals(Arrays.asList("clip.mp4", "video", "Movies"),
                Arrays.asList(items.get(1).get("name"), items.get(1).get("category"), items.get(1).get("folder")));
        assertEquals(Arrays.asList(false, "full", "full", Collections.emptyList()), Arrays.asList(
                batch.get("hasMore"), batch.get("audioAccess"), batch.get("videoAccess"), batch.get("warnings")));

        // After the last batch the scan id stays usable: scanNext answers an empty list until
        // cancelScan, and after that it answers scan_cancelled.
        Object scanId = batch.get("scanId");
        assertEquals(Collections.emptyList(), ((Map) host.call(CHANNEL, "scanNext", args("scanId", scanId)).value).get("items"));
        assertNull(host.call(CHANNEL, "cancelScan", args("scanId", scanId)).code);
        assertEquals("scan_cancelled", host.call(CHANNEL, "scanNext", args("scanId", scanId)).code);
    }

    @Test
    public void batchesHoldAtMost200ItemsAudioFirst() throws Exception {
        // 201 audio files plus one video make 202 items, so the first batch is capped at 200 with
        // hasMore true and the second holds the last two.
        grant();
        file("clip.mp4", new byte[]{1});
        for (int i = 0; i < 201; i++) {
            file("a" + i + ".mp3", new byte[]{1});
        }
        Map<String, Object> first = scan(args());
        assertEquals(200, ((List) first.get("items")).size());
        assertEquals(true, first.get("hasMore"));
        Map<String, Object> next = (Map<String, Object>) host.call(CHANNEL, "scanNext", args("scanId", first.get("scanId"))).value;
        List<Map<String, Object>> items = (List<Map<String, Object>>) next.get("items");
        // Audio items come before video whatever the file names, so the second batch holds the
        // last mp3 and then clip.mp4.
        assertEquals(Arrays.asList("audio", "video"), Arrays.asList(items.get(0).get("category"), items.get(1).get("category")));
        assertEquals(false, next.get("hasMore"));
    }

    @Test
    public void busyAndCancelledScans() {
        // send leaves the reply open while the permission prompt is pending. A second scan is then
        // refused with scan_busy, and the pending scan ends as scan_cancelled.
        AppHost.Reply asking = host.send(CHANNEL, "scan", args("requestPermission", true));
        assertEquals("scan_busy", host.call(CHANNEL, "scan", args("requestPermission", true)).code);
        assertEquals("scan_cancelled", asking.code);

        // A scan without permission still returns a scanId. scanNext with an unknown id reports
        // scan_cancelled rather than some other error.
        Object scanId = scan(args()).get("scanId");
        assertEquals("scan_cancelled", host.call(CHANNEL, "scanNext", args("scanId", "other")).code);
        // While the scan executor is held, this scanNext cannot finish, so a second scanNext for
        // the same id is refused as busy.
        CountDownLatch latch = block(handler().scanExecutor);
        AppHost.Reply waiting = host.send(CHANNEL, "scanNext", args("scanId", scanId));
        assertEquals("scan_busy", host.call(CHANNEL, "scanNext", args("scanId", scanId)).code);
        // Cancelling another id answers without error and leaves the waiting call open. Cancelling
        // the right id answers that call at once, even though the executor is still held.
        assertNull(host.call(CHANNEL, "cancelScan", args("scanId", "other")).code);
        assertFalse(waiting.done);
        assertNull(host.call(CHANNEL, "cancelScan", args("scanId", scanId)).code);
        assertEquals("scan_cancelled", waiting.code);
        // Frees the executor thread so the blocking task ends.
        latch.countDown();
    }

    @Test
    public void openMediaStartsAChooserWithAReadGrant() throws Exception {
        grant();
        file("tone.wav", wav(100));
        host.addViewer("audio/*");
        Map<String, Object> item = ((List<Map<String, Object>>) scan(args()).get("items")).get(0);
        assertNull(host.call(CHANNEL, "openMedia", args("locator", item.get("locator"))).code);
        Intent chooser = shadowOf(host.activity).getNextStartedActivity();
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(item.get("locator"), view.getData().toString());
        assertEquals("audio/x-wav", view.getType());
        // The chooser and the wrapped view intent must both carry the read-grant flag, so the AND
        // of their flags equals it; the chooser must also have clip data set.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, chooser.getFlags() & view.getFlags());
        assertNotNull(chooser.getClipData());
    }

    @Test
    public void openMediaErrors() throws Exception {
        grant();
        File tone = file("tone.wav", wav(100));
        file("clip.mp4", new byte[]{1});
        List<Map<String, Object>> items = (List<Map<String, Object>>) scan(args()).get("items");
        String audio = (String) items.get(0).get("locator");
        host.addViewer("audio/*");
        // Each of these locators is refused with open_failed: a null, a file URI, a media URI with
        // a query or a fragment, and one whose path names images instead of audio.
        for (String locator : new String[]{null, "file://" + tone, audio + "?x", audio + "#x", audio.replace("audio", "image")}) {
            assertEquals(locator, "open_failed", host.call(CHANNEL, "openMedia", args("locator", locator)).code);
        }
        // The video is a valid item, but only an audio viewer is registered, so no app can open
        // it.
        assertEquals("open_unavailable", host.call(CHANNEL, "openMedia", args("locator", items.get(1).get("locator"))).code);
        // Once the file is deleted, the locator from the earlier scan no longer resolves and the
        // call answers source_changed.
        tone.delete();
        assertEquals("source_changed", host.call(CHANNEL, "openMedia", args("locator", audio)).code);
    }

    @Test
    public void parseMediaUriAcceptsOnlyMediaItems() {
        for (String good : new String[]{"content://media/external/audio/media/0", "content://media/external_primary/video/media/42"}) {
            assertEquals(good, MediaChannelHandler.parseMediaUri(good).toString());
        }
        // Rejected: null, another scheme or authority, an images or albums path, a missing,
        // negative, non-numeric or extra id segment, and any query or fragment.
        for (String bad : new String[]{null, "file://media/external/audio/media/1", "content://other/external/audio/media/1",
                "content://media/external/images/media/1", "content://media/external/audio/albums/1",
                "content://media/external/audio/media", "content://media/external/audio/media/-1",
                "content://media/external/audio/media/x", "content://media/external/audio/media/1/2",
                "content://media/external/audio/media/1?a=b", "content://media/external/audio/media/1#f"}) {
            try {
                MediaChannelHandler.parseMediaUri(bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
