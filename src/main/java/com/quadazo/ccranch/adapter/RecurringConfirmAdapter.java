/*
 * Shows one of two lists: the selected family members, each in a swipeable row with a delete
 * action, or, when none are selected, the chosen tickets with their line totals. Which mode
 * applies is read from selectedFamilyMemberList on each call, so removing the last member turns
 * the list into ticket rows on the next refresh. Deleting a member appends it to the static
 * finalFamilyMembersList, which the constructor points at the caller's full member list. The
 * confirm button hands tickets, id, event and members to confirmButtonClickListener. For a family
 * event it does so only when at least one member is selected.
 */
package com.quadazo.ccranch.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.quadazo.ccranch.R;
import com.quadazo.ccranch.model.Event;
import com.quadazo.ccranch.model.FollowingUser;
import com.quadazo.ccranch.model.TicketSetting;
import com.quadazo.ccranch.ui.CustomFonts.TextViewBold;
import com.quadazo.ccranch.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RecurringConfirmAdapter extends RecyclerView.Adapter<RecurringConfirmAdapter.MyViewHolder> {

    Context mContext;
    private List<TicketSetting> ticketSettingList;
    private List<FollowingUser> selectedFamilyMemberList;
    /**
     * This field is static, so each constructor call replaces it for every instance. Deleted
     * members are added back to whichever list it holds at that moment.
     */
    public static List<FollowingUser> finalFamilyMembersList;
    private confirmButtonClickListener buttonClickListener;
    private TextView confirmButtonListener;
    private String mParam1;
    private Event event;

    public RecurringConfirmAdapter(Context mContext, List<TicketSetting> selectedTicketsList, TextView confirmButton,
                                   confirmButtonClickListener confirmButtonClickListener, String pid, Event eventObj,
                                   List<FollowingUser> followingUserList, List<FollowingUser> selectedFollowingUserList) {
        this.mContext = mContext;
        this.ticketSettingList = selectedTicketsList;
        this.confirmButtonListener = confirmButton;
        this.buttonClickListener = confirmButtonClickListener;
        this.mParam1 = pid;
        this.event = eventObj;
        RecurringConfirmAdapter.finalFamilyMembersList = followingUserList;
        this.selectedFamilyMemberList = selectedFollowingUserList;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // The layout is fixed from the selection when the holder is created. Member rows carry the
        // name, delete and swipe views; ticket rows carry the title, cost and count views.
        mContext = parent.getContext();
        View itemView;

        if (selectedFamilyMemberList != null && !selectedFamilyMemberList.isEmpty()) {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_family_event_adapter, parent, false);

        } else {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.new_row_reserve_event_adapter, parent, false);
        }
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {


        try {

            if (selectedFamilyMemberList != null && !selectedFamilyMemberList.isEmpty()) {

                holder.familyMemberName.setText(String.format(
                        Locale.getDefault(), "%s %s", selectedFamilyMemberList.get(position).firstName,
                        selectedFamilyMemberList.get(position).lastName));

                holder.deleteFamilyMember.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Re-checks the selection because the list may have changed since this
                            // row was bound.
                            if (selectedFamilyMemberList != null && !selectedFamilyMemberList.isEmpty()) {
                                // Closes the revealed delete action with animation before the row
                                // is rebound for other data.
                                holder.swipeRevealLayout.close(true);
                                // The member goes back to the static list before it leaves the
                                // selection. It is looked up by the position captured when this
                                // row was bound.
                                RecurringConfirmAdapter.finalFamilyMembersList.add(selectedFamilyMemberList.get(position));

                                // remove(Object) drops the first entry equal to that member, not
                                // necessarily the one at this index.
                                selectedFamilyMemberList.remove(selectedFamilyMemberList.get(position));
                                // A full refresh rebinds every row and re-captures positions. Once
                                // the selection is empty, it switches the display to ticket rows.
                                notifyDataSetChanged();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

            } else {

                if (holder.ticketTitle != null) {

                    holder.itemView.setTag(ticketSettingList.get(position));
                    holder.ticketTitle.setText(ticketSettingList.get(position).getType());

                    if (ticketSettingList.get(position).getAmount() != null &&
                            !ticketSettingList.get(position).getAmount().equalsIgnoreCase("")) {

                        // The amount is whole hundredths times the ticket count. For example,
                        // amount "500" with count 3 gives 1500, shown as 15.00. A non-numeric
                        // amount throws, and the outer catch only logs it.
                        int price = Integer.parseInt(ticketSettingList.get(position).getAmount());
                        int finalPrice = ticketSettingList.get(position).getCount() * price;

                        Float ticketCostValue = Float.valueOf(finalPrice) / 100;
                        holder.ticketCost.setText(mContext.getResources().getString(R.string.ticket_cost_message) + " " +
                                mContext.getResources().getString(R.string.Rs) + " " +
                                String.format(Locale.getDefault(), "%.2f", ticketCostValue));

                    } else {

                        // A null or empty amount shows 0.00, so a recycled view never keeps
                        // another ticket's cost.
                        holder.ticketCost.setText(mContext.getResources().getString(R.string.ticket_cost_message) + " " +
                                mContext.getResources().getString(R.string.Rs) + " " + "0.00");
                    }

                    int countTickets = ticketSettingList.get(position).getCount();
                    holder.finalCount.setText(String.valueOf(countTickets));
                }
            }

            confirmButtonListener.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only an event whose category equals "family", ignoring case, requires a
                    // member. A null event or null category takes the else branch.
                    if (event != null && event.category != null &&
                            event.category.equalsIgnoreCase("family")) {

                        if (selectedFamilyMemberList != null && !selectedFamilyMemberList.isEmpty()) {
                            buttonClickListener.onConfirmButtonClick(
                                    ticketSettingList, mParam1, event, selectedFamilyMemberList);
                        } else {
                            // No callback fires here; the user is only told to select a family
                            // member.
                            CommonUtils.showToastDialog(mContext.getResources().getString(R.string.select_family_message), mContext);
                        }
                    } else {
                        // Other categories always send a new empty member list and overwrite the
                        // field; the ticket rows still count, as the list is empty.
                        selectedFamilyMemberList = new ArrayList<>();
                        buttonClickListener.onConfirmButtonClick(
                                ticketSettingList, mParam1, event, selectedFamilyMemberList);
                    }

                }
            });

        } catch (Exception e) {
            // Any binding failure, such as a bad amount or a position past the end of a list, is
            // only printed.
            e.printStackTrace();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Any non-null member list, even an empty one, decides the type, so ticket rows shown
        // after the last member is removed get a type (0) no member row had.
        if (selectedFamilyMemberList != null) {
            return selectedFamilyMemberList.size();
        } else {
            return ticketSettingList.size();
        }
    }

    @Override
    public int getItemCount() {
        // Uses the same rule as onBindViewHolder: an empty member list means one row per ticket.
        if (selectedFamilyMemberList != null && !selectedFamilyMemberList.isEmpty()) {
            return selectedFamilyMemberList.size();
        } else {
            return ticketSettingList.size();
        }
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder {

        public TextView ticketTitle, ticketCost, finalCount;
        public TextView deleteFamilyMember;
        public TextView familyMemberName;
        public SwipeRevealLayout swipeRevealLayout;

        public MyViewHolder(View view) {
            super(view);
            ticketTitle = (TextViewBold) view.findViewById(R.id.ticketTitle);
            ticketCost = (TextViewBold) view.findViewById(R.id.ticket_cost);
            finalCount = (TextView) view.findViewById(R.id.count);
            deleteFamilyMember = (TextView) view.findViewById(R.id.delete);
            familyMemberName = (TextViewBold) view.findViewById(R.id.family_member_name);
            swipeRevealLayout = (SwipeRevealLayout) view.findViewById(R.id.swipe_layout);
        }
    }

    /**
     * The host receives the ticket list, id, event and member list. For non-family events the
     * member list is always a newly created empty one.
     */
    public interface confirmButtonClickListener {
        void onConfirmButtonClick(List<TicketSetting> mConfirmPopupTicketSettingList, String mParams1, Event event,
                                  List<FollowingUser> mSelectedFamilyMemberList);
    }
}
