/*
 * A map view that replaces the map's built-in zoom gestures with its own pinch and double-tap
 * handling, and reports where the camera comes to rest after the user pans. The GoogleMap arrives
 * asynchronously through onMapReady, and until then each method does nothing.
 * onInterceptTouchEvent sees every touch first: it turns the map's gestures off, feeds both
 * detectors, and turns panning back on only for a single-finger touch that began with ACTION_DOWN.
 * The touchActive, dragging and lastTarget fields are shared by the touch path, the scale listener
 * and the camera change listener.
 */
package com.lantara.android.template;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class CustomMapView extends MapView implements OnMapReadyCallback {

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
    }

    public interface IMapDragListener {
        void onMapDragged(LatLng latLng);
    }

    private IMapDragListener dragListener;
    private GoogleMap map;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    /**
     * Last camera target seen; it is compared with the current target to detect a pan and to
     * filter out repeated camera-change reports.
     */
    private LatLng lastTarget;
    /**
     * Set on a single-finger down and cleared when a pinch begins, so the map may pan only between
     * those two events.
     */
    private boolean touchActive = false;
    private boolean dragging = false;


    public CustomMapView(Context context) {
        super(context);
        initGestures(context);
    }

    public CustomMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initGestures(context);
    }

    public CustomMapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initGestures(context);
    }

    private void initGestures(Context context) {
        scaleDetector = new ScaleGestureDetector(context, new PinchZoomListener());
        gestureDetector = new GestureDetector(context, new DoubleTapZoomListener());
        getMapAsync(this);

    }

    /**
     * Must be called after onMapReady; while map is null the listener is neither stored nor
     * registered.
     */
    public void setCameraChangeListener(IMapDragListener listener) {
        if (map != null) {
            dragListener = listener;

            map.setOnCameraChangeListener(new CameraChangeListener());
        }
    }

    private void zoomTo(float scale, boolean animate) {
        if (map != null) {
            CameraUpdate update = CameraUpdateFactory.zoomTo(scale);
            if (animate) {
                map.animateCamera(update);
            } else {
                map.moveCamera(update);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (map != null) {
            // Gestures are turned off on every event, so during a pinch or a multi-finger touch
            // only the detectors act.
            map.getUiSettings().setAllGesturesEnabled(false);

            gestureDetector.onTouchEvent(event);
            scaleDetector.onTouchEvent(event);

            if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    lastTarget = map.getCameraPosition().target;

                    touchActive = true;
                    dragging = false;
                }

                if (touchActive) {
                    map.getUiSettings().setAllGesturesEnabled(true);
                    // Panning stays on, while zoom is left to the custom detectors.
                    map.getUiSettings().setZoomGesturesEnabled(false);
                }

                if (dragListener != null) {
                    int action = event.getActionMasked();

                    final LatLng current = map.getCameraPosition().target;

                    // A pan is recognized once the camera target differs from the one recorded at
                    // ACTION_DOWN.
                    if (!dragging && (action == MotionEvent.ACTION_MOVE)) {
                        if (!lastTarget.equals(current))
                            dragging = true;
                    }

                    // After release the target is checked again 50 ms later. If the camera is
                    // still moving, as in a fling, nothing is reported here; because dragging is
                    // now false, the camera change listener reports the later moves.
                    if ((dragging) && (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP)) {
                        dragging = false;

                        // Report the drag only once the camera has stopped moving
                        postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            lastTarget = map.getCameraPosition().target;
                                            if (lastTarget.equals(current)) {
                                                dragListener.onMapDragged(lastTarget);
                                            }
                                        }
                                    }
                                , 50);
                    }
                }
            }
        }

        // Returning the superclass result leaves the events to the map's own child views.
        return super.onInterceptTouchEvent(event);
    }

    class PinchZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            boolean handled = false;

            if (map != null) {
                // Zoom changes by twice the natural log of the step's scale factor: a factor of
                // 1.1 adds about 0.19 levels, and 0.5 removes about 1.39. The camera moves without
                // animation because onScale fires on every step of the pinch.
                float newZoom = (float)(map.getCameraPosition().zoom + (2 * Math.log(detector.getScaleFactor())));

                zoomTo(newZoom, false);

                handled = true;
            }

            return handled;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Clearing touchActive keeps the map's gestures off for the rest of the touch, so
            // panning cannot resume in the middle of a pinch before the next down.
            touchActive = false;

            return super.onScaleBegin(detector);
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            super.onScaleEnd(detector);
        }

    }

    class DoubleTapZoomListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent event) {
            boolean handled = false;
            if (map != null) {
                // Each double tap zooms in by one level, animated.
                float newZoom = map.getCameraPosition().zoom + 1.0f;

                zoomTo(newZoom, true);

                handled = true;
            }

            return handled;
        }
    }

    class CameraChangeListener implements GoogleMap.OnCameraChangeListener {
        @Override
        public void onCameraChange(CameraPosition cameraPosition) {
            // Changes are ignored while a pan is in progress. Otherwise only a target that differs
            // from lastTarget is reported, and a null lastTarget is always reported.
            if ((map != null) && (!dragging)) {
                LatLng target = map.getCameraPosition().target;


                if ((lastTarget == null) || !lastTarget.equals(target)) {
                    lastTarget = target;

                    dragListener.onMapDragged(lastTarget);
                }
            }
        }
    }
}
