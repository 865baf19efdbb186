// Stand-in for the app's storage server (stubs/server), for tests and tries: draws the seeded pictures,
// makes thumbnails and rotates pictures with javax.imageio.
package stubserver;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

final class Images {
    static boolean isImage(String mime) {
        return mime != null && (mime.equals("image/jpeg") || mime.equals("image/png") || mime.equals("image/gif"));
    }

    static byte[] picture(int w, int h, int top, int bottom, String label, String format) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setPaint(new GradientPaint(0, 0, new Color(top), 0, h, new Color(bottom)));
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(255, 255, 255, 160));
        g.fillOval(w / 8, h / 8, w / 3, w / 3);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, h / 8));
        g.drawString(label, w / 10, h - h / 10);
        g.dispose();
        return encode(img, format);
    }

    static BufferedImage read(byte[] data) {
        try {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
            if (img == null) throw Store.fail(415, "The file is no picture");
            return img;
        } catch (IOException e) {
            throw Store.fail(415, "The file is no picture");
        }
    }

    static byte[] encode(BufferedImage img, String format) {
        boolean jpeg = !"png".equals(format);
        BufferedImage out = img;
        if (jpeg && img.getType() != BufferedImage.TYPE_INT_RGB) {
            out = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = out.createGraphics();
            g.drawImage(img, 0, 0, Color.WHITE, null);
            g.dispose();
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            ImageIO.write(out, jpeg ? "jpg" : "png", bytes);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    static byte[] thumbnail(byte[] data, int max) {
        BufferedImage src = read(data);
        double f = Math.min(1.0, (double) max / Math.max(src.getWidth(), src.getHeight()));
        int w = Math.max(1, (int) (src.getWidth() * f)), h = Math.max(1, (int) (src.getHeight() * f));
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, 0, 0, w, h, Color.WHITE, null);
        g.dispose();
        return encode(img, "jpg");
    }

    static byte[] rotate(byte[] data, boolean left, String mime) {
        BufferedImage src = read(data);
        int w = src.getWidth(), h = src.getHeight();
        BufferedImage img = new BufferedImage(h, w, "image/png".equals(mime) ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                if (left) img.setRGB(y, w - 1 - x, src.getRGB(x, y));
                else img.setRGB(h - 1 - y, x, src.getRGB(x, y));
        return encode(img, "image/png".equals(mime) ? "png" : "jpg");
    }
}
