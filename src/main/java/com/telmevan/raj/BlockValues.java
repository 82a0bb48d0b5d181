/*
 * Converts block states to and from BlockValue, which is a registry id plus property names mapped
 * to value strings, so a state can be stored as plain text. state reverses of. It starts from the
 * block's default state and applies each stored property, and returns empty if the id is unknown
 * or any property name or value fails to parse.
 */
package com.telmevan.raj;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public final class BlockValues {
	private BlockValues() {}
	public static ExtrapolationModel.BlockValue of(BlockState state) {
		LinkedHashMap<String, String> properties = new LinkedHashMap<>();
		// The LinkedHashMap keeps properties in the order state.getValues yields them.
		state.getValues().forEach((property, value) -> properties.put(property.getName(), name(property, value)));
		return new ExtrapolationModel.BlockValue(BlockEvidence.id(state), properties);
	}
	/**
	 * Raw types let the wildcard-typed property and value from getValues reach getName without a
	 * capture helper.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	private static String name(Property property, Comparable value) { return property.getName(value); }
	public static Optional<BlockState> state(ExtrapolationModel.BlockValue value) {
		ResourceLocation id = ResourceLocation.tryParse(value.id());
		// tryParse yields null for a malformed id string, which is treated the same as an
		// unregistered block.
		if (id == null || !BuiltInRegistries.BLOCK.containsKey(id)) return Optional.empty();
		// Any property absent from the stored map keeps its default-state value.
		BlockState state = BuiltInRegistries.BLOCK.get(id).defaultBlockState();
		for (Map.Entry<String, String> entry : value.properties().entrySet()) {
			Property<?> property = state.getBlock().getStateDefinition().getProperty(entry.getKey());
			if (property == null) return Optional.empty();
			Optional<BlockState> next = set(state, property, entry.getValue());
			if (next.isEmpty()) return Optional.empty();
			state = next.get();
		}
		return Optional.of(state);
	}
	/**
	 * The type variable ties the parsed value to the property's own type, so setValue accepts it.
	 */
	private static <T extends Comparable<T>> Optional<BlockState> set(BlockState state, Property<T> property, String value) {
		return property.getValue(value).map(parsed -> state.setValue(property, parsed));
	}
}
