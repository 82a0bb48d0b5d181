// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import net.minecraft.world.level.validation.ContentValidationException;

/** The saves folder: one sub-folder per world. */
public class LevelStorageSource {
    private final Path baseDir;

    public LevelStorageSource(Path baseDir) { this.baseDir = baseDir; }

    public static LevelStorageSource createDefault(Path baseDir) { return new LevelStorageSource(baseDir); }

    public Path getBaseDir() { return baseDir; }

    /** Opens (creating if needed) and locks a world folder; the id must be a plain folder name. */
    public LevelStorageAccess validateAndCreateAccess(String id) throws IOException, ContentValidationException {
        if (id.isEmpty() || id.contains("/") || id.contains("\\") || id.equals(".") || id.equals("..")) throw new ContentValidationException(baseDir.resolve(id));
        return new LevelStorageAccess(id, baseDir.resolve(id));
    }

    /** An open world folder, holding session.lock until closed. */
    public class LevelStorageAccess implements AutoCloseable {
        private final String levelId;
        private final Path levelDirectory;
        private final FileChannel lockFile;
        private final FileLock lock;

        LevelStorageAccess(String levelId, Path levelDirectory) throws IOException {
            this.levelId = levelId;
            this.levelDirectory = levelDirectory;
            Files.createDirectories(levelDirectory);
            lockFile = FileChannel.open(levelDirectory.resolve("session.lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            FileLock taken;
            try { taken = lockFile.tryLock(); } catch (java.nio.channels.OverlappingFileLockException e) { taken = null; }
            if (taken == null) { lockFile.close(); throw new IOException("The world " + levelId + " is already open"); }
            lock = taken;
        }

        public String getLevelId() { return levelId; }

        /** Sets the world's display name (kept in levelname.txt). */
        public void renameLevel(String name) throws IOException { Files.writeString(levelDirectory.resolve("levelname.txt"), name); }

        @Override public void close() throws IOException { lock.release(); lockFile.close(); }
    }
}
