/*
 * Shared base for each platform's service: it keeps the access token from login, sends blocking
 * HTTP calls to the platform's Open API, and runs delayed retries on one scheduler shared by all
 * platforms. getTokenAndStart exchanges the login code for a token and then calls start, which
 * stops a started service before the subclass's _start runs.
 */
package bot.colla.donation.api;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BiPredicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds a platform's access token and talks to its Open API; subclasses start and stop the live
 * connection.
 */
public abstract class ApiService {
    private static final Logger LOGGER = LoggerFactory.getLogger(ApiService.class);
    /**
     * Read once when the class loads, so the property must be set before then.
     */
    private static final String AUTH_URL = System.getProperty("donation.auth.url", "https://dauth.example");
    private static final int RETRY_SECONDS = 5;
    private static final HttpClient HTTP_CLIENT = HttpClient.newHttpClient();
    /**
     * Two daemon threads shared by every platform's service, so pending retries never keep the
     * game's process alive on exit.
     */
    private static final ScheduledExecutorService EXECUTOR = Executors.newScheduledThreadPool(2, task -> {
        Thread thread = new Thread(task, "Donation API");
        thread.setDaemon(true);
        return thread;
    });

    protected final Platform platform;
    /**
     * Null until a token exchange succeeds and again after resetAccessToken; volatile because
     * requests and callbacks run on other threads.
     */
    private volatile String accessToken;

    protected ApiService(Platform platform) {
        this.platform = platform;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public boolean hasAccessToken() {
        return accessToken != null;
    }

    public void resetAccessToken() {
        accessToken = null;
    }

    public abstract boolean isStarted();

    public abstract boolean isConnected();

    protected abstract void _start();

    public abstract void stop();

    public void start() {
        // Stopping first keeps a repeated start, such as a second login, from leaving the earlier
        // session open beside the new one.
        if (isStarted()) {
            stop();
        }
        _start();
    }

    public ScheduledExecutorService getExecutor() {
        return EXECUTOR;
    }

    public void retry(Runnable task) {
        // Runs the task once after five seconds; nothing repeats it unless a caller schedules it
        // again.
        EXECUTOR.schedule(task, RETRY_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * Calls the Open API with the access token and hands the handler the body's result code and
     * the body; a false from the handler means the response went unhandled.
     */
    public void sendRequest(String method, String path, BiPredicate<Integer, JsonObject> handler) {
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(platform.getApiUrl() + path))
                    .header("Authorization", "Bearer " + accessToken)
                    .method(method, HttpRequest.BodyPublishers.noBody())
                    .build();
            // Blocks the caller until the reply arrives. The HTTP status is not checked; a body
            // that is not a JSON object or lacks the platform's result field throws before the
            // handler runs and is logged below.
            JsonObject body = JsonParser.parseString(HTTP_CLIENT.send(request, HttpResponse.BodyHandlers.ofString()).body()).getAsJsonObject();
            if (!handler.test(body.get(platform.getResultKey()).getAsInt(), body)) {
                LOGGER.warn("Unhandled response from {} {}: {}", method, path, body);
            }
        } catch (Exception e) {
            LOGGER.warn("Request {} {} failed", method, path, e);
        }
    }

    /**
     * Exchanges the login code for an access token at the sign-in service, then starts.
     */
    public void getTokenAndStart(String code) throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder(URI.create(AUTH_URL + "/token/" + platform.getLowerCaseName()))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("code=" + code))
                .build();
        HttpResponse<String> response = HTTP_CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
        // Unlike sendRequest, this checks the HTTP status, so a refused code reaches the caller as
        // an IOException and nothing starts.
        if (response.statusCode() != 200) {
            throw new IOException("Token exchange failed: " + response.statusCode());
        }
        accessToken = JsonParser.parseString(response.body()).getAsJsonObject().get("access_token").getAsString();
        start();
    }
}
