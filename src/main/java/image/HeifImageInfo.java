/*
 * Plain mutable fields with no checks; each is zero until set.
 */
package image;

/**
 * Raw dimensions in; the rotated dimensions and rotation out.
 */
public final class HeifImageInfo {
    public int rawWidth;
    public int rawHeight;
    public int width;
    public int height;
    public int rotation;
}
