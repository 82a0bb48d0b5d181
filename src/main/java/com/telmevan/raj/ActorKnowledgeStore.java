package com.telmevan.raj;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/** Reads and writes one knowledge JSON file. Failures are unchecked so the writer thread can report them. */
public final class ActorKnowledgeStore {
    private ActorKnowledgeStore() {
    }

    /** A missing file reads as an empty slot of generation 0. Text that is not a JSON object throws. */
    public static JsonObject read(Path path) {
        if (!Files.exists(path)) {
            var empty = new JsonObject();
            empty.addProperty("generation", 0L);
            return empty;
        }
        try {
            return JsonParser.parseString(Files.readString(path)).getAsJsonObject();
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /**
     * Written to a sibling temporary file first and then moved over the old one, so a reader on
     * another thread sees either the old or the new file, never a half-written one.
     */
    public static void write(Path path, JsonObject root) {
        var temporary = path.resolveSibling(path.getFileName() + ".tmp");
        try {
            Files.createDirectories(path.toAbsolutePath().getParent());
            Files.writeString(temporary, TrackingData.GSON.toJson(root));
            try {
                Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException exception) {
                Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}
