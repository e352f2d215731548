// Stand-in for AndroidX Core's IconCompat: a bitmap icon.
package androidx.core.graphics.drawable;

import android.graphics.Bitmap;

public final class IconCompat {
    public final Bitmap bitmap;

    private IconCompat(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public static IconCompat createWithBitmap(Bitmap bitmap) {
        return new IconCompat(bitmap);
    }
}
