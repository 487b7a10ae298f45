/*
 * Feeds a ListView with community events, each drawn as a CommunityListItemView with title,
 * subtitle, date and time text, an image, a status tag and an availability label. The adapter owns
 * its event list; addEvent, addEvents and setEvents change it and call notifyDataSetChanged, and
 * addEvents and setEvents also scroll the ListView to the top. getView reuses rows through a
 * ViewHolder kept in the view tag and resets each field on every bind. Tapping a row's frame hands
 * that event to the Listener.
 */
package com.quadazo.ccranch.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quadazo.ccranch.R;
import com.quadazo.ccranch.model.Event;
import com.quadazo.ccranch.ui.listview.CommunityListItemView;
import com.quadazo.ccranch.utils.CommonUtils;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CommunityAdapter extends BaseAdapter {
    LayoutInflater mLayoutInflater;
    private Listener mListener;
    private final Context context;
    /**
     * getEvents returns this list itself, so outside changes reach the adapter without a notify
     * call.
     */
    private final List<Event> eventArray = new ArrayList<>();

    /**
     * Used only to scroll back to the top after addEvents.
     */
    private ListView listView;

    public CommunityAdapter(final Context context, Listener listener,ListView lvEvent) {
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.mListener = listener;
        this.listView=lvEvent;
    }

    public void addEvent(Event event) {
        eventArray.add(event);
        notifyDataSetChanged();
    }

    public void addEvents(List<Event> events) {
        // A null or empty list adds nothing but still notifies and scrolls to the top.
        if (events != null && !events.isEmpty()) {
            eventArray.addAll(events);
        }
        notifyDataSetChanged();
        listView.smoothScrollToPosition(0);

    }

    public List<Event> getEvents() {
        return eventArray;
    }

    public void setEvents(List<Event> events) {
        // Clears first, so passing null or an empty list empties the adapter.
        eventArray.clear();
        addEvents(events);
    }

    @Override
    public int getCount() {
        return eventArray.size();
    }

    @Override
    public Event getItem(final int position) {
        return eventArray.get(position);
    }

    @Override
    public long getItemId(final int position) {
        // The id is the position, so it changes when events are inserted ahead of it.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final ViewHolder holder;
        // Views are looked up once per new row and cached in the tag; recycled rows skip the
        // lookups.
        if (convertView == null) {
            convertView = new CommunityListItemView(context);
            holder = new ViewHolder();
            holder.lblName = (TextView) convertView.findViewById(R.id.view_community_item_tv_title);
            // The font size is applied only when the row is created, not on every bind.
            CommonUtils.setDynamicFontSize(holder.lblName,16);
            holder.lblSubtittle = convertView.findViewById(R.id.view_community_item_tv_sub_title);
            holder.lblTime = (TextView) convertView.findViewById(R.id.view_community_item_tv_time);
            holder.lblSave = (TextView) convertView.findViewById(R.id.view_community_item_btn_saved);
            holder.ivEvent = (ImageView) convertView.findViewById(R.id.view_community_item_iv_event);
            holder.btnMore = (FrameLayout) convertView.findViewById(R.id.view_community_item_fl_parent);

            holder.lblAvailability = (TextView) convertView.findViewById(R.id.view_community_item_btn_availability);


            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final Event event = getItem(position);
        // name must be non-null because of trim.
        holder.lblName.setText(event.name.trim());
        holder.lblSubtittle.setText(event.subTitle);
        try {
            // event.date is parsed as "yyyy-MM-dd" and shown as weekday, short month and day; the
            // "Today" test compares only that text, which carries no year.
            DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            Date newDate = formatter.parse(event.date);
            SimpleDateFormat newFormat = new SimpleDateFormat("EEEE, MMM dd", Locale.getDefault());
            String date = newFormat.format(newDate);
            if ((newFormat.format(newDate)).equalsIgnoreCase(newFormat.format(Calendar.getInstance().getTime())))
                date = "Today";
            // An end date is joined with a bare hyphen, as in "Today-Friday, Mar 08".
            if (event.getEnd_date() != null) {
                String end_date = newFormat.format(formatter.parse(event.getEnd_date()));
                holder.lblTime.setText(date + "-" + end_date);
            } else {
                holder.lblTime.setText(date);
            }
            // Times are converted from 24-hour to 12-hour format, so "14:30" becomes "2:30 PM" and
            // the text ends in " 9:00 AM - 2:30 PM".
            if (!TextUtils.isEmpty(event.date) && !TextUtils.isEmpty(event.openTimeLocal) && !TextUtils.isEmpty(event.closeTimeLocal)) {
                String strOpenTIme = CommonUtils.getStringFormat(event.openTimeLocal, "HH:mm", "h:mm a");
                String closeTime = CommonUtils.getStringFormat(event.closeTimeLocal, "HH:mm", "h:mm a");


                holder.lblTime.append(String.format(" %s - %s", strOpenTIme, closeTime));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only the first resource's file is shown; onlyScaleDown shrinks larger images to fit
        // 1024x720 and never enlarges smaller ones.
        if (event.resources != null && !event.resources.isEmpty() && !TextUtils.isEmpty(event.resources.get(0).file)) {
            Picasso.get()
                    .load(String.format("%s", event.resources.get(0).file))

                    .resize(1024, 720)
                    .onlyScaleDown()
                    .placeholder(R.drawable.bg_segmented_radiobutton)
                    .into(holder.ivEvent);
        } else {
            holder.ivEvent.setImageResource(R.drawable.bg_segmented_radiobutton);
        }



        // Tag priority is Reserved, Saved, Claimed, Subscribed, then Waitlisted; with none of them
        // the tag is hidden so a recycled row drops its old label.
        if (event.relationship != null && event.relationship.getIsReserved() != null && event.relationship.getIsReserved()) {
            holder.lblSave.setText("Reserved");
            holder.lblSave.setVisibility(View.VISIBLE);
        } else if (event.relationship != null && event.relationship.isSaved != null && event.relationship.isSaved) {
            holder.lblSave.setText("Saved");
            holder.lblSave.setVisibility(View.VISIBLE);
        }
        else if (event.relationship != null && event.relationship.isClaimed != null && event.relationship.isClaimed) {
            holder.lblSave.setText("Claimed");
            holder.lblSave.setVisibility(View.VISIBLE);
        }
        else if (!TextUtils.isEmpty(event.category) && event.category.equals("recurring.subscription") && event.isSubscription!=null && event.isSubscription && event.relationship != null && !TextUtils.isEmpty(event.relationship.subscriptionStatus) && event.relationship.subscriptionStatus.equals("active"))
        {
            // Requires a "recurring.subscription" category, the subscription flag and an "active"
            // relationship status.
            holder.lblSave.setText("Subscribed");
            holder.lblSave.setVisibility(View.VISIBLE);
        }
        else if (event.relationship != null && event.relationship.isWaitListed != null && event.relationship.isWaitListed) {
            holder.lblSave.setText(R.string.str_tag_waitlisted);
            holder.lblSave.setVisibility(View.VISIBLE);
        } else {
            holder.lblSave.setVisibility(View.GONE);
        }

        // Availability appears only for reservation events, and limited availability takes
        // priority over none.
        if (event.isReservation != null && event.isReservation) {
            if (event.is_limited) {
                holder.lblAvailability.setVisibility(View.VISIBLE);
                holder.lblAvailability.setText(context.getResources().getString(R.string.str_limited_availability));
            } else if (event.no_availability) {
                holder.lblAvailability.setText(context.getResources().getString(R.string.no_availability));
                holder.lblAvailability.setVisibility(View.VISIBLE);
            } else {
                holder.lblAvailability.setVisibility(View.GONE);
            }
        } else {
            holder.lblAvailability.setVisibility(View.GONE);
        }




        // Replaced on each bind so a recycled row reports its current event.
        holder.btnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onBtnMoreClicked(event);

            }
        });
        return convertView;
    }

    /**
     * Caches a row's views so getView avoids repeated findViewById calls.
     */
    private static class ViewHolder {
        private TextView lblName;
        private TextView lblSubtittle;
        private TextView lblTime;
        private TextView lblSave;
        private ImageView ivEvent;
        private FrameLayout btnMore;
        private TextView lblAvailability;

    }

    public interface Listener {
        void onBtnMoreClicked(Event event);
    }
}
