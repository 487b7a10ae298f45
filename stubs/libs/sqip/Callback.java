// Stand-in for Square's In-App Payments SDK (sqip, not served by Maven Central): the callback
// CardEntry.handleActivityResult answers through.
package sqip;

public interface Callback<T> {
    void onResult(T result);
}
