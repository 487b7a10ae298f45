/*
 * Lists family members and lets the user toggle each one on or off with a tap. The chosen members
 * go into a list the adapter owns. The members themselves come from a static list that every
 * constructor overwrites, so all instances read the list given to the most recent constructor.
 * Binding a row also sets the click handler on an outside confirm view. For an event whose
 * category is "family", that handler passes the event and the selection to the listener, or shows
 * a message when nothing is selected. Until a row is bound, the confirm view has no handler from
 * this adapter.
 */
package com.quadazo.ccranch.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.quadazo.ccranch.R;
import com.quadazo.ccranch.model.Event;
import com.quadazo.ccranch.model.FollowingUser;
import com.quadazo.ccranch.ui.CustomFonts.TextViewBold;
import com.quadazo.ccranch.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FamilyEventAdapter extends RecyclerView.Adapter<FamilyEventAdapter.MyViewHolder> {
    Context mContext;
    public static List<FollowingUser> familyMembersList;
    private confirmButtonClickListener buttonClickListener;
    private Event event;
    /**
     * Changed only by row taps. The listener receives this same list object rather than a copy.
     */
    private List<FollowingUser> selectedFamilyMemberList = new ArrayList<>();
    private TextView confirmButtonListener;
    /**
     * Scratch flag for a single tap's lookup, reset to false once it has been acted on.
     */
    private Boolean isUserAdded = false;

    public FamilyEventAdapter(Context context, TextView btnConfirm, confirmButtonClickListener mListener, Event event, List<FollowingUser> familyMembersList) {
        mContext = context;
        confirmButtonListener = btnConfirm;
        buttonClickListener = mListener;
        this.event = event;
        FamilyEventAdapter.familyMembersList = familyMembersList;
    }


    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        mContext = parent.getContext();
        View view;
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.family_member_layout, parent, false);
        return new MyViewHolder(view);

    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        try {
            // Joins first and last name with one space. A null part is printed as "null" by
            // String.format.
            holder.familyMemberName.setText(String.format(Locale.getDefault(), "%s %s", familyMembersList.get(position).firstName, familyMembersList.get(position).lastName));
            // A recycled row shows whether this member is selected, not the previous member.
            holder.selectFamilyUser.setBackground(mContext.getResources().getDrawable(selectedFamilyMemberList.contains(familyMembersList.get(position)) ? R.drawable.bg_corner_radius_four_side_green : R.drawable.family_corner_radius_four_side_white));
            // A tap checks for the member by comparing ids. If found, it turns the row white and
            // removes the member; otherwise it turns the row green and adds the member.
            holder.selectFamilyUser.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (selectedFamilyMemberList != null && !selectedFamilyMemberList.isEmpty()) {
                            for (FollowingUser users : selectedFamilyMemberList) {
                                if ((familyMembersList.get(position).getId() == users.getId())) {
                                    isUserAdded = true;
                                    break;
                                }
                            }
                            if (isUserAdded) {
                                isUserAdded = false;
                                holder.selectFamilyUser.setBackground(mContext.getResources().getDrawable(R.drawable.family_corner_radius_four_side_white));
                                selectedFamilyMemberList.remove(familyMembersList.get(position));
                            } else {
                                holder.selectFamilyUser.setBackground(mContext.getResources().getDrawable(R.drawable.bg_corner_radius_four_side_green));
                                selectedFamilyMemberList.add(familyMembersList.get(position));
                            }
                        } else {
                            holder.selectFamilyUser.setBackground(mContext.getResources().getDrawable(R.drawable.bg_corner_radius_four_side_green));
                            selectedFamilyMemberList.add(familyMembersList.get(position));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // Every bind sets this handler again, replacing the last one. Each version reads the
            // same adapter fields, so which bind set it makes no difference.
            confirmButtonListener.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // For events whose category is not "family" (ignoring case), or a null event,
                    // the tap does nothing.
                    if ((event != null && event.category != null && event.category.equalsIgnoreCase("family"))) {
                        if (selectedFamilyMemberList != null && !selectedFamilyMemberList.isEmpty())
                            buttonClickListener.onConfirmFamilyButtonClick(event, selectedFamilyMemberList);
                        else {
                            CommonUtils.showToastDialog(mContext.getResources().getString(R.string.select_family_message), mContext);
                        }
                    }
                }

            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Every position gets the same value, and onCreateViewHolder ignores it.
        return familyMembersList.size();
    }


    @Override
    public int getItemCount() {
        return familyMembersList.size();
    }

    public interface confirmButtonClickListener {
        void onConfirmFamilyButtonClick(Event event, List<FollowingUser> familyMemberList);
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView familyMemberName;
        public TextView selectFamilyUser;
        public SwipeRevealLayout swipeRevealLayout;

        public MyViewHolder(View itemView) {
            super(itemView);
            // The cast requires the layout's family_member_name view to be a TextViewBold, or
            // creating the holder throws ClassCastException.
            familyMemberName = (TextViewBold) itemView.findViewById(R.id.family_member_name);
            selectFamilyUser = itemView.findViewById(R.id.select_name);
        }


    }
}
