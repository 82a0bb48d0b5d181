// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.world.level.storage;

/** A path inside a world folder. */
public class LevelResource {
    public static final LevelResource ROOT = new LevelResource("."), PLAYER_ADVANCEMENTS_DIR = new LevelResource("advancements"),
            LEVEL_DATA_FILE = new LevelResource("level.dat");
    private final String id;

    public LevelResource(String id) { this.id = id; }

    public String getId() { return id; }
    @Override public String toString() { return "/" + id; }
}
