/*
 * Builds a SpannableString from a text with per-range spans and whole-text URL and locale spans.
 * The same slots also carry a cancel flag, a CancellationSignal and a stream reference for cancel
 * and throwIfCancelled, so each method relies on the slots holding its own types.
 */
package app.media;

import android.content.Context;
import android.os.CancellationSignal;
import android.os.OperationCanceledException;
import android.text.SpannableString;
import android.text.style.LocaleSpan;
import android.text.style.TtsSpan;
import android.text.style.URLSpan;

import enums.EnumOrdinals;

import io.flutter.embedding.engine.FlutterJNI;
import io.flutter.view.LocaleStringAttribute;
import io.flutter.view.StringAttribute;

import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Holds four loosely typed slots; each method reads them as the types it needs.
 */
public final class SpannableTask {

  public Serializable text;
  public Object language;
  public Object spans;
  public Object url;

  public SpannableString buildSpannable() {
    // With no text there is nothing to span, so null is returned.
    if (((String) text) == null) {
      return null;
    }
    var spannable = new SpannableString(((String) text));
    if (spans != null) {
      for (var span : ((List<StringAttribute>) spans))
      {
        // Ordinal 0 marks the range to be spoken verbatim by TTS; ordinal 1 tags it with its own
        // locale; any other ordinal adds no span.
        switch (EnumOrdinals.ordinalOf(span.type)) {
        case 0:
          spannable.setSpan(
              new TtsSpan.Builder<>("android.type.verbatim").build(),
              span.start,
              span.end,
              0);
          break;
        case 1:
          var locale = Locale.forLanguageTag(((LocaleStringAttribute) span).locale);
          spannable.setSpan(
              new LocaleSpan(locale),
              span.start,
              span.end,
              0);
          break;
        }
      }
    }

    // Apply the URL span, if provided.
    if (((String) url) != null && !((String) url).isEmpty()) {
      // The URL span covers the whole text, from 0 to its length.
      spannable.setSpan(
        new URLSpan((String) url),
        0,
        ((String) text).length(),
        0);
    }

    // Apply the language span, if provided.
    if (((String) language) != null && !((String) language).isEmpty()) {
      // The whole-text language span is added after the per-range spans, so both can cover the
      // same characters.
      var locale = Locale.forLanguageTag(((String) language));
      spannable.setSpan(
        new LocaleSpan(locale),
        0,
        ((String) text).length(),
        0);
    }

    return spannable;
  }

  /**
   * Sets the flag that throwIfCancelled checks, signals any operation holding the
   * CancellationSignal, then releases the stream.
   */
  public void cancel() {
    ((AtomicBoolean) spans).set(true);
    ((CancellationSignal) language).cancel();
    try {
      // getAndSet(null) lets only one caller obtain and close the stream, even if cancel runs
      // twice; an exception from close is ignored.
      final var stream = ((AtomicReference<InputStream>) url).getAndSet(null);
      if (stream != null) {
        stream.close();
      }
    } catch (Exception e1) {
      // no operation
    }
  }

  public void throwIfCancelled() {
    if (((AtomicBoolean) spans).get()) {
      throw new OperationCanceledException();
    }
  }

  public File getNativeLibFile(Context context) {
    // On Android this maps "flutter" to "libflutter.so"; getDir returns the app-private "lib"
    // directory and creates it if missing.
    String libName = System.mapLibraryName("flutter");
    return new File(context.getDir("lib", Context.MODE_PRIVATE), libName);
  }

  public void log(String format, Object... args) {
    // Locale.US keeps numbers formatted the same on every device; the text is built even when
    // nothing is logged.
    final String message = String.format(Locale.US, format, args);
    // The message reaches FlutterJNI only while the url slot is non-null.
    if (url != null) {
      FlutterJNI.log(message);
    }
  }

}
