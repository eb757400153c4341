// Stand-in for the DoJa runtime's com.nttdocomo.ui.MediaManager, written for this project.
package com.nttdocomo.ui;

public final class MediaManager {
	
	public static MediaImage getImage(String location) {
		return new MediaImage(location);
	}
	
	public static MediaSound getSound(String location) {
		return new MediaSound(location);
	}
}
