// Stand-in for Square's In-App Payments SDK (sqip, not served by Maven Central): the card entry
// screen. No card can be entered here: it finishes at once, canceled ("not completed"), unless a
// test set a card result with CardEntry.setNextResultForTest, which it returns with its nonce.
package sqip;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class CardEntryActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String nonce = CardEntry.takeNextNonce();
        if (nonce != null) {
            setResult(RESULT_OK, new Intent().putExtra(CardEntry.EXTRA_NONCE, nonce));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
