// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

/** Boolean game rules, each with its default value. */
public class GameRules {
    public record Key<T>(String id, boolean defaultValue) { }

    public static final Key<BooleanValue> RULE_KEEPINVENTORY = new Key<>("keepInventory", false);
    public static final Key<BooleanValue> RULE_SHOWDEATHMESSAGES = new Key<>("showDeathMessages", true);
    public static final Key<BooleanValue> RULE_DAYLIGHT = new Key<>("doDaylightCycle", true);
    private final Map<Key<BooleanValue>, BooleanValue> rules = new HashMap<>();

    public static final class BooleanValue {
        private boolean value;

        private BooleanValue(boolean value) { this.value = value; }

        public boolean get() { return value; }
    }

    public BooleanValue getRule(Key<BooleanValue> key) { return rules.computeIfAbsent(key, k -> new BooleanValue(k.defaultValue())); }
    public boolean getBoolean(Key<BooleanValue> key) { return getRule(key).get(); }
}
