// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** What one recipe slot accepts: any of some items and/or the items of some tags. An empty ingredient accepts only EMPTY. */
public final class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient EMPTY = new Ingredient(List.of(), List.of());
    private final List<Item> items;
    private final List<TagKey<Item>> tags;
    private ItemStack[] resolved;

    private Ingredient(List<Item> items, List<TagKey<Item>> tags) { this.items = items; this.tags = tags; }

    /** {"item": id}, {"tag": id}, or an array of those; unknown item ids are left out, none known is an error. */
    public static Ingredient fromJson(JsonElement json) {
        List<Item> items = new ArrayList<>();
        List<TagKey<Item>> tags = new ArrayList<>();
        for (JsonElement element : json.isJsonArray() ? json.getAsJsonArray().asList() : List.of(json)) {
            JsonObject value = element.getAsJsonObject();
            if (value.has("tag")) tags.add(TagKey.create(Registries.ITEM, ResourceLocation.parse(value.get("tag").getAsString())));
            else BuiltInRegistries.ITEM.getOptional(ResourceLocation.parse(value.get("item").getAsString())).ifPresent(items::add);
        }
        Ingredient ingredient = new Ingredient(List.copyOf(items), List.copyOf(tags));
        if (ingredient.isEmpty()) throw new IllegalArgumentException("No known item in ingredient " + json);
        return ingredient;
    }

    /** One stack of each accepted item (tag contents as bound now). */
    public ItemStack[] getItems() {
        if (resolved == null) {
            Set<Item> all = new LinkedHashSet<>(items);
            for (TagKey<Item> tag : tags) for (var holder : BuiltInRegistries.ITEM.getTagOrEmpty(tag)) all.add(holder.value());
            resolved = all.stream().map(ItemStack::new).toArray(ItemStack[]::new);
        }
        return resolved;
    }

    @Override public boolean test(ItemStack stack) {
        if (stack == null) return false;
        if (isEmpty()) return stack.isEmpty();
        for (ItemStack option : getItems()) if (stack.is(option.getItem())) return true;
        return false;
    }

    public boolean isEmpty() { return getItems().length == 0; }
    public boolean isSimple() { return true; }
}
