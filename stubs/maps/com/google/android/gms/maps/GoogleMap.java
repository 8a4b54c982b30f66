/*
 * Stand-in for Google Maps' GoogleMap (see MapView): a camera with a target and a zoom, moved by
 * camera updates and drags, that tells its camera change listener of each move.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class GoogleMap {
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition position = new CameraPosition(new LatLng(0, 0), 2);
    private OnCameraChangeListener cameraChangeListener;

    GoogleMap() {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public CameraPosition getCameraPosition() {
        return position;
    }

    public void moveCamera(CameraUpdate update) {
        position = update.apply(position);
        notifyCameraChange();
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    /**
     * Moves the target by a drag of dx, dy pixels on a world 256 * 2^zoom pixels wide.
     */
    void pan(float dx, float dy) {
        double degreesPerPixel = 360 / (256 * Math.pow(2, position.zoom));
        LatLng target = new LatLng(position.target.latitude + dy * degreesPerPixel, position.target.longitude + dx * degreesPerPixel);
        position = new CameraPosition(target, position.zoom);
    }

    void notifyCameraChange() {
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(position);
        }
    }
}
