// Stand-in for the Flutter accessibility bridge's string attribute: the range [a, b) of a label
// and its type c.
package io.flutter.view;

public class l_2 {
    public int a;
    public int b;
    public Type c;

    public enum Type {
        SPELL_OUT,
        LOCALE
    }
}
