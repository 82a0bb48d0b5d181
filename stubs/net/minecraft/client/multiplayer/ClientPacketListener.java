// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.client.multiplayer;

import java.util.function.Consumer;

/** The client's connection to a server; the stand-in game has no network, so commands go to the given sink. */
public class ClientPacketListener {
    private final Consumer<String> commands;

    public ClientPacketListener(Consumer<String> commands) { this.commands = commands; }

    /** Sends a command line (without the leading slash). */
    public void sendCommand(String command) { commands.accept(command); }
}
