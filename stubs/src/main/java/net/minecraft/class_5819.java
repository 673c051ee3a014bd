// Stand-in for Minecraft's net.minecraft.util.math.random.Random (class_5819): backed by java.util.Random.
package net.minecraft;

public interface class_5819 {
    int method_43048(int bound);

    double method_43058();

    static class_5819 method_43047() {
        return method_43049(System.nanoTime());
    }

    static class_5819 method_43049(long seed) {
        java.util.Random r = new java.util.Random(seed);
        return new class_5819() {
            @Override
            public int method_43048(int bound) { return r.nextInt(bound); }

            @Override
            public double method_43058() { return r.nextDouble(); }
        };
    }
}
