package com.quadazo.ccranch.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.quadazo.ccranch.R;
import com.quadazo.ccranch.fragment.ChatFragment;
import com.quadazo.ccranch.fragment.ZendeskFragment;
import com.quadazo.ccranch.model.ZendeskActionModel;
import com.quadazo.ccranch.multipleimagepicker.ImagePicker;

/**
 * Second host of the app's screens, opened over MainActivity for a request's chat ("chat",
 * "chatWithReload") or the results of a server-action search ("zendesk_search"). Its screens
 * (each with its own back icon and title) go into the full-screen container, which covers the
 * activity's own header; that header is what shows when no screen is there.
 */
public class DetailActivity extends FragmentActivity {

    /**
     * The screen for this activity is chosen from the "type" extra, and its title comes from the
     * "title" extra.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);

        ImageView ivBackFromDetails = findViewById(R.id.ivBackFromDetails);
        ivBackFromDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Screens opened from here with addToBackStack go back one at a time. The first
                // screen is never on the back stack, so from it the icon closes the activity.
                if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    getSupportFragmentManager().popBackStack();
                } else {
                    finish();
                }
            }
        });

        Intent intent = getIntent();
        // The title is set on every creation, including recreation, because the header is rebuilt
        // with the layout.
        String title = intent.getStringExtra("title");
        TextView tvDetailTitle = findViewById(R.id.tvDetailTitle);
        tvDetailTitle.setText(title);

        // After recreation the fragment manager has already restored the screen. Adding it again
        // would stack a second copy.
        if (savedInstanceState != null) {
            return;
        }
        String type = intent.getStringExtra("type");
        String modelType = intent.getStringExtra("modelType");
        boolean respondable = intent.getBooleanExtra("respondable", false);
        boolean showBack = intent.getBooleanExtra("showBack", false);
        // A missing or unknown type leaves the container empty, so only the header shows.
        if ("zendesk_search".equals(type)) {
            ZendeskActionModel chatModel = (ZendeskActionModel) intent.getSerializableExtra("chatModel");
            replaceFragments(ZendeskFragment.newInstance(chatModel, modelType, respondable, showBack, title), false, false);
        } else if ("chatWithReload".equals(type)) {
            // When "isReload" is absent it defaults to true.
            replaceFragments(ChatFragment.newInstance(intent.getStringExtra("id"), intent.getBooleanExtra("isReload", true),
                    modelType, respondable, showBack, title), false, false);
        } else if ("chat".equals(type)) {
            replaceFragments(ChatFragment.newInstance(intent.getStringExtra("id"), modelType, respondable, showBack, title), false, false);
        }
    }

    /**
     * Lets the user pick an image through the chat's chooser; its path goes to the chat as the
     * local broadcast "custom-event-name" with the extra "message".
     */
    public void openImagePicker() {
        ImagePicker.getInstance().setActivity(this).createImageChooser();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results go on to the picker so that the chosen image reaches the chat.
        ImagePicker.getInstance().onActivityResult(requestCode, resultCode, data);
    }
}
