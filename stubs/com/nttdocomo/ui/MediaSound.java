// Stand-in for the DoJa runtime's com.nttdocomo.ui.MediaSound, written for this project.
package com.nttdocomo.ui;

import java.io.IOException;
import java.io.InputStream;
import javax.microedition.io.Connector;

/** A sound read from a scratchpad location; use() accepts data that starts with "melo". */
public class MediaSound {
	
	final String location;
	
	MediaSound(String location) {
		this.location = location;
	}
	
	public void use() throws IOException {
		byte[] head = new byte[4];
		try (InputStream in = Connector.openInputStream(location)) {
			if (in.readNBytes(head, 0, 4) < 4 || !"melo".equals(new String(head, "ISO-8859-1")))
				throw new UIException("no sound at " + location);
		}
	}
}
