/*
 * Turns a map of date-keyed event groups into the rows of a sticky-header list. Each row is one
 * group drawn as a stack of event cards, and each header shows either the group's date or the name
 * of an alert in it. addEvents supplies the map together with a key list whose order fixes the row
 * order; getCount reads the map's size, while getItem and the header methods index the key list,
 * so both must hold the same keys. getView rebuilds a row's cards on every call, alternating
 * one-card and two-card layouts, and fills each card's title, place, time, image and status badge
 * from its event. Taps on a card's more area go to the listener given at construction.
 */
package com.quadazo.ccranch.adapter;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;

import com.quadazo.ccranch.R;
import com.quadazo.ccranch.model.Event;
import com.quadazo.ccranch.model.Reservation;
import com.quadazo.ccranch.ui.listview.FeedListItemView;
import com.quadazo.ccranch.utils.CommonUtils;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Implements StickyListHeadersAdapter on top of BaseAdapter, so every row position has an item
 * view from getView and also a header view and header id from the header methods.
 */
public class MyRanchLifeAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    /**
     * Used to build each new row view and to look up the availability strings from resources.
     */
    private final Context context;

    /**
     * Taken from the context's layout inflater service at construction and used for every header,
     * container and card inflation.
     */
    LayoutInflater mLayoutInflater;
    /**
     * Maps each group key to its events. Rows are found through keySet, so every key in keySet
     * must be present here; otherwise getItem returns null and getView throws when it reads that
     * group.
     */
    private HashMap<String, ArrayList<Event>> eventMap = new HashMap<>();
    /**
     * Row order: position n shows the group stored under keySet.get(n). getHeaderId parses these
     * keys with the pattern yyyy-MM-dd.
     */
    private ArrayList<String> keySet = new ArrayList<>();
    /**
     * Receives onBtnEditClicked with the event whose more area was tapped, from either slot of any
     * card.
     */
    private FeedAdapter.Listener mListener;
    Boolean isSamePosition = false;
    int count = 1;
    /**
     * When true, the last fallback of the badge chain hides the badge instead of showing a
     * recommender's name.
     */
    boolean isFrompark;

    /**
     * The adapter starts with an empty map, so getCount is 0 until addEvents brings data.
     */
    public MyRanchLifeAdapter(Context context, FeedAdapter.Listener listener, boolean isFrompark) {
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        mListener = listener;
        this.isFrompark = isFrompark;
    }

    /**
     * Returns true at the first reservation whose state equals search exactly, case included; an
     * empty list gives false. Each reservation's getState must be non-null, because equals is
     * called on it.
     */
    private static boolean containsName(final ArrayList<Reservation> reservations, String search) {
        for (Reservation reservation : reservations) {
            if (reservation.getState().equals(search)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Builds or reuses the header for row i. The title text and the circle view are kept in a
     * HeaderViewHolder stored as the view's tag, so recycled headers skip the lookups.
     */
    @Override
    public View getHeaderView(int i, View view, ViewGroup viewGroup) {
        HeaderViewHolder holder;

        // A header is inflated only when no recycled view is given; a recycled one keeps its old
        // text and background until the loop below overwrites them.
        if (view == null) {
            holder = new HeaderViewHolder();
            view = mLayoutInflater.inflate(R.layout.header, viewGroup, false);
            holder.text = (TextView) view.findViewById(R.id.txtHeader);
            holder.ll_circle_header = (LinearLayout) view.findViewById(R.id.ll_circle_header);
            view.setTag(holder);
        } else {
            holder = (HeaderViewHolder) view.getTag();
        }
        // an alert in the group shows its name, otherwise the group's date is shown
        ArrayList<Event> events = getItem(i);

        // The loop stops at the first alert. With events [regular, alert], the first pass writes
        // the date and plain circle, and the second overwrites them with the alert's name and the
        // orange circle. An empty group writes nothing, so a recycled header keeps its previous
        // content.
        for (int j = 0; j < events.size(); j++) {
            if (events.get(j).category.equalsIgnoreCase("alert")) {
                holder.ll_circle_header.setBackgroundResource(R.drawable.bg_card_regular_indecator_new_orange);
                holder.text.setText(events.get(j).name);
                break;
            } else {
                holder.ll_circle_header.setBackgroundResource(R.drawable.bg_card_regular_indecator_new);
                try {
                    // The date is formatted up to three times for one check. A null or empty
                    // result shows N/A, and any exception from formatting is only printed, which
                    // leaves whatever text the header had before.
                    if (CommonUtils.getFormattedDateToDisplay(keySet.get(i)) != null && !CommonUtils.getFormattedDateToDisplay(keySet.get(i)).equals("")) {
                        holder.text.setText(CommonUtils.getFormattedDateToDisplay(keySet.get(i)));
                    } else {
                        holder.text.setText("N/A");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }


        return view;
    }

    /**
     * Returns the key's date as epoch milliseconds at local midnight, so rows with different day
     * keys get different ids and each gets its own header. Any key that fails to parse yields 1,
     * so all such rows share one id.
     */
    @Override
    public long getHeaderId(int i) {
        try {
            // The keys must follow this pattern. DateFormat.parse reads from the start of the
            // string and need not use all of it, so trailing text after the day is ignored rather
            // than rejected.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            Date strDate = formatter.parse(keySet.get(i));
            return strDate.getTime();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after an exception: an unparsable key, a null key, which makes parse throw,
        // or an index outside keySet.
        return 1;
    }

    /**
     * Keeps the caller's map and list objects themselves, so later changes the caller makes to
     * them show on the next redraw. A null or empty map leaves the current data in place, yet
     * notifyDataSetChanged still runs. keySets is not checked, so the caller must pass exactly the
     * keys of groupedEvents, in the wanted row order.
     */
    public void addEvents(HashMap<String, ArrayList<Event>> groupedEvents, ArrayList<String> keySets) {
        if (groupedEvents != null && !groupedEvents.isEmpty()) {
            eventMap = groupedEvents;
            keySet = keySets;
        }
        notifyDataSetChanged();
    }

    /**
     * Empties the map, which after addEvents is the caller's own map object, and leaves keySet
     * untouched. getCount then returns 0, so keySet is not read again until new events arrive.
     */
    public void clearEvents() {
        // The isEmpty test only skips clearing an already empty map; notifyDataSetChanged runs
        // either way.
        if (!eventMap.isEmpty())
            eventMap.clear();
        notifyDataSetChanged();
    }

    /**
     * Counts rows by map entries, not by keySet entries, so the two sizes must match for every
     * position to resolve.
     */
    @Override
    public int getCount() {
        return eventMap.size();
    }

    /**
     * Looks up the key at position in keySet, then that key's group in the map; it returns null
     * when the key has no group.
     */
    @Override
    public ArrayList<Event> getItem(final int position) {

        return eventMap.get(keySet.get(position));
    }

    /**
     * Uses the position itself as the id.
     */
    @Override
    public long getItemId(final int position) {
        return position;
    }

    /**
     * Every call discards the row's previous cards and inflates new ones for the group's events.
     * Only the FeedListItemView and its container are reused, so binding a row costs one inflation
     * per card.
     */
    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View view;
        ViewHolder holder;

        // A new row is a FeedListItemView built from the context. Its container and its optional
        // top layer are found once and kept in the holder tag.
        if (convertView == null) {
            view = new FeedListItemView(context);
            holder = new ViewHolder();
            holder.container = (FrameLayout) view.findViewById(R.id.view_feed_item_container);
            holder.topLayer = (LinearLayout) view.findViewById(R.id.view_feed_item_top_layer);

            view.setTag(holder);
        } else {
            // A recycled row already carries its holder, so the lookups are skipped.
            holder = (ViewHolder) convertView.getTag();
            view = convertView;
        }
        // The top layer is hidden in every bound row whenever the item view has one.
        if (holder.topLayer != null) {
            holder.topLayer.setVisibility(View.GONE);
        }

        // Removes the cards left from the previous binding of a recycled row before new ones are
        // added.
        holder.container.removeAllViews();

        final ArrayList<Event> events = getItem(position);

        // inflate with a parent attaches the layout to the container and returns the container
        // itself, so findViewById then finds lnrContainer inside the newly added layout; every
        // card of this row is added to it.
        LinearLayout card = (LinearLayout) mLayoutInflater.inflate(R.layout.view_feed_regular_container, holder.container).findViewById(R.id.lnrContainer);

        View child = null;

        // An empty group leaves the row with just the bare container layout.
        if (!events.isEmpty()) {

            // counter counts loop passes, not events. A two-slot pass can use up two events, so
            // the layout follows the parity of counter, not the event index. For five events: pass
            // one shows [0], pass two [1,2], pass three [3], and pass four shows [4] alone in a
            // two-slot layout.
            int counter = 0;
            for (int i = 0; i < events.size(); i++) {
                final Event event = events.get(i);
                counter++;
                // every second row uses the two-slot layout and may take the following event as well
                if (counter % 2 == 0) {
                    // By operator precedence this reads (non-empty category and offer) or alert or
                    // approved-reservation-event, so those three categories get the offer variant
                    // of the two-slot layout. The category must be non-null for the second and
                    // third tests.
                    if (!TextUtils.isEmpty(event.category) && event.category.equals("offer") || event.category.equals("alert") || event.category.equals("approved-reservation-event")) {
                        child = mLayoutInflater.inflate(R.layout.view_feed_regular_item_new2_offer, null);
                    } else {
                        child = mLayoutInflater.inflate(R.layout.view_feed_regular_item_new2, null);
                    }
                    // Cards are added to the shared card layout in event order. The holder fields
                    // below are then pointed at this card's views, so the holder works as scratch
                    // space and, after the loop, refers only to the last card.
                    card.addView(child);
                    holder.lblName = (TextView) child.findViewById(R.id.view_feed_regular_item_tv_name);
                    holder.lblPlace = (TextView) child.findViewById(R.id.view_feed_regular_item_tv_place);
                    holder.ivLocation = child.findViewById(R.id.ivLocation);
                    holder.lblTime = (TextView) child.findViewById(R.id.view_feed_regular_item_tv_time);
                    holder.ivEvent = (ImageView) child.findViewById(R.id.view_feed_regular_item_iv_event);
                    holder.btnSaved = (TextView) child.findViewById(R.id.view_feed_regular_item_btn_saved);
                    holder.btnMore = (FrameLayout) child.findViewById(R.id.view_feed_regular_item_fl_parent);
                    holder.cv_image = (CardView) child.findViewById(R.id.cv_image);

                    CommonUtils.setDynamicFontSize(holder.lblName, 10);

                    // Alerts are matched ignoring case here, while the badge chain below uses
                    // exact equals. An alert card shows its subText, rendered from HTML, in the
                    // name slot and its subTitle in the time slot.
                    if (event.category.equalsIgnoreCase("alert")) {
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
                        // A non-alert card starts with all its parts visible; later steps may hide
                        // the place row or the badge again.
                        holder.lblName.setText(event.name);
                        holder.lblPlace.setVisibility(View.VISIBLE);
                        holder.lblName.setVisibility(View.VISIBLE);
                        holder.lblTime.setVisibility(View.VISIBLE);
                        holder.ivEvent.setVisibility(View.VISIBLE);
                        holder.cv_image.setVisibility(View.VISIBLE);
                        holder.btnSaved.setVisibility(View.VISIBLE);
                        holder.btnMore.setVisibility(View.VISIBLE);

                        try {
                            // Reading places.address throws when places is null, and the catch
                            // then blanks and hides the place text and its location icon. A
                            // non-null places with a null address leaves the label visible with
                            // the layout's own text.
                            if (event.places.address != null) {
                                holder.lblPlace.setText(event.places.address);
                            }
                        } catch (Exception e) {
                            holder.lblPlace.setText("");
                            holder.lblPlace.setVisibility(View.GONE);
                            holder.ivLocation.setVisibility(View.GONE);
                        }

                        // Three outcomes. With a date, an open time and a close time, the label
                        // reads the formatted date, a line break and the time range. With both
                        // times but no date, it reads just the range. If either time is missing,
                        // it reads a single dash, even when a date is present.
                        if (!TextUtils.isEmpty(event.date) && !TextUtils.isEmpty(event.openTimeLocal) && !TextUtils.isEmpty(event.closeTimeLocal)) {
                            String outputMainDate = CommonUtils.getStringFormat(event.date, "yyyy-MM-dd", "EEEE, MMM dd");
                            String outputMainFromTime = CommonUtils.getStringFormat(event.openTimeLocal, "HH:mm", "h:mm a");
                            String outputMainEndTime = CommonUtils.getStringFormat(event.closeTimeLocal, "HH:mm", "h:mm a");
                            holder.lblTime.setText(String.format("%s \n%s - %s", outputMainDate, outputMainFromTime, outputMainEndTime));

                        } else if (!TextUtils.isEmpty(event.openTimeLocal) && !TextUtils.isEmpty(event.closeTimeLocal)) {
                            String outputMainFromTime = CommonUtils.getStringFormat(event.openTimeLocal, "HH:mm", "h:mm a");
                            String outputMainEndTime = CommonUtils.getStringFormat(event.closeTimeLocal, "HH:mm", "h:mm a");

                            holder.lblTime.setText(String.format("%s - %s", outputMainFromTime, outputMainEndTime));
                        } else {
                            holder.lblTime.setText("-");
                        }
                        // Only the first resource's file is loaded. With onlyScaleDown, Picasso
                        // resizes images larger than 1024 by 720 to that size and leaves smaller
                        // ones unscaled; without a file, the image is set to the white color
                        // resource.
                        if (event.resources != null && !event.resources.isEmpty() && !TextUtils.isEmpty(event.resources.get(0).file)) {
                            Picasso.get().load(String.format("%s", event.resources.get(0).file)).resize(1024, 720).onlyScaleDown().into(holder.ivEvent);
                        } else {
                            holder.ivEvent.setImageResource(R.color.white);
                        }

                        // The badge chain takes the first branch that matches, so its order sets
                        // priority: within one category, Reserved wins over Saved. The waitlist
                        // test ignores the category and comes after the regular, recurring and
                        // offer tests but before the multiday ones, so a waitlisted multiday event
                        // shows the waitlist tag even when it is reserved. Each flag is a boxed
                        // Boolean and is checked for null before it is unboxed.
                        if (!TextUtils.isEmpty(event.category) && event.category.equals("regular") && event.relationship != null && event.relationship.getIsReserved() != null && event.relationship.getIsReserved()) {
                            holder.btnSaved.setText("Reserved");
                            holder.btnSaved.setVisibility(View.VISIBLE);
                        } else if (!TextUtils.isEmpty(event.category) && event.category.equals("regular") && event.relationship != null && event.relationship.isSaved != null && event.relationship.isSaved) {
                            holder.btnSaved.setText("Saved");
                            holder.btnSaved.setVisibility(View.VISIBLE);
                        } else if (!TextUtils.isEmpty(event.category) && event.category.equals("recurring.fitness") && event.relationship != null && event.relationship.getIsReserved() != null && event.relationship.getIsReserved()) {
                            holder.btnSaved.setText("Reserved");
                            holder.btnSaved.setVisibility(View.VISIBLE);

                        } else if (!TextUtils.isEmpty(event.category) && event.category.equals("recurring.dining") && event.relationship != null && event.relationship.getIsReserved() != null && event.relationship.getIsReserved()) {
                            holder.btnSaved.setText("Reserved");
                            holder.btnSaved.setVisibility(View.VISIBLE);
                        } else if (!TextUtils.isEmpty(event.category) && event.category.equals("recurring.regular") && event.relationship != null && event.relationship.getIsReserved() != null && event.relationship.getIsReserved()) {
                            holder.btnSaved.setText("Reserved");
                            holder.btnSaved.setVisibility(View.VISIBLE);
                        } else if (!TextUtils.isEmpty(event.category) && event.category.equals("recurring.fitness") && event.relationship != null && event.relationship.isSaved != null && event.relationship.isSaved) {
                            holder.btnSaved.setText("Saved");
                            holder.btnSaved.setVisibility(View.VISIBLE);
                        } else if (!TextUtils.isEmpty(event.category) && event.category.equals("recurring.dining") && event.relationship != null && event.relationship.isSaved != null && event.relationship.isSaved) {
                            holder.btnSaved.setText("Saved");
                            holder.btnSaved.setVisibility(View.VISIBLE);

                        } else if (!TextUtils.isEmpty(event.category) && event.category.equals("recurring.regular") && event.relationship != null && event.relationship.isSaved != null && event.relationship.isSaved) {
                            holder.btnSaved.setText("Saved");
                            holder.btnSaved.setVisibility(View.VISIBLE);
                        } else if (!TextUtils.isEmpty(event.category) && event.category.equals("offer") && (event.relationship != null && event.relationship.isSaved != null && event.relationship.isSaved)) {
                            holder.btnSaved.setText("Saved");
                            holder.btnSaved.setVisibility(View.VISIBLE);
                        } else if (event.relationship != null && event.relationship.isWaitListed != null && event.relationship.isWaitListed) {
                            holder.btnSaved.setText(R.string.str_tag_waitlisted);
                            holder.btnSaved.setVisibility(View.VISIBLE);
                        } else if (!TextUtils.isEmpty(event.category) && event.category.equals("offer") && (event.relationship != null && event.relationship.isClaimed != null && event.relationship.isClaimed)) {
                            holder.btnSaved.setText("Claimed");
                            holder.btnSaved.setVisibility(View.VISIBLE);
                        } else if (!TextUtils.isEmpty(event.category) && event.category.equals("alert")) {
                            holder.btnSaved.setText("Saved");
                            holder.btnSaved.setVisibility(View.VISIBLE);
                        } else if (!TextUtils.isEmpty(event.category) && (event.category.equals("multiday") && (event.relationship != null && event.relationship.getIsReserved() != null && event.relationship.getIsReserved()))) {
                            holder.btnSaved.setText("Reserved");
                            holder.btnSaved.setVisibility(View.VISIBLE);
                        } else if (!TextUtils.isEmpty(event.category) && event.category.equals("multiday") && (event.relationship != null && event.relationship.isSaved != null && event.relationship.isSaved)) {
                            holder.btnSaved.setText("Saved");
                            holder.btnSaved.setVisibility(View.VISIBLE);
                        } else if (!TextUtils.isEmpty(event.category) && event.category.equals("family") && (event.relationship != null && event.relationship.isSaved != null && event.relationship.isSaved)) {
                            holder.btnSaved.setText("Saved");
                            holder.btnSaved.setVisibility(View.VISIBLE);
                        } else if (!TextUtils.isEmpty(event.type) && event.type.equals("approved-reservation-event")) {
                            if (event.places != null && event.places.getReservations() != null && containsName(event.places.getReservations(), "approved")) {
                                if (event.getReservation() != null && event.getReservation().getService() != null && !TextUtils.isEmpty(event.getReservation().getService().getName())) {
                                    holder.btnSaved.setText(String.format("%s Reserved", event.getReservation().getService().getName()));
                                    holder.btnSaved.setVisibility(View.VISIBLE);
                                } else {
                                    holder.btnSaved.setText("Reserved");
                                    holder.btnSaved.setVisibility(View.VISIBLE);
                                }
                            } else {
                                holder.btnSaved.setText("Reserved");
                                holder.btnSaved.setVisibility(View.GONE);
                            }
                        } else if (!TextUtils.isEmpty(event.category) && event.category.equals("recurring.subscription") && event.isSubscription != null && event.isSubscription && (event.relationship != null && !TextUtils.isEmpty(event.relationship.subscriptionStatus) && event.relationship.subscriptionStatus.equals("active"))) {
                            holder.btnSaved.setText("Subscribed");
                            holder.btnSaved.setVisibility(View.VISIBLE);
                        } else {
                            // Fallback for every other event. Outside the park screen, a non-empty
                            // recommender name gives a badge reading Recommended By followed by
                            // that name; with no name, or on the park screen, the badge is hidden.
                            if (!isFrompark) {
                                if (event.relationship != null && event.relationship.getRecommended_by() != null && !TextUtils.isEmpty(event.relationship.getRecommended_by())) {
                                    holder.btnSaved.setText(String.format("Recommended By %s", event.relationship.getRecommended_by()));
                                    holder.btnSaved.setVisibility(View.VISIBLE);
                                } else {
                                    holder.btnSaved.setVisibility(View.GONE);
                                }
                            } else {
                                holder.btnSaved.setVisibility(View.GONE);
                            }
                        }
                    }
                    // The listener captures this pass's event, so each card reports its own event
                    // even though the holder field is reassigned for later cards.
                    holder.btnMore.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mListener.onBtnEditClicked(event);
                        }
                    });

                    // Moves the index to the event that would fill the second slot. When that
                    // event is used, the loop's own increment then steps past it.
                    i = i + 1;

                    // The second slot is filled only when at least one more event exists after
                    // this candidate. With four events, the candidate at index 2 qualifies because
                    // 3 > 2. With three events, 2 > 2 is false, so that candidate is shown in its
                    // own row instead.
                    if (events.size() - 1 > i) {
                        final Event event1 = events.get(i);
                        holder.lblName1 = (TextView) child.findViewById(R.id.view_feed_regular_item_tv_name1);
                        holder.lblPlace1 = (TextView) child.findViewById(R.id.view_feed_regular_item_tv_place1);
                        holder.lblTime1 = (TextView) child.findViewById(R.id.view_feed_regular_item_tv_time1);
                        holder.ivEvent1 = (ImageView) child.findViewById(R.id.view_feed_regular_item_iv_event1);
                        holder.btnSaved1 = (TextView) child.findViewById(R.id.view_feed_regular_item_btn_saved1);
                        holder.btnMore1 = (FrameLayout) child.findViewById(R.id.view_feed_regular_item_fl_parent1);
                        holder.cv_image1 = (CardView) child.findViewById(R.id.cv_image1);
                        holder.btnLimited1 = (TextView) child.findViewById(R.id.view_feed_regular_item_btn_availability1);

                        // The availability label shows only for reservation events: limited
                        // availability takes priority over no availability, and anything else
                        // hides the label. isReservation is boxed and checked for null first.
                        if (event1.isReservation != null && event1.isReservation) {
                            if (event1.is_limited) {
                                holder.btnLimited1.setVisibility(View.VISIBLE);
                                holder.btnLimited1.setText(context.getResources().getString(R.string.str_limited_availability));
                            } else if (event1.no_availability) {
                                holder.btnLimited1.setText(context.getResources().getString(R.string.no_availability));
                                holder.btnLimited1.setVisibility(View.VISIBLE);
                            } else {
                                holder.btnLimited1.setVisibility(View.GONE);
                            }
                        } else {
                            holder.btnLimited1.setVisibility(View.GONE);
                        }
                        if (event1.category.equalsIgnoreCase("alert")) {
                            holder.lblPlace1.setVisibility(View.GONE);
                            holder.lblName1.setVisibility(View.VISIBLE);
                            holder.lblTime1.setVisibility(View.VISIBLE);
                            holder.ivEvent1.setVisibility(View.GONE);
                            holder.btnSaved1.setVisibility(View.GONE);
                            holder.btnMore1.setVisibility(View.VISIBLE);
                            holder.cv_image1.setVisibility(View.GONE);

                            holder.lblName1.setText(Html.fromHtml(event1.subText));
                            holder.lblTime1.setText(event1.subTitle);
                        } else {
                            holder.lblName1.setText(event1.name);
                            // In the second slot, the place line shows the event's subTitle rather
                            // than an address. The time text below joins the date and the range
                            // with two spaces instead of a line break.
                            holder.lblPlace1.setText(event1.subTitle);
                            holder.lblPlace1.setVisibility(View.VISIBLE);
                            holder.lblName1.setVisibility(View.VISIBLE);
                            holder.lblTime1.setVisibility(View.VISIBLE);
                            holder.ivEvent1.setVisibility(View.VISIBLE);
                            holder.btnSaved1.setVisibility(View.VISIBLE);
                            holder.btnMore1.setVisibility(View.VISIBLE);
                            holder.cv_image1.setVisibility(View.VISIBLE);
                            if (!TextUtils.isEmpty(event1.date) && !TextUtils.isEmpty(event1.openTimeLocal) && !TextUtils.isEmpty(event1.closeTimeLocal)) {
                                String outputMainDate = CommonUtils.getStringFormat(event1.date, "yyyy-MM-dd", "EEEE, MMM dd");
                                String outputMainFromTime = CommonUtils.getStringFormat(event1.openTimeLocal, "HH:mm", "h:mm a");
                                String outputMainEndTime = CommonUtils.getStringFormat(event1.closeTimeLocal, "HH:mm", "h:mm a");
                                holder.lblTime1.setText(String.format("%s  %s - %s", outputMainDate, outputMainFromTime, outputMainEndTime));

                            } else if (!TextUtils.isEmpty(event1.openTimeLocal) && !TextUtils.isEmpty(event1.closeTimeLocal)) {
                                String outputMainFromTime = CommonUtils.getStringFormat(event1.openTimeLocal, "HH:mm", "h:mm a");
                                String outputMainEndTime = CommonUtils.getStringFormat(event1.closeTimeLocal, "HH:mm", "h:mm a");

                                holder.lblTime1.setText(String.format("%s - %s", outputMainFromTime, outputMainEndTime));
                            } else {
                                holder.lblTime1.setText("-");
                            }
                            if (event1.resources != null && !event1.resources.isEmpty() && !TextUtils.isEmpty(event1.resources.get(0).file)) {
                                Picasso.get().load(String.format("%s", event1.resources.get(0).file)).resize(1024, 720).onlyScaleDown().into(holder.ivEvent1);

                            } else {
                                holder.ivEvent1.setImageResource(R.color.white);
                            }

                            // Same badge chain and priority as the first slot, written into the
                            // second slot's badge.
                            if (!TextUtils.isEmpty(event1.category) && event1.category.equals("regular") && event1.relationship != null && event1.relationship.getIsReserved() != null && event1.relationship.getIsReserved()) {
                                holder.btnSaved1.setText("Reserved");
                                holder.btnSaved1.setVisibility(View.VISIBLE);
                            } else if (!TextUtils.isEmpty(event1.category) && event1.category.equals("regular") && event1.relationship != null && event1.relationship.isSaved != null && event1.relationship.isSaved) {
                                holder.btnSaved1.setText("Saved");
                                holder.btnSaved1.setVisibility(View.VISIBLE);
                            } else if (!TextUtils.isEmpty(event1.category) && event1.category.equals("recurring.fitness") && event1.relationship != null && event1.relationship.getIsReserved() != null && event1.relationship.getIsReserved()) {
                                holder.btnSaved1.setText("Reserved");
                                holder.btnSaved1.setVisibility(View.VISIBLE);

                            } else if (!TextUtils.isEmpty(event1.category) && event1.category.equals("recurring.dining") && event1.relationship != null && event1.relationship.getIsReserved() != null && event1.relationship.getIsReserved()) {
                                holder.btnSaved1.setText("Reserved");
                                holder.btnSaved1.setVisibility(View.VISIBLE);
                            } else if (!TextUtils.isEmpty(event1.category) && event1.category.equals("recurring.regular") && event1.relationship != null && event1.relationship.getIsReserved() != null && event1.relationship.getIsReserved()) {
                                holder.btnSaved1.setText("Reserved");
                                holder.btnSaved1.setVisibility(View.VISIBLE);
                            } else if (!TextUtils.isEmpty(event1.category) && event1.category.equals("recurring.fitness") && event1.relationship != null && event1.relationship.isSaved != null && event1.relationship.isSaved) {
                                holder.btnSaved1.setText("Saved");
                                holder.btnSaved1.setVisibility(View.VISIBLE);
                            } else if (!TextUtils.isEmpty(event1.category) && event1.category.equals("recurring.dining") && event1.relationship != null && event1.relationship.isSaved != null && event1.relationship.isSaved) {
                                holder.btnSaved1.setText("Saved");
                                holder.btnSaved1.setVisibility(View.VISIBLE);

                            } else if (!TextUtils.isEmpty(event1.category) && event1.category.equals("recurring.regular") && event1.relationship != null && event1.relationship.isSaved != null && event1.relationship.isSaved) {
                                holder.btnSaved1.setText("Saved");
                                holder.btnSaved1.setVisibility(View.VISIBLE);
                            } else if (!TextUtils.isEmpty(event1.category) && event1.category.equals("offer") && (event1.relationship != null && event1.relationship.isSaved != null && event1.relationship.isSaved)) {
                                holder.btnSaved1.setText("Saved");
                                holder.btnSaved1.setVisibility(View.VISIBLE);
                            } else if (event1.relationship != null && event1.relationship.isWaitListed != null && event1.relationship.isWaitListed) {
                                holder.btnSaved1.setText(R.string.str_tag_waitlisted);
                                holder.btnSaved1.setVisibility(View.VISIBLE);
                            } else if (!TextUtils.isEmpty(event1.category) && event1.category.equals("offer") && (event1.relationship != null && event1.relationship.isClaimed != null && event1.relationship.isClaimed)) {
                                holder.btnSaved1.setText("Claimed");
                                holder.btnSaved1.setVisibility(View.VISIBLE);
                            } else if (!TextUtils.isEmpty(event1.category) && event1.category.equals("alert")) {
                                holder.btnSaved1.setText("Saved");
                                holder.btnSaved1.setVisibility(View.VISIBLE);
                            } else if (!TextUtils.isEmpty(event1.category) && (event1.category.equals("multiday") && (event1.relationship != null && event1.relationship.getIsReserved() != null && event1.relationship.getIsReserved()))) {
                                holder.btnSaved1.setText("Reserved");
                                holder.btnSaved1.setVisibility(View.VISIBLE);
                            } else if (!TextUtils.isEmpty(event1.category) && event1.category.equals("multiday") && (event1.relationship != null && event1.relationship.isSaved != null && event1.relationship.isSaved)) {
                                holder.btnSaved1.setText("Saved");
                                holder.btnSaved1.setVisibility(View.VISIBLE);
                            } else if (!TextUtils.isEmpty(event1.category) && event1.category.equals("family") && (event1.relationship != null && event1.relationship.isSaved != null && event1.relationship.isSaved)) {
                                holder.btnSaved1.setText("Saved");
                                holder.btnSaved1.setVisibility(View.VISIBLE);
                            } else if (!TextUtils.isEmpty(event1.type) && event1.type.equals("approved-reservation-event")) {
                                if (event1.places != null && event1.places.getReservations() != null && containsName(event1.places.getReservations(), "approved")) {
                                    if (event1.getReservation() != null && event1.getReservation().getService() != null && !TextUtils.isEmpty(event1.getReservation().getService().getName())) {
                                        holder.btnSaved1.setText(String.format("%s Reserved", event1.getReservation().getService().getName()));
                                        holder.btnSaved1.setVisibility(View.VISIBLE);
                                    } else {
                                        holder.btnSaved1.setText("Reserved");
                                        holder.btnSaved1.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    holder.btnSaved1.setText("Reserved");
                                    holder.btnSaved1.setVisibility(View.GONE);
                                }
                            } else if (!TextUtils.isEmpty(event1.category) && event1.category.equals("recurring.subscription") && event1.isSubscription != null && event1.isSubscription && (event1.relationship != null && !TextUtils.isEmpty(event1.relationship.subscriptionStatus) && event1.relationship.subscriptionStatus.equals("active"))) {
                                holder.btnSaved1.setText("Subscribed");
                                holder.btnSaved1.setVisibility(View.VISIBLE);
                            } else {
                                if (!isFrompark) {
                                    if (event1.relationship != null && event1.relationship.getRecommended_by() != null && !TextUtils.isEmpty(event1.relationship.getRecommended_by())) {
                                        holder.btnSaved1.setText(String.format("Recommended By %s", event1.relationship.getRecommended_by()));
                                        holder.btnSaved1.setVisibility(View.VISIBLE);
                                    } else {
                                        holder.btnSaved1.setVisibility(View.GONE);
                                    }
                                } else {
                                    holder.btnSaved1.setVisibility(View.GONE);
                                }
                            }
                        }

                        // Captures event1, so a tap on the second slot reports that event rather
                        // than the first slot's.
                        holder.btnMore1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mListener.onBtnEditClicked(event1);
                            }
                        });
                        // The second slot's more area is shown whenever that slot holds an event.
                        holder.btnMore1.setVisibility(View.VISIBLE);
                    } else {
                        // Looked up on this card again, because holder.btnMore1 may still point at
                        // an earlier card's view or be null; hiding it here hides this card's
                        // unused second slot.
                        holder.btnMore1 = (FrameLayout) child.findViewById(R.id.view_feed_regular_item_fl_parent1);
                        holder.btnMore1.setVisibility(View.GONE);
                        // the second slot stays empty, so the next event gets its own row
                        i = i - 1;
                    }

                } else {

                    // Same precedence as the two-slot choice: offer, alert and
                    // approved-reservation-event categories get the offer variant of the
                    // single-slot layout.
                    if (!TextUtils.isEmpty(event.category) && event.category.equals("offer") || event.category.equals("alert") || event.category.equals("approved-reservation-event")) {
                        child = mLayoutInflater.inflate(R.layout.view_feed_regular_item_new_offer, null);
                    } else {
                        child = mLayoutInflater.inflate(R.layout.view_feed_regular_item_new, null);
                    }

                    card.addView(child);
                    holder.lblName = (TextView) child.findViewById(R.id.view_feed_regular_item_tv_name);
                    holder.lblPlace = (TextView) child.findViewById(R.id.view_feed_regular_item_tv_place);
                    holder.ivLocation = child.findViewById(R.id.ivLocation);
                    holder.lblTime = (TextView) child.findViewById(R.id.view_feed_regular_item_tv_time);
                    holder.ivEvent = (ImageView) child.findViewById(R.id.view_feed_regular_item_iv_event);
                    holder.btnSaved = (TextView) child.findViewById(R.id.view_feed_regular_item_btn_saved);
                    holder.btnMore = (FrameLayout) child.findViewById(R.id.view_feed_regular_item_fl_parent);
                    holder.cv_image = (CardView) child.findViewById(R.id.cv_image);
                    holder.btnLimited = (TextView) child.findViewById(R.id.view_feed_regular_item_btn_availability);


                    CommonUtils.setDynamicFontSize(holder.lblName, 10);


                    // Applies the same availability rule as the second slot to this single card's
                    // label.
                    if (event.isReservation != null && event.isReservation) {
                        if (event.is_limited) {
                            holder.btnLimited.setVisibility(View.VISIBLE);
                            holder.btnLimited.setText(context.getResources().getString(R.string.str_limited_availability));
                        } else if (event.no_availability) {
                            holder.btnLimited.setText(context.getResources().getString(R.string.no_availability));
                            holder.btnLimited.setVisibility(View.VISIBLE);
                        } else {
                            holder.btnLimited.setVisibility(View.GONE);
                        }
                    } else {
                        holder.btnLimited.setVisibility(View.GONE);
                    }

                    // As in the two-slot path, an alert hides place, image and badge and shows
                    // only its HTML subText and its subTitle.
                    if (event.category.equalsIgnoreCase("alert")) {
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
                        holder.lblName.setText(event.name);
                        holder.lblPlace.setVisibility(View.VISIBLE);
                        holder.lblName.setVisibility(View.VISIBLE);
                        holder.lblTime.setVisibility(View.VISIBLE);
                        holder.ivEvent.setVisibility(View.VISIBLE);
                        holder.cv_image.setVisibility(View.VISIBLE);
                        holder.btnSaved.setVisibility(View.VISIBLE);
                        holder.btnMore.setVisibility(View.VISIBLE);

                        // Same handling of a null places as in the two-slot path: the throw hides
                        // the place text and its location icon.
                        try {
                            if (event.places.address != null) {
                                holder.lblPlace.setText(event.places.address);
                            }
                        } catch (Exception e) {
                            holder.lblPlace.setText("");
                            holder.lblPlace.setVisibility(View.GONE);
                            holder.ivLocation.setVisibility(View.GONE);
                        }
                        // Same three-way time fallback as the first slot of a two-slot card, with
                        // a line break between the date and the range.
                        if (!TextUtils.isEmpty(event.date) && !TextUtils.isEmpty(event.openTimeLocal) && !TextUtils.isEmpty(event.closeTimeLocal)) {
                            String outputMainDate = CommonUtils.getStringFormat(event.date, "yyyy-MM-dd", "EEEE, MMM dd");
                            String outputMainFromTime = CommonUtils.getStringFormat(event.openTimeLocal, "HH:mm", "h:mm a");
                            String outputMainEndTime = CommonUtils.getStringFormat(event.closeTimeLocal, "HH:mm", "h:mm a");
                            holder.lblTime.setText(String.format("%s \n%s - %s", outputMainDate, outputMainFromTime, outputMainEndTime));

                        } else if (!TextUtils.isEmpty(event.openTimeLocal) && !TextUtils.isEmpty(event.closeTimeLocal)) {
                            String outputMainFromTime = CommonUtils.getStringFormat(event.openTimeLocal, "HH:mm", "h:mm a");
                            String outputMainEndTime = CommonUtils.getStringFormat(event.closeTimeLocal, "HH:mm", "h:mm a");

                            holder.lblTime.setText(String.format("%s - %s", outputMainFromTime, outputMainEndTime));
                        } else {
                            holder.lblTime.setText("-");
                        }
                        if (event.resources != null && !event.resources.isEmpty() && !TextUtils.isEmpty(event.resources.get(0).file)) {
                            Picasso.get().load(String.format("%s", event.resources.get(0).file)).resize(1024, 720).onlyScaleDown().into(holder.ivEvent);
                        } else {
                            holder.ivEvent.setImageResource(R.color.white);
                        }
                        // Badge chain identical in order and priority to the first slot of the
                        // two-slot path.
                        if (!TextUtils.isEmpty(event.category) && event.category.equals("regular") && event.relationship != null && event.relationship.getIsReserved() != null && event.relationship.getIsReserved()) {
                            holder.btnSaved.setText("Reserved");
                            holder.btnSaved.setVisibility(View.VISIBLE);
                        } else if (!TextUtils.isEmpty(event.category) && event.category.equals("regular") && event.relationship != null && event.relationship.isSaved != null && event.relationship.isSaved) {
                            holder.btnSaved.setText("Saved");
                            holder.btnSaved.setVisibility(View.VISIBLE);
                        } else if (!TextUtils.isEmpty(event.category) && event.category.equals("recurring.fitness") && event.relationship != null && event.relationship.getIsReserved() != null && event.relationship.getIsReserved()) {
                            holder.btnSaved.setText("Reserved");
                            holder.btnSaved.setVisibility(View.VISIBLE);

                        } else if (!TextUtils.isEmpty(event.category) && event.category.equals("recurring.dining") && event.relationship != null && event.relationship.getIsReserved() != null && event.relationship.getIsReserved()) {
                            holder.btnSaved.setText("Reserved");
                            holder.btnSaved.setVisibility(View.VISIBLE);
                        } else if (!TextUtils.isEmpty(event.category) && event.category.equals("recurring.regular") && event.relationship != null && event.relationship.getIsReserved() != null && event.relationship.getIsReserved()) {
                            holder.btnSaved.setText("Reserved");
                            holder.btnSaved.setVisibility(View.VISIBLE);
                        } else if (!TextUtils.isEmpty(event.category) && event.category.equals("recurring.fitness") && event.relationship != null && event.relationship.isSaved != null && event.relationship.isSaved) {
                            holder.btnSaved.setText("Saved");
                            holder.btnSaved.setVisibility(View.VISIBLE);
                        } else if (!TextUtils.isEmpty(event.category) && event.category.equals("recurring.dining") && event.relationship != null && event.relationship.isSaved != null && event.relationship.isSaved) {
                            holder.btnSaved.setText("Saved");
                            holder.btnSaved.setVisibility(View.VISIBLE);

                        } else if (!TextUtils.isEmpty(event.category) && event.category.equals("recurring.regular") && event.relationship != null && event.relationship.isSaved != null && event.relationship.isSaved) {
                            holder.btnSaved.setText("Saved");
                            holder.btnSaved.setVisibility(View.VISIBLE);
                        } else if (!TextUtils.isEmpty(event.category) && event.category.equals("offer") && (event.relationship != null && event.relationship.isSaved != null && event.relationship.isSaved)) {
                            holder.btnSaved.setText("Saved");
                            holder.btnSaved.setVisibility(View.VISIBLE);
                        } else if (event.relationship != null && event.relationship.isWaitListed != null && event.relationship.isWaitListed) {
                            holder.btnSaved.setText(R.string.str_tag_waitlisted);
                            holder.btnSaved.setVisibility(View.VISIBLE);
                        } else if (!TextUtils.isEmpty(event.category) && event.category.equals("offer") && (event.relationship != null && event.relationship.isClaimed != null && event.relationship.isClaimed)) {
                            holder.btnSaved.setText("Claimed");
                            holder.btnSaved.setVisibility(View.VISIBLE);
                        } else if (!TextUtils.isEmpty(event.category) && event.category.equals("alert")) {
                            holder.btnSaved.setText("Saved");
                            holder.btnSaved.setVisibility(View.VISIBLE);
                        } else if (!TextUtils.isEmpty(event.category) && (event.category.equals("multiday") && (event.relationship != null && event.relationship.getIsReserved() != null && event.relationship.getIsReserved()))) {
                            holder.btnSaved.setText("Reserved");
                            holder.btnSaved.setVisibility(View.VISIBLE);
                        } else if (!TextUtils.isEmpty(event.category) && event.category.equals("multiday") && (event.relationship != null && event.relationship.isSaved != null && event.relationship.isSaved)) {
                            holder.btnSaved.setText("Saved");
                            holder.btnSaved.setVisibility(View.VISIBLE);
                        } else if (!TextUtils.isEmpty(event.category) && event.category.equals("family") && (event.relationship != null && event.relationship.isSaved != null && event.relationship.isSaved)) {
                            holder.btnSaved.setText("Saved");
                            holder.btnSaved.setVisibility(View.VISIBLE);
                        } else if (!TextUtils.isEmpty(event.type) && event.type.equals("approved-reservation-event")) {
                            if (event.places != null && event.places.getReservations() != null && containsName(event.places.getReservations(), "approved")) {
                                if (event.getReservation() != null && event.getReservation().getService() != null && !TextUtils.isEmpty(event.getReservation().getService().getName())) {
                                    holder.btnSaved.setText(String.format("%s Reserved", event.getReservation().getService().getName()));
                                    holder.btnSaved.setVisibility(View.VISIBLE);
                                } else {
                                    holder.btnSaved.setText("Reserved");
                                    holder.btnSaved.setVisibility(View.VISIBLE);
                                }
                            } else {
                                holder.btnSaved.setText("Reserved");
                                holder.btnSaved.setVisibility(View.GONE);
                            }
                        } else if (!TextUtils.isEmpty(event.category) && event.category.equals("recurring.subscription") && event.isSubscription != null && event.isSubscription && (event.relationship != null && !TextUtils.isEmpty(event.relationship.subscriptionStatus) && event.relationship.subscriptionStatus.equals("active"))) {
                            holder.btnSaved.setText("Subscribed");
                            holder.btnSaved.setVisibility(View.VISIBLE);
                        } else {
                            if (!isFrompark) {

                                if (event.relationship != null && event.relationship.getRecommended_by() != null && !TextUtils.isEmpty(event.relationship.getRecommended_by())) {
                                    holder.btnSaved.setText(String.format("Recommended By %s", event.relationship.getRecommended_by()));
                                    holder.btnSaved.setVisibility(View.VISIBLE);
                                } else {
                                    holder.btnSaved.setVisibility(View.GONE);
                                }
                            } else {
                                holder.btnSaved.setVisibility(View.GONE);
                            }
                        }
                    }
                    // Each single card's more area reports its own captured event.
                    holder.btnMore.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mListener.onBtnEditClicked(event);
                        }
                    });
                }
            }

        }


        // Returns the new or recycled row view, whose container now holds exactly the cards
        // inflated in this call.
        return view;
    }

    /**
     * Fills lblDetails from the event. Occurrences (type event:occurrence, any case) show their
     * note if it is non-empty; other events show relationship.userString if it is present. When
     * the chosen text is missing, or event is null, the label keeps its current text.
     */
    private void setUsers(TextView lblDetails, Event event) {

        if (event != null && event.type != null && event.type.equalsIgnoreCase("event:occurrence")) {
            if (!TextUtils.isEmpty(event.note)) {
                lblDetails.setText(event.note);
            }
        } else {
            if (event != null && event.relationship != null && event.relationship.userString != null) {
                lblDetails.setText(event.relationship.userString);
            }
        }
    }

    /**
     * Declares the same single callback that this adapter calls through its FeedAdapter.Listener
     * field.
     */
    public interface Listener {
        void onBtnEditClicked(Event event);
    }

    /**
     * Stored as each row's tag. container and topLayer belong to the row and stay valid across
     * bindings, while the other fields are reassigned to each card's views as getView builds the
     * row.
     */
    private static class ViewHolder {
        private TextView lblName, lblPlace, lblTime, btnSaved, lblName1, lblPlace1, lblTime1, btnSaved1, btnLimited, btnLimited1;
        private ImageView ivEvent, ivEvent1;
        private FrameLayout btnMore, btnMore1;
        private LinearLayout topLayer, topLayer1;
        CardView cv_image, cv_image1;
        private FrameLayout container, container1;
        public AppCompatImageView ivLocation;
    }

    /**
     * Tag of each header view, holding the title text and the circle whose background marks an
     * alert header or a date header.
     */
    class HeaderViewHolder {
        TextView text;
        LinearLayout ll_circle_header;
    }
}
