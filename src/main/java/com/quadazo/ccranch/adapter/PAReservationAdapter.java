/*
 * Shows one button for each time slot of a single reservation date, and sets its label, style and
 * enabled state from the slot state and from the state of any reservation attached to it. Taps go
 * to a Reserveparkbydate listener together with the park id, the model's date and the slot time.
 * The constructor takes the rows from the ReservationModel's time slots, so every row shares that
 * model's date. The click handler repeats the state checks that binding makes, so the two switches
 * have to change together.
 */
package com.quadazo.ccranch.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.quadazo.ccranch.R;
import com.quadazo.ccranch.model.ReservationModel;
import com.quadazo.ccranch.model.TimeSlot;

import java.util.List;

public class PAReservationAdapter extends RecyclerView.Adapter<PAReservationAdapter.ViewHolder> {


    Context mContext;
    List<TimeSlot> model;
    ReservationModel reservationModel;
    String parkid;

    public PAReservationAdapter(Context mContext, ReservationModel model, String parkid) {
        this.mContext = mContext;
        this.reservationModel=model;
        // The rows are the model's time slot list, and the whole model is also kept so that
        // getDate can be read at tap time for every slot.
        this.model = model.getTimeSlots();
        this.parkid=parkid;
    }


    /**
     * Null until setListner is called; reserve and cancel taps call it without a check, so a tap
     * before it is set throws a NullPointerException.
     */
    PAReservationAdapter.Reserveparkbydate reserveparkbydate;
    public void setListner(PAReservationAdapter.Reserveparkbydate reserveparkbydate) {
        this.reserveparkbydate = reserveparkbydate;
    }


    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView title;


        public ViewHolder(View view) {
            super(view);

            title = (TextView) view.findViewById(R.id.txtTitle);
        }
    }


    @Override
    public PAReservationAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.raw_smartbutton_reservationdate_list, parent, false);
        return new PAReservationAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PAReservationAdapter.ViewHolder holder, final int position) {

        // The slot state is matched case-sensitively by the string switch. A state other than
        // "booked" or "available" sets nothing, so a recycled holder keeps the text and style from
        // its previous bind.
        switch (model.get(position).getState()){

            case "booked":
                holder.title.setText("Cancel "+ model.get(position).getDesc());
                holder.title.setBackground(mContext.getResources().getDrawable(R.drawable.bg_button_enable_smart));
                holder.title.setTextColor(mContext.getResources().getColor(R.color.white));

                ///   Cancel State
                if(model.get(position).getReservation()== null){
                    // A booked slot with no reservation is dimmed to 40% opacity, disabled and
                    // shows only its description, which replaces the "Cancel" label set above.
                    holder.title.setEnabled(false);
                    holder.title.setAlpha(0.4f);
                    holder.title.setText(model.get(position).getDesc());

                }else{
                    // A pending reservation keeps the "Cancel" label set above and is enabled. An
                    // approved one is labelled "Cancel" or "Approved" depending on isCancelable,
                    // and any other reservation state leaves the enabled flag and opacity as a
                    // previous bind left them.
                    if(model.get(position).getReservation().getState().equalsIgnoreCase("pending")) {
                        holder.title.setEnabled(true);
                        holder.title.setAlpha(1f);
                    }else if(model.get(position).getReservation().getState().equalsIgnoreCase("approved")) {
                        if (!model.get(position).getReservation().isCancelable()) {
                            holder.title.setEnabled(false);
                            holder.title.setAlpha(0.4f);
                            holder.title.setText("Approved " + model.get(position).getDesc());
                        }else{
                            holder.title.setEnabled(true);
                            holder.title.setAlpha(1f);
                            holder.title.setText("Cancel " + model.get(position).getDesc());
                        }
                    }
                }

                break;
            case "available":
                holder.title.setText("Reserve "+ model.get(position).getDesc());
                holder.title.setBackground(mContext.getResources().getDrawable(R.drawable.bg_button_smart_button));
                holder.title.setTextColor(mContext.getResources().getColor(R.color.smartbuttoncolor));
                holder.title.setEnabled(true);
                holder.title.setAlpha(1f);
                break;

        }


        // The handler reads the slot again at tap time through the position captured at bind, and
        // it takes the same branches as the binding above.
        holder.title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (model.get(position).getState()){

                    case "booked":

                        if(  model.get(position).getReservation() == null){
                            // A booked slot without a reservation object cannot be cancelled, so
                            // only a toast is shown.
                            Toast.makeText(mContext, "You cannot cancel this reservation", Toast.LENGTH_SHORT).show();
                        }else {
                            if (model.get(position).getReservation().getState().equalsIgnoreCase("pending")) {
                                // A pending cancel goes straight to the listener; an approved one
                                // only goes there when isCancelable is true.
                                reserveparkbydate.CancelReservationofPark(parkid,
                                        reservationModel.getDate(),
                                        model.get(position).getTime());

                            } else if (model.get(position).getReservation().getState().equalsIgnoreCase("approved")) {
                                if (!model.get(position).getReservation().isCancelable()) {
                                    Toast.makeText(mContext, "You cannot cancel this reservation", Toast.LENGTH_SHORT).show();
                                } else {
                                    reserveparkbydate.CancelReservationofPark(parkid,
                                            reservationModel.getDate(),
                                            model.get(position).getTime());

                                }
                            }
                        }


                        break;
                    case "available":
                        // An available slot is reserved with the same three values that the cancel
                        // paths send.
                        reserveparkbydate.reserveParkbydate(parkid,reservationModel.getDate(),model.get(position).getTime());
                        break;


                }

            }
        });

    }

    @Override
    public int getItemCount() {
        // One row per time slot taken from the model in the constructor.
        return model.size();
    }

    public interface Reserveparkbydate {
        void reserveParkbydate(String parkId, String date, String time);
        void CancelReservationofPark(String parkId, String date, String time);
        /**
         * Part of the listener contract, but no method in this adapter calls it.
         */
        public abstract void replacefragment();
    }

}
