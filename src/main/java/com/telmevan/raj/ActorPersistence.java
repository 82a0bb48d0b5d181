/*
 * Writes knowledge JSON snapshots on one daemon thread, coalescing by path so only the latest
 * submitted snapshot per file waits. submit copies and queues a snapshot, start launches
 * writePending unless a task is already running, and writePending empties the queue one snapshot
 * at a time. drain blocks until nothing is queued, requeuing failed snapshots once before
 * throwing. PENDING, FAILED, active and running are touched only under the class lock, while file
 * reads and writes happen outside it.
 */
package com.telmevan.raj;

import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.nio.file.Path;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class ActorPersistence {
    private record Snapshot(Path path, JsonObject root, long generation) {
    }

    private record Failure(Snapshot snapshot, RuntimeException exception) {
    }

    private static final ExecutorService WRITER =
            Executors.newSingleThreadExecutor(task -> {
                var thread = new Thread(task, "Raj knowledge writer");
                thread.setDaemon(true);
                return thread;
            });
    /**
     * A later submit for the same path replaces the queued snapshot and keeps that path's original
     * queue position.
     */
    private static final Map<Path, Snapshot> PENDING = new LinkedHashMap<>();
    private static final Map<Path, Failure> FAILED = new LinkedHashMap<>();
    private static CompletableFuture<Void> active = CompletableFuture.completedFuture(null);
    /**
     * True while a writePending task owns the queue; it is set by start and cleared by
     * writePending, both under the class lock.
     */
    private static boolean running;

    private ActorPersistence() {
    }

    static synchronized void submit(Path path, JsonObject root, long generation) {
        // Normalizing lets different spellings of one file share a single pending entry.
        path = path.toAbsolutePath().normalize();
        // deepCopy keeps later changes the caller makes to root out of the queued snapshot.
        PENDING.put(path, new Snapshot(path, root.deepCopy(), generation));
        // A fresh submission discards an earlier failure for the path, so drain will not requeue
        // the older snapshot.
        FAILED.remove(path);
        start();
    }

    /**
     * Callers hold the class lock; while a task runs nothing starts, because that task picks up
     * new entries before it stops.
     */
    private static void start() {
        if (running || PENDING.isEmpty()) {
            return;
        }
        running = true;
        active = CompletableFuture.runAsync(ActorPersistence::writePending, WRITER);
    }

    private static void writePending() {
        while (true) {
            Snapshot snapshot;
            synchronized (ActorPersistence.class) {
                Iterator<Map.Entry<Path, Snapshot>> iterator = PENDING.entrySet().iterator();
                if (!iterator.hasNext()) {
                    // running is cleared in the same locked block that sees the queue empty, so a
                    // concurrent submit either finds a live task or starts a new one.
                    running = false;
                    return;
                }
                snapshot = iterator.next().getValue();
                iterator.remove();
            }
            try {
                var current = ActorKnowledgeStore.read(snapshot.path);
                // A stored file without a "generation" field counts as generation 0.
                long currentGeneration = current.has("generation")
                        ? current.get("generation").getAsLong() : 0L;
                // Skip stale snapshots when the stored generation has moved on
                if (currentGeneration == snapshot.generation) {
                    ActorKnowledgeStore.write(snapshot.path, snapshot.root);
                }
                // Success, including a skipped stale write, clears any recorded failure for the
                // path.
                synchronized (ActorPersistence.class) {
                    FAILED.remove(snapshot.path);
                }
            } catch (RuntimeException exception) {
                synchronized (ActorPersistence.class) {
                    // The failed snapshot is kept for drain to requeue, and the loop continues
                    // with the next path.
                    FAILED.put(snapshot.path, new Failure(snapshot, exception));
                }
                LogUtils.getLogger().error(
                        "Could not persist Raj knowledge; the pending snapshot will be retried",
                        exception);
            }
        }
    }

    /**
     * Not synchronized, because it must release the lock while joining: writePending needs the
     * lock to finish. A failure left after one requeue round throws with one recorded failure's
     * exception as the cause.
     */
    static void drain() {
        boolean retried = false;
        while (true) {
            CompletableFuture<Void> pending;
            synchronized (ActorPersistence.class) {
                start();
                pending = active;
            }
            pending.join();
            synchronized (ActorPersistence.class) {
                // Submissions that arrived during the join trigger another round before failures
                // are judged.
                if (running || !PENDING.isEmpty()) {
                    continue;
                }
                if (FAILED.isEmpty()) {
                    return;
                }
                if (retried) {
                    throw new IllegalStateException("Raj knowledge could not be saved",
                            FAILED.values().iterator().next().exception());
                }
                // putIfAbsent lets a snapshot submitted meanwhile win over the failed one.
                FAILED.forEach((path, failure) -> PENDING.putIfAbsent(path, failure.snapshot));
                retried = true;
            }
        }
    }
}
