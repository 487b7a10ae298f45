/*
 * Shows each linked family member as a row with name, picture and checkbox, and keeps the chosen
 * members' IDs in a static list that other code can read once the user is done. RecyclerView
 * creates holders in onCreateViewHolder and fills them through onBindViewHolder, which hands each
 * item to the holder's setDateToView. The checkbox and the rest of the row both toggle the same
 * list, so the list, not the checkbox, is the record of what is selected. Because the list is
 * static, selections are shared by every instance of this adapter and persist until some caller
 * clears the list.
 */
package com.quadazo.ccranch.checkin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.quadazo.ccranch.R;
import com.quadazo.ccranch.model.LinkedFamilyMembersModel;

import java.util.ArrayList;

public class FamilyMembersAdapter extends RecyclerView.Adapter<FamilyMembersAdapter.SingleCheckViewHolder> {

    private Context mContext;
    private ArrayList<LinkedFamilyMembersModel.UsersList> mSingleCheckList;
    private final int limit = 3;
    private AdapterView.OnItemClickListener onItemClickListener;
    /**
     * IDs are stored as strings made by String.valueOf, so an item with ID 42 is kept as "42";
     * every lookup must convert the same way or contains and remove will miss it.
     */
    public static ArrayList<String> lsSelectedFmailyMembersId = new ArrayList<>();

    public FamilyMembersAdapter(Context context,
                                ArrayList<LinkedFamilyMembersModel.UsersList> listItems) {
        this.mContext = context;
        this.mSingleCheckList = listItems;
    }

    @Override
    public FamilyMembersAdapter.SingleCheckViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext)
                .inflate(R.layout.item_family_members, parent, false);
        return new FamilyMembersAdapter.SingleCheckViewHolder(view, FamilyMembersAdapter.this);
    }

    @Override
    public void onBindViewHolder(final SingleCheckViewHolder holder, final int position) {
        // A failure while binding one row is printed and swallowed, leaving that row partly filled
        // instead of crashing the list.
        final LinkedFamilyMembersModel.UsersList item = mSingleCheckList.get(position);
        try {
            holder.setDateToView(item, position);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public int getItemCount() {
        return mSingleCheckList.size();
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Forwards a row tap to the AdapterView-style listener with a null parent view; nothing
     * happens if no listener was set.
     */
    public void onItemHolderClick(FamilyMembersAdapter.SingleCheckViewHolder holder) {
        if (onItemClickListener != null)
            onItemClickListener.onItemClick(null, holder.itemView, holder.getAdapterPosition(), holder.getItemId());
    }

    class SingleCheckViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener
    {
        private TextView mText;
        private FamilyMembersAdapter mAdapter;

        private ImageView ivFamilyMemberPic;
        private RelativeLayout rlFamilyRowContainer;

        private MaterialCheckBox cbOption;

        public SingleCheckViewHolder(View itemView, FamilyMembersAdapter adapter) {
            super(itemView);
            this.mAdapter = adapter;
            mText = itemView.findViewById(R.id.tvName);
            // Selecting the TextView lets it run marquee scrolling when the layout enables it.
            mText.setSelected(true);
            ivFamilyMemberPic = itemView.findViewById(R.id.ivFamilyMemberPic);
            cbOption = itemView.findViewById(R.id.cbOption);
            rlFamilyRowContainer = itemView.findViewById(R.id.rlFamilyRowContainer);

            itemView.setOnClickListener(this);
        }

        /**
         * Listeners are reattached on every bind so a recycled holder acts on its current item.
         * The checkbox shows whether the item's ID is in the list, so a recycled row never keeps
         * the previous row's tick.
         */
        public void setDateToView(final LinkedFamilyMembersModel.UsersList item, int position) {
            mText.setText(item.getName());
            Glide.with(mContext).load(item.getPic()).into(ivFamilyMemberPic);
            cbOption.setChecked(lsSelectedFmailyMembersId.contains(String.valueOf(item.getId())));

            cbOption.setOnClickListener(view -> {
                // By the time this listener runs the checkbox has already flipped itself, so
                // isChecked gives the new state; the contains guard keeps an ID from being added
                // twice.
                if (cbOption.isChecked()){
                    if (!lsSelectedFmailyMembersId.contains(String.valueOf(item.getId()))){
                        lsSelectedFmailyMembersId.add(String.valueOf(item.getId()));
                    }
                } else {
                    // remove(Object) drops the first equal string, and the guard above means there
                    // is at most one.
                    lsSelectedFmailyMembersId.remove(String.valueOf(item.getId()));
                }
            });

            // Tapping elsewhere in the row toggles by list membership and then sets the checkbox
            // to match; setChecked does not fire the checkbox's click listener, so the list
            // changes only once per tap.
            rlFamilyRowContainer.setOnClickListener(view -> {
                if (!lsSelectedFmailyMembersId.contains(String.valueOf(item.getId()))){
                    lsSelectedFmailyMembersId.add(String.valueOf(item.getId()));
                    cbOption.setChecked(true);
                } else {
                    cbOption.setChecked(false);
                    lsSelectedFmailyMembersId.remove(String.valueOf(item.getId()));
                }
            });

        }

        @Override
        public void onClick(View v) {
        }
    }
}
