/*
 * Stand-in for Google Maps' MapView, which no reachable registry serves; a map renderer is not
 * rebuilt here. It keeps a camera (see GoogleMap) and pans it with a one-finger drag on a child
 * view that takes the touches, as the real one's does. No tiles, markers or drawing.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final GoogleMap map = new GoogleMap();

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        addView(new TouchView(context), LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * Hands the map over later on the main thread.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    private class TouchView extends View {
        private float lastX;
        private float lastY;
        private boolean moved;

        TouchView(Context context) {
            super(context);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                moved = false;
            } else if ((action == MotionEvent.ACTION_MOVE) && (event.getPointerCount() == 1) && map.getUiSettings().isScrollGesturesEnabled()) {
                map.pan(lastX - event.getX(), event.getY() - lastY);
                moved = true;
            } else if (moved && ((action == MotionEvent.ACTION_UP) || (action == MotionEvent.ACTION_CANCEL))) {
                map.notifyCameraChange();
            }
            lastX = event.getX();
            lastY = event.getY();
            return true;
        }
    }
}
