// Stand-in for Forge's ParallelDispatchEvent: lifecycle event whose enqueued work runs on the main thread (here: at once).
package net.minecraftforge.fml.event.lifecycle;

import java.util.concurrent.CompletableFuture;

import net.minecraftforge.eventbus.api.Event;

public class ParallelDispatchEvent extends Event {
    // Forge runs the work after dispatch and fails mod loading if it throws; here it runs at once and a throw propagates.
    public CompletableFuture<Void> enqueueWork(Runnable work) {
        work.run();
        return CompletableFuture.completedFuture(null);
    }
}
