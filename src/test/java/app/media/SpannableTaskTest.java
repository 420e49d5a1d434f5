/*
 * Checks how SpannableTask turns its text, language, URL and attribute list into Android spans,
 * and checks its logging and native library path. The spans helper renders each span as its detail
 * and start-end range, so a whole result can be compared as one string.
 */
package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.LocaleSpan;
import android.text.style.TtsSpan;
import android.text.style.URLSpan;

import io.flutter.view.LocaleStringAttribute;
import io.flutter.view.StringAttribute;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SpannableTaskTest {
    static String spans(SpannableString text) {
        List<String> found = new ArrayList<>();
        for (Object span : text.getSpans(0, text.length(), Object.class)) {
            // Any span other than LocaleSpan or URLSpan is cast to TtsSpan, so an unexpected span
            // type fails with ClassCastException.
            String detail = span instanceof LocaleSpan ? ((LocaleSpan) span).getLocale().toLanguageTag()
                    : span instanceof URLSpan ? ((URLSpan) span).getURL() : ((TtsSpan) span).getType();
            found.add(detail + " " + text.getSpanStart(span) + "-" + text.getSpanEnd(span));
        }
        return String.join(", ", found);
    }

    @Test
    public void buildsSpellOutLocaleUrlAndLanguageSpans() {
        SpannableTask task = new SpannableTask();
        task.text = "hello world";
        task.language = "fr";
        task.url = "https://example.com";
        StringAttribute spellOut = new StringAttribute();
        // start keeps its default, so this spell-out attribute covers 0-5, "hello".
        spellOut.end = 5;
        spellOut.type = StringAttribute.Type.SPELL_OUT;
        LocaleStringAttribute locale = new LocaleStringAttribute();
        locale.start = 6;
        locale.end = 11;
        locale.type = StringAttribute.Type.LOCALE;
        locale.locale = "de-CH";
        task.spans = List.of(spellOut, locale);
        // The spell-out attribute becomes a verbatim TtsSpan and the locale attribute a LocaleSpan
        // over "world". The URL and the language each span all 11 characters.
        assertEquals("android.type.verbatim 0-5, de-CH 6-11, https://example.com 0-11, fr 0-11",
                spans(task.buildSpannable()));
    }

    @Test
    public void emptyOrMissingSlotsLogAndLibraryFile() {
        SpannableTask task = new SpannableTask();
        // With no text there is nothing to build, so the result is null.
        assertNull(task.buildSpannable());
        task.text = "plain";
        task.url = "";
        task.language = "";
        // Empty URL and language strings add no spans at all.
        assertEquals("", spans(task.buildSpannable()));
        task.url = null;
        // While url is null nothing is logged under the "flutter" tag. Once url is set, the
        // message is logged with its arguments applied, 2.5f printing as "2.5".
        task.log("%d items", 1000);
        assertTrue(ShadowLog.getLogsForTag("flutter").isEmpty());
        task.url = "https://example.com";
        task.log("%.1f of %d items", 2.5f, 1000);
        assertEquals("2.5 of 1000 items", ShadowLog.getLogsForTag("flutter").get(0).msg);
        Context context = RuntimeEnvironment.getApplication();
        // The expected file is the private "lib" directory joined with the platform's library file
        // name for "flutter".
        assertEquals(new File(context.getDir("lib", Context.MODE_PRIVATE), System.mapLibraryName("flutter")),
                task.getNativeLibFile(context));
    }
}
