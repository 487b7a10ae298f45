/*
 * Lists the nearby places and memories passed as intent extras, each with its distance and compass
 * direction from the current location, nearest first. onCreate wraps every entry in an Item.
 * measure fills in distance and bearing from a single location fix, the list is sorted, and
 * describe turns each Item into a row. Tapping a place row passes its id back through openPlace as
 * the activity result. Rows and items share positions, which the click handler depends on when it
 * indexes items by position.
 */
package com.quadazo.ccranch.hereandhounds.activity;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quadazo.ccranch.R;
import com.quadazo.ccranch.activity.FragmentActivity;
import com.quadazo.ccranch.app.RanchLifeApplication;
import com.quadazo.ccranch.model.Memory;
import com.quadazo.ccranch.model.OPA;
import com.quadazo.ccranch.service.GPSTracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The augmented-reality view of nearby places and memories (extras "nearbyplace", "memory",
 * "IS_FROM"). The camera and its rendering are a device and are not rebuilt here: the places and
 * memories are listed with their distance and bearing from the current location, nearest first.
 * Tapping a place finishes with RESULT_OK and the place's id ({@link #EXTRA_PLACE_ID}) and label
 * ({@link #EXTRA_FROM}), from which the host opens its PADetailsFragment.
 */
public class EyeViewActivity extends FragmentActivity {

    public static final String NEARBYPLACE = "nearbyplace";
    public static final String MEMORY = "memory";
    public static final String IS_FROM = "IS_FROM";
    public static final String EXTRA_PLACE_ID = "place_id";
    public static final String EXTRA_FROM = "from";

    /**
     * Eight 45-degree sectors, clockwise from north; index 0 is centred on 0°.
     */
    private static final String[] DIRECTIONS = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};

    /**
     * Sorted in onCreate and kept in the same order as the adapter rows, so a row position is also
     * an index here.
     */
    private final List<Item> items = new ArrayList<>();
    /**
     * Returned unchanged in the result, so the host knows where the view was opened from.
     */
    private String isFrom;

    /**
     * One place or memory with its distance (metres) and bearing (degrees from north) from here.
     */
    private static class Item {
        OPA place;
        Memory memory;
        String title;
        /**
         * Float.MAX_VALUE sorts unmeasured items last. The located flag, not the distance, tells
         * describe whether a measurement exists.
         */
        float distance = Float.MAX_VALUE;
        float bearing;
        boolean located;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eye_view);

        // A missing extra gives null, which the null checks below skip.
        List<OPA> places = (List<OPA>) getIntent().getSerializableExtra(NEARBYPLACE);
        List<Memory> memories = (List<Memory>) getIntent().getSerializableExtra(MEMORY);
        isFrom = getIntent().getStringExtra(IS_FROM);

        // The application-wide tracker is reused when it exists. getLocation() may return null,
        // and then every item stays unmeasured.
        GPSTracker gps = RanchLifeApplication.gps != null ? RanchLifeApplication.gps : new GPSTracker(this);
        Location here = gps.getLocation();

        if (places != null) {
            for (OPA opa : places) {
                Item item = new Item();
                item.place = opa;
                item.title = opa.name;
                measure(item, here, opa.latitude, opa.longitude);
                items.add(item);
            }
        }
        if (memories != null) {
            for (Memory memory : memories) {
                Item item = new Item();
                item.memory = memory;
                // The prefix sets memory rows apart from place rows in the list.
                item.title = getString(R.string.eye_view_memory_prefix) + " " + memory.getTitle();
                measure(item, here, memory.getLat(), memory.getLng());
                items.add(item);
            }
        }
        // Nearest first; anything without a position goes to the end.
        Collections.sort(items, (a, b) -> Float.compare(a.distance, b.distance));

        // The rows are built after sorting, so row i always describes items.get(i).
        List<String> rows = new ArrayList<>();
        for (Item item : items) {
            rows.add(describe(item));
        }

        TextView tvLocation = findViewById(R.id.eye_view_tv_location);
        // Without a fix all items tie at MAX_VALUE, and the stable sort keeps places before
        // memories in their given order, titles only.
        if (here == null) {
            tvLocation.setText(R.string.eye_view_no_location);
            tvLocation.setVisibility(View.VISIBLE);
        } else {
            tvLocation.setVisibility(View.GONE);
        }

        ListView listView = findViewById(R.id.eye_view_list);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Item item = items.get(position);
                // Memory rows and places without an id ignore the tap.
                if (item.place != null && item.place.id != null) {
                    openPlace(item.place);
                }
            }
        });

        ImageView ivBack = findViewById(R.id.ivBackFromDetails);
        ivBack.setOnClickListener(v -> finish());
    }

    /**
     * Leaves the Item's defaults when the location or either coordinate is missing. The
     * two-element array receives the distance in metres and the initial bearing, which runs from
     * -180 to 180 degrees.
     */
    private void measure(Item item, Location here, Double latitude, Double longitude) {
        if (here == null || latitude == null || longitude == null) {
            return;
        }
        float[] results = new float[2];
        Location.distanceBetween(here.getLatitude(), here.getLongitude(), latitude, longitude, results);
        item.distance = results[0];
        // Adding 360 and taking the remainder maps the bearing to 0–360, for example -90 becomes
        // 270, which is W.
        item.bearing = (results[1] + 360) % 360;
        item.located = true;
    }

    private String describe(Item item) {
        if (!item.located) {
            return item.title;
        }
        // 1530 m shows as "1.5 km". A distance below 1000 shows rounded metres, so 999.6 m reads
        // "1000 m".
        String distance = item.distance >= 1000
                ? String.format(Locale.getDefault(), "%.1f km", item.distance / 1000)
                : String.format(Locale.getDefault(), "%d m", Math.round(item.distance));
        // Rounding bearing/45 picks the nearest sector, and % 8 wraps the top back to north: 350°
        // gives 7.78, which rounds to 8, then 0, then "N"; 100° gives 2.22, then 2, then "E".
        String direction = DIRECTIONS[Math.round(item.bearing / 45) % 8];
        // For example "Pond\n1.5 km E (100°)", with the title on the first line and the
        // measurement on the second.
        return String.format(Locale.getDefault(), "%s\n%s %s (%d°)", item.title, distance, direction, Math.round(item.bearing));
    }

    /**
     * Hands the place back to the host, which shows its PADetailsFragment.
     */
    private void openPlace(OPA opa) {
        Intent data = new Intent();
        // The boxed id was checked non-null by the click handler, so intValue() is safe to call
        // here.
        data.putExtra(EXTRA_PLACE_ID, opa.id.intValue());
        data.putExtra(EXTRA_FROM, getString(R.string.parks_amp_amenities));
        data.putExtra(IS_FROM, isFrom);
        setResult(RESULT_OK, data);
        finish();
    }
}
