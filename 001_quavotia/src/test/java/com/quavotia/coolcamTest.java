/*
 * Runs the AppletJobs tests on coolcam, through its frameDone and doRefresh.
 */
package com.quavotia;

import java.applet.Applet;
import java.awt.image.BufferedImage;
import java.util.List;

public class coolcamTest extends AppletJobs {
	protected Applet newApplet(List<BufferedImage> frames) {
		return frames == null ? new coolcam() : new coolcam() {
			public void frameDone(int mills) {
				super.frameDone(mills);
				// Captured after super.frameDone, so the list holds what each finished frame
				// paints.
				frames.add(shown(this));
			}
		};
	}

	protected void doRefresh(Applet applet) {
		((coolcam) applet).doRefresh();
	}
}
