/*
 * Binds a list of events into cards that all use one layout, one card per list entry. The
 * constructor keeps the caller's list, a click listener and a park flag. onCreateViewHolder
 * inflates a card, and MyViewHolder looks up its child views once. onBindViewHolder then fills
 * those views for each position: an availability badge, either an alert layout or a regular one
 * with place, date and time text, an image loaded through Picasso, and a single status tag picked
 * from a long chain of category and relationship checks. A tap on a card's more area hands its
 * event to the listener.
 */
package com.quadazo.ccranch.adapter;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.quadazo.ccranch.R;
import com.quadazo.ccranch.model.Event;
import com.quadazo.ccranch.model.Reservation;
import com.quadazo.ccranch.utils.CommonUtils;
import com.squareup.picasso.Picasso;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class EventsGridAdapter extends RecyclerView.Adapter<EventsGridAdapter.MyViewHolder> {
    /**
     * Replaced in onCreateViewHolder by the RecyclerView's own context, so strings and resources
     * are read through the context that created the holders.
     */
    Context mContext;
    /**
     * The list handed to this adapter; each adapter reads its own.
     */
    public List<Event> eventList = new ArrayList<>();
    /**
     * Receives the tapped event. onClick calls it without a null check and runs outside the bind
     * try/catch, so it must be set before a card is tapped.
     */
    private FeedAdapter.Listener mListener;
    /**
     * Changes only the last fallback of the status-tag chain: when true the tag is hidden, and
     * when false a "Recommended By" tag may show.
     */
    boolean isFrompark;

    /**
     * Only the reference to feedLists is stored, so the caller's later edits to that list show up
     * here. A null list makes getItemCount throw.
     */
    public EventsGridAdapter(Context context, List<Event> feedLists, FeedAdapter.Listener listener, boolean isFromPark) {
        mContext = context;
        eventList = feedLists;
        mListener = listener;
        isFrompark = isFromPark;

    }


    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        mContext = parent.getContext();
        View view;

        // attachToRoot is false because RecyclerView attaches the item view itself. The same
        // layout is used whatever viewType is passed.
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_feed_regular_item_new2, parent, false);
        return new MyViewHolder(view);

    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        // Any exception in binding is caught and printed, which leaves the row with whatever a
        // recycled holder showed before.
        try {

            // The click listener below captures this local, so it must stay effectively final.
            Event event = eventList.get(position);
            // isReservation is a boxed Boolean and is null-checked before unboxing. is_limited
            // wins over no_availability: if both are true, the badge shows the
            // limited-availability text. Events that are not reservations always hide the badge.
            if (event.isReservation != null && event.isReservation) {
                if (event.is_limited) {
                    holder.btnLimited.setVisibility(View.VISIBLE);
                    holder.btnLimited.setText(mContext.getResources().getString(R.string.str_limited_availability));
                } else {
                    if (event.no_availability) {
                        holder.btnLimited.setText(mContext.getResources().getString(R.string.no_availability));
                        holder.btnLimited.setVisibility(View.VISIBLE);
                    } else {

                        holder.btnLimited.setVisibility(View.GONE);
                    }
                }
            } else {
                holder.btnLimited.setVisibility(View.GONE);
            }
            // A null category is not an alert.
            if ("alert".equalsIgnoreCase(event.category)) {

                // Alert cards show HTML subText in the name slot and subTitle in the time slot,
                // and hide the place, image and status tag.
                holder.lblPlace.setVisibility(View.GONE);
                holder.lblName.setVisibility(View.VISIBLE);
                holder.lblTime.setVisibility(View.VISIBLE);
                holder.ivEvent.setVisibility(View.GONE);
                holder.btnSaved.setVisibility(View.GONE);
                holder.btnMore.setVisibility(View.VISIBLE);
                holder.cv_image.setVisibility(View.GONE);
                holder.lblName.setText(Html.fromHtml(event.subText));
                holder.lblTime.setText(event.subTitle);

            } else {

                // Sets subTitle as the place first. It stays there unless the block below finds a
                // non-null address.
                holder.lblName.setText(event.name);
                holder.lblPlace.setText(event.subTitle);

                // Every view that an alert card hides is made visible again here, because a
                // recycled holder may last have shown an alert.
                holder.lblPlace.setVisibility(View.VISIBLE);
                holder.lblName.setVisibility(View.VISIBLE);
                holder.lblTime.setVisibility(View.VISIBLE);
                holder.ivEvent.setVisibility(View.VISIBLE);
                holder.btnSaved.setVisibility(View.VISIBLE);
                holder.btnMore.setVisibility(View.VISIBLE);
                holder.cv_image.setVisibility(View.VISIBLE);
                // A null event.places throws here and lands in the catch, which blanks the place
                // and hides the location icon. If places exists but its address is null, subTitle
                // is left showing.
                try {
                    if (event.places.address != null) {
                        holder.lblPlace.setText(event.places.address);

                    }
                } catch (Exception e) {
                    holder.lblPlace.setText("");
                    holder.lblPlace.setVisibility(View.GONE);
                    holder.ivLocation.setVisibility(View.GONE);
                }

                // Both event.date and end_date are expected as yyyy-MM-dd; a missing or unparsable
                // date shows no date, and an unparsable end_date throws ParseException into the
                // outer catch.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                // Parsing with a ParsePosition returns null on bad input instead of throwing, so a
                // malformed start date just shows empty text.
                Date date = TextUtils.isEmpty(event.date) ? null : format.parse(event.date, new ParsePosition(0));
                SimpleDateFormat format2 = new SimpleDateFormat("EEEE, MMM dd", Locale.getDefault());
                String dateString = date == null ? "" : format2.format(date);
                final String originalDate = dateString;
                // Both dates are rendered with the same "EEEE, MMM dd" pattern and compared as
                // strings. A start date that formats the same as the current day is shown as
                // "Today".
                final String currentDate = format2.format(Calendar.getInstance().getTime());
                if (originalDate.equalsIgnoreCase(currentDate)) {

                    dateString = "Today";
                }

                // A range is shown as the start text, a hyphen, then the formatted end date, for
                // example "Today-" followed by the end date's weekday, month and day.
                if (event.getEnd_date() != null) {
                    SimpleDateFormat form = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                    Date dateObj = form.parse(event.getEnd_date());
                    SimpleDateFormat format1 = new SimpleDateFormat("EEEE, MMM dd", Locale.getDefault());
                    String end_date = format1.format(dateObj);
                    holder.lblTime.setText(dateString + "-" + end_date);
                } else
                    holder.lblTime.setText(dateString);

                // When opening and closing times are both present, this text replaces whatever
                // lblTime held, dropping any end date and the "Today" wording. It joins the date
                // and the times with two spaces, and the two times with " - ".
                if (!TextUtils.isEmpty(event.date) && !TextUtils.isEmpty(event.openTimeLocal) && !TextUtils.isEmpty(event.closeTimeLocal)) {

                    String formattedDate = CommonUtils.getStringFormat(event.date, "yyyy-MM-dd", "EEEE, MMM dd");
                    String sTime = CommonUtils.getStringFormat(event.openTimeLocal, "HH:mm", "h:mm a");
                    String eTime = CommonUtils.getStringFormat(event.closeTimeLocal, "HH:mm", "h:mm a");
                    holder.lblTime.setText(String.format("%s  %s - %s", formattedDate, sTime, eTime));

                } else if (TextUtils.isEmpty(event.date) && !TextUtils.isEmpty(event.openTimeLocal) && !TextUtils.isEmpty(event.closeTimeLocal)) {

                    String sTime = CommonUtils.getStringFormat(event.openTimeLocal, "HH:mm", "h:mm a");
                    String eTime = CommonUtils.getStringFormat(event.closeTimeLocal, "HH:mm", "h:mm a");
                    holder.lblTime.setText(String.format("%s - %s", sTime, eTime));
                }


                // Only the first resource's file is loaded. resize with onlyScaleDown shrinks
                // images larger than 1024x720 and leaves smaller ones at their own size.
                if (event.resources != null && !event.resources.isEmpty() && (!TextUtils.isEmpty(event.resources.get(0).file))) {
                    Picasso.get()
                            .load(String.format("%s", event.resources.get(0).file))
                            .resize(1024, 720)
                            .onlyScaleDown()
                            .into(holder.ivEvent);

                } else {
                    // A load still pending for the event this row showed before is cancelled, so
                    // its picture does not arrive here later.
                    Picasso.get().cancelRequest(holder.ivEvent);
                    // A white color resource stands in as the image when the event has no picture.
                    holder.ivEvent.setImageResource(R.color.white);
                }


                // Only the first matching branch sets the tag, so order decides the outcome: for
                // each category, Reserved is checked before Saved, and a saved offer shows Saved
                // even if it is also waitlisted or claimed. Each boxed Boolean is null-checked
                // before it is unboxed.
                if ((!TextUtils.isEmpty(event.category)) && (event.category.equals("regular")) && (event.relationship != null && event.relationship.getIsReserved() != null) && (event.relationship.getIsReserved())) {
                    holder.btnSaved.setText("Reserved");
                    holder.btnSaved.setVisibility(View.VISIBLE);

                } else if ((!TextUtils.isEmpty(event.category)) && (event.category.equals("regular")) && (event.relationship != null && event.relationship.isSaved != null) && (event.relationship.isSaved)) {
                    holder.btnSaved.setText("Saved");
                    holder.btnSaved.setVisibility(View.VISIBLE);
                } else if ((!TextUtils.isEmpty(event.category)) && (event.category.equals("recurring.fitness")) && (event.relationship != null && event.relationship.getIsReserved() != null) && (event.relationship.getIsReserved())) {
                    holder.btnSaved.setText("Reserved");
                    holder.btnSaved.setVisibility(View.VISIBLE);
                } else if ((!TextUtils.isEmpty(event.category)) && (event.category.equals("recurring.dining")) && (event.relationship != null && event.relationship.getIsReserved() != null) && (event.relationship.getIsReserved())) {
                    holder.btnSaved.setText("Reserved");
                    holder.btnSaved.setVisibility(View.VISIBLE);
                } else if ((!TextUtils.isEmpty(event.category)) && (event.category.equals("recurring.regular")) && (event.relationship != null && event.relationship.getIsReserved() != null) && (event.relationship.getIsReserved())) {
                    holder.btnSaved.setText("Reserved");
                    holder.btnSaved.setVisibility(View.VISIBLE);
                } else if ((!TextUtils.isEmpty(event.category)) && (event.category.equals("recurring.fitness")) && (event.relationship != null && event.relationship.isSaved != null) && (event.relationship.isSaved)) {
                    holder.btnSaved.setText("Saved");
                    holder.btnSaved.setVisibility(View.VISIBLE);
                } else if ((!TextUtils.isEmpty(event.category)) && (event.category.equals("recurring.dining")) && (event.relationship != null && event.relationship.isSaved != null) && (event.relationship.isSaved)) {
                    holder.btnSaved.setText("Saved");
                    holder.btnSaved.setVisibility(View.VISIBLE);
                } else if ((!TextUtils.isEmpty(event.category)) && (event.category.equals("recurring.regular")) && (event.relationship != null && event.relationship.isSaved != null) && (event.relationship.isSaved)) {
                    holder.btnSaved.setText("Saved");
                    holder.btnSaved.setVisibility(View.VISIBLE);
                } else if ((!TextUtils.isEmpty(event.category)) && (event.category.equals("offer")) && (event.relationship != null && event.relationship.isSaved != null) && (event.relationship.isSaved)) {
                    holder.btnSaved.setText("Saved");
                    holder.btnSaved.setVisibility(View.VISIBLE);
                } else if ((event.relationship != null && event.relationship.isWaitListed != null) && (event.relationship.isWaitListed)) {
                    holder.btnSaved.setText(R.string.str_tag_waitlisted);
                    holder.btnSaved.setVisibility(View.VISIBLE);
                } else if ((!TextUtils.isEmpty(event.category)) && (event.category.equals("offer")) && (event.relationship != null && event.relationship.isClaimed != null) && (event.relationship.isClaimed)) {
                    holder.btnSaved.setText("Claimed");
                    holder.btnSaved.setVisibility(View.VISIBLE);
                } else if ((!TextUtils.isEmpty(event.category)) && (event.category.equals("alert"))) {
                    holder.btnSaved.setText("Saved");
                    holder.btnSaved.setVisibility(View.VISIBLE);

                } else if ((!TextUtils.isEmpty(event.category)) && (event.category.equals("multiday")) && (event.relationship != null && event.relationship.getIsReserved() != null) && (event.relationship.getIsReserved())) {
                    holder.btnSaved.setText("Reserved");
                    holder.btnSaved.setVisibility(View.VISIBLE);

                } else if ((!TextUtils.isEmpty(event.category)) && (event.category.equals("multiday")) && (event.relationship != null && event.relationship.isSaved != null) && (event.relationship.isSaved)) {
                    holder.btnSaved.setText("Saved");
                    holder.btnSaved.setVisibility(View.VISIBLE);
                } else if ((!TextUtils.isEmpty(event.category)) && (event.category.equals("family")) && (event.relationship != null && event.relationship.getIsReserved() != null) && (event.relationship.getIsReserved())) {
                    holder.btnSaved.setText("Reserved");
                    holder.btnSaved.setVisibility(View.VISIBLE);
                } else if ((!TextUtils.isEmpty(event.category)) && (event.category.equals("family")) && (event.relationship != null && event.relationship.isSaved != null) && (event.relationship.isSaved)) {
                    holder.btnSaved.setText("Saved");
                    holder.btnSaved.setVisibility(View.VISIBLE);
                } else if ((!TextUtils.isEmpty(event.type)) && (event.type.equals("approved-reservation-event"))) {

                    // Without a place or its reservations, nothing shows the reservation approved.
                    if (event.places != null && event.places.getReservations() != null && containsName(event.places.getReservations(), "approved")) {
                        if (event.getReservation() != null && event.getReservation().getService() != null && !TextUtils.isEmpty(event.getReservation().getService().getName())) {
                            holder.btnSaved.setText(event.getReservation().getService().getName() + " Reserved");
                            holder.btnSaved.setVisibility(View.VISIBLE);
                        } else {
                            holder.btnSaved.setText("Reserved");
                            holder.btnSaved.setVisibility(View.VISIBLE);
                        }
                    } else {
                        holder.btnSaved.setText("Reserved");
                        holder.btnSaved.setVisibility(View.GONE);
                    }
                } else if ((!TextUtils.isEmpty(event.category)) && (event.category.equals("recurring.subscription")) && (event.isSubscription != null && event.isSubscription) && (event.relationship != null) && (!TextUtils.isEmpty(event.relationship.subscriptionStatus)) && (event.relationship.subscriptionStatus.equals("active"))) {
                    holder.btnSaved.setText("Subscribed");
                    holder.btnSaved.setVisibility(View.VISIBLE);
                } else if (!isFrompark) {
                    if (event.relationship != null && event.relationship.getRecommended_by() != null && !TextUtils.isEmpty(event.relationship.getRecommended_by())) {
                        holder.btnSaved.setText("Recommended By " + event.relationship.getRecommended_by());
                        holder.btnSaved.setVisibility(View.VISIBLE);
                    } else {
                        holder.btnSaved.setVisibility(View.GONE);
                    }
                } else {
                    holder.btnSaved.setVisibility(View.GONE);
                }
            }


            // The listener is attached again on every bind, for alert and regular cards alike, so
            // a recycled card reports the event it shows now.
            holder.btnMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onBtnEditClicked(event);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scans the list in order and stops at the first state equal to name, with case counting. An
     * empty list gives false. A null state throws, and onBindViewHolder's catch absorbs it.
     */
    private static boolean containsName(final ArrayList<Reservation> list, final String name) {

        for (Reservation item : list) {
            if (item.getState().equals(name)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public int getItemViewType(int position) {
        // Returns the same value for every position, and onCreateViewHolder ignores viewType
        // anyway, so there is in effect one view type.
        return eventList.size();
    }


    @Override
    public int getItemCount() {
        return eventList.size();
    }

    /**
     * Holds the child views looked up once per inflated card, so binding does not search the view
     * tree again.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        CardView cv_image;
        private TextView btnLimited, btnSaved, lblName, lblTime, lblPlace;
        public AppCompatImageView ivLocation;
        private ImageView ivEvent;
        private FrameLayout btnMore;

        public MyViewHolder(View itemView) {
            super(itemView);

            lblName = (TextView) itemView.findViewById(R.id.view_feed_regular_item_tv_name);
            lblPlace = (TextView) itemView.findViewById(R.id.view_feed_regular_item_tv_place);
            ivLocation = itemView.findViewById(R.id.ivLocation);
            lblTime = (TextView) itemView.findViewById(R.id.view_feed_regular_item_tv_time);
            ivEvent = (ImageView) itemView.findViewById(R.id.view_feed_regular_item_iv_event);
            btnSaved = (TextView) itemView.findViewById(R.id.view_feed_regular_item_btn_saved);
            btnMore = itemView.findViewById(R.id.view_feed_regular_item_fl_parent);
            cv_image = itemView.findViewById(R.id.cv_image);
            btnLimited = (TextView) itemView.findViewById(R.id.view_feed_regular_item_btn_availability);

        }
    }
}
