/*
 * Keeps two id-keyed registries of extension points. Adapters handle recipes and can optionally
 * handle dimension travel or block experiments, while action adapters perform observed block
 * actions at a position. A duplicate id throws instead of replacing the earlier registration. The
 * static block registers `ObservedPortalAdapter` when the class loads. The listing methods return
 * copies in registration order.
 */
package com.telmevan.raj;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.crafting.RecipeHolder;

/** Optional adapters that let third-party systems extend autonomous capabilities. */
public final class ActorIntegration {
    /**
     * `applied` says whether the adapter acted. The default travel and experiment answers report
     * false with a 200-tick delay.
     */
    public record Result(boolean applied, String reason, int delayTicks) {}

    /** Shared context supplied to adapters. */
    public record Context(ServerLevel level, TrackingData data, ActorInventory inventory, ActorModel.Base base) {}

    /** Executes one supported recipe for the actor. */
    public interface Adapter {
        String id();
        boolean supports(RecipeHolder<?> recipe);
        Result process(Context context, RecipeHolder<?> recipe);

        /** Execute one third-party dimension traversal. */
        default Result travel(Context context, ActorModel.Route route) {
            return new Result(false, "No supported dimension input sequence", 200);
        }

        /** Exercise one third-party block interaction. */
        default Result experiment(Context context, ActorModel.Interaction interaction) {
            return new Result(false, "No supported interaction input sequence", 200);
        }
    }

    /** Performs one observed block action at a position. */
    public interface ActionAdapter {
        String id();
        boolean supports(ActorModel.ObservedAction action);
        Result perform(Context context, ActorModel.ObservedAction action, BlockPos pos);
    }

    private static final Map<String, Adapter> ADAPTERS = new LinkedHashMap<>();
    private static final Map<String, ActionAdapter> ACTIONS = new LinkedHashMap<>();

    static {
        register(new ObservedPortalAdapter());
    }

    private ActorIntegration() {}

    public static void register(Adapter adapter) {
        // `putIfAbsent` keeps the first adapter under an id; a second one with the same id is
        // rejected with an exception.
        if (ADAPTERS.putIfAbsent(adapter.id(), adapter) != null) {
            throw new IllegalArgumentException("Duplicate actor adapter: " + adapter.id());
        }
    }

    /**
     * Returns an unmodifiable copy, so callers cannot change the registry through the list.
     */
    public static List<Adapter> adapters() { return List.copyOf(ADAPTERS.values()); }

    public static void registerAction(ActionAdapter adapter) {
        if (ACTIONS.putIfAbsent(adapter.id(), adapter) != null) {
            throw new IllegalArgumentException("Duplicate action adapter: " + adapter.id());
        }
    }

    public static List<ActionAdapter> actions() { return List.copyOf(ACTIONS.values()); }
}
