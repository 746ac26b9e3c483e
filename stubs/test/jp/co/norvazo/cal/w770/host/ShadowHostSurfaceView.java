/*
 * Stand-in for the part of the Android host that gives a SurfaceView its drawing surface.
 * Robolectric's own SurfaceView shadow keeps the SurfaceHolder callbacks but never creates a
 * surface and hands out no canvas, so views that draw from a thread of their own would wait
 * forever. As a phone does, this shadow creates the surface once the view is shown with a size
 * (surfaceCreated, then surfaceChanged with that size), changes it when the size changes, destroys
 * it when the view is no longer shown (surfaceDestroyed; the next show creates it again), and
 * lends a canvas backed by a bitmap of that size.
 */
package jp.co.norvazo.cal.w770.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;

@Implements(SurfaceView.class)
public class ShadowHostSurfaceView extends ShadowSurfaceView {

    @RealObject
    private SurfaceView realView;

    private final HostSurfaceHolder holder = new HostSurfaceHolder();
    /** The size of the surface, 0 x 0 while there is none. */
    private int surfaceWidth;
    private int surfaceHeight;

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Override
    public FakeSurfaceHolder getFakeSurfaceHolder() {
        return holder;
    }

    @Implementation
    @Override
    protected void onAttachedToWindow() {
        realView.getViewTreeObserver().addOnPreDrawListener(() -> {
            layOutSurface();
            return true;
        });
    }

    /** Before each frame: the surface made for the view shown with a size, changed to its new size, or destroyed once hidden. */
    private void layOutSurface() {
        if (!realView.isShown()) {
            if (surfaceWidth != 0) {
                surfaceWidth = 0;
                surfaceHeight = 0;
                for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                    callback.surfaceDestroyed(holder);
                }
            }
            return;
        }
        int width = realView.getWidth();
        int height = realView.getHeight();
        if (width == 0 || height == 0 || (width == surfaceWidth && height == surfaceHeight)) {
            return;
        }
        boolean created = surfaceWidth != 0;
        surfaceWidth = width;
        surfaceHeight = height;
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            if (!created) {
                callback.surfaceCreated(holder);
            }
            callback.surfaceChanged(holder, PixelFormat.TRANSPARENT, width, height);
        }
    }

    /** A holder whose canvas draws into a bitmap of the view's size. */
    public class HostSurfaceHolder extends FakeSurfaceHolder {
        private Bitmap surface;

        @Override
        public synchronized Canvas lockCanvas() {
            int width = Math.max(1, realView.getWidth());
            int height = Math.max(1, realView.getHeight());
            if (surface == null || surface.getWidth() != width || surface.getHeight() != height) {
                surface = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }
            return new Canvas(surface);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return lockCanvas();
        }

        /** What the view drew last, for a look at the screen. */
        public synchronized Bitmap getDrawing() {
            return surface;
        }
    }
}
