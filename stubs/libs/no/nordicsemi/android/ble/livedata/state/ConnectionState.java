// Stand-in for Nordic's ble-livedata library (no.nordicsemi.android.ble.livedata, not served by
// Maven Central): the connection state ObservableBleManager publishes. Disconnected carries the
// reason (a ConnectionObserver.REASON_* value).
package no.nordicsemi.android.ble.livedata.state;

/**
 * A connection phase as one fixed value: shared constants cover four phases, and a new
 * Disconnected is made for each disconnection to carry its reason.
 */
public class ConnectionState {

    public enum State {
        CONNECTING,
        INITIALIZING,
        READY,
        DISCONNECTING,
        DISCONNECTED
    }

    private final State state;

    protected ConnectionState(State state) {
        this.state = state;
    }

    public State getState() {
        return state;
    }

    public static final ConnectionState CONNECTING = new ConnectionState(State.CONNECTING);
    public static final ConnectionState INITIALIZING = new ConnectionState(State.INITIALIZING);
    public static final ConnectionState READY = new ConnectionState(State.READY);
    public static final ConnectionState DISCONNECTING = new ConnectionState(State.DISCONNECTING);

    public static class Disconnected extends ConnectionState {
        private final int reason;

        public Disconnected(int reason) {
            super(State.DISCONNECTED);
            this.reason = reason;
        }

        public int getReason() {
            return reason;
        }
    }
}
