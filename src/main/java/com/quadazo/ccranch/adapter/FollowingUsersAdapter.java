/*
 * Shows a list of users in a ListView, each row with name, contact details, a follower count or
 * roles, a picture and a follow switch, and offers a first-name search. Two lists are kept:
 * followingUsers is what the list shows, and followingUsersForFilter is the source that
 * FilterUnfollowData searches before swapping its result into followingUsers. addUsers adds only
 * followed users to both lists, while addUnFollowUsers replaces both with the batch as given.
 * Toggling a row's switch writes the state into the model and sends a toggle request that needs
 * the context to be a MainActivity, and tapping a row hands the user to the Listener.
 */
package com.quadazo.ccranch.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.google.gson.JsonObject;
import com.quadazo.ccranch.R;
import com.quadazo.ccranch.activity.MainActivity;
import com.quadazo.ccranch.model.CommonResponse;
import com.quadazo.ccranch.model.FollowingUser;
import com.quadazo.ccranch.rest.ApiCallback;
import com.quadazo.ccranch.rest.ApiClient;
import com.quadazo.ccranch.rest.ApiInterface;
import com.quadazo.ccranch.utils.CircleTransform;
import com.quadazo.ccranch.utils.CommonUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Locale;

import retrofit2.Call;

public class FollowingUsersAdapter extends BaseAdapter implements Filterable {


    /**
     * Rows currently shown; getCount, getItem and getView all read this list, and publishResults
     * replaces it with the filter result.
     */
    private ArrayList<FollowingUser> followingUsers;
    /**
     * Unfiltered source for the search; an empty query publishes a copy of it.
     */
    private ArrayList<FollowingUser> followingUsersForFilter;
    private Context context;
    private LayoutInflater inflater;
    private Listener listener;

    /**
     * Created on the first getFilter call and reused after that.
     */
    private FilterUnfollowData unFollowFilter;


    /**
     * Told when a row is tapped; getView always passes true as isFollowedUser.
     */
    public interface Listener {
        void onBtnEditClicked(FollowingUser user,boolean isFollowedUser);
    }

    public FollowingUsersAdapter(Context context, Listener listener) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.followingUsers = new ArrayList<>();
        this.followingUsersForFilter = new ArrayList<>();
        this.listener = listener;
    }

    /**
     * Appends to both lists only the users whose getFollowed() is true, so repeated calls add
     * after earlier rows; for example, a batch of five with two followed adds two rows.
     */
    public void addUsers(ArrayList<FollowingUser> followingUsers) {
        if (this.followingUsers.isEmpty()) {
            this.followingUsers.clear();
            this.followingUsersForFilter.clear();
        }
        for (FollowingUser followingUser : followingUsers) {
            if (followingUser.getFollowed()) {
                this.followingUsers.add(followingUser);
                this.followingUsersForFilter.add(followingUser);
            }
        }

        this.followingUsers.trimToSize();
        this.followingUsersForFilter.trimToSize();
        notifyDataSetChanged();
    }

    /**
     * Replaces both lists with the whole batch, followed or not, so each row picks its layout from
     * its own followed flag.
     */
    public void addUnFollowUsers(ArrayList<FollowingUser> followingUsers) {
        this.followingUsers.clear();
        this.followingUsersForFilter.clear();
            this.followingUsers.addAll(followingUsers);
            this.followingUsersForFilter.addAll(followingUsers);
        this.followingUsers.trimToSize();
        this.followingUsersForFilter.trimToSize();
        notifyDataSetChanged();
    }

    /**
     * Removes from the shown list only; followingUsersForFilter still holds the user for later
     * searches.
     */
    public void removeUser(FollowingUser followingUser) {
        followingUsers.remove(followingUser);
        notifyDataSetChanged();
    }

    public void clearUsers(){
        followingUsers.clear();
        followingUsersForFilter.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return followingUsers.size();
    }

    @Override
    public FollowingUser getItem(int i) {
        return followingUsers.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position serves as the id, so an id belongs to a slot, not to a user, and changes
        // after filtering.
        return i;
    }

    @Override
    public Filter getFilter() {
        if (unFollowFilter == null) {
            unFollowFilter = new FilterUnfollowData();
        }
        return unFollowFilter;
    }

    /**
     * Followed and unfollowed users have their own row layouts, so a recycled row is one of the
     * same layout.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Gives 0 for followed and 1 for not, within the two types declared above and matching the
        // layout chosen in getView, so a recycled row always has the right layout.
        return getItem(position).getFollowed() ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        Holder holder;
        final FollowingUser item = getItem(position);
        // Only new rows are inflated; a recycled convertView already has this item's layout
        // because getItemViewType keeps the two kinds apart.
        if (convertView == null) {
            holder = new Holder();
            if (item.getFollowed()) {
                view = inflater.inflate(R.layout.row_following_user_adapter, parent, false);
            } else {
                view = inflater.inflate(R.layout.row_unfollowing_user_adapter, parent, false);
            }
            // Both layouts are searched with the same ids, and every field is used later without a
            // null check, so each layout needs all of these views.
            holder.nameTextView = view.findViewById(R.id.row_following_user_tv_name);
            holder.phoneTextview = view.findViewById(R.id.row_following_user_tv_pohone);
            holder.emailTextview = view.findViewById(R.id.row_following_user_tv_email);
            holder.addressTextView = view.findViewById(R.id.row_following_user_tv_address);
            holder.followerTextView = view.findViewById(R.id.row_following_user_tv_followers);
            holder.iconImageView = view.findViewById(R.id.row_following_user_iv_icon);
            holder.view_main = view.findViewById(R.id.view_main);
            holder.view_main2 = view.findViewById(R.id.view_main2);
            holder.lay_email = view.findViewById(R.id.lay_email);
            holder.lay_phone = view.findViewById(R.id.lay_phone);
            holder.lay_address = view.findViewById(R.id.lay_address);
            holder.lay_image = view.findViewById(R.id.lay_image);
            holder.lay_image2 = view.findViewById(R.id.lay_image2);
            holder.listItem = view.findViewById(R.id.list_item);
            holder.followAndUnFollowCheckBox = view.findViewById(R.id.follower_user);

            view.setTag(holder);
        } else {
            view = convertView;
            holder = (Holder) view.getTag();
        }
        holder.nameTextView.setText(String.format(Locale.getDefault(), "%s %s",  item.firstName, item.lastName));

        // After all the blocks below, view_main2 is visible exactly when email is non-null,
        // because the email block sets it again, and view_main is visible exactly when address is
        // non-null.
        if (item.phone!=null ) {
            holder.view_main2.setVisibility(View.VISIBLE);
        }else if (item.email!=null){
            holder.view_main2.setVisibility(View.VISIBLE);
        }else if (item.address !=null){
            holder.view_main2.setVisibility(View.GONE);
        }else{
            holder.view_main2.setVisibility(View.GONE);
        }

        // Each block sets visibility in both branches because a recycled row would otherwise keep
        // the previous user's state.
        if (item.phone!=null ) {
            holder.phoneTextview.setVisibility(View.VISIBLE);

            holder.lay_phone.setVisibility(View.VISIBLE);
            holder.phoneTextview.setText(String.format(Locale.getDefault(), item.phone));
        }else{
            holder.phoneTextview.setVisibility(View.GONE);

            holder.lay_phone.setVisibility(View.GONE);
        }

        if (item.email!=null) {
            holder.emailTextview.setVisibility(View.VISIBLE);
            holder.lay_email.setVisibility(View.VISIBLE);
            holder.view_main2.setVisibility(View.VISIBLE);
            holder.emailTextview.setText(String.format(Locale.getDefault(), item.email));
        }else{
            holder.emailTextview.setVisibility(View.GONE);
            holder.lay_email.setVisibility(View.GONE);
            holder.view_main2.setVisibility(View.GONE);
        }

        if (item.address!=null){
            holder.lay_address.setVisibility(View.VISIBLE);
            holder.addressTextView.setText( item.address);
            holder.view_main.setVisibility(View.VISIBLE);

        }else{
            holder.lay_address.setVisibility(View.GONE);
            holder.view_main.setVisibility(View.GONE);
        }
        if (item.address==null&&item.email==null){
            holder.view_main.setVisibility(View.GONE);
            holder.view_main2.setVisibility(View.GONE);
        }
        // When the settings identifier is "user_role" (case ignored), the row shows the roles
        // joined by commas instead of a count; for example, roles A and B give "A,B".
        if (item.getSettings_identifier() != null && !TextUtils.isEmpty(item.getSettings_identifier()) && item.getSettings_identifier().equalsIgnoreCase("user_role")) {
            holder.followerTextView.setText(TextUtils.join(",", item.getRoles()));
        } else {
            // The wording follows the count: 0 gives "0 Followers", 1 gives "1 Follower", and any
            // other value, such as 7, gives "7 Followers".
            if (item.followers == 0) {
                holder.followerTextView.setText(String.format(Locale.getDefault(), "%s", "0" + ' ' + "Followers"));

            } else if (item.followers == 1) {
                holder.followerTextView.setText(String.format(Locale.getDefault(), "%d %s", item.followers, "Follower"));

            } else {
                holder.followerTextView.setText(String.format(Locale.getDefault(), "%d %s", item.followers, "Followers"));

            }
        }
        // Traced with the chain below: a null picture leaves lay_image2 visible and lay_image
        // gone. An empty picture first shows lay_image, then the chain swaps the two again. A
        // non-empty picture keeps lay_image visible with lay_image2 gone and loads it.
        if (item.getPicture() != null) {

            holder.lay_image.setVisibility(View.VISIBLE);
            holder.lay_image2.setVisibility(View.GONE);
        } else {
            holder.lay_image2.setVisibility(View.VISIBLE);

        }
        // Both non-empty branches load alike: Picasso shrinks only images larger than 512 by 512,
        // never enlarging smaller ones, applies CircleTransform and decodes as ARGB_8888.
        if (!TextUtils.isEmpty(item.getPicture()) && item.getFollowed()) {
            Picasso.get().load(String.format("%s", item.getPicture())).resize(512, 512).onlyScaleDown().transform(new CircleTransform()).config(Bitmap.Config.ARGB_8888).into(holder.iconImageView);
        } else if (!TextUtils.isEmpty(item.getPicture()) && !item.getFollowed()) {
            Picasso.get().load(String.format("%s", item.getPicture())).resize(512, 512).onlyScaleDown().transform(new CircleTransform()).config(Bitmap.Config.ARGB_8888).into(holder.iconImageView);
        } else if (TextUtils.isEmpty(item.getPicture()) && !item.getFollowed()) {
            holder.lay_image2.setVisibility(View.VISIBLE);
            holder.lay_image.setVisibility(View.GONE);
        } else {
            holder.lay_image2.setVisibility(View.VISIBLE);
            holder.lay_image.setVisibility(View.GONE);
        }

        // The switch state comes from the model, and a toggle is written back to it, so a recycled
        // or rebound row shows the state after the click.
        holder.followAndUnFollowCheckBox.setChecked(item.isFollowed);
        // A click listener, not a change listener, so the setChecked above sends no request when a
        // row is rebound; it is set again on each bind so it refers to the current item.
        holder.followAndUnFollowCheckBox.setOnClickListener(v -> {
            item.setFollowed(holder.followAndUnFollowCheckBox.isChecked());
            // The checked state only chooses the success message, since the request itself carries
            // no state and just toggles.
            doFollowUnFollowUser(String.valueOf(item.getId()), holder.followAndUnFollowCheckBox.isChecked());
        });
        holder.listItem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Passes true whichever layout the row uses.
                listener.onBtnEditClicked(item, true);
            }
        });

        return view;
    }

    /**
     * Shows the loader, then sends an empty JSON body to users/<id>/toggle_following. Both
     * callbacks hide the loader, and on success the follow or unfollow message is chosen by
     * isUserFollowed. The casts need the context to be a MainActivity.
     */
    private void doFollowUnFollowUser(String followingUserId, Boolean isUserFollowed) {
        final MainActivity parentActivity = (MainActivity) context;
        parentActivity.showLoader(true);
        ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
        JsonObject params = new JsonObject();
        Call<CommonResponse> call = apiInterface.toggleUserFollowing("users" + "/" + followingUserId + "/" + "toggle_following", params);

        call.enqueue(new ApiCallback<CommonResponse>((MainActivity) context) {
            @Override
            public void onSuccess(CommonResponse body) {
                parentActivity.showLoader(false);
                if (isUserFollowed) {
                    CommonUtils.showSuccessToastDialog(context.getResources().getString(R.string.follow_to_person_msg), context);
                } else {
                    CommonUtils.showSuccessToastDialog(context.getResources().getString(R.string.un_follow_to_person_msg), context);
                }
            }

            @Override
            public void onFailure(Call<CommonResponse> call, Throwable t) {
                // ApiCallback handles the failure first; the model and switch keep the new state
                // after a failed request.
                super.onFailure(call, t);
                parentActivity.showLoader(false);
            }
        });

    }

    /**
     * Caches one row's view lookups and is stored as that row's tag, so recycled rows skip
     * findViewById.
     */
    private class Holder {
        private TextView nameTextView,followerTextView;
        TextView addressTextView, emailTextview,phoneTextview;
        private ImageView iconImageView;
        View view_main,view_main2;
        LinearLayout lay_email,lay_address,lay_phone,lay_image,lay_image2;
        private LinearLayout listItem;
        private SwitchCompat followAndUnFollowCheckBox;

    }

    private class FilterUnfollowData extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();

            // Matches a substring of the first name only, ignoring case; for example, "an" matches
            // "Anna" and "Dan", and a user with a null first name never matches.
            if (constraint != null && constraint.length() != 0) {

                ArrayList<FollowingUser> unfollowingUsers = new ArrayList<>();
                for (FollowingUser user: followingUsersForFilter) {
                    if (user.firstName != null && user.firstName.toUpperCase().contains(constraint.toString().toUpperCase())) {
                        unfollowingUsers.add(user);
                    }
                }
                // When nothing matches, a message is shown and the empty list is still published.
                if(unfollowingUsers.size()==0){
                    CommonUtils.showToastDialogForNeighbor(context.getResources().getString(R.string.no_data_found_when_search_neighbor),context);
                }
                results.values = unfollowingUsers;
                results.count = unfollowingUsers.size();
            } else {
                // An empty or null query publishes a copy of the source list, so the two fields
                // stay separate lists.
                results.values = new ArrayList<>(followingUsersForFilter);
                results.count = followingUsersForFilter.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The result list becomes the shown list, and a null result is replaced with a new
            // empty list; both branches refresh the view.
            followingUsers = (ArrayList<FollowingUser>) results.values;
            // refresh the list with filtered data
            if (followingUsers != null && followingUsers.size() > 0) {
                notifyDataSetChanged();
            } else {
                followingUsers = new ArrayList<FollowingUser>();
                notifyDataSetChanged();
            }

        }
    }
}
