package standin;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The stand-in services, on loopback: the sign-in service, SOOP's Open API and chat server, and
 * CHZZK's Open API and session server. Control lines on stdin: live N, offline, frame HEX, drop,
 * donation CHAT|VIDEO NICKNAME PAY_AMOUNT.
 */
public final class Services {
    private static final byte[] KEEP_ALIVE = {(byte)0xA5, 0x0, 0x0, 0x1, 0x0, 0x0, 0x0, (byte)0xA0};

    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Set<Socket> chatClients = ConcurrentHashMap.newKeySet();
    private final Map<String, SocketIOClient> sessions = new ConcurrentHashMap<>();
    private final Set<String> subscribed = ConcurrentHashMap.newKeySet();
    private final ScheduledExecutorService keepAlive = Executors.newSingleThreadScheduledExecutor();
    private final int keepAliveSeconds = Integer.getInteger("services.keepalive.seconds", 60);
    private final int sessionPort = Integer.getInteger("services.session.port", 18090);
    private volatile String broadNo;

    public Services() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("services.http.port", 18080)), 0);
        // Sign-in: a login code for a new access token.
        http.createContext("/token/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Any non-empty code is exchanged here, while a real sign-in service accepts only
            // codes it issued.
            if (!body.matches("code=.+")) {
                reply(exchange, 400, "{}");
                return;
            }
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            System.out.println("[auth] " + body + " -> " + token);
            reply(exchange, 200, "{\"access_token\":\"" + token + "\"}");
        });
        http.createContext("/broad/chatinfo", exchange -> {
            if (!authorized(exchange)) {
                reply(exchange, 401, "{\"result\":-1000,\"message\":\"invalid token\"}");
            } else {
                String live = broadNo;
                reply(exchange, 200, live == null ? "{\"result\":-1302}" : "{\"result\":1,\"data\":{\"broad_no\":\"" + live + "\"}}");
            }
        });
        http.createContext("/open/v1/sessions/", exchange -> {
            String query = String.valueOf(exchange.getRequestURI().getQuery()).replace("sessionKey=", "");
            if (!authorized(exchange)) {
                reply(exchange, 401, "{\"code\":401,\"message\":\"INVALID_TOKEN\"}");
            } else if (exchange.getRequestURI().getPath().endsWith("/auth")) {
                String url = "http://127.0.0.1:" + sessionPort + "?auth=" + exchange.getRequestHeaders().getFirst("Authorization").substring(7);
                reply(exchange, 200, "{\"code\":200,\"message\":null,\"content\":{\"url\":\"" + url + "\"}}");
            } else if (sessions.containsKey(query)) {
                subscribed.add(query);
                System.out.println("[chzzk] session " + query + " subscribed to donations");
                reply(exchange, 200, "{\"code\":200,\"message\":null}");
            } else {
                reply(exchange, 400, "{\"code\":400,\"message\":\"INVALID_REQUEST\"}");
            }
        });
        http.start();

        ServerSocket chat = new ServerSocket(Integer.getInteger("services.chat.port", 18744), 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    Socket client = chat.accept();
                    new Thread(() -> chat(client), "Chat client").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "Chat server");
        acceptor.start();

        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(sessionPort);
        config.getSocketConfig().setReuseAddress(true);
        SocketIOServer session = new SocketIOServer(config);
        session.addConnectListener(client -> {
            if (!tokens.contains(String.valueOf(client.getHandshakeData().getSingleUrlParam("auth")))) {
                client.disconnect();
                return;
            }
            String sessionKey = UUID.randomUUID().toString();
            sessions.put(sessionKey, client);
            System.out.println("[chzzk] session " + sessionKey + " connected");
            client.sendEvent("SYSTEM", "{\"type\":\"connected\",\"data\":{\"sessionKey\":\"" + sessionKey + "\"}}");
        });
        session.addDisconnectListener(client -> sessions.values().remove(client));
        session.start();
    }

    private boolean authorized(HttpExchange exchange) {
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        return authorization.startsWith("Bearer ") && tokens.contains(authorization.substring(7));
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /**
     * SOOP chat: one client's join, keep-alives and quit.
     */
    private void chat(Socket client) {
        try (client) {
            DataInputStream in = new DataInputStream(client.getInputStream());
            byte[] join = readFrame(in);
            String token = new String(join, 8, join.length - 10, StandardCharsets.UTF_8);
            if (join[1] != 1 || !tokens.contains(token)) {
                System.out.println("[soop chat] join refused");
                return;
            }
            System.out.println("[soop chat] join with token " + token);
            chatClients.add(client);
            byte[] bjId = "standinbj".getBytes(StandardCharsets.UTF_8);
            ByteBuffer reply = ByteBuffer.allocate(18 + bjId.length).order(ByteOrder.LITTLE_ENDIAN);
            reply.put((byte)0xA5).putShort((short)1).putShort((short)(11 + bjId.length)).putShort((short)0)
                    .put((byte)0xA9).putInt(1).put((byte)0xA1).put(bjId).put((byte)0).put((byte)0xA8).putShort((short)1).put((byte)0xA0);
            send(client, reply.array());
            var pings = keepAlive.scheduleAtFixedRate(() -> send(client, KEEP_ALIVE), 0, keepAliveSeconds, TimeUnit.SECONDS);
            try {
                for (byte[] frame; (frame = readFrame(in))[1] != 2; ) {
                    System.out.println("[soop chat] received " + HexFormat.of().formatHex(frame));
                }
                System.out.println("[soop chat] quit");
            } finally {
                pings.cancel(false);
                chatClients.remove(client);
            }
        } catch (IOException e) {
            System.out.println("[soop chat] closed: " + e);
        }
    }

    private static byte[] readFrame(DataInputStream in) throws IOException {
        byte[] frame = new byte[7];
        in.readFully(frame);
        byte[] whole = new byte[7 + ((frame[3] & 0xFF) | (frame[4] & 0xFF) << 8)];
        System.arraycopy(frame, 0, whole, 0, 7);
        in.readFully(whole, 7, whole.length - 7);
        return whole;
    }

    private static void send(Socket client, byte[] bytes) {
        try {
            synchronized (client) {
                client.getOutputStream().write(bytes);
            }
        } catch (IOException e) {
            System.out.println("[soop chat] send failed: " + e);
        }
    }

    public void control(String line) throws IOException {
        String[] words = line.trim().split(" ");
        switch (words[0]) {
            case "live" -> broadNo = words[1];
            case "offline" -> broadNo = null;
            case "frame" -> chatClients.forEach(client -> send(client, HexFormat.of().parseHex(words[1])));
            case "drop" -> {
                for (Socket client : chatClients) {
                    client.close();
                }
                sessions.values().forEach(SocketIOClient::disconnect);
            }
            case "donation" -> subscribed.stream().map(sessions::get).filter(client -> client != null)
                    .forEach(client -> client.sendEvent("DONATION", "{\"donationType\":\"" + words[1] + "\",\"donatorNickname\":\""
                            + words[2] + "\",\"payAmount\":\"" + words[3] + "\",\"donationText\":\"\"}"));
            default -> System.out.println("unknown control line: " + line);
        }
    }

    public static void main(String[] args) throws IOException {
        Services services = new Services();
        System.out.println("stand-in services ready");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.isBlank()) {
                services.control(line);
            }
        }
        System.exit(0);
    }
}
