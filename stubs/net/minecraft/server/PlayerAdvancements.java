// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.datafixers.DataFixer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.AdvancementEvent;

/** One player's advancement progress: the criteria awarded per advancement, kept in a JSON file. */
public class PlayerAdvancements {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private final Path file;
    private final Map<String, Set<String>> progress = new LinkedHashMap<>();
    private ServerPlayer player;
    private boolean listening = true;

    /**
     * The fixer and player list are ignored in this stub, unlike Minecraft, which runs the saved
     * file through the data fixer on load.
     */
    public PlayerAdvancements(DataFixer fixer, PlayerList players, ServerAdvancementManager manager, Path file, ServerPlayer player) {
        this.file = file;
        this.player = player;
        load(manager);
    }

    public void setPlayer(ServerPlayer player) { this.player = player; }

    /** After this, criterion triggers no longer reach this player's progress. */
    public void stopListening() { listening = false; }

    public boolean isListening() { return listening; }

    /**
     * The manager is ignored here, so every id in the file is kept; Minecraft keeps only
     * advancements the manager knows.
     */
    protected void load(ServerAdvancementManager manager) {
        progress.clear();
        if (!Files.isRegularFile(file)) return;
        try {
            JsonObject root = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            root.entrySet().forEach(entry -> {
                Set<String> criteria = progress.computeIfAbsent(entry.getKey(), key -> new LinkedHashSet<>());
                entry.getValue().getAsJsonArray().forEach(criterion -> criteria.add(criterion.getAsString()));
            });
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /**
     * Writes only criterion names per id, unlike Minecraft, which also stores grant times and a
     * done flag.
     */
    public void save() {
        JsonObject root = new JsonObject();
        progress.forEach((id, criteria) -> {
            JsonArray list = new JsonArray();
            criteria.forEach(list::add);
            root.add(id, list);
        });
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, GSON.toJson(root));
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /** Records the criterion; when it completes the advancement, the earn event is posted. */
    public boolean award(AdvancementHolder advancement, String criterion) {
        Set<String> done = progress.computeIfAbsent(advancement.id().toString(), key -> new LinkedHashSet<>());
        boolean finished = done.containsAll(advancement.value().criteria().keySet());
        if (!done.add(criterion)) return false;
        if (!finished && done.containsAll(advancement.value().criteria().keySet()))
            NeoForge.EVENT_BUS.post(new AdvancementEvent.AdvancementEarnEvent(player, advancement));
        return true;
    }
}
