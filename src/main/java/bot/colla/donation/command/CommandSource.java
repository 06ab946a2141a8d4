/*
 * Turns command feedback into calls to two abstract class_2561 sinks; the String overloads start
 * success text from MinecraftMessage.TAG, while failure text is built with class_2561.method_43470
 * and has no tag.
 */
package bot.colla.donation.command;

import bot.colla.donation.util.MinecraftMessage;

import net.minecraft.class_2561;

public abstract class CommandSource {

    public abstract void sendSuccess(class_2561 message);

    public abstract void sendFailure(class_2561 message);

    public void sendSuccess(String message) {
        sendSuccess(MinecraftMessage.TAG.method_27661()
                .method_27693(message));
    }

    public void sendFailure(String message) {
        sendFailure(class_2561.method_43470(message));
    }
}
