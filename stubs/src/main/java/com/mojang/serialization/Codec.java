package com.mojang.serialization;

/**
 * Stand-in for DataFixerUpper's Codec: only the type.
 */
public interface Codec<A> {
}
