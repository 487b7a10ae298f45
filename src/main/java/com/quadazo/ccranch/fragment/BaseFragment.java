package com.quadazo.ccranch.fragment;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.quadazo.ccranch.R;
import com.quadazo.ccranch.activity.DetailActivity;
import com.quadazo.ccranch.activity.FragmentActivity;

import java.util.List;

/**
 * Base of the app's screens. Works in both hosts (MainActivity and DetailActivity): pushed
 * screens go into the host's full-screen container on the back stack, and popping walks that
 * back stack.
 */
public class BaseFragment extends Fragment {

    // Kept after the fragment leaves its host: a screen that has just been replaced still pushes
    // from a posted runnable.
    private FragmentActivity hostActivity;

    /**
     * Bound to the main looper, so post() runs its action on the UI thread whichever thread calls
     * it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A host of any other type leaves hostActivity null, and then every helper here does
        // nothing.
        if (context instanceof FragmentActivity) {
            hostActivity = (FragmentActivity) context;
        }
    }

    public void showLoader(boolean show) {
        if (hostActivity != null) {
            hostActivity.showLoader(show);
        }
    }

    public void setTitle(String title) {
        if (hostActivity != null) {
            hostActivity.setTitle(title);
        }
    }

    public void setTitle(@StringRes int title) {
        if (hostActivity != null) {
            setTitle(hostActivity.getString(title));
        }
    }

    /**
     * Shows the community logo in the toolbar instead of a title.
     */
    public void showLogoTitle() {
        if (hostActivity != null) {
            hostActivity.showLogoTitle(true);
        }
    }

    /**
     * Runs the action on the main thread after what is already queued there (e.g. a committed
     * fragment transaction).
     */
    public void post(Runnable runnable) {
        handler.post(runnable);
    }

    public void pushFragment(Fragment fragment) {
        pushFragment(fragment, true);
    }

    /**
     * Shows the fragment over this one in the host's full-screen container and puts it on the
     * back stack; with animate the change flips like a card.
     */
    public void pushFragment(Fragment fragment, boolean animate) {
        // Does nothing when detached or when the host is finishing; the fragment is not shown.
        if (hostActivity == null || hostActivity.isFinishing()) {
            return;
        }
        FragmentTransaction transaction = hostActivity.getSupportFragmentManager().beginTransaction();
        if (animate) {
            transaction.setCustomAnimations(R.animator.card_flip_left_in, R.animator.card_flip_left_out,
                    R.animator.card_flip_right_in, R.animator.card_flip_right_out);
        }
        // A screen in the full container is removed by the replace below; hidden as well, a pop
        // would show it again even where the same pop removes it (a whole-stack pop then tells a
        // detached screen it is shown).
        if (isAdded() && getId() != hostActivity.getFullContainerId()) {
            transaction.hide(this);
        }
        // The tag and back-stack name are the class's simple name, so two pushed screens of one
        // class share both.
        transaction.replace(hostActivity.getFullContainerId(), fragment, fragment.getClass().getSimpleName());
        transaction.addToBackStack(fragment.getClass().getSimpleName());
        // Does not throw after the host's state is saved, but a transaction committed then can be
        // lost if the host is later restored.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Goes back one screen; a DetailActivity with nothing left to go back to closes.
     */
    public void popFragment() {
        if (hostActivity == null) {
            return;
        }
        FragmentManager fragmentManager = hostActivity.getSupportFragmentManager();
        // In a host other than DetailActivity, an empty back stack leaves the screen as it is.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
        } else if (hostActivity instanceof DetailActivity) {
            hostActivity.finish();
        }
    }

    /**
     * Goes back to the host's first screen; a DetailActivity closes, back to the screen that opened it.
     */
    public void popToRootFragment() {
        if (hostActivity == null) {
            return;
        }
        // A DetailActivity's back stack is never popped here; the whole activity closes instead.
        if (hostActivity instanceof DetailActivity) {
            hostActivity.finish();
            return;
        }
        FragmentManager fragmentManager = hostActivity.getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            // A null name with INCLUSIVE pops every entry, leaving only what was never added to
            // the back stack.
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Called by the host when permissions this screen asked for were granted.
     */
    public void onPermissionsGranted(int requestCode, List<String> perms) {
    }
}
