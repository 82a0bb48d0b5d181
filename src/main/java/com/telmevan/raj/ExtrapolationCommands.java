/*
 * Registers the /raj extrapolation commands, which need permission level 2. queue asks the
 * Extrapolator for one to three proposals of a given kind for an online player, found through
 * AnomalyCommands.player(); cancel removes a queued proposal by id. Both read the server's
 * TrackingData, and each returns the count it acted on, or 0 after sending a failure message.
 */
package com.telmevan.raj;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

/** Development commands that queue extrapolation proposals for a player and cancel them. */
public final class ExtrapolationCommands {
    private ExtrapolationCommands() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher, Extrapolator extrapolator) {
        dispatcher.register(Commands.literal("raj").requires(source -> source.hasPermission(2))
                .then(Commands.literal("extrapolation")
                        .then(Commands.literal("queue").then(Commands.argument("player", StringArgumentType.word())
                                .then(Commands.argument("kind", StringArgumentType.word())
                                        .executes(context -> queue(context, extrapolator, 1))
                                        .then(Commands.argument("count", IntegerArgumentType.integer(1, 3))
                                                .executes(context -> queue(context, extrapolator, IntegerArgumentType.getInteger(context, "count")))))))
                        .then(Commands.literal("cancel").then(Commands.argument("id", StringArgumentType.word()).executes(context -> {
                            String id = StringArgumentType.getString(context, "id");
                            // A false result means no queued proposal had that id, and the command
                            // fails with 0.
                            if (!extrapolator.cancel(TrackingData.get(context.getSource().getServer()), id)) {
                                context.getSource().sendFailure(Component.literal("No queued proposal " + id));
                                return 0;
                            }
                            context.getSource().sendSuccess(() -> Component.literal("Cancelled proposal " + id), true);
                            return 1;
                        })))));
    }

    private static int queue(CommandContext<CommandSourceStack> context, Extrapolator extrapolator, int count) {
        var player = AnomalyCommands.player(context);
        if (player == null) return 0;
        TrackingData data = TrackingData.get(context.getSource().getServer());
        // The literal "extrapolation" is passed to the Extrapolator together with the kind and
        // count.
        int added = extrapolator.queue(player, data, StringArgumentType.getString(context, "kind"), count, "extrapolation");
        if (added == 0) {
            // When extrapolation is enabled, the Extrapolator's last recorded result explains why
            // nothing was added; otherwise the message says it is disabled.
            context.getSource().sendFailure(Component.literal("No proposal queued: "
                    + (TrackingConfig.EXTRAPOLATION_ENABLED.get() ? data.model.extrapolation.lastResult : "Extrapolation is disabled")));
            return 0;
        }
        context.getSource().sendSuccess(() -> Component.literal("Queued " + added + " proposal(s)"), true);
        // The command's result is the number of proposals actually queued, which may be fewer than
        // requested.
        return added;
    }
}
