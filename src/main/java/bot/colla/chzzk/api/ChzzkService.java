/*
 * Tracks whether CHZZK should stay connected and leaves the connecting to its ChzzkClient.
 */
package bot.colla.chzzk.api;

import bot.colla.donation.api.ApiService;
import bot.colla.donation.api.Platform;

/**
 * Keeps a CHZZK session open from start until stop.
 */
public class ChzzkService extends ApiService {
    private final ChzzkClient client;

    private volatile boolean started;

    public ChzzkService(Platform platform) {
        super(platform);
        this.client = new ChzzkClient(this);
    }

    @Override
    public boolean isStarted() {
        return started;
    }

    @Override
    public boolean isConnected() {
        return client.isConnected();
    }

    @Override
    protected void _start() {
        // Set before connecting so that a close during the first connect is already retried.
        started = true;
        client.connect();
    }

    @Override
    public void stop() {
        // Cleared before disconnecting so that the resulting close does not schedule a retry.
        started = false;
        client.disconnect();
    }
}
