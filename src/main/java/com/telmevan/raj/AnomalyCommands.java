/*
 * Registers the /raj anomaly commands, which need permission level 2. list sends one feedback line
 * per anomaly definition from the AnomalyManager and returns how many there are; trigger looks up
 * an online player by name and asks the manager to fire the named anomaly, optionally at given x y
 * z coordinates. The player() helper is package-visible and shared with ExtrapolationCommands, so
 * both command sets report an unknown player the same way.
 */
package com.telmevan.raj;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** Development commands that list the anomalies and trigger one for a player. */
public final class AnomalyCommands {
    private AnomalyCommands() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher, AnomalyManager anomalies) {
        // The permission check sits on the raj node itself, so every subcommand below inherits it.
        dispatcher.register(Commands.literal("raj").requires(source -> source.hasPermission(2))
                .then(Commands.literal("anomaly")
                        .then(Commands.literal("list").executes(context -> {
                            var definitions = anomalies.definitions();
                            // Each line goes to the caller only; false keeps it from being
                            // broadcast to other operators.
                            definitions.forEach(definition -> context.getSource().sendSuccess(() -> Component.literal(definition.id()
                                    + " (" + definition.name() + "): " + definition.trigger()), false));
                            // The command's result is the number of definitions listed.
                            return definitions.size();
                        }))
                        .then(Commands.literal("trigger").then(Commands.argument("id", StringArgumentType.word())
                                .then(Commands.argument("player", StringArgumentType.word())
                                        .executes(context -> trigger(context, anomalies, null))
                                        .then(Commands.argument("x", IntegerArgumentType.integer())
                                                .then(Commands.argument("y", IntegerArgumentType.integer())
                                                        .then(Commands.argument("z", IntegerArgumentType.integer())
                                                                .executes(context -> trigger(context, anomalies, new BlockPos(
                                                                        IntegerArgumentType.getInteger(context, "x"),
                                                                        IntegerArgumentType.getInteger(context, "y"),
                                                                        IntegerArgumentType.getInteger(context, "z"))))))))))));
    }

    /** The player named by the "player" argument; null, with the failure told, when none is online. */
    static ServerPlayer player(CommandContext<CommandSourceStack> context) {
        String name = StringArgumentType.getString(context, "player");
        // Only players currently online are found, by exact name.
        var player = context.getSource().getServer().getPlayerList().getPlayerByName(name);
        if (player == null) context.getSource().sendFailure(Component.literal("No player named " + name));
        return player;
    }

    private static int trigger(CommandContext<CommandSourceStack> context, AnomalyManager anomalies, BlockPos pos) {
        var player = player(context);
        // The failure was already sent by player(); 0 marks the command as failed.
        if (player == null) return 0;
        // pos is null when the command was given without coordinates.
        Anomaly.Result result = anomalies.trigger(StringArgumentType.getString(context, "id"), player, pos);
        if (!result.applied()) {
            context.getSource().sendFailure(Component.literal(result.message()));
            return 0;
        }
        // true also shows the success to other operators who receive command feedback.
        context.getSource().sendSuccess(() -> Component.literal(result.message() + " (" + result.affected() + " changed)"), true);
        // The command's result is the number of changes the anomaly made.
        return result.affected();
    }
}
