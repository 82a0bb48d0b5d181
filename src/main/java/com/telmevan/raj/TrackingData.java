/*
 * Stores the whole tracking model in the overworld's saved data as JSON text inside NBT, and
 * rebuilds it with Gson on load. get returns the single shared instance, creating an empty one
 * when nothing is stored. load checks the version and upgrades older data, and save writes it
 * back. report collects the model plus several per-type and per-player totals derived from its
 * sites into one ordered map.
 */
package com.telmevan.raj;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class TrackingData extends SavedData {
  public static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
  /**
   * No DataFixTypes is passed, so vanilla data fixing is not applied to this tag.
   */
  private static final Factory<TrackingData> FACTORY =
      new Factory<>(TrackingData::new, TrackingData::load, null);
  public TrackingModel model = new TrackingModel();

  public static TrackingData get(MinecraftServer server) {
    // Stored on the overworld under the name raj_tracking, so every dimension shares one instance.
    return server.overworld().getDataStorage().computeIfAbsent(FACTORY, "raj_tracking");
  }

  static TrackingData load(CompoundTag tag, HolderLookup.Provider registries) {
    var data = new TrackingData();
    // A tag with no schemaVersion reads as 0, so it is rejected as well.
    if (tag.getInt("schemaVersion") != 1)
      throw new IllegalStateException("Unsupported raj tracking data version");
    var json = new StringBuilder();
    // A list of a different type reads as empty.
    var parts = tag.getList("json", Tag.TAG_STRING);
    for (int i = 0; i < parts.size(); i++) json.append(parts.getString(i));
    // An empty or missing list leaves the fresh default model in place.
    if (!json.isEmpty()) {
      data.model = GSON.fromJson(json.toString(), TrackingModel.class);
      if (data.model == null || data.model.schemaVersion != 1)
        throw new IllegalStateException("Unsupported raj tracking data version");
    }
    // Data written before revision 2 drops its scanned-chunk record and clears current materials
    // and features on regions with no placements and no builders. It is then marked dirty, so the
    // next save stores revision 2.
    if (tag.getInt("trackingRevision") < 2) {
      data.model.scannedChunks.clear();
      data.model.regions.values().forEach(region -> {
        if (region.placements == 0 && region.builders.isEmpty()) {
          region.currentMaterials.clear();
          region.currentFeatures.clear();
        }
      });
      data.setDirty();
    }
    return data;
  }

  @Override
  public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
    var json = GSON.toJson(model);
    var parts = new ListTag();
    // Splits the JSON into 16000-character strings because NBT strings are written with a
    // 65535-byte limit, and at up to 3 bytes per character each part stays under it. A
    // 40000-character text gives parts 0 to 16000, 16000 to 32000 and 32000 to 40000.
    for (int offset = 0; offset < json.length(); offset += 16000)
      parts.add(StringTag.valueOf(json.substring(offset, Math.min(offset + 16000, json.length()))));
    tag.putInt("schemaVersion", model.schemaVersion);
    tag.putInt("trackingRevision", 2);
    tag.put("json", parts);
    return tag;
  }

  public Map<String, Object> report() {
    // Computed once and reused for every site-based section below.
    var sites = model.sites();
    var report = new LinkedHashMap<String, Object>();
    report.put("schemaVersion", model.schemaVersion);
    report.put("clock", model.clock);
    report.put("regionSize", 16);
    report.put("droppedRegions", model.droppedRegions);
    report.put("players", model.players);
    report.put("regions", model.regions);
    report.put("sites", sites);
    report.put("materialPatternsByType", model.materialPatterns(sites));
    var currentPatterns = new LinkedHashMap<String, Map<String, Long>>();
    var playerPatterns = new LinkedHashMap<String, Map<String, Map<String, Long>>>();
    for (var site : sites) {
      // Sums current materials over all sites of the same likely type: two house sites holding 3
      // and 5 of one block give 8.
      var materials = currentPatterns.computeIfAbsent(site.likelyType, ignored -> new LinkedHashMap<>());
      site.currentMaterials.forEach((key, count) -> materials.merge(key, count, Long::sum));
      site.materialsByBuilder.forEach((id, counts) -> {
        // Nests by builder id, then site type, then material, summing counts across sites.
        var pattern = playerPatterns
            .computeIfAbsent(id, ignored -> new LinkedHashMap<>())
            .computeIfAbsent(site.likelyType, ignored -> new LinkedHashMap<>());
        counts.forEach((key, count) -> pattern.merge(key, count, Long::sum));
      });
    }
    report.put("currentMaterialPatternsByType", currentPatterns);
    report.put("materialPatternsByPlayerAndType", playerPatterns);
    var homes = new LinkedHashMap<String, Object>();
    // Each player id from the model gets home scores computed against the same site list.
    model.players.keySet().forEach(id -> homes.put(id, model.homeScores(id, sites)));
    report.put("homeScoresByPlayer", homes);
    report.put("scannedChunks", model.scannedChunks);
    report.put("tunnels", model.tunnels);
    report.put("anomalyStats", model.anomalyStats);
    report.put("anomalyChanges", model.anomalyChanges);
    report.put("delayedPlacements", model.delayedPlacements);
    report.put("excludedStructureChunks", model.excludedStructureChunks);
    report.put("extrapolation", model.extrapolation);
    report.put("actor", model.actor);
    return report;
  }
}
