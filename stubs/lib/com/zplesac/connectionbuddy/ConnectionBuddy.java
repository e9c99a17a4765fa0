// Stand-in for the ConnectionBuddy library (com.zplesac:connectionbuddy), which no registry serves:
// the shared instance that keeps the configuration the app hands it at start.
package com.zplesac.connectionbuddy;

public class ConnectionBuddy {

    private static final ConnectionBuddy INSTANCE = new ConnectionBuddy();

    private ConnectionBuddyConfiguration configuration;

    public static ConnectionBuddy getInstance() {
        return INSTANCE;
    }

    public void init(ConnectionBuddyConfiguration configuration) {
        this.configuration = configuration;
    }
}
