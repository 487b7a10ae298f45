package com.quadazo.ccranch.activity;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.quadazo.ccranch.R;

/**
 * The app's hub: a toolbar with the logo title above the fragment container, and a container
 * that covers the whole screen for full-screen fragments.
 */
public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
    }
}
