package bot.colla.donation.api;

/**
 * A platform's chat connection, opened and closed by its service.
 */
public interface ApiClient {

    boolean isConnected();

    void connect();

    void disconnect();

    /**
     * In ChzzkClient, false only closes the current session.
     */
    void reconnect(boolean forceNew);
}
