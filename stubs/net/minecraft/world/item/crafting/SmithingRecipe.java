// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.world.item.crafting;

public interface SmithingRecipe extends Recipe<SmithingRecipeInput> {
    @Override default RecipeType<?> getType() { return RecipeType.SMITHING; }
    @Override default boolean canCraftInDimensions(int width, int height) { return width >= 3 && height >= 1; }

    boolean isTemplateIngredient(net.minecraft.world.item.ItemStack stack);
    boolean isBaseIngredient(net.minecraft.world.item.ItemStack stack);
    boolean isAdditionIngredient(net.minecraft.world.item.ItemStack stack);
}
