/*
 * Plays a video full screen from the URL passed in the launching intent's extras under "url", with
 * standard playback controls anchored to the video view. Both the close icon and the back button
 * end the screen through gotoAR, which only calls finish.
 */
package com.quadazo.ccranch.activity;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.quadazo.ccranch.R;

public class FullScreenVideoViewActivity extends AppCompatActivity {
    private static final String URL = "url";
    private VideoView videoView;
    private MediaController mediaController;
    ImageView ivClose;
    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_screen_video_view);
        videoView = findViewById(R.id.videoView);
        ivClose = findViewById(R.id.ivClose);
        Bundle bundle = getIntent().getExtras();
        // The launching intent must carry extras with a "url" string. With no extras, getExtras
        // returns null and this line throws.
        url = bundle.getString(URL);

        mediaController = new MediaController(this);
        Uri uri = Uri.parse(url);
        videoView.setVideoURI(uri);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        videoView.start();
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoAR();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        gotoAR();
    }

    private void gotoAR() {

        finish();


    }


}
