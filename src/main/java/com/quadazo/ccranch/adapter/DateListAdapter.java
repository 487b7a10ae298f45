/*
 * Binds a list of event occurrences into list rows, each showing a formatted date, a start–end
 * time range, an optional note and one action button. getView reuses inflated rows through a
 * ViewHolder stored in the row's tag and fills the text fields from the occurrence. It then picks
 * the button's label and enabled state from the event category, the reservable flag, and the
 * subscription status of both the event and the occurrence. While choosing the label it writes
 * reserved, enrollment and interested flags back onto the occurrence in the list. The click
 * listener later reads those flags and the shown label and passes them to OnReserveClick, so a
 * row's click reflects its most recent binding.
 */
package com.quadazo.ccranch.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quadazo.ccranch.R;
import com.quadazo.ccranch.model.Event;
import com.quadazo.ccranch.utils.CommonUtils;

import java.util.ArrayList;

/**
 * List adapter whose only per-row logic lives in getView; the other overrides simply index into
 * the backing list by position.
 */
public class DateListAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Backing list, kept by reference rather than copied, so changes the caller makes to it appear
     * at the next binding. getView also writes reserved, enrollment and interested flags into its
     * elements.
     */
    private ArrayList<Event.Occurrence> dateModels;
    /**
     * Holder of the row bound most recently: each getView call reassigns it, either to a new
     * holder or to the one taken from the recycled view's tag, and the outer catch block reads it.
     */
    private ViewHolder holder;
    private OnReserveClick onReserveClick;
    /**
     * Chooses between the two button modes: true gives reserve, cancel and enrollment labels,
     * false gives set and remove reminder labels.
     */
    private boolean isReservable = false;
    private boolean isOccuranceEnabled = false;
    /**
     * Category of the parent event; when it is empty or exactly "multiday" (case-sensitive), every
     * row hides its action button.
     */
    private final String eventCategory;
    /**
     * Parent event, whose relationship.subscriptionStatus is read next to the occurrence's own
     * status in reservable mode. It is dereferenced without a null check, so a null event or
     * relationship there ends in the outer catch and a hidden button.
     */
    private final Event event;

    /**
     * Callback for the row button. isEnrollment and isInterested are the flags getView stored on
     * the occurrence while binding, and buttonText is the label shown at click time, so the
     * receiver can tell Reserve, Cancel and the reminder actions apart.
     */
    public interface OnReserveClick {
        void onReserve(Event.Occurrence occurrence, int position, boolean isEnrollment, boolean isInterested, String buttonText);
    }


    /**
     * Only stores its arguments; no row is built until the list view calls getView.
     */
    public DateListAdapter(Context mContext, ArrayList<Event.Occurrence> dateModels, OnReserveClick onReserveClick, boolean isOccuranceEnabled, boolean isReservable, final String eventCategory, final Event event) {
        this.mContext = mContext;
        this.dateModels = dateModels;
        this.onReserveClick = onReserveClick;
        this.isOccuranceEnabled = isOccuranceEnabled;
        this.isReservable = isReservable;
        this.eventCategory = eventCategory;
        this.event = event;
    }

    @Override
    public int getCount() {
        // The row count follows the backing list's current size, so items added to the shared list
        // count as soon as the view asks again.
        return dateModels.size();
    }

    @Override
    public Event.Occurrence getItem(int position) {
        // Throws for a position outside the list; inside getView that exception lands in the outer
        // catch.
        return dateModels.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when the list is reordered.
        return position;
    }

    /**
     * Both the binding and the click wiring sit inside a catch-all. On failure the row comes back
     * partly bound, without its button, still showing whatever else the recycled view held before.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        try {

            // The inflater comes from the constructor's context each call, so row layouts use that
            // context's theme.
            LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // A new row is inflated only when the list view has no recycled view to offer;
            // otherwise the views looked up earlier are reused from the tag.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.row_calander_data, null);
                holder = new ViewHolder();
                holder.tv_date = (TextView) convertView.findViewById(R.id.row_tv_date);
                holder.tv_time = (TextView) convertView.findViewById(R.id.row_tv_time);
                holder.row_calander_data_layout = (LinearLayout) convertView.findViewById(R.id.row_calander_data_layout);
                holder.tv_custom_text = (TextView) convertView.findViewById(R.id.row_tv_custom_text);
                holder.tv_reserve = (TextView) convertView.findViewById(R.id.row_tv_reserve);

                // Storing the holder in the tag lets the else branch below recover the same
                // lookups when this view comes back recycled.
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Marked final so the click listener created further down can capture it.
            final Event.Occurrence dateModel = getItem(position);
            // A null occurrence skips all binding, so the row keeps whatever text and button state
            // its recycled view last held.
            if (dateModel != null) {
                try {
                    // Formatting needs all three of date, start time and close time; if any is
                    // null or empty, only the date view is set to "-".
                    if (!TextUtils.isEmpty(dateModel.getDate()) && !TextUtils.isEmpty(dateModel.getTime()) && !TextUtils.isEmpty(dateModel.getCloseTime())) {
                        // Each value goes to CommonUtils.getStringFormat with the pattern it is
                        // stored in and the pattern to display. The two times are then joined by
                        // String.format, so start "a" and end "b" show as "a - b".
                        String date = CommonUtils.getStringFormat(dateModel.getDate(), "yyyy-MM-dd", "MMM dd,yyyy");
                        String stime = CommonUtils.getStringFormat(dateModel.getTime(), "HH:mm", "h:mm a");
                        String etime = CommonUtils.getStringFormat(dateModel.getCloseTime(), "HH:mm", "h:mm a");
                        holder.tv_date.setText(date);
                        holder.tv_time.setText(String.format("%s - %s", stime, etime));
                    } else {
                        holder.tv_date.setText("-");
                    }


                    // The note is shown only when non-null and non-empty as text; otherwise the
                    // view is set to GONE so a recycled row drops an earlier note.
                    if (dateModel.getNote() != null && !TextUtils.isEmpty(dateModel.getNote().toString())) {
                        holder.tv_custom_text.setVisibility(View.VISIBLE);
                        holder.tv_custom_text.setText(dateModel.getNote().toString());
                    } else {
                        holder.tv_custom_text.setVisibility(View.GONE);
                    }


                } catch (Exception ex) {
                    // Text-binding failures are only logged; control then continues to the button
                    // logic below, which has its own handling.
                    ex.printStackTrace();
                }

                // The button is shown only for a non-empty category other than "multiday". Both
                // modes below also set its label and enabled state explicitly, so no value carries
                // over from a recycled row.
                if (!TextUtils.isEmpty(eventCategory) && !eventCategory.equals("multiday")) {
                    holder.tv_reserve.setVisibility(View.VISIBLE);
                    if (isReservable) {
                        // The row counts as not enrolled only when both the occurrence's status
                        // (or its whole relationship) and the event's status are empty. The button
                        // then reads as enrollment required and is disabled.
                        if ((dateModel.getRelationship() == null || TextUtils.isEmpty(dateModel.getRelationship().subscriptionStatus)) && TextUtils.isEmpty(event.relationship.subscriptionStatus)) {
                            dateModel.setReserved(false);
                            dateModel.setEnrollment(true);
                            dateModel.setInterested(true);
                            holder.tv_reserve.setText(mContext.getResources().getString(R.string.enrollment_requirec));
                            holder.tv_reserve.setEnabled(false);
                        } else if (mContext.getResources().getString(R.string.status_active).equalsIgnoreCase(event.relationship.subscriptionStatus) || dateModel.getRelationship() != null && mContext.getString(R.string.status_active).equalsIgnoreCase(dateModel.getRelationship().subscriptionStatus)) {
                            // isReservation returns a nullable Boolean, so null is checked before
                            // unboxing. True and null lead to the same reserve logic; false means
                            // no reservation is needed.
                            if (dateModel.isReservation() != null) {
                                if (dateModel.isReservation()) {
                                    if (dateModel.getRelationship() != null) {
                                        // An existing reservation always shows Cancel;
                                        // canBeCancelled decides only whether the button is
                                        // enabled. The reserved flag is left as it was in both
                                        // branches.
                                        if (dateModel.getRelationship().getIsReserved() && dateModel.getRelationship().canBeCancelled) {
                                            holder.tv_reserve.setText(mContext.getResources().getString(R.string.str_cancel));
                                            holder.tv_reserve.setEnabled(true);
                                            dateModel.setEnrollment(false);
                                            dateModel.setInterested(true);

                                        } else if (dateModel.getRelationship().getIsReserved() && !dateModel.getRelationship().canBeCancelled) {
                                            holder.tv_reserve.setText(mContext.getResources().getString(R.string.str_cancel));
                                            holder.tv_reserve.setEnabled(false);
                                            dateModel.setEnrollment(false);
                                            dateModel.setInterested(true);

                                        } else {
                                            // Not yet reserved: an empty occurrence status is
                                            // handled the same as an active one, while any other
                                            // non-empty status gets a disabled Reserve.
                                            if (!TextUtils.isEmpty(dateModel.getRelationship().subscriptionStatus)) {
                                                if (dateModel.getRelationship().subscriptionStatus.equalsIgnoreCase(mContext.getString(R.string.status_active))) {
                                                    // Only exactly zero places left disables the button;
                                                    // any other value, negative included, leaves Reserve
                                                    // enabled and marks the occurrence reserved.
                                                    if (dateModel.getReservationsLeft() == 0) {
                                                        dateModel.setReserved(false);
                                                        dateModel.setEnrollment(false);
                                                        holder.tv_reserve.setEnabled(false);
                                                        dateModel.setInterested(true);
                                                        if (dateModel.getRelationship().getIsReserved()) {
                                                            holder.tv_reserve.setText(mContext.getResources().getString(R.string.str_cancel));
                                                        } else {
                                                            holder.tv_reserve.setText(mContext.getResources().getString(R.string.str_reserve));
                                                        }
                                                    } else {
                                                        dateModel.setReserved(true);
                                                        dateModel.setEnrollment(false);
                                                        dateModel.setInterested(true);
                                                        holder.tv_reserve.setEnabled(true);
                                                        holder.tv_reserve.setText(mContext.getResources().getString(R.string.str_reserve));
                                                    }
                                                } else {
                                                    dateModel.setReserved(false);
                                                    dateModel.setEnrollment(false);
                                                    dateModel.setInterested(true);
                                                    holder.tv_reserve.setText(mContext.getResources().getString(R.string.str_reserve));
                                                    holder.tv_reserve.setEnabled(false);
                                                }
                                            } else {
                                                if (dateModel.getReservationsLeft() == 0) {
                                                    dateModel.setReserved(false);
                                                    dateModel.setEnrollment(false);
                                                    holder.tv_reserve.setEnabled(false);
                                                    dateModel.setInterested(true);
                                                    if (dateModel.getRelationship().getIsReserved()) {
                                                        holder.tv_reserve.setText(mContext.getResources().getString(R.string.str_cancel));
                                                    } else {
                                                        holder.tv_reserve.setText(mContext.getResources().getString(R.string.str_reserve));
                                                    }
                                                } else {
                                                    dateModel.setReserved(true);
                                                    dateModel.setEnrollment(false);
                                                    dateModel.setInterested(true);
                                                    holder.tv_reserve.setEnabled(true);
                                                    holder.tv_reserve.setText(mContext.getResources().getString(R.string.str_reserve));
                                                }
                                            }

                                        }
                                    } else {
                                        // With the subscription active but no occurrence
                                        // relationship, there is nothing to reserve against, so
                                        // Reserve is shown disabled.
                                        dateModel.setReserved(false);
                                        dateModel.setEnrollment(false);
                                        dateModel.setInterested(true);
                                        holder.tv_reserve.setText(mContext.getResources().getString(R.string.str_reserve));
                                        holder.tv_reserve.setEnabled(false);
                                    }
                                } else {
                                    // Occurrences that need no reservation are marked reserved and
                                    // show a disabled "not required" label.
                                    dateModel.setReserved(true);
                                    dateModel.setEnrollment(false);
                                    dateModel.setInterested(true);
                                    holder.tv_reserve.setText(mContext.getResources().getString(R.string.str_reservation_notRequired));
                                    holder.tv_reserve.setEnabled(false);
                                }
                            } else {
                                // Same decision tree as the isReservation() == true branch above,
                                // applied when the flag is null.
                                if (dateModel.getRelationship() != null) {
                                    if (dateModel.getRelationship().getIsReserved() && dateModel.getRelationship().canBeCancelled) {
                                        holder.tv_reserve.setText(mContext.getResources().getString(R.string.str_cancel));
                                        holder.tv_reserve.setEnabled(true);
                                        dateModel.setEnrollment(false);
                                        dateModel.setInterested(true);

                                    } else if (dateModel.getRelationship().getIsReserved() && !dateModel.getRelationship().canBeCancelled) {
                                        holder.tv_reserve.setText(mContext.getResources().getString(R.string.str_cancel));
                                        holder.tv_reserve.setEnabled(false);
                                        dateModel.setEnrollment(false);
                                        dateModel.setInterested(true);

                                    } else {
                                        // Same status rule as above: empty is handled like active,
                                        // and any other non-empty status gives a disabled Reserve.
                                        if (!TextUtils.isEmpty(dateModel.getRelationship().subscriptionStatus)) {
                                            if (dateModel.getRelationship().subscriptionStatus.equalsIgnoreCase(mContext.getString(R.string.status_active))) {
                                                // For example, reservationsLeft 0 gives a disabled
                                                // Reserve, while 3 gives an enabled Reserve with
                                                // reserved set to true.
                                                if (dateModel.getReservationsLeft() == 0) {
                                                    dateModel.setReserved(false);
                                                    dateModel.setEnrollment(false);
                                                    holder.tv_reserve.setEnabled(false);
                                                    dateModel.setInterested(true);
                                                    if (dateModel.getRelationship().getIsReserved()) {
                                                        holder.tv_reserve.setText(mContext.getResources().getString(R.string.str_cancel));
                                                    } else {
                                                        holder.tv_reserve.setText(mContext.getResources().getString(R.string.str_reserve));
                                                    }
                                                } else {
                                                    dateModel.setReserved(true);
                                                    dateModel.setEnrollment(false);
                                                    dateModel.setInterested(true);
                                                    holder.tv_reserve.setEnabled(true);
                                                    holder.tv_reserve.setText(mContext.getResources().getString(R.string.str_reserve));
                                                }
                                            } else {
                                                dateModel.setReserved(false);
                                                dateModel.setEnrollment(false);
                                                dateModel.setInterested(true);
                                                holder.tv_reserve.setText(mContext.getResources().getString(R.string.str_reserve));
                                                holder.tv_reserve.setEnabled(false);
                                            }
                                        } else {
                                            if (dateModel.getReservationsLeft() == 0) {
                                                dateModel.setReserved(false);
                                                dateModel.setEnrollment(false);
                                                holder.tv_reserve.setEnabled(false);
                                                dateModel.setInterested(true);
                                                if (dateModel.getRelationship().getIsReserved()) {
                                                    holder.tv_reserve.setText(mContext.getResources().getString(R.string.str_cancel));
                                                } else {
                                                    holder.tv_reserve.setText(mContext.getResources().getString(R.string.str_reserve));
                                                }
                                            } else {
                                                dateModel.setReserved(true);
                                                dateModel.setEnrollment(false);
                                                dateModel.setInterested(true);
                                                holder.tv_reserve.setEnabled(true);
                                                holder.tv_reserve.setText(mContext.getResources().getString(R.string.str_reserve));
                                            }
                                        }
                                    }
                                } else {
                                    // No occurrence relationship: Reserve is shown but disabled.
                                    dateModel.setReserved(false);
                                    dateModel.setEnrollment(false);
                                    dateModel.setInterested(true);
                                    holder.tv_reserve.setText(mContext.getResources().getString(R.string.str_reserve));
                                    holder.tv_reserve.setEnabled(false);
                                }
                            }
                        } else if (dateModel.getRelationship() != null && mContext.getString(R.string.status_pending).equalsIgnoreCase(dateModel.getRelationship().subscriptionStatus)) {
                            dateModel.setReserved(false);
                            dateModel.setEnrollment(false);
                            dateModel.setInterested(true);
                            holder.tv_reserve.setText(mContext.getResources().getString(R.string.enrollment_requirec));
                            holder.tv_reserve.setEnabled(false);
                        } else if (dateModel.getRelationship() != null && mContext.getString(R.string.status_cancelled).equalsIgnoreCase(dateModel.getRelationship().subscriptionStatus)) {
                            dateModel.setReserved(false);
                            dateModel.setEnrollment(true);
                            dateModel.setInterested(true);
                            holder.tv_reserve.setText(mContext.getResources().getString(R.string.enrollment_requirec));
                            holder.tv_reserve.setEnabled(false);
                        } else {
                            // Any other status, such as a non-empty event status that is not
                            // active, falls back to enrollment required with enrollment set to
                            // true.
                            dateModel.setReserved(false);
                            dateModel.setEnrollment(true);
                            dateModel.setInterested(true);
                            holder.tv_reserve.setText(mContext.getResources().getString(R.string.enrollment_requirec));
                            holder.tv_reserve.setEnabled(false);
                        }
                    } else {
                        // Reminder mode: every outcome leaves the button enabled, and enrollment
                        // is always true. The interested flag is false only when the
                        // relationship's status matches the interested string, which is when the
                        // label offers to remove the reminder.
                        if (dateModel.getRelationship() != null) {
                            // A null or empty status means no reminder yet, so the button offers
                            // to set one.
                            if (dateModel.getRelationship().subscriptionStatus == null || dateModel.getRelationship().subscriptionStatus.equalsIgnoreCase("")) {
                                dateModel.setReserved(false);
                                dateModel.setEnrollment(true);
                                dateModel.setInterested(true);
                                holder.tv_reserve.setText(mContext.getResources().getString(R.string.str_set_reminder));
                                holder.tv_reserve.setEnabled(true);
                            } else {
                                // The match with the interested resource string ignores case; any
                                // other non-empty status also offers to set a reminder.
                                if (dateModel.getRelationship().subscriptionStatus.equalsIgnoreCase(mContext.getString(R.string.interested))) {
                                    dateModel.setReserved(false);
                                    dateModel.setEnrollment(true);
                                    dateModel.setInterested(false);
                                    holder.tv_reserve.setText(mContext.getResources().getString(R.string.str_remove_reminder));
                                    holder.tv_reserve.setEnabled(true);
                                } else {
                                    dateModel.setReserved(false);
                                    dateModel.setEnrollment(true);
                                    dateModel.setInterested(true);
                                    holder.tv_reserve.setText(mContext.getResources().getString(R.string.str_set_reminder));
                                    holder.tv_reserve.setEnabled(true);
                                }
                            }
                        } else {
                            // Without a relationship the occurrence is treated as having no
                            // reminder.
                            dateModel.setReserved(false);
                            dateModel.setEnrollment(true);
                            dateModel.setInterested(true);
                            holder.tv_reserve.setText(mContext.getResources().getString(R.string.str_set_reminder));
                            holder.tv_reserve.setEnabled(true);
                        }
                    }
                } else holder.tv_reserve.setVisibility(View.GONE);
            }

            // A new listener is attached on every bind so a recycled view reports this row's
            // occurrence and position, not those of the row it showed before.
            holder.tv_reserve.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Every branch of this status check makes the same call, passing the flags
                    // stored during binding and the label currently on the button.
                    if (dateModel.getRelationship() != null) {
                        if (dateModel.getRelationship().subscriptionStatus != null) {
                            if (!dateModel.getRelationship().subscriptionStatus.equalsIgnoreCase("")) {
                                // Reads the label from the clicked view at click time, so the
                                // callback receives whichever text the most recent binding set.
                                onReserveClick.onReserve(dateModel, position, dateModel.isEnrollment(), dateModel.isInterested(), ((TextView) view).getText().toString());
                            }else
                                onReserveClick.onReserve(dateModel, position, dateModel.isEnrollment(), dateModel.isInterested(), ((TextView) view).getText().toString());

                        } else
                            onReserveClick.onReserve(dateModel, position, dateModel.isEnrollment(), dateModel.isInterested(), ((TextView) view).getText().toString());
                    } else
                        onReserveClick.onReserve(dateModel, position, dateModel.isEnrollment(), dateModel.isInterested(), ((TextView) view).getText().toString());

                }
            });

        } catch (Exception ex) {
            // Failures anywhere above, including an out-of-range position or a null event while
            // choosing the label, end here and are only logged.
            ex.printStackTrace();
            // The button would still carry the recycled row's label and listener, so it is hidden.
            holder.tv_reserve.setVisibility(View.GONE);
        }
        // The same view that was inflated or recycled is returned even after a failure, so the
        // list view always gets a row back.
        return convertView;
    }

    /**
     * Caches the row's child views so findViewById runs once per inflated row instead of on every
     * bind.
     */
    private class ViewHolder {
        TextView tv_date;
        TextView tv_time;
        TextView tv_custom_text;
        TextView tv_reserve;
        LinearLayout row_calander_data_layout;
    }
}
