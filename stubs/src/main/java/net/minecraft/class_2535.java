package net.minecraft;

import io.netty.channel.epoll.EpollEventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.util.function.Supplier;

/**
 * Stand-in for Minecraft's ClientConnection: its two lazily made client event-loop groups, of
 * daemon threads.
 */
public class class_2535 {
    public static final Supplier<EpollEventLoopGroup> field_11657 = memoize(() ->
            new EpollEventLoopGroup(0, new DefaultThreadFactory("Netty Epoll Client IO", true)));
    public static final Supplier<NioEventLoopGroup> field_11650 = memoize(() ->
            new NioEventLoopGroup(0, new DefaultThreadFactory("Netty Client IO", true)));

    private static <T> Supplier<T> memoize(Supplier<T> supplier) {
        return new Supplier<>() {
            private T value;

            @Override
            public synchronized T get() {
                if (value == null) {
                    value = supplier.get();
                }
                return value;
            }
        };
    }
}
