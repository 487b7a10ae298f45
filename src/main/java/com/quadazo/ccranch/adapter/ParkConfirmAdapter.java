/*
 * Renders one read-only row per Options entry with its type, quantity and line total, and wires a
 * confirm button that sits outside the list. The caller supplies the list, the button, the
 * listener, a string parameter and an OPA object. Every bind re-sets the button's click handler,
 * and a click hands those same three values back through parkConfirmButtonClickListener. Amounts
 * are read as whole hundredths and printed with two decimals in the default locale.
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
import com.quadazo.ccranch.model.OPA;
import com.quadazo.ccranch.model.Options;
import com.quadazo.ccranch.ui.CustomFonts.TextViewBold;

import java.util.List;
import java.util.Locale;

public class ParkConfirmAdapter extends RecyclerView.Adapter<ParkConfirmAdapter.MyViewHolder> {
    Context mContext;
    private List<Options> optionsList;
    /**
     * This button is not part of any row, so each bind replaces its click listener. Every closure
     * reads the same adapter fields, so whichever bind ran last behaves the same as any other.
     */
    private TextView confirmButtonListener;
    private ParkConfirmAdapter.parkConfirmButtonClickListener buttonClickListener;
    private String mParam1;
    private OPA opaObject;

    public ParkConfirmAdapter(Context mContext, List<Options> confirmOptionsList, TextView confirmButton,
                                ParkConfirmAdapter.parkConfirmButtonClickListener parkConfirmFragment, String mParam, OPA confirmOpaObject) {
        this.mContext = mContext;
        this.optionsList = confirmOptionsList;
        this.confirmButtonListener = confirmButton;
        this.buttonClickListener = parkConfirmFragment;
        this.mParam1 = mParam;
        this.opaObject = confirmOpaObject;
    }

    @Override
    public ParkConfirmAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Replaces the constructor's context with the parent's. Later binds read their string
        // resources through this context.
        mContext = parent.getContext();


        View itemView = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.new_row_reserve_event_adapter, parent, false);
        return new ParkConfirmAdapter.MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final ParkConfirmAdapter.MyViewHolder holder, final int position) {
        try {
            // findViewById yields null when the inflated layout lacks that view. In that case the
            // row text is skipped, but the confirm button below is still wired.
            if (holder.ticketTitle != null) {

                holder.itemView.setTag(optionsList.get(position));
                holder.ticketTitle.setText(optionsList.get(position).getType());

                if (optionsList.get(position).getAmount() != null &&
                        !optionsList.get(position).getAmount().equalsIgnoreCase("")) {

                    // The amount is parsed as an integer count of hundredths and multiplied by the
                    // quantity. For example, amount "1250" with quantity 2 gives 2500, shown as
                    // 25.00. A non-numeric amount throws, and the catch below only logs it.
                    int price = Integer.parseInt(optionsList.get(position).getAmount());
                    int finalPrice = optionsList.get(position).getQuantity() * price;

                    Float ticketCostValue = Float.valueOf(finalPrice) / 100;
                    holder.ticketCost.setText(mContext.getResources().getString(R.string.ticket_cost_message) + " " +
                            mContext.getResources().getString(R.string.Rs) + " " +
                            String.format(Locale.getDefault(), "%.2f", ticketCostValue));

                } else {

                    // A null or empty amount is written out as 0.00. This keeps a recycled view
                    // from showing the previous row's cost.
                    holder.ticketCost.setText(mContext.getResources().getString(R.string.ticket_cost_message) + " " +
                            mContext.getResources().getString(R.string.Rs) + " " + "0.00");
                }

                int countTickets = optionsList.get(position).getQuantity();
                holder.finalCount.setText(String.valueOf(countTickets));
            }

            confirmButtonListener.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    buttonClickListener.onParkConfirmButtonClick(optionsList, mParam1, opaObject);
                }
            });

        } catch (Exception e) {
            // Any failure while binding is only printed. The row stays partly bound, and the
            // confirm button may be left unwired for this pass.
            e.printStackTrace();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Returns the same value for every position, so all rows share one view type and one
        // layout.
        return optionsList.size();
    }

    @Override
    public int getItemCount() {
        return optionsList.size();
    }

    /**
     * Looks up the views of both the ticket layout and the family-member layout. Views the
     * inflated layout does not contain come back null.
     */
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
     * Implemented by the host, which receives the options list, the string parameter and the OPA
     * object when confirm is tapped.
     */
    public interface parkConfirmButtonClickListener {
        void onParkConfirmButtonClick(List<Options> mParkConfirmPopupOptionsList, String mParams1, OPA opaObject);
    }
}
