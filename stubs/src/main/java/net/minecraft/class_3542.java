package net.minecraft;

import com.mojang.serialization.Codec;

import java.util.function.Supplier;

/**
 * Stand-in for Minecraft's StringIdentifiable.
 */
public interface class_3542 {

    String method_15434();

    static <E extends Enum<E> & class_3542> Codec<E> method_28140(Supplier<E[]> values) {
        // The values are ignored.
        return new Codec<>() { };
    }
}
