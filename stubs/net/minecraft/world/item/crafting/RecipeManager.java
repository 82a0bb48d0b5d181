// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The recipes of the JSON files under data/<namespace>/recipe/ on the class path (read on first use). A recipe
 * naming an item that is not registered is left out.
 */
public class RecipeManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(RecipeManager.class);
    private Map<ResourceLocation, RecipeHolder<?>> recipes;

    /**
     * Unlike the game, which fills its recipes from data packs on each resource reload, this stub
     * reads the class path once, on the first call, and keeps that map from then on.
     */
    private synchronized Map<ResourceLocation, RecipeHolder<?>> recipes() {
        if (recipes != null) return recipes;
        Map<ResourceLocation, RecipeHolder<?>> loaded = new LinkedHashMap<>();
        new ResourceManager().listResources("recipe", file -> file.getPath().endsWith(".json")).forEach((file, resource) -> {
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(file.getNamespace(), file.getPath().substring(7, file.getPath().length() - 5));
            try (Reader reader = resource.openAsReader()) {
                loaded.put(id, new RecipeHolder<>(id, parse(JsonParser.parseReader(reader).getAsJsonObject())));
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read recipe " + id, e);
            } catch (RuntimeException e) {
                // The game logs a recipe that fails to parse as an error; this stub only writes a
                // debug message, so unsupported types and unknown items are skipped quietly.
                LOGGER.debug("Skipping recipe {}: {}", id, e.getMessage());
            }
        });
        return recipes = Collections.unmodifiableMap(loaded);
    }

    /** One recipe from its JSON (1.21.1 layout: type, key/pattern, ingredients, ingredient, template/base/addition, result). */
    static Recipe<?> parse(JsonObject json) {
        String type = json.get("type").getAsString().replace("minecraft:", "");
        return switch (type) {
            case "crafting_shaped" -> {
                List<String> pattern = json.getAsJsonArray("pattern").asList().stream().map(e -> e.getAsString()).toList();
                Map<Character, Ingredient> key = new LinkedHashMap<>();
                json.getAsJsonObject("key").entrySet().forEach(e -> key.put(e.getKey().charAt(0), Ingredient.fromJson(e.getValue())));
                int width = pattern.get(0).length(), height = pattern.size();
                NonNullList<Ingredient> ingredients = NonNullList.withSize(width * height, Ingredient.EMPTY);
                for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) {
                    char c = pattern.get(y).charAt(x);
                    if (c != ' ') ingredients.set(x + y * width, key.get(c));
                }
                yield new ShapedRecipe(width, height, ingredients, result(json));
            }
            case "crafting_shapeless" -> {
                List<Ingredient> list = new ArrayList<>();
                json.getAsJsonArray("ingredients").forEach(e -> list.add(Ingredient.fromJson(e)));
                yield new ShapelessRecipe(NonNullList.of(Ingredient.EMPTY, list.toArray(Ingredient[]::new)), result(json));
            }
            case "crafting_special_repairitem" -> new RepairItemRecipe();
            case "smelting", "blasting", "smoking", "campfire_cooking" -> {
                Ingredient ingredient = Ingredient.fromJson(json.get("ingredient"));
                // When cookingtime is absent, the game's serializer uses 100 ticks for campfire
                // cooking; this stub uses 600.
                int time = json.has("cookingtime") ? json.get("cookingtime").getAsInt() : type.equals("smelting") ? 200 : type.equals("campfire_cooking") ? 600 : 100;
                yield switch (type) {
                    case "smelting" -> new SmeltingRecipe(ingredient, result(json), time);
                    case "blasting" -> new BlastingRecipe(ingredient, result(json), time);
                    case "smoking" -> new SmokingRecipe(ingredient, result(json), time);
                    default -> new CampfireCookingRecipe(ingredient, result(json), time);
                };
            }
            case "smithing_transform" -> new SmithingTransformRecipe(Ingredient.fromJson(json.get("template")), Ingredient.fromJson(json.get("base")),
                    Ingredient.fromJson(json.get("addition")), result(json));
            default -> throw new IllegalArgumentException("Unsupported recipe type " + type);
        };
    }

    private static ItemStack result(JsonObject json) {
        JsonObject result = json.getAsJsonObject("result");
        var item = BuiltInRegistries.ITEM.getOptional(ResourceLocation.parse(result.get("id").getAsString()))
                .orElseThrow(() -> new IllegalArgumentException("Unknown item " + result.get("id")));
        // Only the result's id and count are read here; the game also reads its components, which
        // this stub drops.
        return new ItemStack(item, result.has("count") ? result.get("count").getAsInt() : 1);
    }

    public Collection<RecipeHolder<?>> getRecipes() { return recipes().values(); }

    public Optional<RecipeHolder<?>> byKey(ResourceLocation id) { return Optional.ofNullable(recipes().get(id)); }

    @SuppressWarnings("unchecked")
    public <I extends RecipeInput, T extends Recipe<I>> List<RecipeHolder<T>> getAllRecipesFor(RecipeType<T> type) {
        List<RecipeHolder<T>> result = new ArrayList<>();
        for (RecipeHolder<?> holder : recipes().values()) if (holder.value().getType() == type) result.add((RecipeHolder<T>) holder);
        return result;
    }

    /** The first recipe of that type that matches the input. */
    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input, Level level) {
        for (RecipeHolder<T> holder : this.<I, T>getAllRecipesFor(type)) if (holder.value().matches(input, level)) return Optional.of(holder);
        return Optional.empty();
    }
}
