package net.minecraft;

/**
 * Stand-in for Minecraft's Formatting: the two the mod uses.
 */
public enum class_124 {
    field_1075,
    field_1073
}
