package com.quadazo.ccranch.checkin;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.quadazo.ccranch.R;

/**
 * Tells the user that no location is available (location off or not allowed) and offers to open
 * the system location settings.
 */
public class NoLocationDialogFragment extends DialogFragment {

    public NoLocationDialogFragment() {
        // Required empty public constructor
    }

    public static NoLocationDialogFragment newInstance() {
        // Takes no arguments; the dialog shows the same text every time.
        return new NoLocationDialogFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_no_location, container, false);
        // Cancel only closes the dialog; no result is reported to the fragment that showed it.
        v.findViewById(R.id.btnNoLocationCancel).setOnClickListener(view -> dismiss());
        v.findViewById(R.id.btnNoLocationSettings).setOnClickListener(view -> {
            // dismiss() commits its removal asynchronously, so the fragment is still attached when
            // startActivity runs on the next line.
            dismiss();
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        });
        return v;
    }
}
