// Stand-in for Mojang's brigadier com.mojang.brigadier.arguments.LongArgumentType.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class LongArgumentType implements ArgumentType<Long> {

    /**
     * Only a lower bound is held; Brigadier's LongArgumentType also has an upper bound,
     * Long.MAX_VALUE by default.
     */
    private final long minimum;

    private LongArgumentType(long minimum) {
        this.minimum = minimum;
    }

    public static LongArgumentType longArg(long min) {
        return new LongArgumentType(min);
    }

    public static long getLong(CommandContext<?> context, String name) {
        return context.getArgument(name, Long.class);
    }

    @Override
    public Long parse(String word) throws CommandSyntaxException {
        long value;
        try {
            value = Long.parseLong(word);
        } catch (NumberFormatException e) {
            throw new CommandSyntaxException("Invalid long '" + word + "'");
        }
        if (value < minimum) throw new CommandSyntaxException("Long must not be less than " + minimum + ", found " + value);
        return value;
    }
}
