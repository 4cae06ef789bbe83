/*
 * Reacts to button touches by requesting screen changes, updating values kept in GameData, and
 * running actions on the sprites of numbered SpriteManager groups. Most branches then report the
 * touch by passing a "/custom/..." path to GameBridge.callWithString. Every handler ignores the
 * touch unless its touch number is 2880. Several also need the touched instance's effectStore
 * value to be 2880. Group walks raise the group's groupRefCounts entry for the loop, act on each
 * live member, then lower the entry and clamp it at 0.
 */
package app;

import app.cache.GameBridge;
import app.cache.GameData;
import app.cache.SessionTimes;
import app.cache.IntList;
import app.cache.Scale;
import app.cache.value.TimedValue;
import app.engine.Achievements;
import app.engine.SpriteManager;

import platforms.render.ResourceManager;

/**
 * Static click handlers for UI buttons. Each takes the touch's screen and world coordinates and
 * its touch number, and does nothing unless that number equals 2880 (the first touch). Handlers
 * read the touched instance from GameData.currentId.
 */
public class ButtonActions {
    /**
     * Hands callBoolean a link built from getLink for the touched instance plus a referrer
     * parameter. It then sends a Selected event ending in the same instance's campaign, for
     * example /custom/LoadingScreenPromotion/Selected/ followed by the campaign string.
     */
    public static final void onLoadingScreenPromo(int screenX, int screenY, int touchX, int touchY, int touchNumber) {
        if (touchNumber == 2880) {
            // The referrer value is percent-encoded, with %3D standing for '=' and %26 for '&', so
            // utm_source, utm_medium, utm_content and utm_campaign all stay inside the one
            // referrer parameter rather than becoming separate parameters of the link.
            GameBridge.callBoolean(ResourceManager.obtainDrawPoolItem().append(SessionTimes.getLink(GameData.currentId)).append("&referrer=utm_source%3D").append(SessionTimes.getGameClass()).append("%26utm_medium%3DGameCrossPromotion%26utm_content%3DLoadingScreen%26utm_campaign%3D").append(SessionTimes.getCampaign(GameData.currentId)));
            GameBridge.callWithString(ResourceManager.obtainDrawPoolItem().append("/custom/").append("LoadingScreenPromotion/Selected/").append(SessionTimes.getCampaign(GameData.currentId)));
        }
    }

    /**
     * Same steps as onLoadingScreenPromo; only utm_content and the event path say SplashScreen
     * instead of LoadingScreen.
     */
    public static final void onSplashScreenPromo(int screenX, int screenY, int touchX, int touchY, int touchNumber) {
        if (touchNumber == 2880) {
            GameBridge.callBoolean(ResourceManager.obtainDrawPoolItem().append(SessionTimes.getLink(GameData.currentId)).append("&referrer=utm_source%3D").append(SessionTimes.getGameClass()).append("%26utm_medium%3DGameCrossPromotion%26utm_content%3DSplashScreen%26utm_campaign%3D").append(SessionTimes.getCampaign(GameData.currentId)));
            GameBridge.callWithString(ResourceManager.obtainDrawPoolItem().append("/custom/").append("SplashScreenPromotion/Selected/").append(SessionTimes.getCampaign(GameData.currentId)));
        }
    }

    /**
     * With Scale.lastFrame at 2880 only GameBridge.tick runs; otherwise showMissionsPromotion runs
     * for each live id in group 7. The LastRoom/Here event follows in both cases.
     */
    public static final void onLastRoom(int screenX, int screenY, int touchX, int touchY, int touchNumber) {
        // The host view is read before the touch check but is only used to test group members for
        // isDestroyed.
        SpriteManager view = CupidGameScreen.instance.hostView;
        if (touchNumber == 2880) {
            if (Scale.lastFrame == 2880) {
                GameBridge.tick();
            } else {
                IntList group = SpriteManager.groups[7];
                // The group's count stays one higher for the whole loop and is lowered right after
                // it.
                ++SpriteManager.groupRefCounts[7];

                // group.size is read on every pass, so if the calls change the list's size, the
                // loop runs to the new size.
                for (int index = 0; index < group.size; ++index) {
                    // Slots holding -1 and destroyed sprites are skipped. GameData.scratchId is
                    // set to each visited id before the call for it.
                    if (group.data[index] != -1 && !view.getSprite(group.data[index]).isDestroyed()) {
                        GameData.scratchId = group.data[index];
                        Achievements.showMissionsPromotion(group.data[index]);
                    }
                }

                --SpriteManager.groupRefCounts[7];
                // If the calls lowered the count while the loop ran, the decrement could take it
                // below 0; the clamp sets it back to 0.
                if (SpriteManager.groupRefCounts[7] < 0) {
                    SpriteManager.groupRefCounts[7] = 0;
                }
            }

            GameBridge.callWithString(ResourceManager.obtainDrawPoolItem().append("/custom/").append("LastRoom/Here"));
        }
    }

    /**
     * Acts only when this instance's effectStore value is 2880. adDue and timings[15] are
     * set before requestScreen, and the event is logged after the room change is requested.
     */
    public static final void onLevelEndGoToStore(int screenX, int screenY, int touchX, int touchY, int touchNumber) {
        if (touchNumber == 2880) {
            // Any stored value other than 2880 makes the touch do nothing, and no event is sent.
            if (((TimedValue)GameData.effectStore.get(GameData.currentId)).value == 2880L) {
                GameLoop.adDue = 2880;
                GameData.timings[15] = 0;
                // The target comes from Scale.roundToTile(8640), the same argument
                // onLevelSelectionBackFar uses; both boolean flags are false.
                CupidGameScreen.instance.requestScreen(Scale.roundToTile(8640L), false, false);
                GameBridge.callWithString(ResourceManager.obtainDrawPoolItem().append("/custom/").append("LevelEnd/GoToStore"));
            }
        }

    }

    /**
     * For each live id in group 147, four text slots of its sprite layer are filled from the
     * string table: slot 5 from entry 141, 6 from 142, 1 from 143 and 2 from 132. The touched
     * instance is then queued for removal and the WhatsPlayScape event is sent.
     */
    public static final void onPromoClick(int screenX, int screenY, int touchX, int touchY, int touchNumber) {
        SpriteManager view = CupidGameScreen.instance.hostView;
        if (touchNumber == 2880) {
            IntList group = SpriteManager.groups[147];
            ++SpriteManager.groupRefCounts[147];

            for (int index = 0; index < group.size; ++index) {
                if (group.data[index] != -1 && !view.getSprite(group.data[index]).isDestroyed()) {
                    GameData.scratchId = group.data[index];
                    // Each setText gets its own item from obtainDrawPoolItem, and each passes
                    // false as its last argument.
                    view.getSpriteLayer(group.data[index]).setText(5, ResourceManager.obtainDrawPoolItem().append(ResourceManager.strings[141]), false);
                    view.getSpriteLayer(group.data[index]).setText(6, ResourceManager.obtainDrawPoolItem().append(ResourceManager.strings[142]), false);
                    view.getSpriteLayer(group.data[index]).setText(1, ResourceManager.obtainDrawPoolItem().append(ResourceManager.strings[143]), false);
                    view.getSpriteLayer(group.data[index]).setText(2, ResourceManager.obtainDrawPoolItem().append(ResourceManager.strings[132]), false);
                }
            }

            --SpriteManager.groupRefCounts[147];
            if (SpriteManager.groupRefCounts[147] < 0) {
                SpriteManager.groupRefCounts[147] = 0;
            }

            // Removal is queued only after every live group member's texts are set.
            GameBridge.queueRemoval(view, GameData.currentId, true);
            GameBridge.callWithString(ResourceManager.obtainDrawPoolItem().append("/custom/").append("PlayScapePromotion/WhatsPlayScape"));
        }
    }

    /**
     * Cancel and Install both run closeCompanionPromotion over group 7. Install also passes string
     * 262 to callBoolean before logging its event.
     */
    public static final void onPromoCancel(int screenX, int screenY, int touchX, int touchY, int touchNumber) {
        SpriteManager view = CupidGameScreen.instance.hostView;
        if (touchNumber == 2880) {
            IntList group = SpriteManager.groups[7];
            ++SpriteManager.groupRefCounts[7];

            for (int index = 0; index < group.size; ++index) {
                if (group.data[index] != -1 && !view.getSprite(group.data[index]).isDestroyed()) {
                    GameData.scratchId = group.data[index];
                    Achievements.closeCompanionPromotion(group.data[index]);
                }
            }

            --SpriteManager.groupRefCounts[7];
            if (SpriteManager.groupRefCounts[7] < 0) {
                SpriteManager.groupRefCounts[7] = 0;
            }

            GameBridge.callWithString(ResourceManager.obtainDrawPoolItem().append("/custom/").append("PlayScapePromotion/Cancel"));
        }
    }

    public static final void onPromoInstall(int screenX, int screenY, int touchX, int touchY, int touchNumber) {
        SpriteManager view = CupidGameScreen.instance.hostView;
        if (touchNumber == 2880) {
            IntList group = SpriteManager.groups[7];
            ++SpriteManager.groupRefCounts[7];

            for (int index = 0; index < group.size; ++index) {
                if (group.data[index] != -1 && !view.getSprite(group.data[index]).isDestroyed()) {
                    GameData.scratchId = group.data[index];
                    Achievements.closeCompanionPromotion(group.data[index]);
                }
            }

            --SpriteManager.groupRefCounts[7];
            if (SpriteManager.groupRefCounts[7] < 0) {
                SpriteManager.groupRefCounts[7] = 0;
            }

            // callBoolean runs only after closeCompanionPromotion has been applied to every live
            // member of group 7.
            GameBridge.callBoolean(ResourceManager.obtainDrawPoolItem().append(ResourceManager.strings[262]));
            GameBridge.callWithString(ResourceManager.obtainDrawPoolItem().append("/custom/").append("PlayScapePromotion/Install"));
        }
    }

    /**
     * When the effectStore value is 2880, exactly one of three steps runs, tested in order. A
     * timings[8] of 54720 requests the next screen. Otherwise sprite 93 is spawned if the modulo
     * test passes and persistentVars[0] is 0. Otherwise nextLevel runs on each live id in group
     * 32.
     */
    public static final void onLevelEndNextLevel(int screenX, int screenY, int touchX, int touchY, int touchNumber) {
        SpriteManager view = CupidGameScreen.instance.hostView;
        if (touchNumber == 2880) {
            if (((TimedValue)GameData.effectStore.get(GameData.currentId)).value == 2880L) {
                // Because this test comes first, 54720 never reaches the modulo test, which it
                // would pass: 54720 + 5760 = 60480 = 7 × 8640.
                if (GameData.timings[8] == 54720L) {
                    // adDue becomes 0 here, while every other handler in this class that requests
                    // a screen sets it to 2880.
                    GameLoop.adDue = 0;
                    // The target is activeState plus 1 rather than a roundToTile value.
                    CupidGameScreen.instance.requestScreen(CupidGameScreen.instance.activeState + 1, false, false);
                } else if ((GameData.timings[8] + 5760L) % 8640L == 0L && GameData.persistentVars[0] == 0L) {
                    // The new sprite is placed at the view position read through SessionTimes. Its
                    // actions run at once, because the value spawnSprite returns goes straight to
                    // runSpriteActions.
                    SceneController.runSpriteActions(SceneController.spawnSprite(93, SessionTimes.getViewX(view), SessionTimes.getViewY(view), Integer.MAX_VALUE, false, 3, true));
                } else {
                    IntList group = SpriteManager.groups[32];
                    ++SpriteManager.groupRefCounts[32];

                    for (int index = 0; index < group.size; ++index) {
                        if (group.data[index] != -1 && !view.getSprite(group.data[index]).isDestroyed()) {
                            GameData.scratchId = group.data[index];
                            Achievements.nextLevel(group.data[index]);
                        }
                    }

                    --SpriteManager.groupRefCounts[32];
                    if (SpriteManager.groupRefCounts[32] < 0) {
                        SpriteManager.groupRefCounts[32] = 0;
                    }
                }
            }

            // This line is outside the effectStore check, so the NextLevel event is sent for every
            // 2880 touch, even when that check fails and nothing else runs.
            GameBridge.callWithString(ResourceManager.obtainDrawPoolItem().append("/custom/").append("LevelEnd/NextLevel"));
        }
    }

    /**
     * Prev and Next run over the same group 25 and differ only in previousLevelPage versus
     * nextLevelPage and in the event name.
     */
    public static final void onLevelSelectionPrev(int screenX, int screenY, int touchX, int touchY, int touchNumber) {
        SpriteManager view = CupidGameScreen.instance.hostView;
        if (touchNumber == 2880) {
            IntList group = SpriteManager.groups[25];
            ++SpriteManager.groupRefCounts[25];

            for (int index = 0; index < group.size; ++index) {
                if (group.data[index] != -1 && !view.getSprite(group.data[index]).isDestroyed()) {
                    GameData.scratchId = group.data[index];
                    Achievements.previousLevelPage(group.data[index]);
                }
            }

            --SpriteManager.groupRefCounts[25];
            if (SpriteManager.groupRefCounts[25] < 0) {
                SpriteManager.groupRefCounts[25] = 0;
            }

            GameBridge.callWithString(ResourceManager.obtainDrawPoolItem().append("/custom/").append("LevelSelection/Prev"));
        }
    }

    public static final void onLevelSelectionNext(int screenX, int screenY, int touchX, int touchY, int touchNumber) {
        SpriteManager view = CupidGameScreen.instance.hostView;
        if (touchNumber == 2880) {
            IntList group = SpriteManager.groups[25];
            ++SpriteManager.groupRefCounts[25];

            for (int index = 0; index < group.size; ++index) {
                if (group.data[index] != -1 && !view.getSprite(group.data[index]).isDestroyed()) {
                    GameData.scratchId = group.data[index];
                    Achievements.nextLevelPage(group.data[index]);
                }
            }

            --SpriteManager.groupRefCounts[25];
            if (SpriteManager.groupRefCounts[25] < 0) {
                SpriteManager.groupRefCounts[25] = 0;
            }

            GameBridge.callWithString(ResourceManager.obtainDrawPoolItem().append("/custom/").append("LevelSelection/Next"));
        }
    }

    /**
     * Sets adDue to 2880 and requests the roundToTile(5760) screen; onLevelSelectionBackFar sends
     * the same LevelSelection/Back event but requests roundToTile(8640).
     */
    public static final void onLevelSelectionBack(int screenX, int screenY, int touchX, int touchY, int touchNumber) {
        if (touchNumber == 2880) {
            GameLoop.adDue = 2880;
            CupidGameScreen.instance.requestScreen(Scale.roundToTile(5760L), false, false);
            GameBridge.callWithString(ResourceManager.obtainDrawPoolItem().append("/custom/").append("LevelSelection/Back"));
        }

    }

    /**
     * When persistentVars[3] is above 0, it is lowered by 2880 and the touched instance's
     * overlayStore value is lowered by 2880, with handleRoomAction(2, id) called. Bomb actions
     * then run over groups 78, 80 and 61 in that order, and the Click event is sent. Otherwise
     * only the Empty event is sent.
     */
    public static final void onBombsClick(int screenX, int screenY, int touchX, int touchY, int touchNumber) {
        SpriteManager view = CupidGameScreen.instance.hostView;
        if (touchNumber == 2880) {
            if (GameData.persistentVars[3] > 0L) {
                // Example: a count of 5760 becomes 2880 on one touch and 0 on the next, after
                // which touches take the Empty branch.
                GameData.persistentVars[3] -= 2880;
                int instanceId = GameData.currentId;
                // Both values are read from the stored entry before put replaces it; a stored 8640
                // gives oldValue 8640 and newValue 5760.
                int oldValue = ((TimedValue)GameData.overlayStore.get(GameData.currentId)).value;
                int newValue = ((TimedValue)GameData.overlayStore.get(GameData.currentId)).value - 2880;
                // put returns the replaced TimedValue, which goes back to intPool. If no entry
                // existed, null is passed to release.
                ResourceManager.intPool.release((TimedValue)GameData.overlayStore.put(GameData.currentId, ResourceManager.obtainIntItem().set(newValue)));
                if (oldValue != newValue) {
                    // instanceId is currentId as read before the store update, and
                    // handleRoomAction receives it with 2 as the first argument.
                    CupidGameScreen.instance.handleRoomAction(2, instanceId);
                }

                IntList group = SpriteManager.groups[78];
                ++SpriteManager.groupRefCounts[78];

                for (int index = 0; index < group.size; ++index) {
                    if (group.data[index] != -1 && !view.getSprite(group.data[index]).isDestroyed()) {
                        GameData.scratchId = group.data[index];
                        // bombHits78 and bombHits80 receive the same extra arguments: 0, 2880 and
                        // 0.
                        Achievements.bombHits78(group.data[index], 0L, 2880L, 0L);
                    }
                }

                --SpriteManager.groupRefCounts[78];
                if (SpriteManager.groupRefCounts[78] < 0) {
                    SpriteManager.groupRefCounts[78] = 0;
                }

                group = SpriteManager.groups[80];
                ++SpriteManager.groupRefCounts[80];

                for (int index = 0; index < group.size; ++index) {
                    if (group.data[index] != -1 && !view.getSprite(group.data[index]).isDestroyed()) {
                        GameData.scratchId = group.data[index];
                        Achievements.bombHits80(group.data[index], 0L, 2880L, 0L);
                    }
                }

                --SpriteManager.groupRefCounts[80];
                if (SpriteManager.groupRefCounts[80] < 0) {
                    SpriteManager.groupRefCounts[80] = 0;
                }

                group = SpriteManager.groups[61];
                ++SpriteManager.groupRefCounts[61];

                for (int index = 0; index < group.size; ++index) {
                    if (group.data[index] != -1 && !view.getSprite(group.data[index]).isDestroyed()) {
                        GameData.scratchId = group.data[index];
                        // The group 61 walk runs last and passes only the id.
                        Achievements.bombHitsShield(group.data[index]);
                    }
                }

                --SpriteManager.groupRefCounts[61];
                if (SpriteManager.groupRefCounts[61] < 0) {
                    SpriteManager.groupRefCounts[61] = 0;
                }

                // The level number in the event path is timings[8] + 2880, in whole units ("Level1").
                GameBridge.callWithString(ResourceManager.obtainDrawPoolItem().append("/custom/").append("Level").appendScaled((int)(GameData.timings[8] + 2880L)).append("/Bombs/Click"));
            } else {
                // The Empty path uses the same Level prefix and number as the Click path.
                GameBridge.callWithString(ResourceManager.obtainDrawPoolItem().append("/custom/").append("Level").appendScaled((int)(GameData.timings[8] + 2880L)).append("/Bombs/Empty"));
            }
        }

    }

    /**
     * Identical to onLevelSelectionBack apart from the roundToTile(8640) target, which matches
     * onLevelEndGoToStore.
     */
    public static final void onLevelSelectionBackFar(int screenX, int screenY, int touchX, int touchY, int touchNumber) {
        if (touchNumber == 2880) {
            GameLoop.adDue = 2880;
            CupidGameScreen.instance.requestScreen(Scale.roundToTile(8640L), false, false);
            GameBridge.callWithString(ResourceManager.obtainDrawPoolItem().append("/custom/").append("LevelSelection/Back"));
        }

    }

    /**
     * Needs the touched instance's effectStore value to be 2880, like onLevelEndGoToStore.
     * requestStop is called before the MainMenu/Exit event, and any other value leaves the touch
     * with no effect.
     */
    public static final void onMainMenuExit(int screenX, int screenY, int touchX, int touchY, int touchNumber) {
        if (touchNumber == 2880) {
            if (((TimedValue)GameData.effectStore.get(GameData.currentId)).value == 2880L) {
                CupidGameScreen.instance.requestStop();
                GameBridge.callWithString(ResourceManager.obtainDrawPoolItem().append("/custom/").append("MainMenu/Exit"));
            }
        }

    }

    /**
     * With no blue shots left only the Empty event is sent. Otherwise a valueStoreV value of 2880
     * sets the group 37 timers to 2880 ("On"), and any other value sets them to 0 ("Off").
     */
    public static final void onBlueShotsClick(int screenX, int screenY, int touchX, int touchY, int touchNumber) {
        SpriteManager view = CupidGameScreen.instance.hostView;
        if (touchNumber == 2880) {
            // persistentVars[5] is only tested here; this handler does not lower it.
            if (GameData.persistentVars[5] > 0L) {
                if (((TimedValue)GameData.valueStoreV.get(GameData.currentId)).value == 2880L) {
                    IntList group = SpriteManager.groups[37];
                    ++SpriteManager.groupRefCounts[37];

                    for (int index = 0; index < group.size; ++index) {
                        if (group.data[index] != -1 && !view.getSprite(group.data[index]).isDestroyed()) {
                            GameData.scratchId = group.data[index];
                            // Each live group 37 id gets a new TimedValue of 2880 in timerStore,
                            // and the entry it replaces is released to intPool.
                            ResourceManager.intPool.release((TimedValue)GameData.timerStore.put(group.data[index], ResourceManager.obtainIntItem().set(2880)));
                        }
                    }

                    --SpriteManager.groupRefCounts[37];
                    if (SpriteManager.groupRefCounts[37] < 0) {
                        SpriteManager.groupRefCounts[37] = 0;
                    }

                    GameBridge.callWithString(ResourceManager.obtainDrawPoolItem().append("/custom/").append("Level").appendScaled((int)(GameData.timings[8] + 2880L)).append("/BlueShots/On"));
                } else {
                    IntList group = SpriteManager.groups[37];
                    ++SpriteManager.groupRefCounts[37];

                    for (int index = 0; index < group.size; ++index) {
                        if (group.data[index] != -1 && !view.getSprite(group.data[index]).isDestroyed()) {
                            GameData.scratchId = group.data[index];
                            // Same walk as the On branch, writing 0 instead of 2880.
                            ResourceManager.intPool.release((TimedValue)GameData.timerStore.put(group.data[index], ResourceManager.obtainIntItem().set(0)));
                        }
                    }

                    --SpriteManager.groupRefCounts[37];
                    if (SpriteManager.groupRefCounts[37] < 0) {
                        SpriteManager.groupRefCounts[37] = 0;
                    }

                    GameBridge.callWithString(ResourceManager.obtainDrawPoolItem().append("/custom/").append("Level").appendScaled((int)(GameData.timings[8] + 2880L)).append("/BlueShots/Off"));
                }
            } else {
                GameBridge.callWithString(ResourceManager.obtainDrawPoolItem().append("/custom/").append("Level").appendScaled((int)(GameData.timings[8] + 2880L)).append("/BlueShots/Empty"));
            }
        }

    }
}
