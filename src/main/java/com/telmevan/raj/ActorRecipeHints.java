/*
 * Pulls from a recipe's raw JSON the facts a planner needs: type, processing time, loop count,
 * fluid and heat requirements, nested sequence stages, input option groups, tools, fuels and
 * outputs. read loads the JSON resource behind a recipe holder and parses it. When the JSON gives
 * no item inputs or omits the output, read fills them in from the holder's ingredients and result
 * item. It returns null whenever no usable inputs come out.
 */
package com.telmevan.raj;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;

public final class ActorRecipeHints {
    /**
     * Each entry of inputs is one slot's list of acceptable item ids; processingTicks defaults to
     * 200 and loops to 1 when the JSON omits them.
     */
    public static final class Process {
        public String recipe = "";
        public String type = "";
        public int processingTicks = 200;
        public int loops = 1;
        public List<String> requirements = new ArrayList<>();
        public List<Process> sequence = new ArrayList<>();
        public List<List<String>> inputs = new ArrayList<>();
        public List<String> tools = new ArrayList<>();
        public List<String> fuels = new ArrayList<>();
        public List<String> outputs = new ArrayList<>();
    }

    private ActorRecipeHints() {
    }

    static Process parse(String recipe, JsonObject json) {
        return parse(recipe, json, 0);
    }

    private static Process parse(String recipe, JsonObject json, int depth) {
        Process result = new Process();
        result.recipe = recipe;
        if (json.has("type") && json.get("type").isJsonPrimitive()) {
            result.type = json.get("type").getAsString();
        }
        if (json.has("processing_time") && json.get("processing_time").isJsonPrimitive()) {
            // Clamped to 20..400 ticks, so a stated 1000 becomes 400 and 5 becomes 20.
            result.processingTicks = Math.clamp(json.get("processing_time").getAsInt(), 20, 400);
        }
        if (json.has("loops") && json.get("loops").isJsonPrimitive()) {
            result.loops = Math.clamp(json.get("loops").getAsInt(), 1, 32);
        }
        for (String field : List.of("heat_requirement", "fluid", "fluids", "fluid_ingredients")) {
            if (json.has(field)) {
                // Kept as the field name plus the raw JSON text, with no further interpretation.
                result.requirements.add(field + ":" + json.get(field));
            }
        }
        // Stages are parsed recursively at depths 0 through 2 only, with at most 16 stages per
        // level, which bounds work on deeply nested data.
        if (depth < 3 && json.has("sequence") && json.get("sequence").isJsonArray()) {
            for (JsonElement stage : json.getAsJsonArray("sequence")) {
                if (stage.isJsonObject() && result.sequence.size() < 16) {
                    result.sequence.add(parse(recipe, stage.getAsJsonObject(), depth + 1));
                }
            }
        }
        for (String field : List.of("ingredient", "ingredients", "input", "inputs", "template", "base", "addition")) {
            JsonElement value = json.get(field);
            if (value == null) {
                continue;
            }
            // A plural field holding an array contributes one input group per element; anything
            // else becomes a single group.
            if (field.endsWith("s") && value.isJsonArray()) {
                value.getAsJsonArray().forEach(group -> addInput(result, group));
            } else {
                addInput(result, value);
            }
        }
        result.tools.addAll(options(json.get("tool")));
        result.fuels.addAll(options(json.get("fuel")));
        // The set drops ids repeated across result, results and output while keeping first-seen
        // order.
        LinkedHashSet<String> outputs = new LinkedHashSet<>();
        outputs.addAll(options(json.get("result")));
        outputs.addAll(options(json.get("results")));
        outputs.addAll(options(json.get("output")));
        result.outputs.addAll(outputs);
        return result;
    }

    private static List<String> options(JsonElement value) {
        return value == null ? List.of() : new ArrayList<>(ActorDiscovery.hints(value, new int[]{128}));
    }

    private static void addInput(Process process, JsonElement value) {
        // Fluid objects become requirements rather than item inputs, so they never use up one of
        // the nine input groups.
        if (value.isJsonObject() && (value.getAsJsonObject().has("fluid") || value.getAsJsonObject().has("fluid_tag"))) {
            process.requirements.add("fluid_input:" + value);
            return;
        }
        List<String> options = options(value);
        // Empty option lists are dropped and at most nine groups are kept.
        if (!options.isEmpty() && process.inputs.size() < 9) {
            process.inputs.add(options);
        }
    }

    static Process read(ServerLevel level, RecipeHolder<?> holder) {
        // A recipe id such as ns:path maps to the resource ns:recipe/path.json.
        ResourceLocation location = ResourceLocation.fromNamespaceAndPath(holder.id().getNamespace(),
                "recipe/" + holder.id().getPath() + ".json");
        Optional<Resource> resource = level.getServer().getResourceManager().getResource(location);
        if (resource.isEmpty()) {
            return null;
        }
        try (BufferedReader reader = resource.get().openAsReader()) {
            JsonElement value = JsonParser.parseReader(reader);
            if (!value.isJsonObject()) {
                return null;
            }
            Process result = parse(holder.id().toString(), value.getAsJsonObject());
            if (result.inputs.isEmpty()) {
                // Used only when the JSON gave no inputs; each ingredient contributes up to 16
                // item ids.
                holder.value().getIngredients().forEach(ingredient -> {
                    List<String> choices = Arrays.stream(ingredient.getItems()).limit(16L).map(ActorInventory::id).toList();
                    if (!choices.isEmpty() && result.inputs.size() < 9) {
                        result.inputs.add(choices);
                    }
                });
            }
            ItemStack output = holder.value().getResultItem(level.registryAccess());
            if (!output.isEmpty() && !result.outputs.contains(ActorInventory.id(output))) {
                result.outputs.add(ActorInventory.id(output));
            }
            // Both read failures and runtime errors such as malformed JSON or non-numeric fields
            // yield null, like a missing resource.
            return result.inputs.isEmpty() ? null : result;
        } catch (IOException | RuntimeException exception) {
            return null;
        }
    }
}
