package standins;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import platforms.Android.sound.SampleMixer;

/**
 * STAND-IN (tests only, not shipped): the mixing half of the native library glutils, which the
 * machines lack. It does the mixing for real: each slot holds signed 16-bit little-endian PCM with
 * the mixer's channel count; fillBuffer adds up the playing slots (clamped) into the AudioTrack
 * block and reports the slots that reached their end. Positions and lengths are in frames.
 */
@Implements(SampleMixer.class)
public class ShadowSampleMixer
{
	private int channels;
	private short[][] samples;
	private int[] positions;
	private boolean[] playing;
	private boolean[] looping;

	@Implementation
	protected long nativeInit(int maxSlots, int sampleRate, int channelCount)
	{
		channels = channelCount;
		samples = new short[maxSlots][];
		positions = new int[maxSlots];
		playing = new boolean[maxSlots];
		looping = new boolean[maxSlots];
		return 1;
	}

	@Implementation
	protected void nativeDestroy(long handle)
	{
		samples = null;
	}

	@Implementation
	protected void nativeBuffer(long handle, int slot, ByteBuffer buffer, int size)
	{
		short[] data = new short[size / 2];
		for (int i = 0; i < data.length; i++)
			data[i] = (short) ((buffer.get(2 * i) & 0xFF) | buffer.get(2 * i + 1) << 8);
		samples[slot] = data;
		positions[slot] = 0;
		playing[slot] = false;
	}

	@Implementation
	protected boolean nativeIsLoaded(long handle, int slot)
	{
		return samples != null && samples[slot] != null;
	}

	@Implementation
	protected void nativePlay(long handle, int slot, boolean loop)
	{
		playing[slot] = true;
		looping[slot] = loop;
	}

	@Implementation
	protected void nativePause(long handle, int slot)
	{
		playing[slot] = false;
	}

	@Implementation
	protected void nativeFree(long handle, int slot)
	{
		samples[slot] = null;
		playing[slot] = false;
		positions[slot] = 0;
	}

	@Implementation
	protected void nativeSeek(long handle, int slot, int position)
	{
		positions[slot] = position;
	}

	@Implementation
	protected int nativeGetPosition(long handle, int slot)
	{
		return positions[slot];
	}

	@Implementation
	protected int nativeGetLength(long handle, int slot)
	{
		return samples[slot] == null ? 0 : samples[slot].length / channels;
	}

	@Implementation
	protected int nativeFillBuffer(long handle, ByteBuffer target, int length)
	{
		int count = length / 2;
		int[] mix = new int[count];
		int done = 0;
		for (int slot = 0; slot < samples.length; slot++)
		{
			short[] data = samples[slot];
			if (!playing[slot] || data == null)
				continue;
			int at = positions[slot] * channels;
			for (int i = 0; i < count && playing[slot]; i++)
			{
				if (at >= data.length)
				{
					if (looping[slot] && data.length > 0)
						at = 0;
					else
					{
						playing[slot] = false;
						done |= 1 << slot;
						break;
					}
				}
				mix[i] += data[at++];
			}
			positions[slot] = at / channels;
			if (playing[slot] && at >= data.length && !looping[slot])
			{
				playing[slot] = false;
				done |= 1 << slot;
			}
		}
		for (int i = 0; i < count; i++)
		{
			int v = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, mix[i]));
			target.put(2 * i, (byte) v);
			target.put(2 * i + 1, (byte) (v >> 8));
		}
		return done;
	}
}
