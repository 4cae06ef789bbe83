package app.engine;

import app.CupidGameScreen;
import app.cache.GameBridge;
import app.cache.GameData;
import app.cache.IntHashtable;
import app.cache.PairList;
import app.cache.SessionTimes;
import app.cache.Timed;
import app.cache.Trig;
import app.cache.value.TexturePoolItem;
import app.cache.value.TimedValue;
import platforms.render.ResourceManager;

/**
 * Per-frame edge tracker for sprite groups: for each live sprite it records when a condition first
 * held, fires the matching handler with path 0 on entry, path 1 when the condition is still true
 * and more than 100 time units have passed since the last stamp, and path 2 when the condition
 * stops holding.
 */
public final class CacheUpdater implements Timed {

	/**
	 * Keyed by sprite id; each value is a pooled TexturePoolItem holding the time of the last
	 * stamp, and the displaced item is always released back to timePool.
	 */
	public static IntHashtable loadTimes = new IntHashtable();
	public static IntHashtable warmTimes = new IntHashtable();
	public static IntHashtable idleTimes = new IntHashtable();
	
	private long now = 0;
	private SpriteManager source;
	private CupidGameScreen game;
	
	public CacheUpdater (CupidGameScreen game, SpriteManager source) {
		this.source = source;
		this.game = game;
	}
	
	/**
	 * Only path 0 does work, so a sprite triggers this once per entry and never on repeat or exit.
	 */
	private void handleEntered(int localPath) {
		switch (localPath) {
			case 0:
				Achievements.resetTiles(GameData.unusedCountD);
			default:
		}
	}
	
	/**
	 * Only path 0 does work. The steps run in order over the same sprite: offsets, flip states,
	 * animation frame, cell status, regions, then placement, so later steps see the earlier
	 * changes.
	 */
	private void refreshLayers(int localPath) {
		switch (localPath) {
			case 0:
				GameData.listener = source.getSprite(GameData.unusedCountD);
				GameBridge.setOffset(GameData.listener, (int) Trig.scaleByAngle(0, 0), -(int) Trig.scaleByCos(0, 0));
				// GameData.unusedCountB is shared global state reused as the loop cursor; every
				// loop saves and restores it so the caller's value survives.
				int saved0 = GameData.unusedCountB;
				PairList list0 = (PairList) GameData.boardStore.get(GameData.unusedCountD);
				// Each PairList is locked while it is walked and unlocked after, and only slots
				// passing isValid are visited, so removed entries are skipped.
				list0.lock();
				for (int i0 = 0; i0 < list0.size(); i0++) {
					if (list0.isValid(i0)) {
						GameData.unusedCountB = list0.keyAt(i0);
						GameData.listener = source.getSprite(GameData.unusedCountB);
						GameBridge.setOffset(GameData.listener, (int) Trig.scaleByAngle(1728000, 259200), -(int) Trig.scaleByCos(1728000, 259200));
					}
				}
				list0.unlock();
				GameData.unusedCountB = saved0;
				int saved1 = GameData.unusedCountB;
				PairList list1 = (PairList) GameData.effectStore.get(GameData.unusedCountD);
				list1.lock();
				for (int i1 = 0; i1 < list1.size(); i1++) {
					if (list1.isValid(i1)) {
						GameData.unusedCountB = list1.keyAt(i1);
						GameData.listener = source.getSprite(GameData.unusedCountB);
						GameBridge.setOffset(GameData.listener, (int) Trig.scaleByAngle(0, 0), -(int) Trig.scaleByCos(0, 0));
					}
				}
				list1.unlock();
				GameData.unusedCountB = saved1;
				int saved2 = GameData.unusedCountB;
				PairList list2 = (PairList) GameData.columnStore.get(GameData.unusedCountD);
				list2.lock();
				for (int i2 = 0; i2 < list2.size(); i2++) {
					if (list2.isValid(i2)) {
						GameData.unusedCountB = list2.keyAt(i2);
						GameData.listener = source.getSprite(GameData.unusedCountB);
						GameBridge.setOffset(GameData.listener, (int) Trig.scaleByAngle(0, 0), -(int) Trig.scaleByCos(0, 0));
					}
				}
				list2.unlock();
				GameData.unusedCountB = saved2;
				int saved3 = GameData.unusedCountB;
				PairList list3 = (PairList) GameData.effectStore.get(GameData.unusedCountD);
				list3.lock();
				for (int i3 = 0; i3 < list3.size(); i3++) {
					if (list3.isValid(i3)) {
						GameData.unusedCountB = list3.keyAt(i3);
						GameData.listener = source.getSprite(GameData.unusedCountB);
						GameBridge.setEnabled(GameData.listener, false);
					}
				}
				list3.unlock();
				GameData.unusedCountB = saved3;
				int saved4 = GameData.unusedCountB;
				PairList list4 = (PairList) GameData.columnStore.get(GameData.unusedCountD);
				list4.lock();
				for (int i4 = 0; i4 < list4.size(); i4++) {
					if (list4.isValid(i4)) {
						GameData.unusedCountB = list4.keyAt(i4);
						GameData.listener = source.getSprite(GameData.unusedCountB);
						GameBridge.setEnabled(GameData.listener, false);
					}
				}
				list4.unlock();
				GameData.unusedCountB = saved4;
				GameData.listener = source.getSprite(GameData.unusedCountD);
				GameBridge.setY(GameData.listener, 835200);
				int saved5 = GameData.unusedCountB;
				PairList list5 = (PairList) GameData.cellStore.get(GameData.unusedCountD);
				list5.lock();
				for (int i5 = 0; i5 < list5.size(); i5++) {
					if (list5.isValid(i5)) {
						GameData.unusedCountB = list5.keyAt(i5);
						Achievements.refreshLevelStatus(GameData.unusedCountB);
					}
				}
				list5.unlock();
				GameData.unusedCountB = saved5;
				// A zero timer value selects a region offset by both counterStore and flagStore and
				// a rotated offset of 518400; otherwise only the second coordinate is offset and
				// the angle argument is 0.
				if (((TimedValue) GameData.timerStore.get(GameData.unusedCountD)).value == 0) {
					int saved6 = GameData.unusedCountB;
					PairList list6 = (PairList) GameData.cellStore.get(GameData.unusedCountD);
					list6.lock();
					for (int i6 = 0; i6 < list6.size(); i6++) {
						if (list6.isValid(i6)) {
							GameData.unusedCountB = list6.keyAt(i6);
							GameData.listener = source.getSprite(GameData.unusedCountB);
							// The sums are done in long and then cast to int, so a sum past the
							// int range wraps instead of being rejected.
							GameBridge.setPosition(GameData.listener, (int) ((long) SessionTimes.getSlotA(source, GameData.unusedCountD) + SessionTimes.getSlotE(source, GameData.unusedCountD) - ((TimedValue) GameData.counterStore.get(GameData.unusedCountD)).value), (int) ((long) SessionTimes.getSlotB(source, GameData.unusedCountD) + SessionTimes.getSlotF(source, GameData.unusedCountD) - ((TimedValue) GameData.flagStore.get(GameData.unusedCountD)).value));
						}
					}
					list6.unlock();
					GameData.unusedCountB = saved6;
					GameData.listener = source.getSprite(GameData.unusedCountD);
					GameBridge.setOffset(GameData.listener, (int) Trig.scaleByAngle(GameData.timings[1], 518400), -(int) Trig.scaleByCos(GameData.timings[1], 518400));
					int saved7 = GameData.unusedCountB;
					PairList list7 = (PairList) GameData.cellStore.get(GameData.unusedCountD);
					list7.lock();
					for (int i7 = 0; i7 < list7.size(); i7++) {
						if (list7.isValid(i7)) {
							GameData.unusedCountB = list7.keyAt(i7);
							GameData.listener = source.getSprite(GameData.unusedCountB);
							GameBridge.setOffset(GameData.listener, (int) Trig.scaleByAngle(GameData.timings[1], 518400), -(int) Trig.scaleByCos(GameData.timings[1], 518400));
						}
					}
					list7.unlock();
					GameData.unusedCountB = saved7;
				} else {
					int saved8 = GameData.unusedCountB;
					PairList list8 = (PairList) GameData.cellStore.get(GameData.unusedCountD);
					list8.lock();
					for (int i8 = 0; i8 < list8.size(); i8++) {
						if (list8.isValid(i8)) {
							GameData.unusedCountB = list8.keyAt(i8);
							GameData.listener = source.getSprite(GameData.unusedCountB);
							GameBridge.setPosition(GameData.listener, SessionTimes.getSlotA(source, GameData.unusedCountD), (int) ((long) SessionTimes.getSlotB(source, GameData.unusedCountD) + SessionTimes.getSlotF(source, GameData.unusedCountD) - ((TimedValue) GameData.flagStore.get(GameData.unusedCountD)).value));
						}
					}
					list8.unlock();
					GameData.unusedCountB = saved8;
					GameData.listener = source.getSprite(GameData.unusedCountD);
					GameBridge.setOffset(GameData.listener, (int) Trig.scaleByAngle(GameData.timings[1], 0), -(int) Trig.scaleByCos(GameData.timings[1], 0));
					int saved9 = GameData.unusedCountB;
					PairList list9 = (PairList) GameData.cellStore.get(GameData.unusedCountD);
					list9.lock();
					for (int i9 = 0; i9 < list9.size(); i9++) {
						if (list9.isValid(i9)) {
							GameData.unusedCountB = list9.keyAt(i9);
							GameData.listener = source.getSprite(GameData.unusedCountB);
							GameBridge.setOffset(GameData.listener, (int) Trig.scaleByAngle(GameData.timings[1], 0), -(int) Trig.scaleByCos(GameData.timings[1], 0));
						}
					}
					list9.unlock();
					GameData.unusedCountB = saved9;
				}
				int saved10 = GameData.unusedCountB;
				PairList list10 = (PairList) GameData.cellStore.get(GameData.unusedCountD);
				list10.lock();
				for (int i10 = 0; i10 < list10.size(); i10++) {
					if (list10.isValid(i10)) {
						GameData.unusedCountB = list10.keyAt(i10);
						GameData.listener = source.getSprite(GameData.unusedCountB);
						GameBridge.setEnabled(GameData.listener, true);
						GameBridge.placeAndReset(source, GameData.listener, 2, true);
					}
				}
				list10.unlock();
				GameData.unusedCountB = saved10;
				// The old phaseStore entry is released to intPool as the new zeroed item
				// replaces it, so no pooled item leaks.
				ResourceManager.intPool.release((TimedValue) GameData.phaseStore.put(GameData.unusedCountD, ResourceManager.obtainIntItem().init(0)));
				GameData.timings[10] = 0;
			default:
		}
	}
	
	/**
	 * Only path 0 does work: each row entry of the current sprite gets its indicators refreshed
	 * once on entry.
	 */
	private void removeExpired(int localPath) {
		switch (localPath) {
			case 0:
				int saved0 = GameData.unusedCountB;
				PairList list0 = (PairList) GameData.rowStore.get(GameData.unusedCountD);
				list0.lock();
				for (int i0 = 0; i0 < list0.size(); i0++) {
					if (list0.isValid(i0)) {
						GameData.unusedCountB = list0.keyAt(i0);
						Achievements.refreshIndicators(GameData.unusedCountB);
					}
				}
				list0.unlock();
				GameData.unusedCountB = saved0;
			default:
		}
	}
	
	@Override
	public void updateScreen(long elapsed) {
		// Every stamp made this frame uses this one snapshot, so all comparisons within the frame
		// share the same time.
		now = CupidGameScreen.instance.elapsedTotal;
		GameData.primaryStore = SpriteManager.groups[78];
		if (GameData.primaryStore.count != 0) {
			for (int i0 = 0; i0 < GameData.primaryStore.size; i0++) {
				// Skips empty slots (-1), ids still waiting in inputQueue and dead sprites; the
				// group's count is checked first so empty groups are not scanned.
				if (GameData.primaryStore.data[i0] != -1 && !SpriteManager.inputQueue.contains(GameData.primaryStore.data[i0]) && !source.getSprite(GameData.primaryStore.data[i0]).isRemoved()) {
					GameData.unusedCountB = GameData.primaryStore.data[i0];
					// Handlers read the current sprite from unusedCountD, so it must be set before
					// they are called.
					GameData.unusedCountD = GameData.unusedCountB;
					// Threshold for loadTimes; dropping below it removes the stamp, so crossing
					// back above it fires path 0 again.
					if (SessionTimes.getSlotB(source, GameData.unusedCountD) >= 230400) {
						if (!loadTimes.containsKey(GameData.unusedCountB)) {
							ResourceManager.timePool.release((TexturePoolItem) loadTimes.put(GameData.unusedCountB, ResourceManager.obtainTimeItem().setTime(now)));
							handleEntered(0);
						} else if (now - ((TexturePoolItem) loadTimes.get(GameData.unusedCountB)).time > 100) {
							ResourceManager.timePool.release((TexturePoolItem) loadTimes.put(GameData.unusedCountB, ResourceManager.obtainTimeItem().setTime(now)));
							handleEntered(1);
						}
					} else {
						if (loadTimes.containsKey(GameData.unusedCountB)) {
							ResourceManager.timePool.release((TexturePoolItem) loadTimes.remove(GameData.unusedCountB));
							handleEntered(2);
						}
					}
				}
			}
		}
		// Group 78 is scanned a second time with a higher threshold, 777600, so one sprite can
		// trigger both handleEntered and refreshLayers in the same frame, handleEntered first.
		GameData.primaryStore = SpriteManager.groups[78];
		if (GameData.primaryStore.count != 0) {
			for (int i1 = 0; i1 < GameData.primaryStore.size; i1++) {
				if (GameData.primaryStore.data[i1] != -1 && !SpriteManager.inputQueue.contains(GameData.primaryStore.data[i1]) && !source.getSprite(GameData.primaryStore.data[i1]).isRemoved()) {
					GameData.unusedCountB = GameData.primaryStore.data[i1];
					GameData.unusedCountD = GameData.unusedCountB;
					if (SessionTimes.getSlotB(source, GameData.unusedCountD) >= 777600) {
						if (!warmTimes.containsKey(GameData.unusedCountB)) {
							ResourceManager.timePool.release((TexturePoolItem) warmTimes.put(GameData.unusedCountB, ResourceManager.obtainTimeItem().setTime(now)));
							refreshLayers(0);
						} else if (now - ((TexturePoolItem) warmTimes.get(GameData.unusedCountB)).time > 100) {
							ResourceManager.timePool.release((TexturePoolItem) warmTimes.put(GameData.unusedCountB, ResourceManager.obtainTimeItem().setTime(now)));
							refreshLayers(1);
						}
					} else {
						if (warmTimes.containsKey(GameData.unusedCountB)) {
							ResourceManager.timePool.release((TexturePoolItem) warmTimes.remove(GameData.unusedCountB));
							refreshLayers(2);
						}
					}
				}
			}
		}
		GameData.primaryStore = SpriteManager.groups[167];
		if (GameData.primaryStore.count != 0) {
			for (int i2 = 0; i2 < GameData.primaryStore.size; i2++) {
				if (GameData.primaryStore.data[i2] != -1 && !SpriteManager.inputQueue.contains(GameData.primaryStore.data[i2]) && !source.getSprite(GameData.primaryStore.data[i2]).isRemoved()) {
					GameData.unusedCountB = GameData.primaryStore.data[i2];
					GameData.unusedCountD = GameData.unusedCountB;
					// The condition holds only while tileStore is exactly 2880 and itemStore is
					// exactly 0.
					if (((TimedValue) GameData.tileStore.get(GameData.unusedCountD)).value == 2880 && ((TimedValue) GameData.itemStore.get(GameData.unusedCountD)).value == 0) {
						if (!idleTimes.containsKey(GameData.unusedCountB)) {
							ResourceManager.timePool.release((TexturePoolItem) idleTimes.put(GameData.unusedCountB, ResourceManager.obtainTimeItem().setTime(now)));
							removeExpired(0);
						} else if (now - ((TexturePoolItem) idleTimes.get(GameData.unusedCountB)).time > 100) {
							ResourceManager.timePool.release((TexturePoolItem) idleTimes.put(GameData.unusedCountB, ResourceManager.obtainTimeItem().setTime(now)));
							removeExpired(1);
						}
					} else {
						if (idleTimes.containsKey(GameData.unusedCountB)) {
							ResourceManager.timePool.release((TexturePoolItem) idleTimes.remove(GameData.unusedCountB));
							removeExpired(2);
						}
					}
				}
			}
		}
	}

	@Override
	public boolean resetTimer() {
		return false;
	}

	@Override
	public void setPaused(boolean paused) {
	}
}
