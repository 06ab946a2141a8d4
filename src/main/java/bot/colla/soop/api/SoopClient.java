/*
 * Keeps at most one SoopSocket for the service and opens, drops or replaces it. The socket calls
 * reconnect(true) when it closes with its reconnect flag still set, and that sends a fresh connect
 * through service.retry.
 */
package bot.colla.soop.api;

import bot.colla.donation.api.ApiClient;
import bot.colla.soop.chat.SoopSocket;

public class SoopClient implements ApiClient {
    private final SoopService service;

    private volatile SoopSocket socket;

    public SoopClient(SoopService service) {
        this.service = service;
    }

    @Override
    public boolean isConnected() {
        return socket != null && socket.isAlive();
    }

    @Override
    public void connect() {
        if (isConnected()) {
            disconnect();
        }
        // With no access token the method returns without a socket, so isConnected stays false.
        String accessToken = service.getAccessToken();
        if (accessToken == null) {
			return;
		}
		socket = new SoopSocket(this, accessToken);
	}

    @Override
    public void disconnect() {
        if (socket != null) {
            socket.close(false);
            socket = null;
        }
    }

    @Override
    public void reconnect(boolean forceNew) {
        // A new socket is built through service.retry. Otherwise close(true) makes the socket's
        // close handling call back here with forceNew set.
        if (forceNew || socket == null) {
            service.retry(this::connect);
        } else {
            socket.close(true);
        }
    }
}
