/*
 * Tests the request chat (ChatFragment) in Robolectric against a stub backend, starting from the
 * feed's smart buttons. feedOf starts the server with optional seed edits, signs a resident in,
 * opens MainActivity and waits for the buttons. Some buttons start a DetailActivity, which
 * chatOpenedBy builds from the recorded intent; others open the chat inside MainActivity. Both
 * hosts show the chat, the request list and their back arrows in the full-screen container that
 * screen returns. atServer and openRequests read the stub server back through ApiClient, so tests
 * check what the chat really sent or changed.
 */
package com.quadazo.ccranch.fragment;

import static com.quadazo.ccranch.Backend.texts;
import static com.quadazo.ccranch.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quadazo.ccranch.Backend;
import com.quadazo.ccranch.R;
import com.quadazo.ccranch.activity.DetailActivity;
import com.quadazo.ccranch.activity.MainActivity;
import com.quadazo.ccranch.adapter.ChatAdapter;
import com.quadazo.ccranch.app.UserPreferences;
import com.quadazo.ccranch.model.ChatModel;
import com.quadazo.ccranch.model.UserRequestModel;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import stubserver.BackendServer;

/** A request's chat, started from the feed's smart buttons as the user starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class ChatFragmentTest {

    private BackendServer server;

    @After
    public void stopServer() {
        // Each test starts its own server in feedOf, and this stops it after every test.
        server.stop();
    }

    private MainActivity feedOf(String email) throws IOException {
        return feedOf(email, data -> { });
    }

    /**
     * change edits the seed data before it is served; the one-argument form passes a no-op.
     */
    private MainActivity feedOf(String email, Consumer<JsonObject> change) throws IOException {
        server = Backend.start(change);
        Backend.signIn(email, "ranch123");
        UserPreferences.getInstance().setFirstTime(false);
        Constants.user = User.NORMAL;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView buttons = main.findViewById(R.id.recyclerSmartbutton);
        // The smart-button list fills asynchronously, and tapRow needs its rows counted before it
        // can find a title.
        waitFor(() -> buttons.getAdapter().getItemCount() > 0);
        return main;
    }

    /** Taps the row of the list whose title is that text, scrolling to it. */
    static void tapRow(RecyclerView list, String title) {
        // Scrolling to each position lays its row out, since findViewHolderForAdapterPosition
        // returns null for rows that are not laid out. Rows without a txtTitle view are skipped.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            waitFor(() -> true);
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            TextView text = row == null ? null : row.itemView.findViewById(R.id.txtTitle);
            // contentEquals compares the title with the row's CharSequence without converting it.
            if (text != null && title.contentEquals(text.getText())) {
                text.performClick();
                waitFor(() -> true);
                return;
            }
        }
        // Failing here names the missing title instead of ending with a null access later.
        throw new AssertionError("no row " + title);
    }

    /** The DetailActivity the tap on the feed's button opens, with its chat. */
    private static DetailActivity chatOpenedBy(MainActivity main, String button) {
        tapRow(main.findViewById(R.id.recyclerSmartbutton), button);
        // Robolectric records started activities instead of launching them, so the test waits for
        // the intent, then takes it off the queue and builds the activity itself.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), chat.getComponent().getClassName());
        return Robolectric.buildActivity(DetailActivity.class, chat).setup().get();
    }

    private static Fragment screen(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.activity_fragment_full_container);
    }

    /**
     * IOException is wrapped as unchecked, so this can be called inside waitFor lambdas and
     * streams, as the polling checks do.
     */
    private static ChatModel.UserRequest atServer(String id) {
        try {
            return ApiClient.getClient().create(ApiInterface.class).getUserRequests(id).execute().body().getUserRequest();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static List<String> openRequests() throws IOException {
        List<String> titles = new ArrayList<>();
        // Lists the titles of the buttons behind the user's open requests, which shows whether a
        // cancelled request is gone.
        for (UserRequestModel.UserRequest request : ApiClient.getClient().create(ApiInterface.class).getUserRequests().execute().body().getUserRequest()) {
            titles.add(request.getUserButton().getTitle());
        }
        return titles;
    }

    private static void send(ChatFragment chat, String text) {
        ((EditText) chat.getView().findViewById(R.id.edtChatText)).setText(text);
        chat.getView().findViewById(R.id.imgSend).performClick();
    }

    @Test
    public void messagesAPhotoAndCancellingAMaintenanceRequest() throws IOException {
        DetailActivity detail = chatOpenedBy(feedOf("resident2@ccranch.test"), "Maintenance Request");
        ChatFragment chat = (ChatFragment) screen(detail);
        waitFor(() -> texts(chat.getView()).contains("Send a photo"));
        // The request id the chat works on, used to read its messages back from the server.
        String id = chat.id;
        assertEquals("Maintenance Request", ((TextView) chat.getView().findViewById(R.id.chat_tool_name)).getText().toString());

        send(chat, "The gate by lot 12 squeaks.");
        waitFor(() -> texts(chat.getView()).contains("The gate by lot 12 squeaks."));
        send(chat, "  Loudest at night.  ");
        // The padded text must show trimmed.
        waitFor(() -> texts(chat.getView()).contains("Loudest at night.\n"));
        // Counts the messages before sending whitespace only, which must add none and leave the
        // field as typed.
        int messages = atServer(id).getMessages().size();
        send(chat, "   ");
        waitFor(() -> true);
        assertEquals(messages, atServer(id).getMessages().size());
        assertEquals("   ", ((EditText) chat.getView().findViewById(R.id.edtChatText)).getText().toString());

        tapRow(chat.getView().findViewById(R.id.recycler_view), "Send a photo");
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(chooser.getWindow().getDecorView()).contains(detail.getString(R.string.image_picker_gallery)));
        // Clicks the chooser's second item, after checking that the gallery choice is listed, and
        // takes the intent it started for a result.
        shadowOf(chooser.getListView()).performItemClick(1);
        Intent gallery = shadowOf(detail).getNextStartedActivityForResult().intent;
        File photo = new File(detail.getCacheDir(), "gate.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // Writes a small 40 by 30 PNG into the cache, so the result URI below points at a real
            // image file.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Feeds the picked file back as the gallery's result, which must upload it as exactly one
        // new message.
        shadowOf(detail).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        waitFor(() -> atServer(id).getMessages().size() == messages + 1);
        // The newest message is first in the server's list, so index 0 is the upload, whose
        // preview URL points at the local stub server.
        ChatModel.Message upload = atServer(id).getMessages().get(0);
        assertTrue(upload.getUpload().getPreviewurl().startsWith("http://127.0.0.1:"));
        RecyclerView rows = chat.getView().findViewById(R.id.recycler_view);
        // Polls until some chat row shows its upload image view, meaning the photo row has been
        // drawn.
        waitFor(() -> {
            for (int i = 0; i < rows.getChildCount(); i++) {
                if (rows.getChildAt(i).findViewById(R.id.imgUpload) != null && rows.getChildAt(i).findViewById(R.id.imgUpload).isShown()) {
                    return true;
                }
            }
            return false;
        });

        tapRow(chat.getView().findViewById(R.id.recycler_view), "Cancel this request");
        waitFor(() -> texts(chat.getView()).contains("Request cancelled"));
        // After cancelling, the request's title must be gone from the open requests on the server.
        assertFalse(openRequests().contains("Maintenance Request"));
    }

    @Test
    public void sharesMyLocationOnlyWhenAllowedAndWithAFix() throws IOException {
        DetailActivity detail = chatOpenedBy(feedOf("resident2@ccranch.test"), "Maintenance Request");
        ChatFragment chat = (ChatFragment) screen(detail);
        waitFor(() -> texts(chat.getView()).contains("Share my location"));
        RecyclerView rows = chat.getView().findViewById(R.id.recycler_view);
        int messages = atServer(chat.id).getMessages().size();

        tapRow(rows, "Share my location");
        // Without permission, the first tap asks for coarse location and sends nothing.
        assertTrue(Arrays.asList(shadowOf(detail).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.ACCESS_COARSE_LOCATION));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // With permission but no location fix yet, the second tap still adds no message.
        tapRow(rows, "Share my location");
        assertEquals(messages, atServer(chat.id).getMessages().size());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // The fix is stamped with the current elapsed time and then handed to the shadow
        // LocationManager as its latest location.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        fix.setLatitude(39.6405);
        fix.setLongitude(-104.9592);
        shadowOf(detail.getSystemService(LocationManager.class)).simulateLocation(fix);
        tapRow(rows, "Share my location");
        waitFor(() -> texts(chat.getView()).contains("Location shared"));
        assertEquals(messages + 1, atServer(chat.id).getMessages().size());
        // Finds the first message carrying coordinates and checks they match the fix within 1e-9.
        ChatModel.Coords shared = atServer(chat.id).getMessages().stream().filter(m -> m.getCoords() != null).findFirst().get().getCoords();
        assertEquals(39.6405, shared.getLat(), 1e-9);
        assertEquals(-104.9592, shared.getLng(), 1e-9);
        // Leaving the chat unregisters its photo receiver, which LocalBroadcastManager keeps across tests.
        chat.getView().findViewById(R.id.ivBackFromDetails).performClick();
        waitFor(() -> screen(detail) instanceof UserRequestListFragment);
    }

    @Test
    public void formAnswerUndoAndTheRequestListFromTheBackArrow() throws IOException {
        MainActivity main = feedOf("resident2@ccranch.test");
        // This button opens the chat inside MainActivity, not a DetailActivity, so screen(main) is
        // polled.
        tapRow(main.findViewById(R.id.recyclerSmartbutton), "Architectural Review");
        waitFor(() -> screen(main) instanceof ChatFragment && texts(screen(main).getView()).contains("Fence or gate"));
        ChatFragment chat = (ChatFragment) screen(main);

        tapRow(chat.getView().findViewById(R.id.recycler_view), "Fence or gate");
        waitFor(() -> texts(chat.getView()).contains("Please download the fence guidelines and attach a sketch."));
        tapRow(chat.getView().findViewById(R.id.recycler_view), "Undo my last answer");
        waitFor(() -> !texts(chat.getView()).contains("attach a sketch"));
        // After the undo, the server holds 5 messages for the request.
        assertEquals(5, atServer(chat.id).getMessages().size());

        chat.getView().findViewById(R.id.ivBackFromDetails).performClick();
        waitFor(() -> screen(main) instanceof UserRequestListFragment && texts(screen(main).getView()).contains("Architectural Review"));
        tapRow(screen(main).getView().findViewById(R.id.recycler_view), "Architectural Review");
        waitFor(() -> screen(main) instanceof ChatFragment && texts(screen(main).getView()).contains("What kind of change are you planning?"));
        // Reopening the request from the list must show the same request id, not start a new one.
        assertEquals(chat.id, ((ChatFragment) screen(main)).id);

        // The first back arrow goes from chat to the request list, the second closes the list and
        // leaves no full-screen fragment.
        screen(main).getView().findViewById(R.id.ivBackFromDetails).performClick();
        waitFor(() -> screen(main) instanceof UserRequestListFragment);
        screen(main).getView().findViewById(R.id.ivBackFromDetails).performClick();
        waitFor(() -> screen(main) == null);
    }

    @Test
    public void ritaPaysTheRepairFeeThenReopensAnotherRequestAndDownloadsItsFile() throws IOException {
        DetailActivity detail = chatOpenedBy(feedOf("resident@ccranch.test"), "Maintenance Request");
        // Opening Rita's request shows a payment dialog with her card and the $45.00 fee before
        // the chat is used.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("visa 1111"));
        String payment = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(payment, payment.contains("$45.00") && payment.contains("Pay"));
        ShadowDialog.getLatestDialog().findViewById(R.id.fragment_payment_btn_reserve).performClick();
        // Request 701 on the server must now hold a payment message marked paid.
        waitFor(() -> atServer("701").getMessages().stream().anyMatch(m -> m.getpaymentAmount() != null && m.getPaidStatus()));
        ChatFragment chat = (ChatFragment) screen(detail);
        waitFor(() -> texts(chat.getView()).contains("Thanks, a technician is scheduled. A repair fee applies."));

        chat.getView().findViewById(R.id.ivBackFromDetails).performClick();
        waitFor(() -> screen(detail) instanceof UserRequestListFragment && texts(screen(detail).getView()).contains("Architectural Review"));
        assertTrue(texts(screen(detail).getView()).contains("Maintenance Request"));
        tapRow(screen(detail).getView().findViewById(R.id.recycler_view), "Architectural Review");
        waitFor(() -> screen(detail) instanceof ChatFragment && texts(screen(detail).getView()).contains("Design guidelines (PDF)"));
        ChatFragment form = (ChatFragment) screen(detail);
        // The list opens Rita's other request, 702, in the same DetailActivity.
        assertEquals("702", form.id);

        // Write-storage permission is granted before the tap, and the download then starts with a
        // toast.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tapRow(form.getView().findViewById(R.id.recycler_view), "Design guidelines (PDF)");
        assertEquals("Download Started", ShadowToast.getTextOfLatestToast());
        DownloadManager downloads = (DownloadManager) detail.getSystemService(Context.DOWNLOAD_SERVICE);
        // The shadow DownloadManager keeps the queued request, so its URI can be read back
        // exactly.
        assertEquals("https://www.ccranch.test/docs/design-guidelines.pdf", shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());
        waitFor(() -> texts(form.getView()).contains("Downloaded Design guidelines (PDF)"));

        form.getView().findViewById(R.id.ivBackFromDetails).performClick();
        waitFor(() -> screen(detail) instanceof UserRequestListFragment);
        screen(detail).getView().findViewById(R.id.ivBackFromDetails).performClick();
        // The back arrow on the request list finishes the DetailActivity.
        assertTrue(detail.isFinishing());
    }

    /**
     * A chat row recycled from a location the office shared (its map opens at the point with a
     * decimal comma locale too) for Rita's unpaid repair fee: the fee's tap opens no map.
     */
    @Test
    public void rowRecycledFromASharedLocationForTheRepairFee() throws IOException {
        // Marks the third message of the first seeded request as sent by the office.
        DetailActivity detail = chatOpenedBy(feedOf("resident@ccranch.test", data -> data.getAsJsonArray("user_requests").get(0)
                .getAsJsonObject().getAsJsonArray("messages").get(2).getAsJsonObject().addProperty("sender", "admin")), "Maintenance Request");
        ChatFragment chat = (ChatFragment) screen(detail);
        RecyclerView rows = chat.getView().findViewById(R.id.recycler_view);
        waitFor(() -> texts(rows).contains("Location shared"));
        // Germany's locale writes decimals with a comma, but the map link must keep dots, e.g.
        // 39.640300 and not 39,640300.
        Locale.setDefault(Locale.GERMANY);
        ChatAdapter adapter = (ChatAdapter) rows.getAdapter();
        // Newest first: the fee at 2, the location at 3, both the office's.
        ChatAdapter.MyViewHolder row = adapter.createViewHolder(rows, adapter.getItemViewType(3));
        adapter.bindViewHolder(row, 3);
        row.chatMessage.performClick();
        // The link carries six decimals per coordinate, in the form the assertion spells out.
        assertEquals("https://www.google.com/maps/?q=39.640300,-104.962200", shadowOf(detail).getNextStartedActivity().getDataString());
        adapter.bindViewHolder(row, 2);
        assertEquals("Make Payment", row.chatMessage.getText().toString());
        row.chatMessage.performClick();
        // No activity started means the rebound fee row dropped the location row's map click.
        assertNull(shadowOf(detail).getNextStartedActivity());
    }

    /**
     * The office takes the request's button away as Rita opens her request: its messages still
     * show, and the chat's arrow opens her list of requests.
     */
    @Test
    public void requestWhoseButtonIsGoneStillShowsItsMessages() throws IOException {
        // A one-element array lets the lambda hand out the seed object; the test then edits it
        // after the tap, relying on the server serving that same object.
        JsonObject[] data = new JsonObject[1];
        MainActivity main = feedOf("resident@ccranch.test", d -> data[0] = d);
        tapRow(main.findViewById(R.id.recyclerSmartbutton), "Maintenance Request");
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        JsonElement button = null;
        // Picks the smart button with id 506, the one removed before the request opens.
        for (JsonElement e : data[0].getAsJsonArray("smart_buttons")) {
            button = e.getAsJsonObject().get("id").getAsInt() == 506 ? e : button;
        }
        data[0].getAsJsonArray("smart_buttons").remove(button);
        // The DetailActivity is built only after the button is gone, so the chat loads without it.
        ActivityController<DetailActivity> detail = Robolectric.buildActivity(DetailActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        waitFor(() -> texts(screen(detail.get()).getView()).contains("Send a photo"));
        screen(detail.get()).getView().findViewById(R.id.ivBackFromDetails).performClick();
        waitFor(() -> screen(detail.get()) instanceof UserRequestListFragment && texts(screen(detail.get()).getView()).contains("Architectural Review"));
        // Closing the chat unregisters its photo receiver, which LocalBroadcastManager keeps across tests.
        detail.pause().stop().destroy();
    }

    /** A form that asks for a sketch: the camera prompt its photo button starts, cancelled, only tells so. */
    @Test
    public void cancelledCameraPromptFromAFormsPhotoButton() throws IOException {
        MainActivity main = feedOf("resident2@ccranch.test", data -> {
            for (JsonElement button : data.getAsJsonArray("smart_buttons")) {
                if (button.getAsJsonObject().get("id").getAsInt() == 513) {
                    // Adds a photo-upload action button, id 611, to the intro messages of button
                    // 513.
                    button.getAsJsonObject().getAsJsonArray("intro_messages").add(JsonParser.parseString("{\"sender\": \"admin\", "
                            + "\"smart_button\": {\"id\": 611, \"title\": \"Send a photo\", \"type\": \"smart-button:action\", \"action\": \"image:upload\"}}"));
                }
            }
        });
        tapRow(main.findViewById(R.id.recyclerSmartbutton), "Architectural Review");
        waitFor(() -> screen(main) instanceof ChatFragment && texts(screen(main).getView()).contains("Send a photo"));
        tapRow(screen(main).getView().findViewById(R.id.recycler_view), "Send a photo");
        // The photo button requests permissions with code 741.
        assertEquals(741, shadowOf(main).getLastRequestedPermission().requestCode);
        // Empty permission and result arrays count as not granted, which must only show the toast.
        main.onRequestPermissionsResult(741, new String[0], new int[0]);
        assertEquals("You are not able to pick photo from gallery", ShadowToast.getTextOfLatestToast());
        // Leaving through the back arrow goes to the request list.
        screen(main).getView().findViewById(R.id.ivBackFromDetails).performClick();
        waitFor(() -> screen(main) instanceof UserRequestListFragment);
    }
}
