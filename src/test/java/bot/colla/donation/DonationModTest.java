/*
 * Drives the mod end to end: system properties point it at local Services before Game loads it,
 * and every line Game reports lands in one queue, both chat lines and [server] lines for packets
 * the server received. Each test sets the server's accepted amounts with sendStatus, then issues
 * commands, login callbacks or frames and waits for the expected lines. Static state is shared
 * between tests, so each step clears the queue first.
 */
package bot.colla.donation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bot.colla.donation.net.NetworkManager;
import bot.colla.donation.net.Packet;
import bot.colla.donation.net.StatusPacket;
import bot.colla.soop.chat.JoinChannelPacket;
import bot.colla.soop.chat.KeepAlivePacket;
import bot.colla.soop.chat.SoopDecoder;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.DecoderException;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import standin.Game;
import standin.Services;

/**
 * Runs the mod as a player does: the game stand-in loads it, and the stand-in services play the
 * platforms and the sign-in service.
 */
class DonationModTest {
    private static final BlockingQueue<String> LINES = new LinkedBlockingQueue<>();
    private static final Services SERVICES;
    private static final Game GAME;

    static {
        try {
            // The Open API and sign-in URLs are read once when Platform and ApiService load, so
            // they must be set before Game loads the mod.
            for (String setting : new String[]{"auth", "soop.api", "chzzk.api"}) {
                System.setProperty("donation." + setting + ".url", "http://127.0.0.1:18080");
            }
            System.setProperty("donation.soop.chat.host", "127.0.0.1");
            System.setProperty("donation.soop.chat.port", "18744");
            SERVICES = new Services();
            GAME = new Game(2, LINES::add);
        } catch (Exception e) {
            // Turns a startup failure into a class-load error, so every test fails instead of
            // running half set up.
            throw new ExceptionInInitializerError(e);
        }
    }

    private static void expect(String line) throws InterruptedException {
        // Waits up to 70 seconds for each line and skips chat lines that differ, but an unexpected
        // line starting with [server] fails at once, so a packet that should have been dropped is
        // caught. Running out of lines ends in the AssertionError below.
        for (String next; (next = LINES.poll(70, TimeUnit.SECONDS)) != null; ) {
            if (next.equals(line)) {
                return;
            }
            assertTrue(!next.startsWith("[server]"), "unexpected " + next);
        }
        throw new AssertionError("no line: " + line);
    }

    private static void command(String line, int result, String reply) throws InterruptedException {
        // Clearing first keeps lines left from earlier steps or tests from matching the reply or
        // tripping the [server] check.
        LINES.clear();
        assertEquals(result, GAME.command(line));
        expect(reply);
    }

    /**
     * Plays the browser's return to the login callback port and reports only the HTTP status.
     */
    private static int callback(int port, String query) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/" + query)).build(),
                HttpResponse.BodyHandlers.discarding()).statusCode();
    }

    @Test
    void commandsAnswerAndSendTests() throws Exception {
        GAME.sendStatus(5, 100, 500);
        command("/soop start", 0, "먼저 \"/숲 로그인\"을 통해 로그인해 주세요.");
        command("/숲 중지", 1, "[후원] SOOP 연동을 중지합니다.");
        command("/soop logout", 1, "[후원] SOOP에서 로그아웃 하였습니다.");
        command("/숲 테스트 BALLOON 홍길동 100", 1, "[server] donation:main BALLOON 홍길동 100");
        // 300 is not among 5, 100 and 500, so the test command refuses it and lists the accepted
        // amounts.
        command("/숲 테스트 BALLOON 홍길동 300", 0, "지정된 후원 개수가 아닙니다: 5, 100, 500");
        // Mission amounts move to the nearest accepted one: 480 is 20 from 500 and 380 from 100,
        // so 500 is sent.
        command("/숲 테스트 CHALLENGE_MISSION \"미션 하나\" 480", 1, "[server] donation:main CHALLENGE_MISSION 미션 하나 500");
        command("/숲 테스트 CHEESE 닉 500", 0, "치지직에서만 가능한 후원 유형입니다.");
        command("/치지직 테스트 CHEESE 닉 500", 1, "[server] donation:main CHEESE 닉 5");
        command("/치지직 테스트 VIDEO_DONATION 닉 250", 0, "100개 단위로만 후원이 가능합니다.");
        command("/치지직 테스트 BALLOON 닉 100", 0, "SOOP에서만 가능한 후원 유형입니다.");
        command("/숲 테스트 NOPE 닉 100", 0, "Invalid enum value 'NOPE'");
        GAME.permission = 0;
        // Only the source changes, so the child after 숲 is refused by its requirement and the
        // dispatcher finds nothing at cursor 2: Game reports the input without its slash, leaving
        // 숲 at index 0 and the space at 1.
        command("/숲 테스트 BALLOON 홍길동 100", 0, "Unknown or incorrect argument at position 2: 숲 테스트 BALLOON 홍길동 100");
        GAME.permission = 2;
    }

    @Test
    void statusPacketFindsNearestAcceptedAmount() {
        GAME.sendStatus();
        assertEquals(-1, StatusPacket.findNearestAmount(3));
        GAME.sendStatus(5, 100, 500);
        // 299 is 199 from 100 and 201 from 500, so 100 wins; for 10,000 nothing is closer than
        // 500.
        assertEquals(100, StatusPacket.findNearestAmount(299));
        assertEquals(500, StatusPacket.findNearestAmount(10_000));
        assertTrue(StatusPacket.canAccept(5) && !StatusPacket.canAccept(6));
    }

    /**
     * Builds one frame: a leading tag byte, then the service code, the body's length and the
     * result code as little-endian shorts, then the body. Each body field carries a tag byte for
     * its type (string, short or int), strings end with a zero byte, and one more tag closes the
     * body.
     */
    private static ByteBuf frame(int svcCode, int resultCode, Object... fields) {
        ByteBuf body = Unpooled.buffer();
        for (Object field : fields) {
            if (field instanceof String string) {
                body.writeByte(0xA1).writeBytes(string.getBytes(StandardCharsets.UTF_8)).writeByte(0);
            } else if (field instanceof Short number) {
                body.writeByte(0xA8).writeShortLE(number);
            } else {
                body.writeByte(0xA9).writeIntLE((Integer) field);
            }
        }
        body.writeByte(0xA0);
        return Unpooled.buffer().writeByte(0xA5).writeShortLE(svcCode).writeShortLE(body.readableBytes()).writeShortLE(resultCode).writeBytes(body);
    }

    private static Object decode(ByteBuf frame) {
        EmbeddedChannel channel = new EmbeddedChannel(new SoopDecoder());
        channel.writeInbound(frame);
        // Returns the first message the decoder produced, or null when it produced none.
        return channel.readInbound();
    }

    private static void forwards(ByteBuf frame, String line) throws InterruptedException {
        LINES.clear();
        NetworkManager.sendToServer((Packet) decode(frame));
        expect(line);
    }

    @Test
    void soopDecoderForwardsEachDonationKind() throws Exception {
        GAME.sendStatus(5, 100, 500);
        forwards(frame(0x9, 0, "d", "p", "풍선러", 1, (short) 0, 100, 0), "[server] donation:main BALLOON 풍선러 100");
        forwards(frame(0x1A, 0, "d", "p", "다시보기", 5, 0), "[server] donation:main BALLOON 다시보기 5");
        forwards(frame(0xE, 0, 82, "u", "t", "애드러", "id", "bj", "title", "d", "r", 500, 0, (short) 0), "[server] donation:main ADBALLOON 애드러 500");
        forwards(frame(0x1C, 0, 82, "u", "t", "방송국", "id", "bj", 100), "[server] donation:main ADBALLOON 방송국 100");
        forwards(frame(0x23, 0, 82, "u", "t", "영상러", 1, (short) 0, (short) 0, 5, "r", "id", "uid", "id2", "pid"), "[server] donation:main VIDEO_BALLOON 영상러 5");
        // Challenge settlements get the same nearest-amount rule as the test command, so 480
        // becomes 500; balloons get no such rounding, as the 300 case below shows.
        forwards(frame(0x22, 0, "{\"type\":\"CHALLENGE_SETTLE\",\"settle_count\":480,\"title\":\"미션\"}"), "[server] donation:main CHALLENGE_MISSION 미션 500");
        forwards(frame(0x22, 0, "{\"type\":\"GIFT\",\"gift_count\":100,\"user_nick\":\"대결러\"}"), "[server] donation:main BATTLE_MISSION 대결러 100");
        assertTrue(decode(frame(0x0, 0)) instanceof KeepAlivePacket);
        assertTrue(decode(frame(0x1, 0, 1, "bj", (short) 1)) instanceof JoinChannelPacket);
        // These expect nothing to be passed on: an amount the server does not accept, a service
        // code with no donation, and a nonzero result code.
        assertNull(decode(frame(0x9, 0, "d", "p", "풍선러", 1, (short) 0, 300, 0)));
        assertNull(decode(frame(0x5, 0, "d")));
        assertNull(decode(frame(0x9, 1, "d", "p", "풍선러", 1, (short) 0, 100, 0)));
        assertThrows(DecoderException.class, () -> new EmbeddedChannel(new SoopDecoder()).writeInbound(frame(0x1A, 0, "d", "p", "n", 5, 0, 0)));
    }

    @Test
    void soopLoginWatchesTheBroadcastAndForwardsChat() throws Exception {
        GAME.sendStatus(5, 100, 500);
        SERVICES.control("live 7");
        command("/soop login", 1, "[후원] 열린 브라우저 창에서 로그인해 주세요. 자동으로 열리지 않았다면 [여기] <https://dauth.example/login/soop>를 클릭해 주세요.");
        // An empty query is redirected and a query without a code is refused; only a code answers
        // 200, after which the SOOP service starts.
        assertEquals(302, callback(29171, ""));
        assertEquals(400, callback(29171, "?state=x"));
        assertEquals(200, callback(29171, "?code=abc"));
        expect("[후원] SOOP 방송이 시작되었습니다.");
        expect("[후원] SOOP 채팅 서버에 연결되었습니다.");
        SERVICES.control("frame " + ByteBufUtil.hexDump(frame(0x9, 0, "d", "p", "풍선러", 1, (short) 0, 500, 0)));
        expect("[server] donation:main BALLOON 풍선러 500");
        SERVICES.control("offline");
        expect("[후원] SOOP 방송이 종료되었습니다.");
        command("/숲 로그아웃", 1, "[후원] SOOP에서 로그아웃 하였습니다.");
        command("/숲 시작", 0, "먼저 \"/숲 로그인\"을 통해 로그인해 주세요.");
    }

    @Test
    void chzzkLoginForwardsDonationsInUnitsOfHundred() throws Exception {
        GAME.sendStatus(5, 10, 100);
        command("/치지직 로그인", 1, "[후원] 열린 브라우저 창에서 로그인해 주세요. 자동으로 열리지 않았다면 [여기] <https://dauth.example/login/chzzk>를 클릭해 주세요.");
        assertEquals(200, callback(29172, "?code=abc"));
        expect("[후원] 치지직 채팅 서버에 연결되었습니다.");
        Thread.sleep(500);
        // 2000 would be 20, which 5, 10 and 100 do not include, so nothing is sent; had it been
        // sent, the next expect would fail on its [server] line before reaching 치즈러's.
        SERVICES.control("donation CHAT 누구 2000");
        SERVICES.control("donation CHAT 치즈러 1000");
        expect("[server] donation:main CHEESE 치즈러 10");
        SERVICES.control("donation VIDEO 영상러 500");
        expect("[server] donation:main VIDEO_DONATION 영상러 5");
        command("/chzzk stop", 1, "[후원] CHZZK 연동을 중지합니다.");
    }
}
