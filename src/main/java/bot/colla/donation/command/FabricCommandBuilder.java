/*
 * The builder that DonationMod passes to DonationCommand.register, supplying Brigadier nodes and a
 * wrapped source typed for Fabric's client commands.
 */
package bot.colla.donation.command;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;

/**
 * Builds the command trees for Fabric's client commands.
 */
public class FabricCommandBuilder implements CommandBuilder<FabricClientCommandSource> {

    @Override
    public LiteralArgumentBuilder<FabricClientCommandSource> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    @Override
    public <T> RequiredArgumentBuilder<FabricClientCommandSource, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    @Override
    public CommandSource source(FabricClientCommandSource source) {
        // Wraps the Fabric source anew on every call, so callers work with a CommandSource rather
        // than the Fabric type.
        return new FabricCommandSource(source);
    }
}
