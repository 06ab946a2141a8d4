/*
 * Abstracts how commands are built for a command source type S, so DonationCommand can build its
 * trees and wrap each source as a CommandSource.
 */
package bot.colla.donation.command;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

public interface CommandBuilder<S> {

    LiteralArgumentBuilder<S> literal(String name);

    <T> RequiredArgumentBuilder<S, T> argument(String name, ArgumentType<T> type);

    CommandSource source(S source);
}
