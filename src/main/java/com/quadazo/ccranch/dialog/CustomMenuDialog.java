/*
 * Full-screen, untitled dialog whose recycler and menu button views are left in public fields for
 * the caller to fill after onCreate runs. Closing it with the back icon or the system back key
 * sets MainActivity.doublePressed to true.
 */
package com.quadazo.ccranch.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.quadazo.ccranch.R;
import com.quadazo.ccranch.activity.MainActivity;

public class CustomMenuDialog extends Dialog {

    public ImageView ivBack;
    public RecyclerView customMenuRecycler;
    public LinearLayout firstMenuButton;
    public TextView firstCustomMenuButton;

    public CustomMenuDialog(@NonNull Context context) {
        super(context, R.style.DialogTheme);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_menu_custom);
        // The window is resized after setContentView so the dialog fills the screen instead of
        // wrapping its content.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        ivBack = findViewById(R.id.ivBackFromDetails);
        customMenuRecycler = findViewById(R.id.menu_recycler);
        firstMenuButton = findViewById(R.id.first_menu_button);
        firstCustomMenuButton = findViewById(R.id.first_custom_menu_button);
        ivBack.setOnClickListener(view -> {
            MainActivity.doublePressed = true;
            dismiss();
        });
    }

    @Override
    public void onBackPressed() {
        // The default handling cancels the dialog first; the flag is then set the same way as for
        // the back icon.
        super.onBackPressed();
        MainActivity.doublePressed = true;
    }
}
