// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.server;

/** Frozen: the levels stop ticking. Sprinting: the server loop runs ticks without waiting, for a number of ticks. */
public class ServerTickRateManager {
    private boolean frozen;
    private long sprintTicks;

    public boolean isFrozen() { return frozen; }
    public void setFrozen(boolean frozen) { this.frozen = frozen; }
    public boolean isSprinting() { return sprintTicks > 0; }

    public boolean requestGameToSprint(int ticks) {
        boolean was = isSprinting();
        sprintTicks = ticks;
        return was;
    }

    public boolean stopSprinting() {
        boolean was = isSprinting();
        sprintTicks = 0;
        return was;
    }

    void tick() {
        if (sprintTicks > 0) sprintTicks--;
    }
}
