/*
 * Brigadier argument that parses a ChatPacket.Type, built on class_7485 from the type's CODEC and
 * its values list. The constructor is private, so instances come from donationType, and
 * getDonationType reads the parsed value back from a command context under the same name.
 */
package bot.colla.donation.command;

import bot.colla.donation.net.ChatPacket;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.class_7485;

public class DonationTypeArgument extends class_7485<ChatPacket.Type> {

    private DonationTypeArgument() {
        super(ChatPacket.Type.CODEC, ChatPacket.Type::values);
    }

    public static class_7485<ChatPacket.Type> donationType() {
        return new DonationTypeArgument();
    }

    public static ChatPacket.Type getDonationType(CommandContext<?> context, String name) {
        return context.getArgument(name, ChatPacket.Type.class);
    }

    @Override
    public ChatPacket.Type parse(StringReader reader) throws CommandSyntaxException {
        return super.method_44091(reader);
    }
}
