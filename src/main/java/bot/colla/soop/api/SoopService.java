/*
 * Polls the chat-info endpoint once a minute and keeps the SoopClient's chat connection in step
 * with the broadcast. Result code 1 connects, or reconnects when broad_no changes, and result code
 * -1302 disconnects. The scheduled future also serves as the started flag, and stop cancels it
 * before dropping the connection.
 */
package bot.colla.soop.api;

import bot.colla.donation.api.ApiClient;
import bot.colla.donation.api.ApiService;
import bot.colla.donation.api.Platform;
import bot.colla.donation.util.MinecraftMessage;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class SoopService extends ApiService {
    private final ApiClient client;

    private volatile ScheduledFuture<?> checkLiveFuture;
    /**
     * Holds the broad_no from the last poll that returned code 1. A different value while
     * connected starts a reconnect; for example, A followed by B calls reconnect(false).
     */
    private String lastBroadNo;

    public SoopService(Platform platform) {
        super(platform);
        this.client = new SoopClient(this);
    }

    @Override
    public boolean isStarted() {
        return checkLiveFuture != null;
    }

    @Override
    public boolean isConnected() {
        return client.isConnected();
    }

    @Override
    protected void _start() {
        // The initial delay is 0, so the first check runs at once and then repeats every minute on
        // the inherited executor.
        checkLiveFuture = getExecutor().scheduleAtFixedRate(this::checkLive, 0, 1, TimeUnit.MINUTES);
    }

    @Override
    public void stop() {
        if (checkLiveFuture != null) {
            checkLiveFuture.cancel(true);
            checkLiveFuture = null;
        }
        client.disconnect();
    }

    private void checkLive() {
        sendRequest("POST", "/broad/chatinfo", (resultCode, resp) -> {
            if (resultCode == 1) {
                String broadNo = resp.getAsJsonObject("data").getAsJsonPrimitive("broad_no").getAsString();
                if (!client.isConnected()) {
                    client.connect();
                    MinecraftMessage.print("SOOP \ubc29\uc1a1\uc774 \uc2dc\uc791\ub418\uc5c8\uc2b5\ub2c8\ub2e4.");
                } else if (!broadNo.equals(lastBroadNo)) {
                    // reconnect(false) closes the current socket with its reconnect flag set, and
                    // that socket's close handling then builds the new one.
                    client.reconnect(false);
                    MinecraftMessage.print("SOOP \ubc29\uc1a1\uc774 \uc7ac\uc2dc\uc791\ub418\uc5c8\uc2b5\ub2c8\ub2e4.");
                }
                lastBroadNo = broadNo;
                return true;
            } else if (resultCode == -1302) {
                if (client.isConnected()) {
                    client.disconnect();
                    MinecraftMessage.print("SOOP \ubc29\uc1a1\uc774 \uc885\ub8cc\ub418\uc5c8\uc2b5\ub2c8\ub2e4.");
                }
                return true;
            }
            // Any other result code returns false to sendRequest, which decides what happens next.
            return false;
        });
    }
}
