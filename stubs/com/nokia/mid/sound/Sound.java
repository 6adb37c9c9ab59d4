package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia UI API's Sound. The speaker is a device that the emulator does not have:
 * the sound data is kept as given, undecoded, and playing it makes no sound.
 */
public class Sound {

	private byte[] data;

	public Sound(byte[] data, int type) {
		init(data, type);
	}

	public void init(byte[] data, int type) {
		this.data = data;
	}

	public void play(int loops) {
	}

	public void stop() {
	}
}
