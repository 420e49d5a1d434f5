/*
 * Prepares each media test: a temporary folder is created and registered as the MediaStore's
 * backing store, then a fresh AppHost starts the app. Helpers write media files into that folder,
 * build WAV bytes, run scans and reach the channel handler and its executor. file() depends on
 * folder, which is only set in setUp.
 */
package app.media;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import console.AppHost;
import console.MediaStoreProvider;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/** The media folder served as the MediaStore, the app on the host, and the tests' helpers. */
public abstract class MediaTestBase {
    static final String CHANNEL = "rennera_media_scan";
    /**
     * Every written file gets this fixed modification time, so tests can compare modifiedMs
     * exactly.
     */
    static final long MODIFIED_MS = 1_700_000_000_000L;
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    File folder;
    AppHost host;

    @Before
    public void setUp() throws Exception {
        folder = temp.newFolder("media");
        MediaStoreProvider.register(folder);
        host = new AppHost(null);
    }

    /** Writes a file under the media folder, modified at MODIFIED_MS. */
    File file(String path, byte[] bytes) throws Exception {
        File file = new File(folder, path);
        // mkdirs creates folders for paths such as "Music/tone.wav" and does nothing when they
        // already exist.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        file.setLastModified(MODIFIED_MS);
        return file;
    }

    /** A mono 16-bit 8 kHz WAV file with dataBytes bytes of samples (16000 bytes a second). */
    static byte[] wav(int dataBytes) {
        return wav(1, 1, 8000, 16, pcm(dataBytes));
    }

    /** A WAV file's bytes: tag 1 for integer PCM, 3 for float. */
    static byte[] wav(int tag, int channels, int rate, int bits, byte[] data) {
        // The header is 44 bytes: the RIFF size is 36 plus the data length, then a 16-byte fmt
        // chunk and the data chunk. The byte rate is rate*channels*bits/8, which is 8000*1*16/8 =
        // 16000 in the mono case, and the block align is channels*bits/8, which is 2.
        return ByteBuffer.allocate(44 + data.length).order(ByteOrder.LITTLE_ENDIAN)
                .put("RIFF".getBytes()).putInt(36 + data.length).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) tag).putShort((short) channels).putInt(rate)
                .putInt(rate * channels * bits / 8).putShort((short) (channels * bits / 8))
                .putShort((short) bits).put("data".getBytes()).putInt(data.length).put(data).array();
    }

    static byte[] pcm(int bytes) {
        byte[] data = new byte[bytes];
        for (int i = 0; i < bytes; i++) {
            // Filling with i*7 cut to a byte keeps the samples from being all zero.
            data[i] = (byte) (i * 7);
        }
        return data;
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> scan(Object arguments) {
        AppHost.Reply reply = host.call(CHANNEL, "scan", arguments);
        // Fails the test with the reply's message whenever the call answers an error code.
        assertNull(reply.message, reply.code);
        return (Map<String, Object>) reply.value;
    }

    MediaChannelHandler handler() {
        // Relies on the PlaybackManager being the first registered plugin.
        return ((PlaybackManager) host.activity.engine.plugins.get(0)).channelHandler;
    }

    /** Holds the executor's thread until the latch is counted down. */
    static CountDownLatch block(ExecutorService executor) {
        CountDownLatch latch = new CountDownLatch(1);
        // The task waits on the latch, so it keeps one executor thread busy until the test counts
        // the latch down.
        executor.execute(() -> {
            try {
                latch.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag instead of swallowing it.
                Thread.currentThread().interrupt();
            }
        });
        return latch;
    }

    void grant() {
        shadowOf(host.activity.getApplication()).grantPermissions("android.permission.READ_MEDIA_AUDIO",
                "android.permission.READ_MEDIA_VIDEO");
    }
}
