package net.minecraft;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.serialization.Codec;

import java.util.function.Supplier;

/**
 * Stand-in for Minecraft's EnumArgumentType: parses a value by its name among the values given.
 */
public abstract class class_7485<T extends Enum<T> & class_3542> implements ArgumentType<T> {
    private final Supplier<T[]> values;

    protected class_7485(Codec<T> codec, Supplier<T[]> values) {
        // The codec is ignored, and names are matched against the values directly.
        this.values = values;
    }

    public T method_44091(StringReader reader) throws CommandSyntaxException {
        String name = reader.readUnquotedString();
        for (T value : values.get()) {
            if (value.method_15434().equals(name)) {
                return value;
            }
        }
        throw new CommandSyntaxException("Invalid enum value '" + name + "'");
    }
}
