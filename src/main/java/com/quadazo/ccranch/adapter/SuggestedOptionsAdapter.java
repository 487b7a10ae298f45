/*
 * Backs a list view with suggestion strings. Options from successive setOptions calls are
 * accumulated without duplicates, and each is shown with its first letter upper-cased in a reused
 * row view.
 */
package com.quadazo.ccranch.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quadazo.ccranch.R;

import java.util.ArrayList;

public class SuggestedOptionsAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private ArrayList<String> stringArrayList;

    public SuggestedOptionsAdapter(Context context) {
        this.context = context;
        stringArrayList = new ArrayList<>();
        inflater = LayoutInflater.from(this.context);
    }

    /**
     * Merges rather than replaces, and equality is case-sensitive. For example, ["yes","no"]
     * followed by ["no","maybe"] holds ["yes","no","maybe"]. The contains check also drops repeats
     * within a single call.
     */
    public void setOptions(ArrayList<String> stringArrayList) {
        for (String option : stringArrayList) {
            if (!this.stringArrayList.contains(option)){
                this.stringArrayList.add(option);
            }
        }
        this.stringArrayList.trimToSize();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return stringArrayList.size();
    }

    @Override
    public String getItem(int position) {
        return stringArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Items are only ever appended, so an option keeps the same position-based id across
        // updates.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        // On first use the row is inflated and its holder stored in the tag; a recycled view reads
        // the holder back from the tag instead of searching again.
        if (convertView == null) {
            holder = new Holder();
            convertView = inflater.inflate(R.layout.row_suggested_option, parent, false);
            holder.textView = (TextView) convertView.findViewById(R.id.row_suggested_tv);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        String rawValue = getItem(position);
        // Capitalises only the first character, so "maybe" becomes "Maybe". An empty option would
        // throw here, because substring(0, 1) needs at least one character.
        String value = rawValue.substring(0, 1).toUpperCase() + rawValue.substring(1);
        holder.textView.setText(value);

        return convertView;
    }

    private class Holder {
        private TextView textView;
    }
}
