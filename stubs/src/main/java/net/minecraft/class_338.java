package net.minecraft;

import java.util.function.Consumer;

/**
 * Stand-in for Minecraft's ChatHud: each message goes to the output as plain text, a click event's
 * URL in brackets after its part.
 */
public class class_338 {
    public static volatile Consumer<String> output = System.out::println;

    public void method_1812(class_2561 message) {
        output.accept(plain(message));
    }

    private static String plain(class_2561 text) {
        if (!(text instanceof class_5250 mutable)) {
            return text.getString();
        }
        StringBuilder builder = new StringBuilder(mutable.text);
        mutable.siblings.forEach(sibling -> builder.append(plain(sibling)));
        if (mutable.style.clickEvent != null) {
            builder.append(" <").append(mutable.style.clickEvent.value).append(">");
        }
        return builder.toString();
    }
}
