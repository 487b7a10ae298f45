package com.quadazo.ccranch.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import androidx.appcompat.widget.Toolbar;

import com.quadazo.ccranch.R;
import com.quadazo.ccranch.app.UserPreferences;
import com.quadazo.ccranch.introduction.IntroductionActivity;
import com.quadazo.ccranch.service.TrackerService;

/**
 * The app's hub: a toolbar with the logo title above the fragment container, and a container
 * that covers the whole screen for full-screen fragments. The intro runs first on a first start;
 * TrackerService is bound while a user is logged in.
 */
public class MainActivity extends FragmentActivity {

    private boolean isBound;

    private final ServiceConnection trackerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UserPreferences preferences = UserPreferences.getInstance();
        if (preferences.isFirstTime()) {
            startActivity(new Intent(this, IntroductionActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        if (preferences.isLogin()) {
            Intent tracker = new Intent(this, TrackerService.class);
            startService(tracker);
            isBound = bindService(tracker, trackerConnection, Context.BIND_AUTO_CREATE);
        }
    }

    public void doUnbindService() {
        if (isBound) {
            unbindService(trackerConnection);
            isBound = false;
        }
    }

    @Override
    protected void onDestroy() {
        doUnbindService();
        super.onDestroy();
    }
}
