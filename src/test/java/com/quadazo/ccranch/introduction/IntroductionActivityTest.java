/*
 * First-run flow: with the first-run flag still set, the main activity starts the introduction and
 * finishes. The introduction's pager holds four pages, moved through with left and right arrows.
 * Pressing right on the last page starts the main activity, clears the flag and finishes. A main
 * activity built afterwards stays open and starts nothing.
 */
package com.quadazo.ccranch.introduction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.quadazo.ccranch.R;
import com.quadazo.ccranch.activity.MainActivity;
import com.quadazo.ccranch.app.UserPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IntroductionActivityTest {

    @Test
    public void firstRunShowsFourPagesThenMain() {
        // The first-run flag is still set, so this main activity redirects to the introduction.
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent intro = shadowOf(first).getNextStartedActivity();
        assertEquals(IntroductionActivity.class.getName(), intro.getComponent().getClassName());
        assertTrue(first.isFinishing());

        IntroductionActivity activity = Robolectric.buildActivity(IntroductionActivity.class, intro).setup().get();
        ViewPager pager = activity.findViewById(R.id.activity_introduction_vp);
        View left = activity.findViewById(R.id.activity_introduction_iv_left);
        View right = activity.findViewById(R.id.activity_introduction_iv_right);
        assertEquals(4, pager.getAdapter().getCount());

        // Left on page 0 has no page to go back to, so the pager stays at 0.
        left.performClick();
        assertEquals(0, pager.getCurrentItem());
        // The pager moves 0→1→2, then left brings it back to 1.
        right.performClick();
        right.performClick();
        left.performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.VISIBLE, left.getVisibility());
        // Two more rights reach page 3, the last one, and nothing has been started yet.
        right.performClick();
        right.performClick();
        assertEquals(3, pager.getCurrentItem());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Right on the last page leaves the introduction for the main activity.
        right.performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(UserPreferences.getInstance().isFirstTime());
        assertTrue(activity.isFinishing());

        // Now that the flag is cleared, a new main activity neither redirects nor finishes.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(again).getNextStartedActivity());
        assertFalse(again.isFinishing());
    }
}
