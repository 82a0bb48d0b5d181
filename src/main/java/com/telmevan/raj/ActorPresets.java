/*
 * Runs an actor's automatic base chores: bread and wheat farming with irrigation, building shelter
 * rooms, collecting remembered ores, probing caves and digging a stepped strip-mine tunnel. work
 * and shelterWork pick one chore per call, using clock cooldowns and progress kept in the actor's
 * State between calls. Plans are collected by Builder into step lists, queued as jobs through
 * ActorEngine.queue, and remembered as Projects keyed by the last job id. When a job finishes,
 * completed files its room into State.rooms or hands a mine destination to tunnel, and arrived
 * then advances the tunnel's step counters once the actor reaches that spot.
 */
package com.telmevan.raj;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BucketPickup;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class ActorPresets {
/**
 * Per-actor progress kept between calls; each next* field is a clock value before which that chore
 * is skipped, and the mine, branch and heading fields describe the current tunnel.
 */
public static final class State {
public List<Room> rooms = new ArrayList<>();
/**
 * Maps a queued job id to what it builds; entries go when completed runs for the job or when the
 * job has left actor.jobs.
 */
public Map<String, Project> projects = new LinkedHashMap<>();
public long nextBuild;
public long nextFarm;
public long nextMine;
public long sequence;
public TrackingModel.Point waterSource;
/**
 * Grows without bound; waterSupply wraps it into the 33x9x33 scan box with floorMod, so scanning
 * resumes where the last call stopped.
 */
public long waterCursor;
public TrackingModel.Point mineOrigin;
public int mineSteps;
/**
 * A 2D data value 0 to 3 for Direction.from2DDataValue, turned by one quarter each time the tunnel
 * is blocked.
 */
public int heading;
public TrackingModel.Point branchOrigin;
public int branchSteps;
public int branchHeading;
/**
 * Main-tunnel step count at which the next side branch may start; it is set to mineSteps + 8 each
 * time a branch ends or is dropped.
 */
public int nextBranch = 8;
public TrackingModel.Point mineDestination;
public boolean mineBranch;
/**
 * Null means the target depth is recomputed on the next tunnel call.
 */
public Integer mineTargetY;
/**
 * Insertion-ordered 4x4x4 cell keys, capped at 512 by evicting the oldest.
 */
public Set<String> visitedCaves = new LinkedHashSet<>();
}

/**
 * corner is the minimum corner, including the floor layer; width runs along x, length along z, and
 * material is a block id string.
 */
public record Room(String base, TrackingModel.Point corner, int width, int length, int height, String material) {
}

public static final class Project {
public String kind = "";
public Room room;
public TrackingModel.Point destination;
}

private ActorPresets() {
}

/**
 * Sources outside actor:preset: are always enabled. Substrings are tested in order farm, mine,
 * adjacent, vertical, so "actor:preset:vertical" follows presetVertical, while any other preset
 * source, such as shelter, is on if shelter, adjacent or vertical building is on.
 */
public static boolean enabled(ActorModel actor, String source) {
if (!source.startsWith("actor:preset:")) {
return true;
}
return source.contains(":farm") ? actor.preferences.presetWheat
: source.contains(":mine") ? actor.preferences.presetStripMining
: source.contains(":adjacent") ? actor.preferences.presetAdjacent
: source.contains(":vertical") ? actor.preferences.presetVertical :
actor.preferences.presetShelter
|| actor.preferences.presetAdjacent
|| actor.preferences.presetVertical;
}

/**
 * Returns true once a chore has acted, so at most one chore starts per call. The order is bread,
 * then farm plots and farming, then a new farm, then shelter, then ores, caves and finally the
 * strip tunnel.
 */
public static boolean work(
ServerLevel level,
TrackingData data,
ActorInventory inventory,
ActorEngine engine,
WorldChanges changes
) {
ActorModel actor = data.model.actor;
State state = actor.presetState;
ActorModel.Base base = actor.base();
if (base == null || base.shared || !base.center.dimension().equals(level.dimension().location().toString())) {
return false;
}
// Drops projects whose job is gone, so completed is never expected for them and the map cannot
// fill with stale ids.
state.projects.keySet().removeIf(id -> actor.jobs.stream().noneMatch(job -> job.id.equals(id)));
if (actor.preferences.presetWheat) {
// Bread takes three wheat. For example, 10 wheat asks for min(4, 10 / 3) = 3 more bread than held.
if (inventory.count("minecraft:wheat") >= 3 && (actor.food < 18 || carriedFood(inventory) < 4)) {
actor.need = "minecraft:bread";
// needCount is a total to hold, so held bread is added to the number still to craft.
actor.needCount = inventory.count("minecraft:bread") + Math.min(4, inventory.count("minecraft:wheat") / 3);
engine.supply(level, data, inventory, changes);
return true;
}
// Only walks toward the first loaded plot, among at most 64, that is empty or fully grown; it does
// not return, so ActorFarming.work still gets its turn.
for (ActorModel.Resource plot : base.farms.stream().limit(64).toList()) {
BlockPos pos = ActorWorld.pos(plot.point());
if (!Visibility.loaded(level, pos)) {
continue;
}
BlockState crop = level.getBlockState(pos);
if (crop.isAir() || crop.getBlock() instanceof CropBlock plant && plant.isMaxAge(crop)) {
ActorEngine.approach(level, data, plot.point());
break;
}
}
if (ActorFarming.work(level, data, inventory, changes)) {
return true;
}
// A farm is planned only while the base has none, and never in an ultraWarm dimension, where water
// cannot be placed.
if (base.farms.isEmpty()
&& data.model.clock >= state.nextFarm
&& !level.dimensionType().ultraWarm()) {
// The cooldown is moved before trying, so a failed plan also waits 1,200 clock units.
state.nextFarm = data.model.clock + 1_200L;
if (farm(level, data)) {
return true;
}
}
}
if (shelterWork(level, data, inventory)) {
return true;
}
if ((actor.preferences.presetCaves || actor.preferences.presetStripMining) && data.model.clock >= state.nextMine) {
// Mining chores are retried at most every 20 clock units.
state.nextMine = data.model.clock + 20L;
if (ores(level, data, inventory, engine, changes)) {
return true;
}
if (actor.preferences.presetCaves && cave(level, data)) {
return true;
}
if (actor.preferences.presetStripMining) {
// The strip tunnel is the last chore, so its result ends the call either way.
return tunnel(level, data);
}
}
return false;
}

/**
 * Needs storage at the base, a reachable crafting table and an elapsed cooldown. The first room is
 * a shelter; after that, with vertical building on, an odd room count builds upward and an even
 * one sideways, so 1 room gives vertical and 2 give adjacent. At most six rooms are built per
 * base.
 */
public static boolean shelterWork(ServerLevel level, TrackingData data, ActorInventory inventory) {
ActorModel actor = data.model.actor;
State state = actor.presetState;
ActorModel.Base base = actor.base();
if (base == null || base.shared || !base.center.dimension().equals(level.dimension().location().toString())) {
return false;
}
if ((actor.preferences.presetShelter
|| actor.preferences.presetAdjacent
|| actor.preferences.presetVertical)
&& data.model.clock >= state.nextBuild && !base.storage.isEmpty()
&& ActorEngine.hasStation(level, data, "minecraft:crafting_table")) {
List<Room> rooms = state.rooms.stream().filter(room -> room.base().equals(base.id)).toList();
String mode = rooms.isEmpty() ? "shelter" : actor.preferences.presetVertical && rooms.size() % 2 == 1 ?
"vertical" : "adjacent";
state.nextBuild = data.model.clock + 200L;
if (rooms.isEmpty()
|| rooms.size() < 6 && (mode.equals("vertical") ? actor.preferences.presetVertical
: actor.preferences.presetAdjacent)) {
if (shelter(level, data, inventory, rooms, mode)) {
state.nextBuild = data.model.clock + 2_400L;
return true;
}
ActorDebug.event(data, "shelter.plan", actor.status);
}
return false;
}
return false;
}

/**
 * Counts carried food items whose food component has no effects.
 */
private static int carriedFood(ActorInventory inventory) {
return inventory.slots.stream()
.filter(stack -> stack.has(DataComponents.FOOD)
&& stack.get(DataComponents.FOOD).effects().isEmpty())
.mapToInt(ItemStack::getCount)
.sum();
}

/**
 * Picks the most plentiful usable building block. Carried stacks count their size and each
 * remembered resource within 64 blocks of the base counts one. Blocks that need a missing tool,
 * hold fluid, or are dirt-tagged other than plain dirt are dropped, and the filter below also
 * removes falling, leaf, block-entity, ore, raw-storage, station and non-full or non-sturdy
 * blocks. Dirt is the fallback, and on a tie max keeps the entry met first.
 */
private static BlockState material(ServerLevel level, TrackingData data, ActorInventory inventory) {
LinkedHashMap<Block, Integer> counts = new LinkedHashMap<>();
for (ItemStack stack : inventory.slots) {
if (!stack.isEmpty() && stack.getItem() instanceof BlockItem item) {
counts.merge(item.getBlock(), stack.getCount(), Integer::sum);
}
}
for (ActorModel.Resource resource : data.model.actor.resources.values().stream().limit(512).toList()) {
// Unreadable resource states count as air, which the full-block check below then filters out.
BlockState state = BlockValues.state(resource.state()).orElse(Blocks.AIR.defaultBlockState());
if (resource.point().dimension().equals(level.dimension().location().toString())
&& ActorModel.sameArea(resource.point(), data.model.actor.base().center, 64.0)) {
counts.merge(state.getBlock(), 1, Integer::sum);
}
}
// The base center only serves as the sample position for the shape and sturdiness checks.
BlockPos center = ActorWorld.pos(data.model.actor.base().center);
counts.entrySet().removeIf(entry -> {
BlockState state = entry.getKey().defaultBlockState();
return state.requiresCorrectToolForDrops() && inventory.tool(state) < 0
|| !state.getFluidState().isEmpty()
|| state.is(BlockTags.DIRT) && !state.is(Blocks.DIRT);
});
return counts.entrySet().stream()
.filter(entry -> {
Block block = entry.getKey();
BlockState state = block.defaultBlockState();
return !(block instanceof FallingBlock)
&& !(block instanceof LeavesBlock)
&& !state.hasBlockEntity()
&& !Terrain.ore(state)
&& !block.asItem().getDefaultInstance().getTags()
.anyMatch(tag -> tag.location().getPath()
.startsWith("storage_blocks/raw_"))
&& !ActorEngine.get(level.getServer(), data).recipes()
.isStation(BlockEvidence.id(state))
&& state.isCollisionShapeFullBlock(level, center)
&& state.isFaceSturdy(level, center, Direction.UP);
})
.max(Map.Entry.comparingByValue())
.map(entry -> entry.getKey().defaultBlockState())
.orElse(Blocks.DIRT.defaultBlockState());
}

/**
 * Places each new room from the previous one. The first is centered on the base with its floor one
 * below the center: with half 4, the width and length are 9 and the corner is 4 west and 4 north.
 * Vertical rooms reuse the footprint and share the previous ceiling; adjacent rooms shift east by
 * width - 1, sharing a wall.
 */
private static boolean shelter(
ServerLevel level,
TrackingData data,
ActorInventory inventory,
List<Room> rooms,
String mode
) {
ActorModel actor = data.model.actor;
ActorModel.Base base = actor.base();
BlockState material = material(level, data, inventory);
Room previous = rooms.isEmpty() ? null : rooms.getLast();
TrackingModel.Point corner = previous == null ? base.center : previous.corner();
int half = ActorWorksite.half(actor) + 1;
Room room;
if (previous == null) {
room = new Room(base.id, new TrackingModel.Point(corner.dimension(), corner.x() - half,
corner.y() - 1, corner.z() - half), half * 2 + 1, half * 2 + 1, 5,
BlockEvidence.id(material));
} else if (mode.equals("vertical")) {
room = new Room(base.id, new TrackingModel.Point(corner.dimension(), corner.x(),
corner.y() + previous.height() - 1, corner.z()), previous.width(), previous.length(),
previous.height(), previous.material());
} else {
room = new Room(base.id, new TrackingModel.Point(corner.dimension(),
corner.x() + previous.width() - 1, corner.y(), corner.z()), previous.width(),
5 + (int) (actor.presetState.sequence % 3) * 2, previous.height(), previous.material());
}
// An empty step list means Builder rejected the plan; plans over 512 steps are refused too.
List<ExtrapolationModel.Step> steps = roomPlan(level, data, room, previous, mode);
if (steps.isEmpty()
|| steps.size() > 512
|| !ActorEngine.queue(data, "actor:preset:" + mode, actor.patternPlayer, steps, false)) {
return false;
}
Project project = new Project();
project.kind = mode;
project.room = room;
// Keyed by the last job's id so completed can match the finished job to this room.
actor.presetState.projects.put(actor.jobs.getLast().id, project);
// The same counter also seeds cave probes, branch sides and search heights.
actor.presetState.sequence++;
actor.status = "Building a preset " + mode + " using " + room.material();
return true;
}

/**
 * Clears the interior except block entities and base workstation or storage points, and walls the
 * shell with the material. A container in the shell rejects the whole plan. A doorway, a
 * shared-wall opening or a ladder is then added by mode; because Builder remembers planned states,
 * these later sets replace the shell blocks planned at the same spots.
 */
public static List<ExtrapolationModel.Step> roomPlan(
ServerLevel level,
TrackingData data,
Room room,
Room previous,
String mode
) {
Builder builder = new Builder(level, data);
BlockPos corner = ActorWorld.pos(room.corner());
ResourceLocation id = ResourceLocation.tryParse(room.material());
// An unparseable or unknown material id falls back to dirt.
Block block = id == null ? Blocks.DIRT : BuiltInRegistries.BLOCK.getOptional(id).orElse(Blocks.DIRT);
BlockState solid = block.defaultBlockState();
for (int y = 0; y < room.height(); y++) {
for (int x = 0; x < room.width(); x++) {
for (int z = 0; z < room.length(); z++) {
boolean shell = y == 0 || y == room.height() - 1 || x == 0 ||
z == 0 || x == room.width() - 1 || z == room.length() - 1;
if (!shell) {
BlockPos inside = corner.offset(x, y, z);
if (level.getBlockEntity(inside) == null
&& !data.model.actor.base().workstations
.contains(BehaviorTracker.point(level, inside))
&& !data.model.actor.base().storage
.contains(BehaviorTracker.point(level, inside))) {
builder.set(inside, Blocks.AIR.defaultBlockState(), "excavate");
}
} else {
BlockPos pos = corner.offset(x, y, z);
if (level.getBlockEntity(pos) != null
|| data.model.actor.base().workstations
.contains(BehaviorTracker.point(level, pos))
|| data.model.actor.base().storage
.contains(BehaviorTracker.point(level, pos))) {
builder.reject(pos, "an existing workstation or container occupies the wall");
continue;
}
// Keep a sturdy floor block that already supports a block entity
if (y == 0
&& level.getBlockEntity(pos.above()) != null
&& level.getBlockState(pos).isFaceSturdy(level, pos, Direction.UP)) {
continue;
}
builder.set(pos, solid, "place");
}
}
}
}
if (previous == null) {
// The door stands in the z = 0 wall, at half the width and one block above the floor.
BlockPos entry = corner.offset(room.width() / 2, 1, 0);
BlockState door = Blocks.OAK_DOOR.defaultBlockState()
.setValue(DoorBlock.FACING, Direction.NORTH);
builder.set(entry, door.setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER), "place");
builder.set(entry.above(), door.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER), "place");
} else if (mode.equals("adjacent")) {
// Local x = 0 is the wall shared with the previous room; with lengths 9 and 5 the gap sits at z =
// 5 / 2 = 2.
BlockPos opening = corner.offset(0, 1, Math.min(room.length(), previous.length()) / 2);
builder.set(opening, Blocks.AIR.defaultBlockState(), "excavate");
builder.set(opening.above(), Blocks.AIR.defaultBlockState(), "excavate");
} else {
// The ladder starts inside the previous room, one block off its west wall, and climbs through the
// shared layer to two blocks above the new floor; facing east puts it against that west side.
BlockPos bottom = ActorWorld.pos(previous.corner()).offset(1, 1, 2);
for (int y = bottom.getY(); y <= corner.getY() + 2; y++) {
builder.set(new BlockPos(bottom.getX(), y, bottom.getZ()),
Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, Direction.EAST), "place");
}
}
// A single rejection discards the whole plan.
return builder.valid ? builder.steps : List.of();
}

/**
 * Lays a field 14 blocks south of the base center, one block lower: two layers of dirt over a 7x9
 * area, with air cleared above the inner 5x7. The middle x = 0 column becomes a trench with one
 * water source at its start under a slab. Farmland is converted in place with "support" steps and
 * then 28 wheat crops are planted.
 */
private static boolean farm(ServerLevel level, TrackingData data) {
ActorModel actor = data.model.actor;
BlockPos center = ActorWorld.pos(actor.base().center).offset(0, -1, 14);
Builder builder = new Builder(level, data);
for (int z = -1; z <= 7; z++) {
for (int x = -3; x <= 3; x++) {
BlockPos pos = center.offset(x, 0, z);
builder.set(pos.below(), Blocks.DIRT.defaultBlockState(), "place");
builder.set(pos, Blocks.DIRT.defaultBlockState(), "place");
if (z >= 0 && z < 7 && Math.abs(x) <= 2) {
builder.set(pos.above(), Blocks.AIR.defaultBlockState(), "excavate");
}
}
}
for (int z = 0; z < 7; z++) {
builder.set(center.offset(0, 0, z), Blocks.AIR.defaultBlockState(), "excavate");
for (int x : new int[]{-2, -1, 1, 2}) {
builder.set(center.offset(x, 0, z), Blocks.FARMLAND.defaultBlockState()
.setValue(FarmBlock.MOISTURE, 7), "support");
}
}
builder.set(center, Blocks.WATER.defaultBlockState(), "water_source");
builder.set(center.above(), Blocks.OAK_SLAB.defaultBlockState(), "place");
for (int z = 0; z < 7; z++) {
for (int x : new int[]{-2, -1, 1, 2}) {
builder.set(center.offset(x, 1, z), Blocks.WHEAT.defaultBlockState(), "place");
}
}
if (!builder.valid
|| builder.steps.size() > 512
|| !ActorEngine.queue(data, "actor:preset:farm",
actor.patternPlayer, builder.steps, false)) {
return false;
}
Project project = new Project();
project.kind = "farm";
actor.presetState.projects.put(actor.jobs.getLast().id, project);
actor.status = "Preparing a five-block-wide wheat field with a central irrigation trench";
return true;
}

/**
 * Returns true whenever it uses the call, even while only searching. Without a bucket it pursues
 * one; with one it scoops the remembered source, or scans the next 512 of the 9,801 box positions,
 * so a full sweep takes 20 calls.
 */
public static boolean waterSupply(
ServerLevel level,
TrackingData data,
ActorInventory inventory,
ActorEngine engine,
WorldChanges changes
) {
if (!data.model.actor.preferences.presetWheat || level.dimensionType().ultraWarm()) {
return false;
}
if (inventory.count("minecraft:bucket") == 0) {
if (!engine.recipes().pursue(level, data, inventory, "minecraft:bucket", 1)
&& !data.model.actor.need.isEmpty()) {
engine.supply(level, data, inventory, changes);
}
return true;
}
ActorModel actor = data.model.actor;
State state = actor.presetState;
if (state.waterSource != null) {
BlockPos pos = ActorWorld.pos(state.waterSource);
if (Visibility.loaded(level, pos)
&& level.getFluidState(pos).is(FluidTags.WATER)
&& level.getFluidState(pos).isSource()
&& level.getBlockState(pos).getBlock() instanceof BucketPickup pickup
&& ActorPolicy.canModify(level, data, pos)) {
if (!ActorEngine.approach(level, data, state.waterSource)) {
return true;
}
// A dry run on a copy checks that the bucket swap fits before the world is touched; if it fails,
// room is made first.
ActorInventory copy = inventory.copy();
if (!copy.take("minecraft:bucket", 1)
|| !copy.add(new ItemStack(Items.WATER_BUCKET))) {
return ActorStorage.makeRoom(level, data, inventory,
List.of(new ItemStack(Items.BUCKET)));
}
BlockState before = level.getBlockState(pos);
ItemStack result = pickup.pickupBlock(ActorPresentation.context(level, data), level,
pos, before);
if (!result.isEmpty()) {
inventory.take("minecraft:bucket", 1);
inventory.add(result);
ActorWorld.record(level, data, pos, before, level.getBlockState(pos),
"actor:preset:water", changes);
actor.status = "Collected irrigation water in a bucket";
state.waterSource = null;
return true;
}
}
// The remembered source is forgotten when it is no longer valid or scooping returned nothing, and
// the scan runs again.
state.waterSource = null;
}
BlockPos center = ActorWorld.pos(actor.base().center);
// Scan a 33x9x33 box around the base a slice at a time, resuming from the stored cursor
for (int inspected = 0; inspected < 512; inspected++) {
// The index decodes as x = index % 33, z = (index / 33) % 33 and y = index / 1089; index 1100
// gives offsets -5, -3 and -16 for x, y and z.
long index = Math.floorMod(state.waterCursor++, 33L * 33L * 9L);
BlockPos pos = center.offset((int) (index % 33L) - 16,
(int) (index / (33L * 33L)) - 4, (int) ((index / 33L) % 33L) - 16);
if (!Visibility.loaded(level, pos)
|| !level.getFluidState(pos).is(FluidTags.WATER)
|| !level.getFluidState(pos).isSource()
|| ActorWorld.owned(data, BehaviorTracker.point(level, pos),
level.getBlockState(pos))
|| !ActorPolicy.canModify(level, data, pos)) {
continue;
}
TrackingModel.Point point = BehaviorTracker.point(level, pos);
// The nearest source wins, compared against candidates kept from earlier slices too.
if (state.waterSource == null
|| actor.position.distance(point) < actor.position.distance(state.waterSource)) {
state.waterSource = point;
}
}
actor.status = state.waterSource == null ? "Searching nearby terrain for irrigation water"
: "Found water for the wheat field";
return true;
}

/**
 * Returns an empty string on success or when water is already there, otherwise a reason. Bucket
 * use is first checked on a copy and then emptied against the top face of the block below.
 */
public static String placeWater(
ServerLevel level,
TrackingData data,
ActorInventory inventory,
ExtrapolationModel.Step step,
WorldChanges changes
) {
BlockPos pos = ActorWorld.pos(step.point());
if (!ActorPolicy.canModify(level, data, pos) || level.dimensionType().ultraWarm()) {
return "Irrigation water cannot be placed here";
}
if (level.getFluidState(pos).is(FluidTags.WATER)) {
return "";
}
if (!level.getBlockState(pos).isAir()) {
return "Target changed since the job was recorded";
}
ActorInventory copy = inventory.copy();
if (!copy.take("minecraft:water_bucket", 1)) {
data.model.actor.need = "minecraft:water_bucket";
data.model.actor.needCount = 1;
return "Missing irrigation water";
}
if (!copy.add(new ItemStack(Items.BUCKET))) {
return "Actor inventory is full";
}
BlockState before = level.getBlockState(pos);
BucketItem bucket = (BucketItem) Items.WATER_BUCKET;
if (!bucket.emptyContents(ActorPresentation.context(level, data), level, pos,
new BlockHitResult(Vec3.atCenterOf(pos.below()), Direction.UP, pos.below(), false))) {
return "Water placement was refused";
}
// The first 36 slots of the copy are written back only after the world accepted the water.
for (int slot = 0; slot < 36; slot++) {
inventory.slots.set(slot, copy.slots.get(slot));
}
ActorWorld.record(level, data, pos, before, level.getBlockState(pos), "actor:preset:irrigate", changes);
return "";
}

/**
 * Checks up to 256 remembered resources in this dimension, nearest first, and acts on the first
 * one that is still a loaded, minable, unowned and safe ore. It may request a tool, walk toward
 * the ore or dig it, and returns true for any of these, except that a failed dig returns false.
 */
private static boolean ores(
ServerLevel level,
TrackingData data,
ActorInventory inventory,
ActorEngine engine,
WorldChanges changes
) {
ActorModel actor = data.model.actor;
for (ActorModel.Resource resource : actor.resources.values().stream()
.filter(resource -> resource.point().dimension()
.equals(level.dimension().location().toString()))
.sorted(Comparator.comparingDouble(resource -> actor.position.distance(resource.point())))
.limit(256)
.toList()) {
BlockPos pos = ActorWorld.pos(resource.point());
if (!Visibility.loaded(level, pos)
|| !Terrain.ore(level.getBlockState(pos))
|| !ActorPolicy.canModify(level, data, pos)
|| ActorWorld.owned(data, resource.point(), level.getBlockState(pos))
|| !ActorWorld.safe(level, data, pos).isEmpty()) {
continue;
}
BlockState state = level.getBlockState(pos);
int tool = inventory.tool(state);
if (state.requiresCorrectToolForDrops() && tool < 0) {
actor.need = ActorEngine.requiredTool(state);
actor.needCount = 1;
actor.needReason = "A suitable tool is needed for an observed ore";
engine.supply(level, data, inventory, changes);
return true;
}
if (!ActorEngine.approach(level, data, resource.point())) {
return true;
}
ExtrapolationModel.Step step = new ExtrapolationModel.Step(resource.point(),
BlockValues.of(state), BlockValues.of(Blocks.AIR.defaultBlockState()), "excavate");
String failure = ActorWorld.change(level, data, inventory, step, "actor:preset:ores",
false, changes);
actor.status = failure.isEmpty() ? "Collected an observed ore for later use" : failure;
if (failure.isEmpty()) {
// A collected ore is forgotten so it is not chased again.
actor.resources.remove(TrackingModel.blockKey(resource.point()));
}
return failure.isEmpty();
}
return false;
}

/**
 * Tries up to 24 pseudo-random probes around the actor. Seed 3 gives offsets x = 51 % 25 - 12 =
 * -11, y = -1 - 3 = -4 and z = 93 % 25 - 12 = 6, so probes stay within 12 blocks sideways and 1 to
 * 5 blocks down. The first unseen, walkable cell without sky access is visited.
 */
private static boolean cave(ServerLevel level, TrackingData data) {
ActorModel actor = data.model.actor;
BlockPos origin = ActorWorld.pos(actor.position);
for (int attempt = 0; attempt < 24; attempt++) {
int seed = (int) actor.presetState.sequence++;
BlockPos pos = origin.offset(Math.floorMod(seed * 17, 25) - 12, -1 - seed % 5,
Math.floorMod(seed * 31, 25) - 12);
TrackingModel.Point point = BehaviorTracker.point(level, pos);
// Caves are remembered per 4x4x4 cell
String key = point.dimension() + "|" + Math.floorDiv(pos.getX(), 4) + ","
+ Math.floorDiv(pos.getY(), 4) + "," + Math.floorDiv(pos.getZ(), 4);
if (!Visibility.loaded(level, pos)
|| level.canSeeSky(pos)
|| !ActorNavigation.walkable(level, pos)
|| actor.presetState.visitedCaves.contains(key)) {
continue;
}
actor.presetState.visitedCaves.add(key);
while (actor.presetState.visitedCaves.size() > 512) {
actor.presetState.visitedCaves.remove(actor.presetState.visitedCaves.iterator().next());
}
// The approach result is ignored; choosing a target already counts as acting.
ActorEngine.approach(level, data, point);
actor.status = "Exploring a new underground opening";
return true;
}
return false;
}

/**
 * Advances the tunnel one block per call. A queued dig sets a destination through completed, the
 * next call walks there, and arrived then counts the step. Fluids or a rejected plan turn the main
 * tunnel a quarter and restart it from the actor.
 */
static boolean tunnel(ServerLevel level, TrackingData data) {
ActorModel actor = data.model.actor;
State state = actor.presetState;
ActorModel.Base base = actor.base();
if (state.mineOrigin == null || !state.mineOrigin.dimension().equals(base.center.dimension())) {
// When missing or in another dimension, the origin is reset to 10 blocks east and south of the
// base center.
state.mineOrigin = new TrackingModel.Point(base.center.dimension(), base.center.x() + 10,
base.center.y(), base.center.z() + 10);
state.mineTargetY = null;
state.mineDestination = null;
}
if (state.mineTargetY == null) {
// With a sea level of 63 and no need, the target is 31; a need asks resourceKnowledge for a search
// height. The result is then kept 12 above the build floor and 4 below the build limit.
int desired = actor.need.isEmpty() ? level.getSeaLevel() / 2
: ActorEngine.get(level.getServer(), data).resourceKnowledge()
.searchHeight(level, actor.need, state.sequence++)
.orElse(level.getSeaLevel() / 2);
state.mineTargetY = Math.clamp(desired,
level.getMinBuildHeight() + 12, level.getMaxBuildHeight() - 4);
}
if (state.mineDestination != null) {
if (!state.mineDestination.dimension().equals(level.dimension().location().toString())) {
state.mineDestination = null;
} else {
// A pending destination is walked to first, and the step is counted only on arrival.
if (!ActorEngine.approach(level, data, state.mineDestination)) {
return true;
}
arrived(state);
}
}
BlockPos origin = ActorWorld.pos(state.mineOrigin);
// The main tunnel descends one block for every two steps until it reaches the target height
int depth = Math.min(state.mineSteps / 2,
Math.max(0, origin.getY() - state.mineTargetY));
Direction direction = Direction.from2DDataValue(state.heading);
int maximumDepth = Math.max(0, origin.getY() - state.mineTargetY);
// Branches start only at full depth. They leave from the current tunnel end and turn left or right
// by alternating +1 and +3 quarters on sequence parity.
if (state.branchOrigin == null && depth == maximumDepth && state.mineSteps >= state.nextBranch) {
state.branchOrigin = BehaviorTracker.point(level, origin.relative(direction, state.mineSteps)
.below(depth));
state.branchHeading = Math.floorMod(state.heading + (state.sequence++ % 2L == 0L ? 1 : 3), 4);
state.branchSteps = 0;
}
// A branch ends after 12 blocks, and the main tunnel must go 8 more steps before the next one.
if (state.branchOrigin != null && state.branchSteps >= 12) {
state.branchOrigin = null;
state.nextBranch = state.mineSteps + 8;
}
boolean branch = state.branchOrigin != null;
BlockPos target = branch
? ActorWorld.pos(state.branchOrigin)
.relative(Direction.from2DDataValue(state.branchHeading), state.branchSteps + 1)
: origin.relative(direction, state.mineSteps + 1).below(depth);
Builder builder = new Builder(level, data);
// The tunnel is two blocks high; fluid in or beside either block abandons this line before it is
// opened.
for (BlockPos pos : List.of(target.above(), target)) {
if (!Visibility.loaded(level, pos)) {
return false;
}
for (Direction side : Direction.values()) {
if (!level.getFluidState(pos).isEmpty()
|| !level.getFluidState(pos.relative(side)).isEmpty()) {
state.heading = Math.floorMod(state.heading + 1, 4);
state.mineOrigin = actor.position;
state.mineSteps = 0;
state.nextBranch = 8;
state.branchOrigin = null;
state.mineDestination = null;
return false;
}
}
builder.set(pos, Blocks.AIR.defaultBlockState(), "excavate");
}
if (!builder.valid) {
if (branch) {
state.branchOrigin = null;
state.nextBranch = state.mineSteps + 8;
return false;
}
state.heading = Math.floorMod(state.heading + 1, 4);
state.mineOrigin = actor.position;
state.mineSteps = 0;
state.nextBranch = 8;
state.mineDestination = null;
return false;
}
// Already-clear blocks need no job; the actor just walks in and the step is counted on arrival.
if (builder.steps.isEmpty()) {
state.mineDestination = BehaviorTracker.point(level, target);
state.mineBranch = branch;
if (ActorEngine.approach(level, data, state.mineDestination)) {
arrived(state);
}
return true;
}
if (!ActorEngine.queue(data, "actor:preset:mine", actor.patternPlayer, builder.steps, false)) {
return false;
}
Project project = new Project();
project.kind = branch ? "branch" : "mine";
project.destination = BehaviorTracker.point(level, target);
state.projects.put(actor.jobs.getLast().id, project);
actor.status = "Extending a two-block-high mining tunnel";
return true;
}

/**
 * Ids without a project are ignored. Finished rooms are kept up to the newest 32 and also added to
 * the base's room count and room list as corners. Mine and branch jobs hand their destination to
 * tunnel.
 */
public static void completed(TrackingData data, ActorModel.Job job) {
ActorModel actor = data.model.actor;
Project project = actor.presetState.projects.remove(job.id);
if (project == null) {
return;
}
if (project.room != null) {
actor.presetState.rooms.add(project.room);
while (actor.presetState.rooms.size() > 32) {
actor.presetState.rooms.removeFirst();
}
if (actor.base() != null) {
actor.base().rooms++;
actor.base().roomCenters.add(project.room.corner());
}
}
if (project.kind.equals("mine") || project.kind.equals("branch")) {
actor.presetState.mineDestination = project.destination;
actor.presetState.mineBranch = project.kind.equals("branch");
}
}

/**
 * Clearing the destination makes each arrival count exactly once.
 */
static void arrived(State state) {
if (state.mineDestination == null) {
return;
}
if (state.mineBranch) {
state.branchSteps++;
} else {
state.mineSteps++;
}
state.mineDestination = null;
}

/**
 * Collects a plan as steps while remembering each position's planned state, so later sets build on
 * earlier ones. The first rejection marks the plan invalid and ignores every later set.
 */
private static final class Builder {
final ServerLevel level;
final TrackingData data;
final List<ExtrapolationModel.Step> steps = new ArrayList<>();
final Map<BlockPos, BlockState> states = new LinkedHashMap<>();
boolean valid = true;

Builder(ServerLevel level, TrackingData data) {
this.level = level;
this.data = data;
}

void reject(BlockPos pos, String reason) {
valid = false;
data.model.actor.status = "Preset site needs another plan at "
+ pos.toShortString() + ": " + reason;
}

void set(BlockPos pos, BlockState after, String action) {
if (!valid) {
return;
}
// Plans are capped at 512 steps, counting the excavations added for replacements.
if (steps.size() >= 512 || !Visibility.loaded(level, pos)) {
reject(pos, "terrain is unloaded or the plan exceeds its action budget");
return;
}
// A planned state overrides the world, so the second set at a spot sees the first.
BlockState before = states.getOrDefault(pos, level.getBlockState(pos));
// Block states are shared instances, so identity means there is no change and no step.
if (before == after) {
return;
}
// Only air, spots already planned here, owned blocks or gatherable blocks may change, and never
// ones with a block entity or fluid.
if (!ActorPolicy.canModify(level, data, pos)
|| before.hasBlockEntity()
|| !before.getFluidState().isEmpty()
|| !(before.isAir()
|| states.containsKey(pos)
|| ActorWorld.owned(data, BehaviorTracker.point(level, pos), before)
|| ActorWorld.gatherable(before))) {
reject(pos, "protected blocks, fluid, or a container would be disturbed: "
+ before + ", allowed=" + ActorPolicy.canModify(level, data, pos));
return;
}
// Replacing a solid block needs it cleared first, except for in-place support changes
if (!before.isAir() && !after.isAir() && !action.equals("support")) {
steps.add(new ExtrapolationModel.Step(BehaviorTracker.point(level, pos),
BlockValues.of(before), BlockValues.of(Blocks.AIR.defaultBlockState()),
"excavate"));
before = Blocks.AIR.defaultBlockState();
}
steps.add(new ExtrapolationModel.Step(BehaviorTracker.point(level, pos),
BlockValues.of(before), BlockValues.of(after), action));
// Stored as immutable, since callers may pass mutable positions.
states.put(pos.immutable(), after);
}
}
}
