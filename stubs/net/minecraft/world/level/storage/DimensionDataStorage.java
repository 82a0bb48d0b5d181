// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

/** A level's saved data: each named object is read from and written to <folder>/<name>.dat (NBT under "data"). */
public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    private final Path folder;
    private final HolderLookup.Provider registries;

    public DimensionDataStorage(Path folder, HolderLookup.Provider registries) {
        this.folder = folder;
        this.registries = registries;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        SavedData data = cache.get(name);
        if (data == null) {
            Path file = folder.resolve(name + ".dat");
            try {
                data = Files.isRegularFile(file)
                        ? factory.deserializer().apply(NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap()).getCompound("data"), registries)
                        : factory.constructor().get();
            } catch (IOException exception) {
                // A read error is thrown here; the game logs it and makes a new object from the
                // constructor instead.
                throw new UncheckedIOException(exception);
            }
            cache.put(name, data);
        }
        return (T) data;
    }

    /** Writes every object marked dirty, and clears the mark. */
    public void save() {
        cache.forEach((name, data) -> {
            if (!data.isDirty()) return;
            CompoundTag tag = new CompoundTag();
            tag.put("data", data.save(new CompoundTag(), registries));
            try {
                Files.createDirectories(folder);
                NbtIo.writeCompressed(tag, folder.resolve(name + ".dat"));
            } catch (IOException exception) {
                // A write error is thrown, leaving later objects unwritten; the game logs it
                // instead.
                throw new UncheckedIOException(exception);
            }
            data.setDirty(false);
        });
    }
}
