/*
 * Connects NeighborDetailFragment's annotated fields to the views of a layout and routes clicks on
 * the phone, email and address views to its onViewClicked. The constructor looks up each view and
 * casts it to the declared type. It keeps the three clickable views so unbind can later clear
 * their listeners and null every field it set.
 */
package com.quadazo.ccranch.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.quadazo.ccranch.R;

public class NeighborDetailFragment_ViewBinding implements Unbinder {
    /**
     * Set to null by unbind, which is how a second unbind is detected.
     */
    private NeighborDetailFragment target;

    /**
     * The three clickable views, held only so unbind can remove their listeners.
     */
    private View view7f0a0434;
    private View view7f0a042a;
    private View view7f0a041f;

    public NeighborDetailFragment_ViewBinding(final NeighborDetailFragment target, View source) {
        this.target = target;

        // findRequiredViewAsType throws an exception naming the field when the layout has no view
        // with that id or the view is of another type.
        target.imageView3 = Utils.findRequiredViewAsType(source, R.id.imageView3, "field 'imageView3'", ImageView.class);
        target.txtFirstName = Utils.findRequiredViewAsType(source, R.id.txtFirstName, "field 'txtFirstName'", TextView.class);
        target.txtLastName = Utils.findRequiredViewAsType(source, R.id.txtLastName, "field 'txtLastName'", TextView.class);
        // Looked up as a plain View first because the same view is both stored in a field and
        // given a click listener.
        View view = Utils.findRequiredView(source, R.id.txtPhone, "field 'txtPhone' and method 'onViewClicked'");
        target.txtPhone = Utils.castView(view, R.id.txtPhone, "field 'txtPhone'", TextView.class);
        view7f0a0434 = view;
        // DebouncingOnClickListener drops clicks that follow too quickly after one it has just
        // handled, so a double tap calls onViewClicked once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.txtEmail, "field 'txtEmail' and method 'onViewClicked'");
        target.txtEmail = Utils.castView(view, R.id.txtEmail, "field 'txtEmail'", TextView.class);
        view7f0a042a = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.txtAddress, "field 'txtAddress' and method 'onViewClicked'");
        target.txtAddress = Utils.castView(view, R.id.txtAddress, "field 'txtAddress'", TextView.class);
        view7f0a041f = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        target.txtPhoneLable = Utils.findRequiredViewAsType(source, R.id.txtPhoneLable, "field 'txtPhoneLable'", TextView.class);
        target.txtEmailLable = Utils.findRequiredViewAsType(source, R.id.txtEmailLable, "field 'txtEmailLable'", TextView.class);
        target.txtAddressLable = Utils.findRequiredViewAsType(source, R.id.txtAddressLable, "field 'txtAddressLable'", TextView.class);
    }

    @Override
    public void unbind() {
        NeighborDetailFragment target = this.target;
        // A second call finds the target already cleared and throws instead of touching the
        // fragment again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.imageView3 = null;
        target.txtFirstName = null;
        target.txtLastName = null;
        target.txtPhone = null;
        target.txtEmail = null;
        target.txtAddress = null;
        target.txtPhoneLable = null;
        target.txtEmailLable = null;
        target.txtAddressLable = null;

        // Listeners are removed so the views no longer hold references back to the fragment.
        view7f0a0434.setOnClickListener(null);
        view7f0a0434 = null;
        view7f0a042a.setOnClickListener(null);
        view7f0a042a = null;
        view7f0a041f.setOnClickListener(null);
        view7f0a041f = null;
    }
}
