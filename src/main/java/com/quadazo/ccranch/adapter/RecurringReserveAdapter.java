/*
 * Shows the rows of a recurring event reservation as a RecyclerView and opens the confirmation
 * screen when the continue view is tapped. A non-empty familyMembersList puts the adapter in
 * family mode, where tapping a row picks that member. Otherwise each row is a ticket type with
 * plus and minus counters. Ticket counts live in each TicketSetting, in the adapter's
 * totalReservationCount and in the static RecurringReserveFragment.sumOfAllReservationCount, and
 * the plus and minus handlers change all three together. Picked members move into the static
 * selectedFamilyMemberList, which is handed to RecurringConfirmFragment together with the ticket
 * list.
 */
package com.quadazo.ccranch.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.google.gson.Gson;
import com.quadazo.ccranch.R;
import com.quadazo.ccranch.activity.DetailActivity;
import com.quadazo.ccranch.activity.FragmentActivity;
import com.quadazo.ccranch.activity.MainActivity;
import com.quadazo.ccranch.fragment.RecurringConfirmFragment;
import com.quadazo.ccranch.fragment.RecurringReserveFragment;
import com.quadazo.ccranch.model.Event;
import com.quadazo.ccranch.model.FollowingUser;
import com.quadazo.ccranch.model.TicketSetting;
import com.quadazo.ccranch.ui.CustomFonts.TextViewBold;
import com.quadazo.ccranch.ui.CustomFonts.TextViewRegular;
import com.quadazo.ccranch.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * This {@link RecyclerView.Adapter} holding the views that shows
 * all the ticket types available.
 *
 */
public class RecurringReserveAdapter extends RecyclerView.Adapter<RecurringReserveAdapter.MyViewHolder> {

    Context mContext;
    /**
     * Static, so it is shared by every instance and outlives this adapter; this file only adds to
     * it and never clears it.
     */
    public static List<FollowingUser> selectedFamilyMemberList = new ArrayList<>();
    private List<TicketSetting> ticketSettingList;
    private List<FollowingUser> familyMembersList ;
    /**
     * Cap checked by the plus handler: totalReservationCount can reach this value through plus but
     * never pass it.
     */
    private int maxAllowed;
    /**
     * Not a listener itself but the continue view; its click handler is replaced on every bind.
     */
    private TextView continueButtonListener;
    private String mParam1;
    private Event event;
    /**
     * Running total of reserved tickets, seeded by the ticket constructor; plus raises it by one
     * and minus lowers it only while the row's count is above zero.
     */
    private int totalReservationCount = 0;

    private int sum = 0;

    /*constructor*/
    public RecurringReserveAdapter(Context mContext, List<TicketSetting> ticketSettingList,
                                   int maxAllowed, TextView continueButtonListener, String param1,
                                   Event event, int totalReservationCount,int sum) {
        // Ticket mode: familyMembersList stays null, so the layout choice, the bind branch and the
        // item count all use ticketSettingList.
        this.mContext = mContext;
        this.ticketSettingList = ticketSettingList;
        this.maxAllowed = maxAllowed;
        this.continueButtonListener = continueButtonListener;
        this.mParam1 = param1;
        this.event = event;
        this.totalReservationCount = totalReservationCount;
    }

    /*constructor for family members event*/
    public RecurringReserveAdapter(Context mContext, List<TicketSetting> ticketSettingList,
                                   int maxAllowed, TextView continueButtonListener, String param1,
                                   Event event, List<FollowingUser> familyMembersList) {
        // Family mode: totalReservationCount keeps its default of 0, and family rows never wire
        // the plus and minus buttons.
        this.mContext = mContext;
        this.ticketSettingList = ticketSettingList;
        this.maxAllowed = maxAllowed;
        this.continueButtonListener = continueButtonListener;
        this.mParam1 = param1;
        this.event = event;
        this.familyMembersList = familyMembersList;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // creating a new view
        mContext = viewGroup.getContext();
        View v ;
        // This condition must match the one in onBindViewHolder so each row gets the layout its
        // views are bound from; an empty family list falls back to the ticket layout.
        if(familyMembersList != null && !familyMembersList.isEmpty())
            v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_family_event_adapter, viewGroup, false);
        else
            v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_ticket_list, viewGroup, false);

        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        try {

            // Family rows only show a name and react to a tap; swiping is locked below.
            if(familyMembersList != null && !familyMembersList.isEmpty()){
                /*To remove the swiping feature*/
                holder.swipeRevealLayout.setLockDrag(true);

                // Full name is first and last name joined by one space.
                holder.familyMemberName.setText(String.format(Locale.getDefault(), "%s %s", familyMembersList.get(position).firstName, familyMembersList.get(position).lastName));

                holder.listItem.setOnClickListener(v ->{
                    try {
                        holder.swipeRevealLayout.close(true);
                        // The member is added to the shared selection before it is removed from
                        // the visible list, then every row is rebound so positions match the
                        // shortened list.
                        selectedFamilyMemberList.add(familyMembersList.get(position));
                        familyMembersList.remove(familyMembersList.get(position));
                        notifyDataSetChanged();
                        CommonUtils.showToastDialog(mContext.getResources().getString(R.string.family_event),mContext);
                        Log.v("FAMILY_RESPONSE","selectedFamilyMemberList = "+new Gson().toJson(selectedFamilyMemberList));
                        Log.v("FAMILY_RESPONSE","final familyMembersList = "+new Gson().toJson(familyMembersList));
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                });


            }else{
                // storing ticket settings into viewholder
                holder.itemView.setTag(ticketSettingList.get(position));
                holder.ticketTitle.setText(ticketSettingList.get(position).getType());

                // The amount is a string in hundredths of the currency: "2550" becomes 25.50 after
                // dividing by 100. A null or empty amount shows FREE instead.
                if (ticketSettingList.get(position).getAmount() != null && !ticketSettingList.get(position).getAmount().equalsIgnoreCase("")) {
                    holder.ticketCost.setText(
                            mContext.getResources().getString(R.string.ticket_cost_message) + " " + mContext.getResources().getString(R.string.Rs) + " " + String.format(Locale.getDefault(), "%.2f", Float.valueOf(ticketSettingList.get(position).getAmount()) / 100.0F));
                } else {
                    holder.ticketCost.setText(mContext.getResources().getString(R.string.ticket_cost_message) + "  FREE");
                }
                // if ticket is selected(default is selected) then count will be 1 by default
                if (ticketSettingList.get(position).is_default) {
                    int count = ticketSettingList.get(position).getCount();
                    int counted = 0;
                    // Sum of the counts across all ticket types, compared with
                    // totalReservationCount to see whether the default ticket is already included.
                    for (TicketSetting ticket : ticketSettingList) counted += ticket.getCount();
                    /*For default ticket count should also be one*/
                    // Only when first shown, as the totals already count it then; a default ticket
                    // the user took away stays at 0 when the row is bound again.
                    if (count < 1 && totalReservationCount > counted) {
                        // Example: totalReservationCount 1 and all counts 0 gives counted 0 < 1,
                        // so the default row becomes 1. On a later bind counted is 1, the test
                        // fails and the row keeps its count.
                        holder.txtCount.setText(String.valueOf(count + 1));
                        ticketSettingList.get(position).setCount(count + 1);
                    } else {
                        // else holds previous value
                        holder.txtCount.setText(String.valueOf(ticketSettingList.get(position).getCount()));
                    }
                } else if (!ticketSettingList.get(position).is_default) {
                    // if ticket is not selected
                    holder.txtCount.setText(String.valueOf(ticketSettingList.get(position).getCount()));
                }


                holder.plus.setOnClickListener(v -> {
                    //To check max reservation

                    Log.e("Max Allowed"," Reservation "+maxAllowed);

                    // Only a total strictly below maxAllowed is raised. Example: maxAllowed 3 and
                    // total 2 makes the total 3 and this row's count one higher; the next tap
                    // shows the max-reached toast.
                    if (totalReservationCount <= maxAllowed) {
                        if (totalReservationCount != maxAllowed) {
                            totalReservationCount = totalReservationCount + 1;
                            RecurringReserveFragment.sumOfAllReservationCount++;
                            int count = ticketSettingList.get(position).getCount();
                            ticketSettingList.get(position).setCount(count + 1);
                            holder.txtCount.setText(String.valueOf(count + 1));
                        } else {
                            /*show max reservation reached*/
                            CommonUtils.showToastDialog(mContext.getResources().getString(R.string.str_max_res_reached),mContext);
                        }
                    } else {
                        /*show max reservation reached*/
                        CommonUtils.showToastDialog(mContext.getResources().getString(R.string
                                .str_max_res_reached),mContext);
                    }
                });
                holder.minus.setOnClickListener(v -> {
                    //To check quantity
                    int count = Integer.parseInt(holder.txtCount.getText().toString());

                    // if ticket is selected decrease count by 1
                    if (ticketSettingList.get(position).is_default) {
                        // Both branches act the same: a count never drops below 0, and the totals
                        // drop only when there was a ticket to take away.
                        if (count > 0) {
                            count = count - 1;
                            totalReservationCount = totalReservationCount - 1;
                            RecurringReserveFragment.sumOfAllReservationCount--;
                        }
                        //If user has added more than on ticket then decrease the count
                    } else if (!ticketSettingList.get(position).is_default) {
                        if (count > 0) {
                            count = count - 1;
                            totalReservationCount = totalReservationCount - 1;
                            RecurringReserveFragment.sumOfAllReservationCount--;
                        }
                    }

                    // Written back even when the count was already 0, so the model always matches
                    // the text.
                    ticketSettingList.get(position).setCount(count);
                    holder.txtCount.setText(String.valueOf(count));
                });
            }
            // Set again for every bound row; every version reads the same adapter fields, so
            // whichever is set last behaves the same.
            continueButtonListener.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentActivity activity;
                    // Any context that is not a MainActivity is cast to DetailActivity; the cast
                    // supplies getFullContainerId for the replace below.
                    if (mContext instanceof MainActivity) {
                        activity = (MainActivity) mContext;
                    } else {
                        activity = (DetailActivity) mContext;
                    }

                    // For a family event at least one member must be picked; otherwise a toast is
                    // shown and no screen opens.
                    if (event != null && event.category != null && event.category.equalsIgnoreCase("family")){
                        if(selectedFamilyMemberList != null && !selectedFamilyMemberList.isEmpty()){
                            RecurringConfirmFragment ticketConfirmFragment = RecurringConfirmFragment.newInstance(mContext, ticketSettingList, mParam1, event,familyMembersList,selectedFamilyMemberList);
                            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                            transaction.setCustomAnimations(R.animator.card_flip_left_in, R.animator.card_flip_left_out, R.animator.card_flip_right_in, R.animator.card_flip_right_out);
                            transaction.replace(activity.getFullContainerId(), ticketConfirmFragment, ticketConfirmFragment.getClass().getSimpleName());
                            // Here this is the anonymous listener, so the back stack name comes
                            // from that class and not from the adapter.
                            transaction.addToBackStack(this.getClass().getSimpleName());
                            transaction.commit();
                        }else{
                            CommonUtils.showToastDialog(mContext.getResources().getString(R.string.select_family_message),mContext);
                        }
                    }else{
                        // For other events no selected member list is passed, only the possibly
                        // null familyMembersList.
                        RecurringConfirmFragment ticketConfirmFragment = RecurringConfirmFragment.newInstance(mContext, ticketSettingList, mParam1, event,familyMembersList,null);
                        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                        transaction.setCustomAnimations(R.animator.card_flip_left_in, R.animator.card_flip_left_out, R.animator.card_flip_right_in, R.animator.card_flip_right_out);
                        transaction.replace(activity.getFullContainerId(), ticketConfirmFragment, ticketConfirmFragment.getClass().getSimpleName());
                        transaction.addToBackStack(this.getClass().getSimpleName());
                        transaction.commit();
                    }

                }
            });

        }catch (Exception e){
            // A failure while binding is printed and leaves the row partly filled, with later
            // steps such as the continue handler skipped.
            e.printStackTrace();
        }
    }

    @Override
    public int getItemViewType(int position) {
        if(familyMembersList != null)
            return familyMembersList.size();
        else
            return ticketSettingList.size();
    }

    @Override
    public int getItemCount() {
        // A non-null family list decides the count even when empty, which gives zero rows.
        if(familyMembersList != null)
            return familyMembersList.size();
        else
            return ticketSettingList.size();
    }

    @Override
    public long getItemId(int i) {
        if(familyMembersList != null)
            return familyMembersList.size();
        else
            return ticketSettingList.size();
    }

    /**
     * View holder class for your adapter
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView ticketTitle, txtCount, ticketCost,familyMemberName;
        public ImageView plus,minus;
        public SwipeRevealLayout swipeRevealLayout;
        public LinearLayout listItem;

        /**
         * All views are looked up whatever layout was inflated; ids missing from that layout give
         * null, so only the fields of the current mode can be used.
         */
        public MyViewHolder(View view) {
            super(view);
            ticketTitle = (TextViewBold) view.findViewById(R.id.ticketTitle);
            txtCount = (TextViewRegular) view.findViewById(R.id.txtCount);
            ticketCost = (TextViewBold) view.findViewById(R.id.ticket_cost);
            plus = (ImageView) view.findViewById(R.id.imgPlus);
            minus = (ImageView) view.findViewById(R.id.imgMinus);
            familyMemberName = (TextViewBold) view.findViewById(R.id.family_member_name);
            swipeRevealLayout = (SwipeRevealLayout)view.findViewById(R.id.swipe_layout);
            listItem = (LinearLayout)view.findViewById(R.id.list_item);
        }
    }
}
