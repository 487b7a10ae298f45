/*
 * Shows announcements in a horizontal list and opens the screen an announcement points to. The
 * adapter reports taps to onButtonClick. onButtonClick reads the target arn as "type:id" and,
 * through MainActivity, opens a park, club or event detail screen, or the user request list when
 * there is no arn. Instances must come from newInstance, which supplies the list and context.
 * onResume hides the logo title and toolbar while the fragment is shown.
 */
package com.quadazo.ccranch.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quadazo.ccranch.R;
import com.quadazo.ccranch.activity.MainActivity;
import com.quadazo.ccranch.adapter.AnnouncementAdapter;
import com.quadazo.ccranch.model.AnnouncementModel;

import java.util.ArrayList;
import java.util.List;

public class AnnouncementFragment extends BaseFragment implements AnnouncementAdapter.onAnnouncementButtonClick {

    /**
     * The list is static, so newInstance overwrites it for every instance and it is not restored
     * after the fragment is recreated; the context and the list's view belong to the instance.
     */
    private Context context;
    private RecyclerView recyclerView;
    /**
     * Set to this in onViewCreated and passed to the adapter along with the click listener.
     */
    private AnnouncementFragment announcementFragment;
    private static List<AnnouncementModel> announcementModelList = new ArrayList<>();

    /**
     * Replaces the static list shared by all instances, so the newest call decides what any
     * instance shows.
     */
    public static AnnouncementFragment newInstance(Context con, List<AnnouncementModel> announcementModels) {
        AnnouncementFragment fragment = new AnnouncementFragment();
        fragment.context = con;
        announcementModelList = announcementModels;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_announcement_bottom_sheet, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Any exception during setup is printed and swallowed, leaving the view partly set up.
        try {
            recyclerView = view.findViewById(R.id.announcement_recycler);
            announcementFragment = this;
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            AnnouncementAdapter announcementAdapter = new AnnouncementAdapter(getContext(), announcementModelList, this, announcementFragment);
            recyclerView.setAdapter(announcementAdapter);


            ImageView detailsCross = view.findViewById(R.id.ivBackFromDetails);

            // The cross button pops this fragment off the back stack.
            detailsCross.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popFragment();
                }
            });


        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    @Override
    public void onButtonClick(AnnouncementModel announcementModel) {
        // A target arn "event:42" splits into type "event" and id "42", then opens event 42. An
        // unknown type does nothing. A value without a colon has no element 1, and that index
        // throws ArrayIndexOutOfBoundsException.
        if (announcementModel.getTargetArn() != null && !TextUtils.isEmpty(announcementModel.getTargetArn())) {
            String id = announcementModel.getTargetArn().split(":")[1];
            String type = announcementModel.getTargetArn().split(":")[0];
            switch (type) {
                case "place":
                    gotoPark(id);
                    break;
                case "event":
                    gotoEvent(id);
                    break;
                case "club":
                    gotoClub(id);
                    break;
                default:
                    break;
            }
        } else {
            // Announcements without a target arn open the user request list.
            pushFragment(UserRequestListFragment.newInstance());
        }
    }

    /**
     * The id is parsed with Integer.parseInt, so a non-numeric id throws NumberFormatException.
     * Clubs and parks share PADetailsFragment and are told apart only by the section title string.
     */
    private void gotoClub(String id) {
        // The cast requires the fragment to be hosted by MainActivity; any other host throws
        // ClassCastException.
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.replaceFragment(PADetailsFragment.newInstance(Integer.parseInt(id), getResources().getString(R.string.clubs)), true);

    }

    private void gotoPark(String id) {
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.replaceFragment(PADetailsFragment.newInstance(Integer.parseInt(id), getResources().getString(R.string.parks_amp_amenities)), true);
    }

    private void gotoEvent(String id) {
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.replaceFragment(EventDetailFragment.newInstance(Integer.parseInt(id)), true);
    }

    @Override
    public void onResume() {
        super.onResume();
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.showLogoTitle(false);
        mainActivity.showHideToolBar(false);
    }
}
