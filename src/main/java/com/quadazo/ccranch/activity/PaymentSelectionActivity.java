/*
 * Lists the user's saved payment cards and lets them add, delete or choose one, returning the
 * chosen primary card to the caller. onCreate fetches the list and fills the RecyclerView through
 * CardListAdapter, which calls back SelectCard and DeleteCard through the selectedcard interface.
 * Adding a card opens the sqip card entry screen, and the nonce it yields is posted to the
 * store-card endpoint. After a store or select, the first card marked primary in the response goes
 * into the result intent with RESULT_OK and the activity finishes. Deleting asks for confirmation
 * in a dialog and rebuilds the list from the server's reply.
 */
package com.quadazo.ccranch.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.quadazo.ccranch.R;
import com.quadazo.ccranch.adapter.CardListAdapter;
import com.quadazo.ccranch.model.CardModel;
import com.quadazo.ccranch.rest.ApiCallback;
import com.quadazo.ccranch.rest.ApiClient;
import com.quadazo.ccranch.rest.ApiInterface;
import com.quadazo.ccranch.ui.CustomFonts.TextViewBold;

import java.util.ArrayList;

import retrofit2.Call;

import sqip.Callback;
import sqip.CardDetails;
import sqip.CardEntry;
import sqip.CardEntryActivityResult;

public class PaymentSelectionActivity extends FragmentActivity implements View.OnClickListener, CardListAdapter.selectedcard {
    /**
     * Extra key under which the selected card is returned to the caller in the result intent.
     */
    public static String data = "data";
    RecyclerView recyclerView;
    CardListAdapter mAdapter;
    private String TAG = PaymentSelectionActivity.class.getSimpleName();
    private Toolbar toolbar;
    LinearLayout llAddcard;
    ImageView back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_payment_selection);

        toolbar = findViewById(R.id.payment_methods_toolbar);
        recyclerView = findViewById(R.id.payment_methods_recycler);
        llAddcard = findViewById(R.id.payment_methods_add_payment_container);
        back = findViewById(R.id.ivBackFromDetails);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        llAddcard.setOnClickListener(this);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // The list is loaded only once here. Afterwards it changes only through delete responses,
        // since store and select finish the activity instead.
        getCardList();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (android.R.id.home == item.getItemId()) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.payment_methods_add_payment_container) {
            // The card entry outcome comes back through onActivityResult.
            CardEntry.startCardEntryActivity(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result is passed to the card entry handler without checking requestCode.
        // Only a successful entry leads to a request; any other result does nothing.
        CardEntry.handleActivityResult(data, new Callback<CardEntryActivityResult>() {
            @Override
            public void onResult(CardEntryActivityResult cardEntryActivityResult) {
                if (cardEntryActivityResult.isSuccess()) {
                    CardDetails cardDetails = cardEntryActivityResult.getSuccessValue();
                    String dd = cardDetails.toString();
                    JsonObject jo = new JsonObject();
                    // Only the nonce from the card entry result goes into the request body.
                    jo.addProperty("nonce", cardDetails.getNonce());
                    AddCard(jo);
                }
            }
        });
    }

    public void AddCard(JsonObject request) {
        ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
        apiInterface.StoreCreditcard(request).enqueue(new ApiCallback<CardModel>(this) {
            @Override
            public void onSuccess(CardModel addCardresponse) {
                if(  addCardresponse.getSuccess()){
                    // The loop bound is the response's total, parsed from a string, not the list
                    // size. total must therefore be numeric and no larger than the cards list. For
                    // example, total "3" with cards [A, B primary, C] returns B and stops. If no
                    // card is primary, nothing is returned and the screen stays open.
                    for(int i =0;i<Integer.parseInt(addCardresponse.getTotal());i++){
                        CardModel.cards card=addCardresponse.getCards().get(i);
                            if(card.getIs_primary() == true){
                                Intent intent = new Intent();
                                intent.putExtra(data,card);
                                setResult(RESULT_OK, intent);
                                finish();
                                // Stops at the first primary card, so the activity finishes only
                                // once.
                                break;
                            }
                    }
                }
            }
            @Override
            public void onFailure(Call<CardModel> call, Throwable t) {
                super.onFailure(call, t);

            }
        });
    }

    public void getCardList() {
        ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
        apiInterface.getSquareCardList().enqueue(new ApiCallback<CardModel>(this) {
            @Override
            public void onSuccess(CardModel cardModel) {
                if (cardModel.getSuccess()) {
                    // A null or empty list leaves the RecyclerView without an adapter, so nothing
                    // is shown.
                    if (cardModel.getCards() != null && cardModel.getCards().size() > 0) {
                        recyclerView.setLayoutManager(new LinearLayoutManager(PaymentSelectionActivity.this, LinearLayoutManager.VERTICAL, false));
                        ArrayList<CardModel.cards> cardpass = cardModel.getCards();
                        mAdapter = new CardListAdapter(PaymentSelectionActivity.this, cardpass);
                        recyclerView.setAdapter(mAdapter);
                    }
                }
            }

            @Override
            public void onFailure(Call<CardModel> call, Throwable t) {
                super.onFailure(call, t);

            }
        });


    }


    public void Deletecard(String cardId) {
        // Not cancellable by the user, and fixed at 25 progress. It is dismissed in both the
        // success and failure callbacks.
        KProgressHUD hud = KProgressHUD.create(PaymentSelectionActivity.this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setBackgroundColor(R.color.white)
                .setMaxProgress(100)
                .setDimAmount(0.5f)
                .setAnimationSpeed(2)
                .setCancellable(false)
                .show();
        hud.setProgress(25);
        ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
        apiInterface.Deletecard(cardId).enqueue(new ApiCallback<CardModel>(this) {
            @Override
            public void onSuccess(CardModel deletcardmodel) {
                hud.dismiss();
                if (deletcardmodel.getSuccess()) {
                    // Both branches rebuild the adapter from the returned list, so deleting the
                    // last card shows an empty list.
                    if (deletcardmodel.getCards().size() > 0) {
                        recyclerView.setLayoutManager(new LinearLayoutManager(PaymentSelectionActivity.this, LinearLayoutManager.VERTICAL, false));
                        mAdapter = new CardListAdapter(PaymentSelectionActivity.this, deletcardmodel.getCards());
                        recyclerView.setAdapter(mAdapter);
                    } else {
                        recyclerView.setLayoutManager(new LinearLayoutManager(PaymentSelectionActivity.this, LinearLayoutManager.VERTICAL, false));
                        mAdapter = new CardListAdapter(PaymentSelectionActivity.this, deletcardmodel.getCards());
                        recyclerView.setAdapter(mAdapter);
                    }
                }
            }
            @Override
            public void onFailure(Call<CardModel> t, Throwable throwable) {
                super.onFailure(t, throwable);
                hud.dismiss();
            }
        });
    }


    public void Selectcard(CardModel.cards  id) {
        ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
        apiInterface.Selectcard(id.getId()).enqueue(new ApiCallback<CardModel>(this) {
            @Override
            public void onSuccess(CardModel selectcardres) {
                if(  selectcardres.getSuccess()){
                    // Guards against an empty list before the total-driven loop. The loop still
                    // relies on total matching the list size, as in AddCard.
                    if(selectcardres.getCards().size()>0){
                        for(int i =0;i<Integer.parseInt(selectcardres.getTotal());i++){
                            CardModel.cards card= selectcardres.getCards().get(i);
                            if(card.getIs_primary() == true){
                                Intent intent = new Intent();
                                intent.putExtra(data,card);
                                setResult(RESULT_OK, intent);
                                finish();
                                break;
                            }
                        }
                    }
                }
            }
            @Override
            public void onFailure(Call<CardModel> call, Throwable t) {
                super.onFailure(call, t);

            }
        });
    }

    @Override
    public void SelectCard(CardModel.cards  id) {
        Selectcard(id);
    }

    @Override
    public void DeleteCard(CardModel.cards  id) {
        // Builds a full-width confirmation dialog with a transparent background and no dimming
        // behind it. Back or an outside tap can cancel it.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.delete_payment_dialog);
        ViewGroup.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // The cast holds because a Window's attributes are WindowManager.LayoutParams.
        dialog.getWindow().setAttributes((android.view.WindowManager.LayoutParams) layoutParams);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.setCancelable(true);


        TextViewBold questionText = (TextViewBold) dialog.findViewById(R.id.txtDelete);
        AppCompatButton buttonOk = (AppCompatButton) dialog.findViewById(R.id.buttonOk);


        String cardnum = id.getLast_4();
        questionText.setText(getResources().getString(R.string.are_you_sure_do_you_want_to_delete_card) + " " + cardnum + " ?");
        ImageView imageCancel = (ImageView) dialog.findViewById(R.id.imageCancel);
        imageCancel.setOnClickListener(view -> {
            dialog.dismiss();
        });

        buttonOk.setOnClickListener(view -> {
            // The dialog closes at once. The list is replaced only when the delete response
            // arrives.
            Deletecard( id.getId());
            dialog.dismiss();
        });
        dialog.show();
    }
}
