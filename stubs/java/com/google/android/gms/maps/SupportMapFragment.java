// Stand-in for Google Play services (not the real library): only what this app calls.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

/**
 * A fragment holding a map. Its view is a plain View (there is no renderer); the GoogleMap is made
 * with the view, and getMapAsync hands it to the callback on the main looper once it exists.
 */
public class SupportMapFragment extends Fragment {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ArrayList<OnMapReadyCallback> pendingCallbacks = new ArrayList<>();
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        map = new GoogleMap(getContext());
        dispatchMapReady();
        View view = new View(getContext());
        // The real map's view takes every touch (to pan and zoom); so does this one.
        view.setClickable(true);
        return view;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        pendingCallbacks.add(callback);
        if (map != null) {
            dispatchMapReady();
        }
    }

    private void dispatchMapReady() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                while (map != null && !pendingCallbacks.isEmpty()) {
                    pendingCallbacks.remove(0).onMapReady(map);
                }
            }
        });
    }
}
