/*
 * Fills a map marker's info window from the place held in the static
 * GoogleMapFragment.newOpaObjectByTitle, which is read when the view is inflated. It sets the
 * name, the open or closed label (shown only for the "opening" feature) and the first resource
 * image. It also writes to shared UserPreferences whether the directions button should appear.
 * Tapping the direction text launches a navigation intent. Tapping the whole layout toggles the
 * map's current info window and stacks the place's detail fragment on top.
 */
package com.quadazo.ccranch.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.quadazo.ccranch.R;
import com.quadazo.ccranch.activity.MainActivity;
import com.quadazo.ccranch.app.UserPreferences;
import com.quadazo.ccranch.model.OPA;
import com.quadazo.ccranch.model.Resource;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Shows place details in the map info window after a marker is selected.
 */

public class InfoWindowFragment extends BaseFragment {

    private OPA placeDetailObject;
    private UserPreferences preferences;

    public InfoWindowFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.map_marker_title_layout, container, false);
        // The place comes from static state set elsewhere. If it is null, the views keep their
        // layout defaults, but the click listeners are still attached.
        placeDetailObject = GoogleMapFragment.newOpaObjectByTitle;
        preferences = UserPreferences.getInstance();
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LinearLayout mainLayout;
        TextView title;
        TextView open;
        TextView directionText;
        ImageView imageView;
        String imageUrl;
        try {
            mainLayout = (LinearLayout) view.findViewById(R.id.main_layout);
            title = (TextView) view.findViewById(R.id.marker_title);
            open = (TextView) view.findViewById(R.id.open_or_close);
            directionText = (TextView) view.findViewById(R.id.direction);
            imageView = view.findViewById(R.id.card_view_image);
            if (placeDetailObject != null) {
                title.setText(placeDetailObject.name.trim());
                // Both checks must pass: a null getOpenNow() or a false isOpenNow field shows
                // "Currently Closed".
                if (placeDetailObject.getOpenNow() != null && placeDetailObject.isOpenNow) {
                    open.setText("Open Now");
                } else {
                    open.setText("Currently Closed");
                }

                // The label is hidden unless ui_features includes "opening", whatever the open
                // state is.
                if (placeDetailObject.ui_features != null && placeDetailObject.ui_features.contains("opening")) {
                    open.setVisibility(View.VISIBLE);
                } else {
                    open.setVisibility(View.GONE);
                }

                // This changes shared preferences as a side effect. The flag is true only when
                // ui_features includes "map", and it is false when ui_features is null. It is not
                // written at all when the place is null.
                preferences.setShowDirectionsButton(placeDetailObject.ui_features != null && placeDetailObject.ui_features.contains("map"));
                ArrayList<Resource> resources = placeDetailObject.resources;
                if (resources != null && !resources.isEmpty()) {
                    // Only the first resource's file is loaded, and the image is left unset when
                    // there are no resources.
                    imageUrl = resources.get(0).file;
                    Picasso.get()
                            .load(String.format("%s", imageUrl))
                            .into(imageView);
                }
            }

            // The null check runs at click time, so a missing place makes the tap do nothing.
            directionText.setOnClickListener(v -> {
                if (placeDetailObject != null) {
                    openGoogleMap(placeDetailObject);
                }

            });

            mainLayout.setOnClickListener(v -> {
                if (placeDetailObject != null) {
                    goToParkDetail(placeDetailObject);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void goToParkDetail(OPA opa) {
        // If a current info window exists, it is passed to the shared infoWindowManager's toggle
        // before the details open.
        if (GoogleMapFragment.currentInfoWindow != null) {
            GoogleMapFragment.infoWindowManager.toggle(GoogleMapFragment.currentInfoWindow, true);
        }

        // The detail screen gets the place id as an int, the parks-and-amenities string resource
        // and the place name.
        PADetailsFragment paDetailsFragment = PADetailsFragment.newInstance(opa.id.intValue(), getResources().getString(R.string.parks_amp_amenities), opa.name);
        // The context must be a MainActivity; any other host throws ClassCastException here.
        FragmentTransaction transaction = ((MainActivity) getContext()).getSupportFragmentManager().beginTransaction();
        // Using add rather than replace keeps the map underneath, and addToBackStack(null) lets
        // Back remove the details again.
        transaction.add(R.id.activity_fragment_full_container, paDetailsFragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    public void openGoogleMap(OPA opaObject) {
        try {
            if (opaObject != null && opaObject.latitude != null && opaObject.longitude != null) {
                // The coordinates are concatenated straight into the daddr parameter. For example,
                // latitude 40.1 and longitude -105.2 give daddr=40.1,-105.2() in the URL.
                String url = String.format(Locale.ENGLISH, "http://maps.google.com/maps?daddr=" + opaObject.latitude + "," + opaObject.longitude + "()");
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(url));
                // This restricts the intent to the Google Maps app. If it is not installed,
                // startActivity throws and the catch below shows the "No Application found" toast.
                intent.setPackage("com.google.android.apps.maps");
                startActivity(intent);
            } else {
                // Reached when either coordinate is null.
                Toast.makeText(getContext(), "Address is not available for this event", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getContext(), "No Application found to open direction", Toast.LENGTH_LONG).show();
        }
    }



}
