// Stand-in for the DoJa runtime's com.nttdocomo.ui.Canvas, written for this project.
package com.nttdocomo.ui;

import handset.Handset;
import java.awt.image.BufferedImage;

public abstract class Canvas extends Frame {
	
	private final Graphics graphics = new Graphics(new BufferedImage(176, 176, BufferedImage.TYPE_INT_RGB));
	private long lastPaint;
	
	public abstract void paint(Graphics g);
	
	public void processEvent(int type, int param) {}
	
	/**
	 * Delivers the queued events, then paints on the calling thread, a frame at most every 66 ms.
	 * A release waits for the next frame when its batch already had a press, so every press is seen.
	 */
	public void repaint() {
		// Unlike DoJa's Canvas, whose repaint asks for a later paint, this one paints before
		// returning.
		long wait = lastPaint + 66 - System.currentTimeMillis();
		if (Handset.terminated() || wait > 0)
			Handset.sleep(Handset.terminated() ? 50 : wait);
		
		lastPaint = System.currentTimeMillis();
		int[] event;
		boolean pressed = false;
		while (!Handset.terminated() && (event = Handset.events.peek()) != null && !(pressed && event[0] == 1)) {
			Handset.events.poll();
			pressed |= event[0] == 0;
			processEvent(event[0], event[1]);
		}
		
		if (!Handset.terminated())
			paint(graphics);
	}
}
