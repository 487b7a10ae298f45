/*
 * Shows a non-cancelable payment dialog with the charge amount and the user's primary card, and
 * routes the main button either to the caller's reserve action or to payment settings. The caller
 * configures it through setAmount, setSmartbuttondialog and the two listener setters before
 * showing it, because onViewCreated reads the button mode and the server reply reads the amount.
 * When the view is created, retrieveCards asks the server for the card list and rebuilds the
 * visible state from the first primary card it finds. The isCardAdded field, set by that reply,
 * then decides what a press of the main button does.
 */
package com.quadazo.ccranch.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.quadazo.ccranch.R;
import com.quadazo.ccranch.activity.DetailActivity;
import com.quadazo.ccranch.activity.FragmentActivity;
import com.quadazo.ccranch.activity.MainActivity;
import com.quadazo.ccranch.model.CardModel;
import com.quadazo.ccranch.rest.ApiCallback;
import com.quadazo.ccranch.rest.ApiClient;
import com.quadazo.ccranch.rest.ApiInterface;

import java.util.Locale;

import retrofit2.Call;

public class PaymentFragment extends DialogFragment implements View.OnClickListener {
    private static final String TAG = "PaymentFragment";

    private TextView noCardTextView, amountTextView, sourceTextView;
    private OnReserveClick onReserveClick;
    private Button reserveButton;
    private LinearLayout amountLayout;
    private LinearLayout sourceLayout;
    /**
     * Becomes true only when the card list reply holds a primary card; until then the main button
     * opens settings instead of calling onReserveClick.
     */
    private boolean isCardAdded = false;
    /**
     * Held in hundredths of the displayed currency unit, since the amount line divides it by 100
     * before formatting.
     */
    private Long amount = 0L;
    /**
     * When true the main button reads "Pay" instead of "Reserve"; it is read when the view is
     * created and again when a primary card arrives.
     */
    private boolean smartbuttondialog = false;
    private boolean mShowCloseButton = false;
    private OnCloseClick onCloseClick;

    public PaymentFragment() {
        // Required empty public constructor
    }

    public static PaymentFragment newInstance() {
        return new PaymentFragment();
    }

    public void setAmount(Long amount) {
        this.amount = amount;
    }

    public void setOnReserveClick(OnReserveClick onReserveClick) {
        this.onReserveClick = onReserveClick;
    }

    public void setShowCloseButton(boolean show_close_button) {

        mShowCloseButton = show_close_button;
    }

    public void setOnCloseClick(OnCloseClick onCloseClick) {
        this.onCloseClick = onCloseClick;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back presses and outside touches cannot dismiss the dialog, so only the close icon or
        // the main button ever closes it.
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onResume() {
        // The width is set to MATCH_PARENT so the dialog spans the screen width while its height
        // follows the content.
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getDialog().getWindow().setAttributes(params);
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_payment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ImageView cancelImageView = (ImageView) view.findViewById(R.id.fragment_payment_iv_close);
        reserveButton = (Button) view.findViewById(R.id.fragment_payment_btn_reserve);
        noCardTextView = (TextView) view.findViewById(R.id.fragment_payment_tv_no_payment);
        amountTextView = (TextView) view.findViewById(R.id.fragment_payment_tv_amount);
        sourceTextView = (TextView) view.findViewById(R.id.fragment_payment_tv_source);
        amountLayout = (LinearLayout) view.findViewById(R.id.fragment_payment_ll_amount);
        sourceLayout = (LinearLayout) view.findViewById(R.id.fragment_payment_ll_source);

        // This label only lasts until retrieveCards runs below, which switches the button to
        // "Setup Payment Method" until a primary card is found.
        if (!smartbuttondialog) {
            reserveButton.setText("Reserve");
        } else {
            reserveButton.setText("Pay");
        }

        reserveButton.setOnClickListener(this);
        cancelImageView.setOnClickListener(this);

        // Called last because the reply handler writes to the views bound above.
        retrieveCards();
    }

    /**
     * Shows the activity loader, resets the dialog to its no-card state and fetches the card list;
     * the reply hides the loader and fills in the amount and card when a primary card exists.
     */
    public void retrieveCards() {
        FragmentActivity activity;

        // Any host that is not MainActivity is cast to DetailActivity, so the dialog must be
        // hosted by one of the two.
        if (getActivity() instanceof MainActivity) {
            activity = (MainActivity) getActivity();
        } else {
            activity = (DetailActivity) getActivity();
        }

        activity.showLoader(true);

        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
        Call<CardModel> responseCall = apiService.getSquareCardList();
        // The dialog is reset before the request so that a failed or unsuccessful reply leaves it
        // asking for a payment method.
        isCardAdded = false;
        FragmentActivity finalActivity = activity;
        noCardTextView.setVisibility(View.VISIBLE);
        amountLayout.setVisibility(View.GONE);
        sourceLayout.setVisibility(View.GONE);
        reserveButton.setText("Setup Payment Method");

        responseCall.enqueue(new ApiCallback<CardModel>(activity) {
            @Override
            public void onSuccess(CardModel response) {
                finalActivity.showLoader(false);
                // When the reply reports no success, the no-card state set before the request
                // stays in place.
                if (response.getSuccess()) {
                    if (response.getCards().size() > 0) {
                        // Each non-primary card met before the first primary one resets the
                        // no-card state; the loop stops at the first primary card, so later cards
                        // are ignored.
                        for (int i = 0; i < response.getCards().size(); i++) {
                            CardModel.cards card = response.getCards().get(i);
                            if (card.getIs_primary()) {
                                isCardAdded = true;
                                noCardTextView.setVisibility(View.GONE);
                                amountLayout.setVisibility(View.VISIBLE);
                                sourceLayout.setVisibility(View.VISIBLE);
                                // For example, an amount of 6500 shows as "$65.00"; the default
                                // locale decides the decimal separator.
                                amountTextView.setText(String.format(Locale.getDefault(), "$%.2f", amount / 100F));
                                setPaymentMethod(card);
                                if (!smartbuttondialog) {
                                    reserveButton.setText("Reserve");
                                } else {
                                    reserveButton.setText("Pay");
                                }

                                break;
                            } else {
                                isCardAdded = false;
                                noCardTextView.setVisibility(View.VISIBLE);
                                amountLayout.setVisibility(View.GONE);
                                sourceLayout.setVisibility(View.GONE);
                                reserveButton.setText("Setup Payment Method");
                            }
                        }
                    } else {
                        isCardAdded = false;
                        noCardTextView.setVisibility(View.VISIBLE);
                        amountLayout.setVisibility(View.GONE);
                        sourceLayout.setVisibility(View.GONE);
                        reserveButton.setText("Setup Payment Method");
                    }
                }
            }

            @Override
            public void onFailure(Call<CardModel> call, Throwable t) {
                super.onFailure(call, t);
                finalActivity.showLoader(false);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Both branches dismiss the dialog; they differ only in what they do besides that.
        switch (v.getId()) {
            case R.id.fragment_payment_iv_close:

                if (onCloseClick != null) {
                    // The close listener runs before the dialog is dismissed.
                    onCloseClick.onDialogCloseClick();
                }
                dismiss();
                break;

            case R.id.fragment_payment_btn_reserve:
                // Without a primary card, the press replaces the activity's full-screen container
                // with SettingFragment, tagged with its simple class name, instead of calling
                // onReserveClick.
                dismiss();

                if (isCardAdded) {
                    if (onReserveClick != null) {
                        onReserveClick.onClick();
                    }
                } else {
                    SettingFragment fragment = SettingFragment.newInstance("SIDE_MENU_SETTING");
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(((FragmentActivity) getActivity()).getFullContainerId(), fragment, fragment.getClass().getSimpleName());
                    fragmentTransaction.commit();
                }
                break;
        }
    }

    /**
     * Writes the card brand and last four digits, such as "Visa 4242"; a null card clears the
     * text.
     */
    private void setPaymentMethod(CardModel.cards customerSource) {
        if (customerSource != null) {
            sourceTextView.setText(String.format(Locale.getDefault(), "%s %s", customerSource.getBrand(), customerSource.getLast_4()));
        } else {
            sourceTextView.setText("");
        }
    }

    public void setSmartbuttondialog(boolean b) {
        smartbuttondialog = b;
    }

    /**
     * Implemented by the caller to carry out the reservation or payment once a primary card is
     * known.
     */
    public interface OnReserveClick {
        void onClick();
    }

    public interface OnCloseClick {
        void onDialogCloseClick();
    }
}
