// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.world.entity.animal;

import java.util.Map;
import java.util.Set;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * A breedable mob: fed its food it falls in love for 600 ticks; two in love within 8 blocks make a
 * baby (age -24000, grows up as age counts to 0) and wait 6000 ticks.
 */
public abstract class Animal extends Mob {
    /**
     * Only these four animals have food here; Minecraft's tags also feed chickens torchflower
     * seeds and pitcher pods, and feed other animals.
     */
    private static final Map<String, Set<String>> FOOD = Map.of(
            "minecraft:cow", Set.of("minecraft:wheat"), "minecraft:sheep", Set.of("minecraft:wheat"),
            "minecraft:pig", Set.of("minecraft:carrot", "minecraft:potato", "minecraft:beetroot"),
            "minecraft:chicken", Set.of("minecraft:wheat_seeds", "minecraft:melon_seeds", "minecraft:pumpkin_seeds", "minecraft:beetroot_seeds"));
    private int age, inLove;

    protected Animal(EntityType<? extends Animal> type, Level level) { super(type, level); }

    @Override
    public void tick() {
        super.tick();
        if (age != 0) age += age < 0 ? 1 : -1;
        // Pairs breed at once here, without Minecraft's breed goal walking them together first.
        if (inLove > 0 && --inLove > 0) breed();
    }

    private void breed() {
        Animal partner = level().getEntitiesOfClass(Animal.class, getBoundingBox().inflate(8),
                other -> other != this && other.getType() == getType() && other.isInLove()).stream().findFirst().orElse(null);
        if (partner == null || !(getType().create(level()) instanceof Animal baby)) return;
        baby.age = -24000;
        baby.setPos(getX(), getY(), getZ());
        level().addFreshEntity(baby);
        age = partner.age = 6000;
        inLove = partner.inLove = 0;
    }

    public boolean isFood(ItemStack stack) {
        return FOOD.getOrDefault(BuiltInRegistries.ENTITY_TYPE.getKey(getType()).toString(), Set.of())
                .contains(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
    }

    @Override public boolean isBaby() { return age < 0; }
    public boolean canFallInLove() { return age == 0 && inLove <= 0; }
    public boolean isInLove() { return inLove > 0; }
    public void setInLove(Player player) { inLove = 600; }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // A fed baby grows faster in Minecraft, not in this stub.
        if (!isFood(stack) || !canFallInLove()) return InteractionResult.PASS;
        if (!player.getAbilities().instabuild) stack.shrink(1);
        setInLove(player);
        return InteractionResult.SUCCESS;
    }
}
