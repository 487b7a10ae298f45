package com.quadazo.ccranch.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quadazo.ccranch.R;
import com.quadazo.ccranch.fragment.ChatFragment;
import com.quadazo.ccranch.fragment.ZendeskFragment;
import com.quadazo.ccranch.model.ZendeskActionModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Second host of the app's screens, opened over MainActivity for a request's chat ("chat",
 * "chatWithReload") or the results of a server-action search ("zendesk_search"). Its screens
 * (each with its own back icon and title) go into the full-screen container, which covers the
 * activity's own header; that header is what shows when no screen is there.
 */
public class DetailActivity extends FragmentActivity {

    private static final int REQUEST_PICK_IMAGE = 742;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);

        ImageView ivBackFromDetails = findViewById(R.id.ivBackFromDetails);
        ivBackFromDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    getSupportFragmentManager().popBackStack();
                } else {
                    finish();
                }
            }
        });

        Intent intent = getIntent();
        String title = intent.getStringExtra("title");
        TextView tvDetailTitle = findViewById(R.id.tvDetailTitle);
        tvDetailTitle.setText(title);

        if (savedInstanceState != null) {
            return;
        }
        String type = intent.getStringExtra("type");
        String modelType = intent.getStringExtra("modelType");
        boolean respondable = intent.getBooleanExtra("respondable", false);
        boolean showBack = intent.getBooleanExtra("showBack", false);
        if ("zendesk_search".equals(type)) {
            ZendeskActionModel chatModel = (ZendeskActionModel) intent.getSerializableExtra("chatModel");
            replaceFragments(ZendeskFragment.newInstance(chatModel, modelType, respondable, showBack, title), false, false);
        } else if ("chatWithReload".equals(type)) {
            replaceFragments(ChatFragment.newInstance(intent.getStringExtra("id"), intent.getBooleanExtra("isReload", true),
                    modelType, respondable, showBack, title), false, false);
        } else if ("chat".equals(type)) {
            replaceFragments(ChatFragment.newInstance(intent.getStringExtra("id"), modelType, respondable, showBack, title), false, false);
        }
    }

    /**
     * Shows the fragment in the full-screen container in place of what is there, optionally on
     * the back stack and with the card flip.
     */
    public void replaceFragments(Fragment fragment, boolean addToBackStack, boolean animate) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (animate) {
            transaction.setCustomAnimations(R.animator.card_flip_left_in, R.animator.card_flip_left_out,
                    R.animator.card_flip_right_in, R.animator.card_flip_right_out);
        }
        transaction.replace(getFullContainerId(), fragment, fragment.getClass().getSimpleName());
        if (addToBackStack) {
            transaction.addToBackStack(fragment.getClass().getSimpleName());
        }
        transaction.commitAllowingStateLoss();
    }

    /**
     * Lets the user pick an image; its path goes to the chat as the local broadcast
     * "custom-event-name" with the extra "message".
     */
    public void openImagePicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        try {
            startActivityForResult(Intent.createChooser(intent, getString(R.string.select_image)), REQUEST_PICK_IMAGE);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.no_image_picker), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK_IMAGE || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        String path = copyToCache(data.getData());
        if (path != null) {
            Intent message = new Intent("custom-event-name");
            message.putExtra("message", path);
            LocalBroadcastManager.getInstance(this).sendBroadcast(message);
        }
    }

    /**
     * Copies the picked content into a file of its own, since the chat reads the image from a
     * path; null when it can't be read.
     */
    private String copyToCache(Uri uri) {
        File file = new File(getCacheDir(), "picked_" + System.currentTimeMillis() + ".jpg");
        try (InputStream in = getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) {
                return null;
            }
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
