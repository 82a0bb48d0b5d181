// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.world.damagesource;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/** A cause of damage: its kind (msgId, e.g. "player", "mob", "fall") and the entities behind it, if any. */
public class DamageSource {
    private final String msgId;
    private final Entity causingEntity;

    public DamageSource(String msgId, Entity causingEntity) {
        this.msgId = msgId;
        this.causingEntity = causingEntity;
    }

    public String getMsgId() { return msgId; }
    /** The entity responsible (the shooter of an arrow, the attacker). */
    public Entity getEntity() { return causingEntity; }

    public Component getLocalizedDeathMessage(LivingEntity victim) {
        String name = victim.getDisplayName().getString();
        return Component.literal(causingEntity == null ? name + " died (" + msgId + ")" : name + " was slain by " + causingEntity.getDisplayName().getString());
    }

    @Override public String toString() { return "DamageSource (" + msgId + ")"; }
}
