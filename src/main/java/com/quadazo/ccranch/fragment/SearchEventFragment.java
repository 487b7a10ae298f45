/*
 * Collects a search keyword and an optional date-range restriction for an event list and hands
 * them back to the fragment that opened it. onCreate reads the previous keyword and flags from the
 * arguments. onViewCreated fills the field and decides whether the date-range checkbox is offered.
 * The search button, the keyboard's search action and the clear button all go through sendResult,
 * which calls the target fragment's onActivityResult directly and then pops this screen. The back
 * arrow pops without calling the target, so the caller keeps its current search.
 */
package com.quadazo.ccranch.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.quadazo.ccranch.R;
import com.quadazo.ccranch.activity.MainActivity;
import com.quadazo.ccranch.app.RanchLifeApplication;
import com.quadazo.ccranch.utils.CommonUtils;

/**
 * Keyword search over the events of RecurringFragment. Arguments: "search" (the current keyword),
 * "flag" (the keyword search is limited to the stored date range), "isrecurring" (a recurring
 * list, which has no date range) and "hint". The result goes to the target fragment as
 * onActivityResult(request code, RESULT_OK, Intent with "search" and "flag").
 */
public class SearchEventFragment extends BaseFragment {

    private EditText edtSearch;
    private CheckBox cbDateRange;
    /**
     * These defaults hold when the fragment is created without arguments: empty keyword, no date
     * range, not recurring.
     */
    private String searchKeyWord = "";
    private boolean isDateSelected = false;
    private boolean isRecurring = false;
    /**
     * Stays null when no "hint" argument is given; the field then falls back to the standard
     * search-events text.
     */
    private String hint;

    public SearchEventFragment() {
        // Required empty public constructor
    }

    public static SearchEventFragment newInstance() {
        return new SearchEventFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // With the "" default, a missing keyword still gives setText a string and prefills an
            // empty field.
            searchKeyWord = getArguments().getString("search", "");
            isDateSelected = getArguments().getBoolean("flag", false);
            isRecurring = getArguments().getBoolean("isrecurring", false);
            hint = getArguments().getString("hint");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search_event, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RanchLifeApplication.getInstance().trackScreen(getActivity(), "Search Event View");

        edtSearch = view.findViewById(R.id.search_event_edt_search);
        cbDateRange = view.findViewById(R.id.search_event_cb_date_range);
        TextView btnSearch = view.findViewById(R.id.search_event_btn_search);
        TextView btnClear = view.findViewById(R.id.search_event_btn_clear);
        ImageView ivBackFromDetails = view.findViewById(R.id.ivBackFromDetails);

        edtSearch.setHint(TextUtils.isEmpty(hint) ? getString(R.string.str_search_events) : hint);
        // Prefilled with the active keyword, so reopening the search shows what is being searched
        // for now.
        edtSearch.setText(searchKeyWord);

        // The date range can only narrow the search when one is stored (by CalenderFragment) and
        // the list is not a recurring one.
        String startDate = CalenderFragment.getDateInPreference(getContext(), "start_date");
        String endDate = CalenderFragment.getDateInPreference(getContext(), "end_date");
        // The checkbox needs both dates stored; an empty start or end date hides it just like a
        // recurring list does.
        if (!isRecurring && !TextUtils.isEmpty(startDate) && !TextUtils.isEmpty(endDate)) {
            cbDateRange.setVisibility(View.VISIBLE);
            cbDateRange.setText(getString(R.string.str_search_in_date_range,
                    startDate.replace("\n", " "), endDate.replace("\n", " ")));
            cbDateRange.setChecked(isDateSelected);
        } else {
            cbDateRange.setVisibility(View.GONE);
            // Unchecking matters because sendResult reads isChecked() even when the box is hidden;
            // a "flag" of true from the arguments is sent back as false.
            cbDateRange.setChecked(false);
        }

        // Trimming turns a keyword of only spaces into "", the same result as the clear button.
        btnSearch.setOnClickListener(v -> sendResult(edtSearch.getText().toString().trim(), cbDateRange.isChecked()));
        // Clear ignores the field and the checkbox and always sends an empty keyword with the date
        // range off.
        btnClear.setOnClickListener(v -> sendResult("", false));
        edtSearch.setOnEditorActionListener((v, actionId, event) -> {
            // Only the search action is consumed; returning false for other actions leaves them to
            // the default editor handling.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                sendResult(edtSearch.getText().toString().trim(), cbDateRange.isChecked());
                return true;
            }
            return false;
        });
        // Closes without a result, so the target fragment gets no callback.
        ivBackFromDetails.setOnClickListener(v -> {
            hideKeyboard();
            popFragment();
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        setTitle(R.string.str_search_events);
        // Hosts other than MainActivity keep their toolbar as it is.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).showLogoTitle(false);
            ((MainActivity) getActivity()).showHideToolBar(false);
        }
    }

    /**
     * The keyboard is hidden while the view still exists. The target receives the result
     * synchronously before the pop, and with no target fragment the result is dropped but the
     * screen still closes.
     */
    private void sendResult(String keyword, boolean dateSelected) {
        hideKeyboard();
        Intent data = new Intent();
        data.putExtra("search", keyword);
        data.putExtra("flag", dateSelected);
        if (getTargetFragment() != null) {
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
        }
        popFragment();
    }

    private void hideKeyboard() {
        // Any failure while hiding the keyboard is only logged, so it cannot stop the screen from
        // closing.
        try {
            CommonUtils.hideSoftInput(getView());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
