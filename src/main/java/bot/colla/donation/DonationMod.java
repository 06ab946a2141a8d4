package bot.colla.donation;

import bot.colla.donation.command.DonationCommand;
import bot.colla.donation.command.FabricCommandBuilder;
import bot.colla.donation.net.NetworkManager;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;

/**
 * The mod's client entry point: registers the command trees and the server's status channel.
 */
public class DonationMod implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        NetworkManager.register();
        // Fabric may call this more than once; each call builds the trees into the dispatcher it
        // is given.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) ->
                DonationCommand.register(dispatcher, new FabricCommandBuilder()));
    }
}
