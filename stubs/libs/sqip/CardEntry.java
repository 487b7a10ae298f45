// Stand-in for Square's In-App Payments SDK (sqip, not served by Maven Central), a billing service
// that can't run here. startCardEntryActivity opens CardEntryActivity for a result, and that screen
// answers "not completed" (canceled) unless a test has set the next card result with
// setNextResultForTest(nonce). handleActivityResult turns the returned Intent into a
// CardEntryActivityResult for the caller's Callback.
package sqip;

import android.app.Activity;
import android.content.Intent;

public final class CardEntry {

    /** Request code the card entry screen is started with. */
    public static final int DEFAULT_CARD_ENTRY_REQUEST_CODE = 51789;

    static final String EXTRA_NONCE = "sqip.nonce";

    private static String nextNonce;

    private CardEntry() {
    }

    public static void startCardEntryActivity(Activity activity) {
        activity.startActivityForResult(new Intent(activity, CardEntryActivity.class),
                DEFAULT_CARD_ENTRY_REQUEST_CODE);
    }

    public static void handleActivityResult(Intent data, Callback<CardEntryActivityResult> callback) {
        String nonce = data != null ? data.getStringExtra(EXTRA_NONCE) : null;
        callback.onResult(new CardEntryActivityResult(nonce != null ? new CardDetails(nonce) : null));
    }

    /** For tests only: the next card entry completes with a card of this nonce (null: canceled). */
    public static void setNextResultForTest(String nonce) {
        nextNonce = nonce;
    }

    /** The nonce set for the next card entry, used up once read. */
    static String takeNextNonce() {
        String nonce = nextNonce;
        nextNonce = null;
        return nonce;
    }
}
