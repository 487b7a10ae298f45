/*
 * Runs a four-page swipeable introduction, then hands off to MainActivity. onCreate builds the
 * pager adapter and one tab per page, and registers this activity as listener for the pager, the
 * tabs and the left, right and done arrows. Page changes keep the selected tab and the arrow
 * visibility in step, and the isSelected flag lets a second scroll callback on the last page exit.
 * Every exit path clears the first-time flag in UserPreferences, starts MainActivity and calls
 * finish(), so Back does not return to this screen.
 */
package com.quadazo.ccranch.introduction;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.quadazo.ccranch.R;
import com.quadazo.ccranch.activity.FragmentActivity;
import com.quadazo.ccranch.activity.MainActivity;
import com.quadazo.ccranch.app.UserPreferences;

public class IntroductionActivity extends FragmentActivity implements ViewPager.OnPageChangeListener, View.OnClickListener,
        TabLayout.OnTabSelectedListener {

    private ViewPager viewPager;
    private TabLayout tabLayout;
    private IntroductionFragmentAdapter introductionFragmentAdapter;
    private ImageView leftImageView, rightImageView, doneImageView;
    /**
     * Set by the first scroll callback seen on the last page so the next one exits; cleared when
     * page 0 or a middle page is selected.
     */
    private boolean isSelected = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_introduction);
        viewPager = findViewById(R.id.activity_introduction_vp);
        tabLayout = findViewById(R.id.activity_introduction_tab_layout);
        // The tabs are built and kept in step with the pager but stay invisible.
        tabLayout.setVisibility(View.INVISIBLE);
        leftImageView = findViewById(R.id.activity_introduction_iv_left);
        rightImageView = findViewById(R.id.activity_introduction_iv_right);
        doneImageView = findViewById(R.id.activity_introduction_iv_done);
        viewPager.addOnPageChangeListener(this);
        tabLayout.addOnTabSelectedListener(this);
        // The adapter has to exist before setTabLayout runs, because that method reads its page
        // count.
        introductionFragmentAdapter = new IntroductionFragmentAdapter(getSupportFragmentManager());
        setTabLayout();
        viewPager.setAdapter(introductionFragmentAdapter);
        viewPager.setCurrentItem(0);

        leftImageView.setOnClickListener(this);
        rightImageView.setOnClickListener(this);
        doneImageView.setOnClickListener(this);
    }

    /**
     * Adds one tab per adapter page (four), each with a custom view inflated from
     * row_introduction_tab_layout that shows page_1.
     */
    private void setTabLayout() {
        for (int i = 0; i < introductionFragmentAdapter.getCount(); i++) {
            TabLayout.Tab tab = tabLayout.newTab();
            @SuppressLint("InflateParams") View view = LayoutInflater.from(this).inflate(R.layout.row_introduction_tab_layout, null);
            ImageView imageView = view.findViewById(R.id.row_introduction_tab_layout_iv);
            imageView.setImageResource((R.drawable.page_1));
            tab.setCustomView(view);
            tabLayout.addTab(tab);
        }
    }
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        // A further scroll while already on the last page leaves the introduction
        if (position == introductionFragmentAdapter.getCount() - 1) {
            rightImageView.setVisibility(View.VISIBLE);
            leftImageView.setVisibility(View.VISIBLE);
            // The first call on the last page only arms the flag: arriving on page 3 sets it true,
            // and a later call while still on page 3 finds it true and leaves.
            if (isSelected) {
                UserPreferences.getInstance().setFirstTime(false);
                Intent intent=new Intent(this, MainActivity.class);
                startActivity(intent);
                finish();

            }
            isSelected = true;
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Keeps the hidden tab strip on the pager's index; if that changes the selected tab,
        // onTabSelected then points the pager at the page it already shows.
        tabLayout.getTabAt(position).select();
        // On the first page there is no back arrow, done is hidden, and the exit flag is disarmed.
        if(position==0){

            leftImageView.setVisibility(View.INVISIBLE);
            rightImageView.setVisibility(View.VISIBLE);
            doneImageView.setVisibility(View.GONE);
            isSelected = false;


        }else if (position == introductionFragmentAdapter.getCount() - 1) {
            // On the last page both arrows show and isSelected is left unchanged, so
            // onPageScrolled can arm it and then use it.
            rightImageView.setVisibility(View.VISIBLE);
            leftImageView.setVisibility(View.VISIBLE);
        } else {
            leftImageView.setVisibility(View.VISIBLE);
            rightImageView.setVisibility(View.VISIBLE);
            doneImageView.setVisibility(View.GONE);
            isSelected = false;
        }

    }


    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.activity_introduction_iv_left:
                // Steps back only when a previous page exists, so a tap on page 0 does nothing.
                if (viewPager.getCurrentItem() - 1 >= 0) {
                    viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
                }
                break;
            case R.id.activity_introduction_iv_right:
                if (viewPager.getCurrentItem() <= introductionFragmentAdapter.getCount() - 1) {
                    // Before the last page this advances one page; on the last page (index 3 of
                    // four) the right arrow leaves the introduction instead.
                    if (viewPager.getCurrentItem() < introductionFragmentAdapter.getCount() - 1) {
                        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                    } else if (viewPager.getCurrentItem() == introductionFragmentAdapter.getCount() - 1) {
                        UserPreferences.getInstance().setFirstTime(false);
                        Intent intent=new Intent(this, MainActivity.class);
                        startActivity(intent);


                        finish();
                    }
                }
                break;
            case R.id.activity_introduction_iv_done:
                // Done leaves from any page, with the same three steps as the other exits.
                UserPreferences.getInstance().setFirstTime(false);
                Intent intent=new Intent(this, MainActivity.class);
                startActivity(intent);
                finish();

                break;
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    /**
     * Supplies each page as a new IntroductionFragment, and the position it passes decides that
     * page's background.
     */
    private class IntroductionFragmentAdapter extends FragmentStatePagerAdapter {
        public IntroductionFragmentAdapter(FragmentManager supportFragmentManager) {
            super(supportFragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            IntroductionFragment introductionFragment = new IntroductionFragment();
            Bundle bundle = new Bundle();
            // The key "count" must match what IntroductionFragment reads; positions 0 to 3 map to
            // background1 to background4.
            bundle.putInt("count", position);
            introductionFragment.setArguments(bundle);
            return introductionFragment;
        }

        @Override
        public int getCount() {
            // Fixed page count that the tabs, the arrow bounds and both last-page exits all derive
            // from.
            return 4;
        }

    }
}
