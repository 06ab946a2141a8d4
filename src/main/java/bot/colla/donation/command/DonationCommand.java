/*
 * Registers a chat command pair per Platform that drives login, logout, start, stop and a test
 * donation on that platform's service. Login opens a loopback HTTP server that waits for a browser
 * redirect carrying a code, hands the code to the service's getTokenAndStart and then shuts itself
 * down. The server field is shared between the command thread and the HTTP handler, and a login
 * reuses a server still waiting from an earlier login. Test donations are checked against the
 * platform, converted and validated before a ChatPacket goes out through NetworkManager.
 */
package bot.colla.donation.command;

import bot.colla.donation.api.Platform;
import bot.colla.donation.net.ChatPacket;
import bot.colla.donation.net.NetworkManager;
import bot.colla.donation.net.StatusPacket;
import bot.colla.donation.util.MinecraftMessage;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import net.minecraft.class_124;
import net.minecraft.class_156;
import net.minecraft.class_2172;
import net.minecraft.class_2558;
import net.minecraft.class_2561;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DonationCommand {
    private static final Logger LOGGER = LoggerFactory.getLogger(DonationCommand.class);
    private final Platform platform;

    /**
     * Written by both the command thread and the HTTP handler thread, so volatile lets each see
     * the other's null or new server; null means no callback is pending and the next login builds
     * one.
     */
    private volatile HttpServer server;

    /**
     * Each Platform constant gets its own instance, so every platform owns a separate callback
     * server and registers its own two root commands.
     */
    public static <S extends class_2172> void register(CommandDispatcher<S> dispatcher, CommandBuilder<S> builder) {
        for (Platform platform : Platform.values()) {
            new DonationCommand(platform).registerCommand(dispatcher, builder);
        }
    }

    private DonationCommand(Platform platform) {
        this.platform = platform;
    }

    private <S extends class_2172> void registerCommand(CommandDispatcher<S> dispatcher, CommandBuilder<S> builder) {
        // Korean tree under the platform's display name; only this tree has the test branch, which
        // takes type, quoted-or-word nickname and an amount of at least 1, and is gated by a
        // requires predicate calling method_9259(2).
        var command = builder.literal(platform.getName())
                .then(builder.literal("로그인") // Korean: Login
                        .executes(ctx -> login(builder.source(ctx.getSource()))))
                .then(builder.literal("로그아웃") // Korean: Logout
                        .executes(ctx -> logout(builder.source(ctx.getSource()))))
                .then(builder.literal("시작") // Korean: Start
                        .executes(ctx -> start(builder.source(ctx.getSource()))))
                .then(builder.literal("중지") // Korean: Stop
                        .executes(ctx -> stop(builder.source(ctx.getSource()))))
                .then(builder.literal("테스트") // Korean: Test
                        .requires(s -> s.method_9259(2))
                        .then(builder.argument("유형", DonationTypeArgument.donationType()) // Korean: Type
                                .then(builder.argument("닉네임", StringArgumentType.string()) // Korean: Nickname
                                        .then(builder.argument("액수", IntegerArgumentType.integer(1)) // Korean: Amount
                                                .executes(ctx -> sendTest(builder.source(ctx.getSource()),
                                                        DonationTypeArgument.getDonationType(ctx, "유형"), // Korean: Type
                                                        StringArgumentType.getString(ctx, "닉네임"), // Korean: Nickname
                                                        IntegerArgumentType.getInteger(ctx, "액수"))))))); // Korean: Amount
        // Lower-case alias with English subcommands mapped to the same handlers, but with no test
        // branch.
        var alias = builder.literal(platform.getLowerCaseName())
                .then(builder.literal("login")
                        .executes(ctx -> login(builder.source(ctx.getSource()))))
                .then(builder.literal("logout")
                        .executes(ctx -> logout(builder.source(ctx.getSource()))))
                .then(builder.literal("start")
                        .executes(ctx -> start(builder.source(ctx.getSource()))))
                .then(builder.literal("stop")
                        .executes(ctx -> stop(builder.source(ctx.getSource()))));
        dispatcher.register(command);
        dispatcher.register(alias);
    }

    /**
     * Returns 1 once the server is listening and the link is shown, 0 if any step throws; the
     * actual token exchange happens later, in the HTTP handler.
     */
    private int login(CommandSource source) {
        try {
            String loginUrl = "https://dauth.example/login/" + platform.getLowerCaseName();
            int port = platform.getCallbackPort();
            // A second login while a server is still waiting skips creation and only resends the
            // link and reopens the browser.
            if (server == null) {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
                server.createContext("/", exchange -> {
                    try {
                        String queryString = exchange.getRequestURI().getQuery();
                        // A bare visit with no query is redirected to the login page, so opening
                        // the callback address directly still starts the flow.
                        if (queryString == null) {
                            exchange.getResponseHeaders().add("Location", loginUrl);
                            exchange.sendResponseHeaders(302, -1);
                            return;
                        }
                        String code = null;
                        // Takes the first code parameter that has a value: for "state=x&code=abc"
                        // the code is "abc", while "code=" splits to a one-element array and is
                        // skipped.
                        for (String param : queryString.split("&")) {
                            String[] entry = param.split("=");
                            if (entry.length > 1 && "code".equals(entry[0])) {
                                code = entry[1];
                                break;
                            }
                        }
                        // A request without a code gets 400 but leaves the server running, so a
                        // later redirect can still complete the login.
                        if (code == null) {
                            exchange.sendResponseHeaders(400, -1);
                            return;
                        }
                        exchange.getResponseHeaders().add("Content-Type", "text/plain;charset=UTF-8");
                        byte[] response = "로그인에 성공했습니다. 이 창을 닫아주세요.".getBytes(StandardCharsets.UTF_8); // Korean: Login successful. Please close this window.
                        // The reply is written and its stream closed before the token exchange, so
                        // the browser gets the page even if the exchange is slow.
                        exchange.sendResponseHeaders(200, response.length);
                        try (OutputStream os = exchange.getResponseBody()) {
                            os.write(response);
                        }
                        platform.getService().getTokenAndStart(code);
                        // Stopping and clearing the field only after a successful hand-off lets
                        // the next login build a fresh server on the same port.
                        server.stop(0);
                        server = null;
                    } catch (Exception e) {
                        LOGGER.warn("Error processing request", e);
                    }
                });
                server.start();
            }
            source.sendSuccess(MinecraftMessage.TAG.method_27661()
                    .method_27693("열린 브라우저 창에서 로그인해 주세요. 자동으로 열리지 않았다면 ") // Korean: Please log in in the opened browser window. If it didn't open automatically,
                    .method_10852(class_2561.method_43470("[여기]")
                            .method_27695(class_124.field_1075, class_124.field_1073)
                            .method_27694(s -> s.method_10958(new class_2558(class_2558.class_2559.field_11749, loginUrl))))
                    .method_27693("를 클릭해 주세요.")); // Korean: Please click here.
            // Opening the browser comes after the chat link, so if it throws the user has already
            // received the link, though the catch stops the server and reports failure.
            class_156.method_668().method_673(new URI(loginUrl));
            return 1;
        } catch (Exception e) {
            // Stops and clears the server so its port is freed and the next login creates it again.
            HttpServer created = server;
            server = null;
            if (created != null) {
                created.stop(0);
            }
            source.sendFailure(platform.name() + " 로그인에 실패하였습니다."); // Korean: Failed to log in to the platform.
            LOGGER.warn("Error starting server", e);
            return 0;
        }
    }

    /**
     * Stops the service before clearing its token, so after logout start refuses until a new
     * login.
     */
    private int logout(CommandSource source) {
        platform.getService().stop();
        platform.getService().resetAccessToken();
        source.sendSuccess(platform.name() + "에서 로그아웃 하였습니다."); // Korean: Logged out from the platform.
        return 1;
    }

    /**
     * A token must already exist; the hint names the Korean command, built from getName rather
     * than the enum name used in the other messages.
     */
    private int start(CommandSource source) {
        if (!platform.getService().hasAccessToken()) {
            source.sendFailure("먼저 \"/" + platform.getName() + " 로그인\"을 통해 로그인해 주세요."); // Korean: Please log in first via "/platform login".
            return 0;
        }
        platform.getService().start();
        source.sendSuccess(platform.name() + " 연동을 시작합니다."); // Korean: Starting connection to the platform.
        return 1;
    }

    private int stop(CommandSource source) {
        platform.getService().stop();
        source.sendSuccess(platform.name() + " 연동을 중지합니다."); // Korean: Stopping connection to the platform.
        return 1;
    }

    /**
     * Checks that the type matches this platform, converts the amount to the unit the packet uses,
     * then sends only if StatusPacket accepts the result; returns 1 on send, 0 on any rejection.
     */
    private int sendTest(CommandSource source, ChatPacket.Type type, String nickname, int amount) {
        switch (type) {
            // The entered amount is first snapped to the nearest allowed value, and that snapped
            // value is what canAccept later checks.
            case CHALLENGE_MISSION:
                amount = StatusPacket.findNearestAmount(amount);
                // falls through to the SOOP-only check
            case BALLOON:
            case ADBALLOON:
            case BATTLE_MISSION:
            case VIDEO_BALLOON:
                if (platform != Platform.SOOP) {
                    source.sendFailure("SOOP에서만 가능한 후원 유형입니다."); // Korean: This donation type is only available on SOOP.
                    return 0;
                }
                break;
            case CHEESE:
            case VIDEO_DONATION:
                if (platform != Platform.CHZZK) {
                    source.sendFailure("치지직에서만 가능한 후원 유형입니다."); // Korean: This donation type is only available on CHZZK.
                    return 0;
                }
                // Amounts are entered per piece and sent in hundreds: 1000 becomes 10, while 150
                // is rejected before canAccept is reached.
                if (amount % 100 == 0) {
                    amount /= 100;
                } else {
                    source.sendFailure("100개 단위로만 후원이 가능합니다."); // Korean: Donations are only possible in units of 100.
                    return 0;
                }
                break;
            // Types not listed above skip both the platform check and any conversion.
            default:
                break;
        }
        // The check runs on the converted amount, so for CHEESE an input of 1000 is judged as 10.
        if (StatusPacket.canAccept(amount)) {
            ChatPacket packet = new ChatPacket(type, nickname, amount);
            NetworkManager.sendToServer(packet);
            source.sendSuccess("테스트를 전송했습니다."); // Korean: Test sent.
            return 1;
        } else {
            source.sendFailure("지정된 후원 개수가 아닙니다: " + StatusPacket.getAcceptedDonationsString()); // Korean: The specified donation amount is invalid. Allowed amounts are: ...
            return 0;
        }
    }
}
