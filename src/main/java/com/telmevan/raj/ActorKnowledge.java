package com.telmevan.raj;

import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.loading.FMLPaths;

/**
 * Knowledge slots 1-3. Each slot is one JSON file under config/raj: its generation, its preferences
 * and the learned parts of the actor model, so the knowledge follows Raj across worlds. World state
 * (position, inventory, bases, jobs...) stays in the world's own tracking data. A reset raises the
 * slot's generation, so snapshots queued for the old generation are skipped by the writer.
 */
public final class ActorKnowledge {
    private record Attachment(int slot, long generation, boolean refused) {
    }

    private record Selection(Path file, int slot) {
    }

    /** The learned, world-independent fields of ActorModel that travel with a slot. */
    private static final List<Field> KNOWLEDGE = Stream.of("habits", "itemExamples", "equipmentExperience",
            "storageRules", "effectRules", "effectPreferences", "patternFamilies", "navigationSkills", "dislikes",
            "priors", "materials", "storagePreferences", "actionResults", "tagEvidence", "headspaceHistory",
            "fishingDrops", "interactionCycles", "environmentalRanges", "environmentalEvidence", "methodRewards",
            "productionMethods", "productionSites", "causalModels", "headspaceMaterials", "headspaceRequests",
            "headspaceTrials", "headspaceSuccesses", "bossKnowledge", "lessons", "observationSequences", "goalTypes",
            "abstractions", "layouts", "spatialExamples", "spatialConcepts", "mobDrops", "trainingResults",
            "recentTraining", "unarchivedObservations", "starterRevision", "traceRevision", "gatheringRevision",
            "headspaceEvidenceRevision", "headspaceSupplyRevision", "headspaceSupplyCursor")
            .map(ActorKnowledge::field).toList();
    /** Total number of JSON elements a slot file may hold before validation refuses it. */
    private static final int LIMIT = 8_000_000;
    private static final Map<MinecraftServer, Attachment> ATTACHED = new ConcurrentHashMap<>();
    /** Latest stored preferences per slot file, so a read right after a store does not wait for the writer. */
    private static final Map<Path, ActorPreferences> PREFERENCES = new ConcurrentHashMap<>();
    /** Kept with the file it was read from, so a server in another game folder reads its own. */
    private static volatile Selection selected;

    private ActorKnowledge() {
    }

    /** Attaches the selected slot when this server has not attached it yet, otherwise saves when due. */
    public static void tick(MinecraftServer server, TrackingData data) {
        ActorModel actor = data.model.actor;
        int slot = selected();
        Attachment current = ATTACHED.get(server);
        if (current != null && current.slot == slot && (current.refused
                || actor.knowledgeSlot == slot && actor.knowledgeGeneration == current.generation)) {
            if (!current.refused && ActorIncubation.saveDue()) flush(server);
            return;
        }
        attach(server, data, slot);
    }

    /** A refused slot never counts as attached, so the actor stays idle until another slot is chosen. */
    public static boolean attached(MinecraftServer server) {
        Attachment current = ATTACHED.get(server);
        return current != null && !current.refused;
    }

    /** Queues a snapshot of the attached knowledge; ActorPersistence.drain() waits for it. */
    public static void flush(MinecraftServer server) {
        Attachment current = ATTACHED.get(server);
        if (current == null || current.refused) return;
        try {
            ActorModel actor = TrackingData.get(server).model.actor;
            // A model that no longer carries this slot's knowledge is not written over it.
            if (actor.knowledgeSlot != current.slot || actor.knowledgeGeneration != current.generation) return;
            ActorPersistence.submit(file(current.slot), snapshot(actor, current.slot, current.generation), current.generation);
        } catch (RuntimeException exception) {
            LogUtils.getLogger().error("Raj knowledge slot {} could not be queued for saving", current.slot, exception);
        }
    }

    public static void detach(MinecraftServer server) {
        ATTACHED.remove(server);
    }

    public static int selected() {
        Selection current = selected;
        if (current == null || !current.file.equals(selection())) {
            int slot = 1;
            try {
                var root = ActorKnowledgeStore.read(selection());
                if (root.has("slot")) slot = root.get("slot").getAsInt();
            } catch (RuntimeException exception) {
                LogUtils.getLogger().warn("Could not read the selected Raj slot; using slot 1", exception);
            }
            current = new Selection(selection(), slot >= 1 && slot <= 3 ? slot : 1);
            selected = current;
        }
        return current.slot;
    }

    /** Size of the slot's knowledge file and training archive. Only reads file sizes, from any thread. */
    public static long storageBytes(int slot) {
        long bytes = 0;
        for (Path path : List.of(file(slot), directory().resolve("training-slot-" + slot + ".jsonl"))) {
            try {
                if (Files.isRegularFile(path)) bytes += Files.size(path);
            } catch (IOException ignored) {
                // The file was replaced while it was measured; it is counted on the next refresh.
            }
        }
        return bytes;
    }

    /**
     * Switches to a slot. A reset forgets the slot's learned knowledge (and its training archive)
     * but keeps its preferences; the world's blocks and the actor's inventory stay. Without a
     * server only the stored files change. With one, this runs on the server thread.
     */
    public static void select(MinecraftServer server, int slot, boolean reset) {
        if (slot < 1 || slot > 3) throw new IllegalArgumentException("Choose slot 1, 2 or 3");
        TrackingData data = server == null ? null : TrackingData.get(server);
        if (server != null) flush(server);
        // Queued snapshots land first, so the slot is read back as last saved and a reset is not
        // overwritten by an older snapshot afterwards.
        drain();
        if (reset) {
            ActorModel actor = data == null ? null : data.model.actor;
            reset(slot, actor != null && actor.knowledgeSlot == slot ? actor.knowledgeGeneration : -1);
        }
        selected = new Selection(selection(), slot);
        var root = new JsonObject();
        root.addProperty("slot", slot);
        try {
            ActorKnowledgeStore.write(selection(), root);
        } catch (RuntimeException exception) {
            LogUtils.getLogger().error("The selected Raj slot could not be stored", exception);
        }
        if (server != null) {
            ATTACHED.remove(server);
            attach(server, data, slot);
        }
    }

    /** A detached, normalized copy that the caller may edit freely. */
    public static ActorPreferences preferences(int slot) {
        ActorPreferences cached = PREFERENCES.get(file(slot));
        if (cached != null) return cached.copy();
        var preferences = new ActorPreferences();
        try {
            var root = ActorKnowledgeStore.read(file(slot));
            if (root.has("preferences")) {
                KnowledgeValidation.check(root.get("preferences"), ActorPreferences.class, 0, new int[]{LIMIT});
                preferences = TrackingData.GSON.fromJson(root.get("preferences"), ActorPreferences.class);
            }
        } catch (RuntimeException exception) {
            LogUtils.getLogger().warn("Could not read the preferences of Raj slot {}; showing defaults", slot, exception);
        }
        preferences.normalize();
        return preferences;
    }

    /** Stores a slot's preferences; the attached actor uses them at once. False when they could not be stored. */
    public static boolean preferences(MinecraftServer server, int slot, ActorPreferences prefs) {
        ActorPreferences stored = prefs.copy();
        stored.normalize();
        Attachment current = server == null ? null : ATTACHED.get(server);
        if (current != null && !current.refused && current.slot == slot) {
            PREFERENCES.put(file(slot), stored.copy());
            TrackingData data = TrackingData.get(server);
            data.model.actor.preferences = stored;
            data.setDirty();
            flush(server);
            return true;
        }
        try {
            drain();
            var root = ActorKnowledgeStore.read(file(slot));
            root.add("preferences", TrackingData.GSON.toJsonTree(stored));
            ActorKnowledgeStore.write(file(slot), root);
            PREFERENCES.put(file(slot), stored.copy());
            return true;
        } catch (RuntimeException exception) {
            LogUtils.getLogger().error("Raj slot {} preferences could not be stored", slot, exception);
            return false;
        }
    }

    /**
     * Loads the slot into the actor. Everything is read and checked first, so a damaged or invalid
     * file is refused with a message and leaves the model as it was.
     */
    private static void attach(MinecraftServer server, TrackingData data, int slot) {
        ActorModel actor = data.model.actor;
        try {
            var root = ActorKnowledgeStore.read(file(slot));
            int[] budget = {LIMIT};
            if (root.has("generation")) KnowledgeValidation.check(root.get("generation"), long.class, 0, budget);
            if (root.has("preferences")) KnowledgeValidation.check(root.get("preferences"), ActorPreferences.class, 0, budget);
            if (root.has("knowledge")) KnowledgeValidation.check(root.get("knowledge"), ActorModel.class, 0, budget);
            long generation = root.has("generation") ? root.get("generation").getAsLong() : 0L;
            // A slot that never stored knowledge keeps what this world's actor learned for it.
            boolean same = actor.knowledgeSlot == slot && actor.knowledgeGeneration == generation;
            ActorModel loaded = root.has("knowledge")
                    ? TrackingData.GSON.fromJson(root.get("knowledge"), ActorModel.class) : same ? actor : new ActorModel();
            ActorPreferences preferences = root.has("preferences")
                    ? TrackingData.GSON.fromJson(root.get("preferences"), ActorPreferences.class)
                    : same ? actor.preferences : new ActorPreferences();
            preferences.normalize();
            copy(loaded, actor);
            actor.preferences = preferences;
            PREFERENCES.put(file(slot), preferences.copy());
            ActorStrategies.attach(actor, slot, generation, data.model.clock);
            actor.knowledgeSlot = slot;
            actor.knowledgeGeneration = generation;
            ATTACHED.put(server, new Attachment(slot, generation, false));
            ActorIncubation.remember(server, slot);
            data.setDirty();
        } catch (RuntimeException exception) {
            ATTACHED.put(server, new Attachment(slot, -1, true));
            actor.status = "Knowledge slot " + slot + " could not be loaded and was left unchanged: "
                    + exception.getMessage();
            LogUtils.getLogger().error("Raj knowledge slot {} was refused: {}", slot, file(slot), exception);
        }
    }

    /** The stored slot gets an empty knowledge tree under a generation above every earlier one. */
    private static void reset(int slot, long attachedGeneration) {
        long generation = 0;
        var root = new JsonObject();
        try {
            var old = ActorKnowledgeStore.read(file(slot));
            if (old.has("generation")) generation = old.get("generation").getAsLong();
            if (old.has("preferences")) root.add("preferences", old.get("preferences"));
        } catch (RuntimeException exception) {
            LogUtils.getLogger().warn("Raj slot {} was unreadable before its reset", slot, exception);
        }
        root.addProperty("generation", Math.max(generation, attachedGeneration) + 1);
        root.addProperty("slot", slot);
        root.add("knowledge", new JsonObject());
        ActorKnowledgeStore.write(file(slot), root);
        try {
            Files.deleteIfExists(directory().resolve("training-slot-" + slot + ".jsonl"));
        } catch (IOException exception) {
            LogUtils.getLogger().warn("Raj slot {} training archive could not be removed", slot, exception);
        }
    }

    private static JsonObject snapshot(ActorModel actor, int slot, long generation) {
        var part = new ActorModel();
        copy(actor, part);
        var all = TrackingData.GSON.toJsonTree(part).getAsJsonObject();
        var knowledge = new JsonObject();
        for (Field field : KNOWLEDGE) {
            if (all.has(field.getName())) knowledge.add(field.getName(), all.get(field.getName()));
        }
        var root = new JsonObject();
        root.addProperty("generation", generation);
        root.addProperty("slot", slot);
        root.add("preferences", TrackingData.GSON.toJsonTree(actor.preferences));
        root.add("knowledge", knowledge);
        return root;
    }

    /** Earlier queued snapshots land before a direct read or write, so none overwrites it afterwards. */
    private static void drain() {
        try {
            ActorPersistence.drain();
        } catch (RuntimeException exception) {
            LogUtils.getLogger().error("Earlier Raj knowledge could not be saved", exception);
        }
    }

    private static void copy(ActorModel from, ActorModel to) {
        try {
            for (Field field : KNOWLEDGE) field.set(to, field.get(from));
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException(exception);
        }
    }

    private static Field field(String name) {
        try {
            return ActorModel.class.getField(name);
        } catch (NoSuchFieldException exception) {
            throw new IllegalStateException(exception);
        }
    }

    private static Path directory() {
        return FMLPaths.CONFIGDIR.get().resolve("raj");
    }

    private static Path file(int slot) {
        return directory().resolve("knowledge-slot-" + slot + ".json");
    }

    private static Path selection() {
        return directory().resolve("knowledge-selected.json");
    }
}
