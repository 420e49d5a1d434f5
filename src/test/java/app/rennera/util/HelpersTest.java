/*
 * Unit tests for the static helpers in AndroidUtils and for the small error, result and reflection
 * utilities. They cover bitmap orientation, HEIF rotation, byte-prefix matching, version parsing,
 * JSON conversion, clamping and index checks, suppressed exceptions, reflection guards and
 * primitive boxing. The static helpers at the top build inputs, and each area has one test for the
 * main case and one for the edges. Native graphics mode gives real bitmaps whose pixels can be
 * read back.
 */
package app.rennera.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import app.media.MethodCallRunnable;

import console.AppHost;

import errors.Errors;

import image.HeifImageInfo;

import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kotlin.jvm.internal.ClassReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import results.MethodResult;

import version.SemanticVersion;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HelpersTest {
    /** Where the red top-left pixel of a 2x3 bitmap ends up. */
    static String exif(int orientation) {
        Bitmap bitmap = Bitmap.createBitmap(2, 3, Bitmap.Config.ARGB_8888);
        bitmap.setPixel(0, 0, 0xffff0000);
        Bitmap result = AndroidUtils.applyExifOrientation(bitmap, orientation);
        // Scans row by row for the first non-zero pixel, which is the red one, since the other
        // pixels of a new bitmap are zero.
        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 2; x++) {
                if (result.getPixel(x, y) != 0) {
                    // The prefix shows what the call returned: "same" for the input bitmap itself,
                    // "new" for a new bitmap with the input recycled, "kept" for a new bitmap with
                    // the input left alive.
                    return (result == bitmap ? "same " : bitmap.isRecycled() ? "new " : "kept ") + x + "," + y;
                }
            }
        }
        // Reached only if the red pixel was lost entirely.
        return null;
    }

    static HeifImageInfo heif(String path, MediaFormat... tracks) throws IOException {
        for (MediaFormat track : tracks) {
            // Registers each format, in the order given, as a track of the fake extractor for this
            // path.
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), track, new byte[0]);
        }
        HeifImageInfo info = new HeifImageInfo();
        // The raw size, 4000x3000, is the input that the rotation may swap.
        info.rawWidth = 4000;
        info.rawHeight = 3000;
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(path);
        AndroidUtils.readHeifRotation(info, extractor);
        return info;
    }

    static MediaFormat format(String mime, Integer rotation) {
        MediaFormat format = new MediaFormat();
        format.setString("mime", mime);
        if (rotation != null) {
            format.setInteger("rotation-degrees", rotation);
        }
        return format;
    }

    @SuppressWarnings("unchecked")
    static <T extends Throwable> Boolean sneak(Throwable thrown) throws T {
        throw (T) thrown;
    }

    @Test
    public void imageHelpersMirrorRotateAndMatchPrefixes() throws IOException {
        // On the 2x3 bitmap, orientation 2 mirrors left-right and moves the red pixel to 1,0;
        // orientation 4 mirrors top-bottom and moves it to 0,2.
        assertEquals("new 1,0", exif(2));
        assertEquals("new 0,2", exif(4));
        // The audio track is skipped and the first image track's 90 is used, not the later 180. A
        // quarter turn swaps 4000x3000 to 3000x4000.
        HeifImageInfo info = heif("rotated", format("audio/mp4a-latm", 0), format("image/heic", 90), format("image/heic", 180));
        assertEquals(3000, info.width);
        assertEquals(4000, info.height);
        assertEquals(90, info.rotation);
        // A two-byte prefix of a three-byte array matches.
        assertTrue(AndroidUtils.bytesStartWith(new byte[] {1, 2, 3}, new byte[] {1, 2}));
    }

    @Test
    public void exifOnlyMirrorsKnownOrientations() {
        // Orientation 3 and the out-of-range 9 both return the input bitmap untouched. Orientation
        // 5 moves the pixel like 4, and 7 like 2.
        assertEquals("same 0,0", exif(3));
        assertEquals("new 0,2", exif(5));
        assertEquals("new 1,0", exif(7));
        assertEquals("same 0,0", exif(9));
        // A null bitmap passes through as null.
        assertNull(AndroidUtils.applyExifOrientation(null, 2));
    }

    @Test
    public void heifWithoutRotationOrImageTrackAndPrefixEdges() throws IOException {
        // An image track without a rotation key keeps the raw size and rotation 0.
        HeifImageInfo info = heif("upright", format("image/heic", null));
        assertEquals(4000, info.width);
        assertEquals(3000, info.height);
        assertEquals(0, info.rotation);
        // With no image track nothing is written, so width, height and rotation all stay 0.
        info = heif("audio", format("audio/mp4a-latm", 90));
        assertEquals(0, info.width + info.height + info.rotation);
        // An empty prefix matches; a longer, differing or null prefix does not.
        assertTrue(AndroidUtils.bytesStartWith(new byte[] {1}, new byte[0]));
        assertFalse(AndroidUtils.bytesStartWith(new byte[] {1}, new byte[] {1, 2}));
        assertFalse(AndroidUtils.bytesStartWith(new byte[] {1, 2}, new byte[] {2}));
        assertFalse(AndroidUtils.bytesStartWith(new byte[] {1}, null));
    }

    @Test
    public void valueHelpersParseWrapTruncateAndClamp() {
        SemanticVersion version = AndroidUtils.parseVersion("1.22.3-beta.1");
        // Everything after the hyphen is kept whole as the suffix.
        assertEquals(Arrays.asList(1, 22, 3, "beta.1"), Arrays.asList(version.major, version.minor, version.patch, version.suffix));
        Map<String, Object> map = new TreeMap<>();
        map.put("list", List.of(1, "x", new int[] {2}));
        map.put("none", null);
        map.put("builder", new StringBuilder("sb"));
        // The TreeMap fixes the key order. The StringBuilder becomes a string, the int array a
        // nested JSON array, and the null stays null.
        assertEquals("{\"builder\":\"sb\",\"list\":[1,\"x\",[2]],\"none\":null}", AndroidUtils.toJsonValue(map).toString());
        // A 130-character title is cut to 127.
        assertEquals(127, AndroidUtils.truncateTitle("x".repeat(130)).length());
        assertEquals(6, AndroidUtils.coerceIn(9, 1, 6));
        // fromIndex 1 and toIndex 3 within size 3 pass, because the end bound is exclusive.
        AndroidUtils.checkFromToIndex(1, 3, 3);
        // The ints are widened one by one into a long array.
        assertArrayEquals(new long[] {1, -2}, AndroidUtils.toLongArray(new int[] {1, -2}));
    }

    @Test
    public void valueHelperEdges() {
        // Without a suffix the field is the empty string, not null.
        assertEquals("", AndroidUtils.parseVersion("1.2.3").suffix);
        // Fewer than three parts or blank input gives null, but a part too large for an int throws
        // NumberFormatException instead.
        assertNull(AndroidUtils.parseVersion("1.2"));
        assertNull(AndroidUtils.parseVersion(" "));
        assertThrows(NumberFormatException.class, () -> AndroidUtils.parseVersion("9999999999.0.0"));
        // A non-string map key, or an object type it does not convert, makes the whole result
        // null.
        assertNull(AndroidUtils.toJsonValue(Map.of(1, 2)));
        assertNull(AndroidUtils.toJsonValue(new HeifImageInfo()));
        assertEquals("short", AndroidUtils.truncateTitle("short"));
        assertEquals(1, AndroidUtils.coerceIn(0, 1, 6));
        assertEquals(3, AndroidUtils.coerceIn(3, 1, 6));
        // Reversed bounds are an error rather than being clamped.
        assertEquals("Cannot coerce value to an empty range: maximum 1 is less than minimum 6.",
                assertThrows(IllegalArgumentException.class, () -> AndroidUtils.coerceIn(3, 6, 1)).getMessage());
        // The empty range 2 to 2 is valid.
        AndroidUtils.checkFromToIndex(2, 2, 3);
        assertEquals("fromIndex: -1, toIndex: 2, size: 3", assertThrows(IndexOutOfBoundsException.class,
                () -> AndroidUtils.checkFromToIndex(-1, 2, 3)).getMessage());
        assertEquals("fromIndex: 2 > toIndex: 1", assertThrows(IllegalArgumentException.class,
                () -> AndroidUtils.checkFromToIndex(2, 1, 3)).getMessage());
        // A long array comes back as the same instance, and anything that is not an array gives
        // null.
        long[] longs = {5};
        assertSame(longs, AndroidUtils.toLongArray(longs));
        assertNull(AndroidUtils.toLongArray("5"));
    }

    @Test
    public void exceptionAndReflectionHelpers() throws Exception {
        IOException cause = new IOException("read");
        IOException closeError = new IOException("close");
        Closeable failing = () -> {
            throw closeError;
        };
        // With a primary cause, the close error is added to it as suppressed and nothing is
        // thrown.
        AndroidUtils.closeWithSuppressed(failing, cause);
        assertArrayEquals(new Throwable[] {closeError}, cause.getSuppressed());
        assertTrue(AndroidUtils.guardReflection("present", () -> true));
        // ClassNotFoundException thrown by the action turns into false.
        assertFalse(AndroidUtils.guardReflection("missing", () -> sneak(new ClassNotFoundException())));
        // The primitive int reference maps to Integer.
        assertSame(Integer.class, AndroidUtils.boxedClass(new ClassReference(int.class)));
        // String.length() returns int, which matches the primitive int reference.
        assertTrue(AndroidUtils.returnTypeMatches(String.class.getMethod("length"), new ClassReference(int.class)));
        AppHost.Reply reply = new AppHost.Reply();
        // Running the runnable sends an error with this code and message to the wrapped reply.
        new MethodCallRunnable(new MethodResult(reply), "media_error", "failed", "details", 1).run();
        assertEquals("-> error media_error failed", reply.toString());
        assertEquals("index: 5, size: 3", assertThrows(IndexOutOfBoundsException.class,
                () -> Errors.throwIndexOutOfBoundsWithDetails("index: ", 5, ", size: ", 3)).getMessage());
    }

    @Test
    public void exceptionAndReflectionEdges() throws Exception {
        Throwable error = new IllegalStateException();
        // Adding an exception to itself is skipped, so only the IOException is recorded.
        AndroidUtils.addSuppressed(error, error);
        AndroidUtils.addSuppressed(error, new IOException());
        assertEquals(1, error.getSuppressed().length);
        IOException closeError = new IOException("close");
        // With no primary cause, the close error itself is thrown.
        assertSame(closeError, assertThrows(IOException.class, () -> AndroidUtils.closeWithSuppressed(() -> {
            throw closeError;
        }, null)));
        // A null closeable is ignored.
        AndroidUtils.closeWithSuppressed(null, null);
        // false from the action passes through and NoSuchMethodException also gives false, but
        // NoSuchFieldException propagates.
        assertFalse(AndroidUtils.guardReflection("absent", () -> false));
        assertFalse(AndroidUtils.guardReflection("no method", () -> sneak(new NoSuchMethodException())));
        assertThrows(NoSuchFieldException.class, () -> AndroidUtils.guardReflection("field", () -> sneak(new NoSuchFieldException())));
        RuntimeException runtime = new IllegalStateException();
        // An InvocationTargetException is unwrapped: an unchecked cause is rethrown as it is, and
        // a checked cause is wrapped in a RuntimeException.
        assertSame(runtime, assertThrows(IllegalStateException.class,
                () -> AndroidUtils.handleReflectionFailure("m", new InvocationTargetException(runtime))));
        IOException checked = new IOException();
        assertSame(checked, assertThrows(RuntimeException.class,
                () -> AndroidUtils.handleReflectionFailure("m", new InvocationTargetException(checked))).getCause());
        // Any other failure, such as NoSuchMethodException, returns without throwing.
        AndroidUtils.handleReflectionFailure("m", new NoSuchMethodException());
        List<Class<?>> boxed = new ArrayList<>();
        // Every primitive, void included, maps to its wrapper class, while a reference type comes
        // back unchanged.
        for (Class<?> type : List.of(boolean.class, byte.class, char.class, short.class, long.class, float.class,
                double.class, void.class, String.class)) {
            boxed.add(AndroidUtils.boxedClass(new ClassReference(type)));
        }
        assertEquals(List.of(Boolean.class, Byte.class, Character.class, Short.class, Long.class, Float.class,
                Double.class, Void.class, String.class), boxed);
        // The boxed Integer does not match the primitive int return type.
        assertFalse(AndroidUtils.returnTypeMatches(String.class.getMethod("length"), new ClassReference(Integer.class)));
        assertThrows(NoSuchFieldException.class, () -> Errors.throwNoSuchField("no field ", "x"));
    }
}
