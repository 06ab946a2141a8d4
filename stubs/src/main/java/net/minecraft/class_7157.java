package net.minecraft;

/**
 * Stand-in for Minecraft's CommandRegistryAccess, handed to command registration.
 */
public class class_7157 {
}
