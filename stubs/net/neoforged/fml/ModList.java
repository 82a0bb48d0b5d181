// Stand-in for NeoForge 21.1 / FML (the loader): only what the raj mod calls, with plain behaviour.
package net.neoforged.fml;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/** The loaded mods' containers; each ModContainer adds itself when created. */
public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Map<String, ModContainer> containers = new LinkedHashMap<>();

    public static ModList get() { return INSTANCE; }

    synchronized void add(ModContainer container) { containers.put(container.getModId(), container); }

    public synchronized Optional<ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(containers.get(modId));
    }

    public synchronized List<ModContainer> getSortedMods() { return List.copyOf(containers.values()); }
}
