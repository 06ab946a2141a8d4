package net.minecraft;

/**
 * Stand-in for Minecraft's Text (chat component): the members the mod calls.
 */
public interface class_2561 {

    String getString();

    class_5250 method_27661();

    static class_5250 method_43470(String text) {
        return new class_5250(text);
    }
}
