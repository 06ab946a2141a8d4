package net.minecraft;

import java.net.URI;

/**
 * Stand-in for Minecraft's Util: the operating system opens no browser here, it prints the URI.
 */
public class class_156 {

    public static class_158 method_668() {
        return class_158.field_1133;
    }

    public enum class_158 {
        field_1133;

        public void method_673(URI uri) {
            System.out.println("[OS] opening " + uri);
        }
    }
}
