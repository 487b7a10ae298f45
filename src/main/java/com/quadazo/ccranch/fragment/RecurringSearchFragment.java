/*
 * Runs a two-step reservation screen for an event or one of its occurrences. In the first step the
 * user picks other users, either neighbours found by typing or family members fetched on tap, and
 * sets guest and ticket counts. The second step shows a confirmation list, and a tap then sends
 * the reservation. The header text view acts as the action button: in selection it builds the
 * confirmation rows, and in confirmation it either opens PaymentFragment with a computed amount or
 * calls reserve directly. The counting rules come from initCounter, changeCount and the ticket
 * rows built by add_Tickets, which share counterCount, selectedUser and the static totalCount and
 * maxAllowed. A successful response shows a toast and walks the back stack popping fragments.
 */
package com.quadazo.ccranch.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.quadazo.ccranch.R;
import com.quadazo.ccranch.activity.DetailActivity;
import com.quadazo.ccranch.activity.FragmentActivity;
import com.quadazo.ccranch.activity.MainActivity;
import com.quadazo.ccranch.adapter.RecurringSearchAdapter;
import com.quadazo.ccranch.app.RanchLifeApplication;
import com.quadazo.ccranch.app.UserPreferences;
import com.quadazo.ccranch.model.Event;
import com.quadazo.ccranch.model.FollowingUser;
import com.quadazo.ccranch.model.FollowingUsersResponse;
import com.quadazo.ccranch.model.SingleEventResponse;
import com.quadazo.ccranch.model.TicketSetting;
import com.quadazo.ccranch.rest.ApiCallback;
import com.quadazo.ccranch.rest.ApiClient;
import com.quadazo.ccranch.rest.ApiInterface;
import com.quadazo.ccranch.ui.CustomFonts.TextViewBold;
import com.quadazo.ccranch.ui.CustomFonts.TextViewRegular;
import com.quadazo.ccranch.ui.FullLengthListView;
import com.quadazo.ccranch.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

import net.alexandroid.utils.toaster.Toaster;

import retrofit2.Call;

/**
 * Implements the adapter's Listener so a row's edit button calls back into onBtnEditClicked, which
 * lowers the guest count while the selection step is shown.
 */
public class RecurringSearchFragment extends BaseFragment implements RecurringSearchAdapter.Listener {

    /**
     * Bundle keys for the two string arguments and the serialized Event; param1 is used as the
     * occurrence id in initCounter and as the id in the reservation path and search requests.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String ARG_PARAM3 = "param3";

    private String mParam1;
    private String mParam2;
    private RecurringSearchAdapter recurringSearchAdapter;
    private FullLengthListView usersListView;
    private TextViewRegular textHeader;
    private EditText searchEditText;
    /**
     * True while the selection step is shown and false during confirmation; the header and close
     * handlers both flip it rather than set it.
     */
    boolean isSelectUserView = true;
    /**
     * Backing list of the adapter: holds search results during selection, then the confirmation
     * rows (current user, selected users, ticket rows, guest rows) once the header is tapped.
     */
    private ArrayList<FollowingUser> unFollowingUsers = new ArrayList<>();
    /**
     * Snapshot of the people priced by getAmount, taken when confirmation rows are built: the
     * selected users, preceded by the current user outside the family category.
     */
    private ArrayList<FollowingUser> userForAmount = new ArrayList<>();
    /**
     * Users picked during selection, shared with the adapter; emptied when confirmation rows are
     * built and refilled from those rows if the close icon returns to selection.
     */
    private ArrayList<FollowingUser> selectedUser = new ArrayList<>();
    private UserPreferences preferences;
    private ImageView imgClose;
    private TextViewRegular txtCount;
    /**
     * True means the close icon leaves the screen; false means it goes back from confirmation to
     * selection.
     */
    private boolean isImageClose = true;
    /**
     * People counted apart from selected users: the current user plus anonymous guests, so the
     * guest count is counterCount - 1. The displayed total is counterCount plus
     * selectedUser.size().
     */
    private int counterCount = 0;
    private ImageView imgPlus;
    private ImageView imgMinus;
    private int remainReservation = 0;
    private Event event;

    private LinearLayout frame_container;
    private RelativeLayout relCount;
    private View viewLine;
    /**
     * Static, so shared by every instance of this fragment; initCounter resets both each time a
     * view is created, and the ticket row buttons read and update them.
     */
    public static int totalCount = 1;
    public static int maxAllowed;

    public static RecurringSearchFragment newInstance(String param1, String param2, int position, Event event) {
        RecurringSearchFragment fragment = new RecurringSearchFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        // The event goes in with putSerializable, so Event must be Serializable for the arguments
        // bundle to be saved and restored.
        args.putSerializable(ARG_PARAM3, event);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
            event = (Event) getArguments().getSerializable(ARG_PARAM3);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recurring_search, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Clears the title and hides the host's action bar while this screen is visible, and
        // onStop shows it again; both casts require the host to extend the app's FragmentActivity.
        setTitle("");
        ((FragmentActivity) getActivity()).getSupportActionBar().hide();
    }

    @Override
    public void onStop() {
        super.onStop();
        ((FragmentActivity) getActivity()).getSupportActionBar().show();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Hides DetailActivity's back arrow; nothing in this fragment makes it visible again.
        if (getActivity() instanceof DetailActivity) {
            ((ImageView) getActivity().findViewById(R.id.ivBackFromDetails)).setVisibility(View.GONE);
        }
        RanchLifeApplication.getInstance().trackScreen(getActivity(), "Recurring Search View");
        // The adapter receives these same list objects, so filling or clearing them and calling
        // notifyDataSetChanged changes what the list shows. event.category is read here, so event
        // must be non-null from this point on.
        recurringSearchAdapter = new RecurringSearchAdapter(getContext(), unFollowingUsers, selectedUser, this, true, event.category);
        preferences = UserPreferences.getInstance();
        searchEditText = (EditText) view.findViewById(R.id.fragment_search_pa_edt_search);
        textHeader = (TextViewRegular) view.findViewById(R.id.fragment_recurring_search_confirm_reservation);
        imgClose = (ImageView) view.findViewById(R.id.fragment_recurring_search_cross);
        txtCount = (TextViewRegular) view.findViewById(R.id.txtCount);
        imgPlus = (ImageView) view.findViewById(R.id.imgPlus);
        imgMinus = (ImageView) view.findViewById(R.id.imgMinus);
        relCount = (RelativeLayout) view.findViewById(R.id.relCount);
        viewLine = view.findViewById(R.id.viewLine);
        frame_container = (LinearLayout) view.findViewById(R.id.frame_container_counts);
        // Must run after txtCount and the adapter are set up, because initCounter writes the
        // starting count into txtCount and tells the adapter whether more users may be selected.
        initCounter();
        usersListView = (FullLengthListView) view.findViewById(R.id.fragment_un_following_listview);
        usersListView.setAdapter(recurringSearchAdapter);
        // Family events load the whole family list on tap instead of searching by text, so the
        // field is made unfocusable and the click listener registered below starts the request.
        if (event != null && event.category != null && event.category.equalsIgnoreCase("family")) {
            searchEditText.setHint("Add a Family Member");
            searchEditText.setFocusable(false);
            searchEditText.setFocusableInTouchMode(false);
        } else {
            searchEditText.setHint("Include a Neighbour");
        }
        if (event != null) {
            // Limit for the ticket rows: 100 unless the event has max_spots, otherwise a non-zero
            // maxReservation. Example: max_spots null and maxReservation 0 leave it at 100.
            int maxSpots = 100;
            if (event != null) {
                if (event.getMax_spots() != null) {
                    maxSpots = event.getMax_spots();
                } else if (event.getMaxReservation() != null && event.getMaxReservation() != 0) {
                    maxSpots = event.getMaxReservation();
                }
            } else {
                if (event.getMax_spots() != null) {
                    maxSpots = event.getMax_spots();
                } else if (event.getMaxReservation() != null && event.getMaxReservation() != 0) {
                    maxSpots = event.getMaxReservation();
                }
            }
            // Ticket counter rows are only built for events outside the family category.
            if (event.category == null || !event.category.equals("family"))
                add_Tickets(event.getTicket_settings(), maxSpots);
        }
        imgClose.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back from confirmation to selection: rows with a non-zero id other than the
                // current user become selectedUser again, while the current user, ticket and guest
                // rows are dropped. counterCount is left as it was, so the total shown is
                // counterCount plus the restored users.
                if (!isImageClose) {
                    isImageClose = true;
                    textHeader.setText(getString(R.string.confirm_reservation));
                    searchEditText.setVisibility(View.VISIBLE);
                    recurringSearchAdapter.setIsConfirmed(true);
                    selectedUser.clear();
                    for (int i = 0; i < unFollowingUsers.size(); i++) {
                        final FollowingUser followingUsersModel = unFollowingUsers.get(i);
                        if (followingUsersModel.getId() != 0) {
                            if (followingUsersModel.getId() != preferences.getUserId())
                                selectedUser.add(followingUsersModel);
                        }
                    }
                    unFollowingUsers.clear();
                    recurringSearchAdapter.notifyDataSetChanged();
                    // Flipped rather than set, which is correct only because this branch runs
                    // solely from the confirmation step, guaranteed by isImageClose being false.
                    isSelectUserView = !isSelectUserView;
                    relCount.setVisibility(View.GONE);
                    viewLine.setVisibility(View.GONE);
                    frame_container.setVisibility(View.VISIBLE);
                    txtCount.setText(String.valueOf(counterCount + selectedUser.size()));
                } else {
                    // From the selection step the close icon simply pops this fragment.
                    getFragmentManager().popBackStack();
                }
            }
        });
        imgPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Plus and minus adjust the guest count through changeCount; isFromImage true also
                // lets minus drop the last selected user once no guests are left.
                changeCount(true, true);
            }
        });

        imgMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeCount(false, true);
            }
        });

        // The header's role follows isSelectUserView: build the confirmation rows in selection,
        // send or pay for the reservation in confirmation.
        textHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isSelectUserView) {
                    try {
                        CommonUtils.hideSoftInput(getView());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (recurringSearchAdapter != null) {
                        preferences = UserPreferences.getInstance();
                        // Row for the signed-in user, built from UserPreferences and marked
                        // confirmed and followed; it is only added outside the family category.
                        FollowingUser followingUser = new FollowingUser();
                        followingUser.setConfirmed(true);
                        followingUser.setFollowed(true);
                        followingUser.setId(preferences.getUserId());
                        followingUser.setFirstName(preferences.getName());
                        followingUser.setLastName(preferences.getSurname());
                        followingUser.setFollowers(preferences.getFollowers());
                        followingUser.setPicture(preferences.getProfilePicture());
                        // Both lists are rebuilt from scratch on each tap, and selectedUser is
                        // emptied after being copied, so the picked users now live only in these
                        // rows.
                        unFollowingUsers.clear();
                        userForAmount.clear();
                        if (event.category != null && event.category.equals("family")) {
                            unFollowingUsers.addAll(selectedUser);
                            userForAmount.addAll(selectedUser);
                            selectedUser.clear();
                        } else {
                            unFollowingUsers.addAll(selectedUser);
                            userForAmount.addAll(selectedUser);
                            selectedUser.clear();
                            unFollowingUsers.add(0, followingUser);
                            userForAmount.add(0, followingUser);

                            // Each ticket setting becomes a row carrying the ticket type as its
                            // name and the chosen count in the followers field, flagged with
                            // setTicket(true).
                            for (int i = 0; i < event.getTicket_settings().size(); i++) {
                                FollowingUser f = new FollowingUser();
                                f.setFirstName(event.getTicket_settings().get(i).getType());
                                f.setLastName("");
                                f.setFollowers(event.getTicket_settings().get(i).getCount());
                                f.setFollowed(true);
                                f.setTicket(true);
                                unFollowingUsers.add(f);
                            }

                            // One anonymous Guest row per extra counted person, marked with
                            // followers -1; counterCount 3 adds two Guest rows.
                            for (int i = 0; i < counterCount - 1; i++) {
                                FollowingUser followingUsersModel = new FollowingUser();
                                followingUsersModel.setFirstName("Guest");
                                followingUsersModel.setLastName("");
                                followingUsersModel.setFollowers(-1);
                                followingUsersModel.setFollowed(true);
                                unFollowingUsers.add(followingUsersModel);
                            }
                        }

                        // This list can only be empty in the family category, where no
                        // current-user, ticket or guest rows are added.
                        if (unFollowingUsers.size() == 0) {
                            Toast.makeText(getActivity(), "Please select your family member", Toast.LENGTH_SHORT).show();
                        } else {
                            // Switch to confirmation: the close icon now returns to selection, and
                            // the search field and counters are hidden.
                            isImageClose = false;
                            searchEditText.setVisibility(View.GONE);
                            textHeader.setText("Confirm Reservation");
                            recurringSearchAdapter.setIsConfirmed(false);
                            recurringSearchAdapter.notifyDataSetChanged();
                            relCount.setVisibility(View.GONE);
                            frame_container.setVisibility(View.GONE);
                            viewLine.setVisibility(View.GONE);
                            isSelectUserView = !isSelectUserView;
                        }
                    }
                } else {
                    int amount = 0;
                    try {
                        CommonUtils.hideSoftInput(getView());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Null isPayment or isPaid count as false. A paying event with a non-zero
                    // amount whose relationship is not marked paid always goes through
                    // PaymentFragment, using the total from getAmount.
                    boolean isPayment = event.isPayment != null ? event.isPayment : false;
                    boolean isPaid = event.relationship != null && event.relationship.isPaid != null ? event.relationship.isPaid : false;
                    if (isPayment && event.amount != 0 && !isPaid) {

                        for (int i = 0; i < unFollowingUsers.size(); i++) {
                            final FollowingUser followingUsersModel = unFollowingUsers.get(i);
                            if (followingUsersModel.getId() != 0) {
                                if (followingUsersModel.getId() != preferences.getUserId()) {

                                }
                            }
                        }
                        int guestCount = counterCount - 1;
                        if (guestCount > 0) {
                            for (int i = 0; i < guestCount; i++) {
                            }
                        }

                        amount = getAmount(event.getTicket_settings());
                        PaymentFragment paymentFragment = PaymentFragment.newInstance();
                        paymentFragment.setAmount((long) amount);
                        // PaymentFragment calls back here when the user confirms, and only then is
                        // reserve sent.
                        paymentFragment.setOnReserveClick(new PaymentFragment.OnReserveClick() {
                            @Override
                            public void onClick() {
                                reserve();
                            }
                        });
                        paymentFragment.show(getChildFragmentManager(), paymentFragment.getClass().getSimpleName());
                    } else {
                        // Otherwise ticket prices alone decide: a non-zero total opens
                        // PaymentFragment, and a zero total or no ticket settings reserves at
                        // once.
                        if (event.ticket_settings != null && !event.ticket_settings.isEmpty()) {
                            amount = getAmount(event.getTicket_settings());
                            if (amount != 0) {
                                PaymentFragment paymentFragment = PaymentFragment.newInstance();
                                paymentFragment.setAmount((long) amount);
                                paymentFragment.setOnReserveClick(new PaymentFragment.OnReserveClick() {
                                    @Override
                                    public void onClick() {
                                        reserve();
                                    }
                                });
                                paymentFragment.show(getChildFragmentManager(), paymentFragment.getClass().getSimpleName());
                            } else {
                                reserve();
                            }
                        } else {
                            reserve();
                        }
                    }

                }
            }
        });

        // Family events fetch on click by passing the literal category name, which searchUser
        // compares with event.category to choose the family endpoint; other events search as the
        // user types.
        if (event.category != null && event.category.equals("family")) {
            searchEditText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchUser("family");
                }
            });
        } else {
            searchEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // A request is sent only once the raw text has three or more characters, and
                    // each further change sends another. The text is trimmed after the length
                    // check, so "  a" searches for "a".
                    if (!TextUtils.isEmpty(s) && s.length() > 2) {
                        searchUser(s.toString().trim());
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }
    }

    /**
     * Totals the price: count times amount for each ticket setting, plus one default-ticket amount
     * for every userForAmount entry after the first. Amounts are strings read with
     * Integer.parseInt; null or empty counts as 0, and a non-integer string throws
     * NumberFormatException. Example: default Adult "10" count 2, Child "5" count 1, userForAmount
     * size 3 gives 2*10 + 1*5 + 2*10 = 45.
     */
    private int getAmount(List<TicketSetting> ticket_settings) {
        int[] amountArray =
                new int[ticket_settings.size() + selectedUser.size()];
        //set ticket settings in array
        int k = 0;
        for (int a = 0; a < ticket_settings.size(); a++) {
            int temp = 0;
            if (ticket_settings.get(a).getAmount() != null && !ticket_settings.get(a).getAmount().equalsIgnoreCase("")) {
                temp = Integer.parseInt(ticket_settings.get(a).getAmount());
            }
            amountArray[k] += ticket_settings.get(a).getCount() * temp;
        }

        //set default ticket settings in array
        int temp = 0;
        // Only the first setting marked default is priced for each extra person, after which the
        // inner loop stops; with no default setting nothing is added here.
        for (int b = 0; b < userForAmount.size() - 1; b++) {
            for (int c = 0; c < ticket_settings.size(); c++) {
                if (ticket_settings.get(c).isIs_default()) {
                    if (ticket_settings.get(c).getAmount() != null && !ticket_settings.get(c).getAmount().equalsIgnoreCase("")) {
                        amountArray[k] += Integer.parseInt(ticket_settings.get(c).getAmount());
                    }
                    break;
                }
            }

        }
        for (int result : amountArray) {
            temp += result;
        }
        return temp;
    }

    /**
     * Resets the static counters and derives maxAllowed, the cap on counted people. counterCount
     * restarts at 1 in every branch, and selection stays allowed while counterCount plus selected
     * users is below maxAllowed.
     */
    private void initCounter() {
        totalCount = 1;
        maxAllowed = 0;

        Event.Occurrence occurrence1 = null;
        // event.getOccurrences() is called before any null check on event, so event must be
        // non-null when initCounter runs.
        if (event.getOccurrences() != null) {
            if (event != null && !TextUtils.isEmpty(mParam1)) {
                // Looks up the occurrence whose id equals mParam1; with an empty mParam1 or no
                // match, occurrence1 stays null.
                for (Event.Occurrence occurrence : event.getOccurrences()) {
                    if (occurrence.getId().equals(mParam1)) {
                        occurrence1 = occurrence;
                        break;
                    }
                }
            }

            // Occurrence cap: its max spots, else a non-zero reservations count, else 100.
            // Example: max spots null and reservations count 0 give 100, as does no matching
            // occurrence.
            if (occurrence1 != null && occurrence1.getMaxSpots() != null) {
                maxAllowed = occurrence1.getMaxSpots();
                counterCount = 1;
                txtCount.setText(String.valueOf(counterCount));
            } else {
                if (occurrence1 != null && occurrence1.getReservationsCount() != null) {
                    if (occurrence1.getReservationsCount() != 0) {
                        maxAllowed = occurrence1.getReservationsCount();
                    } else {
                        maxAllowed = 100;
                    }
                } else {
                    maxAllowed = 100;
                }
                counterCount = 1;
                txtCount.setText(String.valueOf(counterCount));
            }

            // remainReservation keeps its previous value when no occurrence matched or the
            // occurrence has no reservations-left value.
            if (occurrence1 != null && occurrence1.getReservationsLeft() != null) {
                remainReservation = occurrence1.getReservationsLeft();
            }

            if (counterCount + selectedUser.size() < maxAllowed) {
                recurringSearchAdapter.setSelectUserAllowed(true);
            } else {
                recurringSearchAdapter.setSelectUserAllowed(false);
            }
        } else {
            // Without occurrences the cap comes from the event: max_spots, else a non-zero
            // maxReservation, else 100.
            if (event != null && event.getMax_spots() != null) {
                maxAllowed = event.getMax_spots();
                counterCount = 1;
                txtCount.setText(String.valueOf(counterCount));
            } else {
                if (event != null && event.getMaxReservation() != null) {
                    if (event.getMaxReservation() != 0)
                        maxAllowed = event.getMaxReservation();
                    else
                        maxAllowed = 100;
                } else {
                    maxAllowed = 100;
                }
                counterCount = 1;
                txtCount.setText(String.valueOf(counterCount));
            }

            remainReservation = event.getReservationsLeft();

            if (counterCount + selectedUser.size() < maxAllowed) {
                recurringSearchAdapter.setSelectUserAllowed(true);
            } else {
                recurringSearchAdapter.setSelectUserAllowed(false);
            }
        }

    }

    /**
     * Adjusts counterCount and keeps txtCount showing counterCount + selectedUser.size(). Plus
     * below the cap adds a guest. A call with isFromImage false removes a guest if one exists.
     * Minus with a displayed total above 1 removes a guest, or else the last user in selectedUser.
     * Plus at the cap with a total above 1 shows the max-reached toast. Example: maxAllowed 3,
     * counterCount 2 and one selected user show 3, so plus only toasts.
     */
    private void changeCount(boolean increment, boolean isFromImage) {
        if (increment && counterCount + selectedUser.size() < maxAllowed) {
            counterCount++;
            txtCount.setText(String.valueOf(counterCount + selectedUser.size()));
        } else if (!isFromImage) {
            if (counterCount - 1 > 0) {
                counterCount--;
            }
            txtCount.setText(String.valueOf(counterCount + selectedUser.size()));
        } else if (!increment && Integer.parseInt(txtCount.getText().toString()) > 1) {
            if (counterCount - 1 > 0) {
                counterCount--;
                txtCount.setText(String.valueOf(counterCount + selectedUser.size()));
            } else if (selectedUser.size() > 0) {
                selectedUser.remove(selectedUser.size() - 1);
                txtCount.setText(String.valueOf(counterCount + selectedUser.size()));
            }
        } else if (Integer.parseInt(txtCount.getText().toString()) > 1) {
            Toast.makeText(getActivity(), R.string.str_max_res_reached, Toast.LENGTH_SHORT).show();
        }

        // Selection stays allowed if the count is under the cap, or if a guest exists and the
        // count without that guest is under it. Example: maxAllowed 3, counterCount 2, one
        // selected user: 2 + 1 = 3 is not under 3, but 1 + 1 = 2 is, so selection stays allowed.
        if (counterCount - 1 > 0 && counterCount - 1 + selectedUser.size() < maxAllowed) {
            recurringSearchAdapter.setSelectUserAllowed(true);
        } else {
            if(counterCount + selectedUser.size() < maxAllowed){
                recurringSearchAdapter.setSelectUserAllowed(true);
            }else{
                recurringSearchAdapter.setSelectUserAllowed(false);
            }

        }
    }

    /**
     * Posts the reservation to events/<mParam1>/reservation. guest_ids lists the ids of the
     * current rows, skipping id 0 and the current user, and spots maps each ticket type to its
     * count, for example guest_ids 5 and 7 with spots Adult 3. It reads unFollowingUsers, so it
     * must run after the confirmation rows are built.
     */
    private void reserve() {

        // The host must be MainActivity or DetailActivity; any other activity makes this cast
        // throw ClassCastException before the request is built.
        final FragmentActivity activity = getActivity() instanceof MainActivity ? (MainActivity) getActivity() : (DetailActivity) getActivity();
        showLoader(true);
        ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
        try {
            JsonObject object = new JsonObject();
            JsonArray follows = new JsonArray();
            for (int i = 0; i < unFollowingUsers.size(); i++) {
                final FollowingUser followingUsersModel = unFollowingUsers.get(i);
                if (followingUsersModel.getId() != 0) {
                    if (followingUsersModel.getId() != preferences.getUserId()) {
                        follows.add(followingUsersModel.getId());
                    }
                }
            }
            object.add("guest_ids", follows);
            JsonObject spots = new JsonObject();
            for (int i = 0; i < event.getTicket_settings().size(); i++) {
                spots.addProperty(event.getTicket_settings().get(i).getType(), event.getTicket_settings().get(i).getCount());
            }
            object.add("spots", spots);
            Call<SingleEventResponse> call = apiInterface.reserveEvent("events/" + mParam1 + "/reservation", object);
            // On success the server's event replaces the local one before showConfirmationMessage
            // reads its relationship; a null events field leaves the screen as it is.
            call.enqueue(new ApiCallback<SingleEventResponse>(activity) {
                @Override
                public void onSuccess(SingleEventResponse response) {
                    if (response.events != null) {
                        event = response.events;
                        showConfirmationMessage();
                    }
                }

                @Override
                public void onFailure(Call<SingleEventResponse> call, Throwable throwable) {
                    // After the base failure handling, walks the back stack once per entry,
                    // popping to the root when the looked-up fragment is a ChatFragment and
                    // otherwise popping a single fragment.
                    super.onFailure(call, throwable);

                    for (int i = 0; i < RecurringSearchFragment.this.getActivity().getSupportFragmentManager().getBackStackEntryCount(); i++) {
                        if (RecurringSearchFragment.this.getActivity().getSupportFragmentManager().findFragmentById(RecurringSearchFragment.this.getActivity().getSupportFragmentManager().getBackStackEntryAt(i).getId()) instanceof ChatFragment) {
                            RecurringSearchFragment.this.popToRootFragment();
                        } else {
                            RecurringSearchFragment.this.popFragment();
                        }


                    }

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only when the updated event carries a relationship: shows the confirmation toast, then
     * runs the same back-stack walk as the failure path in reserve.
     */
    private void showConfirmationMessage() {

        if (event.relationship != null) {
            String reservationText = "Your reservation and any applicable fees have been confirmed. Please see the Home feed for details on " +
                    "your reservation.";
            Toaster.showToast(getContext(), reservationText, 500, 5000);

            for (int i = 0; i < getActivity().getSupportFragmentManager().getBackStackEntryCount(); i++) {
                if (getActivity().getSupportFragmentManager().findFragmentById(getActivity().getSupportFragmentManager().getBackStackEntryAt(i).getId()) instanceof ChatFragment) {
                    popToRootFragment();
                } else {
                    popFragment();
                }

            }


        }
    }

    /**
     * Replaces the list with server results for a query. The header stays disabled until the
     * request ends, whether by success, a caught exception or failure, so no confirmation rows are
     * built from a half-filled list.
     */
    private void searchUser(final CharSequence charSequence) {
        final FragmentActivity activity = getActivity() instanceof MainActivity ? (MainActivity) getActivity() : (DetailActivity) getActivity();
        try {
            CommonUtils.hideSoftInput(getView());
        } catch (Exception e) {
            e.printStackTrace();
        }
        ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
        if (unFollowingUsers.size() > 0) {
            unFollowingUsers.clear();
        }
        textHeader.setEnabled(false);
        Call<FollowingUsersResponse> call;
        // A query equal to event.category, ignoring case, fetches all family members. Otherwise
        // the occurrence or event search endpoint is chosen by whether the event has occurrences,
        // and both get mParam1.
        if (event.category != null && event.category.equalsIgnoreCase(String.valueOf(charSequence))) {
            call = apiInterface.getAllFamilyMember();
        } else if (event.getOccurrences() != null)
            call = apiInterface.getSearchUsers(charSequence.toString(), mParam1);
        else
            call = apiInterface.getSearchUsersevents(charSequence.toString(), mParam1);
        call.enqueue(new ApiCallback<FollowingUsersResponse>(activity) {
            @Override
            public void onSuccess(FollowingUsersResponse response) {
                try {
                    // A null users field throws inside the try, and the catch only re-enables the
                    // header.
                    unFollowingUsers.addAll(response.users);
                    // Users already in selectedUser are filtered out by id so they are not offered
                    // twice. Example: selected ids 5 and 7 with results 5, 6, 7, 8 leave 6 and 8
                    // shown.
                    if (selectedUser.isEmpty()) {
                        recurringSearchAdapter.notifyDataSetChanged();
                    } else {
                        ArrayList<FollowingUser> followingUsersModels = new ArrayList<>();
                        followingUsersModels.addAll(unFollowingUsers);
                        unFollowingUsers.clear();
                        ArrayList<Integer> integers = new ArrayList<>();
                        for (int i = 0; i < selectedUser.size(); i++) {
                            FollowingUser u = selectedUser.get(i);
                            integers.add(u.getId());
                        }
                        for (int i = 0; i < followingUsersModels.size(); i++) {
                            FollowingUser u = followingUsersModels.get(i);
                            if (!integers.contains(u.getId())) {
                                unFollowingUsers.add(u);
                            }
                        }
                        recurringSearchAdapter.notifyDataSetChanged();
                    }
                    textHeader.setEnabled(true);
                } catch (Exception e) {
                    textHeader.setEnabled(true);
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<FollowingUsersResponse> call, Throwable t) {
                textHeader.setEnabled(true);
            }
        });
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses the soft keyboard when the fragment is destroyed, in case the search field
        // left it open.
        CommonUtils.dismissKeyboard(getActivity());
    }

    /**
     * Adapter callback for a row's edit button: clears the search text and, during selection,
     * calls changeCount in its non-image mode, which removes one guest if any remain.
     */
    @Override
    public void onBtnEditClicked(FollowingUser following, boolean remove) {
        try {
            searchEditText.setText("");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (isSelectUserView) {
            changeCount(false, false);
        }
    }

    /**
     * Builds one counter row per ticket setting in frame_container, default tickets first and then
     * the rest. Each button writes its count back with setCount, so the setting holds the number
     * shown on its row. totalCount starts as the adapter's total plus every ticket count. Plus
     * buttons stop at maxAllowed, using maxSpots when maxAllowed is still 0.
     */
    private void add_Tickets(final List<TicketSetting> ticket_settings, final int maxSpots) {
        totalCount = recurringSearchAdapter.getTotalCount();
        for (int a = 0; a < ticket_settings.size(); a++) {
            totalCount += ticket_settings.get(a).getCount();
            if (ticket_settings.get(a).isIs_default()) {
                final View v = LayoutInflater.from(getContext()).inflate(R.layout.layout_ticket_list, null, false);
                TextViewBold name = (TextViewBold) v.findViewById(R.id.ticketTitle);
                final TextViewRegular textViewRegular = (TextViewRegular) v.findViewById(R.id.txtCount);
                ImageView imgPlus = (ImageView) v.findViewById(R.id.imgPlus);
                ImageView imgMinus = (ImageView) v.findViewById(R.id.imgMinus);
                name.setText(ticket_settings.get(a).getType());
                // A default ticket row starts one above its stored count, and that value is saved
                // back into the setting: a stored 0 shows and saves 1.
                textViewRegular.setText(ticket_settings.get(a).getCount() + 1 + "");
                int count = Integer.parseInt(textViewRegular.getText().toString());
                ticket_settings.get(a).setCount(count);
                final int finalA = a;
                imgPlus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each plus press re-reads totalCount from the adapter, so the cap is
                        // checked against the adapter's total rather than the sum built above.
                        // Example: adapter total 4 and maxAllowed 4 show the max-reached toast and
                        // keep the count.
                        totalCount = recurringSearchAdapter.getTotalCount();
                        int counttemp = Integer.parseInt(textViewRegular.getText().toString());
                        if (maxAllowed == 0 && maxSpots != 0)
                            maxAllowed = maxSpots;
                        if (totalCount < maxAllowed) {
                            counttemp++;
                            totalCount++;
                        } else {
                            Toast.makeText(getActivity(), R.string.str_max_res_reached, Toast.LENGTH_SHORT).show();
                        }
                        ticket_settings.get(finalA).setCount(counttemp);
                        textViewRegular.setText(counttemp + "");
                    }
                });
                imgMinus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        totalCount = recurringSearchAdapter.getTotalCount();
                        int counttemp = Integer.parseInt(textViewRegular.getText().toString());
                        // Default ticket rows never drop below 1.
                        if (counttemp > 1) {
                            counttemp--;
                            totalCount--;
                        }
                        ticket_settings.get(finalA).setCount(counttemp);
                        textViewRegular.setText(counttemp + "");
                    }
                });
                // Rows are appended in build order, so default tickets sit above the others in the
                // container.
                frame_container.addView(v);
            }
        }

        for (int a = 0; a < ticket_settings.size(); a++) {
            if (!ticket_settings.get(a).isIs_default()) {
                final View v = LayoutInflater.from(getContext()).inflate(R.layout.layout_ticket_list, null, false);
                TextViewBold name = (TextViewBold) v.findViewById(R.id.ticketTitle);
                final TextViewRegular textViewRegular = (TextViewRegular) v.findViewById(R.id.txtCount);
                ImageView imgPlus = (ImageView) v.findViewById(R.id.imgPlus);
                ImageView imgMinus = (ImageView) v.findViewById(R.id.imgMinus);
                name.setText(ticket_settings.get(a).getType());
                // Non-default rows show their stored count unchanged, so they can start at 0.
                textViewRegular.setText(ticket_settings.get(a).getCount() + "");
                final int finalA = a;
                imgPlus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        totalCount = recurringSearchAdapter.getTotalCount();
                        int counttemp = Integer.parseInt(textViewRegular.getText().toString());
                        if (maxAllowed == 0 && maxSpots != 0)
                            maxAllowed = maxSpots;
                        if (totalCount < maxAllowed) {
                            counttemp++;
                            totalCount++;
                        } else {
                            Toast.makeText(getActivity(), R.string.str_max_res_reached, Toast.LENGTH_SHORT).show();
                        }
                        ticket_settings.get(finalA).setCount(counttemp);
                        textViewRegular.setText(counttemp + "");
                    }
                });
                imgMinus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int counttemp = Integer.parseInt(textViewRegular.getText().toString());
                        // Non-default ticket counts can go down to 0, and the setting is updated
                        // either way.
                        if (counttemp > 0) {
                            counttemp--;
                            totalCount--;
                        }
                        ticket_settings.get(finalA).setCount(counttemp);
                        textViewRegular.setText(counttemp + "");
                    }
                });
                frame_container.addView(v);
            }
        }
    }

}
