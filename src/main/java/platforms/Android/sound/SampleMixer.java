package platforms.Android.sound;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

import norrolio.common.logger.LogLevel;
import norrolio.common.logger.RemoteLogger;

/**
 * Platform-specific sample mixer based on Android's AudioTrack API.
 */
public class SampleMixer implements Runnable {
	static {
		// The native mixer methods are bound from this library, so it must load before any
		// instance calls them.
		System.loadLibrary("glutils");
	}

	private final Thread thread = new Thread(this);
	/**
	 * The loop runs while this flag is false; setting it to true ends the mixer thread and
	 * releases the track.
	 */
	private final AtomicBoolean stopRequested = new AtomicBoolean(false);
	private SampleListener listener = null;
	
	private final int sampleRate, bitsPerSample, channelCount;
	private int bufferSize;
	private final ByteBuffer sampleBuffer; 
	private AudioTrack audioTrack;
	
	private final float minVolume, maxVolume;
	private final int slotCount;
	private final long nativeHandle;
	
	/**
	 * Initializes a new sample mixer.
	 * @param sampleRate Number of samples per second
	 * @param bitsPerSample Number of bits per sample (8 or 16)
	 * @param channelCount Number of interleaved channels (1 = mono, 2 = stereo)
	 * @param slotCount Number of sound slots.
	 */
	public SampleMixer(int sampleRate, int bitsPerSample, int channelCount, int slotCount) {
		this.sampleRate = sampleRate;
		this.bitsPerSample = bitsPerSample;
		this.channelCount = channelCount;

		int androidChannelConfig = 0;
		int androidEncoding = 0;
		
		{
			androidChannelConfig = channelCount == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
			androidEncoding = bitsPerSample == 16 ? 
				AudioFormat.ENCODING_PCM_16BIT : 
				AudioFormat.ENCODING_PCM_8BIT;
			
			// A size of zero or less means the platform rejected this rate, channel and encoding
			// combination.
			bufferSize = AudioTrack.getMinBufferSize(sampleRate, androidChannelConfig, androidEncoding);
			
			if (bufferSize <= 0) {
				// likely not supported; retry with the legacy channel configuration
				androidChannelConfig = channelCount == 1 ? AudioFormat.CHANNEL_CONFIGURATION_MONO : AudioFormat.CHANNEL_CONFIGURATION_STEREO;
				
				bufferSize = AudioTrack.getMinBufferSize(sampleRate, androidChannelConfig, androidEncoding);
			}
		}
		
		// if we have a valid buffer size, we assume that the channel configuration and bit depth are supported
		// otherwise, we will disable sound
		
		if (bufferSize > 0) {
			sampleBuffer = ByteBuffer.allocateDirect(bufferSize);
			// The track buffer is twice the block size, so one block can play while the next is
			// being mixed.
			audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, androidChannelConfig, androidEncoding, 2 * bufferSize, AudioTrack.MODE_STREAM);
			minVolume = AudioTrack.getMinVolume();
			maxVolume = AudioTrack.getMaxVolume();
			this.slotCount = slotCount;
			
			// Every native call takes this handle; it stays zero when sound is disabled, and the
			// audioTrack null checks keep those calls from running.
			nativeHandle = nativeInit(slotCount, sampleRate, channelCount);
			// The thread starts only when the track exists, since run() writes to audioTrack
			// without checking it.
			thread.start();
		} else {
			sampleBuffer = null;
			audioTrack = null;
			minVolume = maxVolume = 0;
			this.slotCount = 0;
			nativeHandle = 0;
			// AudioTrack not supported; nothing here will work.
			// Send a warning to the log
			RemoteLogger.getInstance().log(
				LogLevel.WARN, 
				null, 
				"AudioTrack does not support compiled channel configuration: " + sampleRate + "Hz " + bitsPerSample + "-bit " + (channelCount == 1 ? "mono" : "stereo") + ", disabling effects.", 
				null, 
				true);
		}
	}
	
	/**
	 * Sets the listener for receiving notifications about slot states.
	 * @param listener new listener instance or null to clear the listener
	 * @return old listener instance or null if none was set
	 */
	public final SampleListener setListener(SampleListener listener) {
		// Shares the mixer lock so the listener cannot change while a callback is being delivered.
		synchronized (this) {
			SampleListener old = this.listener;
			this.listener = listener;
			return old;
		}
	}
	
	/**
	 * Sets the left and right channel volumes, ranging from 0 to 1.
	 * @param left left channel volume
	 * @param right right channel volume
	 */
	public final void setVolume(float left, float right) {
		if (audioTrack != null) {
			// Maps 0..1 onto the track's own range; for example, with a range of 0 to 1, an input
			// of 0.5 gives 0.5. Inputs outside 0..1 are passed on unclamped.
			float rangeMultiplier = maxVolume - minVolume;
			audioTrack.setStereoVolume(
				minVolume + rangeMultiplier * left,
				minVolume + rangeMultiplier * right);
		}
	}
	
	/**
	 * Frees a specific slot.
	 * @param slot slot index
	 */
	public final void freeSlot(int slot) {
		if (audioTrack != null) {
			synchronized (this) {
				nativeFree(nativeHandle, slot);
			}
		}
	}
	
	/**
	 * Seeks to a specific position within the sound sample.
	 * @param slot slot index
	 * @param value new position in the slot
	 */
	public final void seekSlot(int slot, int value) {
		if (audioTrack != null) {
			synchronized (this) {
				nativeSeek(nativeHandle, slot, value);
			}
		}
	}
	
	/**
	 * Writes sound samples to the given slot.
	 * This method does not play the samples. The sound must be loaded and played via {@code playSlot}.
	 * @param slot slot index
	 * @param buffer sample buffer
	 * @param size size of the sample data to write
	 */
	public final void writeSlot(int slot, ByteBuffer buffer, int size) {
		if (audioTrack != null) {
			synchronized (this) {
				nativeBuffer(nativeHandle, slot, buffer, size);
				// The callback runs while the mixer lock is held, so it must not block on another
				// thread that needs this mixer.
				if (listener != null) {
					listener.onSlotLoaded(slot);
				}
			}
		}
	}
	
	/**
	 * Starts playing the given sound slot.
	 * If the sound has not been loaded via {@code writeSlot}, no sound plays.
	 * @param slot slot index
	 * @param loop if true, the slot will loop until stopped
	 */
	public final void playSlot(int slot, boolean loop) {
		if (audioTrack != null) {
			synchronized (this) {
				// Playing an unloaded slot is skipped quietly rather than handed to native code.
				if (nativeIsLoaded(nativeHandle, slot)) {
					nativePlay(nativeHandle, slot, loop);
				}
			}
		}
	}
	
	/**
	 * Stops playing the given sound slot.
	 * The position within the sound is kept.
	 * @param slot slot index
	 */
	public final void pauseSlot(int slot) {
		if (audioTrack != null) {
			synchronized (this) {
				nativePause(nativeHandle, slot);
			}
		}
	}
	
	/**
	 * Ends the mixer thread, which then frees the native mixer and releases the track.
	 */
	public final void stop() {
		stopRequested.set(true);
	}
	
	/**
	 * Returns the current position within the sound slot.
	 * @param slot slot index
	 * @return current position within the sound slot
	 */
	public final int getPosition(int slot) {
		if (audioTrack == null) {
			return 0;
		}
		synchronized (this) {
			return nativeGetPosition(nativeHandle, slot);
		}
	}
	
	/**
	 * Returns the current length of the sound slot.
	 * @param slot slot index
	 * @return current length of the slot
	 */
	public final int getLength(int slot) {
		if (audioTrack == null) {
			return 0;
		}
		synchronized (this) {
			return nativeGetLength(nativeHandle, slot);
		}
	}
	
	/**
	 * Mixer run loop.
	 * Uses a loose knit timing scheme that attempts to keep the audio track constantly full
	 * without underruns and skips.  
	 */
	@Override
	public void run() {
		
		// send initial block
		final byte[] tmpBuffer = new byte[bufferSize];
		// Two blocks of silence prefill the whole track buffer so playback starts without an
		// underrun.
		audioTrack.write(new byte[2 * bufferSize], 0, 2 * bufferSize);
		audioTrack.play();
		
		// Bytes per frame; for example, 2 channels at 16 bits give 4 bytes, so a 4096-byte block
		// holds 1024 frames.
		final int bytesPerSlice = channelCount * bitsPerSample / 8;
		final int sliceSize = bufferSize / bytesPerSlice;
		
		// Frame count that has been written ahead of the silence; the loop waits until the head
		// reaches it before writing more.
		int playbackFramePosition = sliceSize;
		
		while (!stopRequested.get()) {
			synchronized (this) {
				// The returned mask has bit i set for each slot that finished during this fill, so
				// only the first 32 slots can be reported.
				int msk = nativeFillBuffer(nativeHandle, sampleBuffer, bufferSize);
				if (listener != null) {
					for (int i = 0; i < slotCount && i < 32; ++i) {
						if ((msk & (1 << i)) != 0) {
							listener.onSlotDone(i);
						}
					}
				}
			}
			// wait until the playback head reaches the written position
			while (true) {
				int framesAhead = playbackFramePosition - audioTrack.getPlaybackHeadPosition();
				if (framesAhead <= 0) {
					break;
				}
				// Sleeps for half the time left; for example, 2205 frames at 44100 Hz is 50 ms, so
				// it sleeps 25 ms. Below 10 ms it yields instead.
				int msToSleep = framesAhead * 1000 / sampleRate / 2;
				if (msToSleep < 10) {
					Thread.yield();
				} else {
					try {
						Thread.sleep(msToSleep);
					} catch (InterruptedException e) {
						// An interrupt ends the wait early and the next block is written at once.
						break;
					}
				}
			}
			((Buffer) sampleBuffer).position(0);
			sampleBuffer.get(tmpBuffer);
			audioTrack.write(tmpBuffer, 0, bufferSize);
			playbackFramePosition += sliceSize;
		}
		
		synchronized (this) {
			// The native state is destroyed under the lock so no slot call can use the handle at
			// the same time.
			nativeDestroy(nativeHandle);
		}
		audioTrack.release();
		audioTrack = null;
	}
	
	
	//////////////////// NATIVE DECLARATIONS ////////////////////
	private native long nativeInit(int maxSlots, int sampleRate, int channelCount);
	private native void nativeDestroy(long handle);
	private native int nativeFillBuffer(long handle, ByteBuffer target, int length);
	private native boolean nativeIsLoaded(long handle, int slot);
	private native void nativePlay(long handle, int slot, boolean loop);
	private native void nativePause(long handle, int slot);
	private native void nativeFree(long handle, int slot);
	private native void nativeBuffer(long handle, int slot, ByteBuffer buffer, int size);
	private native void nativeSeek(long handle, int slot, int position);
	private native int nativeGetPosition(long handle, int slot);
	private native int nativeGetLength(long handle, int slot);
}
