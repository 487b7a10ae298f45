// Stand-in for the appolica interactive-info-window library (not served by Maven Central): shows
// an InfoWindow's Fragment in a container laid over the map inside the TouchInterceptFrameLayout,
// placed above the window's position on the map (through the GoogleMap's projection) and moved
// along as the camera moves. toggle opens a window (closing any other) or closes the open one.
package com.appolica.interactiveinfowindow;

import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentManager;

import com.appolica.interactiveinfowindow.customview.TouchInterceptFrameLayout;
import com.google.android.gms.maps.GoogleMap;

public class InfoWindowManager {

    private static final String STATE_CONTAINER_ID = "InfoWindowManager.containerId";
    private static final long SHOW_DURATION_MS = 200;

    private final FragmentManager fragmentManager;
    private FrameLayout container;
    private GoogleMap googleMap;
    private InfoWindow currentWindow;

    public InfoWindowManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    /**
     * Adds the window container over the map. The container keeps its id across recreation, so
     * a window fragment the FragmentManager restores finds it; that stale window is removed.
     */
    public void onParentViewCreated(TouchInterceptFrameLayout parent, Bundle savedInstanceState) {
        container = new FrameLayout(parent.getContext());
        int savedId = savedInstanceState != null
                ? savedInstanceState.getInt(STATE_CONTAINER_ID, View.NO_ID) : View.NO_ID;
        container.setId(savedId != View.NO_ID ? savedId : View.generateViewId());
        container.setVisibility(View.INVISIBLE);
        parent.addView(container, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The window's size is known only after layout; place it again whenever it changes.
        container.addOnLayoutChangeListener((v, left, top, right, bottom,
                                             oldLeft, oldTop, oldRight, oldBottom) -> updatePosition());
        if (savedId != View.NO_ID && fragmentManager.findFragmentById(savedId) != null) {
            fragmentManager.beginTransaction()
                    .remove(fragmentManager.findFragmentById(savedId))
                    .commitAllowingStateLoss();
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(STATE_CONTAINER_ID, container.getId());
    }

    /** Ties the windows to the map: positions come from its projection and follow its camera. */
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        googleMap.setOnCameraMoveListener(this::updatePosition);
        updatePosition();
    }

    /** Shows the window, or hides it when it is the one shown. */
    public void toggle(InfoWindow window, boolean animated) {
        if (window == currentWindow) {
            hide();
        } else {
            show(window, animated);
        }
    }

    public void onDestroy() {
        if (currentWindow != null) {
            fragmentManager.beginTransaction()
                    .remove(currentWindow.getWindowFragment())
                    .commitAllowingStateLoss();
            currentWindow = null;
        }
        if (googleMap != null) {
            googleMap.setOnCameraMoveListener(null);
            googleMap = null;
        }
    }

    private void show(InfoWindow window, boolean animated) {
        // A window hidden just before is removed first; replace drops the window shown before, if any.
        fragmentManager.executePendingTransactions();
        fragmentManager.beginTransaction()
                .replace(container.getId(), window.getWindowFragment())
                .commitNow();
        currentWindow = window;
        container.setVisibility(View.VISIBLE);
        updatePosition();
        if (animated) {
            container.setScaleX(0f);
            container.setScaleY(0f);
            container.animate().scaleX(1f).scaleY(1f).setDuration(SHOW_DURATION_MS).start();
        }
    }

    private void hide() {
        container.animate().cancel();
        container.setVisibility(View.INVISIBLE);
        // Removed after the caller is done, as the library's hide animation does: the window's
        // click handler that hides it may still use its fragment.
        fragmentManager.beginTransaction()
                .remove(currentWindow.getWindowFragment())
                .commit();
        currentWindow = null;
    }

    /** Puts the container's bottom centre at the window's screen point, lifted by the marker. */
    private void updatePosition() {
        if (container == null || currentWindow == null) {
            return;
        }
        int width = container.getWidth();
        int height = container.getHeight();
        container.setPivotX(width / 2f);
        container.setPivotY(height);
        View parent = (View) container.getParent();
        float x;
        float y;
        if (googleMap != null && currentWindow.getPosition() != null) {
            Point point = googleMap.getProjection().toScreenLocation(currentWindow.getPosition());
            x = point.x;
            y = point.y;
        } else {
            // No map yet: the window waits at the centre of the map area.
            x = parent.getWidth() / 2f;
            y = parent.getHeight() / 2f;
        }
        InfoWindow.MarkerSpecification spec = currentWindow.getMarkerSpec();
        container.setX(x - width / 2f + spec.getOffsetX());
        container.setY(y - height - spec.getOffsetY());
    }
}
