// Stand-in for the device's MediaStore (the authority "media"), which Robolectric does not serve.
// It serves the files under one folder, audio or video by their extension, as
// content://media/external/(audio|video)/media/<id>, the id given to a file when first listed.
// Rows come from the files themselves: size, date_modified and date_added (the file's time, in
// seconds), duration (in ms, read from a WAV header; 0 for other files), relative_path and _data;
// is_pending and is_trashed are always 0. Selections of "<column> <op> <number>" terms joined by
// AND and sort orders of "<column> [DESC]" terms are applied.
package console;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.robolectric.Robolectric;

public final class MediaStoreProvider extends ContentProvider {
    private static final List<String> COLUMNS = Arrays.asList("_id", "_display_name", "_size", "date_modified",
            "date_added", "duration", "relative_path", "_data", "mime_type", "is_pending", "is_trashed");
    private final Map<String, Long> ids = new HashMap<>();
    private File folder;

    /** Registers a provider for the authority "media" serving the files under folder. */
    public static MediaStoreProvider register(File folder) throws IOException {
        ProviderInfo info = new ProviderInfo();
        info.authority = "media";
        MediaStoreProvider provider = Robolectric.buildContentProvider(MediaStoreProvider.class).create(info).get();
        provider.folder = folder.getCanonicalFile();
        return provider;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<Object[]> rows = rows(uri);
        // The selection is read only as literal "<column> <op> <number>" terms, and selectionArgs
        // is ignored, so a "?" placeholder fails at Long.parseLong; the device's MediaStore binds
        // selectionArgs to "?" and accepts general SQL expressions.
        rows.removeIf(row -> !matches(row, selection));
        Comparator<Object[]> order = (a, b) -> 0;
        for (String term : sortOrder == null ? new String[0] : sortOrder.split(",")) {
            String[] parts = term.trim().split("\\s+");
            int column = column(parts[0]);
            Comparator<Object[]> by = Comparator.comparing(row -> (Comparable) row[column]);
            order = order.thenComparing(parts.length > 1 && parts[1].equalsIgnoreCase("DESC") ? by.reversed() : by);
        }
        rows.sort(order);
        String[] names = projection == null ? COLUMNS.toArray(new String[0]) : projection;
        MatrixCursor cursor = new MatrixCursor(names);
        for (Object[] row : rows) {
            Object[] values = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                values[i] = row[column(names[i])];
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        List<Object[]> rows = rows(uri);
        return rows.size() == 1 ? (String) rows.get(0)[8] : null;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        List<Object[]> rows = rows(uri);
        // Only mode "r" is served here, whereas the device's MediaStore also opens items for
        // writing where the app may change them.
        if (rows.size() != 1 || !mode.equals("r")) {
            throw new FileNotFoundException(uri.toString());
        }
        File file = new File((String) rows.get(0)[7]);
        return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY),
                0, AssetFileDescriptor.UNKNOWN_LENGTH);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserts, deletes and updates always throw here, unlike the device's MediaStore, which
        // performs them for items the caller may change.
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    /** The rows of a collection URI, or the one row of an item URI. */
    private synchronized List<Object[]> rows(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() < 3 || !segments.get(0).equals("external") || !segments.get(2).equals("media")
                || !segments.get(1).matches("audio|video")) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        List<Path> files;
        try (Stream<Path> walk = Files.walk(folder.toPath())) {
            files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        List<Object[]> rows = new ArrayList<>();
        for (Path path : files) {
            File file = path.toFile();
            String name = file.getName();
            String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (type == null || !type.startsWith(segments.get(1) + "/")) {
                continue;
            }
            // Ids run 1, 2, 3 in the order files are first listed and last only as long as this
            // provider object, whereas the device's MediaStore keeps its ids in a database.
            long id = ids.computeIfAbsent(file.getPath(), key -> ids.size() + 1L);
            if (segments.size() == 4 && id != ContentUris.parseId(uri)) {
                continue;
            }
            String dir = folder.toPath().relativize(path.getParent()).toString();
            // date_added repeats the file's modification time here, whereas the device's
            // MediaStore records when the item entered its database.
            long seconds = file.lastModified() / 1000;
            rows.add(new Object[]{id, name, file.length(), seconds, seconds,
                    extension.equals("wav") ? wavDuration(file) : 0L,
                    dir.isEmpty() ? "" : dir + "/", file.getPath(), type, 0L, 0L});
        }
        return rows;
    }

    private static boolean matches(Object[] row, String selection) {
        if (selection == null) {
            return true;
        }
        for (String term : selection.split(" AND ")) {
            String[] parts = term.trim().split("\\s+");
            int compared = Long.compare((Long) row[column(parts[0])], Long.parseLong(parts[2]));
            boolean holds;
            switch (parts[1]) {
                case "=":
                    holds = compared == 0;
                    break;
                case ">":
                    holds = compared > 0;
                    break;
                case "<":
                    holds = compared < 0;
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported selection: " + term);
            }
            if (!holds) {
                return false;
            }
        }
        return true;
    }

    private static int column(String name) {
        int index = COLUMNS.indexOf(name);
        if (index < 0) {
            throw new IllegalArgumentException("Invalid column " + name);
        }
        return index;
    }

    /** The data chunk's length over the format chunk's byte rate, in ms; 0 when not a WAV file. */
    private static long wavDuration(File file) {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] id = new byte[4];
            in.readFully(id);
            if (!new String(id, "US-ASCII").equals("RIFF")) {
                return 0L;
            }
            long byteRate = 0L;
            for (long at = 12L; at + 8L <= in.length(); ) {
                in.seek(at);
                in.readFully(id);
                long size = Integer.reverseBytes(in.readInt()) & 0xffffffffL;
                String chunk = new String(id, "US-ASCII");
                if (chunk.equals("fmt ")) {
                    in.seek(at + 16L);
                    byteRate = Integer.reverseBytes(in.readInt());
                } else if (chunk.equals("data") && byteRate > 0L) {
                    return size * 1000L / byteRate;
                }
                at += 8L + size + (size & 1L);
            }
        } catch (IOException e) {
            // not a readable WAV file
        }
        return 0L;
    }
}
