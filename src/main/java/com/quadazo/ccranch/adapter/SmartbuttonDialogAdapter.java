/*
 * Binds smart buttons into the rows of a dialog's RecyclerView, each row showing its button's
 * title. The adapter holds the dialog it sits in. A tap on a title first dismisses that dialog and
 * then passes the tapped button to the handler given at construction. fillList swaps in a whole
 * new list and rebinds every row; until it is called the list is empty.
 */
package com.quadazo.ccranch.adapter;

import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.quadazo.ccranch.R;
import com.quadazo.ccranch.interfaces.SmartButtonDialogClickHandler;
import com.quadazo.ccranch.model.SmartButtonModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the smart buttons shown inside a dialog (access code, feed details). Tapping one closes
 * the dialog and hands the button to the click handler.
 */
public class SmartbuttonDialogAdapter extends RecyclerView.Adapter<SmartbuttonDialogAdapter.MyViewHolder> {

    /**
     * Starts empty, so getItemCount returns 0 before fillList. fillList keeps the caller's list as
     * given rather than a copy.
     */
    private List<SmartButtonModel.SmartButton> buttonList = new ArrayList<>();
    private final SmartButtonDialogClickHandler smartButtonDialogClickHandler;
    private final Dialog dialog;

    public SmartbuttonDialogAdapter(SmartButtonDialogClickHandler smartButtonDialogClickHandler, Dialog dialog) {
        this.smartButtonDialogClickHandler = smartButtonDialogClickHandler;
        this.dialog = dialog;
    }

    public void fillList(List<SmartButtonModel.SmartButton> buttons) {
        this.buttonList = buttons;
        // Any part of the list may have changed, so every row is rebound.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.raw_smartbutton_list, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        // Final so the click lambda captures this row's button, not what a recycled holder shows
        // later.
        final SmartButtonModel.SmartButton button = buttonList.get(position);
        holder.title.setText(button.getTitle());
        // Only the last row shows its line. With three buttons, position 2 equals 3 - 1 and is
        // VISIBLE, while positions 0 and 1 are GONE.
        holder.vwLine.setVisibility(position == buttonList.size() - 1 ? View.VISIBLE : View.GONE);
        // A new listener is set on each bind, replacing the one a recycled holder carried.
        holder.title.setOnClickListener(v -> {
            // The dialog is closed before the handler runs, so the handler starts with it gone.
            dialog.dismiss();
            smartButtonDialogClickHandler.SmartButtonDialogClick(button);
        });
    }

    @Override
    public int getItemCount() {
        return buttonList.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public View vwLine;

        public MyViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.txtTitle);
            vwLine = view.findViewById(R.id.vwLine);
        }
    }
}
