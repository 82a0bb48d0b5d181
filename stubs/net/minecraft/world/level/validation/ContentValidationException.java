// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.world.level.validation;

import java.nio.file.Path;

/** A world folder name or content that is not allowed. */
public class ContentValidationException extends Exception {
    public ContentValidationException(Path path) { super("Invalid world path: " + path); }
}
