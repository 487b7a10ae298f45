/*
 * Backs a ListView of users for a recurring reservation in two modes chosen by isConfirmed. In the
 * confirm mode, tapping a row or its checkbox picks a user. In the reserve mode, swiping a row
 * reveals a delete action. Picking adds the user to selectedUsers, empties followingUsers, raises
 * the static RecurringSearchFragment.totalCount and notifies the Listener; deleting removes the
 * user from both lists and lowers that count. A non-family pick is capped by
 * RecurringSearchFragment.maxAllowed and isSelectUserAllowed, while the family category skips both
 * checks.
 */
package com.quadazo.ccranch.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.quadazo.ccranch.R;
import com.quadazo.ccranch.app.UserPreferences;
import com.quadazo.ccranch.fragment.RecurringSearchFragment;
import com.quadazo.ccranch.model.FollowingUser;
import com.quadazo.ccranch.utils.CircleTransform;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Locale;

public class RecurringSearchAdapter extends BaseAdapter {

    private Listener listener;
    private LayoutInflater inflater;
    private Context context;
    /**
     * Starts true; setSelectUserAllowed(false) makes every non-family pick show the max-reached
     * toast.
     */
    private boolean isSelectUserAllowed = true;
    /**
     * Only decides which layout a new row is inflated with; recycled rows keep theirs, so
     * setIsConfirmed changes the layout only for rows created afterwards.
     */
    private boolean isConfirmed;
    private ArrayList<FollowingUser> followingUsers;
    /**
     * The same list object the caller passed in, so adds and removes here show up in the caller's
     * list.
     */
    private ArrayList<FollowingUser> selectedUsers;
    private String familyCategory;


    public RecurringSearchAdapter(Context context, ArrayList<FollowingUser> alluser, ArrayList<FollowingUser> selectedUsers, Listener listener, boolean isConfirmed,String familyCategory){
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.followingUsers = alluser;
        this.selectedUsers = selectedUsers;
        this.listener = listener;
        this.isConfirmed = isConfirmed;
        this.familyCategory = familyCategory;
    }

    public void setSelectUserAllowed(boolean selectUserAllowed){
        this.isSelectUserAllowed = selectUserAllowed;
    }

    @Override
    public int getCount() {
        return followingUsers.size();
    }

    @Override
    public FollowingUser getItem(int position) {
        return followingUsers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public int getTotalCount(){
        // Reads the static count that the click handlers in this adapter raise and lower.
        return RecurringSearchFragment.totalCount;
    }

    public ArrayList<FollowingUser> getUsers(){
        return followingUsers;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final FollowingUser following = getItem(position);
        final Holder holder;
        // New rows look up their views once and keep them in a Holder stored as the view's tag;
        // recycled rows read the Holder back.
        if(convertView == null){
            holder = new Holder();
            if(isConfirmed)
                convertView = inflater.inflate(R.layout.row_confirm_event_adapter, parent, false);
            else
                convertView = inflater.inflate(R.layout.row_reserve_event_adapter, parent, false);

            holder.nameTextView = (TextView) convertView.findViewById(R.id.row_following_user_tv_name);
            holder.followerTextView = (TextView) convertView.findViewById(R.id.row_following_user_tv_followers);
            holder.iconImageView = (ImageView) convertView.findViewById(R.id.row_following_user_iv_icon);
            holder.unFollowTextView = (TextView) convertView.findViewById(R.id.row_following_user_tv_unfollow);
            holder.swipeRevealLayout = (SwipeRevealLayout) convertView.findViewById(R.id.row_following_user_parent);
            holder.listItem = (LinearLayout) convertView.findViewById(R.id.list_item);
            holder.checkbox = (CheckBox)convertView.findViewById(R.id.raw_cb_confirm);


            convertView.setTag(holder);
        }else{
            holder = (Holder) convertView.getTag();
        }

        // Set on every bind because a recycled row may still show the previous user's state.
        holder.checkbox.setChecked(following.isConfirmed());
        holder.unFollowTextView.setText("Delete");
        holder.nameTextView.setText(String.format(Locale.getDefault(), "%s %s", following.firstName, following.lastName));
        // For ticket rows the followers field holds a count. Otherwise -1 hides the line, 0 and 1
        // get fixed wording, and anything else is plural: 5 gives "5 Followers".
        if(!following.isTicket) {
            if (following.followers == -1) {
                holder.followerTextView.setVisibility(View.GONE);
            } else if (following.followers == 0) {
                holder.followerTextView.setVisibility(View.VISIBLE);
                holder.followerTextView.setText(String.format(Locale.getDefault(), "%s", "0 Followers"));
            } else if (following.followers == 1) {
                holder.followerTextView.setVisibility(View.VISIBLE);
                holder.followerTextView.setText(String.format(Locale.getDefault(), "%d %s", following.followers,
                        "Follower"));
            } else {
                holder.followerTextView.setVisibility(View.VISIBLE);
                holder.followerTextView.setText(String.format(Locale.getDefault(), "%d %s", following.followers,
                        "Followers"));
            }
        }else {
            holder.followerTextView.setText("Count: " + following.followers);
        }

        // Whether or not the user is followed, a non-empty picture loads the same way: scaled down
        // to at most 512 by 512, cropped to a circle, with the account icon shown meanwhile.
        // Without a picture the account icon is set directly.
        if (!TextUtils.isEmpty(following.picture) && following.getFollowed()) {
            Picasso.get()
                    .load(String.format("%s", following.picture))
                    .resize(512, 512)
                    .onlyScaleDown()
                    .transform(new CircleTransform())
                    .config(Bitmap.Config.ARGB_8888)
                    .placeholder(R.drawable.ic_account_circle)
                    .into(holder.iconImageView);
        } else if (!TextUtils.isEmpty(following.picture) && !following.getFollowed()) {
            Picasso.get()
                    .load(String.format("%s", following.picture))
                    .resize(512, 512)
                    .onlyScaleDown()
                    .transform(new CircleTransform())
                    .config(Bitmap.Config.ARGB_8888)
                    .placeholder(R.drawable.ic_account_circle)
                    .into(holder.iconImageView);
        } else if (TextUtils.isEmpty(following.picture) && !following.getFollowed()) {
            holder.iconImageView.setImageResource(R.drawable.ic_account_circle);
        } else {
            holder.iconImageView.setImageResource(R.drawable.ic_account_circle);
        }
        // The delete handler reads the user from this tag, so a recycled row acts on its current
        // user and not the one it was first built for.
        holder.unFollowTextView.setTag(following);

        if(isConfirmed) {
            holder.swipeRevealLayout.setLockDrag(true);
            holder.checkbox.setVisibility(View.VISIBLE);
            holder.checkbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A family pick skips both isSelectUserAllowed and the maxAllowed cap.
                    if(familyCategory != null && familyCategory.equals("family")){
                        holder.checkbox.setChecked(true);
                        // Clearing the candidate list leaves the view empty after any pick; the
                        // Listener is told with isDeleted false.
                        followingUsers.clear();
                        notifyDataSetChanged();
                        selectedUsers.add(following);
                        RecurringSearchFragment.totalCount++;
                        listener.onBtnEditClicked(following, false);
                        Toast.makeText(context, R.string.family_event, Toast.LENGTH_SHORT).show();
                    }else{
                        // Example: maxAllowed 2 and totalCount 1 allows the pick and makes the
                        // count 2; the next pick shows the max-reached toast.
                        if (isSelectUserAllowed && RecurringSearchFragment.totalCount<RecurringSearchFragment.maxAllowed) {
                            holder.checkbox.setChecked(true);
                            followingUsers.clear();
                            notifyDataSetChanged();
                            selectedUsers.add(following);
                            RecurringSearchFragment.totalCount++;
                            listener.onBtnEditClicked(following, false);
                            Toast.makeText(context, R.string.str_user_add_success, Toast.LENGTH_SHORT).show();
                        }else {
                            Toast.makeText(context, R.string.str_max_res_reached, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
            // Tapping anywhere on the row does the same as tapping the checkbox.
            holder.listItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(familyCategory != null && familyCategory.equals("family")){
                        holder.checkbox.setChecked(true);
                        followingUsers.clear();
                        notifyDataSetChanged();
                        selectedUsers.add(following);
                        RecurringSearchFragment.totalCount++;
                        listener.onBtnEditClicked(following, false);
                        Toast.makeText(context, R.string.family_event, Toast.LENGTH_SHORT).show();
                    }else{
                        if (isSelectUserAllowed && RecurringSearchFragment.totalCount<RecurringSearchFragment.maxAllowed) {
                            holder.checkbox.setChecked(true);
                            followingUsers.clear();
                            notifyDataSetChanged();
                            selectedUsers.add(following);
                            RecurringSearchFragment.totalCount++;
                            listener.onBtnEditClicked(following, false);
                            Toast.makeText(context, R.string.str_user_add_success, Toast.LENGTH_SHORT).show();
                        }else {
                            Toast.makeText(context, R.string.str_max_res_reached, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
        } else {
            // Rows whose id is 0 or the signed-in user's own id cannot be swiped open, so they
            // cannot be deleted here.
            if (following.getId() == 0) {
                holder.swipeRevealLayout.setLockDrag(true);
            } else if (following.getId() == UserPreferences.getInstance().getUserId()) {
                holder.swipeRevealLayout.setLockDrag(true);
            } else {
                holder.swipeRevealLayout.setLockDrag(false);
            }
            holder.checkbox.setVisibility(View.GONE);
            holder.unFollowTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Shadows the captured user with the tag's user, the one the row currently
                    // shows.
                    final FollowingUser following = (FollowingUser) v.getTag();
                    holder.swipeRevealLayout.close(true);
                    selectedUsers.remove(following);
                    followingUsers.remove(following);
                    notifyDataSetChanged();
                    // The Listener gets isDeleted false here too, just as it does for a pick.
                    listener.onBtnEditClicked(following, false);
                    RecurringSearchFragment.totalCount--;
                }
            });
        }

        return convertView;
    }

    /**
     * Called after each pick and each delete with the affected user.
     */
    public interface Listener{
        void onBtnEditClicked(FollowingUser following, boolean isDeleted);
    }


    /**
     * Caches a row's views so getView avoids repeated lookups on recycled rows.
     */
    private class Holder {
        private TextView nameTextView;
        private TextView followerTextView;
        private ImageView iconImageView;
        private TextView unFollowTextView;
        private SwipeRevealLayout swipeRevealLayout;
        private LinearLayout listItem;
        private CheckBox checkbox;
    }

    /**
     * Rows that already exist keep their layout; see the note on isConfirmed.
     */
    public void setIsConfirmed(boolean isConfirmed){
        this.isConfirmed = isConfirmed;
    }

}
