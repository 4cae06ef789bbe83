/*
 * Each frame, watches sprites in two groups and keeps per-sprite time stamps in three static
 * tables, calling a handler with path 0 when a sprite first meets a condition, path 1 when it
 * still meets it more than 100 units after its last stamp, and path 2 when it stops meeting it.
 * updateScreen makes three passes: group 78 against a Y threshold into enteredTimes, group 78
 * against a higher Y threshold into landedTimes, and group 167 against tileStore and itemStore
 * values into idleTimes. The handlers read the sprite through GameData.currentId and walk
 * per-sprite PairList stores, saving and restoring the shared GameData.scratchId cursor around
 * each walk.
 */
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
 * Implements Timed through updateScreen; the pause methods keep no state.
 */
public final class CacheUpdater implements Timed {

	/**
	 * Keyed by sprite id; each value is a pooled TexturePoolItem holding the time of the last
	 * stamp, and the displaced item is always released back to timePool.
	 */
	public static IntHashtable enteredTimes = new IntHashtable();
	/**
	 * Same stamp scheme as enteredTimes, filled by the second pass once a sprite's Y reaches
	 * 777600; its path-0 entry triggers refreshLayers.
	 */
	public static IntHashtable landedTimes = new IntHashtable();
	/**
	 * Same stamp scheme, filled by the third pass over group 167; its path-0 entry triggers
	 * handleIdle.
	 */
	public static IntHashtable idleTimes = new IntHashtable();
	
	/**
	 * Copy of the screen's elapsedTotal taken at the start of each updateScreen, so every stamp
	 * written in one frame carries the same time.
	 */
	private long now = 0;
	/**
	 * Resolves ids from groups and PairLists into sprites for every pass and handler.
	 */
	private SpriteManager source;
	private CupidGameScreen game;
	
	/**
	 * Only stores the two references; the three stamp tables are static and shared by every
	 * instance.
	 */
	public CacheUpdater (CupidGameScreen game, SpriteManager source) {
		this.source = source;
		this.game = game;
	}
	
	/**
	 * Only path 0, the first frame a sprite meets the entered condition, does any work; paths 1
	 * and 2 fall straight to the empty default.
	 */
	private void handleEntered(int localPath) {
		switch (localPath) {
			case 0:
				Achievements.targetEntered(GameData.currentId);
			default:
		}
	}
	
	/**
	 * Runs its body only for path 0, when a sprite first reaches the landed threshold: it offsets
	 * the sprite and its linked boards, effects and columns, then hides the effects and columns
	 * and pins the sprite's Y. It then repositions, offsets, enables and places the linked cells
	 * and zeroes phaseStore and timings[10]. Paths 1 and 2 do nothing.
	 */
	private void refreshLayers(int localPath) {
		switch (localPath) {
			case 0:
				GameData.sprite = source.getSprite(GameData.currentId);
				GameBridge.setOffset(GameData.sprite, (int) Trig.scaleByAngle(0, 0), -(int) Trig.scaleByCos(0, 0));
				// GameData.scratchId is shared global state reused as the loop cursor; every
				// loop saves and restores it so the caller's value survives.
				int savedForBoardsToMove = GameData.scratchId;
				// Boards get an offset built from 1728000 and 259200, unlike the (0, 0) offsets
				// given to the sprite itself, its effects and its columns.
				PairList boardsToMove = (PairList) GameData.boardStore.get(GameData.currentId);
				// The list stays locked for the whole walk and is unlocked before scratchId is
				// restored; isValid is checked for each slot before its key is read.
				boardsToMove.lock();
				for (int i = 0; i < boardsToMove.size(); i++) {
					if (boardsToMove.isValid(i)) {
						GameData.scratchId = boardsToMove.keyAt(i);
						GameData.sprite = source.getSprite(GameData.scratchId);
						GameBridge.setOffset(GameData.sprite, (int) Trig.scaleByAngle(1728000, 259200), -(int) Trig.scaleByCos(1728000, 259200));
					}
				}
				boardsToMove.unlock();
				GameData.scratchId = savedForBoardsToMove;
				int savedForEffectsToStop = GameData.scratchId;
				PairList effectsToStop = (PairList) GameData.effectStore.get(GameData.currentId);
				effectsToStop.lock();
				for (int i = 0; i < effectsToStop.size(); i++) {
					if (effectsToStop.isValid(i)) {
						GameData.scratchId = effectsToStop.keyAt(i);
						GameData.sprite = source.getSprite(GameData.scratchId);
						GameBridge.setOffset(GameData.sprite, (int) Trig.scaleByAngle(0, 0), -(int) Trig.scaleByCos(0, 0));
					}
				}
				effectsToStop.unlock();
				GameData.scratchId = savedForEffectsToStop;
				int savedForColumnsToStop = GameData.scratchId;
				PairList columnsToStop = (PairList) GameData.columnStore.get(GameData.currentId);
				columnsToStop.lock();
				for (int i = 0; i < columnsToStop.size(); i++) {
					if (columnsToStop.isValid(i)) {
						GameData.scratchId = columnsToStop.keyAt(i);
						GameData.sprite = source.getSprite(GameData.scratchId);
						GameBridge.setOffset(GameData.sprite, (int) Trig.scaleByAngle(0, 0), -(int) Trig.scaleByCos(0, 0));
					}
				}
				columnsToStop.unlock();
				GameData.scratchId = savedForColumnsToStop;
				int savedForEffectsToHide = GameData.scratchId;
				// This is the same effectStore list as effectsToStop, walked a second time so each
				// effect is first given its offset and then disabled.
				PairList effectsToHide = (PairList) GameData.effectStore.get(GameData.currentId);
				effectsToHide.lock();
				for (int i = 0; i < effectsToHide.size(); i++) {
					if (effectsToHide.isValid(i)) {
						GameData.scratchId = effectsToHide.keyAt(i);
						GameData.sprite = source.getSprite(GameData.scratchId);
						GameBridge.setEnabled(GameData.sprite, false);
					}
				}
				effectsToHide.unlock();
				GameData.scratchId = savedForEffectsToHide;
				int savedForColumnsToHide = GameData.scratchId;
				PairList columnsToHide = (PairList) GameData.columnStore.get(GameData.currentId);
				columnsToHide.lock();
				for (int i = 0; i < columnsToHide.size(); i++) {
					if (columnsToHide.isValid(i)) {
						GameData.scratchId = columnsToHide.keyAt(i);
						GameData.sprite = source.getSprite(GameData.scratchId);
						GameBridge.setEnabled(GameData.sprite, false);
					}
				}
				columnsToHide.unlock();
				GameData.scratchId = savedForColumnsToHide;
				// The current sprite is fetched again because the loops above left GameData.sprite
				// pointing at the last linked sprite they touched.
				GameData.sprite = source.getSprite(GameData.currentId);
				GameBridge.setY(GameData.sprite, 835200);
				int savedForCellsToRefresh = GameData.scratchId;
				// Cells are brought forward through Achievements before they are placed, offset
				// and shown further down.
				PairList cellsToRefresh = (PairList) GameData.cellStore.get(GameData.currentId);
				cellsToRefresh.lock();
				for (int i = 0; i < cellsToRefresh.size(); i++) {
					if (cellsToRefresh.isValid(i)) {
						GameData.scratchId = cellsToRefresh.keyAt(i);
						Achievements.bringAttachmentForward(GameData.scratchId);
					}
				}
				cellsToRefresh.unlock();
				GameData.scratchId = savedForCellsToRefresh;
				// A zero timer value selects a region offset by both counterStore and flagStore and
				// a rotated offset of 518400; otherwise only the second coordinate is offset and
				// the angle argument is 0.
				if (((TimedValue) GameData.timerStore.get(GameData.currentId)).value == 0) {
					int savedForCellsToPlace = GameData.scratchId;
					PairList cellsToPlace = (PairList) GameData.cellStore.get(GameData.currentId);
					cellsToPlace.lock();
					for (int i = 0; i < cellsToPlace.size(); i++) {
						if (cellsToPlace.isValid(i)) {
							GameData.scratchId = cellsToPlace.keyAt(i);
							GameData.sprite = source.getSprite(GameData.scratchId);
							// The sums are widened to long before the subtraction and cast back to
							// int; for example X 100, width 50 and counterStore 20 give 130, and Y
							// 200, height 40 and flagStore 10 give 230.
							GameBridge.setPosition(GameData.sprite, (int) ((long) SessionTimes.getSpriteX(source, GameData.currentId) + SessionTimes.getSpriteWidth(source, GameData.currentId) - ((TimedValue) GameData.counterStore.get(GameData.currentId)).value), (int) ((long) SessionTimes.getSpriteY(source, GameData.currentId) + SessionTimes.getSpriteHeight(source, GameData.currentId) - ((TimedValue) GameData.flagStore.get(GameData.currentId)).value));
						}
					}
					cellsToPlace.unlock();
					GameData.scratchId = savedForCellsToPlace;
					GameData.sprite = source.getSprite(GameData.currentId);
					// The current sprite and each of its cells get the same offset from timings[1]
					// and 518400.
					GameBridge.setOffset(GameData.sprite, (int) Trig.scaleByAngle(GameData.timings[1], 518400), -(int) Trig.scaleByCos(GameData.timings[1], 518400));
					int savedForCellsToMove = GameData.scratchId;
					PairList cellsToMove = (PairList) GameData.cellStore.get(GameData.currentId);
					cellsToMove.lock();
					for (int i = 0; i < cellsToMove.size(); i++) {
						if (cellsToMove.isValid(i)) {
							GameData.scratchId = cellsToMove.keyAt(i);
							GameData.sprite = source.getSprite(GameData.scratchId);
							GameBridge.setOffset(GameData.sprite, (int) Trig.scaleByAngle(GameData.timings[1], 518400), -(int) Trig.scaleByCos(GameData.timings[1], 518400));
						}
					}
					cellsToMove.unlock();
					GameData.scratchId = savedForCellsToMove;
				} else {
					int savedForCellsToPlace = GameData.scratchId;
					PairList cellsToPlace = (PairList) GameData.cellStore.get(GameData.currentId);
					cellsToPlace.lock();
					for (int i = 0; i < cellsToPlace.size(); i++) {
						if (cellsToPlace.isValid(i)) {
							GameData.scratchId = cellsToPlace.keyAt(i);
							GameData.sprite = source.getSprite(GameData.scratchId);
							// X is the current sprite's X unchanged; only Y is shifted by the
							// sprite's height minus flagStore.
							GameBridge.setPosition(GameData.sprite, SessionTimes.getSpriteX(source, GameData.currentId), (int) ((long) SessionTimes.getSpriteY(source, GameData.currentId) + SessionTimes.getSpriteHeight(source, GameData.currentId) - ((TimedValue) GameData.flagStore.get(GameData.currentId)).value));
						}
					}
					cellsToPlace.unlock();
					GameData.scratchId = savedForCellsToPlace;
					GameData.sprite = source.getSprite(GameData.currentId);
					GameBridge.setOffset(GameData.sprite, (int) Trig.scaleByAngle(GameData.timings[1], 0), -(int) Trig.scaleByCos(GameData.timings[1], 0));
					int savedForCellsToMove = GameData.scratchId;
					PairList cellsToMove = (PairList) GameData.cellStore.get(GameData.currentId);
					cellsToMove.lock();
					for (int i = 0; i < cellsToMove.size(); i++) {
						if (cellsToMove.isValid(i)) {
							GameData.scratchId = cellsToMove.keyAt(i);
							GameData.sprite = source.getSprite(GameData.scratchId);
							GameBridge.setOffset(GameData.sprite, (int) Trig.scaleByAngle(GameData.timings[1], 0), -(int) Trig.scaleByCos(GameData.timings[1], 0));
						}
					}
					cellsToMove.unlock();
					GameData.scratchId = savedForCellsToMove;
				}
				int savedForCellsToShow = GameData.scratchId;
				PairList cellsToShow = (PairList) GameData.cellStore.get(GameData.currentId);
				cellsToShow.lock();
				for (int i = 0; i < cellsToShow.size(); i++) {
					if (cellsToShow.isValid(i)) {
						GameData.scratchId = cellsToShow.keyAt(i);
						GameData.sprite = source.getSprite(GameData.scratchId);
						GameBridge.setEnabled(GameData.sprite, true);
						// Each cell is enabled before placeAndReset is called with 2 and true.
						GameBridge.placeAndReset(source, GameData.sprite, 2, true);
					}
				}
				cellsToShow.unlock();
				GameData.scratchId = savedForCellsToShow;
				// The old phaseStore entry is released to intPool as the new zeroed item
				// replaces it, so no pooled item leaks.
				ResourceManager.intPool.release((TimedValue) GameData.phaseStore.put(GameData.currentId, ResourceManager.obtainIntItem().init(0)));
				// Cleared together with phaseStore each time this landing path runs.
				GameData.timings[10] = 0;
			default:
		}
	}
	
	/**
	 * For path 0, asks Achievements to refresh indicators for each row linked to the current
	 * sprite; other paths do nothing.
	 */
	private void handleIdle(int localPath) {
		switch (localPath) {
			case 0:
				int savedForRows = GameData.scratchId;
				PairList rows = (PairList) GameData.rowStore.get(GameData.currentId);
				rows.lock();
				for (int i = 0; i < rows.size(); i++) {
					if (rows.isValid(i)) {
						GameData.scratchId = rows.keyAt(i);
						Achievements.refreshIndicators(GameData.scratchId);
					}
				}
				rows.unlock();
				GameData.scratchId = savedForRows;
			default:
		}
	}
	
	@Override
	public void updateScreen(long elapsed) {
		// The elapsed argument is not used; timing comes from the screen's running total.
		now = CupidGameScreen.instance.elapsedTotal;
		// GameData.currentGroup is shared state and is reassigned before each of the three passes.
		GameData.currentGroup = SpriteManager.groups[78];
		if (GameData.currentGroup.count != 0) {
			for (int i = 0; i < GameData.currentGroup.size; i++) {
				// Skips empty slots (-1), ids added this frame (addedThisFrame) and dead sprites; the
				// group's count is checked first so empty groups are not scanned.
				if (GameData.currentGroup.data[i] != -1 && !SpriteManager.addedThisFrame.contains(GameData.currentGroup.data[i]) && !source.getSprite(GameData.currentGroup.data[i]).isRemoved()) {
					GameData.scratchId = GameData.currentGroup.data[i];
					// Handlers read the current sprite from currentId, so it must be set before
					// they are called.
					GameData.currentId = GameData.scratchId;
					// Threshold for enteredTimes; dropping below it removes the stamp, so crossing
					// back above it fires path 0 again.
					if (SessionTimes.getSpriteY(source, GameData.currentId) >= 230400) {
						if (!enteredTimes.containsKey(GameData.scratchId)) {
							// First frame meeting the condition: stamp now and run path 0.
							ResourceManager.timePool.release((TexturePoolItem) enteredTimes.put(GameData.scratchId, ResourceManager.obtainTimeItem().setTime(now)));
							handleEntered(0);
						} else if (now - ((TexturePoolItem) enteredTimes.get(GameData.scratchId)).time > 100) {
							ResourceManager.timePool.release((TexturePoolItem) enteredTimes.put(GameData.scratchId, ResourceManager.obtainTimeItem().setTime(now)));
							handleEntered(1);
						}
					} else {
						// Leaving the condition removes the stamp, releases its item to timePool
						// and runs path 2.
						if (enteredTimes.containsKey(GameData.scratchId)) {
							ResourceManager.timePool.release((TexturePoolItem) enteredTimes.remove(GameData.scratchId));
							handleEntered(2);
						}
					}
				}
			}
		}
		// Second pass over the same group with its own threshold and table; since 777600 is above
		// 230400, a sprite that reaches it has also met the entered threshold.
		GameData.currentGroup = SpriteManager.groups[78];
		if (GameData.currentGroup.count != 0) {
			for (int i = 0; i < GameData.currentGroup.size; i++) {
				if (GameData.currentGroup.data[i] != -1 && !SpriteManager.addedThisFrame.contains(GameData.currentGroup.data[i]) && !source.getSprite(GameData.currentGroup.data[i]).isRemoved()) {
					GameData.scratchId = GameData.currentGroup.data[i];
					GameData.currentId = GameData.scratchId;
					if (SessionTimes.getSpriteY(source, GameData.currentId) >= 777600) {
						if (!landedTimes.containsKey(GameData.scratchId)) {
							ResourceManager.timePool.release((TexturePoolItem) landedTimes.put(GameData.scratchId, ResourceManager.obtainTimeItem().setTime(now)));
							refreshLayers(0);
						} else if (now - ((TexturePoolItem) landedTimes.get(GameData.scratchId)).time > 100) {
							ResourceManager.timePool.release((TexturePoolItem) landedTimes.put(GameData.scratchId, ResourceManager.obtainTimeItem().setTime(now)));
							refreshLayers(1);
						}
					} else {
						if (landedTimes.containsKey(GameData.scratchId)) {
							ResourceManager.timePool.release((TexturePoolItem) landedTimes.remove(GameData.scratchId));
							refreshLayers(2);
						}
					}
				}
			}
		}
		// Third pass over group 167, driven by per-sprite store values rather than by position.
		GameData.currentGroup = SpriteManager.groups[167];
		if (GameData.currentGroup.count != 0) {
			for (int i = 0; i < GameData.currentGroup.size; i++) {
				if (GameData.currentGroup.data[i] != -1 && !SpriteManager.addedThisFrame.contains(GameData.currentGroup.data[i]) && !source.getSprite(GameData.currentGroup.data[i]).isRemoved()) {
					GameData.scratchId = GameData.currentGroup.data[i];
					GameData.currentId = GameData.scratchId;
					// The condition holds only while tileStore is exactly 2880 and itemStore is
					// exactly 0.
					if (((TimedValue) GameData.tileStore.get(GameData.currentId)).value == 2880 && ((TimedValue) GameData.itemStore.get(GameData.currentId)).value == 0) {
						if (!idleTimes.containsKey(GameData.scratchId)) {
							ResourceManager.timePool.release((TexturePoolItem) idleTimes.put(GameData.scratchId, ResourceManager.obtainTimeItem().setTime(now)));
							handleIdle(0);
						} else if (now - ((TexturePoolItem) idleTimes.get(GameData.scratchId)).time > 100) {
							ResourceManager.timePool.release((TexturePoolItem) idleTimes.put(GameData.scratchId, ResourceManager.obtainTimeItem().setTime(now)));
							handleIdle(1);
						}
					} else {
						if (idleTimes.containsKey(GameData.scratchId)) {
							ResourceManager.timePool.release((TexturePoolItem) idleTimes.remove(GameData.scratchId));
							handleIdle(2);
						}
					}
				}
			}
		}
	}

	@Override
	public boolean isPaused() {
		// Always reports not paused, and setPaused ignores its argument.
		return false;
	}

	@Override
	public void setPaused(boolean paused) {
	}
}
