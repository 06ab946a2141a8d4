package bot.colla.donation.api;

import bot.colla.chzzk.api.ChzzkService;
import bot.colla.soop.api.SoopService;

import java.util.Locale;
import java.util.function.Function;

/**
 * A streaming platform: its command names, login callback port, Open API and its one service.
 */
public enum Platform {
    SOOP("숲", 29171, "https://openapi.sooplive.co.kr", "result", SoopService::new),
    CHZZK("치지직", 29172, "https://openapi.chzzk.naver.com", "code", ChzzkService::new);

    private final String name;
    private final int callbackPort;
    private final String apiUrl;
    private final String resultKey;
    private final ApiService service;

    /**
     * The service is built last, so it can read every other field, but getService still returns
     * null while its constructor runs.
     */
    Platform(String name, int callbackPort, String apiUrl, String resultKey, Function<Platform, ApiService> service) {
        this.name = name;
        this.callbackPort = callbackPort;
        // The Open API's base URL is a setting, e.g. -Ddonation.soop.api.url=http://127.0.0.1:18080
        this.apiUrl = System.getProperty("donation." + getLowerCaseName() + ".api.url", apiUrl);
        this.resultKey = resultKey;
        this.service = service.apply(this);
    }

    public String getName() {
        return name;
    }

    /**
     * The constant's name ("chzzk"), not the display name ("치지직").
     */
    public String getLowerCaseName() {
        return name().toLowerCase(Locale.ROOT);
    }

    public int getCallbackPort() {
        return callbackPort;
    }

    String getApiUrl() {
        return apiUrl;
    }

    /**
     * The body field that holds the Open API's result code.
     */
    String getResultKey() {
        return resultKey;
    }

    public ApiService getService() {
        return service;
    }
}
