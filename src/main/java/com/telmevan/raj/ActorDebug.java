/*
 * In development builds, for actors with debug on, it builds a status line from goal, status,
 * need, supply comparison and activity. It broadcasts that line as a system message to every
 * player that isRaj does not identify. event stores one pending event per actor, and a later event
 * replaces an unsent one. The next broadcast appends that event. Each instance runs update at most
 * once per 40 clock ticks and remembers the last state and inventory hash. Repeated updates
 * therefore skip unchanged lines unless an event or heartbeat is due, and an unchanged inventory
 * is not listed again.
 */
package com.telmevan.raj;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.stream.Collectors;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

public final class ActorDebug {
	private String last = "";
	/**
	 * Starting at -20 means the first broadcast can happen once clock reaches 20, since update
	 * returns while clock minus tick is below 40.
	 */
	private long tick = -20L;
	private int inventoryHash;
	private static final Map<TrackingData, String> EVENTS = new WeakHashMap<>();

	// Queues an event to be appended to the next debug broadcast for this actor.
	public static void event(TrackingData data, String type, String detail) {
		if (RajBuild.development() && data.model.actor.debug) {
			// A type such as "agenda.crafted" is shown as "agenda crafted".
			EVENTS.put(data, (type.replace('_', ' ').replace('.', ' ')) + ": " + readable(detail));
		}
	}

	private static String readable(String text) {
		return text.replace("minecraft:", "").replace('_', ' ');
	}

	public void update(TrackingData data, MinecraftServer server) {
		var actor = data.model.actor;
		// Clearing last and any pending event here makes re-enabling debug send a fresh line
		// immediately.
		if (!RajBuild.development() || !actor.debug) {
			last = "";
			EVENTS.remove(data);
			return;
		}
		if (data.model.clock - tick < 40) return; tick = data.model.clock;
		var state = "Goal: " + goal(actor) + ". " + readable(actor.status);
		if (!actor.need.isEmpty()) state += ". Looking for " + readable(actor.need) + " x" + actor.needCount;
		if (!actor.acquisitionDetail.isEmpty()) state += ". Supply comparison: " + readable(actor.acquisitionDetail);
		if (!actor.activity.isEmpty()) state += ". " + activity(actor);
		var event = EVENTS.remove(data);
		// Broadcast on change, on a pending event, or as a periodic heartbeat.
		if (!state.equals(last) || event != null || data.model.clock % 200L < 40L) {
			var message = "[Raj] " + state;
			if (event != null) message += ". " + event;
			// The carried items are listed only when the inventory hash differs from the one last
			// sent.
			if (inventoryHash != actor.inventory.hashCode()) {
				inventoryHash = actor.inventory.hashCode();
				var inv = new ActorInventory(actor, server.registryAccess());
				var items = inv.slots.stream().filter(stack -> !stack.isEmpty())
					.map(stack -> stack.getHoverName().getString() + " x" + stack.getCount())
					.collect(Collectors.joining(", "));
				message += ". Carrying: " + (items.isEmpty() ? "nothing" : items);
			}
			var sendable = Component.literal(message);
			for (var player : server.getPlayerList().getPlayers()) if (!ActorIdentity.isRaj(player.getGameProfile())) player.sendSystemMessage(sendable);
			// last advances only when a message goes out.
			last = state;
		}
	}

	public static String activity(ActorModel actor) {
		if (actor.activity.equals("upkeep")) {
			// Without a base the total is 0, and capping the cursor keeps the count from exceeding
			// the total.
			var total = actor.base() == null ? 0 : actor.base().blocks.size();
			return "Upkeep: checked " + Math.min(actor.activityCursor, total) + " of " + total + " recorded base blocks";
		}
		if (actor.activity.equals("manage base")) return "Managing storage and workstations at the base";
		if (actor.activitySteps.isEmpty()) return "Activity: " + readable(actor.activity) + "; preparing an action or choosing an experiment";
		// A cursor of 5 over 3 steps reports 3 of 3.
		return "Activity: " + readable(actor.activity) + "; completed " + Math.min(actor.activityCursor, actor.activitySteps.size()) + " of " + actor.activitySteps.size() + " steps; " + readable(actor.activityModification);
	}

	private static String goal(ActorModel actor) {
		return readable(ActorNeeds.goal(actor));
	}
}
