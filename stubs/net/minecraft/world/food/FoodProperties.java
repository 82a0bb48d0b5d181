// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.world.food;

import java.util.List;

/** What eating an item gives; effects are (effect id, chance) pairs, empty for plain food. */
public record FoodProperties(int nutrition, float saturation, boolean canAlwaysEat, float eatSeconds, List<PossibleEffect> effects) {
    public record PossibleEffect(String effect, float probability) { }

    public static FoodProperties of(int nutrition, float saturationModifier, PossibleEffect... effects) {
        return new FoodProperties(nutrition, nutrition * saturationModifier * 2F, false, 1.6F, List.of(effects));
    }
}
