/*
 * Runs an incubation session from the client. It copies the slot's last world to a uniquely named
 * folder on a background thread, opens the copy as a singleplayer world, and shows live
 * ActorIncubation status. When the session ends, it either deletes the copy or renames and keeps
 * it. The static current field lets the static hooks reach the active screen, and it is cleared
 * once cleanup finishes. Worker-thread updates go through the volatile fields, while world
 * opening, cleanup completion and screen switches are posted back with client.execute.
 */
package com.telmevan.raj;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.validation.ContentValidationException;

public final class RajIncubationScreen extends Screen {
	private final Screen parent;
	private final int slot;
	private Path copy;
	private String worldName = "";
	private volatile boolean cancelled;
	private volatile String message = "Preparing incubation";
	private volatile boolean failed;
	private boolean started;
	private boolean cleaning;
	private boolean keepWorld;
	private boolean simulated;
	private Button pause;
	private Button stop;
	private Button keep;
	private static RajIncubationScreen current;

	public RajIncubationScreen(Screen parent, int slot) { super(Component.literal("Incubation: slot " + slot)); this.parent = parent; this.slot = slot; }

	/**
	 * init runs again after a resize or when showRunning or the load-cancel callback re-shows this
	 * screen. Buttons are rebuilt each time, and the keep label is rebuilt from keepWorld so it
	 * stays correct, but started makes prepare run only once.
	 */
	@Override protected void init() {
		pause = addRenderableWidget(Button.builder(Component.literal("Pause"), button -> {
			ActorIncubation.paused = !ActorIncubation.paused; button.setMessage(Component.literal(ActorIncubation.paused ? "Resume" : "Pause"));
		}).bounds(width / 2 - 105, height - 42, 100, 20).build());
		stop = addRenderableWidget(Button.builder(Component.literal("Stop"), button -> onClose()).bounds(width / 2 + 5, height - 42, 100, 20).build());
		keep = addRenderableWidget(Button.builder(Component.literal(keepWorld ? "Keep world: On" : "Keep world: Off"), button -> {
			keepWorld = !keepWorld; button.setMessage(Component.literal(keepWorld ? "Keep world: On" : "Keep world: Off"));
		}).bounds(width / 2 - 105, height - 68, 210, 20).build());
		if (started) return;
		started = true;
		current = this;
		prepare();
	}

	private void prepare() {
		Minecraft client = Minecraft.getInstance();
		// Incubation refuses to start while a world is open or a server connection exists.
		if (client.getSingleplayerServer() != null || client.getConnection() != null) {
			failed = true; message = "Leave the world before starting incubation."; return;
		}
		CompletableFuture.runAsync(() -> {
			try {
				Path sourceRoot = client.getLevelSource().getBaseDir();
				Path source = IncubationWorlds.lastWorld(sourceRoot, slot);
				worldName = source.getFileName().toString();
				// A random UUID suffix keeps every copy folder distinct, so repeated runs never
				// collide.
				copy = sourceRoot.resolve("raj-incubation-" + slot + "-" + UUID.randomUUID());
				// The source world's storage access stays open while its files are copied. The
				// copy polls cancelled and reports progress into message.
				try (LevelStorageSource.LevelStorageAccess access = client.getLevelSource().validateAndCreateAccess(worldName)) {
					IncubationWorlds.copy(source, copy, () -> cancelled, value -> message = value);
				}
				// A cancel that arrives during the copy still discards the result, through the
				// catch block below.
				if (cancelled) throw new CancellationException();
				client.execute(() -> {
					// Re-checks cancelled because the user may have pressed Stop between the copy
					// finishing and this task running.
					if (cancelled) { cleanup(); return; }
					ActorKnowledge.select(null, slot, false);
					ActorIncubation.requested = true;
					message = "Loading the simulation";
					client.createWorldOpenFlows().openWorld(copy.getFileName().toString(), () -> {
						// This callback runs if world loading is cancelled. It finishes the
						// incubation and returns to this screen in the failed state, leaving the
						// copy for the Back button to clean up.
						ActorIncubation.finish(); failed = true; message = "World loading was cancelled. Learning has been kept.";
						client.setScreen(this);
					});
				});
			} catch (Exception exception) {
				// On a non-cancel failure the error is shown and cleanup waits for onClose, which
				// cleans up because failed is set.
				failed = true; message = cancelled ? "Cancelled" : "Could not start incubation: " + exception.getMessage();
				LogUtils.getLogger().warn("Raj incubation could not start", exception);
				client.execute(() -> { if (cancelled) cleanup(); });
			}
		});
	}

	/**
	 * Lets other code recognise the incubation copy by comparing a world id with the copy's folder
	 * name.
	 */
	public static boolean loadingWorld(String id) {
		return current != null && current.copy != null && current.copy.getFileName().toString().equals(id);
	}

	/**
	 * Marks that the simulation actually ran; only then can Keep world retain the copy.
	 */
	public static void showRunning() { if (current != null) { current.simulated = true; Minecraft.getInstance().setScreen(current); } }

	@Override public void tick() {
		keep.active = !cleaning && !ActorIncubation.stopping;
		pause.active = ActorIncubation.running && !ActorIncubation.stopping;
		stop.setMessage(Component.literal(failed ? "Back" : ActorIncubation.stopping ? "Saving..." : "Stop"));
		stop.active = !cleaning && !ActorIncubation.stopping;
		IntegratedServer server = minecraft.getSingleplayerServer();
		// When the integrated server has shut down during a run, this disconnects back to this
		// screen, finishes the incubation and starts cleanup.
		if (ActorIncubation.running && server != null && server.isShutdown() && !cleaning) { minecraft.disconnect(this); ActorIncubation.finish(); cleanup(); }
	}

	private void cleanup() {
		// The cleaning flag makes cleanup run once and also disables Stop, Keep and onClose.
		if (cleaning) return;
		cleaning = true; message = keepWorld && simulated ? "Keeping the progressed world" : "Removing the temporary world copy";
		// whenComplete runs whether or not the file work failed. Then, on the client thread, it
		// finishes the incubation, clears current and returns to the parent screen.
		CompletableFuture.runAsync(() -> {
			try {
				if (copy != null && Files.exists(copy)) {
					// A copy is kept only when Keep world is on and the simulation ran; an unused
					// copy is deleted even with Keep on.
					if (keepWorld && simulated) retainCopy();
					else IncubationWorlds.deleteCopy(Minecraft.getInstance().getLevelSource().getBaseDir(), copy);
				}
			} catch (IOException exception) { LogUtils.getLogger().warn("Could not remove the incubation copy at {}", copy, exception); }
		}).whenComplete((ignored, error) -> Minecraft.getInstance().execute(() -> {
			ActorIncubation.finish(); current = null; Minecraft.getInstance().setScreen(parent);
		}));
	}

	/**
	 * Renames the copy's display name to the source name plus the slot, then moves it to its kept
	 * path. The validation exception is wrapped so callers handle a single IOException.
	 */
	private void retainCopy() throws IOException {
		LevelStorageSource source = Minecraft.getInstance().getLevelSource();
		try (LevelStorageSource.LevelStorageAccess access = source.validateAndCreateAccess(copy.getFileName().toString())) {
			access.renameLevel(worldName + " - Raj Slot " + slot + " Incubation");
		} catch (ContentValidationException exception) { throw new IOException(exception); }
		copy = IncubationWorlds.keepCopy(source.getBaseDir(), copy, slot);
	}

	/**
	 * Keeps the world on exit only when Keep world is on, the simulation ran, and no cleanup has
	 * already started.
	 */
	public static void preserveOnExit() {
		if (current == null || !current.keepWorld || !current.simulated || current.cleaning) return;
		try { current.retainCopy(); } catch (IOException exception) {
			LogUtils.getLogger().warn("Could not finalize the kept incubation world at {}", current.copy, exception);
		}
	}

	/**
	 * Escape and Stop both arrive here. During a run it only requests stopping, and tick() handles
	 * the shutdown. Before a run it sets cancelled: a failed screen cleans up at once, otherwise
	 * the worker or its posted task cleans up when it sees the flag.
	 */
	@Override public void onClose() {
		if (cleaning) return;
		if (ActorIncubation.running) { ActorIncubation.stopping = true; message = "Saving learned knowledge"; }
		else { cancelled = true; message = "Cancelling incubation"; if (failed) cleanup(); }
	}
	@Override public boolean isPauseScreen() { return false; }

	@Override public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		super.render(graphics, mouseX, mouseY, partialTick);
		// Keeps the text block's top between 12 and height - 190. At height 240, min(55, 50) gives
		// 50; at 480, min(175, 290) gives 175.
		int y = Math.max(12, Math.min(height / 2 - 65, height - 190));
		graphics.drawCenteredString(font, title, width / 2, y, 0xFFFFFF);
		graphics.drawCenteredString(font, worldName, width / 2, y + 20, 0xAAAAAA);
		graphics.drawCenteredString(font, "Uses a world copy. Learned knowledge is kept.", width / 2, y + 38, 0xAAAAAA);
		// While running and not stopping, the live incubation status or "Paused" replaces the
		// local message.
		String status = ActorIncubation.running && !ActorIncubation.stopping ? ActorIncubation.paused ? "Paused" : ActorIncubation.status : message;
		List<FormattedCharSequence> lines = font.split(Component.literal(status), Math.max(100, width - 36));
		// Only the first two wrapped lines of the status are drawn.
		for (int i = 0; i < Math.min(2, lines.size()); i++) graphics.drawCenteredString(font, lines.get(i), width / 2, y + 60 + i * 11, 0xFFFFFF);
		if (ActorIncubation.running) {
			// A game day is 24000 ticks, so 48000 ticks shows as 2.0 game days.
			String speed = String.format(Locale.ROOT, "%.1fx speed | %.1f game days", ActorIncubation.speed, ActorIncubation.ticks / 24000.0);
			graphics.drawCenteredString(font, speed, width / 2, y + 88, 0xAAAAAA);
			graphics.drawCenteredString(font, ActorIncubation.actions + " actions | " + ActorIncubation.trials + " trials | "
					+ ActorIncubation.skills + " skills", width / 2, y + 102, 0xAAAAAA);
		}
	}
}
