/*
 * Full-screen dialog holding a web view, a loading indicator and a share button, all exposed as
 * public fields for the caller to load and control after onCreate. Its back card dismisses it and
 * sets MainActivity.isShareButtonClicked to true.
 */
package com.quadazo.ccranch.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;

import com.quadazo.ccranch.R;
import com.quadazo.ccranch.activity.MainActivity;
import com.quadazo.ccranch.utils.AdvancedWebView;
import com.wang.avi.AVLoadingIndicatorView;

public class RegisterDialog extends Dialog {

    public AdvancedWebView advancedWebView;
    public CardView ivBack;
    public AVLoadingIndicatorView dot_indicator;
    public ImageView shareButton;

    public RegisterDialog(@NonNull Context context) {
        super(context, R.style.DialogTheme);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_register);
        // The window is stretched to fill the screen after the layout is set; the fields are null
        // until onCreate runs on the first show.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        ivBack = findViewById(R.id.ivBack);
        advancedWebView = findViewById(R.id.register_web);
        dot_indicator = findViewById(R.id.dot_indicator);
        shareButton = findViewById(R.id.share);

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RegisterDialog.this.dismiss();
                // Set after dismiss; the flag is a static on MainActivity, so it outlives this
                // dialog.
                MainActivity.isShareButtonClicked = true;
            }
        });
    }

}
