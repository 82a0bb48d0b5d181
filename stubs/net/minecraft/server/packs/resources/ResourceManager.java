// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.server.packs.resources;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/** Server data files: data/<namespace>/<path> on the class path (the stand-ins' and the mod's resources). */
public class ResourceManager {
    public Optional<Resource> getResource(ResourceLocation id) {
        String name = "data/" + id.getNamespace() + "/" + id.getPath();
        return Optional.ofNullable(ResourceManager.class.getClassLoader().getResource(name)).map(Resource::new);
    }
}
