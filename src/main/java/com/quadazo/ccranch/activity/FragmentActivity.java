package com.quadazo.ccranch.activity;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.quadazo.ccranch.R;

/**
 * Base activity of the app's screens: a blocking loader, message dialogs and the id of the
 * full-screen fragment container.
 */
public class FragmentActivity extends androidx.appcompat.app.AppCompatActivity {

    private Dialog loader;

    /**
     * Shows or hides a spinner that blocks the screen; calls after the activity has finished are
     * ignored.
     */
    public void showLoader(boolean show) {
        if (show) {
            // Shows do not nest: a second show while one is up does nothing, and a single hide
            // dismisses it.
            if (isFinishing() || (loader != null && loader.isShowing())) {
                return;
            }
            loader = new Dialog(this);
            loader.setContentView(new ProgressBar(this));
            // Not cancelable, so back and outside taps cannot dismiss it while a request runs.
            loader.setCancelable(false);
            if (loader.getWindow() != null) {
                // The transparent window leaves only the spinner visible.
                loader.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            loader.show();
        } else if (loader != null) {
            // A dialog is not dismissed once its activity is destroyed. The reference is dropped
            // either way, so the next show builds a fresh one.
            if (loader.isShowing() && !isDestroyed()) {
                loader.dismiss();
            }
            loader = null;
        }
    }

    public void showToastDialog(String message, Context context) {
        showAlertDialog(context, getString(R.string.app_name), message);
    }

    public void showAlertDialog(Context context, String title, String message) {
        if (isFinishing()) {
            return;
        }
        // The dialog is built on the given context, not necessarily on this activity.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public void startIndicator() {
        showLoader(true);
    }

    public void stopIndicator() {
        showLoader(false);
    }

    /**
     * The container that covers the whole screen, toolbar included.
     */
    public int getFullContainerId() {
        return R.id.activity_fragment_full_container;
    }

    /**
     * Shows the fragment in the full-screen container in place of what is there, optionally on
     * the back stack and with the card flip.
     */
    public void replaceFragments(Fragment fragment, boolean addToBackStack, boolean animate) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (animate) {
            // The four animators are the enter, exit, pop-enter and pop-exit animations, in that
            // order.
            transaction.setCustomAnimations(R.animator.card_flip_left_in, R.animator.card_flip_left_out,
                    R.animator.card_flip_right_in, R.animator.card_flip_right_out);
        }
        // The tag and the back-stack name are the fragment's simple class name, so two screens of
        // one class share a tag.
        transaction.replace(getFullContainerId(), fragment, fragment.getClass().getSimpleName());
        if (addToBackStack) {
            transaction.addToBackStack(fragment.getClass().getSimpleName());
        }
        // A commit after the state is saved does not throw, but it may be lost if the activity is
        // recreated.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Shows the logo in the toolbar in place of the title, or the title in place of the logo.
     * A host without the logo view or an action bar is left as it is.
     */
    public void showLogoTitle(boolean show) {
        View logo = findViewById(R.id.iv_logo_title);
        if (logo != null) {
            logo.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(!show);
        }
    }
}
