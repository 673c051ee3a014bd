// Stand-in for Minecraft's net.minecraft.util.thread.ThreadExecutor (class_1255): an executor bound to one thread (the client thread).
package net.minecraft;

import java.util.concurrent.Executor;

public interface class_1255<R extends Runnable> extends Executor {
    /** Whether the calling thread is this executor's thread. */
    boolean method_18854();
}
