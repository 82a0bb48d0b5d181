// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.world.item.crafting;

public interface RecipeType<T extends Recipe<?>> {
    RecipeType<CraftingRecipe> CRAFTING = simple("crafting");
    RecipeType<SmeltingRecipe> SMELTING = simple("smelting");
    RecipeType<BlastingRecipe> BLASTING = simple("blasting");
    RecipeType<SmokingRecipe> SMOKING = simple("smoking");
    RecipeType<CampfireCookingRecipe> CAMPFIRE_COOKING = simple("campfire_cooking");
    RecipeType<SmithingRecipe> SMITHING = simple("smithing");

    static <T extends Recipe<?>> RecipeType<T> simple(String id) {
        return new RecipeType<>() { @Override public String toString() { return "minecraft:" + id; } };
    }
}
