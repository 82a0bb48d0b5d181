// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.advancements;

/** Met when its trigger fires with this subject (an item, recipe or dimension id; "" for any). */
public record Criterion(CriteriaTriggers.Trigger trigger, String subject) {
}
