// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.world.level.block.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** Slots: 0 input, 1 fuel, 2 output. Each tick burns fuel while a recipe of its type can cook the input. */
public abstract class AbstractFurnaceBlockEntity extends BaseContainerBlockEntity {
    private final RecipeType<? extends AbstractCookingRecipe> recipeType;
    private final Map<String, Integer> recipesUsed = new LinkedHashMap<>();
    private int litTime, litDuration, cookingProgress, cookingTotalTime;

    protected AbstractFurnaceBlockEntity(BlockPos pos, BlockState state, String name, RecipeType<? extends AbstractCookingRecipe> recipeType) {
        super(pos, state, 3, name);
        this.recipeType = recipeType;
    }

    @Override public net.minecraft.world.inventory.AbstractContainerMenu createMenu(int containerId, net.minecraft.world.entity.player.Inventory inventory, net.minecraft.world.entity.player.Player player) {
        return new net.minecraft.world.inventory.FurnaceMenu(containerId, inventory, this, recipeType);
    }

    /**
     * This is an instance tick that returns on the client, whereas the game drives furnaces
     * through a static server tick.
     */
    @Override public void tick() {
        if (level == null || level.isClientSide) return;
        boolean wasLit = litTime > 0;
        if (litTime > 0) litTime--;
        ItemStack input = items.get(0), fuel = items.get(1);
        RecipeHolder<? extends AbstractCookingRecipe> recipe = input.isEmpty() ? null : level.getRecipeManager().getRecipeFor(recipeType, new SingleRecipeInput(input), level).orElse(null);
        ItemStack result = recipe == null ? ItemStack.EMPTY : recipe.value().getResultItem(level.registryAccess());
        ItemStack output = items.get(2);
        boolean canCook = !result.isEmpty() && (output.isEmpty() || ItemStack.isSameItemSameComponents(output, result) && output.getCount() + result.getCount() <= output.getMaxStackSize());
        if (litTime == 0 && canCook && getBurnDuration(fuel) > 0) {
            litTime = litDuration = getBurnDuration(fuel);
            ItemStack remainder = fuel.getCraftingRemainingItem();
            fuel.shrink(1);
            if (fuel.isEmpty()) items.set(1, remainder);
        }
        if (litTime > 0 && canCook) {
            cookingTotalTime = recipe.value().getCookingTime();
            if (++cookingProgress >= cookingTotalTime) {
                cookingProgress = 0;
                if (output.isEmpty()) items.set(2, result.copy()); else output.grow(result.getCount());
                input.shrink(1);
                // Uses are only counted here, and nothing pays them out as experience as the
                // game's furnace does when its output is taken.
                recipesUsed.merge(recipe.id().toString(), 1, Integer::sum);
            }
        } else cookingProgress = litTime > 0 ? 0 : Math.max(0, cookingProgress - 2);
        // Only the LIT state is written back here, while the game's furnace also marks itself
        // changed after a tick that burned fuel or cooked.
        if (wasLit != litTime > 0) {
            BlockState state = getBlockState().setValue(AbstractFurnaceBlock.LIT, litTime > 0);
            level.setBlock(worldPosition, state, Block.UPDATE_ALL);
        }
    }

    /** How long one fuel item burns here. */
    protected int getBurnDuration(ItemStack fuel) { return fuel.getBurnTime(recipeType); }

    @Override protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putShort("BurnTime", (short) litTime);
        tag.putShort("BurnTimeTotal", (short) litDuration);
        tag.putShort("CookTime", (short) cookingProgress);
        tag.putShort("CookTimeTotal", (short) cookingTotalTime);
        CompoundTag used = new CompoundTag();
        recipesUsed.forEach(used::putInt);
        tag.put("RecipesUsed", used);
    }

    @Override protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        litTime = tag.getShort("BurnTime");
        litDuration = tag.getShort("BurnTimeTotal");
        cookingProgress = tag.getShort("CookTime");
        cookingTotalTime = tag.getShort("CookTimeTotal");
        recipesUsed.clear();
        CompoundTag used = tag.getCompound("RecipesUsed");
        for (String key : used.getAllKeys()) recipesUsed.put(key, used.getInt(key));
    }
}
