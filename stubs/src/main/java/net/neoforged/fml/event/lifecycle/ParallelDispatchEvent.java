// Stand-in for NeoForge: a setup event whose queued work runs after the listeners.
package net.neoforged.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public abstract class ParallelDispatchEvent extends Event implements IModBusEvent {
    private final List<Runnable> work = new ArrayList<>();

    public CompletableFuture<Void> enqueueWork(Runnable r) {
        work.add(r);
        return CompletableFuture.completedFuture(null);
    }

    /** Run by the loader once every listener has seen the event. */
    public void runQueuedWork() {
        for (Runnable r : work) r.run();
        work.clear();
    }
}
