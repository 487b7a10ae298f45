/*
 * Shows one introduction page. It inflates fragment_introduction_new, and once the view exists it
 * sets the top layout's background from the "count" argument, which the introduction's pager
 * adapter sets to the page index.
 */
package com.quadazo.ccranch.introduction;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.quadazo.ccranch.R;
import com.quadazo.ccranch.ui.CustomFonts.TextViewBold;
import com.quadazo.ccranch.ui.CustomFonts.TextViewRegular;

public class IntroductionFragment extends Fragment {

    /**
     * Page index, which stays 0 when no arguments were set, so such a page gets background1.
     */
    private int count = 0;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_introduction_new, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ImageView imageView = view.findViewById(R.id.fragment_introduction_iv);
        TextViewBold textViewBold = view.findViewById(R.id.fragment_introduction_tv_title);
        TextViewRegular textViewRegular = view.findViewById(R.id.fragment_introduction_tv_desc);
        LinearLayout linearLayout = view.findViewById(R.id.fragment_introduction_ll_bottom);
        LinearLayout linearLayoutBG = view.findViewById(R.id.fragment_introduction_ll_top);

        if (getArguments() != null) {
            count = getArguments().getInt("count", 0);
        }
        // Indexes 0 to 3 pick background1 to background4; any other value leaves the layout's own
        // background in place.
        switch (count) {
            case 0:
                linearLayoutBG.setBackgroundResource(R.drawable.background1);
                break;
            case 1:
                linearLayoutBG.setBackgroundResource(R.drawable.background2);
                break;
            case 2:
                linearLayoutBG.setBackgroundResource(R.drawable.background3);
                break;
            case 3:
                linearLayoutBG.setBackgroundResource(R.drawable.background4);
                break;

        }
    }
}
