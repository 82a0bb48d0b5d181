// Stand-in for Minecraft 1.21.1 (the game): the dedicated server's start, doing the host's part and no more.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.ModLoader;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * {@code Main [--world DIR] [--player NAME]}: loads the mods, opens the world, logs the player in at spawn, ticks on
 * the server thread and runs each console line as an operator's command; {@code stop} (or the end of input) saves and ends.
 */
public final class Main {
    private Main() {}

    public static void main(String[] args) throws Exception {
        Path world = Path.of("run", "world");
        String name = "Player";
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                // Here the value is the world folder itself, while the game's --world names a
                // level folder inside --universe, and the game has no --player option.
                case "--world" -> world = Path.of(args[i + 1]);
                case "--player" -> name = args[i + 1];
                default -> throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        Host host = start(world, name);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Only a line that is exactly stop ends the loop, so /stop or stop with arguments goes to
        // the dispatcher, while in the game stop is a registered command, with or without a slash.
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) host.run(line).forEach(System.out::println);
        host.stop();
        System.out.println("Stopped");
    }

    /** Opens the world with the mods loaded and the player logged in, and starts the server thread. */
    public static Host start(Path world, String name) throws IOException {
        Files.createDirectories(world);
        // The server folder holding the world is the game folder: config/ lies beside the world.
        System.setProperty("raj.gameDir", world.toAbsolutePath().getParent().toString());
        ModLoader.load(Dist.DEDICATED_SERVER);
        ModLoader.configs(ModConfig.Type.SERVER, world.resolve("serverconfig"));
        MinecraftServer server = new MinecraftServer(world, List.of());
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        // The game's tick sprint takes a time with an optional unit, such as 20s or 1d, and has a
        // stop form, while this one takes only a count of ticks from 1.
        dispatcher.register(Commands.literal("tick").requires(source -> source.hasPermission(3))
                .then(Commands.literal("sprint").then(Commands.argument("ticks", IntegerArgumentType.integer(1))
                        .executes(context -> server.tickRateManager().requestGameToSprint(IntegerArgumentType.getInteger(context, "ticks")) ? 1 : 0))));
        // The game's setblock writes the block as the level's own change: no player did it, so no event tells the mods.
        dispatcher.register(Commands.literal("setblock").requires(source -> source.hasPermission(2))
                .then(xyz(z().then(Commands.argument("block", StringArgumentType.word()).executes(context -> {
                    // The game reads a full block state here, properties and block-entity data
                    // included, and its coordinates may be relative with ~, while this takes a
                    // bare block id and absolute whole numbers.
                    Block block = BuiltInRegistries.BLOCK.getOptional(ResourceLocation.tryParse(StringArgumentType.getString(context, "block"))).orElse(null);
                    BlockPos pos = pos(context);
                    boolean set = block != null && server.overworld().setBlock(pos, block.defaultBlockState(), Block.UPDATE_ALL);
                    context.getSource().sendSuccess(() -> Component.literal(set ? "Changed the block at " + at(pos) : "Could not set the block"), false);
                    return set ? 1 : 0;
                })))));
        dispatcher.register(Commands.literal("summon").requires(source -> source.hasPermission(2))
                .then(Commands.argument("entity", StringArgumentType.word()).then(xyz(z().executes(context -> {
                    EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(ResourceLocation.tryParse(StringArgumentType.getString(context, "entity"))).orElse(null);
                    Entity entity = type == null ? null : type.create(server.overworld());
                    BlockPos pos = pos(context);
                    if (entity != null) entity.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0, 0);
                    // The game's summon takes an optional position that may be relative or
                    // fractional and defaults to the source's, and it runs a mob's random spawn
                    // setup (finalizeSpawn) when no data is given, while here the position is
                    // required and that setup is skipped.
                    boolean added = entity != null && server.overworld().addFreshEntity(entity);
                    context.getSource().sendSuccess(() -> Component.literal(added ? "Summoned new " + entity.getName().getString() : "Unable to summon entity"), false);
                    return added ? 1 : 0;
                })))));
        // The game's kill and reload: the named player takes a deadly hit that nothing caused; the data packs are read again.
        dispatcher.register(Commands.literal("kill").requires(source -> source.hasPermission(2))
                .then(Commands.argument("target", StringArgumentType.word()).executes(context -> {
                    // The game's kill takes any entity selector and kills the source when no
                    // target is named, while this one finds only an online player by exact name.
                    ServerPlayer target = server.getPlayerList().getPlayerByName(StringArgumentType.getString(context, "target"));
                    boolean killed = target != null && target.hurt(target.level().damageSources().genericKill(), Float.MAX_VALUE);
                    context.getSource().sendSuccess(() -> Component.literal(killed ? "Killed " + target.getName().getString() : "No entity was found"), false);
                    return killed ? 1 : 0;
                })));
        dispatcher.register(Commands.literal("reload").requires(source -> source.hasPermission(2)).executes(context -> {
            context.getSource().sendSuccess(() -> Component.literal("Reloading!"), false);
            server.reloadResources();
            return 1;
        }));
        playerInput(dispatcher, server, name);
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        // Until the server thread starts, this thread is the server thread: the player joins here.
        ServerPlayer player = new ServerPlayer(server, server.overworld(),
                new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name));
        BlockPos spawn = server.overworld().getSharedSpawnPos();
        player.moveTo(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, 0, 0);
        server.getPlayerList().placeNewPlayer(player);
        new Thread(server::runServer, "Server thread").start();
        // The building thread counts as the server thread until the loop has taken over.
        while (server.isSameThread()) Thread.onSpinWait();
        return new Host(server, player, dispatcher);
    }

    private interface Input { String act(ServerPlayer player, CommandContext<CommandSourceStack> context); }

    /** Runs the verb as the named player (when online) and tells the console what came of it. */
    private static Command<CommandSourceStack> as(MinecraftServer server, String name, Input input) {
        return context -> {
            ServerPlayer player = server.getPlayerList().getPlayerByName(name);
            String result = player == null ? name + " is not online" : input.act(player, context);
            context.getSource().sendSuccess(() -> Component.literal(result), false);
            return player == null ? 0 : 1;
        };
    }

    /** x y, then the z argument with what follows it. */
    private static RequiredArgumentBuilder<CommandSourceStack, Integer> xyz(RequiredArgumentBuilder<CommandSourceStack, Integer> z) {
        return Commands.argument("x", IntegerArgumentType.integer()).then(Commands.argument("y", IntegerArgumentType.integer()).then(z));
    }

    private static RequiredArgumentBuilder<CommandSourceStack, Integer> z() { return Commands.argument("z", IntegerArgumentType.integer()); }

    private static BlockPos pos(CommandContext<CommandSourceStack> c) {
        return new BlockPos(IntegerArgumentType.getInteger(c, "x"), IntegerArgumentType.getInteger(c, "y"), IntegerArgumentType.getInteger(c, "z"));
    }

    private static String at(BlockPos pos) { return pos.getX() + " " + pos.getY() + " " + pos.getZ(); }

    private static String id(BlockState state) { return BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString(); }

    private static Item item(CommandContext<CommandSourceStack> c) {
        return BuiltInRegistries.ITEM.getOptional(ResourceLocation.tryParse(StringArgumentType.getString(c, "item"))).orElse(null);
    }

    /** The player turns to the block, as the client does before it clicks; returns the face it sees. */
    private static Direction look(ServerPlayer player, BlockPos pos) {
        Vec3 center = Vec3.atCenterOf(pos), eye = player.getEyePosition();
        player.lookAt(EntityAnchorArgument.Anchor.EYES, center);
        return Direction.getNearest(eye.x - center.x, eye.y - center.y, eye.z - center.z);
    }

    /**
     * The one player's client input as console verbs ({@code player tp|give|break|place|use|useitem|attack|interact|drop|jump|
     * respawn|craft|click|close}), each
     * taking the server-side path the client's packet takes, so the game posts the events a real client causes.
     */
    private static void playerInput(CommandDispatcher<CommandSourceStack> dispatcher, MinecraftServer server, String name) {
        dispatcher.register(Commands.literal("player").requires(source -> source.hasPermission(3))
                .then(Commands.literal("tp").then(xyz(z().executes(as(server, name, (player, c) -> {
                    BlockPos pos = pos(c);
                    player.teleportTo(player.serverLevel(), pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, player.getYRot(), player.getXRot());
                    return name + " is at " + at(player.blockPosition());
                })))))
                .then(Commands.literal("give").then(Commands.argument("item", StringArgumentType.word()).executes(as(server, name, (player, c) -> give(player, item(c), 1)))
                        .then(Commands.argument("count", IntegerArgumentType.integer(1)).executes(as(server, name,
                                (player, c) -> give(player, item(c), IntegerArgumentType.getInteger(c, "count")))))))
                .then(Commands.literal("break").then(xyz(z().executes(as(server, name, (player, c) -> {
                    BlockPos pos = pos(c);
                    String block = id(player.serverLevel().getBlockState(pos));
                    if (!player.canInteractWithBlock(pos, 1.0)) return at(pos) + " is out of reach";
                    Direction face = look(player, pos);
                    if (NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(player, pos, face, PlayerInteractEvent.LeftClickBlock.Action.START)).isCanceled())
                        return "The click on " + block + " was cancelled";
                    // The block breaks at once, whatever its hardness or the tool, while in the
                    // game a survival player breaks a block at the first click only if it mines in
                    // one tick; otherwise the server checks the mining progress when the client
                    // reports the end.
                    return (player.gameMode.destroyBlock(pos) ? "Broke " : "Could not break ") + block + " at " + at(pos);
                })))))
                .then(Commands.literal("place").then(xyz(z().then(Commands.argument("item", StringArgumentType.word()).executes(as(server, name, (player, c) -> place(player, pos(c), item(c))))))))
                .then(Commands.literal("use").then(xyz(z().executes(as(server, name, (player, c) -> {
                    BlockPos pos = pos(c);
                    if (!player.canInteractWithBlock(pos, 1.0)) return at(pos) + " is out of reach";
                    BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), look(player, pos), pos, false);
                    InteractionResult result = player.gameMode.useItemOn(player, player.serverLevel(), player.getMainHandItem(), InteractionHand.MAIN_HAND, hit);
                    return "Used " + id(player.serverLevel().getBlockState(pos)) + " at " + at(pos) + ": " + result
                            + (player.containerMenu == player.inventoryMenu ? "" : ", open menu " + player.containerMenu.getClass().getSimpleName());
                })))))
                .then(Commands.literal("useitem").then(xyz(z().then(Commands.argument("item", StringArgumentType.word()).executes(as(server, name, (player, c) -> {
                    if (!hold(player, item(c))) return name + " carries no such item";
                    look(player, pos(c));
                    InteractionResult result = player.gameMode.useItem(player, player.serverLevel(), player.getMainHandItem(), InteractionHand.MAIN_HAND);
                    return "Used " + BuiltInRegistries.ITEM.getKey(player.getMainHandItem().getItem()) + " toward " + at(pos(c)) + ": " + result;
                }))))))
                .then(Commands.literal("attack").then(Commands.argument("entity", StringArgumentType.word()).executes(onEntity(server, name, true))))
                .then(Commands.literal("interact").then(Commands.argument("entity", StringArgumentType.word()).executes(onEntity(server, name, false))))
                .then(Commands.literal("drop").then(Commands.argument("item", StringArgumentType.word()).executes(as(server, name, (player, c) -> drop(player, item(c), 1)))
                        .then(Commands.argument("count", IntegerArgumentType.integer(1)).executes(as(server, name,
                                (player, c) -> drop(player, item(c), IntegerArgumentType.getInteger(c, "count")))))))
                // The server sees a jump when a player standing on the ground moves up.
                .then(Commands.literal("jump").executes(as(server, name, (player, c) -> {
                    BlockPos below = player.blockPosition().below();
                    // Here standing is judged by a non-empty collision shape under the player's
                    // block, while the game needs the player's on-ground flag and a move packet
                    // that leaves the ground upward.
                    if (player.level().getBlockState(below).getCollisionShape(player.level(), below).isEmpty()) return name + " is not on the ground";
                    player.jumpFromGround();
                    return name + " jumped";
                })))
                .then(Commands.literal("respawn").executes(as(server, name, (player, c) -> {
                    if (player.getHealth() > 0) return name + " is alive";
                    server.getPlayerList().respawn(player, false);
                    return name + " respawned at " + at(player.blockPosition());
                })))
                .then(Commands.literal("craft").then(Commands.argument("item", StringArgumentType.word()).executes(as(server, name, (player, c) -> craft(player, item(c))))))
                .then(Commands.literal("click").then(Commands.argument("slot", IntegerArgumentType.integer(0)).then(Commands.argument("button", IntegerArgumentType.integer(0))
                        .then(Commands.argument("type", StringArgumentType.word()).executes(as(server, name, (player, c) -> {
                            ClickType type = ClickType.valueOf(StringArgumentType.getString(c, "type").toUpperCase(java.util.Locale.ROOT));
                            // Nothing here checks that the slot exists in the menu, that the menu
                            // is still valid or that the player is no spectator, all of which the
                            // game's container-click handling does before it calls clicked.
                            player.containerMenu.clicked(IntegerArgumentType.getInteger(c, "slot"), IntegerArgumentType.getInteger(c, "button"), type, player);
                            return player.containerMenu.getClass().getSimpleName() + ": cursor holds " + player.containerMenu.getCarried().getCount() + " " + player.containerMenu.getCarried().getItem();
                        }))))))
                .then(Commands.literal("close").executes(as(server, name, (player, c) -> {
                    player.closeContainer();
                    return name + " closed the menu";
                }))));
    }

    /** Attacks or uses (right click) the nearest living entity of the named type, if it is within the player's reach. */
    private static Command<CommandSourceStack> onEntity(MinecraftServer server, String name, boolean attack) {
        return as(server, name, (player, c) -> {
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(ResourceLocation.tryParse(StringArgumentType.getString(c, "entity"))).orElse(null);
            Entity target = player.serverLevel().getAllEntities().stream().filter(entity -> entity != player && entity.getType() == type && entity.isAlive())
                    .min(Comparator.comparingDouble(entity -> player.distanceToSqr(entity))).orElse(null);
            if (target == null) return "No such entity is in " + name + "'s level";
            String what = target.getName().getString();
            if (!player.canInteractWithEntity(target.getBoundingBox(), 1.0)) return what + " is out of reach";
            if (!attack) return "Interacted with " + what + ": " + player.interactOn(target, InteractionHand.MAIN_HAND);
            // The player is not turned toward the target as a client's aim would be, so knockback,
            // which the game directs by the attacker's facing, follows the old rotation.
            player.attack(target);
            return "Attacked " + what + (target.isAlive() ? "" : ", which died");
        });
    }

    /** Throws that many of the item from the hand, as a stack thrown out of the inventory screen. */
    private static String drop(ServerPlayer player, Item item, int count) {
        if (!hold(player, item)) return player.getGameProfile().getName() + " carries no such item";
        ItemStack thrown = player.getMainHandItem().split(count);
        player.drop(thrown, true);
        return "Dropped " + thrown.getCount() + " " + BuiltInRegistries.ITEM.getKey(item);
    }

    private static String give(ServerPlayer player, Item item, int count) {
        if (item == null || item == Items.AIR) return "Unknown item";
        ItemStack stack = new ItemStack(item, count);
        player.getInventory().add(stack);
        return "Gave " + (count - stack.getCount()) + " " + BuiltInRegistries.ITEM.getKey(item);
    }

    /** Takes a carried stack of the item into the hand (the hotbar slot, or swapped into the selected one); false if none is carried. */
    private static boolean hold(ServerPlayer player, Item item) {
        Inventory inventory = player.getInventory();
        int slot = 0;
        while (slot < inventory.items.size() && (item == null || !inventory.items.get(slot).is(item))) slot++;
        if (slot == inventory.items.size()) return false;
        if (slot < 9) inventory.selected = slot;
        else {
            ItemStack held = inventory.items.get(inventory.selected);
            inventory.items.set(inventory.selected, inventory.items.get(slot));
            inventory.items.set(slot, held);
        }
        return true;
    }

    /** Takes a carried stack of the item into the hand and right-clicks the face of a solid neighbour of pos. */
    private static String place(ServerPlayer player, BlockPos pos, Item item) {
        if (!hold(player, item)) return player.getGameProfile().getName() + " carries no such item";
        ServerLevel level = player.serverLevel();
        for (Direction side : Direction.values()) {
            BlockPos against = pos.relative(side);
            if (level.getBlockState(against).canBeReplaced()) continue;
            if (!player.canInteractWithBlock(against, 1.0)) return at(pos) + " is out of reach";
            look(player, against);
            BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(against), side.getOpposite(), against, false);
            InteractionResult result = player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND, hit);
            return (item instanceof BlockItem block && level.getBlockState(pos).is(block.getBlock()) ? "Placed " : "Could not place ") + id(level.getBlockState(pos)) + " at " + at(pos) + ": " + result;
        }
        return "Nothing to place against at " + at(pos);
    }

    /** Crafts one result of a crafting recipe from the carried items, and takes it as from the result slot. */
    private static String craft(ServerPlayer player, Item item) {
        Inventory inventory = player.getInventory();
        for (RecipeHolder<CraftingRecipe> recipe : player.server.getRecipeManager().getAllRecipesFor(RecipeType.CRAFTING)) {
            ItemStack result = recipe.value().getResultItem(player.server.registryAccess());
            if (item == null || !result.is(item)) continue;
            List<ItemStack> left = inventory.items.stream().map(ItemStack::copy).toList();
            boolean found = true;
            // Each non-empty ingredient takes one item from the first matching stack, ignoring the
            // recipe's shape and the 2x2 inventory grid, and items a recipe leaves behind, such as
            // the buckets of a cake, are lost, while the game returns them.
            for (Ingredient ingredient : recipe.value().getIngredients()) {
                if (ingredient.isEmpty()) continue;
                ItemStack match = left.stream().filter(stack -> !stack.isEmpty() && ingredient.test(stack)).findFirst().orElse(null);
                if (match == null) { found = false; break; }
                match.shrink(1);
            }
            if (!found) continue;
            for (int slot = 0; slot < left.size(); slot++) inventory.items.set(slot, left.get(slot).isEmpty() ? ItemStack.EMPTY : left.get(slot));
            NeoForge.EVENT_BUS.post(new PlayerEvent.ItemCraftedEvent(player, result));
            ItemStack taken = result.copy();
            if (!inventory.add(taken)) player.drop(taken, false);
            return "Crafted " + result.getCount() + " " + BuiltInRegistries.ITEM.getKey(item);
        }
        return "No recipe for that item can be made from what " + player.getGameProfile().getName() + " carries";
    }

    /** A started server: each console line runs to its end on the server thread, a sprint included. */
    public record Host(MinecraftServer server, ServerPlayer player, CommandDispatcher<CommandSourceStack> dispatcher) {
        public List<String> run(String line) {
            String command = line.trim().startsWith("/") ? line.trim().substring(1) : line.trim();
            List<String> output = new CopyOnWriteArrayList<>();
            if (command.isEmpty()) return output;
            CommandSourceStack console = new CommandSourceStack(server, 4, message -> output.add(message.getString()));
            CompletableFuture.runAsync(() -> {
                try {
                    dispatcher.execute(command, console);
                } catch (CommandSyntaxException e) {
                    console.sendFailure(Component.literal(e.getMessage()));
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    console.sendFailure(Component.literal(String.valueOf(e)));
                }
            }, server::execute).join();
            while (server.tickRateManager().isSprinting()) LockSupport.parkNanos(5_000_000L);
            return output;
        }

        /** Ends the server thread, which logs the player out, saves and posts ServerStoppedEvent. */
        public void stop() { server.halt(true); }
    }
}
