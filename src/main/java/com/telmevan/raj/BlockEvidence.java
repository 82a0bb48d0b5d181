/*
 * Classifies a block state into a feature category and a material id. The feature comes from the
 * first test that matches, in a fixed order: bed, storage, workstation, crop, redstone, door,
 * light. The material is the block's registry id when the block counts as crafted, and empty
 * otherwise. Results are memoized per state instance, so each distinct state is classified once
 * per instance of this class. The static id helper gives other classes the same namespaced string.
 */
package com.telmevan.raj;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.level.block.ShulkerBoxBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Property;

public final class BlockEvidence {
	/** The manufactured material id (or empty) and the feature category (or empty) of a block state. */
	public record Evidence(String material, String feature) {}
	/**
	 * These sets match only the registry path, without its namespace, so a block from another
	 * namespace with the same path matches too.
	 */
	private static final Set<String> STORAGE = Set.of("chest", "trapped_chest", "barrel", "ender_chest");
	private static final Set<String> WORK = Set.of("crafting_table", "stonecutter", "anvil",
			"chipped_anvil", "damaged_anvil", "enchanting_table", "brewing_stand", "smithing_table",
			"cartography_table", "fletching_table", "grindstone", "loom");
	private static final Set<String> CIRCUIT = Set.of("redstone_wire", "repeater", "comparator",
			"observer", "piston", "sticky_piston", "dispenser", "dropper", "hopper", "lever",
			"redstone_lamp", "daylight_detector", "target");
	private static final Set<String> LIGHT = Set.of("torch", "wall_torch", "soul_torch", "soul_wall_torch",
			"lantern", "soul_lantern", "redstone_torch", "redstone_wall_torch");
	/**
	 * Keyed by reference identity rather than equals, and never evicted, so it grows with the
	 * number of distinct states passed to of.
	 */
	private final Map<BlockState, Evidence> cache = new IdentityHashMap<>();

	/** Classifies each state once, then serves it from a state-keyed cache. */
	public Evidence of(BlockState state) {
		return cache.computeIfAbsent(state, this::classify);
	}
	/**
	 * Gives the namespaced form, such as "minecraft:chest", unlike the bare path that classify
	 * tests against the sets.
	 */
	public static String id(BlockState state) {
		return BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
	}

	/**
	 * Because the chain is if/else, a block that passes several tests gets only the earliest
	 * category; for example a trapped chest is "storage" and is never tested as redstone.
	 */
	private Evidence classify(BlockState state) {
		String id = id(state), path = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath(), feature = "";
		// Only the head half of a bed counts, so a two-block bed gives one "bed". The foot gets an
		// empty feature and ends the chain without further tests. Doors follow the same rule with
		// their lower half.
		if (state.getBlock() instanceof BedBlock) feature = state.getValue(BedBlock.PART) == BedPart.HEAD ? "bed" : "";
		else if (STORAGE.contains(path) || state.getBlock() instanceof ShulkerBoxBlock) feature = "storage";
		else if (WORK.contains(path) || state.getBlock() instanceof AbstractFurnaceBlock) feature = "workstation";
		else if (state.getBlock() instanceof CropBlock || state.getBlock() instanceof FarmBlock) feature = "crop";
		else if (CIRCUIT.contains(path) || state.is(BlockTags.RAILS) || state.is(BlockTags.BUTTONS)) feature = "redstone";
		else if (state.getBlock() instanceof DoorBlock) feature = state.getValue(DoorBlock.HALF) == DoubleBlockHalf.LOWER ? "door" : "";
		else if (LIGHT.contains(path)) feature = "light";

		// Material evidence is based on block tags and path patterns of crafted building blocks.
		boolean manufactured = !feature.isEmpty() || state.getBlock() instanceof BedBlock
				|| state.getBlock() instanceof DoorBlock
				|| state.is(BlockTags.PLANKS) || state.is(BlockTags.STAIRS)
				|| state.is(BlockTags.SLABS) || state.is(BlockTags.WOOL)
				|| state.is(BlockTags.WOOL_CARPETS) || state.is(BlockTags.FENCES)
				|| state.is(BlockTags.TRAPDOORS) || path.contains("glass") || path.contains("bricks")
				|| path.contains("polished_") || path.startsWith("stripped_")
				|| path.contains("concrete") || path.contains("terracotta")
				|| path.endsWith("_sign") || path.endsWith("_pressure_plate");
		// Every block with a feature counts as manufactured. Beds and doors also count for the
		// half that got no feature, so a bed foot yields its id with feature "". Air never gets a
		// material.
		return new Evidence(manufactured && !state.isAir() ? id : "", feature);
	}
}
