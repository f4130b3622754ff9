// Stand-in for Google Play services' client API (not on these machines): a support-library fragment holding a GoogleMap.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The map is made with the GoogleMapOptions found under "MapOptions" in the arguments, when the
 * view is first made. getMapAsync callbacks run on the main looper once the view exists.
 */
public class SupportMapFragment extends Fragment {
    private final List<OnMapReadyCallback> pendingCallbacks = new ArrayList<OnMapReadyCallback>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private GoogleMap map;
    private FrameLayout frame;

    public SupportMapFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        if (map == null) {
            GoogleMapOptions options = null;
            Bundle arguments = getArguments();
            if (arguments != null) {
                arguments.setClassLoader(GoogleMapOptions.class.getClassLoader());
                options = (GoogleMapOptions) arguments.getParcelable("MapOptions");
            }
            map = new GoogleMap(context, options);
        }
        frame = new FrameLayout(context);
        frame.addView(new MapSurface(context, map), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        map.attach(frame);
        deliverCallbacks();
        return frame;
    }

    @Override
    public void onDestroyView() {
        if (map != null) {
            map.detach();
        }
        frame = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (map != null) {
            map.setMyLocationEnabled(false);
        }
        super.onDestroy();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (callback == null) {
            throw new NullPointerException("callback must not be null.");
        }
        pendingCallbacks.add(callback);
        if (frame != null) {
            deliverCallbacks();
        }
    }

    private void deliverCallbacks() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Callbacks wait for a view made later if this one is already gone.
                if (frame == null) {
                    return;
                }
                List<OnMapReadyCallback> callbacks = new ArrayList<OnMapReadyCallback>(pendingCallbacks);
                pendingCallbacks.clear();
                for (OnMapReadyCallback callback : callbacks) {
                    callback.onMapReady(map);
                }
            }
        });
    }

    /** The map's surface: a tap (a touch that did not move past the touch slop) goes to GoogleMap.tap. */
    static final class MapSurface extends View {
        private final GoogleMap map;
        private final int touchSlop;
        private float downX;
        private float downY;
        private boolean moved;

        MapSurface(Context context, GoogleMap map) {
            super(context);
            this.map = map;
            this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getX();
                    downY = event.getY();
                    moved = false;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (Math.abs(event.getX() - downX) > touchSlop || Math.abs(event.getY() - downY) > touchSlop) {
                        moved = true;
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    if (!moved) {
                        performClick();
                        map.tap(event.getX(), event.getY());
                    }
                    return true;
                default:
                    return super.onTouchEvent(event);
            }
        }

        @Override
        public boolean performClick() {
            return super.performClick();
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // What is visible changed: report the camera idle again and fetch tiles.
            map.cameraChanged();
        }
    }
}
