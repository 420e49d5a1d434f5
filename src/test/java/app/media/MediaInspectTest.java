/*
 * Tests inspectMedia, extractAudio, cancelMediaExtraction and PlaybackManager.convertToWav against
 * WAV files registered with WavDecoder under Robolectric's media shadows, and the error path of
 * MethodCallRunnable. Outputs are read back as raw bytes. header checks the RIFF size field, and
 * fields reads the standard 44-byte WAV header: format tag, channels, sample rate, byte rate,
 * block size, bits per sample and data size.
 */
package app.media;

import static console.AppHost.args;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;
import android.media.MediaFormat;

import console.AppHost;
import console.WavDecoder;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import results.MethodResult;

@RunWith(RobolectricTestRunner.class)
public class MediaInspectTest {
    private static final String CHANNEL = "rennera_platform";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Writes and registers a WAV file: tag 1 for integer PCM, 3 for float. */
    private String wav(String name, int tag, int channels, int rate, int bits, byte[] data)
            throws Exception {
        File wav = new File(folder.getRoot(), name);
        Files.write(wav.toPath(), MediaTestBase.wav(tag, channels, rate, bits, data));
        WavDecoder.register(wav.getPath());
        return wav.getPath();
    }

    @Test
    public void inspectMediaAnswersTheFormatOrMediaError() throws Exception {
        AppHost host = new AppHost(null);
        // 22050 * 4 / 2 = 44100 bytes of 16-bit stereo is 11025 frames, which lasts 0.5 seconds at
        // 22050 Hz.
        String path = wav("a.wav", 1, 2, 22050, 16, MediaTestBase.pcm(22050 * 4 / 2));
        assertEquals(Map.of("codec", "audio/raw", "sampleRate", 22050, "channels", 2,
                "bitsPerSample", 0, "durationSeconds", 0.5),
                host.call(CHANNEL, "inspectMedia", args("path", path)).value);
        String video = folder.getRoot() + "/v.mp4";
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(video),
                MediaFormat.createVideoFormat("video/avc", 2, 2), new byte[1]);
        // A video-only file, a missing file and a missing path argument all give media_error.
        for (Object arguments : new Object[] {args("path", video), args("path", path + "x"), Map.of()}) {
            assertEquals("media_error", host.call(CHANNEL, "inspectMedia", arguments).code);
        }
    }

    @Test
    public void extractAudioWritesA16BitWavAndRefusesItsInput() throws Exception {
        AppHost host = new AppHost(null);
        byte[] data = MediaTestBase.pcm(6000);
        String input = wav("a.wav", 1, 3, 8000, 16, data);
        String output = folder.getRoot() + "/out.wav";
        AppHost.Reply reply = host.call(CHANNEL, "extractAudio", args("input", input, "output", output));
        assertTrue(reply.done);
        assertNull(reply.code);
        assertNull(reply.value);
        // Three channels of 16-bit at 8000 Hz give byte rate 8000 * 3 * 2 = 48000 and block size
        // 6, and the data size stays 6000.
        assertEquals(List.of(1, 3, 8000, 8000 * 3 * 2, 6, 16, 6000), fields(header(output)));
        // The samples follow the 44-byte header and match the input exactly, because the input was
        // already 16-bit.
        assertArrayEquals(data, Arrays.copyOfRange(header(output).array(), 44, 6044));

        // The output path reaches the input file through "..". It is still recognised as the
        // input, so extraction fails and the input keeps its 6044 bytes: 44 of header plus 6000 of
        // data.
        String same = folder.getRoot() + "/../" + folder.getRoot().getName() + "/a.wav";
        reply = host.call(CHANNEL, "extractAudio", args("input", input, "output", same));
        assertEquals("media_error", reply.code);
        assertEquals(6044, new File(input).length());
    }

    @Test
    public void floatSamplesAreClampedTo16Bit() throws Exception {
        ByteBuffer floats = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
        // Each float is scaled by 32767, truncated and clamped. So 0.5 gives 16383, -0.5 gives
        // -16383, 1.5 and 1.0 give 32767, and -2 gives -32767, not -32768.
        floats.putFloat(0.5f).putFloat(-0.5f).putFloat(1.5f).putFloat(-2f).putFloat(1f).putFloat(0);
        String input = wav("f.wav", 3, 1, 48000, 32, floats.array());
        String output = folder.getRoot() + "/out.wav";
        PlaybackManager.convertToWav(input, output, new AtomicBoolean());
        ByteBuffer header = header(output);
        // Mono 16-bit at 48000 Hz gives byte rate 96000 and block size 2, and six samples make 12
        // data bytes.
        assertEquals(List.of(1, 1, 48000, 96000, 2, 16, 12), fields(header));
        header.position(44);
        short[] samples = new short[6];
        header.asShortBuffer().get(samples);
        assertArrayEquals(new short[] {16383, -16383, 32767, -32767, 32767, 0}, samples);
    }

    @Test
    public void cancelStopsTheLatestExtractionAndLeavesNoOutput() throws Exception {
        AppHost host = new AppHost(null);
        String input = wav("a.wav", 1, 1, 8000, 16, MediaTestBase.pcm(1000));
        PlaybackManager manager = (PlaybackManager) host.activity.engine.plugins.get(0);
        // Blocking the manager's executor queues both extractions, so the cancel arrives before
        // either runs; only the latest one is cancelled, while the first still writes 1.wav.
        CountDownLatch hold = MediaTestBase.block(manager.executor);
        AppHost.Reply first = host.send(CHANNEL, "extractAudio",
                args("input", input, "output", folder.getRoot() + "/1.wav"));
        AppHost.Reply latest = host.send(CHANNEL, "extractAudio",
                args("input", input, "output", folder.getRoot() + "/2.wav"));
        host.call(CHANNEL, "cancelMediaExtraction", null);
        hold.countDown();
        host.settle(latest);
        assertNull(first.code);
        assertTrue(new File(folder.getRoot(), "1.wav").exists());
        assertEquals("media_error", latest.code);
        assertFalse(new File(folder.getRoot(), "2.wav").exists());
    }

    /** The decoder reports a new output format after its first data buffer. */
    @Implements(MediaCodec.class)
    public static class ChangingCodec extends ShadowMediaCodec {
        /**
         * Set after the first data buffer, so the format change is injected only once.
         */
        private boolean changed;

        @Implementation
        @Override
        protected int native_dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
            int index = super.native_dequeueOutputBuffer(info, timeoutUs);
            if (index >= 0 && !changed) {
                changed = true;
                // Setting the shadow's pendingOutputFormat to 44100 Hz mono makes the codec report
                // a new output format after data has already been returned.
                ReflectionHelpers.setField(ShadowMediaCodec.class, this, "pendingOutputFormat",
                        MediaFormat.createAudioFormat("audio/raw", 44100, 1));
            }
            return index;
        }
    }

    @Test
    @Config(shadows = ChangingCodec.class)
    public void formatChangeAfterDataFailsWithoutOutput() throws Exception {
        String output = folder.getRoot() + "/out.wav";
        String input = wav("a.wav", 1, 1, 8000, 16, MediaTestBase.pcm(20000));
        // A format change after data makes convertToWav throw IllegalStateException and leave no
        // output file.
        assertThrows(IllegalStateException.class,
                () -> PlaybackManager.convertToWav(input, output, new AtomicBoolean()));
        assertFalse(new File(output).exists());
    }

    @Test
    public void defaultKindHandsTheErrorToTheWrappedReply() {
        AppHost.Reply reply = new AppHost.Reply();
        // Kind 1 takes the default branch, passing the code and message to the wrapped reply as an
        // error.
        new MethodCallRunnable(new MethodResult(reply), "media_error", "gone", null, 1).run();
        assertEquals("media_error", reply.code);
        assertEquals("gone", reply.message);
    }

    private static ByteBuffer header(String path) throws Exception {
        ByteBuffer file = ByteBuffer.wrap(Files.readAllBytes(new File(path).toPath()))
                .order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size at offset 4 must equal the file length minus 8, the bytes of the RIFF id
        // and the size field itself.
        assertEquals(file.limit() - 8, file.getInt(4));
        return file;
    }

    private static List<Integer> fields(ByteBuffer h) {
        return List.of((int) h.getShort(20), (int) h.getShort(22), h.getInt(24), h.getInt(28),
                (int) h.getShort(32), (int) h.getShort(34), h.getInt(40));
    }
}
