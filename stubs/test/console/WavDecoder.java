// Stand-in for the device's media extractor and decoders, which Robolectric (the Android host)
// lacks: it reads a WAV file's header and registers the file's samples with Robolectric's
// MediaExtractor as one "audio/raw" track, and registers a decoder for that mime with Robolectric's
// MediaCodec that passes the PCM through.
package console;

import android.media.AudioFormat;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

public final class WavDecoder {
    private WavDecoder() {
    }

    /** Registers the WAV file at path under that path, as the extractor's data source. */
    public static void register(String path) throws IOException {
        ByteBuffer file = ByteBuffer.wrap(Files.readAllBytes(Paths.get(path)))
                .order(ByteOrder.LITTLE_ENDIAN);
        if (file.remaining() < 12 || !chunk(file, 0).equals("RIFF") || !chunk(file, 8).equals("WAVE")) {
            throw new IOException("not a WAV file: " + path);
        }
        MediaFormat format = null;
        int frameBytes = 0;
        // Chunks: a 4-letter id, a 32-bit size, then the body, padded to an even length.
        for (int at = 12, size; at + 8 <= file.limit(); at += 8 + size + (size & 1)) {
            size = Math.min(file.getInt(at + 4), file.limit() - at - 8);
            if (chunk(file, at).equals("fmt ")) {
                int tag = file.getShort(at + 8);
                int channels = file.getShort(at + 10);
                int bits = file.getShort(at + 22);
                format = MediaFormat.createAudioFormat("audio/raw", file.getInt(at + 12), channels);
                format.setInteger(MediaFormat.KEY_PCM_ENCODING, tag == 3 ? AudioFormat.ENCODING_PCM_FLOAT
                        : bits == 8 ? AudioFormat.ENCODING_PCM_8BIT
                        : bits == 24 ? AudioFormat.ENCODING_PCM_24BIT_PACKED
                        : bits == 32 ? AudioFormat.ENCODING_PCM_32BIT : AudioFormat.ENCODING_PCM_16BIT);
                frameBytes = channels * bits / 8;
            } else if (chunk(file, at).equals("data") && format != null) {
                byte[] pcm = new byte[size];
                file.position(at + 8);
                file.get(pcm);
                format.setLong(MediaFormat.KEY_DURATION,
                        size / frameBytes * 1_000_000L / format.getInteger(MediaFormat.KEY_SAMPLE_RATE));
                ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, pcm);
                ShadowMediaCodec.addDecoder("audio/raw",
                        new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
                return;
            }
        }
        throw new IOException("no PCM data in " + path);
    }

    private static String chunk(ByteBuffer file, int at) {
        return new String(file.array(), at, 4, StandardCharsets.US_ASCII);
    }
}
