/*
 * Lists nearby places with one radio button each and lets the user pick exactly one. A tap on the
 * row or its radio runs the holder's onClick, which stores the place ID in the static
 * selectedPlaceId and the row position in mSelectedItem. It then rebinds every row so only that
 * position shows as checked, and finally informs the optional item-click listener.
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
import com.quadazo.ccranch.model.CheckinNearyByPlacesModel;

import java.util.ArrayList;

public class NearbyPlacesAdapter extends RecyclerView.Adapter<NearbyPlacesAdapter.SingleCheckViewHolder> {

    private Context mContext;
    private ArrayList<CheckinNearyByPlacesModel.placesList> mSingleCheckList;
    /**
     * -1 means nothing is chosen, so no row matches it in setDateToView and every radio starts
     * unchecked.
     */
    private int mSelectedItem = -1;
    /**
     * Static so other screens can read the choice; it stays at 0 until the first tap and keeps its
     * value after this adapter is gone.
     */
    public static int selectedPlaceId;
    private final int limit = 3;
    private AdapterView.OnItemClickListener onItemClickListener;

    public NearbyPlacesAdapter(Context context,
                               ArrayList<CheckinNearyByPlacesModel.placesList> listItems) {
        this.mContext = context;
        this.mSingleCheckList = listItems;
    }

    @Override
    public NearbyPlacesAdapter.SingleCheckViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext)
                .inflate(R.layout.item_nearby_places, parent, false);
        return new NearbyPlacesAdapter.SingleCheckViewHolder(view, NearbyPlacesAdapter.this);
    }

    @Override
    public void onBindViewHolder(final SingleCheckViewHolder holder, final int position) {
        final CheckinNearyByPlacesModel.placesList item = mSingleCheckList.get(position);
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

    public void onItemHolderClick(NearbyPlacesAdapter.SingleCheckViewHolder holder) {
        if (onItemClickListener != null)
            onItemClickListener.onItemClick(null, holder.itemView, holder.getAdapterPosition(), holder.getItemId());
    }

    class SingleCheckViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        private TextView mText;
        private NearbyPlacesAdapter mAdapter;
        private RadioButton mRadio;

        public SingleCheckViewHolder(View itemView, NearbyPlacesAdapter adapter) {
            super(itemView);
            this.mAdapter = adapter;
            mText = itemView.findViewById(R.id.tvOptionText);
            mText.setSelected(true);
            mRadio = itemView.findViewById(R.id.rbOption);
            itemView.setOnClickListener(this);
            mRadio.setOnClickListener(this);

        }

        public void setDateToView(final CheckinNearyByPlacesModel.placesList item, int position) {
            // Checked state comes only from the stored position, so after a tap on row 2 the
            // rebind leaves rows 0, 1 and 3 unchecked even if their recycled views still showed a
            // tick.
            mRadio.setChecked(position == mSelectedItem);
            mText.setText(item.getName());
        }

        @Override
        public void onClick(View v) {
            selectedPlaceId = mSingleCheckList.get(getAdapterPosition()).getId();
            mSelectedItem = getAdapterPosition();
            // A radio button checks itself on click; rebinding the full range is what clears the
            // previously chosen row.
            notifyItemRangeChanged(0, mSingleCheckList.size());
            // Called last so the listener sees the updated selectedPlaceId.
            mAdapter.onItemHolderClick(SingleCheckViewHolder.this);
        }
    }
}
