// Small replacement of androidx.core's IconCompat (not served by the registries), written for
// this project from its callers: only the members the app calls.
package androidx.core.graphics.drawable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/** An icon given as a package resource or a bitmap. */
public final class IconCompat {
    public static final int TYPE_BITMAP = 1;
    public static final int TYPE_RESOURCE = 2;

    private final int type;
    private final String resPackage;
    private final int resId;
    private final Bitmap bitmap;

    private IconCompat(int type, String resPackage, int resId, Bitmap bitmap) {
        this.type = type;
        this.resPackage = resPackage;
        this.resId = resId;
        this.bitmap = bitmap;
    }

    public static IconCompat createWithBitmap(Bitmap bitmap) {
        return new IconCompat(TYPE_BITMAP, null, 0, bitmap);
    }

    public static IconCompat createWithResource(Context context, int resId) {
        return new IconCompat(TYPE_RESOURCE, context.getPackageName(), resId, null);
    }

    public int getType() {
        return type;
    }

    public String getResPackage() {
        return resPackage;
    }

    public int getResId() {
        return resId;
    }

    /** The resource from the given package's context, or the bitmap. */
    public Drawable loadDrawable(Context context) {
        if (type == TYPE_BITMAP) return new BitmapDrawable(context.getResources(), bitmap);
        return context.getResources().getDrawable(resId, context.getTheme());
    }
}
