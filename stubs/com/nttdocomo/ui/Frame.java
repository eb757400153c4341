// Stand-in for the DoJa runtime's com.nttdocomo.ui.Frame, written for this project.
package com.nttdocomo.ui;

public abstract class Frame {
	
	private final String[] softLabels = new String[2];
	
	/** key 0 = soft key 1, 1 = soft key 2; null clears the label. */
	public synchronized void setSoftLabel(int key, String label) {
		if (key == 0 || key == 1)
			softLabels[key] = label;
	}
	
	public synchronized String getSoftLabel(int key) {
		return softLabels[key];
	}
}
