/*
 * Seeds the actor's two starter priors and their learned actions, updates a prior's confidence
 * from outcomes, and classifies blocks by how easily a bare hand breaks them. initialize is
 * guarded by starterRevision, so running it again never resets counts. gatherable combines
 * ActorWorld's test with the quick-by-hand test.
 */
package com.telmevan.raj;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

// Starter beliefs the actor begins with; their confidence is adjusted by later observations.
public final class ActorPriors
{
  private ActorPriors() {}

  public static void initialize(TrackingData data)
  {
    ActorModel actor = data.model.actor;
    // Revision 1 marks the starters as seeded; nothing is re-added or reset.
    if(actor.starterRevision >= 1) return;
    ActorModel.Prior search = new ActorModel.Prior();
    search.confidence = 0.8;
    actor.priors.put("teleport_search", search);
    ActorModel.Prior hand = new ActorModel.Prior();
    hand.confidence = 0.8;
    hand.maxTicks = 100;
    actor.priors.put("quick_hand_break", hand);
    actor.learnAction("prior", "search", "target", "teleport", "Checking a different area often reveals new targets");
    actor.learnAction("prior", "break", "block", "minecraft:air", "Blocks breakable by hand within 100 ticks often yield an item; verify the actual drops");
    actor.starterRevision = 1;
    data.setDirty();
  }

  public static boolean clearableByHand(ServerLevel level, BlockPos pos, BlockState state)
  {
    float hardness = state.getDestroySpeed(level, pos);
    // Hardness is multiplied by 100 when a correct tool is required, else 30, and must stay at
    // most 100. E.g. 0.5 gives 15 and passes; 1.5 with tool required gives 150 and fails. Negative
    // hardness is excluded.
    return !state.isAir() && !state.hasBlockEntity() && state.getFluidState().isEmpty() && hardness >= 0 && hardness * (state.requiresCorrectToolForDrops() ? 100F : 30F) <= 100F;
  }

  public static boolean quickByHand(ServerLevel level, BlockPos pos, BlockState state)
  {
    float hardness = state.getDestroySpeed(level, pos);
    return !state.isAir() && !state.hasBlockEntity() && !state.requiresCorrectToolForDrops() && hardness >= 0 && hardness * 30F <= 100F;
  }

  public static void observe(TrackingData data, String key, boolean success)
  {
    ActorModel.Prior prior = data.model.actor.priors.get(key);
    if(prior == null) return;
    prior.observations++;
    if(success) prior.successes++;
    // Smoothed ratio: no observations gives 4/5 = 0.8, two failures give 4/7 ≈ 0.57, five
    // successes give 9/10.
    prior.confidence = (4D + prior.successes) / (5D + prior.observations);
    data.setDirty();
  }

  public static boolean gatherable(ServerLevel level, BlockPos pos, BlockState state)
  {
    return !state.isAir() && state.getFluidState().isEmpty() && (ActorWorld.gatherable(state) || quickByHand(level, pos, state));
  }
}
