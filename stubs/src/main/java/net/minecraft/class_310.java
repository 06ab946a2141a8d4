package net.minecraft;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for Minecraft's client: its client thread and its in-game HUD.
 */
public class class_310 implements Executor {
    private static final class_310 INSTANCE = new class_310();

    public final class_329 field_1705 = new class_329();
    /**
     * Tasks run on their own daemon thread here, not in a game loop.
     */
    private final ExecutorService thread = Executors.newSingleThreadExecutor(task -> {
        Thread renderThread = new Thread(task, "Render thread");
        renderThread.setDaemon(true);
        return renderThread;
    });

    public static class_310 method_1551() {
        return INSTANCE;
    }

    @Override
    public void execute(Runnable task) {
        thread.execute(task);
    }
}
