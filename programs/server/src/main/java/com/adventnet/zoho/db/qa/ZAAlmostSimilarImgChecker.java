package com.adventnet.zoho.db.qa;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import javax.imageio.ImageIO;

public class ZAAlmostSimilarImgChecker {
    /** A colour channel may differ by this much and the pixel still counts as the same. */
    private static final int CHANNEL_TOLERANCE = 16;

    /** The share of pixels that may differ before the images count as different. */
    private static final double MAX_DIFFERING_SHARE = 0.01;

    /**
     * Returns when the new image matches the reference but for a few slightly differing pixels;
     * otherwise throws, the message telling why.
     */
    public static void checkIfSimilar(File file, File file1) {
        BufferedImage newImg = read(file);
        BufferedImage refImg = read(file1);
        if (newImg.getWidth() != refImg.getWidth() || newImg.getHeight() != refImg.getHeight()) {
            throw new IllegalStateException("Image size differs: " + newImg.getWidth() + "x" + newImg.getHeight() + " against " + refImg.getWidth() + "x" + refImg.getHeight());
        }
        long differing = 0;
        for (int y = 0; y < newImg.getHeight(); y++) {
            for (int x = 0; x < newImg.getWidth(); x++) {
                if (!closeEnough(newImg.getRGB(x, y), refImg.getRGB(x, y))) {
                    differing++;
                }
            }
        }
        long total = (long) newImg.getWidth() * newImg.getHeight();
        if (differing > total * MAX_DIFFERING_SHARE) {
            throw new IllegalStateException(differing + " of " + total + " pixels differ");
        }
    }

    private static boolean closeEnough(int argb1, int argb2) {
        for (int shift = 0; shift <= 24; shift += 8) {
            if (Math.abs(((argb1 >> shift) & 0xff) - ((argb2 >> shift) & 0xff)) > CHANNEL_TOLERANCE) {
                return false;
            }
        }
        return true;
    }

    private static BufferedImage read(File file) {
        try {
            BufferedImage img = ImageIO.read(file);
            if (img == null) {
                throw new IllegalStateException("Not a readable image: " + file.getName());
            }
            return img;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
