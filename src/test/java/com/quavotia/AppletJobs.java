/*
 * Drives an applet through a host built here: a proxy answering as both AppletStub and
 * AppletContext, a visible window holding the applet at 64 by 48, then init. Each test writes a
 * one-colour picture into the temporary folder, asks the subclass to refresh or calls start, and
 * reads the colour the applet paints at sample points through shown and rgb. newApplet and
 * doRefresh are the only hooks a subclass supplies. The TemporaryFolder rule gives each test a
 * fresh folder, which is both the code base and where picture writes.
 */
package com.quavotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import javax.imageio.ImageIO;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The jobs both applets do, each run through the applet as its host joins it; each module's test names its applet. */
public abstract class AppletJobs {
    /**
     * 24-bit values with no alpha, to compare with what rgb returns.
     */
    private static final int RED = 0xFF0000;
    private static final int BLUE = 0x0000FF;

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /** A new applet; where frames is given, its frameDone adds each frame shown to it. */
    protected abstract Applet newApplet(List<BufferedImage> frames);

    /**
     * The applet must come from the same subclass's newApplet, since each implementation casts it.
     */
    protected abstract void doRefresh(Applet applet);

    @Test
    public void livePictureShowsEachNewFileAlsoForAnUnknownType() throws Exception {
        // A null type leaves the parameter absent, so getParameter returns null; sparkle is a name
        // outside the transitions tested below.
        for (String type : new String[] {null, "sparkle"}) {
            Applet applet = host(newApplet(null), "type", type);
            picture(RED);
            doRefresh(applet);
            // 32,24 is the centre of the 64 by 48 applet.
            assertEquals(RED, rgb(shown(applet), 32, 24));
            picture(BLUE);
            doRefresh(applet);
            assertEquals(BLUE, rgb(shown(applet), 32, 24));
        }
    }

    @Test
    public void eachTransitionPassesThroughItsOwnFrameAndEndsOnTheNewOne() throws Exception {
        // Each predicate tests one frame between red and blue: dissolve wants red and blue
        // channels both above 40 at the centre; fadetoblack wants every channel below 16; iris
        // wants a blue centre with red corners; slideleft blue at the right edge and red at the
        // left; barndoors blue in the middle with red at both edges.
        Map<String, Predicate<BufferedImage>> middle = Map.of(
            "dissolve", s -> (rgb(s, 32, 24) >> 16) > 40 && (rgb(s, 32, 24) & 0xFF) > 40,
            "fadetoblack", s -> (rgb(s, 32, 24) & 0xF0F0F0) == 0,
            "iris", s -> rgb(s, 32, 24) == BLUE && rgb(s, 0, 0) == RED && rgb(s, 63, 47) == RED,
            "slideleft", s -> rgb(s, 63, 24) == BLUE && rgb(s, 0, 24) == RED,
            "barndoors", s -> rgb(s, 32, 24) == BLUE && rgb(s, 0, 24) == RED && rgb(s, 63, 24) == RED);
        for (Map.Entry<String, Predicate<BufferedImage>> type : middle.entrySet()) {
            List<BufferedImage> frames = new ArrayList<>();
            Applet applet = host(newApplet(frames), "type", type.getKey());
            picture(RED);
            doRefresh(applet);
            picture(BLUE);
            // Cleared after the red load, so only frames of the red-to-blue change are tested.
            frames.clear();
            doRefresh(applet);
            assertTrue(type.getKey(), frames.stream().anyMatch(type.getValue()));
            BufferedImage last = shown(applet);
            // Every one of the 64 by 48 pixels must end blue.
            for (int x = 0; x < 64; x++) {
                for (int y = 0; y < 48; y++) {
                    assertEquals(type.getKey(), BLUE, rgb(last, x, y));
                }
            }
        }
    }

    @Test
    public void startRunsTheRefreshThreadAndStopAndDestroyEndIt() throws Exception {
        // The refresh parameter is 0; each check below gives the thread about two seconds.
        Applet applet = host(newApplet(null), "refresh", "0");
        picture(RED);
        applet.start();
        assertTrue(soonShows(applet, RED));
        applet.stop();
        picture(BLUE);
        assertFalse(soonShows(applet, BLUE));
        applet.start();
        assertTrue(soonShows(applet, BLUE));
        applet.destroy();
        // Red is written half a second after destroy, so only a thread still refreshing could show
        // it.
        Thread.sleep(500);
        picture(RED);
        assertFalse(soonShows(applet, RED));
    }

    /**
     * Plays the host: the applet sits in a shown window, with its parameters, a file: code base and
     * images from Toolkit, which caches them by URL as a browser does.
     */
    private Applet host(Applet applet, String... parameters) throws Exception {
        // Parameters are name, value pairs: an odd count throws ArrayIndexOutOfBoundsException,
        // and a repeated name keeps the later value.
        Map<String, String> values = new HashMap<>();
        for (int i = 0; i < parameters.length; i += 2) {
            values.put(parameters[i], parameters[i + 1]);
        }
        URL base = folder.getRoot().toURI().toURL();
        // Every method not listed returns null, which only suits object return types; a boolean
        // one such as isActive would throw NullPointerException.
        Object host = Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {AppletStub.class, AppletContext.class}, (proxy, method, args) -> {
                switch (method.getName()) {
                    case "getParameter": return values.get(args[0]);
                    case "getCodeBase": return base;
                    case "getAppletContext": return proxy;
                    case "getImage": return Toolkit.getDefaultToolkit().getImage((URL) args[0]);
                    default: return null;
                }
            });
        applet.setStub((AppletStub) host);
        Frame window = new Frame();
        // With no layout manager the bounds set below stay, keeping the applet 64 by 48.
        window.setLayout(null);
        window.add(applet);
        window.setSize(100, 100);
        window.setVisible(true);
        applet.setBounds(0, 0, 64, 48);
        applet.init();
        return applet;
    }

    /** Writes the webcam picture in one colour as PNG, under the default name: it is read by its content. */
    private void picture(int rgb) throws Exception {
        BufferedImage picture = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        Graphics g = picture.getGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, 64, 48);
        // Written under a fresh name, then renamed, so the applet never reads a half-written file;
        // the assert fails if the rename does.
        File temporary = folder.newFile();
        ImageIO.write(picture, "png", temporary);
        assertTrue(temporary.renameTo(new File(folder.getRoot(), "webcam.jpg")));
    }

    protected static BufferedImage shown(Applet applet) {
        // Paints into an offscreen image, so the result does not depend on the screen.
        BufferedImage screen = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        applet.paint(screen.getGraphics());
        return screen;
    }

    private static int rgb(BufferedImage screen, int x, int y) {
        return screen.getRGB(x, y) & 0xFFFFFF;
    }

    private static boolean soonShows(Applet applet, int rgb) throws InterruptedException {
        // Twenty tries 100 ms apart, about two seconds, each checking only the centre pixel.
        for (int tries = 0; tries < 20; tries++) {
            Thread.sleep(100);
            if (rgb(shown(applet), 32, 24) == rgb) return true;
        }
        return false;
    }
}
