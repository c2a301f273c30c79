// Stand-in for com.google.android.gms.maps.SupportMapFragment from Google Play services Maps (the
// support-library flavour). This is a stand-in: the real library is not served by any registry
// here.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A support Fragment holding a map. Its view is a plain FrameLayout: the map picture is drawn by
 * the Play services app, which is not here. A new GoogleMap comes with each view.
 */
public class SupportMapFragment extends Fragment {

    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();
    private GoogleMap map;

    public SupportMapFragment() {
    }

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        map = new GoogleMap(view);
        for (OnMapReadyCallback callback : waiting) {
            deliver(callback);
        }
        waiting.clear();
        return view;
    }

    @Override
    public void onDestroyView() {
        map = null;
        super.onDestroyView();
    }

    /**
     * The callback runs later on the main thread, once the fragment's view and map exist, and not
     * at all if the view goes first.
     *
     * @throws IllegalStateException off the main thread
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("getMapAsync() must be called on the main thread");
        }
        if (map != null) {
            deliver(callback);
        } else {
            waiting.add(callback);
        }
    }

    private void deliver(final OnMapReadyCallback callback) {
        final GoogleMap ready = map;
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                if (map == ready) {
                    callback.onMapReady(ready);
                }
            }
        });
    }
}
