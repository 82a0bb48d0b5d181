// Stand-in for the loader (FML): finds the mods on the class path, constructs them and registers their subscribers.
package net.neoforged.fml.loading;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

/** The host's part of loading: mods and subscribers by their annotations, configs as files. */
public final class ModLoader {
    private static List<String> subscribers;
    private static final Set<String> registered = new HashSet<>();

    private ModLoader() {}

    /**
     * Constructs every {@code @Mod} class once and registers the {@code @EventBusSubscriber} classes for this side (a
     * later call for the other side, as in one test run, registers only the classes not registered yet).
     */
    public static synchronized void load(Dist dist) {
        if (subscribers == null) construct(dist);
        try {
            for (String name : subscribers) {
                Class<?> type = Class.forName(name, false, ModLoader.class.getClassLoader());
                EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
                if (!List.of(subscriber.value()).contains(dist) || !registered.add(name)) continue;
                IEventBus bus = subscriber.bus() == EventBusSubscriber.Bus.MOD ? ModList.get().getModContainerById(subscriber.modid()).orElseThrow().getEventBus() : NeoForge.EVENT_BUS;
                bus.register(type);
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("A subscriber could not be loaded", e);
        }
    }

    private static void construct(Dist dist) {
        List<String> mods = new ArrayList<>();
        subscribers = new ArrayList<>();
        scan((name, in) -> {
            try {
                new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
                    @Override public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                        if (descriptor.equals("Lnet/neoforged/fml/common/Mod;")) mods.add(name);
                        if (descriptor.equals("Lnet/neoforged/fml/common/EventBusSubscriber;")) subscribers.add(name);
                        return null;
                    }
                }, ClassReader.SKIP_CODE);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }, ".class");
        try {
            for (String name : mods) {
                Class<?> type = Class.forName(name);
                ModContainer container = new ModContainer(type.getAnnotation(Mod.class).value(), BusBuilder.builder().build());
                // Takes the first public constructor it finds, while the loader rejects a mod
                // class that has more than one public constructor.
                Constructor<?> constructor = type.getConstructors()[0];
                Object[] args = Stream.of(constructor.getParameterTypes())
                        .map(p -> p == ModContainer.class ? container : p == IEventBus.class ? container.getEventBus() : dist).toArray();
                constructor.newInstance(args);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("A mod could not be constructed", e);
        }
    }

    /** Reads each registered config of this type from its file in the folder, or writes the defaults there. */
    public static void configs(ModConfig.Type type, Path folder) {
        for (ModContainer container : ModList.get().getSortedMods()) for (ModConfig config : container.getConfigs()) {
            if (config.getType() != type) continue;
            Path file = folder.resolve(config.getFileName());
            try {
                config.getSpec().load(file);
                if (!Files.exists(file)) {
                    Files.createDirectories(folder);
                    config.getSpec().save(file);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /** Calls the visitor for each class path file with this ending (class names dotted, other files as paths). */
    private static void scan(BiConsumer<String, InputStream> visitor, String ending) {
        for (String entry : System.getProperty("java.class.path").split(java.io.File.pathSeparator)) {
            Path path = Path.of(entry);
            // Mods are found by scanning the class path, skipping entries in a local Maven
            // repository, whereas the loader finds them through each mod file's metadata.
            if (!Files.exists(path) || entry.contains("/.m2/") || entry.contains("\\.m2\\")) continue;
            try (FileSystem jar = Files.isDirectory(path) ? null : FileSystems.newFileSystem(URI.create("jar:" + path.toUri()), Map.of())) {
                Path root = jar == null ? path : jar.getPath("/");
                List<Path> files;
                try (Stream<Path> walk = Files.walk(root)) {
                    files = walk.filter(p -> p.toString().endsWith(ending)).toList();
                }
                for (Path file : files) {
                    String name = root.relativize(file).toString().replace('\\', '/');
                    if (ending.equals(".class")) name = name.substring(0, name.length() - 6).replace('/', '.');
                    try (InputStream in = Files.newInputStream(file)) {
                        visitor.accept(name, in);
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
