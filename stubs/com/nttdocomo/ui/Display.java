// Stand-in for the DoJa runtime's com.nttdocomo.ui.Display, written for this project.
package com.nttdocomo.ui;

import handset.Handset;

public final class Display {
	
	public static void setCurrent(Frame frame) {
		Handset.current = frame;
	}
}
