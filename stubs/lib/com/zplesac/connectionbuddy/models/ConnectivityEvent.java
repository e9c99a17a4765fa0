// Stand-in for the ConnectionBuddy library (com.zplesac:connectionbuddy), which no registry serves:
// the connectivity change handed to ConnectionBuddyActivity.onConnectionChange.
package com.zplesac.connectionbuddy.models;

public class ConnectivityEvent {

    public enum State {
        DISCONNECTED(0), CONNECTED(1);

        private final int value;

        State(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private final State state;

    public ConnectivityEvent(State state) {
        this.state = state;
    }

    public State getState() {
        return state;
    }
}
