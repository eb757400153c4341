// Stand-in for the DoJa runtime's com.nttdocomo.ui.Graphics, written for this project.
package com.nttdocomo.ui;

import handset.Handset;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/** Draws into an off-screen image; unlock(true) shows it. Colours are 0xRRGGBB. */
public class Graphics {
	
	private final BufferedImage image;
	private final Graphics2D g;
	
	Graphics(BufferedImage image) {
		this.image = image;
		g = image.createGraphics();
		g.setFont(Font.SMALL.font);
	}
	
	public void lock() {}
	
	public void unlock(boolean flush) {
		if (flush)
			Handset.publish(image);
	}
	
	public void setColor(int color) {
		g.setColor(new Color(color & 0xFFFFFF));
	}
	
	public void setFont(Font font) {
		g.setFont(font.font);
	}
	
	public void fillRect(int x, int y, int width, int height) {
		g.fillRect(x, y, width, height);
	}
	
	public void drawRect(int x, int y, int width, int height) {
		g.drawRect(x, y, width, height);
	}
	
	public void drawLine(int x1, int y1, int x2, int y2) {
		g.drawLine(x1, y1, x2, y2);
	}
	
	public void drawImage(Image image, int x, int y) {
		g.drawImage(image.image, x, y, null);
	}
	
	/** y is the baseline. */
	public void drawString(String text, int x, int y) {
		g.drawString(text, x, y);
	}
}
