// Stand-in for Minecraft's net.minecraft.network.OffThreadException (class_2987): thrown to stop handling a packet that was re-queued on the main thread.
package net.minecraft;

public final class class_2987 extends RuntimeException {
    public static final class_2987 field_13400 = new class_2987();

    private class_2987() {
        super(null, null, false, false);
    }
}
