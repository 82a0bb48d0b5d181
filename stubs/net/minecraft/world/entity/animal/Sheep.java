// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.world.entity.animal;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

/** A white sheep: shearing drops 1-3 white wool and leaves it sheared. */
public class Sheep extends Animal {
    private static final ResourceLocation WOOL = ResourceLocation.withDefaultNamespace("white_wool");
    /**
     * Nothing clears this here, so wool never regrows, unlike Minecraft, where eating grass does.
     */
    private boolean sheared;

    public Sheep(EntityType<? extends Sheep> type, Level level) { super(type, level); }

    public boolean readyForShearing() { return isAlive() && !sheared && !isBaby(); }

    /**
     * The sound source is ignored in this stub; Minecraft plays the shear sound.
     */
    public void shear(SoundSource source) {
        sheared = true;
        ItemEntity wool = new ItemEntity(level(), getX(), getY() + 1, getZ(), new ItemStack(BuiltInRegistries.ITEM.get(WOOL), 1 + random.nextInt(3)));
        wool.setDefaultPickUpDelay();
        if (!wool.getItem().isEmpty()) level().addFreshEntity(wool);
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!stack.is(Items.SHEARS) || !readyForShearing()) return super.mobInteract(player, hand);
        shear(SoundSource.PLAYERS);
        stack.hurtAndBreak(1, player, hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
        return InteractionResult.SUCCESS;
    }
}
