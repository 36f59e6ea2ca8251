package ru.zenrenix.taxophone.domain.connection;

/**
 * Follows the connection to the service's server: the time of the last answer that came back
 * well.
 */
public class ConnectionMonitor {

    private static ConnectionMonitor instance;

    private volatile long lastSuccessfulResponseTime;

    public static synchronized ConnectionMonitor getInstance() {
        if (instance == null) {
            instance = new ConnectionMonitor();
        }
        return instance;
    }

    public void onSuccessfulResponse() {
        lastSuccessfulResponseTime = System.currentTimeMillis();
    }
}
