// Stand-in for Square's In-App Payments SDK (sqip, not served by Maven Central): the card entry's
// success value, holding the nonce the app sends to its backend to store the card.
package sqip;

public final class CardDetails {

    private final String nonce;

    CardDetails(String nonce) {
        this.nonce = nonce;
    }

    public String getNonce() {
        return nonce;
    }

    @Override
    public String toString() {
        return "CardDetails(nonce=" + nonce + ")";
    }
}
