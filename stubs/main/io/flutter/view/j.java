// Stand-in for the Flutter accessibility bridge's locale string attribute: d is the language tag.
package io.flutter.view;

public final class j extends l_2 {
    public String d;
}
