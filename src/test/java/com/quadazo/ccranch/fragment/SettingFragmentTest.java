/*
 * Robolectric tests drive the main activity against a local stub backend. Each test signs a user
 * in, waits for the feed to load and opens the settings screen from its button. It then clicks
 * views and checks toasts, dialogs, started intents and the user record read back from the server.
 * The gallery, card list and card entry screens are opened for result, so each is built by hand
 * from the captured intent, and its result code and intent are fed back with receiveResult. The
 * polling helpers until and waitFor let background calls finish before each assertion.
 */
package com.quadazo.ccranch.fragment;

import static com.quadazo.ccranch.Backend.dialogText;
import static com.quadazo.ccranch.Backend.texts;
import static com.quadazo.ccranch.Backend.waitFor;
import static com.quadazo.ccranch.utils.SmartButtonEventHandlerTest.fullScreen;
import static com.quadazo.ccranch.utils.SmartButtonEventHandlerTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.format.DateFormat;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.quadazo.ccranch.Backend;
import com.quadazo.ccranch.BuildConfig;
import com.quadazo.ccranch.R;
import com.quadazo.ccranch.activity.MainActivity;
import com.quadazo.ccranch.activity.PaymentSelectionActivity;
import com.quadazo.ccranch.app.UserPreferences;
import com.quadazo.ccranch.aws.AWSManager;
import com.quadazo.ccranch.model.CardModel;
import com.quadazo.ccranch.model.OUser;
import com.quadazo.ccranch.rest.ApiClient;
import com.quadazo.ccranch.rest.ApiInterface;
import com.quadazo.ccranch.utils.Constants;
import com.quadazo.ccranch.utils.User;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;

import sqip.CardEntry;
import sqip.CardEntryActivity;
import stubserver.BackendServer;

/** Settings from the feed's button: name, privacy, photo, payment method, help and version; the cards screen it opens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class SettingFragmentTest {

    /**
     * Stub backend, started by the first settingsOf call in a test and reused by later calls in
     * that test, such as the second sign-in in the cards test.
     */
    private BackendServer server;
    /**
     * Controller of the most recently built main activity, kept so a test can recreate that
     * activity.
     */
    private ActivityController<MainActivity> activity;

    /**
     * Runs after every test: stops the server and clears the S3 URL property, so the next test's
     * settingsOf sets both up again.
     */
    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("ccranch.s3.url");
    }

    /** The user's feed, once it has loaded the user, and the settings opened from its button. */
    private MainActivity settingsOf(String email) throws IOException {
        // JUnit makes a new instance for each test, so this field is null on a test's first call
        // and the server starts once per test.
        if (server == null) {
            server = Backend.start(data -> { });
            // As a start with -Dccranch.s3.url does: the application's S3 client made for this server.
            System.setProperty("ccranch.s3.url", server.s3Url());
            // The property must be set before this constructor runs, so the S3 client is built for
            // this server's URL.
            new AWSManager(RuntimeEnvironment.getApplication());
        }
        Backend.signIn(email, "ranch123");
        // Clearing the first-run flag makes MainActivity show the feed; with the flag still set it
        // would redirect to the introduction, as IntroductionActivityTest checks.
        UserPreferences.getInstance().setFirstTime(false);
        Constants.user = User.NORMAL;
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = activity.get();
        // The feed's "Reserve the Pool" text appearing shows that the user has loaded, so the
        // settings button can now be pressed.
        until(main, () -> texts(main.getWindow().getDecorView()).contains("Reserve the Pool"));
        main.findViewById(R.id.setting_page).performClick();
        until(main, () -> fullScreen(main) instanceof SettingFragment);
        return main;
    }

    /**
     * Reads the user record straight from the server by id, bypassing the UI, so assertions see
     * what was actually saved.
     */
    private static OUser atServer(String id) throws IOException {
        return ApiClient.getClient().create(ApiInterface.class).getUserDetail(id).execute().body().users;
    }

    /**
     * The name field saves on the IME Done action, not on text change, so both steps are needed
     * before the server is checked.
     */
    private static void done(EditText field, String text) {
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor(() -> true);
    }

    /** The account banner, shown with the user's mobile ID information: red for a suspended account, green otherwise. */
    public static void assertBanner(View screen, int background, String text) {
        View banner = screen.findViewById(R.id.llSuspendedAccount);
        assertTrue(banner.isShown());
        // Drawables are compared through their constant state because each getDrawable call
        // returns a new instance.
        assertEquals(banner.getContext().getDrawable(background).getConstantState(), banner.getBackground().getConstantState());
        // texts ends each text with a newline, so a single line of text "X" reads "X\n".
        assertEquals(text + "\n", texts(banner));
    }

    @Test
    public void samsSuspendedAccountShowsTheRedBannerAndRitasTheGreen() throws Exception {
        // Two sign-ins share one server: the suspended account gets the red banner with the full
        // message, and the other account gets green with only its ID.
        assertBanner(fullScreen(settingsOf("suspended@ccranch.test")).getView(), R.drawable.bg_corner_radius_one_side_dark_red,
                "Account suspended: mobile ID MID-10004 is off until you contact the office.");
        assertBanner(fullScreen(settingsOf("resident@ccranch.test")).getView(), R.drawable.bg_corner_radius_one_side_green, "MID-10001");
    }

    @Test
    public void benRenamesHimselfSharesHisPhoneAndUploadsAPhoto() throws Exception {
        MainActivity main = settingsOf("resident2@ccranch.test");
        View settings = fullScreen(main).getView();
        // Tapping the name turns it into an editable first-name field.
        settings.findViewById(R.id.txt_name).performClick();
        EditText first = settings.findViewById(R.id.fragment_setting_tv_title);
        assertTrue(first.isShown());
        // The single letter "B" is rejected with a toast, and the server still holds "Ben".
        done(first, "B");
        assertEquals("Please input your first name and last name.", ShadowToast.getTextOfLatestToast());
        assertEquals("Ben", atServer("2").firstName);
        // The surrounding spaces are trimmed, so " Benjamin " is saved as "Benjamin".
        done(first, " Benjamin ");
        until(main, () -> "Profile Updated".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Benjamin", atServer("2").firstName);

        // Phone shown to neighbours once the switch is on; the screen reads it back when opened again.
        assertNull(atServer("2").phone);
        // Turning the privacy switch on publishes the phone number; the server's phone goes from
        // null to the user's number.
        settings.findViewById(R.id.fragment_setting_cb_phone_privacy).performClick();
        waitFor(() -> UserPreferences.getInstance().isPhonePrivacy());
        assertEquals("970-555-0102", atServer("2").phone);
        main.onBackPressed();
        main.findViewById(R.id.setting_page).performClick();
        // Waiting for a different view instance makes sure the check reads the reopened screen,
        // not the old one still attached.
        until(main, () -> fullScreen(main) instanceof SettingFragment && fullScreen(main).getView() != settings);
        assertTrue(((CompoundButton) fullScreen(main).getView().findViewById(R.id.fragment_setting_cb_phone_privacy)).isChecked());

        // A photo from the gallery goes to S3 and becomes his picture.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // With both permissions already granted, the tap shows the chooser dialog instead of a
        // permission request. Item 1 is the gallery, since it starts an ACTION_GET_CONTENT intent.
        fullScreen(main).getView().findViewById(R.id.lay_image_upload).performClick();
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(chooser.getListView()).performItemClick(1);
        ShadowActivity.IntentForResult gallery = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        // Writes a real 40×30 PNG into the cache directory to act as the picked image.
        File photo = new File(main.getCacheDir(), "ben.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Delivers the gallery result with the file's URI, as if the user had picked it.
        shadowOf(main).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // Polls until the server has a picture URL that answers HTTP 200. An IOException is
        // rethrown as AssertionError because the lambda cannot throw checked exceptions.
        until(main, () -> {
            try {
                String picture = atServer("2").picture;
                return picture != null && ((HttpURLConnection) new URL(picture).openConnection()).getResponseCode() == 200;
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
        // The picture lives under the configured S3 URL; the URL itself is the failure message.
        assertTrue(atServer("2").picture, atServer("2").picture.startsWith(System.getProperty("ccranch.s3.url")));

        // Two uploads at once: each is reported at its own object, readable when reported.
        List<String> urls = new ArrayList<>();
        // Two uploads of the same file for user 2 run concurrently, and each callback records the
        // URL it was reported at.
        AWSManager.getInstance().uploadImage(2, photo.getPath(), (uploaded, url) -> urls.add(url));
        AWSManager.getInstance().uploadImage(2, photo.getPath(), (uploaded, url) -> urls.add(url));
        until(main, () -> urls.size() == 2);
        // Distinct URLs show the two uploads did not write to the same object.
        assertNotEquals(urls.get(0), urls.get(1));
        for (String url : urls) {
            assertEquals(url, 200, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());
        }
    }

    @Test
    public void ritaIsRefusedANewPhotoAndChoosesHerCardHelpAndVersion() throws Exception {
        MainActivity main = settingsOf("resident@ccranch.test");
        View settings = fullScreen(main).getView();
        // For this account the photo tap shows a refusal toast and starts no activity at all.
        settings.findViewById(R.id.lay_image_upload).performClick();
        assertEquals("Your profile picture cannot be changed on this account.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        TextView version = settings.findViewById(R.id.fragment_setting_tv_payment_version_code_withdate);
        // Expected text is the fixed prefix plus the build time formatted as abbreviated month,
        // two-digit day and four-digit year.
        assertEquals("Version 47 - " + DateFormat.format("MMM dd, yyyy", BuildConfig.BUILD_TIME), version.getText().toString());
        settings.findViewById(R.id.fragment_setting_btn_need_help).performClick();
        // The help button starts a chooser; the mail intent it wraps is read from EXTRA_INTENT.
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("help@support.example", mail.getData().getSchemeSpecificPart());

        // Making the mastercard primary shows it as the payment method.
        assertFalse(((CompoundButton) settings.findViewById(R.id.fragment_setting_cb_add_payment)).isChecked());
        // The payment checkbox starts unchecked, and the payment row opens the card list for
        // result.
        settings.findViewById(R.id.fragment_setting_ll_payment).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        PaymentSelectionActivity cards = Robolectric.buildActivity(PaymentSelectionActivity.class, opened.intent).setup().get();
        RecyclerView list = cards.findViewById(R.id.payment_methods_recycler);
        // Waits for both cards to load, Visa first and MasterCard second.
        until(cards, () -> texts(list).equals("Visa ending in 1111\nMasterCard ending in 4444\n"));
        // Tapping the second row picks the MasterCard, and the card list finishes with it as its
        // result.
        list.getChildAt(1).performClick();
        until(cards, cards::isFinishing);
        // Hands the card list's result back to the main activity, which updates the payment row.
        shadowOf(main).receiveResult(opened.intent, shadowOf(cards).getResultCode(), shadowOf(cards).getResultIntent());
        waitFor(() -> true);
        // The detail shows the lowercase brand and last four digits, and the checkbox is now
        // checked.
        assertEquals("mastercard 4444", texts(settings.findViewById(R.id.fragment_setting_tv_payment_detail)).trim());
        assertTrue(((CompoundButton) settings.findViewById(R.id.fragment_setting_cb_add_payment)).isChecked());
    }

    /** The card entry stand-in, with the next result set (null: canceled), handing its result back. */
    private static void enterCard(PaymentSelectionActivity cards, String nonce) {
        // Clicking the add container starts card entry for result. Building that activity with
        // setup produces its preset result, which is then handed back to the card list.
        CardEntry.setNextResultForTest(nonce);
        cards.findViewById(R.id.payment_methods_add_payment_container).performClick();
        ShadowActivity.IntentForResult entry = shadowOf(cards).getNextStartedActivityForResult();
        CardEntryActivity screen = Robolectric.buildActivity(CardEntryActivity.class, entry.intent).setup().get();
        shadowOf(cards).receiveResult(entry.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        waitFor(() -> true);
    }

    @Test
    public void ritasCardsAreAddedDeletedAndBenHasNone() throws Exception {
        MainActivity main = settingsOf("resident@ccranch.test");
        fullScreen(main).getView().findViewById(R.id.fragment_setting_ll_payment).performClick();
        PaymentSelectionActivity cards = Robolectric.buildActivity(PaymentSelectionActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView list = cards.findViewById(R.id.payment_methods_recycler);
        // Two rows: the primary Visa at position 0 and the MasterCard at position 1.
        until(cards, () -> list.getChildCount() == 2);
        // The primary visa has the check mark; its row bound again to the mastercard has none.
        RecyclerView.ViewHolder visa = list.findViewHolderForAdapterPosition(0);
        assertTrue(visa.itemView.findViewById(R.id.iv_check_icon).isShown());
        assertFalse(list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.iv_check_icon).isShown());
        // Rebinding the Visa's holder to position 1 must hide the check, so binding resets it
        // rather than leaving it visible; binding back to 0 restores the row.
        list.getAdapter().bindViewHolder(visa, 1);
        assertFalse(visa.itemView.findViewById(R.id.iv_check_icon).isShown());
        list.getAdapter().bindViewHolder(visa, 0);

        // A declined nonce shows an error dialog, which is dismissed with its positive button.
        enterCard(cards, "cnon:card-nonce-declined");
        until(cards, () -> dialogText().contains("The card was declined."));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A canceled entry leaves the card list open.
        enterCard(cards, null);
        assertFalse(cards.isFinishing());
        // Long press, then OK in the dialog, deletes the mastercard.
        list.getChildAt(1).performLongClick();
        // The long press opens a confirmation dialog, and its OK button deletes the card.
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();
        until(cards, () -> texts(list).equals("Visa ending in 1111\n"));
        // An accepted nonce adds a card and finishes the list with that card as the "data" extra.
        enterCard(cards, "cnon:card-nonce-ok");
        until(cards, cards::isFinishing);
        assertEquals("5858", ((CardModel.cards) shadowOf(cards).getResultIntent().getSerializableExtra("data")).getLast_4());
        // The server now lists two cards: the Visa plus the new one, since the MasterCard was
        // deleted.
        assertEquals(2, ApiClient.getClient().create(ApiInterface.class).getSquareCardList().execute().body().getCards().size());

        // The second user signs in on the same server during the same test.
        MainActivity ben = settingsOf("resident2@ccranch.test");
        fullScreen(ben).getView().findViewById(R.id.fragment_setting_ll_payment).performClick();
        PaymentSelectionActivity none = Robolectric.buildActivity(PaymentSelectionActivity.class, shadowOf(ben).getNextStartedActivity()).setup().get();
        // Waiting until OkHttp has no running calls makes sure the card request has returned
        // before the adapter is checked.
        waitFor(() -> ((OkHttpClient) ApiClient.getClient().callFactory()).dispatcher().runningCallsCount() == 0);
        // With no cards, the list never gets an adapter.
        assertNull(((RecyclerView) none.findViewById(R.id.payment_methods_recycler)).getAdapter());
    }

    /** Ben's photo asks for storage and camera: a cancelled prompt, then the camera refused, only tell him so. */
    @Test
    public void photoPromptCancelledOrCameraRefusedTellsSoOnce() throws Exception {
        // Without granted permissions, the photo tap requests them under request code 789.
        MainActivity main = settingsOf("resident2@ccranch.test");
        fullScreen(main).getView().findViewById(R.id.lay_image_upload).performClick();
        assertEquals(789, shadowOf(main).getLastRequestedPermission().requestCode);
        // Empty arrays are the result of a cancelled prompt, and they produce the gallery toast.
        main.onRequestPermissionsResult(789, new String[0], new int[0]);
        until(main, () -> "You are not able to pick photo from gallery".equals(ShadowToast.getTextOfLatestToast()));

        fullScreen(main).getView().findViewById(R.id.lay_image_upload).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Storage is granted and camera denied. The unchanged last request shows that this result
        // asks for nothing again.
        main.onRequestPermissionsResult(789, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertSame(asked, shadowOf(main).getLastRequestedPermission());
    }

    /** The settings recreated while the gallery is open: the photo picked still becomes Ben's picture. */
    @Test
    public void photoPickedAcrossARecreatedScreenIsUploaded() throws Exception {
        MainActivity main = settingsOf("resident2@ccranch.test");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        fullScreen(main).getView().findViewById(R.id.lay_image_upload).performClick();
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        ShadowActivity.IntentForResult gallery = shadowOf(main).getNextStartedActivityForResult();
        File photo = new File(main.getCacheDir(), "ben.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // recreate destroys and rebuilds the activity and its fragments while the gallery is still
        // open.
        MainActivity recreated = activity.recreate().get();
        // The gallery result goes to the new instance, and the picked photo must still reach the
        // server.
        shadowOf(recreated).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        until(recreated, () -> {
            try {
                return atServer("2").picture != null;
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
    }
}
