/*
 * Converts CarApp model trees into JSON by recursing through their public getters, and keeps the
 * side tables that a later request needs in order to act on that JSON. Each click delegate is
 * stored under an integer handle that handle(id) looks up. Each icon is rasterised to a PNG and
 * stored under a short content hash that iconPng(hash) returns. These tables are access-ordered
 * maps that drop their least recently used entry once over size, so an id or hash from an old
 * render can resolve to null. Map access happens under the instance lock, while drawables are
 * loaded and drawn outside it.
 */
package com.weldetec.phone.waze;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import androidx.car.app.model.Action;
import androidx.car.app.model.CarColor;
import androidx.car.app.model.CarIcon;
import androidx.car.app.model.CarText;
import androidx.car.app.model.OnClickDelegate;
import androidx.core.graphics.drawable.IconCompat;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serialises CarApp model objects into JSON by walking their getters reflectively.
 *
 * <p>A {@link androidx.car.app.model.OnClickDelegate} cannot be serialised. Each one is parked in a
 * handle table and written as {@code {"@click":<handle>}}, which {@link #handle} resolves later. Car
 * icons are rasterised to tinted PNGs and written as a content hash, which {@link #iconPng} resolves.
 */
final class TemplateJson {

    /**
     * Below this nesting depth, collections included, a CarApp object is expanded; deeper ones are
     * written as toString(), which bounds the recursion.
     */
    private static final int MAX_DEPTH = 12;
    /** Height of a rendered icon, and its size when the drawable has no intrinsic size. */
    private static final int ICON_PX = 96;
    /** Cap on how much wider than tall a rendered icon PNG may be. */
    private static final int MAX_ASPECT = 5;

    private final Context context;
    /** Handle ids start at a random value. */
    private final AtomicInteger nextId = new AtomicInteger(new SecureRandom().nextInt(1 << 30) + 1);
    /** LRU-bounded so a long session cannot grow without limit. */
    private final Map<Integer, Object> handles = lru(5000);
    /** Rendered icon PNGs by content hash, LRU-bounded. */
    private final Map<String, byte[]> pngByHash = lru(2000);
    /** Fast key (resource package+id+tint) -> content hash, so a rebuilt resource icon resolves from a
     *  small map without rasterising it again. */
    private final Map<String, String> hashByKey = lru(2000);

    /**
     * Access order (the constructor's true) makes both get and put refresh an entry, and
     * removeEldestEntry drops the least recently used one once size passes max. The maps are not
     * synchronised themselves, so this class touches them only under its own lock.
     */
    private static <K, V> Map<K, V> lru(int max) {
        return new LinkedHashMap<K, V>(256, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                return size() > max;
            }
        };
    }

    /** App context, used to load icon drawables. */
    TemplateJson(Context context) {
        this.context = context;
    }

    /** Converts a CarApp model object (or a plain value or collection) into JSON. */
    Object toJson(Object node) throws Exception {
        return toJson(node, 0);
    }

    /** Resolve a {@code @click} handle to the object it was issued for. */
    synchronized Object handle(int id) {
        return handles.get(id);
    }

    /**
     * Ids start somewhere between 1 and 2^30 and rise by one per call. Every delegate gets a fresh
     * id even if it was seen before, so repeated renders keep adding entries until the LRU bound
     * evicts old ones.
     */
    private synchronized int put(Object value) {
        int id = nextId.getAndIncrement();
        handles.put(id, value);
        return id;
    }

    private Object toJson(Object node, int depth) throws Exception {
        if (node == null) return JSONObject.NULL;
        if (node instanceof Boolean || node instanceof Number || node instanceof String) return node;
        // Enums are written as their toString() text.
        if (node instanceof CharSequence || node instanceof Enum) return node.toString();
        if (node instanceof CarText) {
            return ((CarText) node).toCharSequence().toString();
        }
        if (node instanceof CarIcon) {
            JSONObject o = new JSONObject();
            o.put("iconType", ((CarIcon) node).getType());
            // The PNG itself is fetched separately; here is just the content hash to fetch it by.
            String hash = iconHash((CarIcon) node);
            if (hash != null) o.put("@icon", hash);
            return o;
        }
        if (node instanceof OnClickDelegate) {
            return new JSONObject().put("@click", put(node));
        }
        if (node instanceof Collection) {
            JSONArray arr = new JSONArray();
            for (Object e : (Collection<?>) node) arr.put(toJson(e, depth + 1));
            return arr;
        }
        // Only CarApp model classes are expanded by reflection; any other object that turns up as
        // a getter value becomes plain text.
        if (!node.getClass().getName().startsWith("androidx.car.app") || depth > MAX_DEPTH) {
            return node.toString();
        }
        JSONObject o = new JSONObject();
        o.put("@type", node.getClass().getSimpleName());
        for (Method m : getters(node.getClass())) {
            Object value;
            // A getter that throws is skipped instead of failing the whole tree; invoke wraps the
            // getter's own exception, so catching Exception covers it.
            try {
                value = m.invoke(node);
            } catch (Exception ignored) {
                continue;
            }
            if (value == null) continue;
            // Nulls and empty collections are left out, so a missing key and an empty list read
            // the same to the JSON consumer.
            if (value instanceof Collection && ((Collection<?>) value).isEmpty()) continue;
            o.put(propertyName(m), toJson(value, depth + 1));
        }
        // Standard actions carry no OnClickDelegate; BACK and PAN get a named {@code @click} instead.
        if (node instanceof Action && !o.has("onClickDelegate")) {
            // This runs after the getter loop, so a real onClickDelegate key takes precedence;
            // standard types other than BACK and PAN get no @click.
            int type = ((Action) node).getType();
            if (type == Action.TYPE_BACK) o.put("@click", "back");
            else if (type == Action.TYPE_PAN) o.put("@click", "pan");
        }
        return o;
    }

    /** Reflective getters, memoised per class: many instances share one class, so re-listing and
     *  sorting its methods for every element on every render is pure waste. */
    private final Map<Class<?>, List<Method>> getterCache = new HashMap<>();

    /**
     * Keeps public, non-static, no-argument getX or isX methods that return a value, excluding
     * those declared by Object such as getClass. The list is cached per class under the instance
     * lock, so only the first call for a class pays for reflection and sorting.
     */
    private synchronized List<Method> getters(Class<?> cls) {
        List<Method> methods = getterCache.get(cls);
        if (methods != null) return methods;
        methods = new ArrayList<>();
        for (Method m : cls.getMethods()) {
            if (m.getParameterTypes().length != 0 || Modifier.isStatic(m.getModifiers())) continue;
            if (m.getDeclaringClass() == Object.class || m.getReturnType() == void.class) continue;
            String name = m.getName();
            if ((name.startsWith("get") && name.length() > 3)
                    || (name.startsWith("is") && name.length() > 2)) {
                methods.add(m);
            }
        }
        // Deterministic order keeps the output stable.
        methods.sort(Comparator.comparing(Method::getName));
        getterCache.put(cls, methods);
        return methods;
    }

    /**
     * Strips the is or get prefix and lowercases the next letter: getOnClickDelegate becomes
     * onClickDelegate, isEnabled becomes enabled.
     */
    private static String propertyName(Method m) {
        String name = m.getName();
        String base = name.substring(name.startsWith("is") ? 2 : 3);
        return Character.toLowerCase(base.charAt(0)) + base.substring(1);
    }

    /** The PNG an {@code @icon} hash refers to, or {@code null} if it is unknown or was evicted. */
    synchronized byte[] iconPng(String hash) {
        return pngByHash.get(hash);
    }

    /** Content hash of a CarIcon, registering the PNG the first time that content is seen. */
    private String iconHash(CarIcon icon) {
        // Returns null when the icon has no IconCompat or cannot be rendered; toJson then writes
        // only iconType.
        IconCompat ic = icon.getIcon();
        if (ic == null) return null;
        // Resource icons are resolved through a tint-qualified resource key (tint changes the pixels,
        // so it has to be part of the key). A resource already rendered costs only this map hit;
        // everything else falls through to render and content dedup.
        String key = null;
        if (ic.getType() == IconCompat.TYPE_RESOURCE) {
            // A missing tint appears in the key as the literal text null, which keeps untinted and
            // tinted renders of one resource apart.
            key = ic.getResPackage() + ":" + ic.getResId() + ":" + color(icon.getTint());
            synchronized (this) {
                String known = hashByKey.get(key);
                // A cached hash is used only while its PNG is still stored; if the PNG was evicted
                // the icon is rendered again so that iconPng can serve it.
                if (known != null && pngByHash.containsKey(known)) return known;
            }
        }
        // Rendering runs outside the lock, so two threads may render the same icon at once; the
        // later put replaces the earlier entry.
        byte[] png = render(icon, ic);
        if (png == null) return null;
        // Different icons that rasterise to identical bytes share one hash and one stored PNG.
        String hash = sha1(png);
        synchronized (this) {
            pngByHash.put(hash, png);
            if (key != null) hashByKey.put(key, hash);
        }
        return hash;
    }

    private static String sha1(byte[] data) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-1").digest(data);
            StringBuilder sb = new StringBuilder();
            // Only the first 10 of SHA-1's 20 digest bytes are kept, giving a 20-character
            // lowercase hex hash; Locale.US keeps the digits ASCII.
            for (int i = 0; i < 10; i++) sb.append(String.format(Locale.US, "%02x", d[i]));
            return sb.toString();
        } catch (Exception e) {
            // Every Java platform is required to provide SHA-1, so this path is not expected to
            // run.
            throw new IllegalStateException(e);
        }
    }

    /** Per-package resource Context with the package's own theme, cached; {@code null} for our own
     *  package or when it cannot be created. */
    private synchronized Context packageContext(String pkg) {
        // Returning null for our own package makes render load the drawable through the app
        // context.
        if (pkg == null || pkg.equals(context.getPackageName())) return null;
        // containsKey instead of a null check, so a package whose context could not be created is
        // remembered as null and not retried.
        if (packageContexts.containsKey(pkg)) return packageContexts.get(pkg);
        Context ctx = null;
        try {
            // Apply the foreign package's own theme so themed drawables resolve.
            Context pkgCtx = context.createPackageContext(pkg, Context.CONTEXT_IGNORE_SECURITY);
            int theme = pkgCtx.getApplicationInfo().theme;
            // A theme id of 0 means the application declares no theme, so the context's default is
            // kept.
            if (theme != 0) pkgCtx.setTheme(theme);
            ctx = pkgCtx;
        } catch (Exception ignored) {
        }
        packageContexts.put(pkg, ctx);
        return ctx;
    }

    private final Map<String, Context> packageContexts = new HashMap<>();

    /** Rasterise a CarIcon to a tinted PNG, keeping its aspect ratio up to {@link #MAX_ASPECT}. */
    private byte[] render(CarIcon icon, IconCompat ic) {
        try {
            Drawable d = null;
            // Foreign-package resource: resolve it in that package's Context.
            if (ic.getType() == IconCompat.TYPE_RESOURCE) {
                Context pkgCtx = packageContext(ic.getResPackage());
                if (pkgCtx != null) {
                    try {
                        d = ic.loadDrawable(pkgCtx);
                    } catch (Exception ignored) {
                    }
                }
            }
            // Our own (and bitmap/data/uri) icons resolve through our Context.
            if (d == null) d = ic.loadDrawable(context);
            if (d == null) return null;

            int iw = d.getIntrinsicWidth(), ih = d.getIntrinsicHeight();
            // Drawables with no intrinsic size, such as plain colour fills, report -1 and are
            // drawn as a 96 by 96 square.
            if (iw <= 0 || ih <= 0) {
                iw = ICON_PX;
                ih = ICON_PX;
            }
            // Fits the drawable into a box 96 tall and 480 wide: 48 by 24 scales by min(10, 4) = 4
            // to 192 by 96, while 600 by 50 scales by min(0.8, 1.92) = 0.8 to 480 by 40, so it is
            // capped by width and not height.
            float scale = Math.min((float) (ICON_PX * MAX_ASPECT) / iw, (float) ICON_PX / ih);
            // The floor of 1 keeps a very small scale from producing a zero-sized bitmap, which
            // createBitmap rejects.
            int w = Math.max(1, Math.round(iw * scale));
            int h = Math.max(1, Math.round(ih * scale));
            Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            // Monochrome icons only become visible when tinted. The tint goes on a mutated copy,
            // as a resource drawable shares its state with every other load of that resource.
            Integer tint = color(icon.getTint());
            if (tint != null) d.mutate().setTint(tint);
            d.setBounds(0, 0, w, h);
            d.draw(new Canvas(bmp));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // PNG is lossless, so the encoder ignores the quality value 100.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            return out.toByteArray();
        } catch (Exception e) {
            // Any load, draw or encode failure yields null, so the icon is written without an
            // @icon and the rest of the template still serialises.
            return null;
        }
    }

    /**
     * Turns a CarColor into one ARGB int, used both for tinting and in the resource key. A custom
     * colour uses its dark variant, and the light one only when the dark value is 0. Each named
     * type maps to a fixed colour and any other type becomes white. Null means no tint.
     */
    private static Integer color(CarColor color) {
        if (color == null) return null;
        switch (color.getType()) {
            case CarColor.TYPE_CUSTOM:
                return color.getColorDark() != 0 ? color.getColorDark() : color.getColor();
            case CarColor.TYPE_PRIMARY: return Color.rgb(138, 180, 248);
            case CarColor.TYPE_SECONDARY: return Color.rgb(197, 138, 249);
            case CarColor.TYPE_RED: return Color.rgb(242, 139, 130);
            case CarColor.TYPE_GREEN: return Color.rgb(129, 201, 149);
            case CarColor.TYPE_BLUE: return Color.rgb(138, 180, 248);
            case CarColor.TYPE_YELLOW: return Color.rgb(253, 214, 99);
            default: return Color.WHITE;
        }
    }
}
