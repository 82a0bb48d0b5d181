/*
 * Finds the save that last used a knowledge slot and copies it into a sibling directory. The
 * copy's name starts with raj-incubation- and it holds a raj-incubation.json marker. Later the
 * copy is either renamed into a kept save or deleted. keepCopy and deleteCopy act only on a direct
 * child of the saves root that carries both the prefix and the marker, so they refuse an ordinary
 * save.
 */
package com.telmevan.raj;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;

public final class IncubationWorlds {
  private IncubationWorlds() {}

  /**
   * Prefers the world named in the slot's reference file. Otherwise it scans saves newest first
   * and returns the first whose tracking data names this slot as actor.knowledgeSlot.
   */
  public static Path lastWorld(Path saves, int slot) throws IOException {
    Path root = saves.toAbsolutePath().normalize();
    Path reference = ActorIncubation.reference(slot);
    if (Files.isRegularFile(reference)) {
      JsonObject object = JsonParser.parseString(Files.readString(reference)).getAsJsonObject();
      if (object.has("world")) {
        Path candidate = root.resolve(object.get("world").getAsString()).normalize();
        // The parent check stops values such as ../other or an absolute path from leaving the
        // saves root, and incubation copies are never returned.
        if (candidate.getParent().equals(root)
            && !candidate.getFileName().toString().startsWith("raj-incubation-")
            && Files.isRegularFile(candidate.resolve("level.dat"))) return candidate;
      }
    }
    if (!Files.isDirectory(root)) throw new IOException("Play a world with this slot first.");
    try (var worlds = Files.list(root)) {
      for (Path world : worlds.filter(Files::isDirectory)
          .filter(path -> !path.getFileName().toString().startsWith("raj-incubation-"))
          .sorted(Comparator.comparingLong(IncubationWorlds::modified).reversed()).toList()) {
        Path data = world.resolve("data/raj_tracking.dat");
        if (!Files.isRegularFile(data)) continue;
        try {
          CompoundTag nbt = NbtIo.readCompressed(data, NbtAccounter.unlimitedHeap());
          // The tracking JSON is stored as a list of string tags that are joined in order.
          ListTag parts = nbt.getCompound("data").getList("json", Tag.TAG_STRING);
          StringBuilder json = new StringBuilder();
          for (int index = 0; index < parts.size(); index++) json.append(parts.getString(index));
          JsonObject object = JsonParser.parseString(json.toString()).getAsJsonObject();
          JsonObject actor = object.getAsJsonObject("actor");
          if (actor != null && actor.has("knowledgeSlot") && actor.get("knowledgeSlot").getAsInt() == slot) return world;
        } catch (RuntimeException | IOException ignored) {}
      }
    }
    throw new IOException("Play a world with this slot first.");
  }

  private static long modified(Path world) {
    // A missing or unreadable level.dat yields 0, which sorts that world last.
    try { return Files.getLastModifiedTime(world.resolve("level.dat")).toMillis(); }
    catch (IOException exception) { return 0; }
  }

  public static void copy(Path source, Path destination, BooleanSupplier cancelled,
      Consumer<String> progress) throws IOException {
    Path sourceRoot = source.toAbsolutePath().normalize();
    Path destinationRoot = destination.toAbsolutePath().normalize();
    // The copy must go to a new sibling of the source that carries the incubation prefix.
    if (sourceRoot.equals(destinationRoot) || !sourceRoot.getParent().equals(destinationRoot.getParent())
        || !destinationRoot.getFileName().toString().startsWith("raj-incubation-")
        || Files.exists(destinationRoot)) throw new IOException("Invalid incubation copy location");
    Files.createDirectory(destinationRoot);
    // Marker file so the copy can later be recognised as a temporary incubation world.
    Files.writeString(destinationRoot.resolve("raj-incubation.json"), "temporary");
    long bytes = 0;
    try (var paths = Files.walk(sourceRoot)) {
      // Files.walk visits a directory before its contents, so directories exist before their files
      // are written.
      for (Path path : (Iterable<Path>) paths::iterator) {
        // Cancellation is checked for each path and each buffer read, and it surfaces as
        // CancellationException.
        if (cancelled.getAsBoolean()) throw new CancellationException();
        if (Files.isSymbolicLink(path)) throw new IOException("The world contains a linked file: "
            + path.getFileName());
        Path relative = sourceRoot.relativize(path);
        // An empty relative path is the source root itself; session.lock is skipped at any depth.
        if (relative.toString().isEmpty() || path.getFileName().toString().equals("session.lock")) continue;
        Path target = destinationRoot.resolve(relative);
        if (Files.isDirectory(path)) Files.createDirectories(target);
        else {
          try (InputStream input = Files.newInputStream(path);
               OutputStream output = Files.newOutputStream(target)) {
            byte[] buffer = new byte[256 * 1024];
            int read;
            while ((read = input.read(buffer)) >= 0) {
              if (cancelled.getAsBoolean()) throw new CancellationException();
              output.write(buffer, 0, read);
              bytes += read;
              // Progress is reported in whole megabytes: 3,000,000 bytes reports 2 MB.
              progress.accept("Copying world: " + (bytes / 1_048_576L) + " MB");
            }
          }
        }
      }
    }
  }

  public static Path keepCopy(Path saves, Path incubation, int slot) throws IOException {
    Path root = saves.toAbsolutePath().normalize();
    Path temporary = incubation.toAbsolutePath().normalize();
    if (!temporary.getParent().equals(root)
        || !temporary.getFileName().toString().startsWith("raj-incubation-")
        || Files.isSymbolicLink(temporary)
        || !Files.isRegularFile(temporary.resolve("raj-incubation.json"))
        || !Files.isRegularFile(temporary.resolve("level.dat"))) {
      throw new IOException("Refusing to keep an unmarked incubation directory");
    }
    // The timestamp plus the first 8 characters of a random UUID keep kept names distinct.
    Path kept = root.resolve("Raj Slot " + slot + " Incubation "
        + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH-mm-ss"))
        + " " + UUID.randomUUID().toString().substring(0, 8));
    Files.move(temporary, kept);
    // Removing the marker after the move stops deleteCopy from ever accepting the kept save.
    Files.deleteIfExists(kept.resolve("raj-incubation.json"));
    return kept;
  }

  public static void deleteCopy(Path saves, Path incubation) throws IOException {
    Path root = saves.toAbsolutePath().normalize();
    Path temporary = incubation.toAbsolutePath().normalize();
    if (!temporary.getParent().equals(root)
        || !temporary.getFileName().toString().startsWith("raj-incubation-")
        || Files.isSymbolicLink(temporary)
        || !Files.isRegularFile(temporary.resolve("raj-incubation.json"))) {
      throw new IOException("Refusing to remove an unmarked incubation directory");
    }
    try (var paths = Files.walk(temporary)) {
      // Reverse order puts children before their parent, so each directory is empty when it is
      // deleted.
      for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) Files.delete(path);
    }
  }
}
