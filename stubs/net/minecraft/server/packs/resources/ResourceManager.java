// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;

/** Server data files: data/<namespace>/<path> on the class path (the stand-ins' and the mod's resources). */
public class ResourceManager {
    public Optional<Resource> getResource(ResourceLocation id) {
        String name = "data/" + id.getNamespace() + "/" + id.getPath();
        return Optional.ofNullable(ResourceManager.class.getClassLoader().getResource(name)).map(Resource::new);
    }

    /** Every file under data/<namespace>/<folder>/ of every namespace whose id (namespace:folder/...) passes the filter. */
    public Map<ResourceLocation, Resource> listResources(String folder, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> found = new TreeMap<>(Comparator.comparing(ResourceLocation::toString));
        try {
            for (URL url : Collections.list(ResourceManager.class.getClassLoader().getResources("data"))) {
                URI uri = url.toURI();
                Path data = uri.getScheme().equals("jar") ? jar(uri).getPath("data") : Path.of(uri);
                try (var namespaces = Files.list(data)) {
                    for (Path namespace : namespaces.toList()) {
                        Path root = namespace.resolve(folder);
                        if (!Files.isDirectory(root)) continue;
                        try (var files = Files.walk(root)) {
                            for (Path file : files.filter(Files::isRegularFile).toList()) {
                                ResourceLocation id = ResourceLocation.fromNamespaceAndPath(namespace.getFileName().toString().replace("/", ""),
                                        folder + "/" + root.relativize(file).toString().replace('\\', '/'));
                                if (filter.test(id)) found.put(id, new Resource(file.toUri().toURL()));
                            }
                        }
                    }
                }
            }
        } catch (IOException exception) {
            // An unreadable folder or jar stops the whole listing with an unchecked exception,
            // whereas the game's pack resources log the failure and go on.
            throw new UncheckedIOException(exception);
        } catch (URISyntaxException exception) {
            throw new IllegalStateException(exception);
        }
        return found;
    }

    private static java.nio.file.FileSystem jar(URI uri) throws IOException {
        try { return FileSystems.newFileSystem(uri, Map.of()); } catch (FileSystemAlreadyExistsException e) { return FileSystems.getFileSystem(uri); }
    }
}
