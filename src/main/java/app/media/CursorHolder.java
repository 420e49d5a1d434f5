/*
 * Bundles the state of one cursor-backed query: a random UUID key made at construction, the
 * dispatcher that will reply, a closed flag, a cancellation signal and an ordered warning set. The
 * cursor itself is assigned later and released through closeCursor, which leaves the field null.
 */
package app.media;

import android.os.CancellationSignal;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holds an open cursor together with a random key, the excluded roots, the warnings and the
 * cancellation state.
 */
public final class CursorHolder {

    public final String key;
    public final ArrayList excludedRoots;
    public final MainThreadDispatcher dispatcher;
    public final AtomicBoolean closed;
    public final CancellationSignal cancelSignal;
    public final LinkedHashSet warnings;
    public boolean loaded;
    public int position;
    public android.database.Cursor cursor;

    public MainThreadDispatcher currentDispatcher;

    public CursorHolder(MainThreadDispatcher dispatcher, ArrayList excludedRoots) {
        super();
        this.dispatcher = dispatcher;
        this.excludedRoots = excludedRoots;
        this.key = UUID.randomUUID().toString();
        this.closed = new AtomicBoolean(false);
        this.cancelSignal = new CancellationSignal();
        // A LinkedHashSet keeps warnings in the order they were added and ignores duplicates.
        this.warnings = new LinkedHashSet();
        // Starts as the construction dispatcher but stays mutable, while dispatcher is final and
        // keeps the original.
        this.currentDispatcher = dispatcher;
    }

    public final void closeCursor() {
        android.database.Cursor cursor = this.cursor;
        if (cursor != null) {
            cursor.close();
        }
        // Clearing the field makes a second call a no-op instead of closing the same cursor twice.
        this.cursor = null;
    }

}
