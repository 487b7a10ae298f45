/*
 * Shows a ZendeskActionModel passed in the arguments as a list, and sends taps on its items' smart
 * buttons to SmartButtonEventHandler. newInstance packs the model and the other values into the
 * arguments, and onCreate reads back the model and the title. onViewCreated builds a
 * ZendeskAdapter over that model with this fragment as the click listener. Tearing down the view
 * sets the static SmartButtonEventHandler.isSmartButtonPressed flag, which is shared by every
 * handler.
 */
package com.quadazo.ccranch.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quadazo.ccranch.R;
import com.quadazo.ccranch.adapter.ZendeskAdapter;
import com.quadazo.ccranch.model.ZendeskActionModel;
import com.quadazo.ccranch.utils.SmartButtonEventHandler;

/**
 * Results of a server-action search: the reply's texts and smart buttons in a list; a button
 * runs through SmartButtonEventHandler like any other.
 */
public class ZendeskFragment extends BaseFragment implements ZendeskAdapter.OnSmartButtonClick {

    private static final String TAG = ZendeskFragment.class.getSimpleName();
    /**
     * These keys are shared by newInstance and onCreate, so a change to one must be matched in the
     * other.
     */
    private static final String ARG_MODEL = "chatModel";
    private static final String ARG_MODEL_TYPE = "modelType";
    private static final String ARG_RESPONDABLE = "respondable";
    private static final String ARG_SHOW_BACK = "showBack";
    private static final String ARG_TITLE = "title";

    private ZendeskActionModel zendeskActionModel;
    private String title;

    public static ZendeskFragment newInstance(ZendeskActionModel chatModel, String modelType, boolean isRespondable, boolean isShowBack, String title) {
        ZendeskFragment fragment = new ZendeskFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_MODEL, chatModel);
        args.putString(ARG_MODEL_TYPE, modelType);
        args.putBoolean(ARG_RESPONDABLE, isRespondable);
        args.putBoolean(ARG_SHOW_BACK, isShowBack);
        args.putString(ARG_TITLE, title);
        // Values kept in the arguments survive recreation of the fragment, which is why onCreate
        // reads them back instead of newInstance setting fields.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments, the model and the title stay null and the adapter is built over a
            // null model.
            zendeskActionModel = (ZendeskActionModel) getArguments().getSerializable(ARG_MODEL);
            title = getArguments().getString(ARG_TITLE);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_zendesk, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView tvTitle = view.findViewById(R.id.zendesk_tool_name);
        // The title comes only from the arguments; the layout's own text is replaced.
        tvTitle.setText(title);
        ImageView ivBackFromDetails = view.findViewById(R.id.ivBackFromDetails);
        ivBackFromDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popFragment();
            }
        });

        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The adapter is created once per view, so a recreated view builds a fresh adapter over
        // the same model.
        recyclerView.setAdapter(new ZendeskAdapter(getActivity(), zendeskActionModel, this));
    }

    @Override
    public void onSmartButtonClick(String smartButtonType, ZendeskActionModel.Items chatModel) {
        // Items without a smart button ignore the tap.
        if (chatModel.getSmartButton() != null) {
            new SmartButtonEventHandler(TAG, getActivity(), chatModel.getSmartButton(), this).handleEvents(null);
        }
    }

    /**
     * This runs whenever the view is torn down, whether by the back arrow or by replacement, so
     * the flag is set however the results screen closes.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The search button that opened these results may be used again.
        SmartButtonEventHandler.isSmartButtonPressed = true;
    }
}
