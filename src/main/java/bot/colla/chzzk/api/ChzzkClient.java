/*
 * Connects to CHZZK in two steps: connect fetches a session URL from the Open API, and open builds
 * a Socket.IO socket that subscribes to donations once the server reports it is connected.
 * Donation events become ChatPackets for the game server when the server accepts their amount.
 */
package bot.colla.chzzk.api;

import bot.colla.donation.api.ApiClient;
import bot.colla.donation.net.ChatPacket;
import bot.colla.donation.net.NetworkManager;
import bot.colla.donation.net.StatusPacket;
import bot.colla.donation.util.MinecraftMessage;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.engineio.client.transports.WebSocket;

import java.net.URISyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One Socket.IO session at a time, opened through the Open API's session URL; a dropped session
 * asks the service to retry while it is started.
 */
public class ChzzkClient implements ApiClient {
    private static final Logger LOGGER = LoggerFactory.getLogger(ChzzkClient.class);

    private final ChzzkService service;

    /**
     * Volatile because Socket.IO event threads and the service's threads both read it; null means
     * no session.
     */
    private volatile Socket socket;

    public ChzzkClient(ChzzkService service) {
        this.service = service;
    }

    @Override
    public boolean isConnected() {
        return socket != null && socket.connected();
    }

    @Override
    public void connect() {
        if (isConnected()) {
            disconnect();
        }
        // Runs on the calling thread, since sendRequest blocks; code is the body's result code,
        // not the HTTP status. A false here, or a body without content.url, is only logged and
        // leaves socket null.
        service.sendRequest("GET", "/open/v1/sessions/auth", (code, resp) -> {
            if (code != 200) {
                return false;
            }
            try {
                open(resp.getAsJsonObject("content").get("url").getAsString());
            } catch (URISyntaxException e) {
                return false;
            }
            return true;
        });
    }

    private void open(String url) throws URISyntaxException {
        IO.Options options = new IO.Options();
        options.transports = new String[]{WebSocket.NAME};
        // Reconnection is off because onClose schedules a whole new connect, which also fetches a
        // fresh session URL; forceNew keeps each session off any shared manager.
        options.reconnection = false;
        options.forceNew = true;
        Socket session = IO.socket(url, options);
        session.on("SYSTEM", args -> {
            JsonObject system = JsonParser.parseString(args[0].toString()).getAsJsonObject();
            if ("connected".equals(system.get("type").getAsString())) {
                String sessionKey = system.getAsJsonObject("data").get("sessionKey").getAsString();
                // Subscribes with this session's key; the chat message below is printed once this
                // request returns, whatever its code.
                service.sendRequest("POST", "/open/v1/sessions/events/subscribe/donation?sessionKey=" + sessionKey,
                        (code, resp) -> code == 200);
                MinecraftMessage.print("치지직 채팅 서버에 연결되었습니다.");
            }
        });
        session.on("DONATION", args -> onDonation(JsonParser.parseString(args[0].toString()).getAsJsonObject()));
        session.on(Socket.EVENT_DISCONNECT, args -> onClose(session, args));
        session.on(Socket.EVENT_CONNECT_ERROR, args -> onClose(session, args));
        // Set before connect so that an early disconnect or connect error already finds session ==
        // socket in onClose and gets retried.
        socket = session;
        session.connect();
    }

    /**
     * Cheese and video donations count in units of 100, as the test command converts them.
     */
    static void onDonation(JsonObject donation) {
        ChatPacket.Type type = "VIDEO".equals(donation.get("donationType").getAsString())
                ? ChatPacket.Type.VIDEO_DONATION : ChatPacket.Type.CHEESE;
        int amount = Integer.parseInt(donation.get("payAmount").getAsString());
        // Example: payAmount 1000 sends 10 if the server accepts 10; 250 fails the multiple-of-100
        // test and is dropped. Any type other than VIDEO counts as CHEESE.
        if (amount % 100 == 0 && StatusPacket.canAccept(amount / 100)) {
            NetworkManager.sendToServer(new ChatPacket(type, donation.get("donatorNickname").getAsString(), amount / 100));
        }
    }

    private void onClose(Socket session, Object[] args) {
        LOGGER.warn("Session closed: {}", args.length > 0 ? args[0] : null);
        MinecraftMessage.print("치지직 채팅 서버와 연결이 끊겼습니다.");
        // Only the current session of a started service reconnects; stop and disconnect clear it.
        if (session == socket && service.isStarted()) {
            reconnect(true);
        }
    }

    @Override
    public void disconnect() {
        Socket session = socket;
        // Cleared before the close so that the disconnect event reaching onClose sees a different
        // socket and schedules no retry.
        socket = null;
        if (session != null) {
            session.disconnect();
        }
    }

    @Override
    public void reconnect(boolean forceNew) {
        // With forceNew false and a live socket, closing it is enough: its disconnect event
        // reaches onClose, which asks for a new connect while started.
        if (forceNew || socket == null) {
            service.retry(this::connect);
        } else {
            socket.disconnect();
        }
    }
}
