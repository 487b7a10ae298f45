/*
 * Lists conditional roles (passes) as single-choice radio rows, each labelled with used and
 * remaining counts. The constructor flag decides which counts are shown: access-control counts or
 * check-in counts. A tap on a row or its radio button refuses a pass with zero remaining uses and
 * shows a message. Otherwise it stores the pass's fob id in UserPreferences and its id in the
 * static selectedPass, which CheckInFragment reads. It then records the row position and rebinds
 * all rows so the radio check moves to that row, and finally notifies the optional item-click
 * listener.
 */
package com.quadazo.ccranch.checkin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quadazo.ccranch.R;
import com.quadazo.ccranch.app.UserPreferences;
import com.quadazo.ccranch.model.ConditionalRolesResModel;
import com.quadazo.ccranch.utils.CommonUtils;

import java.util.ArrayList;

public class CommunityPassesAdapter extends RecyclerView.Adapter<CommunityPassesAdapter.SingleCheckViewHolder> {
    /**
     * Id of the chosen pass, shared across instances through the static field. Its value is 0 when
     * no pass has been chosen.
     */
    public static int selectedPass;
    private final ArrayList<ConditionalRolesResModel.ConditionalRolesData> mSingleCheckList;
    private final Context mContext;
    private final int limit = 3;
    /**
     * Position of the checked row, or -1 when none is checked. Unlike selectedPass, this is
     * per-adapter state.
     */
    private int mSelectedItem = -1;
    private UserPreferences preferences;
    private AdapterView.OnItemClickListener onItemClickListener;
    /**
     * When true, the access-control counters are shown and checked; when false, the check-in
     * counters are.
     */
    private boolean mFromDevices=false;

    public CommunityPassesAdapter(final Context context, final ArrayList<ConditionalRolesResModel.ConditionalRolesData> passes, boolean fromDevices) {
        mContext = context;
        mSingleCheckList = passes;
        mFromDevices=fromDevices;
        preferences = UserPreferences.getInstance();
    }

    @Override
    public SingleCheckViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        View itemView = LayoutInflater.from(mContext).inflate(R.layout.item_nearby_places, parent, false);
        final SingleCheckViewHolder holder = new SingleCheckViewHolder(itemView, this);
        return holder;
    }

    @Override
    public void onBindViewHolder(final SingleCheckViewHolder holder, final int position) {
        final ConditionalRolesResModel.ConditionalRolesData mSingleCheckItem = mSingleCheckList.get(position);
        try {
            // A binding error is printed and swallowed, so the row keeps whatever content it
            // showed before.
            holder.setDateToView(mSingleCheckItem, position);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return mSingleCheckList.size();
    }

    public void setOnItemClickListener(final AdapterView.OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Forwards the click to the optional listener with a null parent view. With no listener set,
     * nothing happens.
     */
    public void onItemHolderClick(final SingleCheckViewHolder holder) {
        if (onItemClickListener != null)
            onItemClickListener.onItemClick(null, holder.itemView, holder.getAdapterPosition(), holder.getItemId());
    }

    class SingleCheckViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView mText;
        private final RadioButton mRadio;
        private final CommunityPassesAdapter mAdapter;

        public SingleCheckViewHolder(final View itemView, final CommunityPassesAdapter adapter) {
            super(itemView);
            this.mAdapter = adapter;
            mText = (TextView) itemView.findViewById(R.id.tvOptionText);
            mText.setSelected(true);
            mRadio = (RadioButton) itemView.findViewById(R.id.rbOption);
            itemView.setOnClickListener(this);
            // The row and the radio share one handler, so both go through the remaining-count
            // check.
            mRadio.setOnClickListener(this);
        }

        public void setDateToView(final ConditionalRolesResModel.ConditionalRolesData singleCheckItem, int position) {
            // Example: a pass named Gym with 2 used and 3 remaining is labelled "Gym (2/3)".
            mRadio.setChecked(position == mSelectedItem);
            if(mFromDevices)
                mText.setText(singleCheckItem.getName()+" "+"("+singleCheckItem.used_access_control+"/"+singleCheckItem.remaining_access_control+")");
            else
                mText.setText(singleCheckItem.getName()+" "+"("+singleCheckItem.used_checkins+"/"+singleCheckItem.remaining_checkins+")");
        }

        @Override
        public void onClick(final View v) {
            if(mFromDevices) {
                // A pass with zero remaining uses of the shown kind is refused with a message, and
                // the current selection stays as it was.
                if (mSingleCheckList.get(getAbsoluteAdapterPosition()).remaining_access_control == 0) {
                    CommonUtils.showToastDialog(mContext.getString(R.string.no_checkin_count_remaining), mContext);
                }
                else{
                    savePassFobId();
                }
            }
            else {
                if (mSingleCheckList.get(getAbsoluteAdapterPosition()).remaining_checkins == 0) {
                    CommonUtils.showToastDialog(mContext.getString(R.string.no_checkin_count_remaining), mContext);
                }
                else{
                    savePassFobId();
                }
            }
        }
        /**
         * Saves the fob id and the pass id for the tapped row, then marks that row as the checked
         * position.
         */
        private void savePassFobId(){
            preferences.setPassFobID(mSingleCheckList.get(getAbsoluteAdapterPosition()).fob_id);
            selectedPass=mSingleCheckList.get(getAbsoluteAdapterPosition()).getId();
            mSelectedItem = getAbsoluteAdapterPosition();
            // Rebinding the whole range is what unchecks the previously selected row, since each
            // bind compares its position with mSelectedItem.
            notifyItemRangeChanged(0, mSingleCheckList.size());
            mAdapter.onItemHolderClick(this);
        }
    }
}
