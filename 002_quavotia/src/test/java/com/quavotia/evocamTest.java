/*
 * Runs the AppletJobs tests on evocam, wired the same way as coolcam, through evocam's frameDone
 * and doRefresh.
 */
package com.quavotia;

import java.applet.Applet;
import java.awt.image.BufferedImage;
import java.util.List;

public class evocamTest extends AppletJobs {
    protected Applet newApplet(List<BufferedImage> frames) {
        return frames == null ? new evocam() : new evocam() {
            public void frameDone(int pause) {
                super.frameDone(pause);
                // Captured after super.frameDone has run, so each added image is what the applet
                // paints once that frame is done.
                frames.add(shown(this));
            }
        };
    }

    protected void doRefresh(Applet applet) {
        ((evocam) applet).doRefresh();
    }
}
