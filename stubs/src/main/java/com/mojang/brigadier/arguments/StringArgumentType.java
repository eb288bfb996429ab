// Stand-in for Mojang's brigadier com.mojang.brigadier.arguments.StringArgumentType (the single-word form).
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;

public final class StringArgumentType implements ArgumentType<String> {

    private StringArgumentType() {}

    public static StringArgumentType word() {
        return new StringArgumentType();
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(String word) {
        // Any word passes; Brigadier's word() allows only letters, digits and _ - . +
        return word;
    }
}
