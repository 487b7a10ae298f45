/*
 * Lists the services of one OPA and shows each name, a duration given in minutes, and a price
 * taken from a string amount in hundredths. A tap on the select control reports the OPA, the
 * service id, the raw amount and the duration to a ServiceClicked callback. The constructor adds
 * the OPA's services to the adapter's own list once, so services added to the OPA later only
 * appear in a new adapter.
 */
package com.quadazo.ccranch.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.quadazo.ccranch.R;
import com.quadazo.ccranch.model.OPA;
import com.quadazo.ccranch.model.PAService;
import com.quadazo.ccranch.ui.CustomFonts.TextViewExtraBold;
import com.quadazo.ccranch.ui.CustomFonts.TextViewRegular;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class PAServiceAdapter extends RecyclerView.Adapter<PAServiceAdapter.Viewholder> {

    List<PAService> list = new ArrayList<>();
    Context mContext;
    OPA opa;
    ServiceClicked serviceClicked;

    public PAServiceAdapter(Context mContext, OPA opa, ServiceClicked serviceClicked) {
        this.mContext = mContext;
        this.opa = opa;
        this.serviceClicked = serviceClicked;
        list.addAll(this.opa.getServices());
    }

    @NonNull
    @Override
    public Viewholder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        return new Viewholder(LayoutInflater.from(mContext).inflate(R.layout.raw_pa_services_layout, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Viewholder holder, final int position) {
        holder.name.setText(list.get(position).getName());
        // The value is treated as minutes: it is divided by 60 for hours and printed as "Minutes"
        // when small.
        int minutes = list.get(position).getDuration();
        DecimalFormat decimalFormat = new DecimalFormat("0.00");
        // Two decimals are always shown, so 90 minutes gives "1.50 hours" and 45 gives "45
        // Minutes", while exactly 60 gives "1 hour".
        String hrs = decimalFormat.format(minutes / 60.0);

        if(minutes > 60){
            holder.time.setText(hrs + " hours");
        }else if(minutes == 60){
            holder.time.setText("1 hour");
        }else{
            holder.time.setText(minutes + " Minutes");
        }


        String amt = list.get(position).getAmount();
        // Only null or the exact string "0" count as free. Any other value must parse as a number,
        // or parseDouble throws.
        if (amt != null && !amt.equalsIgnoreCase("0")) {
            // The stored amount is in hundredths, so "1250" becomes 12.5 and is shown as the
            // currency string followed by " 12.50".
            Double price = Double.parseDouble(amt) / 100;


            // Only used to test for a value below one. For example, "50" gives 0.5, whose string
            // starts with "0.", so " 0" is put in front of ".50".
            String s = String.valueOf(price);

            DecimalFormat df = new DecimalFormat("#.00");


            // "#.00" drops the leading zero for amounts below one
            if(s.startsWith("0.")){
                holder.amount.setText(mContext.getResources().getString(R.string.dollor) + " 0" + df.format(price));
            }else{
                holder.amount.setText(mContext.getResources().getString(R.string.dollor) + " " + df.format(price));
            }
        } else {
            holder.amount.setText("FREE");
        }

        holder.btnSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null amount (shown as FREE) is 0; a decimal amount is rounded to whole cents.
                serviceClicked.onServiceClicked(opa, list.get(position).getId(), list.get(position).getAmount() == null ? 0 : (int) Math.round(Double.parseDouble(list.get(position).getAmount())), list.get(position).getDuration());
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public class Viewholder extends RecyclerView.ViewHolder {
        TextViewExtraBold name;
        TextViewExtraBold amount;
        TextViewRegular btnSelect;
        TextViewRegular time;

        public Viewholder(@NonNull View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.raw_pa_services_tv_title);
            amount = itemView.findViewById(R.id.raw_pa_services_tv_amount);
            time = itemView.findViewById(R.id.raw_pa_services_tv_time);
            btnSelect = itemView.findViewById(R.id.raw_pa_services_tv_select);
        }
    }

    /**
     * amount receives the raw hundredths value rounded to an int, not the divided display price;
     * for example "1250" is sent as 1250.
     */
    public interface ServiceClicked {
        void onServiceClicked(OPA opa, String serveiceId, int amount, int serviceDuration);
    }
}
