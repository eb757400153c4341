// Stand-in for the DoJa runtime's com.nttdocomo.ui.Font, written for this project.
package com.nttdocomo.ui;

import java.awt.FontMetrics;
import java.awt.image.BufferedImage;

public class Font {
	
	static final Font SMALL = new Font(new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 11));
	
	final java.awt.Font font;
	private final FontMetrics metrics;
	
	private Font(java.awt.Font font) {
		this.font = font;
		metrics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics().getFontMetrics(font);
	}
	
	/** Every face, style and size gets the handset's one small font. */
	public static Font getFont(int type) {
		return SMALL;
	}
	
	public int getHeight() {
		return metrics.getHeight();
	}
	
	public int stringWidth(String text) {
		return metrics.stringWidth(text);
	}
}
