// Stand-in for the app's servers: the pictures its data points at (company icons, crew group images,
// driver photos) - plain one-colour PNGs, the colour taken from the name.
package stubserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

final class Images {

    private Images() {
    }

    /** A colour that stays the same for the same name. */
    static int color(String name) {
        float hue = (name.hashCode() & 0xffff) / 65536f;
        return Color.HSBtoRGB(hue, 0.5f, 0.85f);
    }

    static Http.Reply png(int rgb) {
        return new Http.Reply(200, "image/png", pngBytes(rgb, 64, 64));
    }

    static byte[] pngBytes(int rgb, int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
