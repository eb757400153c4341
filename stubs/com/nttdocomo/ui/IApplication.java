// Stand-in for the DoJa runtime's com.nttdocomo.ui.IApplication, written for this project.
package com.nttdocomo.ui;

import handset.Handset;

public abstract class IApplication {
	
	public abstract void start();
	
	/** The .jam's AppParam, split on spaces. */
	public final String[] getArgs() {
		return Handset.args.clone();
	}
	
	public final void terminate() {
		Handset.terminate();
	}
}
