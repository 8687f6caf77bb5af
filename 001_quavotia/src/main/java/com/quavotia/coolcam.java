/*
 * Shows an image that is reloaded on a timer, moving from the previous frame to the new one with a
 * chosen transition. init reads the applet parameters and sizes three pixel buffers to the applet
 * area. It also ties dst to an animated MemoryImageSource, whose image paint draws. A background
 * thread calls doRefresh once per refresh period. doRefresh keeps the last frame in srcA, grabs
 * the reloaded image into srcB (or straight into dst for the simple type), then runs a transition
 * that writes dst and shows each step through frameDone.
 */
package com.quavotia;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.net.URL;

public class coolcam extends Applet implements Runnable {
	
	/**
	 * Set once in init from the applet size; each buffer holds area packed ARGB ints in row order.
	 */
	private int width=0;
	private int height=0;
	private int area=0;

	private long refreshMilliseconds=0;
	/**
	 * 0 to 5, chosen from the "type" parameter; any unmatched value leaves 0, the simple type.
	 */
	private long typeIndex=0;
	private long count=0;
	
	/**
	 * srcA holds the previous frame, srcB the newest grab, and dst the pixels on screen.
	 */
	private int[] srcA;
	private int[] srcB;
	private int[] dst;
  
	private Image image=null;
	private Image offscreen=null;
	private MemoryImageSource memoryimage=null;

	private Thread animate=null;
  
	public coolcam() {}
  
	public void init() {
		try {
			String parameter=null;
			width=size().width;
			height=size().height;
			area=width*height;
			parameter=getParameter("image","webcam.jpg");
			image=getImage(new URL(getCodeBase(),parameter));
			try {
				// The parameter is in seconds, so "5" gives 5000 ms; a value that is not a number
				// falls back to 1000.
				refreshMilliseconds=(Long.parseLong(getParameter("refresh","1")))*1000;
			} catch (NumberFormatException e) { refreshMilliseconds=1000; }
			// Anything under one second, such as "0" or a negative value, becomes 100 ms, not
			// 1000.
			refreshMilliseconds=(refreshMilliseconds<1000?100:refreshMilliseconds);
			parameter=getParameter("type","simple");
			if(parameter.equalsIgnoreCase("dissolve")) { typeIndex=1; } 
			else if(parameter.equalsIgnoreCase("fadetoblack")) { typeIndex=2; } 
			else if(parameter.equalsIgnoreCase("iris")) { typeIndex=3; }
			else if(parameter.equalsIgnoreCase("slideleft")) { typeIndex=4; }
			else if(parameter.equalsIgnoreCase("barndoors")) { typeIndex=5; }
			srcA=new int[area];
			srcB=new int[area];
			dst=new int[area];
			// dst is the producer's own array, so writing dst and calling newPixels updates the
			// shown image; setAnimated is called before createImage so that later newPixels calls
			// reach consumers.
			memoryimage=new MemoryImageSource(width,height,dst,0,width);
			memoryimage.setAnimated(true);
			offscreen=createImage(memoryimage);
		} catch (Exception e) { }
	}
	
	public String getParameter(String name, String defaultValue) {
		// The default is used only when the parameter is absent; an empty value is returned as it
		// is.
		return (getParameter(name)!=null ? getParameter(name) : defaultValue);
	}
	
	public String[][] getParameterInfo() {
		String[][] info={
			{"image", "String",  "name of image file, e.g. webcam.jpg"},
			{"refresh", "String",  "refresh rate in seconds"},
			{"type", "String",  "simple/dissolve/fadetoblack/slideleft/barndoors"}
		};
		return info;
	}
	
	public String getAppletInfo() {
		return "Java-based Webcam Applet for use with Quavotia CoolCam";
	}
	
  public void start() {
		// A new thread is made only when there is none or the earlier one has finished.
		if(animate==null || !animate.isAlive()) {
			animate = new Thread (this);
		}
		animate.start ();
  }

   public void run() {
		// The loop ends once animate no longer refers to this thread, for example after destroy
		// sets it to null.
		while(Thread.currentThread ()==animate) {
			try {
				doRefresh();
				Thread.sleep(refreshMilliseconds);
			} catch(InterruptedException e) { ; }
		}
  }

	public void stop() {
		if(animate!=null && animate.isAlive()) {
			animate.stop();
		}
	}

  public void destroy() {
		animate=null;
  }

  /**
   * Calls paint directly, so the default clearing to the background colour is skipped.
   */
  public void update(Graphics g) {
		paint (g);
  }

	public void paint(Graphics g) { 
		g.drawImage(offscreen,0,0,Color.black,this);
  }
  
	public void doRefresh() {
		// The newest frame moves to srcA before the grab overwrites srcB; the simple type skips
		// this because it grabs into dst.
		if(typeIndex!=0) {
			System.arraycopy(srcB,0,srcA,0,area);
		}
		// Dropping the cached image data makes the next grab load the image again.
		image.flush();
		PixelGrabber grabber=new PixelGrabber(image,0,0,width,height,(typeIndex==0?dst:srcB),0,width);
		try {
			grabber.grabPixels(); 
		} catch (InterruptedException e) { }
		if(typeIndex==0) {
			doSimple();
		} else if(typeIndex==1) {
			doDissolve();
		} else if(typeIndex==2) {
			doFadeToBlack();
		} else if(typeIndex==3) {
			doIris();
		} else if(typeIndex==4) {
			doSlideLeft();
		} else if(typeIndex==5) {
			doBarnDoors();
		}
	}

	public void doSimple() {
		memoryimage.newPixels();
	}

	public void doDissolve() {
		int a=0;
		int aR=0;
		int aG=0;
		int aB=0;
		int b=0;
		int bR=0;
		int bG=0;
		int bB=0;
		double ratioA=0.0;
		double ratioB=0.0;
		// 26 steps, index 0, 4, ... 100; at index 40 a red of 200 in srcA and 100 in srcB gives
		// 200*0.6+100*0.4 = 160.
		for(int index=0;index<=100;index+=4) {
			ratioB=index/100.0;
			ratioA=1-ratioB;
			for(int x=0;x<area;x++) {
				a=srcA[x];
				aR=((a>>16)&0xFF);
				aG=((a>>8)&0xFF);
				aB=((a)&0xFF);
				b=srcB[x];
				bR=((b>>16)&0xFF);
				bG=((b>>8)&0xFF);
				bB=((b)&0xFF);
				dst[x]=(0xFF<<24) |
				       ((int)(aR*ratioA+bR*ratioB)<<16) |
				       ((int)(aG*ratioA+bG*ratioB)<<8) |
				       (int)(aB*ratioA+bB*ratioB);
			}
			frameDone(40);
		}
	}

	public void doFadeToBlack() {
		int a=0;
		int aR=0;
		int aG=0;
		int aB=0;
		int b=0;
		int bR=0;
		int bG=0;
		int bB=0;
		double ratioA=0.0;
		double ratioB=0.0;
		for(int index=0;index<=100;index+=4) {
			// Both weights follow index/50, which runs from 0 to 2, and are clipped at zero. In the
			// first half srcA fades out, and in the second half srcB fades in. At index 48, ratioA
			// is 0.04 and ratioB is 0; at 52, ratioB is 0.04.
			ratioB=((-1+index/50.0)<0?0.0:(-1+index/50.0));
			ratioA=((1-(index/50.0))<0?0.0:(1-(index/50.0)));
			for(int x=0;x<area;x++) {
				a=srcA[x];
				aR=((a>>16)&0xFF);
				aG=((a>>8)&0xFF);
				aB=((a)&0xFF);
				b=srcB[x];
				bR=((b>>16)&0xFF);
				bG=((b>>8)&0xFF);
				bB=((b)&0xFF);
				dst[x]=(0xFF<<24) |
				       ((int)(aR*ratioA+bR*ratioB)<<16) |
				       ((int)(aG*ratioA+bG*ratioB)<<8) |
				       (int)(aB*ratioA+bB*ratioB);
			}
			frameDone(40);
		}
	}

  public void doIris() {
		int radius=0;
		int a=0;
		int aR=0;
		int aG=0;
		int aB=0;
		int b=0;
		int bR=0;
		int bG=0;
		int bB=0;
		double ratioA=0.0;
		double ratioB=0.0;
		int distance=0;
		int dySquared=0;
		// Centre of the circle, in whole pixels.
		int h=height>>1;
		int w=width>>1;
		for(int index=0;index<=100;index+=4) {
			int pixel=0;
			// The radius reaches the full width at index 100.
			radius=(int)((index/100.0)*width);
			for(int i=0;i<height;i++) {
				dySquared=((i-h)*(i-h));
				for(int j=0;j<width;j++) {
					distance=(int)Math.sqrt(((j-w)*(j-w))+dySquared);
					// blend over a 24 pixel wide soft edge of the growing circle
					ratioB=(double)(radius-distance)/24;
					// Radius 120 and distance 108 give 12/24 = 0.5, an even mix; distance 96 or
					// less gives 1, only srcB.
					if(ratioB<0.0) ratioB=0.0;
					if(ratioB>1.0) ratioB=1.0;
					ratioA=1-ratioB;
					a=srcA[pixel];
					aR=((a>>16)&0xFF);
					aG=((a>>8)&0xFF);
					aB=((a)&0xFF);
					b=srcB[pixel];
					bR=((b>>16)&0xFF);
					bG=((b>>8)&0xFF);
					bB=((b)&0xFF);
					dst[pixel]=(0xFF<<24) |
				          ((int)(aR*ratioA+bR*ratioB)<<16) |
				         ((int)(aG*ratioA+bG*ratioB)<<8) |
				         (int)(aB*ratioA+bB*ratioB);
					// Follows the row-major index i*width+j.
					pixel++;
				}
			}
			frameDone(10);
		}
  }

  public void doSlideLeft() {
	  // The step shrinks as the slide nears the edge, which eases it in. With width 300 index goes
	  // 0, 101, 168, 213. The left-most index columns of srcB are copied to the right end of each
	  // row of dst.
	  for(int index=0;index<=width;index+=1+((width-index)/3)) {
			for(int y=0;y<height;y++) {
				System.arraycopy(srcB,y*width,dst,((y+1)*width)-index,index);
			}
			frameDone(40);
		}
  }
  
  public void doBarnDoors() {
	  // Copies a span of 2*index columns, centred on width/2, from srcB into the same place in
	  // dst; with width 300 index goes 0, 51, 85, 107.
	  for(int index=0;index<=width/2;index+=1+((width/2-index)/3)) {
			for(int y=0;y<height;y++) {
				System.arraycopy(srcB,(y*width)+width/2-index,dst,(y*width)+width/2-index,index*2);
			}
			frameDone(40);
		}
  }
  
  /**
   * Each call shows the current dst, then waits mills ms so that the steps are paced.
   */
  public void frameDone(int mills) {
	  memoryimage.newPixels();
	  try {
		  Thread.sleep(mills);
	  } catch(InterruptedException e) { ; }
  }
}
