// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.world.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.entity.vehicle.AbstractMinecart;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.LootTable;

/** A kind of entity: how to make one, its size and, for living ones, its attribute defaults. */
public class EntityType<T extends Entity> {
    public static final EntityType<Player> PLAYER = EntityType.<Player>living("player", null, 0.6F, 1.8F, 20, 1, 0).eyes(1.62F).with(Attributes.ATTACK_SPEED, 4)
            .with(Attributes.BLOCK_INTERACTION_RANGE, 4.5).with(Attributes.ENTITY_INTERACTION_RANGE, 3);
    public static final EntityType<ItemEntity> ITEM = register("item", ItemEntity::new, 0.25F, 0.25F);
    public static final EntityType<ExperienceOrb> EXPERIENCE_ORB = register("experience_orb", ExperienceOrb::new, 0.5F, 0.5F);
    public static final EntityType<FishingHook> FISHING_BOBBER = register("fishing_bobber", FishingHook::new, 0.25F, 0.25F);
    public static final EntityType<Boat> BOAT = register("boat", Boat::new, 1.375F, 0.5625F);
    public static final EntityType<AbstractMinecart> MINECART = register("minecart", (t, l) -> new AbstractMinecart(t, l) { }, 0.98F, 0.7F);
    /**
     * Types made by an anonymous subclass here, such as chicken, cow, wolf or zombie, give a plain
     * Animal, Monster or the like, not the game's own class for that mob with its behaviour.
     */
    public static final EntityType<Animal> CHICKEN = living("chicken", (t, l) -> new Animal(t, l) { }, 0.4F, 0.7F, 4, -1, 0);
    public static final EntityType<Animal> COW = living("cow", (t, l) -> new Animal(t, l) { }, 0.9F, 1.4F, 10, -1, 0);
    public static final EntityType<Animal> PIG = living("pig", (t, l) -> new Animal(t, l) { }, 0.9F, 0.9F, 10, -1, 0);
    public static final EntityType<Sheep> SHEEP = living("sheep", Sheep::new, 0.9F, 1.3F, 8, -1, 0);
    public static final EntityType<TamableAnimal> WOLF = living("wolf", (t, l) -> new TamableAnimal(t, l) { }, 0.6F, 0.85F, 8, 4, 0);
    public static final EntityType<AbstractVillager> VILLAGER = living("villager", (t, l) -> new AbstractVillager(t, l) { }, 0.6F, 1.95F, 20, -1, 0);
    public static final EntityType<Monster> ZOMBIE = living("zombie", (t, l) -> new Monster(t, l) { }, 0.6F, 1.95F, 20, 3, 2);
    public static final EntityType<Monster> SKELETON = living("skeleton", (t, l) -> new Monster(t, l) { }, 0.6F, 1.99F, 20, 2, 0);
    public static final EntityType<Monster> SPIDER = living("spider", (t, l) -> new Monster(t, l) { }, 1.4F, 0.9F, 16, 2, 0);
    public static final EntityType<Creeper> CREEPER = living("creeper", Creeper::new, 0.6F, 1.7F, 20, -1, 0);
    public static final EntityType<Monster> WITHER = living("wither", (t, l) -> new Monster(t, l) { }, 0.9F, 3.5F, 300, 2, 4);
    public static final EntityType<EnderDragon> ENDER_DRAGON = living("ender_dragon", EnderDragon::new, 16F, 8F, 200, 10, 0);

    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    private final EntityFactory<T> factory;
    private EntityDimensions dimensions;
    private final Map<Holder<Attribute>, Double> attributes = new LinkedHashMap<>();

    private EntityType(EntityFactory<T> factory, EntityDimensions dimensions) {
        this.factory = factory;
        this.dimensions = dimensions;
    }

    private static <T extends Entity> EntityType<T> register(String name, EntityFactory<T> factory, float width, float height) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, name, new EntityType<>(factory, EntityDimensions.scalable(width, height)));
    }

    /** A living type: max health, attack damage (negative: it has no attack) and armor. */
    private static <T extends Entity> EntityType<T> living(String name, EntityFactory<T> factory, float width, float height, double health, double attack, double armor) {
        // Living types get only these few attributes here; the game's defaults for them also
        // include others, such as movement speed.
        EntityType<T> type = register(name, factory, width, height).with(Attributes.MAX_HEALTH, health).with(Attributes.ARMOR, armor)
                .with(Attributes.ARMOR_TOUGHNESS, 0).with(Attributes.KNOCKBACK_RESISTANCE, 0);
        return attack < 0 ? type : type.with(Attributes.ATTACK_DAMAGE, attack);
    }

    private EntityType<T> with(Holder<Attribute> attribute, double base) {
        attributes.put(attribute, base);
        return this;
    }

    private EntityType<T> eyes(float eyeHeight) {
        dimensions = dimensions.withEyeHeight(eyeHeight);
        return this;
    }

    /** A new entity of this type in the level (not yet added to it); null for types that cannot be made alone (players). */
    public T create(Level level) { return factory == null ? null : factory.create(this, level); }

    public EntityDimensions getDimensions() { return dimensions; }
    /** Base values of the attributes a living entity of this type has. */
    public Map<Holder<Attribute>, Double> getDefaultAttributes() { return attributes; }

    public String getDescriptionId() {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(this);
        return "entity." + id.getNamespace() + "." + id.getPath();
    }

    public Component getDescription() { return Component.translatable(getDescriptionId()); }

    /** The loot table "minecraft:entities/<name>". */
    public ResourceKey<LootTable> getDefaultLootTable() {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(this);
        return ResourceKey.create(Registries.LOOT_TABLE, ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "entities/" + id.getPath()));
    }

    @Override public String toString() { return "EntityType[" + BuiltInRegistries.ENTITY_TYPE.getKey(this) + "]"; }
}
