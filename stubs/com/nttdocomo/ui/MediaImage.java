// Stand-in for the DoJa runtime's com.nttdocomo.ui.MediaImage, written for this project.
package com.nttdocomo.ui;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;
import javax.microedition.io.Connector;

/** An image (PNG or GIF) read from a scratchpad location when use() is called. */
public class MediaImage {
	
	private final String location;
	private Image image;
	
	MediaImage(String location) {
		this.location = location;
	}
	
	public void use() throws IOException {
		ImageIO.setUseCache(false);
		BufferedImage read;
		try (InputStream in = new BufferedInputStream(Connector.openInputStream(location))) {
			read = ImageIO.read(in);
		}
		if (read == null)
			throw new UIException("no image at " + location);
		
		BufferedImage argb = new BufferedImage(read.getWidth(), read.getHeight(), BufferedImage.TYPE_INT_ARGB);
		argb.createGraphics().drawImage(read, 0, 0, null);
		image = new Image(argb);
	}
	
	public Image getImage() {
		return image;
	}
}
