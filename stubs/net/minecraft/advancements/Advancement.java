// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.advancements;

import java.util.Map;

/** An advancement's criteria by name; it is done when all are awarded. */
public record Advancement(Map<String, Criterion> criteria) {
}
