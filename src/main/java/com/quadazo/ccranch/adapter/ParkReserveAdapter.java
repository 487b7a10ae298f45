/*
 * Lists reservation Options with their unit price and a quantity, and opens the confirmation
 * screen from a continue button outside the list. Binding raises any quantity below one by a
 * single step and writes the result back into the shared list. For non-default options it also
 * stores quantity times amount as the total. The plus icon only adds while the quantity is below
 * one; otherwise it shows a limit toast. Continue passes the same mutated list, with the id, OPA
 * object, date and time given at construction, to ParkConfirmFragment. It swaps that fragment into
 * the host activity's full container with a card-flip animation and a back-stack entry.
 */
package com.quadazo.ccranch.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.quadazo.ccranch.R;
import com.quadazo.ccranch.activity.DetailActivity;
import com.quadazo.ccranch.activity.FragmentActivity;
import com.quadazo.ccranch.activity.MainActivity;
import com.quadazo.ccranch.fragment.ParkConfirmFragment;
import com.quadazo.ccranch.model.OPA;
import com.quadazo.ccranch.model.Options;
import com.quadazo.ccranch.ui.CustomFonts.TextViewBold;
import com.quadazo.ccranch.ui.CustomFonts.TextViewLight;
import com.quadazo.ccranch.ui.CustomFonts.TextViewRegular;
import com.quadazo.ccranch.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ParkReserveAdapter extends RecyclerView.Adapter<ParkReserveAdapter.MyViewHolder> {
    Context mContext;
    private List<Options> optionsList;
    private String mParam1;
    private TextView continueButtonListener;
    private OPA opaObject;
    private String dateValue;
    private String timeValue;

    public ParkReserveAdapter(Context context, ArrayList<Options> reservation_options_list,
                              TextViewLight continue_reservation_listener, String pid, OPA opa, String date, String time) {
        this.mContext = context;
        this.optionsList = reservation_options_list;
        this.continueButtonListener = continue_reservation_listener;
        this.mParam1 = pid;
        this.opaObject = opa;
        this.dateValue = date;
        this.timeValue = time;
    }

    @Override
    public ParkReserveAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        mContext = parent.getContext();
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_ticket_list, parent, false);
        return new ParkReserveAdapter.MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ParkReserveAdapter.MyViewHolder holder, final int position) {
        try {
            holder.itemView.setTag(optionsList.get(position));
            holder.ticketTitle.setText(optionsList.get(position).getType());

            if (optionsList.get(position).getAmount() != null &&
                    !optionsList.get(position).getAmount().equalsIgnoreCase("")) {
                // Shows the unit price, not quantity times price. For example, amount "999" shows
                // 9.99. Float.valueOf also accepts decimal text, while the quantity branches below
                // use Integer.parseInt.
                Float ticketCostValue = Float.valueOf(optionsList.get(position).getAmount()) / 100;
                holder.ticketCost.setText(mContext.getResources().getString(R.string.ticket_cost_message) + " " +
                        mContext.getResources().getString(R.string.Rs) + " "
                        + String.format(Locale.getDefault(), "%.2f", ticketCostValue));
            } else {
                // A null or empty amount is labelled free instead of showing a price.
                holder.ticketCost.setText(mContext.getResources().getString(R.string.ticket_cost_message) + "  FREE");
            }

            // Both branches raise a quantity below one by one step and store it back on the shared
            // Options object. This way the list sent to the confirm screen matches what is
            // displayed even if plus is never tapped. For example, quantity 0 becomes 1.
            if (optionsList.get(position).isDefault()) {

                int count = optionsList.get(position).getQuantity();
                if (count < 1) {
                    count++;
                    holder.txtCount.setText(String.valueOf(count));
                    optionsList.get(position).setQuantity(count);
                } else {
                    holder.txtCount.setText(String.valueOf(optionsList.get(position).getQuantity()));
                }

            } else if(!optionsList.get(position).isDefault()) {
                int count = optionsList.get(position).getQuantity();
                if (count < 1) {
                    count++;
                    optionsList.get(position).setQuantity(count);

                    // Only non-default options get a stored total, computed as amount times the
                    // new count in hundredths. For example, amount "700" and count 1 give "700".
                    // With no amount, totalAmount keeps its previous value.
                    if (optionsList.get(position).getAmount() != null &&
                            !optionsList.get(position).getAmount().equalsIgnoreCase("")) {

                        int price = Integer.parseInt(optionsList.get(position).getAmount());
                        int finalPrice = price * count;

                        optionsList.get(position).setTotalAmount(String.valueOf(finalPrice));

                    }

                    holder.txtCount.setText(String.valueOf(count));
                } else {
                    holder.txtCount.setText(String.valueOf(optionsList.get(position).getQuantity()));
                }
            }

            // The lambda captures the position from bind time. Taps on a default option do nothing
            // at all.
            holder.plus.setOnClickListener(v -> {

              if(!optionsList.get(position).isDefault()){


                    int count = optionsList.get(position).getQuantity();
                    // A count of one or more counts as the limit. Because binding has usually
                    // already lifted zero to one, a tap here mostly shows the maximum-reached
                    // toast.
                    if (count < 1) {
                        count++;
                        optionsList.get(position).setQuantity(count);

                        if (optionsList.get(position).getAmount() != null &&
                                !optionsList.get(position).getAmount().equalsIgnoreCase("")) {

                            int price = Integer.parseInt(optionsList.get(position).getAmount());
                            int finalPrice = price * count;

                            optionsList.get(position).setTotalAmount(String.valueOf(finalPrice));

                        }

                        holder.txtCount.setText(String.valueOf(count));
                    } else {
                        CommonUtils.showToastDialog(mContext.getResources().getString(R.string.str_max_res_reached), mContext);
                    }
                }

            });

            // Rebinding any row replaces this listener. The handler reads only adapter fields, so
            // it does not matter which row set it last.
            continueButtonListener.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    FragmentActivity baseActivity;

                    // Any context other than MainActivity is cast to DetailActivity. The context
                    // must therefore be one of those two activities, or the cast throws
                    // ClassCastException.
                    if (mContext instanceof MainActivity) {
                        baseActivity = (MainActivity) mContext;
                    } else {
                        baseActivity = (DetailActivity) mContext;
                    }

                    Fragment newFragment = ParkConfirmFragment.newInstance(mContext, optionsList, mParam1, opaObject, dateValue, timeValue);

                    FragmentTransaction transaction = baseActivity.getSupportFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.animator.card_flip_left_in, R.animator.card_flip_left_out,
                            R.animator.card_flip_right_in, R.animator.card_flip_right_out);
                    transaction.replace(baseActivity.getFullContainerId(), newFragment, newFragment.getClass().getSimpleName());
                    // The back-stack entry lets Back undo the replace and return here, playing the
                    // two pop animations given above.
                    transaction.addToBackStack(getClass().getSimpleName());
                    transaction.commit();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Every position returns the same value, so all rows share a single view type.
        return optionsList.size();
    }

    @Override
    public int getItemCount() {
        return optionsList.size();
    }

    /**
     * Caches each row's views. The casts to the custom font classes require the layout to declare
     * views of those types.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {

        public TextView ticketTitle;
        public TextView txtCount;
        public TextView ticketCost;
        public ImageView plus;
        public ImageView minus;
        public SwipeRevealLayout swipeRevealLayout;
        public LinearLayout listItem;

        public MyViewHolder(View view) {
            super(view);
            ticketTitle = (TextViewBold) view.findViewById(R.id.ticketTitle);
            txtCount = (TextViewRegular) view.findViewById(R.id.txtCount);
            ticketCost = (TextViewBold) view.findViewById(R.id.ticket_cost);

            plus = (ImageView) view.findViewById(R.id.imgPlus);
            minus = (ImageView) view.findViewById(R.id.imgMinus);
            swipeRevealLayout = (SwipeRevealLayout) view.findViewById(R.id.swipe_layout);
            listItem = (LinearLayout) view.findViewById(R.id.list_item);
        }
    }

}
