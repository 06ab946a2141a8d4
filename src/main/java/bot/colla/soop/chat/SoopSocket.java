/*
 * Each instance opens one TCP connection to the SOOP chat server and sends the join packet once
 * connected. Inbound bytes are split by length and decoded by SoopDecoder. Game packets then go to
 * NetworkManager.sendToServer, keep-alives are echoed, and join replies print a notice. A failed
 * connect and a later channel close both run onClose, which marks the socket dead and asks the
 * client to reconnect unless close(false) was called.
 */
package bot.colla.soop.chat;

import bot.colla.donation.net.NetworkManager;
import bot.colla.donation.net.Packet;
import bot.colla.donation.util.MinecraftMessage;
import bot.colla.soop.api.SoopClient;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.epoll.Epoll;
import io.netty.channel.epoll.EpollSocketChannel;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.MessageToByteEncoder;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.handler.timeout.IdleStateHandler;

import java.nio.ByteOrder;
import java.util.function.Supplier;

import net.minecraft.class_2535;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SoopSocket {
    private static final Logger LOGGER = LoggerFactory.getLogger(SoopSocket.class);

    /**
     * The host and port can be overridden with the system properties donation.soop.chat.host and
     * donation.soop.chat.port.
     */
    private static final String CHAT_HOST = System.getProperty("donation.soop.chat.host", "openchatbr.sooplive.co.kr");
    private static final int CHAT_PORT = Integer.getInteger("donation.soop.chat.port", 8744);

    private final SoopClient client;
    private final Channel channel;

    /**
     * The pending connect attempt. The connect listener sets it to null, so close only cancels a
     * connect that has not finished.
     */
    private volatile ChannelFuture channelFuture;
    private volatile boolean alive = true;
    /**
     * Starts as true, so a close not begun by close(false) ends in client.reconnect(true).
     */
    private volatile boolean reconnect = true;

    public SoopSocket(SoopClient client, String accessToken) {
        this.client = client;

        Class<? extends SocketChannel> channelClass;
        Supplier<? extends EventLoopGroup> eventLoopGroup;
        // The channel class must match its event loop group: the epoll channel with the epoll
        // group, and the NIO channel otherwise.
        if (Epoll.isAvailable()) {
            channelClass = EpollSocketChannel.class;
            eventLoopGroup = class_2535.field_11657;
        } else {
            channelClass = NioSocketChannel.class;
            eventLoopGroup = class_2535.field_11650;
        }

        this.channelFuture = new Bootstrap()
                .channel(channelClass)
                .group(eventLoopGroup.get())
                .handler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) { }
                })
                .option(ChannelOption.TCP_NODELAY, true)
                .connect(CHAT_HOST, CHAT_PORT);
        this.channel = channelFuture.channel();
        this.channelFuture.addListener((future) -> {
            channelFuture = null;
            // On failure no handlers or close listener exist yet, so onClose is called directly
            // here.
            if (!future.isSuccess()) {
                onClose(future.cause());
                return;
            }

            // Sitting at the head of the pipeline, the encoder turns every outbound SoopPacket
            // into bytes, whichever handler wrote it.
            channel.pipeline().addFirst("[OUTPUT] Packet encoder", new MessageToByteEncoder<SoopPacket>() {
                @Override
                protected void encode(ChannelHandlerContext ctx, SoopPacket msg, ByteBuf out) {
                    msg.toBytes(out);
                }
            });
            // After 150 seconds with no read, the first reader-idle event closes the socket with
            // reconnect set, so the client builds a new connection.
            channel.pipeline().addLast("[INPUT] Idle state handler", new IdleStateHandler(150, 0, 0));
            channel.pipeline().addLast("[INPUT] Catch idle", new ChannelDuplexHandler() {
                @Override
                public void userEventTriggered(ChannelHandlerContext ctx, Object evt) {
                    if (evt instanceof IdleStateEvent e) {
                        if (e.state() == IdleState.READER_IDLE && e.isFirst()) {
                            SoopSocket.this.close(true);
                        }
                    }
                }
            });
            // The length is the little-endian short at offset 3, and 2 is added for the result
            // code that follows it. A keep-alive with length 1 is therefore 3 + 2 + 1 + 2 = 8
            // bytes.
            channel.pipeline().addLast("[INPUT] Packet splitter", new LengthFieldBasedFrameDecoder(ByteOrder.LITTLE_ENDIAN, 32774, 3, 2, 2, 0, true));
            channel.pipeline().addLast("[INPUT] Packet decoder", new SoopDecoder());
            // Takes only Packet messages; anything else passes on to the handlers below.
            channel.pipeline().addLast("[INPUT] Minecraft packet handler", new SimpleChannelInboundHandler<Packet>() {
                @Override
                protected void channelRead0(ChannelHandlerContext ctx, Packet msg) {
                    NetworkManager.sendToServer(msg);
                }
            });
            channel.pipeline().addLast("[INPUT] KeepAlive handler", new SimpleChannelInboundHandler<KeepAlivePacket>() {
                @Override
                protected void channelRead0(ChannelHandlerContext ctx, KeepAlivePacket msg) {
                    channel.writeAndFlush(msg);
                }
            });
            channel.pipeline().addLast("[INPUT] JoinChannel handler", new SimpleChannelInboundHandler<JoinChannelPacket>() {
                @Override
                protected void channelRead0(ChannelHandlerContext ctx, JoinChannelPacket msg) {
                    MinecraftMessage.print("SOOP \ucc44\ud305 \uc11c\ubc84\uc5d0 \uc5f0\uacb0\ub418\uc5c8\uc2b5\ub2c8\ub2e4.");
                }
            });
            channel.pipeline().addLast("[INPUT] Exception handler", new ChannelInboundHandlerAdapter() {
                @Override
                public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
                    LOGGER.warn("Inbound exception", cause);
                }
            });
            // Added once the pipeline is built, so a later close of a connected channel runs
            // onClose. The join packet follows as the first write.
            channel.closeFuture().addListener((closeFuture) -> onClose(closeFuture.cause()));

            channel.writeAndFlush(new JoinChannelPacket(accessToken));
        });
    }

    public boolean isAlive() {
        return alive;
    }

    /**
     * The flag is stored before the channel closes because onClose reads it then. The QuitPacket
     * is written ahead of the close.
     */
    public void close(boolean reconnect) {
        this.reconnect = reconnect;
        ChannelFuture pending = channelFuture;
        if (pending != null) {
            pending.cancel(true);
        }
        channel.writeAndFlush(new QuitPacket());
        channel.close();
    }

    private void onClose(Throwable cause) {
        alive = false;
        LOGGER.warn("Connection closed", cause);
        MinecraftMessage.print("SOOP \ucc44\ud305 \uc11c\ubc84\uc640 \uc5f0\uacb0\uc774 \ub04a\uacbc\uc2b5\ub2c8\ub2e4.");
        // This instance is not reused; client.reconnect(true) goes through service.retry to build
        // a new SoopSocket.
        if (reconnect) {
            client.reconnect(true);
        }
    }
}
