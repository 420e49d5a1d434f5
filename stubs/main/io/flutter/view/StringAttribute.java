// Stand-in for the Flutter accessibility bridge's string attribute: the range [start, end) of a
// label and its type.
package io.flutter.view;

public class StringAttribute {
    public int start;
    public int end;
    public Type type;

    public enum Type {
        SPELL_OUT,
        LOCALE
    }
}
