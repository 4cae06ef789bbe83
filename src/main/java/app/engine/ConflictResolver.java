/*
 * Tracks, frame by frame, whether pairs of sprite slots from chosen groups touch, and calls
 * effects on the first frame of a contact and, in some passes, again every 100 time units while
 * the contact is held. updateScreen drives one frame: it drops states queued by removeAffected,
 * stamps the time, runs each pair pass whose two groups both have entries, advances the repeat
 * timers that fired, carries over pairs that have a paused sprite, and swaps the state tables.
 * Each pass walks an outer group against an inner group, publishes the two slots in GameData, and
 * asks updatePair for the pair's state, which nextState steps under a key built by packPair. The
 * tables and loop cursors are static and shared by every pass. The constructor creates the tables,
 * so it has to run once before updateScreen, removeAffected or flushPending is used.
 */
package app.engine;

import app.CupidGameScreen;
import app.SceneController;
import app.cache.GameBridge;
import app.cache.GameData;
import app.cache.IntHashtable;
import app.cache.IntHashtableEnumerator;
import app.cache.IntList;
import app.cache.MapSection;
import app.cache.SessionTimes;
import app.cache.Timed;
import app.cache.Trig;
import app.cache.value.TimedValue;
import java.util.Enumeration;
import platforms.render.ResourceManager;

/**
 * Implements Timed so the host can drive it through updateScreen; setPaused does nothing and
 * isPaused always returns false, so the resolver itself is never paused.
 */
public final class ConflictResolver implements Timed {

	/**
	 * EMPTY means no contact, FULL the first frame of a contact, RISING each later frame of the
	 * same contact, and BLOCKED the first frame after a contact ends. Each state is a distinct
	 * object compared by reference with ==, so the tables must hold these exact instances.
	 */
	public static final Integer STATE_EMPTY;
	public static final Integer STATE_FULL;
	public static final Integer STATE_BLOCKED;
	public static final Integer STATE_RISING;
	/**
	 * FALLING is accepted by nextState and by the timer release in updatePair in the same way as
	 * RISING.
	 */
	public static final Integer STATE_FALLING;
	/**
	 * Placeholder value for cooldowns, which is read only for its keys.
	 */
	private static Object sentinel;
	/**
	 * Set by the first construction and returned by getInstance.
	 */
	private static ConflictResolver instance;
	/**
	 * Two-slot scratch array that loadNeighbors fills during the carry-over step at the end of
	 * updateScreen.
	 */
	private static MapSection[] neighborStates;
	/**
	 * Taken from elapsedTotal at the start of each updateScreen; every repeat timer is started
	 * from it and measured against it.
	 */
	private static int currentTime;
	/**
	 * Sprite source used only by the end-of-frame carry-over. The passes look sprites up through
	 * CupidGameScreen.instance.hostView instead.
	 */
	private SpriteManager grid;
	/**
	 * States as of the start of the frame, keyed by packPair. updatePair reads its snapshot from
	 * here and never writes to it, so every pass in a frame steps from the same starting value.
	 */
	private static IntHashtable currentStates;
	/**
	 * Pooled timestamps per pair key. Any entry removed or overwritten must be handed back to
	 * ResourceManager.intPool.
	 */
	private static IntHashtable timers;
	/**
	 * States written during the current frame. At the end of updateScreen it becomes
	 * currentStates, and the old table is cleared and reused as the next one.
	 */
	private static IntHashtable nextStates;
	/**
	 * Keys queued by removeAffected. flushPending drops them at the start of the next
	 * updateScreen.
	 */
	private static IntList pendingKeys;
	/**
	 * Keys whose repeat fired this frame. After all passes have run, each of their timers moves
	 * forward by 100 and the set is cleared.
	 */
	private static IntHashtable cooldowns;
	/**
	 * The loop cursors are static and shared by every pass, so nested loops within one pass must
	 * each use a different field. In moveGroup, sideIndex and altIndex also hold a spawned slot
	 * and a saved parentId.
	 */
	private static int index;
	private static IntList currentList;
	private static int innerIndex;
	private static IntList innerList;
	private static int altIndex;
	/**
	 * Holds currentId while moveGroup swaps a spawned sprite into it.
	 */
	private static int savedUnit;
	private static int sideIndex;
	private static IntList neighborList;

	// Packs both slots (smaller one in bits 1..15, larger one from bit 16) and the mirrored flag in bit 0.
	private static int packPair(int high, int low, boolean mirrored) {
		// The 15-bit masks keep the larger slot within bits 16..30, so a key is never negative and
		// never equals the -1 hole marker of pendingKeys. For example, high 5, low 3 and mirrored
		// true give (3 << 1) | (5 << 16) | 1 = 327687. High 3 and low 5 give the same key, so a
		// pair has one key in whichever order it is met.
		int minIdx = Math.min(high, low) & 0x7FFF;
		int maxIdx = Math.max(high, low) & 0x7FFF;
		return (minIdx << 1) | (maxIdx << 16) | (mirrored ? 1 : 0);
	}

	private static Integer updatePair(SpriteManager sprites, int high, int low,
			boolean mirrored, boolean captureCooldown) {
		// The bomb passes pass mirrored as true and every other pass passes false, so the same two
		// slots can hold two separate states at once.
		int key = packPair(high, low, mirrored);
		// a and b are used for their dirty flags and, when both are clean, for the collision test.
		MapSection a = sprites.getSprite(high);
		MapSection b = sprites.getSprite(low);

		// A non-null entry means this key was already handled earlier in this frame, either by
		// this pass from the other side or by another pass with the same mirrored flag.
		Integer nextState = (Integer) nextStates.get(key);
		if (nextState != null) {
			// A second meeting advances the state only when a sprite is dirty, and then always as
			// no collision. The step starts from the state at the start of the frame, not from the
			// value already written, so a repeat gives the same result as the first write. The
			// state written for this frame is returned.
			if (a.dirty || b.dirty) {
				nextState = (Integer) currentStates.get(key);
				if (nextState == null)
					nextState = STATE_EMPTY;
				Integer newState = nextState(nextState, false);
				if (newState != nextState) {
					nextStates.put(key, newState);
				}
				nextState = (Integer) nextStates.get(key);
			}
		} else {
			// First meeting this frame. The step starts from the start-of-frame state, and a
			// missing entry counts as EMPTY.
			Integer snapshot = (Integer) currentStates.get(key);
			if (snapshot == null)
				snapshot = STATE_EMPTY;
			if (!a.dirty && !b.dirty) {
				// The collision test runs only when both sprites are clean. A pair that touches
				// for two frames and then separates goes EMPTY to FULL, FULL to RISING, RISING to
				// BLOCKED, and BLOCKED to EMPTY.
				nextState = nextState(snapshot, a.layer.collidesWithCheck(b.layer, mirrored));
				// A pair that stays apart returns here. The stored EMPTY still marks the key as
				// met, so later calls in this frame take the first branch.
				if (snapshot == nextState && nextState == STATE_EMPTY) {
					nextStates.put(key, STATE_EMPTY);
					return STATE_EMPTY;
				}
				// Leaving held contact sends the pair's repeat timer back to the pool, so the next
				// contact starts a fresh timer. FULL going to BLOCKED needs no release, because
				// timers are created only while the state is RISING.
				if ((snapshot == STATE_RISING || snapshot == STATE_FALLING)
						&& nextState == STATE_BLOCKED) {
					ResourceManager.intPool.release((TimedValue) timers.remove(key));
				}
			} else {
				nextState = nextState(snapshot, false);
				// A dirty sprite ends held contact too; its repeat timer goes back the same way.
				if (snapshot == STATE_RISING || snapshot == STATE_FALLING)
					ResourceManager.intPool.release((TimedValue) timers.remove(key));
			}
			// Every first meeting stores a state, so each later call on this key in the same frame
			// takes the second-meeting branch.
			nextStates.put(key, nextState);
		}
		return nextState;
	}

	/**
	 * Works as a two-row table. The held states (FULL, RISING, FALLING) go to RISING with contact
	 * and to BLOCKED without. The free states (EMPTY, BLOCKED) go to FULL with contact and to
	 * EMPTY without. Any other object throws, including an Integer that is equal to a state but is
	 * not the same instance.
	 */
	private static Integer nextState(Integer state, boolean collision) {
		if (state == STATE_FULL || state == STATE_RISING
				|| state == STATE_FALLING) {
			return collision ? STATE_RISING : STATE_BLOCKED;
		}
		if (state == STATE_EMPTY || state == STATE_BLOCKED) {
			return collision ? STATE_FULL : STATE_EMPTY;
		}
		throw new RuntimeException("Unknown state");
	}

	/**
	 * out[0] gets the sprite of the larger slot and out[1] the sprite of the smaller slot. The
	 * carry-over step treats a null entry as a missing sprite and drops that pair.
	 */
	private static void loadNeighbors(int packed, MapSection[] out,
			SpriteManager sprites) {
		out[0] = sprites.getSprite(((packed >> 16) & 0x7FFF));
		out[1] = sprites.getSprite(((packed >> 1) & 0x7FFF));
	}

	// Decodes with the same shifts and 15-bit masks that packPair uses (larger slot from bit 16,
	// smaller slot in bits 1..15).
	private static int packedHigh(int packed) {
		return (packed >> 16) & 0x7FFF;
	}

	private static int packedLow(int packed) {
		return (packed >> 1) & 0x7FFF;
	}

	/**
	 * Creates every static table. Only the first construction sets instance; any later one ends in
	 * a RuntimeException.
	 */
	public ConflictResolver(CupidGameScreen host, SpriteManager grid) {
		this.grid = grid;
		this.host = host;
		currentStates = new IntHashtable(100, 75, 1000);
		timers = new IntHashtable(100, 75, 1000);
		nextStates = new IntHashtable(100, 75, 1000);
		pendingKeys = new IntList();
		cooldowns = new IntHashtable(100, 75, 1000);
		if (instance != null) {
			throw new RuntimeException("Only one instance is allowed");
		}
		instance = this;
	}

	/**
	 * Group 64 against group 36. On the first frame of a contact, each unpaused sprite in group 78
	 * gets applyDirectHit with the overlayStore value of the group-64 sprite. Held contact does
	 * nothing in this pass.
	 */
	public static final void resolveCollisions() {
		// Every pass gets its sprites from the host view, not from the grid field.
		SpriteManager sprites = CupidGameScreen.instance.hostView;
		currentList = SpriteManager.groups[64];
		// Each group's count goes up before its list is walked and down after, clamped at zero.
		// The loops leave only through continue, so every increment is matched by a decrement.
		SpriteManager.groupRefCounts[64]++;
		for (index = 0; index < currentList.size; ++index) {
			// A value of -1 marks an empty entry in the list. Slots in addedThisFrame and sprites
			// whose isPaused() returns true are skipped as well.
			if (currentList.data[index] == -1)
				continue;
			if (SpriteManager.addedThisFrame.contains(currentList.data[index]))
				continue;
			if (sprites.getSprite(currentList.data[index]).isPaused())
				continue;
			// The current slot ids are published in GameData.currentId (outer) and otherId
			// (inner). The calls further down read them from there.
			GameData.currentId = currentList.data[index];
			innerList = SpriteManager.groups[36];
			SpriteManager.groupRefCounts[36]++;
			for (innerIndex = 0; innerIndex < innerList.size; ++innerIndex) {
				if (innerList.data[innerIndex] == -1)
					continue;
				if (SpriteManager.addedThisFrame.contains(innerList.data[innerIndex]))
					continue;
				if (sprites.getSprite(innerList.data[innerIndex]).isPaused())
					continue;
				GameData.otherId = innerList.data[innerIndex];
				if (GameData.otherId == GameData.currentId) {
					continue;
				}
				// While dirty sprites are processed, a pair is skipped only if both sprites are
				// dirty. It then gets no state for this frame, unless the end-of-frame carry-over
				// keeps one.
				if (sprites.processingDirty
						&& sprites.getSprite(GameData.otherId).dirty
						&& sprites.getSprite(GameData.currentId).dirty) {
					continue;
				}
				// Only a new contact counts here. RISING, BLOCKED and EMPTY all end the work for
				// this pair in this pass.
				boolean collision = updatePair(sprites, GameData.currentId,
						GameData.otherId, false, false) == STATE_FULL;
				if (!collision) {
					continue;
				}
				neighborList = SpriteManager.groups[78];
				SpriteManager.groupRefCounts[78]++;
				// Entries in group 78 skip -1 holes and paused sprites but not sprites added this
				// frame. The hit lands on each group-78 sprite rather than on either member of the
				// pair, and it is repeated for every group-36 sprite that the outer sprite newly
				// touches.
				for (sideIndex = 0; sideIndex < neighborList.size; ++sideIndex) {
					if (neighborList.data[sideIndex] == -1)
						continue;
					if (sprites.getSprite(neighborList.data[sideIndex])
							.isPaused()) {
						continue;
					}
					GameData.scratchId = neighborList.data[sideIndex];
					Effects.applyDirectHit(
							GameData.scratchId,
							((TimedValue) GameData.overlayStore
									.get(GameData.currentId)).value);
				}
				SpriteManager.groupRefCounts[78]--;
				if (SpriteManager.groupRefCounts[78] < 0) {
					SpriteManager.groupRefCounts[78] = 0;
				}
			}
			SpriteManager.groupRefCounts[36]--;
			if (SpriteManager.groupRefCounts[36] < 0) {
				SpriteManager.groupRefCounts[36] = 0;
			}
		}
		SpriteManager.groupRefCounts[64]--;
		if (SpriteManager.groupRefCounts[64] < 0) {
			SpriteManager.groupRefCounts[64] = 0;
		}
	}

	/**
	 * Group 67 against group 36. A new contact fires once, and a held contact fires again each
	 * time its timer is at least 100 behind currentTime. rowStore of the group-36 sprite picks the
	 * effect: 0 gives direct hits on group 78, and any other value first offsets the group-67
	 * sprite and then gives pushed hits.
	 */
	public static final void resolveCollisionsSwap() {
		SpriteManager sprites = CupidGameScreen.instance.hostView;
		currentList = SpriteManager.groups[67];
		SpriteManager.groupRefCounts[67]++;
		for (index = 0; index < currentList.size; ++index) {
			if (currentList.data[index] == -1)
				continue;
			if (SpriteManager.addedThisFrame.contains(currentList.data[index]))
				continue;
			if (sprites.getSprite(currentList.data[index]).isPaused())
				continue;
			GameData.currentId = currentList.data[index];
			innerList = SpriteManager.groups[36];
			SpriteManager.groupRefCounts[36]++;
			for (innerIndex = 0; innerIndex < innerList.size; ++innerIndex) {
				if (innerList.data[innerIndex] == -1)
					continue;
				if (SpriteManager.addedThisFrame.contains(innerList.data[innerIndex]))
					continue;
				if (sprites.getSprite(innerList.data[innerIndex]).isPaused())
					continue;
				GameData.otherId = innerList.data[innerIndex];
				if (GameData.otherId == GameData.currentId) {
					continue;
				}
				if (sprites.processingDirty
						&& sprites.getSprite(GameData.otherId).dirty
						&& sprites.getSprite(GameData.currentId).dirty) {
					continue;
				}
				Integer state = updatePair(sprites, GameData.currentId,
						GameData.otherId, false, true);
				if (state == STATE_FULL) {
					// rowStore is read for otherId, the group-36 sprite, while the hit value comes
					// from overlayStore of currentId.
					if (((TimedValue) GameData.rowStore
							.get(GameData.otherId)).value == 0L) {
						neighborList = SpriteManager.groups[78];
						SpriteManager.groupRefCounts[78]++;
						for (sideIndex = 0; sideIndex < neighborList.size; ++sideIndex) {
							if (neighborList.data[sideIndex] == -1)
								continue;
							if (sprites
									.getSprite(neighborList.data[sideIndex])
									.isPaused()) {
								continue;
							}
							GameData.scratchId = neighborList.data[sideIndex];
							Effects.applyDirectHit(
									GameData.scratchId,
									((TimedValue) GameData.overlayStore
											.get(GameData.currentId)).value);
						}
						SpriteManager.groupRefCounts[78]--;
						if (SpriteManager.groupRefCounts[78] < 0) {
							SpriteManager.groupRefCounts[78] = 0;
						}
					} else {
						// The group-67 sprite is offset once for each firing, before any pushed
						// hit runs.
						GameData.sprite = sprites.getSprite(GameData.currentId);
						GameBridge.setOffset(GameData.sprite,
								(int) Trig.scaleByAngle(0L, 0L),
								-(int) Trig.scaleByCos(0L, 0L));
						neighborList = SpriteManager.groups[78];
						SpriteManager.groupRefCounts[78]++;
						// altIndex is the cursor in this branch and sideIndex in the other. Only
						// one branch runs for each firing, so the two never overlap.
						for (altIndex = 0; altIndex < neighborList.size; ++altIndex) {
							if (neighborList.data[altIndex] == -1)
								continue;
							if (sprites
									.getSprite(neighborList.data[altIndex])
									.isPaused()) {
								continue;
							}
							GameData.scratchId = neighborList.data[altIndex];
							Effects.applyPushedHit(
									GameData.scratchId,
									((TimedValue) GameData.overlayStore
											.get(GameData.currentId)).value);
						}
						SpriteManager.groupRefCounts[78]--;
						if (SpriteManager.groupRefCounts[78] < 0) {
							SpriteManager.groupRefCounts[78] = 0;
						}
					}
				}
				// FULL and RISING are tested separately, but one call yields one state, so at most
				// one of the two blocks runs.
				if (state == STATE_RISING) {
					// Built with the same slots and flag that updatePair used, so it matches the
					// key of this pair's state and the key that updatePair clears when contact
					// ends.
					int pairKey = packPair(GameData.currentId,
							GameData.otherId, false);
					// The first held frame starts the timer at currentTime. Whatever put replaces
					// goes back to the pool, as the field's rule requires.
					if (!timers.containsKey(pairKey)) {
						ResourceManager.intPool
								.release((TimedValue) timers.put(pairKey,
										ResourceManager.obtainIntItem()
												.withValue(currentTime)));
					} else if (currentTime
							- ((TimedValue) timers.get(pairKey)).value >= 100) {
						// Reached once the timer is at least 100 behind. For example, a timer of
						// 1000 fires at currentTime 1100; the key joins cooldowns, updateScreen
						// moves the timer to 1100, and the next repeat needs 1200.
						if (!cooldowns.containsKey(pairKey)) {
							cooldowns.put(pairKey, sentinel);
						}
						// The repeat makes the same choice as the first contact, but it reads
						// rowStore again at fire time, so a change in the group-36 sprite switches
						// between direct and pushed hits.
						if (((TimedValue) GameData.rowStore
								.get(GameData.otherId)).value == 0L) {
							neighborList = SpriteManager.groups[78];
							SpriteManager.groupRefCounts[78]++;
							for (sideIndex = 0; sideIndex < neighborList.size; ++sideIndex) {
								if (neighborList.data[sideIndex] == -1)
									continue;
								if (sprites.getSprite(
										neighborList.data[sideIndex])
										.isPaused()) {
									continue;
								}
								GameData.scratchId = neighborList.data[sideIndex];
								Effects.applyDirectHit(
										GameData.scratchId,
										((TimedValue) GameData.overlayStore
												.get(GameData.currentId)).value);
							}
							SpriteManager.groupRefCounts[78]--;
							if (SpriteManager.groupRefCounts[78] < 0) {
								SpriteManager.groupRefCounts[78] = 0;
							}
						} else {
							GameData.sprite = sprites
									.getSprite(GameData.currentId);
							GameBridge.setOffset(GameData.sprite,
									(int) Trig.scaleByAngle(0L, 0L),
									-(int) Trig.scaleByCos(0L, 0L));
							neighborList = SpriteManager.groups[78];
							SpriteManager.groupRefCounts[78]++;
							for (altIndex = 0; altIndex < neighborList.size; ++altIndex) {
								if (neighborList.data[altIndex] == -1)
									continue;
								if (sprites.getSprite(
										neighborList.data[altIndex])
										.isPaused()) {
									continue;
								}
								GameData.scratchId = neighborList.data[altIndex];
								Effects.applyPushedHit(
										GameData.scratchId,
										((TimedValue) GameData.overlayStore
												.get(GameData.currentId)).value);
							}
							SpriteManager.groupRefCounts[78]--;
							if (SpriteManager.groupRefCounts[78] < 0) {
								SpriteManager.groupRefCounts[78] = 0;
							}
						}
					}
				}
			}
			SpriteManager.groupRefCounts[36]--;
			if (SpriteManager.groupRefCounts[36] < 0) {
				SpriteManager.groupRefCounts[36] = 0;
			}
		}
		SpriteManager.groupRefCounts[67]--;
		if (SpriteManager.groupRefCounts[67] < 0) {
			SpriteManager.groupRefCounts[67] = 0;
		}
	}

	/**
	 * Same shape as resolveCollisionsSwap but for group 69 against group 36. The targets are group
	 * 80 and the effects are applyWideDirectHit and applyWidePushedHit.
	 */
	public static final void resolveCollisionsWide() {
		SpriteManager sprites = CupidGameScreen.instance.hostView;
		currentList = SpriteManager.groups[69];
		SpriteManager.groupRefCounts[69]++;
		for (index = 0; index < currentList.size; ++index) {
			if (currentList.data[index] == -1)
				continue;
			if (SpriteManager.addedThisFrame.contains(currentList.data[index]))
				continue;
			if (sprites.getSprite(currentList.data[index]).isPaused())
				continue;
			GameData.currentId = currentList.data[index];
			innerList = SpriteManager.groups[36];
			SpriteManager.groupRefCounts[36]++;
			for (innerIndex = 0; innerIndex < innerList.size; ++innerIndex) {
				if (innerList.data[innerIndex] == -1)
					continue;
				if (SpriteManager.addedThisFrame.contains(innerList.data[innerIndex]))
					continue;
				if (sprites.getSprite(innerList.data[innerIndex]).isPaused())
					continue;
				GameData.otherId = innerList.data[innerIndex];
				if (GameData.otherId == GameData.currentId) {
					continue;
				}
				if (sprites.processingDirty
						&& sprites.getSprite(GameData.otherId).dirty
						&& sprites.getSprite(GameData.currentId).dirty) {
					continue;
				}
				Integer state = updatePair(sprites, GameData.currentId,
						GameData.otherId, false, true);
				if (state == STATE_FULL) {
					if (((TimedValue) GameData.rowStore
							.get(GameData.otherId)).value == 0L) {
						neighborList = SpriteManager.groups[80];
						SpriteManager.groupRefCounts[80]++;
						for (sideIndex = 0; sideIndex < neighborList.size; ++sideIndex) {
							if (neighborList.data[sideIndex] == -1)
								continue;
							if (sprites
									.getSprite(neighborList.data[sideIndex])
									.isPaused()) {
								continue;
							}
							GameData.scratchId = neighborList.data[sideIndex];
							Effects.applyWideDirectHit(
									GameData.scratchId,
									((TimedValue) GameData.overlayStore
											.get(GameData.currentId)).value);
						}
						SpriteManager.groupRefCounts[80]--;
						if (SpriteManager.groupRefCounts[80] < 0) {
							SpriteManager.groupRefCounts[80] = 0;
						}
					} else {
						GameData.sprite = sprites.getSprite(GameData.currentId);
						GameBridge.setOffset(GameData.sprite,
								(int) Trig.scaleByAngle(0L, 0L),
								-(int) Trig.scaleByCos(0L, 0L));
						neighborList = SpriteManager.groups[80];
						SpriteManager.groupRefCounts[80]++;
						for (altIndex = 0; altIndex < neighborList.size; ++altIndex) {
							if (neighborList.data[altIndex] == -1)
								continue;
							if (sprites
									.getSprite(neighborList.data[altIndex])
									.isPaused()) {
								continue;
							}
							GameData.scratchId = neighborList.data[altIndex];
							Effects.applyWidePushedHit(
									GameData.scratchId,
									((TimedValue) GameData.overlayStore
											.get(GameData.currentId)).value);
						}
						SpriteManager.groupRefCounts[80]--;
						if (SpriteManager.groupRefCounts[80] < 0) {
							SpriteManager.groupRefCounts[80] = 0;
						}
					}
				}
				// Uses unmirrored keys like resolveCollisionsSwap and moveGroup, so the same two
				// slots share one timer and one cooldown entry across those passes.
				if (state == STATE_RISING) {
					int pairKey = packPair(GameData.currentId,
							GameData.otherId, false);
					if (!timers.containsKey(pairKey)) {
						ResourceManager.intPool
								.release((TimedValue) timers.put(pairKey,
										ResourceManager.obtainIntItem()
												.withValue(currentTime)));
					} else if (currentTime
							- ((TimedValue) timers.get(pairKey)).value >= 100) {
						if (!cooldowns.containsKey(pairKey)) {
							cooldowns.put(pairKey, sentinel);
						}
						if (((TimedValue) GameData.rowStore
								.get(GameData.otherId)).value == 0L) {
							neighborList = SpriteManager.groups[80];
							SpriteManager.groupRefCounts[80]++;
							for (sideIndex = 0; sideIndex < neighborList.size; ++sideIndex) {
								if (neighborList.data[sideIndex] == -1)
									continue;
								if (sprites.getSprite(
										neighborList.data[sideIndex])
										.isPaused()) {
									continue;
								}
								GameData.scratchId = neighborList.data[sideIndex];
								Effects.applyWideDirectHit(
										GameData.scratchId,
										((TimedValue) GameData.overlayStore
												.get(GameData.currentId)).value);
							}
							SpriteManager.groupRefCounts[80]--;
							if (SpriteManager.groupRefCounts[80] < 0) {
								SpriteManager.groupRefCounts[80] = 0;
							}
						} else {
							GameData.sprite = sprites
									.getSprite(GameData.currentId);
							GameBridge.setOffset(GameData.sprite,
									(int) Trig.scaleByAngle(0L, 0L),
									-(int) Trig.scaleByCos(0L, 0L));
							neighborList = SpriteManager.groups[80];
							SpriteManager.groupRefCounts[80]++;
							for (altIndex = 0; altIndex < neighborList.size; ++altIndex) {
								if (neighborList.data[altIndex] == -1)
									continue;
								if (sprites.getSprite(
										neighborList.data[altIndex])
										.isPaused()) {
									continue;
								}
								GameData.scratchId = neighborList.data[altIndex];
								Effects.applyWidePushedHit(
										GameData.scratchId,
										((TimedValue) GameData.overlayStore
												.get(GameData.currentId)).value);
							}
							SpriteManager.groupRefCounts[80]--;
							if (SpriteManager.groupRefCounts[80] < 0) {
								SpriteManager.groupRefCounts[80] = 0;
							}
						}
					}
				}
			}
			SpriteManager.groupRefCounts[36]--;
			if (SpriteManager.groupRefCounts[36] < 0) {
				SpriteManager.groupRefCounts[36] = 0;
			}
		}
		SpriteManager.groupRefCounts[69]--;
		if (SpriteManager.groupRefCounts[69] < 0) {
			SpriteManager.groupRefCounts[69] = 0;
		}
	}

	/**
	 * On the first frame of contact between group 77 (arrows) and group 69, triggerContact runs
	 * on the group-77 sprite with the overlayStore value of the other sprite. The other
	 * arrowsAgainst passes differ only in the inner group. They have no repeat while contact is
	 * held.
	 */
	public static final void arrowsAgainst69() {
		SpriteManager sprites = CupidGameScreen.instance.hostView;
		currentList = SpriteManager.groups[77];
		SpriteManager.groupRefCounts[77]++;
		for (index = 0; index < currentList.size; ++index) {
			if (currentList.data[index] == -1)
				continue;
			if (SpriteManager.addedThisFrame.contains(currentList.data[index]))
				continue;
			if (sprites.getSprite(currentList.data[index]).isPaused())
				continue;
			GameData.currentId = currentList.data[index];
			innerList = SpriteManager.groups[69];
			SpriteManager.groupRefCounts[69]++;
			for (innerIndex = 0; innerIndex < innerList.size; ++innerIndex) {
				if (innerList.data[innerIndex] == -1)
					continue;
				if (SpriteManager.addedThisFrame.contains(innerList.data[innerIndex]))
					continue;
				if (sprites.getSprite(innerList.data[innerIndex]).isPaused())
					continue;
				GameData.otherId = innerList.data[innerIndex];
				if (GameData.otherId == GameData.currentId) {
					continue;
				}
				if (sprites.processingDirty
						&& sprites.getSprite(GameData.otherId).dirty
						&& sprites.getSprite(GameData.currentId).dirty) {
					continue;
				}
				// The arrow is the outer sprite, so triggerContact gets the arrow's slot and the
				// inner sprite's overlayStore value. Held contact never fires again.
				boolean collision = updatePair(sprites, GameData.currentId,
						GameData.otherId, false, false) == STATE_FULL;
				if (collision) {
					Effects.triggerContact(
							GameData.currentId,
							((TimedValue) GameData.overlayStore
									.get(GameData.otherId)).value);
				}
			}
			SpriteManager.groupRefCounts[69]--;
			if (SpriteManager.groupRefCounts[69] < 0) {
				SpriteManager.groupRefCounts[69] = 0;
			}
		}
		SpriteManager.groupRefCounts[77]--;
		if (SpriteManager.groupRefCounts[77] < 0) {
			SpriteManager.groupRefCounts[77] = 0;
		}
	}

	/**
	 * Group 77 against group 68, with first-contact triggerContact only.
	 */
	public static final void arrowsAgainst68() {
		SpriteManager sprites = CupidGameScreen.instance.hostView;
		currentList = SpriteManager.groups[77];
		SpriteManager.groupRefCounts[77]++;
		for (index = 0; index < currentList.size; ++index) {
			if (currentList.data[index] == -1)
				continue;
			if (SpriteManager.addedThisFrame.contains(currentList.data[index]))
				continue;
			if (sprites.getSprite(currentList.data[index]).isPaused())
				continue;
			GameData.currentId = currentList.data[index];
			innerList = SpriteManager.groups[68];
			SpriteManager.groupRefCounts[68]++;
			for (innerIndex = 0; innerIndex < innerList.size; ++innerIndex) {
				if (innerList.data[innerIndex] == -1)
					continue;
				if (SpriteManager.addedThisFrame.contains(innerList.data[innerIndex]))
					continue;
				if (sprites.getSprite(innerList.data[innerIndex]).isPaused())
					continue;
				GameData.otherId = innerList.data[innerIndex];
				if (GameData.otherId == GameData.currentId) {
					continue;
				}
				if (sprites.processingDirty
						&& sprites.getSprite(GameData.otherId).dirty
						&& sprites.getSprite(GameData.currentId).dirty) {
					continue;
				}
				boolean collision = updatePair(sprites, GameData.currentId,
						GameData.otherId, false, false) == STATE_FULL;
				if (collision) {
					Effects.triggerContact(
							GameData.currentId,
							((TimedValue) GameData.overlayStore
									.get(GameData.otherId)).value);
				}
			}
			SpriteManager.groupRefCounts[68]--;
			if (SpriteManager.groupRefCounts[68] < 0) {
				SpriteManager.groupRefCounts[68] = 0;
			}
		}
		SpriteManager.groupRefCounts[77]--;
		if (SpriteManager.groupRefCounts[77] < 0) {
			SpriteManager.groupRefCounts[77] = 0;
		}
	}

	/**
	 * Group 77 against group 64, with first-contact triggerContact only. It shares pair keys with
	 * resolveCollisions for any slot found in both inner groups.
	 */
	public static final void arrowsAgainst64() {
		SpriteManager sprites = CupidGameScreen.instance.hostView;
		currentList = SpriteManager.groups[77];
		SpriteManager.groupRefCounts[77]++;
		for (index = 0; index < currentList.size; ++index) {
			if (currentList.data[index] == -1)
				continue;
			if (SpriteManager.addedThisFrame.contains(currentList.data[index]))
				continue;
			if (sprites.getSprite(currentList.data[index]).isPaused())
				continue;
			GameData.currentId = currentList.data[index];
			innerList = SpriteManager.groups[64];
			SpriteManager.groupRefCounts[64]++;
			for (innerIndex = 0; innerIndex < innerList.size; ++innerIndex) {
				if (innerList.data[innerIndex] == -1)
					continue;
				if (SpriteManager.addedThisFrame.contains(innerList.data[innerIndex]))
					continue;
				if (sprites.getSprite(innerList.data[innerIndex]).isPaused())
					continue;
				GameData.otherId = innerList.data[innerIndex];
				if (GameData.otherId == GameData.currentId) {
					continue;
				}
				if (sprites.processingDirty
						&& sprites.getSprite(GameData.otherId).dirty
						&& sprites.getSprite(GameData.currentId).dirty) {
					continue;
				}
				boolean collision = updatePair(sprites, GameData.currentId,
						GameData.otherId, false, false) == STATE_FULL;
				if (collision) {
					Effects.triggerContact(
							GameData.currentId,
							((TimedValue) GameData.overlayStore
									.get(GameData.otherId)).value);
				}
			}
			SpriteManager.groupRefCounts[64]--;
			if (SpriteManager.groupRefCounts[64] < 0) {
				SpriteManager.groupRefCounts[64] = 0;
			}
		}
		SpriteManager.groupRefCounts[77]--;
		if (SpriteManager.groupRefCounts[77] < 0) {
			SpriteManager.groupRefCounts[77] = 0;
		}
	}

	/**
	 * Group 77 against group 71, with first-contact triggerContact only.
	 */
	public static final void arrowsAgainst71() {
		SpriteManager sprites = CupidGameScreen.instance.hostView;
		currentList = SpriteManager.groups[77];
		SpriteManager.groupRefCounts[77]++;
		for (index = 0; index < currentList.size; ++index) {
			if (currentList.data[index] == -1)
				continue;
			if (SpriteManager.addedThisFrame.contains(currentList.data[index]))
				continue;
			if (sprites.getSprite(currentList.data[index]).isPaused())
				continue;
			GameData.currentId = currentList.data[index];
			innerList = SpriteManager.groups[71];
			SpriteManager.groupRefCounts[71]++;
			for (innerIndex = 0; innerIndex < innerList.size; ++innerIndex) {
				if (innerList.data[innerIndex] == -1)
					continue;
				if (SpriteManager.addedThisFrame.contains(innerList.data[innerIndex]))
					continue;
				if (sprites.getSprite(innerList.data[innerIndex]).isPaused())
					continue;
				GameData.otherId = innerList.data[innerIndex];
				if (GameData.otherId == GameData.currentId) {
					continue;
				}
				if (sprites.processingDirty
						&& sprites.getSprite(GameData.otherId).dirty
						&& sprites.getSprite(GameData.currentId).dirty) {
					continue;
				}
				boolean collision = updatePair(sprites, GameData.currentId,
						GameData.otherId, false, false) == STATE_FULL;
				if (collision) {
					Effects.triggerContact(
							GameData.currentId,
							((TimedValue) GameData.overlayStore
									.get(GameData.otherId)).value);
				}
			}
			SpriteManager.groupRefCounts[71]--;
			if (SpriteManager.groupRefCounts[71] < 0) {
				SpriteManager.groupRefCounts[71] = 0;
			}
		}
		SpriteManager.groupRefCounts[77]--;
		if (SpriteManager.groupRefCounts[77] < 0) {
			SpriteManager.groupRefCounts[77] = 0;
		}
	}

	/**
	 * Group 77 against group 70, with first-contact triggerContact only.
	 */
	public static final void arrowsAgainst70() {
		SpriteManager sprites = CupidGameScreen.instance.hostView;
		currentList = SpriteManager.groups[77];
		SpriteManager.groupRefCounts[77]++;
		for (index = 0; index < currentList.size; ++index) {
			if (currentList.data[index] == -1)
				continue;
			if (SpriteManager.addedThisFrame.contains(currentList.data[index]))
				continue;
			if (sprites.getSprite(currentList.data[index]).isPaused())
				continue;
			GameData.currentId = currentList.data[index];
			innerList = SpriteManager.groups[70];
			SpriteManager.groupRefCounts[70]++;
			for (innerIndex = 0; innerIndex < innerList.size; ++innerIndex) {
				if (innerList.data[innerIndex] == -1)
					continue;
				if (SpriteManager.addedThisFrame.contains(innerList.data[innerIndex]))
					continue;
				if (sprites.getSprite(innerList.data[innerIndex]).isPaused())
					continue;
				GameData.otherId = innerList.data[innerIndex];
				if (GameData.otherId == GameData.currentId) {
					continue;
				}
				if (sprites.processingDirty
						&& sprites.getSprite(GameData.otherId).dirty
						&& sprites.getSprite(GameData.currentId).dirty) {
					continue;
				}
				boolean collision = updatePair(sprites, GameData.currentId,
						GameData.otherId, false, false) == STATE_FULL;
				if (collision) {
					Effects.triggerContact(
							GameData.currentId,
							((TimedValue) GameData.overlayStore
									.get(GameData.otherId)).value);
				}
			}
			SpriteManager.groupRefCounts[70]--;
			if (SpriteManager.groupRefCounts[70] < 0) {
				SpriteManager.groupRefCounts[70] = 0;
			}
		}
		SpriteManager.groupRefCounts[77]--;
		if (SpriteManager.groupRefCounts[77] < 0) {
			SpriteManager.groupRefCounts[77] = 0;
		}
	}

	/**
	 * Group 77 against group 67, with first-contact triggerContact only.
	 */
	public static final void arrowsAgainst67() {
		SpriteManager sprites = CupidGameScreen.instance.hostView;
		currentList = SpriteManager.groups[77];
		SpriteManager.groupRefCounts[77]++;
		for (index = 0; index < currentList.size; ++index) {
			if (currentList.data[index] == -1)
				continue;
			if (SpriteManager.addedThisFrame.contains(currentList.data[index]))
				continue;
			if (sprites.getSprite(currentList.data[index]).isPaused())
				continue;
			GameData.currentId = currentList.data[index];
			innerList = SpriteManager.groups[67];
			SpriteManager.groupRefCounts[67]++;
			for (innerIndex = 0; innerIndex < innerList.size; ++innerIndex) {
				if (innerList.data[innerIndex] == -1)
					continue;
				if (SpriteManager.addedThisFrame.contains(innerList.data[innerIndex]))
					continue;
				if (sprites.getSprite(innerList.data[innerIndex]).isPaused())
					continue;
				GameData.otherId = innerList.data[innerIndex];
				if (GameData.otherId == GameData.currentId) {
					continue;
				}
				if (sprites.processingDirty
						&& sprites.getSprite(GameData.otherId).dirty
						&& sprites.getSprite(GameData.currentId).dirty) {
					continue;
				}
				boolean collision = updatePair(sprites, GameData.currentId,
						GameData.otherId, false, false) == STATE_FULL;
				if (collision) {
					Effects.triggerContact(
							GameData.currentId,
							((TimedValue) GameData.overlayStore
									.get(GameData.otherId)).value);
				}
			}
			SpriteManager.groupRefCounts[67]--;
			if (SpriteManager.groupRefCounts[67] < 0) {
				SpriteManager.groupRefCounts[67] = 0;
			}
		}
		SpriteManager.groupRefCounts[77]--;
		if (SpriteManager.groupRefCounts[77] < 0) {
			SpriteManager.groupRefCounts[77] = 0;
		}
	}

	/**
	 * Group 77 against group 65, with first-contact triggerContact only.
	 */
	public static final void arrowsAgainst65() {
		SpriteManager sprites = CupidGameScreen.instance.hostView;
		currentList = SpriteManager.groups[77];
		SpriteManager.groupRefCounts[77]++;
		for (index = 0; index < currentList.size; ++index) {
			if (currentList.data[index] == -1)
				continue;
			if (SpriteManager.addedThisFrame.contains(currentList.data[index]))
				continue;
			if (sprites.getSprite(currentList.data[index]).isPaused())
				continue;
			GameData.currentId = currentList.data[index];
			innerList = SpriteManager.groups[65];
			SpriteManager.groupRefCounts[65]++;
			for (innerIndex = 0; innerIndex < innerList.size; ++innerIndex) {
				if (innerList.data[innerIndex] == -1)
					continue;
				if (SpriteManager.addedThisFrame.contains(innerList.data[innerIndex]))
					continue;
				if (sprites.getSprite(innerList.data[innerIndex]).isPaused())
					continue;
				GameData.otherId = innerList.data[innerIndex];
				if (GameData.otherId == GameData.currentId) {
					continue;
				}
				if (sprites.processingDirty
						&& sprites.getSprite(GameData.otherId).dirty
						&& sprites.getSprite(GameData.currentId).dirty) {
					continue;
				}
				boolean collision = updatePair(sprites, GameData.currentId,
						GameData.otherId, false, false) == STATE_FULL;
				if (collision) {
					Effects.triggerContact(
							GameData.currentId,
							((TimedValue) GameData.overlayStore
									.get(GameData.otherId)).value);
				}
			}
			SpriteManager.groupRefCounts[65]--;
			if (SpriteManager.groupRefCounts[65] < 0) {
				SpriteManager.groupRefCounts[65] = 0;
			}
		}
		SpriteManager.groupRefCounts[77]--;
		if (SpriteManager.groupRefCounts[77] < 0) {
			SpriteManager.groupRefCounts[77] = 0;
		}
	}

	/**
	 * The bombsAgainst passes pair group 85 (bombs) with the inner groups of the arrowsAgainst
	 * passes, in the same order.
	 */
	public static final void bombsAgainst69() {
		bombsAgainst(69);
	}

	public static final void bombsAgainst68() {
		bombsAgainst(68);
	}

	public static final void bombsAgainst64() {
		bombsAgainst(64);
	}

	public static final void bombsAgainst71() {
		bombsAgainst(71);
	}

	public static final void bombsAgainst70() {
		bombsAgainst(70);
	}

	public static final void bombsAgainst67() {
		bombsAgainst(67);
	}

	public static final void bombsAgainst65() {
		bombsAgainst(65);
	}

	// Shared body of the bombsAgainst passes: group 85 against the given inner group.
	private static void bombsAgainst(int innerGroup) {
		SpriteManager sprites = CupidGameScreen.instance.hostView;
		currentList = SpriteManager.groups[85];
		SpriteManager.groupRefCounts[85]++;
		for (index = 0; index < currentList.size; ++index) {
			if (currentList.data[index] == -1)
				continue;
			if (SpriteManager.addedThisFrame.contains(currentList.data[index]))
				continue;
			if (sprites.getSprite(currentList.data[index]).isPaused())
				continue;
			GameData.currentId = currentList.data[index];
			innerList = SpriteManager.groups[innerGroup];
			SpriteManager.groupRefCounts[innerGroup]++;
			for (innerIndex = 0; innerIndex < innerList.size; ++innerIndex) {
				if (innerList.data[innerIndex] == -1)
					continue;
				if (SpriteManager.addedThisFrame.contains(innerList.data[innerIndex]))
					continue;
				if (sprites.getSprite(innerList.data[innerIndex]).isPaused())
					continue;
				GameData.otherId = innerList.data[innerIndex];
				if (GameData.otherId == GameData.currentId) {
					continue;
				}
				if (sprites.processingDirty
						&& sprites.getSprite(GameData.otherId).dirty
						&& sprites.getSprite(GameData.currentId).dirty) {
					continue;
				}
				// mirrored is true, so these pairs keep states separate from the unmirrored
				// passes, and the flag is also passed on to collidesWithCheck.
				Integer state = updatePair(sprites, GameData.currentId,
						GameData.otherId, true, true);
				// Both the first contact and each repeat need the bomb's overlayStore value to
				// equal 2880. Otherwise the pair still steps its state and timer, but nothing
				// fires.
				if (state == STATE_FULL
						&& ((TimedValue) GameData.overlayStore
								.get(GameData.currentId)).value == 2880L) {
					Effects.triggerArmedContact(
							GameData.currentId,
							((TimedValue) GameData.overlayStore
									.get(GameData.otherId)).value);
				}
				if (state == STATE_RISING) {
					int pairKey = packPair(GameData.currentId,
							GameData.otherId, true);
					// The timer key also sets the mirrored bit, so it matches the state key that
					// updatePair used and the timer that it clears.
					if (!timers.containsKey(pairKey)) {
						ResourceManager.intPool
								.release((TimedValue) timers.put(pairKey,
										ResourceManager.obtainIntItem()
												.withValue(currentTime)));
					} else if (currentTime
							- ((TimedValue) timers.get(pairKey)).value >= 100) {
						if (!cooldowns.containsKey(pairKey)) {
							cooldowns.put(pairKey, sentinel);
						}
						if (((TimedValue) GameData.overlayStore
								.get(GameData.currentId)).value == 2880L) {
							Effects.triggerArmedContact(
									GameData.currentId,
									((TimedValue) GameData.overlayStore
											.get(GameData.otherId)).value);
						}
					}
				}
			}
			SpriteManager.groupRefCounts[innerGroup]--;
			if (SpriteManager.groupRefCounts[innerGroup] < 0) {
				SpriteManager.groupRefCounts[innerGroup] = 0;
			}
		}
		SpriteManager.groupRefCounts[85]--;
		if (SpriteManager.groupRefCounts[85] < 0) {
			SpriteManager.groupRefCounts[85] = 0;
		}
	}

	/**
	 * Group 85 against group 61 (shields), with the same mirrored keys and 100-unit repeat as the
	 * bombsAgainst passes.
	 * The effect is consumePickup.
	 */
	public static final void bombsAgainstShields() {
		SpriteManager sprites = CupidGameScreen.instance.hostView;
		currentList = SpriteManager.groups[85];
		SpriteManager.groupRefCounts[85]++;
		for (index = 0; index < currentList.size; ++index) {
			if (currentList.data[index] == -1)
				continue;
			if (SpriteManager.addedThisFrame.contains(currentList.data[index]))
				continue;
			if (sprites.getSprite(currentList.data[index]).isPaused())
				continue;
			GameData.currentId = currentList.data[index];
			innerList = SpriteManager.groups[61];
			SpriteManager.groupRefCounts[61]++;
			for (innerIndex = 0; innerIndex < innerList.size; ++innerIndex) {
				if (innerList.data[innerIndex] == -1)
					continue;
				if (SpriteManager.addedThisFrame.contains(innerList.data[innerIndex]))
					continue;
				if (sprites.getSprite(innerList.data[innerIndex]).isPaused())
					continue;
				GameData.otherId = innerList.data[innerIndex];
				if (GameData.otherId == GameData.currentId) {
					continue;
				}
				if (sprites.processingDirty
						&& sprites.getSprite(GameData.otherId).dirty
						&& sprites.getSprite(GameData.currentId).dirty) {
					continue;
				}
				Integer state = updatePair(sprites, GameData.currentId,
						GameData.otherId, true, true);
				// The same 2880 test on the bomb gates consumePickup here, both on first contact
				// and on each repeat.
				if (state == STATE_FULL
						&& ((TimedValue) GameData.overlayStore
								.get(GameData.currentId)).value == 2880L) {
					consumePickup();
				}
				if (state == STATE_RISING) {
					int pairKey = packPair(GameData.currentId,
							GameData.otherId, true);
					if (!timers.containsKey(pairKey)) {
						ResourceManager.intPool
								.release((TimedValue) timers.put(pairKey,
										ResourceManager.obtainIntItem()
												.withValue(currentTime)));
					} else if (currentTime
							- ((TimedValue) timers.get(pairKey)).value >= 100) {
						if (!cooldowns.containsKey(pairKey)) {
							cooldowns.put(pairKey, sentinel);
						}
						if (((TimedValue) GameData.overlayStore
								.get(GameData.currentId)).value == 2880L) {
							consumePickup();
						}
					}
				}
			}
			SpriteManager.groupRefCounts[61]--;
			if (SpriteManager.groupRefCounts[61] < 0) {
				SpriteManager.groupRefCounts[61] = 0;
			}
		}
		SpriteManager.groupRefCounts[85]--;
		if (SpriteManager.groupRefCounts[85] < 0) {
			SpriteManager.groupRefCounts[85] = 0;
		}
	}

	/**
	 * Reads currentId (a group-85 sprite) and otherId (a group-61 sprite) as set by
	 * bombsAgainstShields. Every branch except markArmed writes 2880 into sceneStore for currentId and
	 * gives the value it replaced back to the pool.
	 */
	private static void consumePickup() {
		// overlayStore of otherId and resultStore of currentId pick one of four effects. 2880 and
		// not 2880 calls markArmed on currentId; 2880 and 2880 calls consumeArmed; not 2880 and
		// 2880 calls consumeReady; neither calls consumeIdle. The last three act on otherId.
		if (((TimedValue) GameData.overlayStore
				.get(GameData.otherId)).value == 2880L) {
			if (((TimedValue) GameData.resultStore
					.get(GameData.currentId)).value != 2880L) {
				Effects.markArmed(GameData.currentId);
			} else {
				Effects.consumeArmed(GameData.otherId);
				// The sceneStore write comes after the effect call, so the effect runs before
				// currentId's sceneStore value changes.
				ResourceManager.intPool
						.release((TimedValue) GameData.sceneStore
								.put(GameData.currentId,
										ResourceManager.obtainIntItem()
												.withValue(2880)));
			}
		} else if (((TimedValue) GameData.resultStore
				.get(GameData.currentId)).value == 2880L) {
			Effects.consumeReady(GameData.otherId);
			ResourceManager.intPool
					.release((TimedValue) GameData.sceneStore
							.put(GameData.currentId,
									ResourceManager.obtainIntItem()
											.withValue(2880)));
		} else {
			Effects.consumeIdle(GameData.otherId);
			ResourceManager.intPool
					.release((TimedValue) GameData.sceneStore
							.put(GameData.currentId,
									ResourceManager.obtainIntItem()
											.withValue(2880)));
		}
	}

	/**
	 * Group 129 against group 36, on first contact and on each 100-unit repeat. When rowStore of
	 * the group-36 sprite is 0, the group-129 sprite is replaced: spawnSprite makes a new one,
	 * which is set on the old sprite's bottom edge and given its timer, scene, result and overlay
	 * values, and the old sprite is queued for removal. Otherwise the group-129 sprite is only
	 * offset.
	 */
	public static final void moveGroup() {
		SpriteManager sprites = CupidGameScreen.instance.hostView;
		currentList = SpriteManager.groups[129];
		SpriteManager.groupRefCounts[129]++;
		for (index = 0; index < currentList.size; ++index) {
			if (currentList.data[index] == -1)
				continue;
			if (SpriteManager.addedThisFrame.contains(currentList.data[index]))
				continue;
			if (sprites.getSprite(currentList.data[index]).isPaused())
				continue;
			GameData.currentId = currentList.data[index];
			innerList = SpriteManager.groups[36];
			SpriteManager.groupRefCounts[36]++;
			for (innerIndex = 0; innerIndex < innerList.size; ++innerIndex) {
				if (innerList.data[innerIndex] == -1)
					continue;
				if (SpriteManager.addedThisFrame.contains(innerList.data[innerIndex]))
					continue;
				if (sprites.getSprite(innerList.data[innerIndex]).isPaused())
					continue;
				GameData.otherId = innerList.data[innerIndex];
				if (GameData.otherId == GameData.currentId) {
					continue;
				}
				if (sprites.processingDirty
						&& sprites.getSprite(GameData.otherId).dirty
						&& sprites.getSprite(GameData.currentId).dirty) {
					continue;
				}
				Integer state = updatePair(sprites, GameData.currentId,
						GameData.otherId, false, true);
				if (state == STATE_FULL) {
					if (((TimedValue) GameData.rowStore
							.get(GameData.otherId)).value == 0L) {
						// No group-78 loop runs in this pass, so sideIndex is free to hold the new
						// slot.
						sideIndex = SceneController.spawnSprite(128,
								SessionTimes.getViewX(sprites),
								SessionTimes.getViewY(sprites),
								Integer.MAX_VALUE, false, 6, true);
						// spawnSprite and runSpriteActions work on the GameData slot globals. currentId and
						// parentId are saved first, then the new sprite is put in currentId and the source in parentId.
						// Both are restored afterwards so the loop continues with its own values.
						savedUnit = GameData.currentId;
						altIndex = GameData.parentId;
						GameData.parentId = GameData.currentId;
						GameData.currentId = sideIndex;
						SceneController.runSpriteActions(sideIndex);
						GameData.sprite = sprites.getSprite(GameData.currentId);
						// Y lines up the bottoms: parent Y plus parent height minus the new
						// sprite's height. For example, a parent at Y 200 with height 32 and a new
						// sprite of height 16 gives Y 216. The sum is done in long before the
						// cast.
						GameBridge.setPosition(
								GameData.sprite,
								SessionTimes.getSpriteX(sprites,
										GameData.parentId),
								(int) ((long) SessionTimes.getSpriteY(sprites,
										GameData.parentId)
										+ SessionTimes.getSpriteHeight(sprites,
												GameData.parentId) - SessionTimes
										.getSpriteHeight(sprites,
												GameData.currentId)));
						// At this point parentId is the sprite being replaced, so all four values
						// come from it.
						Effects.copyState(
								GameData.currentId,
								((TimedValue) GameData.timerStore
										.get(GameData.parentId)).value,
								((TimedValue) GameData.sceneStore
										.get(GameData.parentId)).value,
								((TimedValue) GameData.resultStore
										.get(GameData.parentId)).value,
								((TimedValue) GameData.overlayStore
										.get(GameData.parentId)).value);
						// The restore must come before queueRemoval and before the next inner
						// iteration, because both use currentId.
						GameData.currentId = savedUnit;
						GameData.parentId = altIndex;
						// The inner loop goes on with the same currentId after queueRemoval, so
						// later group-36 sprites are still tested against the queued sprite.
						GameBridge.queueRemoval(sprites, GameData.currentId, true);
					} else {
						GameData.sprite = sprites.getSprite(GameData.currentId);
						GameBridge.setOffset(GameData.sprite,
								(int) Trig.scaleByAngle(0L, 518400L),
								-(int) Trig.scaleByCos(0L, 518400L));
					}
				}
				// Uses the same timer and cooldown steps as resolveCollisionsSwap, with unmirrored
				// keys.
				if (state == STATE_RISING) {
					int pairKey = packPair(GameData.currentId,
							GameData.otherId, false);
					if (!timers.containsKey(pairKey)) {
						ResourceManager.intPool
								.release((TimedValue) timers.put(pairKey,
										ResourceManager.obtainIntItem()
												.withValue(currentTime)));
					} else if (currentTime
							- ((TimedValue) timers.get(pairKey)).value >= 100) {
						if (!cooldowns.containsKey(pairKey)) {
							cooldowns.put(pairKey, sentinel);
						}
						if (((TimedValue) GameData.rowStore
								.get(GameData.otherId)).value == 0L) {
							altIndex = SceneController.spawnSprite(128,
									SessionTimes.getViewX(sprites),
									SessionTimes.getViewY(sprites),
									Integer.MAX_VALUE, false, 6, true);
							// Here altIndex holds the spawned slot and sideIndex holds the saved
							// parentId, the reverse of the FULL branch. Neither field is looping at this
							// depth, so reusing them is harmless.
							savedUnit = GameData.currentId;
							sideIndex = GameData.parentId;
							GameData.parentId = GameData.currentId;
							GameData.currentId = altIndex;
							SceneController.runSpriteActions(altIndex);
							GameData.sprite = sprites
									.getSprite(GameData.currentId);
							GameBridge.setPosition(
									GameData.sprite,
									SessionTimes.getSpriteX(sprites,
											GameData.parentId),
									(int) ((long) SessionTimes.getSpriteY(sprites,
											GameData.parentId)
											+ SessionTimes.getSpriteHeight(sprites,
													GameData.parentId) - SessionTimes
											.getSpriteHeight(sprites,
													GameData.currentId)));
							Effects.copyState(
									GameData.currentId,
									((TimedValue) GameData.timerStore
											.get(GameData.parentId)).value,
									((TimedValue) GameData.sceneStore
											.get(GameData.parentId)).value,
									((TimedValue) GameData.resultStore
											.get(GameData.parentId)).value,
									((TimedValue) GameData.overlayStore
											.get(GameData.parentId)).value);
							GameData.currentId = savedUnit;
							GameData.parentId = sideIndex;
							GameBridge.queueRemoval(sprites,
									GameData.currentId, true);
						} else {
							GameData.sprite = sprites
									.getSprite(GameData.currentId);
							GameBridge.setOffset(GameData.sprite,
									(int) Trig.scaleByAngle(0L, 518400L),
									-(int) Trig.scaleByCos(0L, 518400L));
						}
					}
				}
			}
			SpriteManager.groupRefCounts[36]--;
			if (SpriteManager.groupRefCounts[36] < 0) {
				SpriteManager.groupRefCounts[36] = 0;
			}
		}
		SpriteManager.groupRefCounts[129]--;
		if (SpriteManager.groupRefCounts[129] < 0) {
			SpriteManager.groupRefCounts[129] = 0;
		}
	}

	public static final void flushPending() {
		// count gives the quick exit, while the walk covers size entries and skips the -1 holes.
		if (pendingKeys.count == 0)
			return;
		for (int n = 0; n < pendingKeys.size; ++n) {
			if (pendingKeys.data[n] == -1)
				continue;
			int key = pendingKeys.data[n];
			// Dropping the start-of-frame state makes the pair's next meeting start from EMPTY,
			// and its timer goes back to the pool along with it.
			currentStates.remove(key);
			ResourceManager.intPool
					.release((TimedValue) timers.remove(key));
		}
		pendingKeys.clear();
	}

	public static ConflictResolver getInstance() {
		return instance;
	}

	private CupidGameScreen host;

	/**
	 * Static and null-checked because the tables exist only once an instance has been constructed.
	 * Every timer is handed back to the pool before its table is cleared.
	 */
	public static final void clearAll() {
		if (currentStates != null) {
			currentStates.clear();
		}
		if (timers != null) {
			Enumeration timerElements = timers.elements();
			while (timerElements.hasMoreElements()) {
				ResourceManager.intPool
						.release((TimedValue) timerElements.nextElement());
			}
			timers.clear();
		}
		if (nextStates != null) {
			nextStates.clear();
		}
		if (pendingKeys != null) {
			pendingKeys.clear();
		}
	}

	/**
	 * Keys that involve the slot on either side are only queued here. flushPending removes them at
	 * the start of the next updateScreen, before any pass reads currentStates. Mirrored and
	 * unmirrored keys both match, because the decoders ignore bit 0.
	 */
	public void removeAffected(int slot) {
		IntHashtableEnumerator keys = currentStates.keys();
		while (keys.hasMoreElements()) {
			int key = keys.nextKey();
			// For example, key 327687 decodes to 5 and 3, so a call for slot 3 or slot 5 queues
			// it.
			if (packedHigh(key) != slot && packedLow(key) != slot)
				continue;
			pendingKeys.add(key);
		}
	}

	@Override
	public void setPaused(boolean paused) {
	}

	@Override
	public boolean isPaused() {
		return false;
	}

	@Override
	public void updateScreen(long time) {
		// Queued removals go first, so no pass steps from a state that is about to be dropped.
		flushPending();
		// One timestamp serves every timer start and every repeat test in this frame.
		currentTime = CupidGameScreen.instance.elapsedTotal;
		// Each pass runs only when both of its groups have entries. The order matters: the first
		// pass to meet a pair in a frame runs the collision test, and later passes get the stored
		// state through the second-meeting branch of updatePair.
		if (SpriteManager.groups[36].size > 0 && SpriteManager.groups[64].size > 0)
			resolveCollisions();
		if (SpriteManager.groups[36].size > 0 && SpriteManager.groups[67].size > 0)
			resolveCollisionsSwap();
		if (SpriteManager.groups[36].size > 0 && SpriteManager.groups[69].size > 0)
			resolveCollisionsWide();
		if (SpriteManager.groups[69].size > 0 && SpriteManager.groups[77].size > 0)
			arrowsAgainst69();
		if (SpriteManager.groups[68].size > 0 && SpriteManager.groups[77].size > 0)
			arrowsAgainst68();
		if (SpriteManager.groups[64].size > 0 && SpriteManager.groups[77].size > 0)
			arrowsAgainst64();
		if (SpriteManager.groups[71].size > 0 && SpriteManager.groups[77].size > 0)
			arrowsAgainst71();
		if (SpriteManager.groups[70].size > 0 && SpriteManager.groups[77].size > 0)
			arrowsAgainst70();
		if (SpriteManager.groups[67].size > 0 && SpriteManager.groups[77].size > 0)
			arrowsAgainst67();
		if (SpriteManager.groups[65].size > 0 && SpriteManager.groups[77].size > 0)
			arrowsAgainst65();
		if (SpriteManager.groups[69].size > 0 && SpriteManager.groups[85].size > 0)
			bombsAgainst69();
		if (SpriteManager.groups[68].size > 0 && SpriteManager.groups[85].size > 0)
			bombsAgainst68();
		if (SpriteManager.groups[64].size > 0 && SpriteManager.groups[85].size > 0)
			bombsAgainst64();
		if (SpriteManager.groups[71].size > 0 && SpriteManager.groups[85].size > 0)
			bombsAgainst71();
		if (SpriteManager.groups[70].size > 0 && SpriteManager.groups[85].size > 0)
			bombsAgainst70();
		if (SpriteManager.groups[67].size > 0 && SpriteManager.groups[85].size > 0)
			bombsAgainst67();
		if (SpriteManager.groups[65].size > 0 && SpriteManager.groups[85].size > 0)
			bombsAgainst65();
		if (SpriteManager.groups[61].size > 0 && SpriteManager.groups[85].size > 0)
			bombsAgainstShields();
		if (SpriteManager.groups[36].size > 0 && SpriteManager.groups[129].size > 0)
			moveGroup();
		// Each key that fired a repeat moves its timer forward by exactly 100, not to currentTime.
		// When frames fall behind, the repeats catch up one per frame: a timer of 1000 at
		// currentTime 1350 fires and becomes 1100; at 1366 the gap is 266, so it fires again and
		// becomes 1200; and so on until the gap drops below 100.
		IntHashtableEnumerator timerKeys = cooldowns.keys();
		while (timerKeys.hasMoreElements()) {
			int cooldownKey = timerKeys.nextKey();
			TimedValue timer = (TimedValue) timers.get(cooldownKey);
			// A missing timer is recreated with value 0 rather than skipped.
			if (timer == null) {
				ResourceManager.intPool
						.release((TimedValue) timers.put(cooldownKey,
								ResourceManager.obtainIntItem().withValue(0)));
				continue;
			}
			timer.value += 100;
		}
		// Cleared so that only the next frame's repeats are advanced.
		cooldowns.clear();
		// Pairs with a sprite whose isPaused() returns true were skipped by the passes. Their
		// current state is copied forward here so it survives the swap. Pairs where either slot
		// has no sprite are dropped.
		IntHashtableEnumerator stateKeys = currentStates.keys();
		while (stateKeys.hasMoreElements()) {
			int stateKey = stateKeys.nextKey();
			// neighborStates is shared, so left and right must be read before the next key
			// overwrites it.
			loadNeighbors(stateKey, neighborStates, grid);
			MapSection left = neighborStates[0];
			MapSection right = neighborStates[1];
			if (left == null || right == null
					|| !left.isPaused() && !right.isPaused())
				continue;
			// put replaces any state written for this key during the frame.
			nextStates.put(stateKey, currentStates.get(stateKey));
		}
		// The swap reuses both tables every frame. A pair that was neither written nor carried
		// over this frame is absent afterwards and reads as EMPTY at its next meeting.
		IntHashtable previous = currentStates;
		currentStates = nextStates;
		nextStates = previous;
		nextStates.clear();
	}

	static {
		index = 0;
		currentList = null;
		innerIndex = 0;
		innerList = null;
		altIndex = 0;
		savedUnit = 0;
		sideIndex = 0;
		neighborList = null;
		sentinel = new Object();
		instance = null;
		neighborStates = new MapSection[2];
		currentTime = 0;
		// Each new Integer call gives a fresh object, unlike the cached results of
		// Integer.valueOf, and the == state tests depend on that.
		STATE_EMPTY = new Integer(1);
		STATE_FULL = new Integer(2);
		STATE_BLOCKED = new Integer(3);
		STATE_RISING = new Integer(4);
		STATE_FALLING = new Integer(5);
	}
}
