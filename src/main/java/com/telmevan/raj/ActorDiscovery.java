/*
 * Builds experimental "research" lessons that have a server-side actor try interactions on nearby
 * block-entity blocks and then submits them through ActorHeadspace.submit. Each server gets a
 * catalog that scans the recipe manager a few recipes per call and keeps the recipe processes that
 * ActorRecipeHints can read. research gates on timing and picks candidate blocks. It first tries
 * directed, which bases a lesson on a catalogued process, and otherwise pairs two items drawn from
 * the inventory and from recipe hints. Counters on the actor decide the block, the process or
 * items, and the variation, so successive calls work through the combinations in turn. measured
 * later records which inventory gains a successful research trial produced.
 */
package com.telmevan.raj;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class ActorDiscovery {
    /**
     * Scan state for one server: the recipe iterator is captured once when the catalog is created
     * and is consumed across many calls.
     */
    private static final class Catalog {
        Iterator<RecipeHolder<?>> pending;
        List<ActorRecipeHints.Process> processes = new ArrayList<>();
    }

    /**
     * Keyed weakly by server, so an entry can lapse once its server is unreachable; clear drops it
     * explicitly.
     */
    private static final Map<MinecraftServer, Catalog> CATALOGS = new WeakHashMap<>();

    private ActorDiscovery() {
    }

    /**
     * Removing the entry makes the next catalog call start a fresh recipe scan.
     */
    public static void clear(MinecraftServer server) {
        CATALOGS.remove(server);
    }

    /**
     * Creates the catalog on first use and then advances the scan by at most 16 recipes per call,
     * stopping early at the deadline or when the iterator runs out. Callers therefore see a
     * partial process list until the scan is done.
     */
    private static Catalog catalog(ServerLevel level) {
        Catalog catalog = CATALOGS.computeIfAbsent(level.getServer(), ignored -> {
            Catalog created = new Catalog();
            created.pending = level.getRecipeManager().getRecipes().iterator();
            return created;
        });
        // Reads a few recipes per call, bounded by roughly one millisecond.
        long deadline = System.nanoTime() + 1_000_000L;
        for (int examined = 0; examined < 16 && catalog.pending.hasNext() && System.nanoTime() < deadline
                ; examined++) {
            RecipeHolder<?> recipe = catalog.pending.next();
            // Recipes that ActorRecipes.supported accepts are skipped and never become processes.
            if (ActorRecipes.supported(recipe)) continue;
            ActorRecipeHints.Process process = ActorRecipeHints.read(level, recipe);
            // The list is capped at 512; processes read after that are consumed but dropped.
            if (process != null && catalog.processes.size() < 512) catalog.processes.add(process);
        }
        return catalog;
    }

    /**
     * Decodes seed into choices: seed mod 6 indexes Direction.values() and (seed/6) mod 3 picks
     * the mechanism. For example, seed 14 gives index 2 (NORTH) and 14/6=2, so mechanism 2
     * ("machine_insert"). Returns an empty list when any input group has no options.
     */
    static List<ActorModel.ObservedAction> steps(ActorRecipeHints.Process process, TrackingModel.Point block,
            ExtrapolationModel.BlockValue state, Map<String, Integer> counts, long seed) {
        List<ActorModel.ObservedAction> actions = new ArrayList<>();
        int mechanism = Math.floorMod(seed / 6L, 3);
        String direction = Direction.values()[Math.floorMod(seed, 6)].name();
        List<String> items = new ArrayList<>();
        for (List<String> options : process.inputs) {
            if (options.isEmpty()) return List.of();
            // Prefers the first option the actor holds; otherwise picks an option by (seed/6) mod
            // the group size.
            items.add(options.stream().filter(id -> counts.getOrDefault(id, 0) > 0).findFirst()
                    .orElse(options.get(Math.floorMod(seed / 6L, options.size()))));
        }
        // Processes without tools are fed by insertion. Mechanism 0 first right-clicks with an
        // empty hand, then uses workstation_insert. Mechanism 1 uses right_click and mechanism 2
        // uses machine_insert. Only the first fuel is added.
        if (process.tools.isEmpty()) {
            if (mechanism == 0) actions.add(step(block, state, "right_click", "minecraft:air",
                    state.id(), direction, false));
            String action = mechanism == 0 ? "workstation_insert"
                    : mechanism == 1 ? "right_click" : "machine_insert";
            for (String item : items) actions.add(step(block, state, action, item, state.id(), direction,
                    false));
            if (!process.fuels.isEmpty()) actions.add(step(block, state, action, process.fuels.getFirst(),
                    state.id(), direction, false));
        } else {
            // Processes with tools right-click each input onto the block, in the offhand when seed
            // is odd, then right-click with one tool chosen like the inputs.
            for (String item : items) actions.add(step(block, state, "right_click", item,
                    state.id(), direction, seed % 2L == 1L));
            String tool = process.tools.stream().filter(id -> counts.getOrDefault(id, 0) > 0).findFirst()
                    .orElse(process.tools.get(Math.floorMod(seed / 6L, process.tools.size())));
            actions.add(step(block, state, "right_click", tool, state.id(), direction, false));
        }
        // Without tools the wait is processingTicks plus 200 for odd seeds, capped at 400; for
        // example, 300 ticks with an odd seed gives 500, which is capped to 400. With tools the
        // wait is fixed at 20.
        actions.add(new ActorModel.ObservedAction(block, "wait", "minecraft:air", state.id(),
                state, state, "", direction, "MAIN_HAND", false, 0F, 0F,
                Map.of("wait_ticks", (double) (process.tools.isEmpty()
                        ? Math.min(400, process.processingTicks + Math.floorMod(seed, 2) * 200) : 20))));
        // The take step exists only for processes without tools. Mechanism 1 right-clicks the
        // block itself in the offhand. The other mechanisms target the first output, or "" when
        // there is none.
        if (process.tools.isEmpty()) actions.add(step(block, state,
                mechanism == 0 ? "workstation_take"
                        : mechanism == 1 ? "right_click" : "machine_take", "minecraft:air",
                mechanism == 1 ? state.id()
                        : process.outputs.isEmpty() ? "" : process.outputs.getFirst(), direction,
                mechanism == 1));
        // Every non-empty sequence ends with a pickup aimed at the first output.
        actions.add(step(block, state, "pickup", "minecraft:air",
                process.outputs.isEmpty() ? "" : process.outputs.getFirst(), direction, false));
        return actions;
    }

    /**
     * Uses the same block state for both state fields, so the step carries no expected state
     * change.
     */
    private static ActorModel.ObservedAction step(TrackingModel.Point block,
            ExtrapolationModel.BlockValue state, String action, String item, String target,
            String direction, boolean offhand) {
        return new ActorModel.ObservedAction(block, action, item, target, state, state, "",
                direction, "MAIN_HAND", offhand, 0F, 0F);
    }

    /**
     * World-aware variant: only for processes without tools on mechanism 2, it adds an "operate"
     * step at another block entity within the surrounding 5x5x5 cube. That step waits 400 ticks.
     */
    static List<ActorModel.ObservedAction> steps(ServerLevel level, ActorRecipeHints.Process process,
            TrackingModel.Point block, Map<String, Integer> counts, long seed) {
        List<ActorModel.ObservedAction> actions = steps(process, block,
                BlockValues.of(level.getBlockState(ActorWorld.pos(block))), counts, seed);
        if (actions.isEmpty() || !process.tools.isEmpty()
                || Math.floorMod(seed / 6L, 3) != 2) return actions;
        List<BlockPos> controls = new ArrayList<>();
        BlockPos center = ActorWorld.pos(block);
        // immutable() is required because betweenClosed reuses one mutable position across
        // iterations.
        for (BlockPos candidate : BlockPos.betweenClosed(center.offset(-2, -2, -2),
                center.offset(2, 2, 2))) {
            if (!candidate.equals(center) && Visibility.loaded(level, candidate)
                    && level.getBlockEntity(candidate) != null && ActorHeadspace.safe(level.getBlockState(candidate)))
                controls.add(candidate.immutable());
        }
        if (controls.isEmpty()) return actions;
        // The control block is picked by (seed/18) mod the candidate count, so seeds differing by
        // 18 move to another control.
        BlockPos control = controls.get(Math.floorMod(seed / 18L, controls.size()));
        ExtrapolationModel.BlockValue controlState = BlockValues.of(level.getBlockState(control));
        ActorModel.ObservedAction operation = new ActorModel.ObservedAction(
                BehaviorTracker.point(level, control), "operate", "minecraft:air",
                controlState.id(), controlState, controlState, "", "UP", "MAIN_HAND",
                false, 0F, 0F, Map.of("wait_ticks", 400.0));
        // The operate step goes before the first wait; steps always adds a wait, and orElse(0)
        // would place it at the front.
        int wait = IntStream.range(0, actions.size())
                .filter(index -> actions.get(index).action().equals("wait")).findFirst().orElse(0);
        actions.add(wait, operation);
        return actions;
    }

    /**
     * Builds one lesson from a catalogued process, returning false when nothing can be tried.
     * Candidates are processes whose outputs match a request, the need or the craft request.
     * Failing that, they are processes with any input the actor holds, and failing that, every
     * process.
     */
    private static boolean directed(ServerLevel level, TrackingData data, List<TrackingModel.Point> blocks,
            ActorInventory inventory, Catalog catalog) {
        if (catalog.processes.isEmpty()) return false;
        ActorModel actor = data.model.actor;
        long sequence = actor.directedDiscoveryCursor++;
        java.util.LinkedHashSet<String> requested = new java.util.LinkedHashSet<>(
                actor.headspaceRequests.keySet());
        if (!actor.need.isEmpty()) requested.add(actor.need);
        if (!actor.craftRequest.isEmpty()) requested.add(actor.craftRequest);
        List<ActorRecipeHints.Process> options = catalog.processes.stream()
                .filter(process -> process.outputs.stream().anyMatch(requested::contains)).toList();
        if (options.isEmpty()) {
            Map<String, Integer> counts = ActorReasoning.counts(inventory);
            options = catalog.processes.stream().filter(process -> process.inputs.stream()
                    .anyMatch(group -> group.stream().anyMatch(item -> counts.getOrDefault(item, 0) > 0)))
                    .toList();
        }
        if (options.isEmpty()) options = catalog.processes;
        // sequence is split into block, process and seed. With 3 blocks, 4 options and sequence
        // 29, the block is 29 mod 3=2, the process is 29/3=9 mod 4=1, and the seed is 29/12=2.
        ActorRecipeHints.Process process = options.get(Math.floorMod(sequence / blocks.size(), options.size()));
        TrackingModel.Point block = blocks.get(Math.floorMod(sequence, blocks.size()));
        ExtrapolationModel.BlockValue state = BlockValues.of(level.getBlockState(ActorWorld.pos(block)));
        long seed = sequence / (blocks.size() * options.size());
        Direction seenFace = Direction.values()[Math.floorMod(seed, 6)];
        // Blocks exposing an item handler on this face get their interaction mode shifted.
        if (level.getCapability(net.neoforged.neoforge.capabilities.Capabilities.ItemHandler.BLOCK,
                ActorWorld.pos(block), seenFace) != null)
            seed = seed / 18L * 18L + Math.floorMod(seed + 12L, 18);
        List<ActorModel.ObservedAction> actions = steps(level, process, block,
                ActorReasoning.counts(inventory), seed);
        if (actions.isEmpty()) return false;
        // The id hashes the recipe together with the block id, so the same recipe on the same
        // block type reuses one lesson. A lesson already ready is not resubmitted.
        String id = "research_" + Integer.toUnsignedString((process.recipe + state.id()).hashCode(), 36);
        ActorModel.Lesson lesson = actor.lessons.computeIfAbsent(id, ignored -> new ActorModel.Lesson());
        if (ActorSkills.ready(lesson)) return false;
        lesson.id = id;
        lesson.category = "research";
        lesson.steps = new ArrayList<>(actions);
        LinkedHashMap<String, Double> effects = new LinkedHashMap<>();
        if (process.outputs.isEmpty()) effects.put("inventory_gain", 1.0);
        else effects.put("inventory:" + process.outputs.getFirst(), 1.0);
        // putIfAbsent keeps effect values that earlier measurements stored and only ensures an
        // evidence entry exists.
        effects.forEach((key, value) -> {
            lesson.effects.putIfAbsent(key, 1.0);
            lesson.evidence.computeIfAbsent(key, ignored -> new ActorModel.Evidence());
        });
        return ActorHeadspace.submit(level, data, lesson, actions, effects, "recipe process discovery",
                "recipe:" + process.recipe + ":variation:" + seed);
    }

    /**
     * Returns the block entity's saved NBT as text, "" when there is no block entity, or a fixed
     * message when the NBT exceeds 65,536 bytes.
     */
    public static String machineState(ServerLevel level, BlockPos pos) {
        BlockEntity entity = level.getBlockEntity(pos);
        if (entity == null) return "";
        CompoundTag state = entity.saveWithoutMetadata(level.registryAccess());
        return state.sizeInBytes() <= 65_536 ? state.toString() : "state exceeds observation limit";
    }

    /**
     * budget is a one-element array so every recursive call draws from the same counter; each
     * visited node costs one unit.
     */
    static java.util.Set<String> hints(JsonElement root, int[] budget) {
        java.util.LinkedHashSet<String> found = new java.util.LinkedHashSet<>();
        collect(root, found, budget);
        return found;
    }

    private static void collect(JsonElement node, java.util.Set<String> found, int[] budget) {
        // Recursion stops on null or JSON null nodes, on an exhausted budget, or once 64 ids are
        // found.
        if (node == null || node.isJsonNull() || budget[0]-- <= 0 || found.size() >= 64) return;
        if (node.isJsonArray()) node.getAsJsonArray().forEach(child -> collect(child, found, budget));
        else if (node.isJsonObject()) node.getAsJsonObject().entrySet().forEach(entry -> {
            JsonElement value = entry.getValue();
            // Only string values under "item", "tag" or "id" are read. Tags expand to at most 8
            // member items, and plain ids are kept only if the item registry contains them.
            if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()
                    && java.util.Set.of("item", "tag", "id").contains(entry.getKey())) {
                net.minecraft.resources.ResourceLocation key = net.minecraft.resources.ResourceLocation
                        .tryParse(value.getAsString());
                // This return only ends the current entry's lambda; the remaining entries are
                // still visited.
                if (key == null) return;
                if (entry.getKey().equals("tag"))
                    net.minecraft.core.registries.BuiltInRegistries.ITEM.getTag(
                            net.minecraft.tags.TagKey.create(net.minecraft.core.registries.Registries.ITEM,
                            key)).ifPresent(tag -> tag.stream().limit(8).forEach(item ->
                            found.add(net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(
                                    item.value()).toString())));
                else if (net.minecraft.core.registries.BuiltInRegistries.ITEM.containsKey(key))
                    found.add(key.toString());
            }
            collect(value, found, budget);
        });
    }

    /**
     * Collects up to 8 stacks per ingredient, then adds ids found in the recipe's JSON under
     * recipe/<path>.json in the same namespace, using a budget of 256 nodes. Read or parse
     * failures leave just the ingredient ids. At most 32 ids are returned, in first-seen order.
     */
    public static List<String> recipeHints(ServerLevel level, RecipeHolder<?> holder) {
        java.util.LinkedHashSet<String> choices = new java.util.LinkedHashSet<>();
        holder.value().getIngredients().forEach(ingredient ->
                java.util.Arrays.stream(ingredient.getItems()).limit(8)
                        .forEach(stack -> choices.add(ActorInventory.id(stack))));
        net.minecraft.resources.ResourceLocation resource = net.minecraft.resources.ResourceLocation
                .fromNamespaceAndPath(holder.id().getNamespace(), "recipe/" + holder.id().getPath() + ".json");
        level.getServer().getResourceManager().getResource(resource).ifPresent(file -> {
            try (var reader = file.openAsReader()) {
                JsonElement root = JsonParser.parseReader(reader);
                choices.addAll(hints(root, new int[]{256}));
            } catch (java.io.IOException | RuntimeException ignored) {
            }
        });
        return choices.stream().limit(32).toList();
    }

    /**
     * The catalog advances before the gate, so the recipe scan progresses on every call, even
     * calls that return false.
     */
    public static boolean research(ServerLevel level, TrackingData data) {
        ActorModel actor = data.model.actor;
        Catalog catalog = catalog(level);
        if (!actor.preferences.headspace || actor.base() == null || data.model.clock < actor.nextDiscovery)
            return false;
        // Schedules the next attempt 40 clock units ahead while ActorIncubation.active reports
        // true for the server, and 400 otherwise.
        actor.nextDiscovery = data.model.clock
                + (ActorIncubation.active(level.getServer()) ? 40 : 400);
        // Starts from the base workstations, then adds loaded block-entity resource points in this
        // dimension within 24 of the actor. The loop stops once 16 blocks are collected,
        // workstations included.
        List<TrackingModel.Point> blocks = new ArrayList<>(actor.base().workstations);
        for (ActorModel.Resource resource : actor.resources.values()) {
            TrackingModel.Point point = resource.point();
            if (!point.dimension().equals(level.dimension().location().toString())
                    || !ActorModel.sameArea(point, actor.position, 24.0)) continue;
            BlockPos pos = ActorWorld.pos(point);
            if (Visibility.loaded(level, pos) && level.getBlockEntity(pos) != null && !blocks.contains(point))
                blocks.add(point);
            if (blocks.size() >= 16) break;
        }
        blocks.removeIf(point -> !point.dimension().equals(level.dimension().location().toString())
                || !Visibility.loaded(level, ActorWorld.pos(point))
                || !ActorHeadspace.safe(level.getBlockState(ActorWorld.pos(point))));
        if (blocks.isEmpty()) return false;
        ActorInventory inventory = new ActorInventory(actor, level.registryAccess());
        // The item-pairing path below runs only when directed does not submit.
        if (directed(level, data, blocks, inventory, catalog)) return true;
        // Air comes first with an empty stack, followed by up to 20 inventory stacks. After them
        // come hints from 4 recipes, starting at discoveryCursor mod the recipe count.
        LinkedHashMap<String, ItemStack> vocabulary = new LinkedHashMap<>();
        vocabulary.put("minecraft:air", ItemStack.EMPTY);
        inventory.slots.stream().filter(stack -> !stack.isEmpty()).limit(20)
                .forEach(stack -> vocabulary.putIfAbsent(ActorInventory.id(stack), stack));
        for (RecipeHolder<?> recipe : level.getRecipeManager().getRecipes().stream()
                .skip(actor.discoveryCursor % Math.max(1, level.getRecipeManager().getRecipes().size()))
                .limit(4).toList())
            for (String id : recipeHints(level, recipe))
                vocabulary.putIfAbsent(id, ActorEquipment.example(actor, id, level.registryAccess()));
        // A vocabulary holding only air means there is nothing to pair.
        if (vocabulary.size() <= 1) return false;
        List<ItemStack> choices = vocabulary.values().stream().limit(32).toList();
        // With B blocks and C choices the block is sequence mod B, first is (sequence/B) mod C,
        // and second is (sequence/(B*C)) mod C. For B=2, C=5 and sequence 23 this gives block 1,
        // first 1 and second 2.
        long sequence = actor.discoveryCursor++;
        TrackingModel.Point block = blocks.get(Math.floorMod(sequence, blocks.size()));
        ExtrapolationModel.BlockValue state = BlockValues.of(level.getBlockState(ActorWorld.pos(block)));
        ItemStack first = choices.get(Math.floorMod(sequence / blocks.size(), choices.size()));
        ItemStack second = choices.get(Math.floorMod(sequence / (blocks.size() * choices.size()), choices.size()));
        ActorEquipment.remember(actor, first, level.registryAccess());
        ActorEquipment.remember(actor, second, level.registryAccess());
        // sequence mod 6 in the id allows up to six lessons per block and item pair; each is
        // skipped once it has six completed trials.
        String id = "research_" + Integer.toUnsignedString((state.id() + ActorInventory.id(first)
                + ActorInventory.id(second) + sequence % 6).hashCode(), 36);
        if (actor.lessons.containsKey(id) && actor.lessons.get(id).completedTrials >= 6) return false;
        ActorModel.Lesson lesson = actor.lessons.computeIfAbsent(id, ignored -> new ActorModel.Lesson());
        lesson.id = id;
        lesson.category = "research";
        lesson.steps = new ArrayList<>();
        // The default plan clicks first, waits 20, clicks second (in the offhand on odd
        // sequences), waits 40 and picks up.
        String direction = Direction.values()[Math.floorMod(sequence, 6)].name();
        lesson.steps.add(new ActorModel.ObservedAction(block, "right_click", ActorInventory.id(first),
                state.id(), state, state, "", direction, "MAIN_HAND", false, 0F, 0F));
        lesson.steps.add(new ActorModel.ObservedAction(block, "wait", "minecraft:air", state.id(),
                state, state, "", direction, "MAIN_HAND", false, 0F, 0F, Map.of("wait_ticks", 20.0)));
        lesson.steps.add(new ActorModel.ObservedAction(block, "right_click", ActorInventory.id(second),
                state.id(), state, state, "", direction, "MAIN_HAND", sequence % 2 == 1, 0F, 0F));
        lesson.steps.add(new ActorModel.ObservedAction(block, "wait", "minecraft:air", state.id(),
                state, state, "", direction, "MAIN_HAND", false, 0F, 0F, Map.of("wait_ticks", 40.0)));
        lesson.steps.add(new ActorModel.ObservedAction(block, "pickup", "minecraft:air", "",
                state, state, "", direction, "MAIN_HAND", false, 0F, 0F));
        // When sequence mod 3 is 2, the plan is replaced by a workstation cycle: an empty click,
        // both inserts, a 200-tick wait and a take.
        if (sequence % 3 == 2) {
            lesson.steps.clear();
            lesson.steps.add(new ActorModel.ObservedAction(block, "right_click", "minecraft:air",
                    state.id(), state, state, "", direction, "MAIN_HAND", false, 0F, 0F));
            for (ItemStack input : List.of(first, second))
                lesson.steps.add(new ActorModel.ObservedAction(block, "workstation_insert",
                        ActorInventory.id(input), state.id(), state, state, "", direction,
                        "MAIN_HAND", false, 0F, 0F));
            lesson.steps.add(new ActorModel.ObservedAction(block, "wait", "minecraft:air", state.id(),
                    state, state, "", direction, "MAIN_HAND", false, 0F, 0F, Map.of("wait_ticks", 200.0)));
            lesson.steps.add(new ActorModel.ObservedAction(block, "workstation_take", "minecraft:air",
                    "", state, state, "", direction, "MAIN_HAND", false, 0F, 0F));
        }
        lesson.effects.put("inventory_gain", 1.0);
        lesson.evidence.computeIfAbsent("inventory_gain", ignored -> new ActorModel.Evidence());
        // While there are more than 128 research lessons, removes the one with the lowest
        // successfulTrials minus completedTrials. The current lesson and ready lessons are never
        // removed, and the loop stops if no lesson is eligible.
        while (actor.lessons.values().stream()
                .filter(value -> value.category.equals("research")).count() > 128) {
            ActorModel.Lesson evict = actor.lessons.values().stream()
                    .filter(value -> value.category.equals("research") && value != lesson
                            && !ActorSkills.ready(value))
                    .min(java.util.Comparator.comparingLong(value ->
                            value.successfulTrials - value.completedTrials)).orElse(null);
            if (evict == null) break;
            actor.lessons.remove(evict.id);
        }
        return ActorHeadspace.submit(level, data, lesson, lesson.steps, Map.of(
                        "inventory_gain", 1.0), "native process discovery", "process:" + sequence);
    }

    /**
     * Acts only on successful research trials. Each positive "inventory:" effect stores its delta
     * and a copy of the steps as its method, and records one more trial and success.
     * ActorStrategies.form runs even when no key matched.
     */
    public static void measured(TrackingData data, ActorModel.Lesson lesson,
            List<ActorModel.ObservedAction> steps, Map<String, Double> effects, boolean ok) {
        if (!ok || !lesson.category.equals("research")) return;
        effects.forEach((key, delta) -> {
            if (!key.startsWith("inventory:") || delta <= 0) return;
            lesson.effects.put(key, delta);
            lesson.methods.put(key, new ArrayList<>(steps));
            ActorModel.Evidence evidence = lesson.evidence.computeIfAbsent(key,
                    ignored -> new ActorModel.Evidence());
            evidence.trials++;
            evidence.successes++;
            evidence.variants.add("native:" + lesson.completedTrials);
        });
        ActorStrategies.form(data.model.actor, lesson, "experiment", data.model.clock);
    }
}
