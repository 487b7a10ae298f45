// Stand-in for Square's In-App Payments SDK (sqip, not served by Maven Central): the outcome of
// the card entry screen, a success with CardDetails or canceled ("not completed").
package sqip;

public final class CardEntryActivityResult {

    private final CardDetails successValue;

    CardEntryActivityResult(CardDetails successValue) {
        this.successValue = successValue;
    }

    public boolean isSuccess() {
        return successValue != null;
    }

    public boolean isCanceled() {
        return successValue == null;
    }

    /** The entered card; only on success. */
    public CardDetails getSuccessValue() {
        if (successValue == null) {
            throw new IllegalStateException("The card entry was canceled.");
        }
        return successValue;
    }
}
