// Stand-in for the DoJa runtime's com.nttdocomo.ui.AudioPresenter, written for this project.
package com.nttdocomo.ui;

/** No sound device: it keeps which presenter is playing. */
public class AudioPresenter {
	
	/** The presenter playing now, or null. */
	public static volatile AudioPresenter playing;
	
	MediaSound sound;
	
	public static AudioPresenter getAudioPresenter() {
		return new AudioPresenter();
	}
	
	public void setSound(MediaSound sound) {
		this.sound = sound;
	}
	
	public void play() {
		if (sound == null)
			throw new UIException("no sound set");
		
		playing = this;
	}
	
	public void stop() {
		if (playing == this)
			playing = null;
	}
}
