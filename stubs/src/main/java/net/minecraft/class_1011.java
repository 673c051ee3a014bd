// Stand-in for Minecraft's net.minecraft.client.texture.NativeImage (class_1011): real ARGB pixels, PNG read and written with javax.imageio.
package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.imageio.ImageIO;

public final class class_1011 implements AutoCloseable {
    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};

    private final int width;
    private final int height;
    private int[] pixels;

    private class_1011(int width, int height, int[] argb) {
        this.width = width;
        this.height = height;
        this.pixels = argb;
    }

    /** A blank (transparent) image; {@code useStb} only matters to the game's allocator. */
    public class_1011(int width, int height, boolean useStb) {
        // The useStb flag is ignored here and the pixels live in a Java int array, whereas the
        // game allocates native memory through its own allocator or STB's.
        this(width, height, new int[width * height]);
    }

    public static class_1011 method_4309(InputStream in) throws IOException {
        return method_49277(in.readAllBytes());
    }

    /** Decodes PNG bytes; anything that is not a PNG is refused, as the game does. */
    public static class_1011 method_49277(byte[] bytes) throws IOException {
        if (bytes.length < PNG_SIGNATURE.length || !Arrays.equals(Arrays.copyOf(bytes, PNG_SIGNATURE.length), PNG_SIGNATURE)) {
            throw new IOException("Bad PNG Signature");
        }
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(bytes));
        if (img == null) throw new IOException("Could not load image");
        int w = img.getWidth();
        int h = img.getHeight();
        return new class_1011(w, h, img.getRGB(0, 0, w, h, null, 0, w));
    }

    public int method_4307() {
        return width;
    }

    public int method_4323() {
        return height;
    }

    public int method_61940(int x, int y) {
        return pixels[index(x, y)];
    }

    public void method_61941(int x, int y, int argb) {
        pixels[index(x, y)] = argb;
    }

    private int index(int x, int y) {
        if (pixels == null) throw new IllegalStateException("Image is not allocated.");
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException(String.format("(%s, %s) outside of image bounds (%s, %s)", x, y, width, height));
        }
        return y * width + x;
    }

    public void method_4314(Path path) throws IOException {
        if (pixels == null) throw new IllegalStateException("Image is not allocated.");
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        img.setRGB(0, 0, width, height, pixels, 0, width);
        try (var out = Files.newOutputStream(path)) {
            if (!ImageIO.write(img, "png", out)) throw new IOException("No PNG writer");
        }
    }

    @Override
    public void close() {
        // Closing here only drops the array for the garbage collector, while the game frees the
        // image's native memory.
        pixels = null;
    }
}
