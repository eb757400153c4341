// Stand-in for the DoJa runtime's com.nttdocomo.ui.UIException, written for this project.
package com.nttdocomo.ui;

public class UIException extends RuntimeException {
	
	public UIException(String message) {
		super(message);
	}
}
