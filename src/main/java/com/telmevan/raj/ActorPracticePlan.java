/*
 * Turns a recorded action sequence into a practice plan and states which outcome features the plan
 * is expected to produce. steps simplifies the sequence and, when it contains a craft, removes
 * menu actions and crafting-table clicks, replacing the table opening with a move. expected maps a
 * step list to feature names weighted 1.0, with inventory effects summed.
 */
package com.telmevan.raj;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;

public final class ActorPracticePlan {
    private ActorPracticePlan() {
    }

    public static List<ActorModel.ObservedAction> steps(List<ActorModel.ObservedAction> source) {
        var simplified = ActorReasoning.simplify(source);
        // The flag covers the whole simplified list, so a craft anywhere also filters steps that
        // come before it.
        boolean crafts = simplified.stream()
                .anyMatch(step -> step.action().equals("craft"));
        var result = new ArrayList<ActorModel.ObservedAction>();
        for (var step : simplified) {
            if (step.action().startsWith("menu:") && crafts) {
                continue;
            }
            // Opening a crafting table becomes a move to it when the sequence crafts
            if (crafts && step.action().equals("right_click")
                    && step.before().id().equals("minecraft:crafting_table")) {
                // The move keeps the point, target, face, hand, secondary flag and rotation, sets
                // the table as both before and after, uses an empty item and carries no effects.
                result.add(new ActorModel.ObservedAction(step.point(), "move",
                        "minecraft:air", step.target(), step.before(),
                        step.before(), "", step.face(), step.hand(),
                        step.secondary(), step.yaw(), step.pitch(), Map.of()));
                continue;
            }
            // Right-clicks on a table were already turned into moves above, so this mainly drops
            // unchanged left_click and use_item steps on the table.
            if ((step.action().equals("right_click")
                    || step.action().equals("left_click")
                    || step.action().equals("use_item"))
                    && step.before().equals(step.after()) && crafts
                    && step.before().id().equals("minecraft:crafting_table")) {
                continue;
            }
            result.add(step);
        }
        return result;
    }

    public static Map<String, Double> expected(List<ActorModel.ObservedAction> steps) {
        var result = new LinkedHashMap<String, Double>();
        // Planting a sapling or crop alongside any break is treated as a harvest that expects only
        // inventory_gain.
        boolean harvests = steps.stream().anyMatch(step -> step.action().equals("place")
                && BlockValues.state(step.after()).map(state -> state.is(BlockTags.SAPLINGS)
                || state.getBlock() instanceof CropBlock).orElse(false));
        if (harvests && steps.stream().anyMatch(step -> step.action().equals("break"))) {
            result.put("inventory_gain", 1.0);
            return result;
        }
        // The emptiness check is needed because allMatch is true for an empty list.
        if (!steps.isEmpty()
                && steps.stream().allMatch(step -> step.action().equals("break")
                || step.action().equals("move") || step.action().equals("pickup"))) {
            result.put("inventory_gain", 1.0);
            return result;
        }
        for (var step : steps) {
            // A craft expects its output in the inventory unless some place step uses that same
            // item.
            if (step.action().equals("craft") && steps.stream().noneMatch(placed ->
                    placed.action().equals("place") && placed.item().equals(step.target()))) {
                result.put("inventory:" + step.target(), 1.0);
            }
            if (step.action().equals("attack")) {
                result.put("mob_damage", 1.0);
            }
            if (step.action().equals("place")) {
                Optional<BlockState> state = BlockValues.state(step.after());
                // Placing a block-entity block counts toward solid_blocks, and placing a crop or
                // sapling counts toward growing_plants.
                if (state.isPresent() && state.get().getBlock() instanceof BaseEntityBlock) {
                    result.put("solid_blocks", 1.0);
                }
                if (state.isPresent() && (state.get().getBlock() instanceof CropBlock
                        || state.get().is(BlockTags.SAPLINGS))) {
                    result.put("growing_plants", 1.0);
                }
            }
        }
        if (ActorSkills.configuration(steps)) {
            result.put("configuration", 1.0);
        }
        if (ActorSkills.surface(steps)) {
            result.put("surface", 1.0);
        }
        for (var step : steps) {
            // Positive inventory effects are summed onto existing values, so a craft of X (1.0)
            // plus a step effect inventory:X of 2.0 gives 3.0.
            step.effects().forEach((feature, value) -> {
                if (feature.startsWith("inventory:") && value > 0) {
                    result.merge(feature, value, Double::sum);
                }
            });
        }
        // With no other feature found, any place step falls back to solid_blocks.
        if (result.isEmpty() && steps.stream().anyMatch(step -> step.action().equals("place"))) {
            result.put("solid_blocks", 1.0);
        }
        return result;
    }
}
