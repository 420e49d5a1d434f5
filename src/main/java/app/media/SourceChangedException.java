package app.media;

/**
 * The source of a copy changed or vanished; reported as "source_changed".
 */
public final class SourceChangedException extends Exception {
}
