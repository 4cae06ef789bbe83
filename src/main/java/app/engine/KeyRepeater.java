/*
 * Tracks how long each bit of the screen's pending input flags has been held and keeps a held-key
 * bit word from those times. Each updateScreen call advances a clock, applies the next key mask,
 * samples the pending flags and updates the per-bit hold times. When the screen gains or loses
 * focus, it also merges or restores the raw samples. Only one instance may be built, and
 * getInstance returns it.
 */
package app.engine;

import app.CupidGameScreen;
import app.cache.Scale;
import app.cache.Timed;

public final class KeyRepeater implements Timed
{
	public KeyRepeater(CupidGameScreen game, SpriteManager spriteManager)
	{
		this.manager = spriteManager;
		this.game = game;
		// One start time per bit of an int flag word; -1 means the bit is not currently held.
		this.holdTimes = new long[32];

		for (int i = 0; i < 32; i++)
		{
			this.holdTimes[i] = -1;
		}

		// The check runs only after the fields are set, so a second construction throws and the
		// first instance stays registered.
		if (instance != null)
		{
			throw new RuntimeException("Only one instance is allowed");
		}

		instance = this;
	}

	/**
	 * Drops every key bit that is set in Scale.keyMask.
	 */
	private static final int filterKeys(final int keys)
	{
		return ~Scale.keyMask & keys;
	}

	@Override
	public void setPaused(boolean isPaused)
	{}

	private void updateHoldTimes(int keys)
	{
		for (int i = 0; i < 32; i++)
		{
			if ((keys >>> i) % 2 == 1)
			{
				if (this.holdTimes[i] != -1)
				{
					// Example: pressed at time 0 and seen again at 50, the bit is set; at 120 it
					// is cleared and the start moves to 100, so at 150 it is set again.
					if (this.elapsedTime - this.holdTimes[i] >= 100)
					{
						this.heldKeys &= ~(1 << i);
						this.holdTimes[i] += 100;
					}
					else
					{
						this.heldKeys |= (1 << i);
					}
				}
				else
				{
					// The first update that sees a press only records its start; the held bit is
					// left alone until a later update.
					this.holdTimes[i] = this.elapsedTime;
				}
			}
			else
			{
				this.holdTimes[i] = -1;
			}
		}
	}

	private void captureRaw()
	{
		this.previousRaw = this.currentRaw;
		this.currentRaw = this.game.getPendingFlags();
	}

	private void resetRaw()
	{
		this.previousRaw = 0;
		this.currentRaw = 0;
		// -1 sets all 32 held bits.
		this.heldKeys = -1;
	}

	private void combineRaw()
	{
		this.combinedKeys = this.currentRaw | this.previousRaw;
	}

	private void restoreRaw()
	{
		this.previousRaw = this.combinedKeys;
	}

	private int heldKeys;
	private int combinedKeys;

	private int currentRaw;
	private int previousRaw;

	private boolean combining = false;
	private boolean repeating = false;
	private long elapsedTime = 0;

	private SpriteManager manager;
	private CupidGameScreen game;

	private long[] holdTimes;

	public static KeyRepeater instance;
	private boolean ready = true;

	public static KeyRepeater getInstance()
	{
		return instance;
	}

	@Override
	public void updateScreen(long dt)
	{
		this.elapsedTime += dt;

		// Mask changes made through nextKeyMask take effect here, before this update filters the
		// flags.
		Scale.keyMask = Scale.nextKeyMask;
		this.captureRaw();
		this.updateHoldTimes(filterKeys(this.currentRaw));

		if (this.game.getScreen() != null && this.game.getScreen().isFocused())
		{
			this.ready = true;

			// On the update where the screen gains focus, combinedKeys captures the flags of both
			// of the last two samples.
			if (!this.combining)
			{
				this.combining = true;
				this.combineRaw();
			}
		}
		else
		{
			// On the update where focus is lost, previousRaw is overwritten with the flags
			// combined when focus was gained.
			if (this.combining)
			{
				this.combining = false;
				this.restoreRaw();
			}

			// Without focus, ready stays true only while Scale.enabled is off.
			if (!Scale.enabled)
			{
				this.ready = true;
			}
			else
			{
				this.ready = false;
			}
		}
	}

	public final void reset()
	{
		CupidGameScreen.instance.resetInput();
		this.resetRaw();
	}

	@Override
	public boolean isPaused()
	{
		return false;
	}
}
