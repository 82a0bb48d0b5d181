// Stand-in for the loader's mixin service (FML's launcher): applies the mods' mixins to the stand-in classes.
package net.neoforged.fml.loading;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IMixinInternal;
import org.spongepowered.asm.service.IPropertyKey;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinServiceAbstract;

/** Run at build time over the compiled classes: {@code MixinWeaver <classes dir> <mixin config>...}. */
public final class MixinWeaver {
    static IMixinTransformerFactory factory;

    /**
     * Weaves mixins into the class files on disk at build time, whereas the loader's mixin service
     * applies them to each class as it is loaded.
     */
    public static void main(String[] args) throws Exception {
        Path classes = Path.of(args[0]);
        MixinBootstrap.init();
        for (int i = 1; i < args.length; i++) Mixins.addConfiguration(args[i]);
        var gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        IMixinTransformer transformer = factory.createTransformer();
        int woven = 0;
        // Classes woven by an earlier build keep their time stamp; they are not woven twice.
        Path record = classes.resolveSibling("mixin-woven.properties");
        java.util.Properties done = new java.util.Properties();
        if (Files.exists(record)) try (InputStream in = Files.newInputStream(record)) { done.load(in); }
        List<Path> files;
        try (Stream<Path> walk = Files.walk(classes)) {
            files = walk.filter(p -> p.toString().endsWith(".class") && (p.startsWith(classes.resolve("net")) || p.startsWith(classes.resolve("com/mojang")))).toList();
        }
        for (Path file : files) {
            String name = classes.relativize(file).toString().replace('\\', '/').replace('/', '.').replaceAll("\\.class$", "");
            if (String.valueOf(Files.getLastModifiedTime(file).toMillis()).equals(done.getProperty(name))) continue;
            byte[] before = Files.readAllBytes(file);
            byte[] after = transformer.transformClassBytes(name, name, before);
            if (after != null && after != before) {
                Files.write(file, after);
                woven++;
            }
            done.setProperty(name, String.valueOf(Files.getLastModifiedTime(file).toMillis()));
        }
        try (var out = Files.newOutputStream(record)) { done.store(out, null); }
        System.out.println("Mixins applied to " + woven + " classes");
    }

    /** The mixin service: classes and their bytes come from the class path. */
    public static final class Service extends MixinServiceAbstract implements IClassProvider, IClassBytecodeProvider {
        public Service() {
            try {
                var side = MixinServiceAbstract.class.getDeclaredField("sideName");
                side.setAccessible(true);
                side.set(this, "CLIENT"); // weave client mixins too; their targets exist only on the client
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        @Override public String getName() { return "raj stand-in"; }
        @Override public boolean isValid() { return true; }
        @Override public void offer(IMixinInternal internal) {
            if (internal instanceof IMixinTransformerFactory f) factory = f;
            super.offer(internal);
        }
        @Override public IClassProvider getClassProvider() { return this; }
        @Override public IClassBytecodeProvider getBytecodeProvider() { return this; }
        @Override public ITransformerProvider getTransformerProvider() { return null; }
        @Override public IClassTracker getClassTracker() { return null; }
        @Override public IMixinAuditTrail getAuditTrail() { return null; }
        @Override public Collection<String> getPlatformAgents() { return List.of(); }
        @Override public IContainerHandle getPrimaryContainer() { return new ContainerHandleVirtual(getName()); }
        @Override public InputStream getResourceAsStream(String name) { return MixinWeaver.class.getClassLoader().getResourceAsStream(name); }
        @Override public URL[] getClassPath() { return new URL[0]; }
        @Override public Class<?> findClass(String name) throws ClassNotFoundException { return Class.forName(name); }
        @Override public Class<?> findClass(String name, boolean init) throws ClassNotFoundException { return Class.forName(name, init, MixinWeaver.class.getClassLoader()); }
        @Override public Class<?> findAgentClass(String name, boolean init) throws ClassNotFoundException { return findClass(name, init); }
        @Override public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException { return getClassNode(name, true); }
        @Override public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException { return getClassNode(name, runTransformers, 0); }
        @Override public ClassNode getClassNode(String name, boolean runTransformers, int flags) throws ClassNotFoundException, IOException {
            String resource = name.replace('.', '/') + ".class";
            InputStream in = MixinWeaver.class.getClassLoader().getResourceAsStream(resource);
            if (in == null) throw new ClassNotFoundException(name);
            ClassNode node = new ClassNode();
            try (in) {
                new ClassReader(in.readAllBytes()).accept(node, flags);
            }
            return node;
        }
    }

    /** Mixin's global properties, kept in a map. */
    public static final class Properties implements IGlobalPropertyService {
        private final Map<String, Object> values = new HashMap<>();
        record Key(String name) implements IPropertyKey {}
        @Override public IPropertyKey resolveKey(String name) { return new Key(name); }
        @SuppressWarnings("unchecked")
        @Override public <T> T getProperty(IPropertyKey key) { return (T) values.get(((Key) key).name()); }
        @Override public void setProperty(IPropertyKey key, Object value) { values.put(((Key) key).name(), value); }
        @SuppressWarnings("unchecked")
        @Override public <T> T getProperty(IPropertyKey key, T defaultValue) { return (T) values.getOrDefault(((Key) key).name(), defaultValue); }
        @Override public String getPropertyString(IPropertyKey key, String defaultValue) { Object v = values.get(((Key) key).name()); return v == null ? defaultValue : v.toString(); }
    }
}
