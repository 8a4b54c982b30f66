/*
 * Robolectric tests that start the app from its launch intent and drive the map view in
 * MainActivity's layout with touch events built in code. Each test gets the GoogleMap through
 * getMapAsync and idles the main looper, so the callback has run before the test uses the map.
 * touch gives every event of a test the same down time and one pointer per coordinate pair. The
 * tests check the camera's zoom and target and the positions passed to the camera change listener.
 */
package com.lantara.android.template;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, and the map's zoom and drag reports on the map of MainActivity's layout.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomMapViewTest {
    private CustomMapView mapView;
    private GoogleMap map;
    private final List<LatLng> reported = new ArrayList<>();
    /**
     * Taken once, so every event in a test carries the same down time.
     */
    private final long downTime = SystemClock.uptimeMillis();

    @Before
    public void startApp() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.lantara.android.template");
        mapView = (CustomMapView) Robolectric.buildActivity(MainActivity.class, launch).setup().get().findViewById(R.id.map);
        mapView.getMapAsync(googleMap -> map = googleMap);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launcherShowsTheMap() {
        assertTrue(mapView.isShown());
        assertTrue(mapView.getWidth() > 0);
    }

    @Test
    public void pinchZoomsByTwiceTheLogOfTheScaleWithoutPanning() {
        LatLng target = map.getCameraPosition().target;
        touch(MotionEvent.ACTION_DOWN, 60, 200);
        // The second finger goes down with pointer index 1 packed into the action; the fingers
        // start 200 px apart.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 60, 200, 260, 200);
        touch(MotionEvent.ACTION_MOVE, 35, 200, 285, 200);
        touch(MotionEvent.ACTION_MOVE, 10, 200, 310, 200);
        // The starting zoom is 2, and the span goes from 250 at the first move to 300, so the
        // expected zoom is 2 + 2 ln 1.2, about 2.365; the 200 px at pointer down is not the base.
        assertEquals(2 + 2 * Math.log(300 / 250.0), map.getCameraPosition().zoom, 1e-4);
        // After the pinch, the finger left does not pan until the next touch.
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 200, 310, 200);
        touch(MotionEvent.ACTION_MOVE, 100, 300);
        assertFalse(map.getUiSettings().isScrollGesturesEnabled());
        assertEquals(target, map.getCameraPosition().target);
    }

    @Test
    public void doubleTapZoomsInOneLevel() {
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_UP, 100, 100);
        // The second tap comes 100 ms later, within Android's double-tap timeout, and its down
        // alone takes the zoom from 2 to 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        assertEquals(3, map.getCameraPosition().zoom, 0);
    }

    @Test
    public void dragIsReportedOnceTheCameraStaysPutFor50Ms() {
        mapView.setCameraChangeListener(reported::add);
        drag(100, 200);
        LatLng target = map.getCameraPosition().target;
        // The drag moved the camera away from where it started.
        assertNotEquals(new LatLng(0, 0), target);
        // The map's own report of the drag's end comes first.
        assertEquals(List.of(target), reported);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // After the camera has stayed still for 50 ms, the drag is reported a second time with the
        // same target.
        assertEquals(List.of(target, target), reported);

        // A camera that moves on within the 50 ms is not reported as dragged there.
        drag(200, 300);
        touch(MotionEvent.ACTION_DOWN, 200, 200);
        touch(MotionEvent.ACTION_MOVE, 250, 200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // The second drag's own report makes three; the new touch moves the camera before 50 ms
        // pass, so there is no fourth report.
        assertEquals(3, reported.size());
    }

    @Test
    public void otherCameraChangesAreReportedOncePerTarget() {
        mapView.setCameraChangeListener(reported::add);
        map.moveCamera(CameraUpdateFactory.zoomTo(5));
        map.animateCamera(CameraUpdateFactory.zoomTo(6));
        // Both zooms keep the target at (0, 0), so two camera changes give only one report.
        assertEquals(List.of(new LatLng(0, 0)), reported);
    }

    @Test
    public void listenerSetBeforeTheMapIsReadyIsDropped() {
        CustomMapView early = new CustomMapView(mapView.getContext());
        // This view's listener is set before its map exists, and the test expects later camera
        // moves to report nothing.
        early.setCameraChangeListener(reported::add);
        early.getMapAsync(googleMap -> map = googleMap);
        shadowOf(Looper.getMainLooper()).idle();
        map.moveCamera(CameraUpdateFactory.zoomTo(5));
        assertTrue(reported.isEmpty());
    }

    /**
     * A one-finger drag from (100, 100) to (toX, toY), then release.
     */
    private void drag(float toX, float toY) {
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        // Passes through the midpoint, so a drag to (100, 200) moves via (100, 150).
        touch(MotionEvent.ACTION_MOVE, (100 + toX) / 2, (100 + toY) / 2);
        touch(MotionEvent.ACTION_MOVE, toX, toY);
        touch(MotionEvent.ACTION_UP, toX, toY);
    }

    /**
     * Sends the map an event with a pointer for each pair of coordinates.
     */
    private void touch(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Pointer ids follow the order of the pairs, so pointer 1 is the second pair, which
            // matches the index packed into POINTER_DOWN and POINTER_UP.
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // The arguments after the coordinates are zero meta and button state, a precision of 1 on
        // each axis, and zero device id, edge flags, source and flags.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        mapView.dispatchTouchEvent(event);
        // dispatchTouchEvent handles the event before returning, so the event can be recycled at
        // once.
        event.recycle();
    }
}
