/*
 * Device stand-in, written for this project: Robolectric has no video hardware, so this gives the
 * phone's encoder the input surface that real phones have. A surface made by the encoder is a
 * plain Surface; each frame that is posted on it (unlockCanvasAndPost) is queued into that encoder
 * as one input buffer, the first one and every thirtieth as a keyframe, after one codec-config
 * buffer. Robolectric's codec copies input to output, so the app's drain loop gets real frames.
 * Used through @Config(shadows = {DeviceEncoder.Codec.class, DeviceEncoder.Screen.class}).
 */
package com.weldetec.host;

import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSurface;

public final class DeviceEncoder {
    /** Which encoder each input surface feeds, and how many frames it has taken. */
    private static final Map<Surface, MediaCodec> FEEDS = new ConcurrentHashMap<>();
    private static final Map<MediaCodec, Integer> FRAMES = new ConcurrentHashMap<>();

    private DeviceEncoder() {
    }

    @Implements(MediaCodec.class)
    public static class Codec extends ShadowMediaCodec {
        @RealObject private MediaCodec codec;

        @Implementation
        protected static Surface createPersistentInputSurface() {
            return new Surface(new SurfaceTexture(false));
        }

        @Implementation
        protected Surface createInputSurface() {
            Surface s = createPersistentInputSurface();
            setInputSurface(s);
            return s;
        }

        @Implementation
        protected void setInputSurface(Surface surface) {
            FEEDS.put(surface, codec);
            FRAMES.put(codec, 0);
        }
    }

    @Implements(Surface.class)
    public static class Screen extends ShadowSurface {
        @RealObject private Surface surface;

        @Implementation
        @Override
        protected void unlockCanvasAndPost(Canvas canvas) {
            super.unlockCanvasAndPost(canvas);
            MediaCodec codec = FEEDS.get(surface);
            if (codec == null) return;
            int n = FRAMES.merge(codec, 1, Integer::sum) - 1;
            try {
                if (n == 0) queue(codec, "config".getBytes(StandardCharsets.US_ASCII), MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
                queue(codec, ("frame " + n).getBytes(StandardCharsets.US_ASCII),
                        n % 30 == 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
            } catch (IllegalStateException stopped) {
                FEEDS.remove(surface);
            }
        }

        private static void queue(MediaCodec codec, byte[] data, int flags) {
            int i = codec.dequeueInputBuffer(100_000);
            if (i < 0) return;
            ByteBuffer in = codec.getInputBuffer(i);
            in.clear();
            in.put(data);
            codec.queueInputBuffer(i, 0, data.length, System.nanoTime() / 1000, flags);
        }
    }
}
