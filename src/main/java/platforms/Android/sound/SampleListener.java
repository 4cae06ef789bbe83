package platforms.Android.sound;

/**
 * Interface for listening to sample mixer events.
 */
public interface SampleListener {
	/**
	 * Called when a sound file has been loaded into a slot.
	 * The mixer is locked until the callback returns.
	 * @param slot slot index
	 */
	void onSlotLoaded(int slot);
	/**
	 * Called when a sound file has finished playing on a given slot.
	 * The mixer is locked until the callback returns.
	 * @param slot slot index
	 */
	void onSlotDone(int slot);
}
