// Stand-in for the Flutter accessibility bridge's locale string attribute: locale is the language
// tag.
package io.flutter.view;

public final class LocaleStringAttribute extends StringAttribute {
    public String locale;
}
