// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.Container;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;

/**
 * A dimension: chunks of block states (generated on first use; terrain in the overworld only), their block
 * entities, a list of entities and the time of day. Every block write goes through setBlock.
 */
public abstract class Level implements BlockGetter {
    public static final ResourceKey<Level> OVERWORLD = key("overworld"), NETHER = key("the_nether"), END = key("the_end");
    public final Random random = new Random();
    public final boolean isClientSide;
    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private final ChunkGenerator generator;
    private final long seed;
    private final Map<Long, LevelChunk> chunks = new ConcurrentHashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final GameRules gameRules = new GameRules();
    private final WorldBorder worldBorder = new WorldBorder();
    private final DamageSources damageSources = new DamageSources();
    private long dayTime;
    private BlockPos spawn;

    protected Level(ResourceKey<Level> dimension) { this(dimension, false); }

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.isClientSide = clientSide;
        dimensionType = dimension == NETHER ? DimensionType.NETHER : dimension == END ? DimensionType.END : DimensionType.OVERWORLD;
        generator = new ChunkGenerator(dimension == OVERWORLD);
        seed = dimension.location().toString().hashCode() * 0x5DEECE66DL;
    }

    private static ResourceKey<Level> key(String path) { return ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace(path)); }

    public ResourceKey<Level> dimension() { return dimension; }
    public boolean isClientSide() { return isClientSide; }
    public DimensionType dimensionType() { return dimensionType; }
    public Random getRandom() { return random; }
    public MinecraftServer getServer() { return null; }
    public RecipeManager getRecipeManager() { return getServer().getRecipeManager(); }
    public RegistryAccess registryAccess() { return RegistryAccess.BUILTIN; }
    public GameRules getGameRules() { return gameRules; }
    public WorldBorder getWorldBorder() { return worldBorder; }
    public DamageSources damageSources() { return damageSources; }
    public ChunkGenerator generator() { return generator; }
    public Holder<Biome> getBiome(BlockPos pos) { return generator.getBiomeSource().biome(); }

    // Height limits.
    public int getMinBuildHeight() { return dimensionType.minY(); }
    public int getHeight() { return dimensionType.height(); }
    public int getMaxBuildHeight() { return getMinBuildHeight() + getHeight(); }
    public int getSeaLevel() { return ChunkGenerator.SEA_LEVEL; }
    public int getSectionsCount() { return getHeight() >> 4; }
    public int getMinSection() { return getMinBuildHeight() >> 4; }
    public int getSectionIndex(int y) { return (y >> 4) - getMinSection(); }
    public int getSectionYFromSectionIndex(int index) { return index + getMinSection(); }
    public boolean isOutsideBuildHeight(int y) { return y < getMinBuildHeight() || y >= getMaxBuildHeight(); }
    public boolean isOutsideBuildHeight(BlockPos pos) { return isOutsideBuildHeight(pos.getY()); }
    public boolean isInWorldBounds(BlockPos pos) { return !isOutsideBuildHeight(pos) && Math.abs(pos.getX()) < 30000000 && Math.abs(pos.getZ()) < 30000000; }

    // Chunks.
    /** The chunk at chunk coordinates (x, z): on first use read from its saved file, else generated now. */
    public LevelChunk getChunk(int x, int z) {
        return chunks.computeIfAbsent(ChunkPos.asLong(x, z), key -> {
            LevelChunk chunk = new LevelChunk(this, new ChunkPos(x, z));
            if (!readChunk(chunk)) generator.generate(chunk, seed);
            return chunk;
        });
    }

    /** Fills a new chunk from its saved file; false when it has none (only a server level saves chunks). */
    protected boolean readChunk(LevelChunk chunk) { return false; }

    /** The chunks used so far. */
    protected List<LevelChunk> chunks() { return List.copyOf(chunks.values()); }

    public LevelChunk getChunkAt(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }
    /** Whether the chunk was already generated (or loaded). */
    public boolean isChunkGenerated(int x, int z) { return chunks.containsKey(ChunkPos.asLong(x, z)); }

    // Blocks.
    @Override public BlockState getBlockState(BlockPos pos) {
        return isOutsideBuildHeight(pos) ? Blocks.AIR.defaultBlockState() : getChunkAt(pos).getBlockState(pos);
    }

    @Override public BlockEntity getBlockEntity(BlockPos pos) { return isOutsideBuildHeight(pos) ? null : getChunkAt(pos).getBlockEntities().get(pos.immutable()); }
    /** The block capability at pos (e.g. Capabilities.ItemHandler.BLOCK), null if the block has none. */
    public <T, C> T getCapability(net.neoforged.neoforge.capabilities.BlockCapability<T, C> capability, BlockPos pos, C context) { return capability.getCapability(this, pos, getBlockState(pos), getBlockEntity(pos), context); }

    /**
     * The one block write: stores the state, drops a replaced container's items, creates, keeps or removes
     * the block entity, and (unless UPDATE_KNOWN_SHAPE) updates the neighbours' shapes. False if nothing changed or the position is outside the build height.
     * recursionLeft bounds the chain of neighbour updates in the game; the stand-in's chain ends by itself.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (isOutsideBuildHeight(pos)) return false;
        pos = pos.immutable();
        LevelChunk chunk = getChunkAt(pos);
        BlockState old = chunk.setBlockState(pos.getX() & 15, pos.getY(), pos.getZ() & 15, state);
        if (old == state) return false;
        Map<BlockPos, BlockEntity> entities = chunk.getBlockEntities();
        BlockEntity entity = entities.get(pos);
        if (entity != null && old.getBlock() != state.getBlock()) {
            entities.remove(pos);
            entity.setRemoved();
            if (entity instanceof Container container && !isClientSide)
                for (int slot = 0; slot < container.getContainerSize(); slot++) Block.popResource(this, pos, container.removeItemNoUpdate(slot));
            entity = null;
        }
        if (entity != null) entity.setBlockState(state);
        else if (state.getBlock() instanceof EntityBlock block) {
            entity = block.newBlockEntity(pos, state);
            entity.setLevel(this);
            entities.put(pos, entity);
        }
        if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0) state.updateNeighbourShapes(this, pos, flags);
        return true;
    }

    public boolean setBlock(BlockPos pos, BlockState state, int flags) { return setBlock(pos, state, flags, 512); }
    public boolean removeBlock(BlockPos pos, boolean moving) { return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL); }
    public boolean destroyBlock(BlockPos pos, boolean drop) { return destroyBlock(pos, drop, null); }

    /** Breaks the block (dropping what it drops by hand when asked) and leaves air. */
    public boolean destroyBlock(BlockPos pos, boolean drop, Entity breaker) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        if (drop) Block.dropResources(state, this, pos, getBlockEntity(pos), breaker, ItemStack.EMPTY);
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL, 512);
    }

    /**
     * Blows up the blocks within the radius that resist less than it (after posting ExplosionEvent.Detonate,
     * whose list handlers may change), dropping their items, and hurts the entities within twice the radius.
     */
    public Explosion explode(Entity source, double x, double y, double z, float radius) {
        Explosion explosion = new Explosion(source, new Vec3(x, y, z), radius);
        List<BlockPos> affected = new ArrayList<>();
        BlockPos center = BlockPos.containing(x, y, z);
        int reach = (int) Math.ceil(radius);
        for (BlockPos pos : BlockPos.betweenClosed(center.offset(-reach, -reach, -reach), center.offset(reach, reach, reach))) {
            BlockState state = getBlockState(pos);
            if (!state.isAir() && Vec3.atCenterOf(pos).distanceToSqr(x, y, z) <= radius * radius && state.getExplosionResistance() < radius * 2) affected.add(pos.immutable());
        }
        NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(this, explosion, affected));
        for (BlockPos pos : affected) destroyBlock(pos, true, source);
        for (Entity entity : getEntities(source, new AABB(x - radius * 2, y - radius * 2, z - radius * 2, x + radius * 2, y + radius * 2, z + radius * 2))) {
            double distance = Math.sqrt(entity.distanceToSqr(x, y, z)) / (radius * 2);
            if (distance <= 1) entity.hurt(damageSources.explosion(source, source), (float) ((1 - distance) * 7 * radius + 1));
        }
        return explosion;
    }

    /** Tells the neighbours of a change; no stand-in block reacts to one (no redstone). Shape updates are BlockState.updateNeighbourShapes. */
    public void updateNeighborsAt(BlockPos pos, Block changed) { }

    /** Whether no block with a collision shape (taken as its whole cube) overlaps the box. */
    public boolean noBlockCollision(Entity entity, AABB box) {
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ), BlockPos.containing(box.maxX, box.maxY, box.maxZ)))
            if (new AABB(pos).intersects(box) && !getBlockState(pos).getCollisionShape(this, pos).isEmpty()) return false;
        return true;
    }

    /** No block of the stand-in is powered, so there is no redstone signal. */
    public int getBestNeighborSignal(BlockPos pos) { return 0; }

    public int getHeight(Heightmap.Types type, int x, int z) { return getChunk(x >> 4, z >> 4).getHeight(type, x & 15, z & 15); }
    public boolean canSeeSky(BlockPos pos) { return dimensionType.hasSkyLight() && pos.getY() >= getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ()); }

    /** Sky light is 15 under open sky; block light falls by one per block (Manhattan) from each light source. */
    public int getBrightness(LightLayer layer, BlockPos pos) {
        if (layer == LightLayer.SKY) return canSeeSky(pos) ? 15 : 0;
        int light = 0;
        for (int x = -1; x <= 1; x++)
            for (int z = -1; z <= 1; z++) {
                int cx = (pos.getX() >> 4) + x, cz = (pos.getZ() >> 4) + z;
                if (isChunkGenerated(cx, cz)) for (BlockPos source : getChunk(cx, cz).getLights())
                    light = Math.max(light, getBlockState(source).getLightEmission(this, source) - source.distManhattan(pos));
            }
        return light;
    }

    public int getMaxLocalRawBrightness(BlockPos pos) { return Math.max(getBrightness(LightLayer.SKY, pos) - (isNight() ? 11 : 0), getBrightness(LightLayer.BLOCK, pos)); }

    /** The first block that the ray from the context's start to its end passes into, else a miss at the end. */
    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom(), to = context.getTo(), delta = to.subtract(from);
        double length = delta.length();
        BlockPos last = null;
        for (double t = 0; t <= length; t += .05) {
            Vec3 at = from.add(delta.scale(length == 0 ? 0 : t / length));
            BlockPos pos = BlockPos.containing(at);
            if (pos.equals(last)) continue;
            if (context.stops(getBlockState(pos), this, pos)) {
                Direction side = last == null ? Direction.getNearest(-delta.x, -delta.y, -delta.z) : Direction.fromDelta(Integer.signum(last.getX() - pos.getX()), Integer.signum(last.getY() - pos.getY()), Integer.signum(last.getZ() - pos.getZ()));
                return new BlockHitResult(at, side == null ? Direction.UP : side, pos, last == null);
            }
            last = pos;
        }
        return BlockHitResult.miss(to, Direction.getNearest(delta.x, delta.y, delta.z), BlockPos.containing(to));
    }

    // Spawn, time and weather.
    public BlockPos getSharedSpawnPos() {
        if (spawn == null) spawn = new BlockPos(0, getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, 0, 0), 0);
        return spawn;
    }

    public long getDayTime() { return dayTime; }
    public void setDayTime(long time) { dayTime = time; }
    public boolean isDay() { return Math.floorMod(dayTime, 24000L) < 13000L; }
    public boolean isNight() { return !isDay(); }
    /** The stand-in has no weather. */
    public boolean isRaining() { return false; }
    public boolean isThundering() { return false; }

    /** Advances (unless the daylight cycle rule is off) the time of day. */
    protected void tickTime() {
        if (gameRules.getBoolean(GameRules.RULE_DAYLIGHT)) dayTime++;
    }

    /** Ticks every block entity, and gives three random blocks per section a random tick in the chunks around players. */
    protected void tickBlockEntities() {
        for (LevelChunk chunk : List.copyOf(chunks.values()))
            for (BlockEntity entity : List.copyOf(chunk.getBlockEntities().values())) if (!entity.isRemoved()) entity.tick();
        if (!(this instanceof net.minecraft.server.level.ServerLevel server)) return;
        for (Player player : players()) {
            int px = player.blockPosition().getX() >> 4, pz = player.blockPosition().getZ() >> 4;
            for (int cx = px - 4; cx <= px + 4; cx++)
                for (int cz = pz - 4; cz <= pz + 4; cz++) {
                    if (!isChunkGenerated(cx, cz)) continue;
                    for (int section = 0; section < getSectionsCount(); section++) {
                        if (getChunk(cx, cz).getSection(section).hasOnlyAir()) continue;
                        for (int i = 0; i < 3; i++) {
                            BlockPos pos = new BlockPos(cx * 16 + random.nextInt(16), getSectionYFromSectionIndex(section) * 16 + random.nextInt(16), cz * 16 + random.nextInt(16));
                            BlockState state = getBlockState(pos);
                            if (state.isRandomlyTicking()) state.randomTick(server, pos, random);
                        }
                    }
                }
        }
    }

    // Entities.
    /** Adds the entity unless it is here already or a handler of EntityJoinLevelEvent cancels its joining. */
    public boolean addFreshEntity(Entity entity) {
        synchronized (entities) { if (entities.contains(entity)) return false; }
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled()) return false;
        synchronized (entities) { entities.add(entity); }
        return true;
    }

    public void removeEntity(Entity entity) { synchronized (entities) { entities.remove(entity); } }

    /** Every entity still in the level (removed ones are dropped from the list here). */
    public List<Entity> getAllEntities() {
        synchronized (entities) { entities.removeIf(Entity::isRemoved); return List.copyOf(entities); }
    }

    public List<? extends Player> players() { return getEntitiesOfClass(Player.class, null); }

    public List<Entity> getEntities(Entity except, AABB area) { return getEntities(except, area, entity -> true); }

    public List<Entity> getEntities(Entity except, AABB area, Predicate<? super Entity> filter) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : getAllEntities())
            if (entity != except && entity.getBoundingBox().intersects(area) && filter.test(entity)) found.add(entity);
        return found;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area) { return getEntitiesOfClass(type, area, entity -> true); }

    /** Entities of the class whose box meets the area (a null area means anywhere) and that pass the filter. */
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : getAllEntities())
            if (type.isInstance(entity) && (area == null || entity.getBoundingBox().intersects(area)) && filter.test(type.cast(entity))) found.add(type.cast(entity));
        return found;
    }
}
