/*
 * Shows the reservation options of one place as a vertical list for a chosen date and time slot.
 * The factory packs the place id, the date, the serialized OPA and the time into the arguments,
 * and onCreate unpacks them. Everything is passed on to ParkReserveAdapter together with the
 * continue button. The activity's action bar is hidden from onStart until onStop, so this screen
 * relies on its own back image to leave.
 */
package com.quadazo.ccranch.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quadazo.ccranch.R;
import com.quadazo.ccranch.activity.FragmentActivity;
import com.quadazo.ccranch.adapter.ParkReserveAdapter;
import com.quadazo.ccranch.model.OPA;
import com.quadazo.ccranch.model.Options;
import com.quadazo.ccranch.ui.CustomFonts.TextViewLight;

import java.util.ArrayList;

/**
 * The reservation options of a place for one date and time slot, one row each with its count;
 * the continue button (wired by ParkReserveAdapter) leads to ParkConfirmFragment.
 */
public class ParkReserveFragment extends BaseFragment {

    private static final String ARG_ID = "id";
    private static final String ARG_DATE = "date";
    private static final String ARG_OPA = "opa";
    private static final String ARG_TIME = "time";

    /**
     * These are read in onCreate and passed unchanged to ParkReserveAdapter. They stay null when
     * no arguments were set.
     */
    private String parkId;
    private String date;
    private String time;
    private OPA opa;

    public static ParkReserveFragment newInstance(String id, String date, OPA opa, String time) {
        ParkReserveFragment fragment = new ParkReserveFragment();
        Bundle bundle = new Bundle();
        bundle.putString(ARG_ID, id);
        bundle.putString(ARG_DATE, date);
        bundle.putSerializable(ARG_OPA, opa);
        bundle.putString(ARG_TIME, time);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            parkId = bundle.getString(ARG_ID);
            date = bundle.getString(ARG_DATE);
            opa = (OPA) bundle.getSerializable(ARG_OPA);
            time = bundle.getString(ARG_TIME);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_park_reserve, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The title is cleared because the action bar is hidden for the whole time this screen is
        // started.
        setTitle("");
        if (((FragmentActivity) getActivity()).getSupportActionBar() != null) {
            ((FragmentActivity) getActivity()).getSupportActionBar().hide();
        }
    }

    @Override
    public void onStop() {
        // Pairs with the hide in onStart, so the action bar returns once this screen stops.
        super.onStop();
        if (((FragmentActivity) getActivity()).getSupportActionBar() != null) {
            ((FragmentActivity) getActivity()).getSupportActionBar().show();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextViewLight continueButton = view.findViewById(R.id.park_reserve_tv_continue);
        RecyclerView recyclerView = view.findViewById(R.id.park_reserve_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // Starts from an empty list, so the adapter never receives null when the place or its
        // option list is missing.
        ArrayList<Options> options = new ArrayList<>();
        if (opa != null && opa.getReservation_optionslist() != null) {
            options = opa.getReservation_optionslist();
        }
        // The continue button goes to the adapter together with the place and slot data.
        recyclerView.setAdapter(new ParkReserveAdapter(getContext(), options, continueButton, parkId, opa, date, time));

        ImageView ivBack = view.findViewById(R.id.ivBackFromDetails);
        // The back image is the only way back shown here, since the action bar is hidden.
        ivBack.setOnClickListener(v -> popFragment());
    }
}
