package app.media;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import console.AppHost;
import console.MediaStoreProvider;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/** The media folder served as the MediaStore, the app on the host, and the tests' helpers. */
public abstract class MediaTestBase {
    static final String CHANNEL = "rennera_media_scan";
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
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        file.setLastModified(MODIFIED_MS);
        return file;
    }

    /** A mono 16-bit 8 kHz WAV file with dataBytes bytes of samples (16000 bytes a second). */
    static byte[] wav(int dataBytes) {
        ByteBuffer wav = ByteBuffer.allocate(44 + dataBytes).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + dataBytes).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(dataBytes);
        while (wav.hasRemaining()) {
            wav.put((byte) (wav.position() * 7));
        }
        return wav.array();
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> scan(Object arguments) {
        AppHost.Reply reply = host.call(CHANNEL, "scan", arguments);
        assertNull(reply.message, reply.code);
        return (Map<String, Object>) reply.value;
    }

    static Map<String, Object> args(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    MediaChannelHandler handler() {
        return ((PlaybackManager) host.activity.engine.plugins.get(0)).channelHandler;
    }

    /** Holds the executor's thread until the latch is counted down. */
    static CountDownLatch block(ExecutorService executor) {
        CountDownLatch latch = new CountDownLatch(1);
        executor.execute(() -> {
            try {
                latch.await();
            } catch (InterruptedException e) {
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
