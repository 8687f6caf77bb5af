/*
 * Shows an image fetched again and again from the applet's code base, optionally blending each new
 * copy over the previous one with a transition effect. init reads the size and parameters and
 * allocates three pixel arrays of width times height; start runs a thread that calls doRefresh,
 * then sleeps for the refresh interval. doRefresh copies srcB into srcA, grabs the new image into
 * srcB (or straight into dst in simple mode), then an effect method writes frames into dst. dst
 * backs the MemoryImageSource behind offscreen, so each frameDone call pushes dst to the screen.
 */
package com.quavotia;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;

public class evocam extends Applet implements Runnable {
    private int width = 0;
    private int height = 0;
    private int area = 0;
    private long refreshMilliseconds = 0;
    /**
     * Effect code: 0 simple, 1 dissolve, 2 fadetoblack, 3 iris, 4 slideleft, 5 barndoors; unknown
     * type names leave 0.
     */
    private long typeIndex = 0;
    private long count = 0;
    /**
     * srcA holds the previous image, srcB the newest one, and dst the frame being displayed; all
     * hold packed ARGB ints in row-major order.
     */
    private int[] srcA;
    private int[] srcB;
    private int[] dst;
    private Image offscreen = null;
    private MemoryImageSource memoryimage = null;
    private Thread animate = null;
    private String src = null;
    private long sequenceIndex = 1;
    /**
     * When true, a timestamp query is appended to each image request.
     */
    private boolean onJava2 = false;

    public void init() {
        try {
            // The version strings are compared as text, so "1.4.2" against "1.3.1" sets onJava2.
            if (System.getProperty("java.version").compareTo("1.3.1") >= 0) { onJava2 = true; }
            // Get dimensions
            width = this.size().width;            
            height = this.size().height;
            area = width * height;
            // Get properties and set defaults
            src = getParameter("image", "webcam.jpg");
            try {
                refreshMilliseconds = Long.parseLong(getParameter("refresh", "1")) * 1000;
            } catch (NumberFormatException e) { refreshMilliseconds = 1000; }
            // Any interval under one second, such as refresh "0" giving 0 ms, becomes 10 ms;
            // refresh "2" stays at 2000 ms.
            refreshMilliseconds = (refreshMilliseconds < 1000) ? 10 : refreshMilliseconds;
            String effect = getParameter("type", "simple");
			if (effect.equalsIgnoreCase("dissolve")) {
				typeIndex = 1;
			} else if (effect.equalsIgnoreCase("fadetoblack")) {
				typeIndex = 2;
			} else if (effect.equalsIgnoreCase("iris")) {
				typeIndex = 3;
			} else if (effect.equalsIgnoreCase("slideleft")) {
				typeIndex = 4;
			} else if (effect.equalsIgnoreCase("barndoors")) {
				typeIndex = 5;
			}
			// Create offscreen buffers
            srcA = new int[area];
            srcB = new int[area];
            dst = new int[area];
            memoryimage = new MemoryImageSource(width, height, dst, 0, width);
            memoryimage.setAnimated(true);
            offscreen = createImage(memoryimage);
        } catch (Exception e) {}
    }
    
    /**
     * Returns the applet parameter when it is present, otherwise the fallback.
     */
    public String getParameter(String parameter, String fallback) {
        return (getParameter(parameter) != null) ? getParameter(parameter) : fallback;
    }
    
    public String[][] getParameterInfo() {
        return new String[][] {
            {"image", "String", "name of image file, e.g. webcam.jpg"},
            {"refresh", "String", "refresh rate in seconds"},
            {"type", "String", "simple/dissolve/fadetoblack/slideleft/barndoors"},
        };
    }
    
    public String getAppletInfo() {
        return "Java-based Webcam Applet for use with Quavotia EvoCam";
    }
    
    public void start() {
        // A new thread is created only when there is none or the old one has ended.
        if (animate == null || !animate.isAlive()) { animate = new Thread(this); }
        animate.start();
    }
    
    public void run() {
        // The loop exits only once destroy clears animate.
        while (animate != null) {
            try {
                doRefresh();
                Thread.sleep(refreshMilliseconds);
            } catch (InterruptedException e) {}
        }
    }
    
    public void stop() {
        if (animate != null && animate.isAlive()) { animate.stop(); }
    }
    
    public void destroy() {
        animate = null;
    }

    /**
     * Calls paint directly, skipping the background clear that AWT's default update performs.
     */
    public void update(Graphics g) {
        paint(g);
    }
    
    public void paint(Graphics g) {
        g.drawImage(offscreen, 0, 0, Color.black,null);
    }
    
    public void doRefresh() {
		Image img = null;
        // Saving the last new image into srcA first keeps it as the "from" side of the transition.
        // On the first refresh srcB is still all zeros, so the first transition starts from black.
        if (typeIndex != 0) { System.arraycopy(srcB, 0, srcA, 0, area); }
        // A timestamp query keeps the browser from serving a cached image
        img = onJava2 ? getImage(getCodeBase(), src + "?" + System.currentTimeMillis()) : getImage(getCodeBase(), src);
        // Simple mode grabs straight into dst because no blending follows.
        PixelGrabber grab = new PixelGrabber(img, 0, 0, width, height, (typeIndex == 0) ? dst : srcB, 0, width);
        try { grab.grabPixels(); } catch (InterruptedException e) {}
        img.flush();
        if (typeIndex == 0) { frameDone(0); }
        else if (typeIndex == 1) { doDissolve(); }
        else if (typeIndex == 2) { doFadeToBlack(); }
        else if (typeIndex == 3) { doIris(); }
        else if (typeIndex == 4) { doSlideLeft(); }
        else if (typeIndex == 5) { doBarnDoors(); }
    }

    public void doDissolve() {
        double alphaB, alphaA;
        // Steps 0, 4, …, 100 give 26 frames at 40 ms, about one second per transition.
        for (int alphaStep = 0; alphaStep <= 100; alphaStep += 4) {
            alphaB = alphaStep / 100d;
            alphaA = 1 - alphaB;
            for (int p = 0; p < area; p++) {
                int pixelA = srcA[p];
                int rA = (pixelA >> 16) & 0xFF;
                int gA = (pixelA >> 8) & 0xFF;
                int bA = (pixelA >> 0) & 0xFF;
                int pixelB = srcB[p];
                // Each channel is a weighted mix: at step 40 an old red of 200 and a new red of
                // 100 give 0.6*200 + 0.4*100 = 160.
                int r = (int) (alphaA * rA + alphaB * ((pixelB >> 16) & 0xFF));
                int g = (int) (alphaA * gA + alphaB * ((pixelB >> 8) & 0xFF));
                int b = (int) (alphaA * bA + alphaB * ((pixelB >> 0) & 0xFF));
                // Channels stay within 0 to 255, so adding the shifted values cannot carry into
                // each other, and the top byte forces full opacity.
                dst[p] = 0xFF000000 + (r << 16) + (g << 8) + (b << 0);
            }
            frameDone(40);
        }
    }
    
    public void doFadeToBlack() {
        double alphaB, alphaA;
        for (int alphaStep = 0; alphaStep <= 100; alphaStep += 4) {
            // The fade runs in two halves: steps 0 to 48 dim the old frame alone (step 24 gives
            // alphaA 0.52, alphaB 0), and steps 52 to 100 raise the new frame from black.
            alphaB = -1 + alphaStep / 50d;
            // Clamping to zero stops the frame that is not yet or no longer showing from
            // contributing negative light.
            alphaB = alphaB < 0 ? 0 : alphaB;
            alphaA = 1 - alphaStep / 50d;
            alphaA = alphaA < 0 ? 0 : alphaA;
            for (int p = 0; p < area; p++) {
                int pixelA = srcA[p];
                int rA = (pixelA >> 16) & 0xFF;
                int gA = (pixelA >> 8) & 0xFF;
                int bA = (pixelA >> 0) & 0xFF;
                int pixelB = srcB[p];
                int r = (int) (alphaA * rA + alphaB * ((pixelB >> 16) & 0xFF));
                int g = (int) (alphaA * gA + alphaB * ((pixelB >> 8) & 0xFF));
                int b = (int) (alphaA * bA + alphaB * ((pixelB >> 0) & 0xFF));
                dst[p] = 0xFF000000 + (r << 16) + (g << 8) + (b << 0);
            }
            frameDone(40);
        }
    }
    
    public void doIris() {
        double alphaB, alphaA;
        for (int alphaStep = 0; alphaStep <= 100; alphaStep += 4) {
            // The radius grows from 0 to the full width.
            int radius = (int) (alphaStep / 100d * width);
            int p = 0;
            for (int h = 0; h < height; h++) {
                int d2 = (h - (height >> 1)) * (h - (height >> 1));
                for (int w = 0; w < width; w++) {
                    // depth is how far the pixel lies inside the circle, and dividing by 24 gives
                    // a soft edge 24 pixels wide. With radius 64, a pixel 52 pixels from the
                    // centre gets depth 12 and alphaB 0.5.
                    int depth = radius - (int) Math.sqrt((w - (width >> 1)) * (w - (width >> 1)) + d2);
                    alphaB = (depth / 24d);
                    if (alphaB < 0)
                        alphaB = 0;
                    else if (alphaB > 1)
                        alphaB = 1;
                    alphaA = (1 - alphaB);
                    int pixelA = srcA[p];
                    int rA = (pixelA >> 16) & 0xFF;
                    int gA = (pixelA >> 8) & 0xFF;
                    int bA = (pixelA >> 0) & 0xFF;
                    int pixelB = srcB[p];
                    int ra = (int) (alphaA * rA + alphaB * ((pixelB >> 16) & 0xFF));
                    int ga = (int) (alphaA * gA + alphaB * ((pixelB >> 8) & 0xFF));
                    int ba = (int) (alphaA * bA + alphaB * ((pixelB >> 0) & 0xFF));
                    dst[p] = 0xFF000000 + (ra << 16) + (ga << 8) + (ba << 0);
                    // p walks dst in the same row-major order as the h and w loops.
                    p += 1;
                }
            }
            frameDone(10);
        }
    }
    
    public void doSlideLeft() {
        int columns = 0;
        while(columns <= width) {
            for (int h = 0; h < height; h++) {
                // The left-most pixels of each new row, as many as columns, go to the right end of
                // that row in dst, so the new image enters from the right while the rest of dst
                // keeps the last shown frame.
                System.arraycopy(srcB, width * h, dst, (width * (h+1)) - columns, columns);
            }
            // Each step advances by one plus a third of the columns still left, so the slide slows
            // near the end. The step never exceeds the remainder, so the last frame copies the
            // full width: for width 9, columns go 0, 4, 6, 8, 9.
            columns += 1 + (width - columns) / 3;        
            frameDone(40);
        }
    }

    public void doBarnDoors() {
        int halfOpening = 0;
        while(halfOpening <= width/2) {
            for (int h = 0; h < height; h++) {
                // The copied strip is 2*halfOpening wide and centred on width/2, so the doors open
                // outward from the middle.
                System.arraycopy(srcB, width * h + width/2 - halfOpening, dst, width * h + width/2 - halfOpening, halfOpening * 2);
            }
            // Same easing as the slide, ending with halfOpening equal to width/2.
            halfOpening += 1 + ((width/2) - halfOpening) / 3;        
            frameDone(40);
        }
    }
    
    public void frameDone(int pause) {
        // Tells the MemoryImageSource that dst changed, so offscreen shows the new pixels.
        memoryimage.newPixels();
        Graphics g = getGraphics();
        // Drawing through getGraphics puts the frame on screen before the pause, rather than
        // waiting for a queued repaint.
        g.drawImage(offscreen, 0, 0, Color.black, null);
        g.dispose();
        // A pause of 0, used in simple mode, returns without sleeping.
        if (pause > 0){
            try { Thread.sleep(pause); } catch (InterruptedException e) { }
        }
    }
}
