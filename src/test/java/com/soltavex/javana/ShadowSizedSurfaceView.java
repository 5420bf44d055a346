/*
 * Gives each SurfaceView one SizedHolder. getHolder and getFakeSurfaceHolder return the same
 * object, so the size a test emits is the size the view reads back from its surface frame.
 */
package com.soltavex.javana;

import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Robolectric's surface holder, but with the surface frame a device reports once the surface is
 * laid out (Robolectric's own returns null). Registered for every test in robolectric.properties.
 */
@Implements(SurfaceView.class)
public class ShadowSizedSurfaceView extends ShadowSurfaceView {
    private final SizedHolder holder = new SizedHolder();

    static class SizedHolder extends FakeSurfaceHolder {
        private final Rect frame = new Rect();

        @Override
        public void emitSurfaceChanged(int format, int width, int height) {
            // The size is recorded before callbacks run, so they already see the new frame.
            frame.set(0, 0, width, height);
            super.emitSurfaceChanged(format, width, height);
        }

        @Override
        public Rect getSurfaceFrame() {
            // Returns the same Rect every time. It is empty until the first emit.
            return frame;
        }
    }

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Override
    public FakeSurfaceHolder getFakeSurfaceHolder() {
        return holder;
    }
}
