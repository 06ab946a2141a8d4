/*
 * Adapts a Fabric client command source to CommandSource, sending success through sendFeedback and
 * failure through sendError.
 */
package bot.colla.donation.command;

import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.class_2561;

public class FabricCommandSource extends CommandSource {
    private final FabricClientCommandSource source;

    public FabricCommandSource(FabricClientCommandSource source) {
        this.source = source;
    }

    @Override
    public void sendSuccess(class_2561 message) {
        source.sendFeedback(message);
    }

    @Override
    public void sendFailure(class_2561 message) {
        source.sendError(message);
    }
}
