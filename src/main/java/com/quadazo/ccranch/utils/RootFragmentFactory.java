/*
 * Chooses the fragment for a menu id by scanning the menu list in order and acting on the first
 * matching entry. Entries that have an item type match on their id with "100" in front. Those
 * without a type match on tempID and are then chosen by their string id. Null is returned when
 * nothing produces a fragment.
 */
package com.quadazo.ccranch.utils;

import com.quadazo.ccranch.fragment.BaseFragment;
import com.quadazo.ccranch.fragment.FollowingFragment;
import com.quadazo.ccranch.fragment.MyRanchLifeFragment;
import com.quadazo.ccranch.fragment.PAFragment;
import com.quadazo.ccranch.fragment.RecurringFragment;
import com.quadazo.ccranch.fragment.SettingFragment;
import com.quadazo.ccranch.model.Menus;

import java.util.List;

public class RootFragmentFactory {
    public static BaseFragment getFragment(int tempID,List<Menus> list){
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getItemType() != null) {
                // The match compares text, ignoring case. For example, an entry with id 7 becomes
                // "1007" and matches tempID 1007.
                if (("100" + list.get(i).getId()).equalsIgnoreCase(tempID + "")) {
                    // A match whose type is neither event nor place returns nothing here, so the
                    // scan goes on to later entries.
                    if (list.get(i).getItemType().equalsIgnoreCase("event")) {
                        return RecurringFragment.newInstance("Event List", list.get(i).getId(),list.get(i).getName());

                    } else if (list.get(i).getItemType().equalsIgnoreCase("place")) {
                        // These PAFragment fields are static, so they are shared by every instance
                        // and overwritten by the last place opened.
                        PAFragment.lsSmartButtonClicked = null;
                        PAFragment.lsDetailViewed = null;
                        PAFragment.firstTitle=list.get(i).getName();

                        return PAFragment.newInstance(list.get(i).getId(),list.get(i).getName(), "Parks & Amenities");

                    }
                }
            } else if (list.get(i).getTempID() == tempID) {
                switch (list.get(i).getStrId()) {
                    case "my_feed":
                        return MyRanchLifeFragment.newInstance();
                    case "neighbors":
                        return FollowingFragment.newInstance();

                    case "settings":
                        return SettingFragment.newInstance("SIDE_MENU_SETTING");

                    case "clubs":
                        return PAFragment.newInstance("Clubs");

                    case "parks":
                        return PAFragment.newInstance("Parks & Amenities");

                    case "programming":
                        return RecurringFragment.newInstance("Programming");

                    case "upcoming_events":
                        return RecurringFragment.newInstance("Upcoming Events");

                    case "community_calendar":
                        return RecurringFragment.newInstance("Community Calendar");

                    case "fitness":
                        return RecurringFragment.newInstance("Fitness");

                }
                // Any string id not listed falls back to the feed, so an untyped match never
                // yields null.
                return MyRanchLifeFragment.newInstance();
            }
        }
        // This is reached only when no entry matched, or when typed matches had unknown types.
        return null;
    }
}
