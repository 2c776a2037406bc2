// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.platform.NativeImage (plain replacement; the real game can't be had here).
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.imageio.ImageIO;

/** An image in memory, pixels as the game packs them (ABGR ints); PNG read and write go through ImageIO. */
public final class NativeImage implements AutoCloseable {
    private final NativeImage.Format format;
    private final int width;
    private final int height;
    private int[] pixels;

    public NativeImage(int width, int height, boolean calloc) {
        this(NativeImage.Format.RGBA, width, height, calloc);
    }

    public NativeImage(NativeImage.Format format, int width, int height, boolean calloc) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Invalid texture size: " + width + "x" + height);
        }
        this.format = format;
        this.width = width;
        this.height = height;
        // calloc is ignored, and the Java array always starts all zero. The game leaves the memory
        // unset when calloc is false.
        this.pixels = new int[width * height];
    }

    public static NativeImage m_85058_(InputStream stream) throws IOException {
        BufferedImage image = ImageIO.read(stream);
        if (image == null) {
            throw new IOException("Could not load image");
        }
        // Every loaded image comes out RGBA whatever channels the file has, whereas the game's STB
        // reader can give RGB or luminance formats.
        NativeImage result = new NativeImage(image.getWidth(), image.getHeight(), false);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                result.m_84988_(x, y, argbToAbgr(image.getRGB(x, y)));
            }
        }
        return result;
    }

    private static int argbToAbgr(int argb) {
        return argb & 0xFF00FF00 | (argb & 0xFF) << 16 | argb >> 16 & 0xFF;
    }

    private void checkAllocated() {
        if (pixels == null) {
            throw new IllegalStateException("Image is not allocated.");
        }
    }

    public NativeImage.Format m_85102_() {
        return format;
    }

    public int m_84982_() {
        return width;
    }

    public int m_85084_() {
        return height;
    }

    /**
     * There is no RGBA-format check here, unlike the game, which throws for other formats. Images
     * of any format read and write the same ints.
     */
    public int m_84985_(int x, int y) {
        checkAllocated();
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException(String.format("(%s, %s) outside of image bounds (%s, %s)", x, y, width, height));
        }
        return pixels[x + y * width];
    }

    public void m_84988_(int x, int y, int abgr) {
        checkAllocated();
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException(String.format("(%s, %s) outside of image bounds (%s, %s)", x, y, width, height));
        }
        pixels[x + y * width] = abgr;
    }

    public void m_85066_(Path path) throws IOException {
        checkAllocated();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, argbToAbgr(pixels[x + y * width]));
            }
        }
        Files.createDirectories(path.toAbsolutePath().getParent());
        ImageIO.write(image, "png", path.toFile());
    }

    public void m_85040_(int level, int x, int y, boolean mipmap) {
    }

    public void m_85013_(int level, int x, int y, int skipPixels, int skipRows, int width, int height, boolean blur, boolean clamp,
                         boolean mipmap, boolean autoClose) {
        if (autoClose) {
            close();
        }
    }

    @Override
    public void close() {
        pixels = null;
    }

    public enum Format {
        RGBA(4), RGB(3), LUMINANCE_ALPHA(2), LUMINANCE(1);

        private final int components;

        Format(int components) {
            this.components = components;
        }

        public int m_85161_() {
            return components;
        }
    }
}
