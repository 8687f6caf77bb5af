// Stand-in for the webcam and its capture program, which can't be had here: every second it
// writes a new picture, a different colour each time, to DIR/webcam.jpg, first under a temporary
// name and then renamed, so the applet never reads half a file. Run: java stubs/Webcam.java DIR
import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import javax.imageio.ImageIO;

public class Webcam {
    public static void main(String[] args) throws Exception {
        Path dir = Path.of(args[0]);
        BufferedImage picture = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        for (int frame = 0; ; frame++) {
            Graphics g = picture.getGraphics();
            g.setColor(Color.getHSBColor(frame * 0.17f, 0.8f, 0.9f));
            g.fillRect(0, 0, 320, 240);
            g.setColor(Color.white);
            g.fillRect(20 + (frame % 8) * 35, 100, 40, 40);
            g.dispose();
            File temporary = dir.resolve("webcam.jpg.tmp").toFile();
            ImageIO.write(picture, "jpg", temporary);
            Files.move(temporary.toPath(), dir.resolve("webcam.jpg"), StandardCopyOption.ATOMIC_MOVE);
            Thread.sleep(1000);
        }
    }
}
