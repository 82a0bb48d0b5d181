/*
 * Registers the operator-only "/raj actor" command tree and runs each subcommand against the
 * server's tracking data or the knowledge slots. Slot numbers are limited to 1-3 by the argument
 * bounds, so handlers never see others. Each handler reports through sendSuccess or sendFailure
 * and returns the Brigadier result, 0 on failure. Handlers that change the actor model mark the
 * tracking data dirty so the change is saved.
 */
package com.telmevan.raj;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

/** Development commands for the actor: knowledge slots, preferences, debugging, status and plans. */
public final class ActorCommands {
    private ActorCommands() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The permission check sits on the root literal, so it gates every subcommand below it.
        dispatcher.register(Commands.literal("raj").requires(source -> source.hasPermission(2))
                .then(Commands.literal("actor")
                        .then(Commands.literal("slot")
                                .then(Commands.literal("select").then(Commands.argument("slot", IntegerArgumentType.integer(1, 3))
                                        .executes(context -> slot(context, false))))
                                .then(Commands.literal("reset").then(Commands.argument("slot", IntegerArgumentType.integer(1, 3))
                                        .executes(context -> slot(context, true)))))
                        .then(Commands.literal("config").then(Commands.argument("slot", IntegerArgumentType.integer(1, 3))
                                .then(Commands.argument("key", StringArgumentType.word())
                                        .then(Commands.argument("value", StringArgumentType.greedyString())
                                                .executes(ActorCommands::config)))))
                        .then(Commands.literal("debug").executes(ActorCommands::debug))
                        .then(Commands.literal("status").executes(ActorCommands::status))
                        .then(Commands.literal("plan").then(Commands.argument("recurring", BoolArgumentType.bool())
                                .then(Commands.argument("methods", StringArgumentType.greedyString())
                                        .executes(ActorCommands::plan))))));
    }

    /**
     * Returns the slot number itself as the command result, so a success yields 1, 2 or 3.
     */
    private static int slot(CommandContext<CommandSourceStack> context, boolean reset) {
        int slot = IntegerArgumentType.getInteger(context, "slot");
        var server = context.getSource().getServer();
        ActorKnowledge.select(server, slot, reset);
        // Attachment is checked after select because select may refuse the slot file; the failed
        // attach then leaves its reason in the actor's status, which is what gets shown.
        if (!ActorKnowledge.attached(server)) {
            context.getSource().sendFailure(Component.literal(TrackingData.get(server).model.actor.status));
            return 0;
        }
        context.getSource().sendSuccess(() -> Component.literal((reset ? "Reset" : "Selected") + " Raj knowledge slot " + slot), true);
        return slot;
    }

    private static int config(CommandContext<CommandSourceStack> context) {
        int slot = IntegerArgumentType.getInteger(context, "slot");
        String key = StringArgumentType.getString(context, "key");
        // This is a detached copy, so set() below changes nothing stored until it is passed to the
        // server overload.
        ActorPreferences preferences = ActorKnowledge.preferences(slot);
        try {
            // An unknown key or unparsable value throws IllegalArgumentException, whose message is
            // shown to the sender.
            preferences.set(key, StringArgumentType.getString(context, "value"));
        } catch (IllegalArgumentException exception) {
            context.getSource().sendFailure(Component.literal(exception.getMessage()));
            return 0;
        }
        // When this slot is attached the actor uses the preferences at once; otherwise they are
        // written straight to the slot file, and false means that write failed.
        if (!ActorKnowledge.preferences(context.getSource().getServer(), slot, preferences)) {
            context.getSource().sendFailure(Component.literal("Raj slot " + slot + ": " + key + " could not be stored"));
            return 0;
        }
        context.getSource().sendSuccess(() -> Component.literal("Raj slot " + slot + ": " + key + " updated"), true);
        return 1;
    }

    private static int debug(CommandContext<CommandSourceStack> context) {
        TrackingData data = TrackingData.get(context.getSource().getServer());
        // Flips the flag rather than setting it, so running the command twice restores the
        // previous state.
        data.model.actor.debug = !data.model.actor.debug;
        data.setDirty();
        context.getSource().sendSuccess(() -> Component.literal("Raj debug " + (data.model.actor.debug ? "on" : "off")), false);
        return 1;
    }

    private static int status(CommandContext<CommandSourceStack> context) {
        var server = context.getSource().getServer();
        TrackingData data = TrackingData.get(server);
        List<String> lines = new ArrayList<>();
        // The goal line comes first, followed by activity and performance; the headspace parts add
        // a varying number of lines.
        lines.add("Goal: " + ActorNeeds.goal(data.model.actor) + ". " + data.model.actor.status);
        lines.add(ActorDebug.activity(data.model.actor));
        lines.add(ActorEngine.get(server, data).performance());
        lines.addAll(ActorHeadspace.details(server));
        lines.addAll(ActorHeadspace.queue(server, data));
        lines.forEach(line -> context.getSource().sendSuccess(() -> Component.literal(line), false));
        // The result is the number of lines sent, not a success flag.
        return lines.size();
    }

    private static int plan(CommandContext<CommandSourceStack> context) {
        TrackingData data = TrackingData.get(context.getSource().getServer());
        // Splitting on runs of spaces leaves an empty first element when the text starts with a
        // space, e.g. " mine  smelt" gives "", "mine", "smelt"; the filter drops it.
        List<String> methods = Arrays.stream(StringArgumentType.getString(context, "methods").split(" +")).filter(s -> !s.isEmpty()).toList();
        try {
            // Rejected methods throw IllegalArgumentException before setDirty, so a refused plan
            // does not mark the data dirty.
            var plan = ActorStrategies.define(data.model.actor, methods, BoolArgumentType.getBool(context, "recurring"), data.model.clock);
            data.setDirty();
            context.getSource().sendSuccess(() -> Component.literal("Plan " + plan.id + " with " + plan.stages.size() + " stages"), false);
            return 1;
        } catch (IllegalArgumentException exception) {
            context.getSource().sendFailure(Component.literal(exception.getMessage()));
            return 0;
        }
    }
}
