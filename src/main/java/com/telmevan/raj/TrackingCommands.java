/*
 * Registers the operator-only "raj tracking" command tree, which has two leaves. "report" takes
 * the source's server, serializes its tracking report with TrackingData.GSON and writes it into
 * the world's root folder. "scans" reads the scanner handed to register and reports how many build
 * scans are still queued. The permission check sits on the root literal, so both leaves need level
 * 2.
 */
package com.telmevan.raj;

import com.mojang.brigadier.CommandDispatcher;

import java.io.IOException;
import java.nio.file.Files;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.storage.LevelResource;

/** Development commands that write the tracking report and show the existing-build scan queue. */
public final class TrackingCommands {
    private TrackingCommands() {
    }

    /**
     * The scanner is captured by the "scans" lambda, so it must be the same instance that queues
     * the build scans.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher, ExistingBuildScanner scanner) {
        dispatcher.register(Commands.literal("raj").requires(source -> source.hasPermission(2))
                .then(Commands.literal("tracking")
                        .then(Commands.literal("report").executes(context -> {
                            var server = context.getSource().getServer();
                            // The report always lands at the same path, so each run replaces the
                            // previous file.
                            var path = server.getWorldPath(LevelResource.ROOT).resolve("raj_tracking_report.json");
                            try {
                                Files.writeString(path, TrackingData.GSON.toJson(TrackingData.get(server).report()));
                            } catch (IOException exception) {
                                context.getSource().sendFailure(Component.literal("Could not write " + path + ": " + exception.getMessage()));
                                // A result of 0 separates a failed write from a written report,
                                // which returns 1.
                                return 0;
                            }
                            context.getSource().sendSuccess(() -> Component.literal("Tracking report written to " + path), false);
                            return 1;
                        }))
                        .then(Commands.literal("scans").executes(context -> {
                            int pending = scanner.pending();
                            context.getSource().sendSuccess(() -> Component.literal("Pending build scans: " + pending), false);
                            // The pending count doubles as the command's result, so three queued
                            // scans give 3 and an empty queue gives 0.
                            return pending;
                        }))));
    }
}
