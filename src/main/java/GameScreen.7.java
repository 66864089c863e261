import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public final class GameScreen extends BaseCanvas implements Runnable, CommandListener {

	private static final byte ST_COUNTDOWN = 1;
	private static final byte ST_RESULTS   = 2;
	private static final byte ST_RACING    = 3;

	public Config track           = null;
	private Actor[] cars          = null;
	private Hud            hud           = null;
	private LevelData         hud2          = null;

	private boolean        paused        = false;
	private boolean        finished2     = false;

	private Display        display       = null;
	private boolean        running       = true;
	private Font           font          = null;
	private Thread         thread        = null;

	// ---- static data ----
	private static int[] laneOrder    = {0, 1, 2, 3, 4, 5, 6, 7};

	// ---- graphics assets ----
	private Image backgroundImage = null;
	private Image background      = null;
	private Image buttonImage2    = null;
	private Image spriteSheet     = null;
	private Image[] bannerImages  = new Image[6];
	private Image titleImage      = null;
	private Image hintImage       = null;
	private Image extraImage      = null;
	private Image gaugeImage      = null;
	private Image[] arrowImages   = new Image[2];
	private Image bigMapSelectImage  = null;
	private Image checkIcon       = null;
	private Image imageAI         = null;
	private Image barImage        = null;
	private Graphics graphics     = null;

	// ---- layout flags ----
	private boolean altLayout     = false;

	// ---- input state ----
	private int     pendingInput  = 0;
	private boolean pointerPressed = false;

	// ---- touch input ----
	private boolean touchEnabled  = true;
	private short[] touchPos = new short[2];

	// ---- game state ----
	private byte gameState     = 0;
	private boolean altMode        = false;
	private byte animFrame      = 0;
	private byte revealCount    = 0;
	private short fadeHeight     = 0;
	private short barX           = 0;
	private byte activeCount   = 0;
	private byte[] prizeFlags        = null;
	private byte roundIndex     = 0;
	private int rowCount        = 0;
	private int bonusStep     = 0;
	private int tick          = 0;
	private byte blinkPhase2    = 0;
	private short comboCount     = 0;
	private byte comboType      = 0;
	private byte animFrame2     = 0;
	private int bonusTimer    = 0;
	private boolean[] completed         = null;
	private int mapProgress;
	private boolean[] achieved         = new boolean[8];
	private byte blinkPhase     = 0;
	private boolean blinkActive   = false;
	private long elapsedTime   = 0;
	private int elapsed       = 0;
	private short offsetX        = 0;
	private short dragX       = 0;
	private short dragY       = 0;
	private byte markerBob      = 0;
	private byte[] bonusFlags          = null;
	private boolean blinkOn       = false;
	private byte blinkPeriod    = 5;
	private byte blinkTimer     = 0;
	private byte currentStage   = -1;
	private byte recordTrack    = 0;
	private int[][] gridValues     = null;
	private Form form           = null;
	private Command okCommand   = null;
	private TextField nameField = null;
	private byte selectedIndex          = -1;

	public  byte[] counts    = new byte[4];

	// ---- bonus race ----
	private boolean bonusRound    = false;

	private String titleText        = null;
	private String subtitleText       = null;

	public  static byte       currentMode  = -1;
	private byte    steerTilt    = 0;
	private byte    bobPhase   = 0;
	private long    startTime    = 0;
	private long    actionTime = 0;
	public byte    mode       = 0;
	private byte    targetCar  = -1;
	private int     flashCounter = 0;

	// ===================================================================
	//  Game logic update
	// ===================================================================

	private void update() {
		// Both captions are cleared on every tick so that only the state handled below can show
		// one; a stale race caption never carries into the results.
		titleText = null;
		subtitleText = null;
		switch (gameState) {
		case ST_COUNTDOWN: {
			bonusTimer = 0;
			// A startTime of 0 means the countdown has not begun; the first tick only stamps the
			// clock, and the next 4000 ms step the countdown symbol.
			if (startTime == 0) {
				startTime = System.currentTimeMillis();
				cars[0].missileFrame = 0;
			} else if (System.currentTimeMillis() - startTime < 4000) {
				cars[0].advanceSymbol();
			} else {
				// Once the countdown ends, every car is reset and upgraded before the slots are
				// laid out, and elapsedTime is zeroed so updateRace treats its first frame as
				// having a zero delta.
				int i = cars.length - 1;
				while (i >= 0) {
					cars[i].resetAll();
					cars[i].applyUpgrades();
					i--;
				}

				layoutSlots();
				startTime = 0;
				elapsedTime = 0;
				cars[0].missileFrame = -1;
				// A challenge whose rule column 4 is set preloads the player's second queue slot.
				// The challenge counters are cleared only when that rule is not set.
				if (mode == 2 && GameData.challengeRules[selectedIndex][4] != 0) {
					cars[0].queue[1][0] = 7;
					cars[0].queue[1][1] = 3;
				} else {
					if (mode == 2) {
						int j = 0;
						while (j < counts.length) {
							counts[j] = 0;
							j++;
						}
					}

				}
				gameState = ST_RACING;
				break;
			}
			break;
		}
		case ST_RESULTS: {
			int[] motion = new int[2];
			bonusTimer = 0;
			comboType = 0;
			comboCount = 0;

			// Input is dropped until five rows, or every car if there are fewer, have been
			// revealed, so the results cannot be skipped part way through.
			if (revealCount < 5 && revealCount < cars.length) {
				pendingInput = 0;
			} else {
				if (titleText != GameData.confirmText) {
					titleText = GameData.confirmText;
				}
			}

			if ((pendingInput & 256) == 256 || (pendingInput & 16) == 16) {
				if (mode == 2 || (mode == 1 && bonusRound)) {
					tryAdvance();
				} else {
					pendingInput = 0;
					boolean newRecord = false;
					for (int i = 0; i < gridValues[track.trackIndex].length; i++) {
						// A -1 entry is an empty slot, and a lower score beats a stored one. The
						// first such slot found marks a new record.
						if (gridValues[track.trackIndex][i] == -1 || gridValues[track.trackIndex][i] > cars[0].getScore()) {
							recordTrack = track.trackIndex;
							newRecord = true;
							break;
						}
					}
					if (newRecord) {
						// Ask for a name to store with the new record time
						int time = cars[0].getScore();
						if (form == null) {
							form = new Form(GameData.nameFormTitle);
							nameField = new TextField("", "", 100, 0);
							form.setCommandListener(this);
							okCommand = new Command(GameData.confirmText, 4, 0);
						} else {
							for (int i = form.size() - 1; i >= 0; i--) {
								form.delete(i);
							}
						}
						nameField.setString("");
						form.append("\u6240\u7528\u65f6\u95f4:");
						// The score is printed as MM:SS:CC, with 6000 units per minute and 100 per
						// second; 7523 prints as 01:15:23.
						String s = "" + time / 6000 / 10 + time / 6000 % 10
								+ ":" + time % 6000 / 100 / 10 + time % 6000 / 100 % 10 + ":"
								+ time % 100 / 10 + time % 10;
						form.append(s);
						form.append("\u59d3\u540d:(\u4e0d\u8d85\u8fc76\u4e2a\u5b57\u7b26)");
						form.append(nameField);
						form.addCommand(okCommand);
						display.setCurrent(form);
						repaint();
					} else {
						tryAdvance();
					}
				}

			} else {
				if (steerTilt > 0) {
					steerTilt--;
				}
				for (int i = 0; i < cars.length; i++) {
					computeMotion(motion, i);
					cars[i].advance(angleBucket(motion[1]), track.getCurve(), (byte)i);
					cars[i].resetRound();
				}
				hud.refresh();
				// The fade grows by 10 per tick up to 160, which takes 16 ticks. No row is
				// revealed until it is complete.
				if (fadeHeight < 160) {
					fadeHeight += 10;
					if (fadeHeight >= 160) {
						fadeHeight = 160;
					}

					break;
				} else if (revealCount < 5 && revealCount < cars.length) {
					activeCount++;
					if (activeCount > 5) {
						activeCount = 0;
						revealCount++;
					}
					// activeCount runs from 0 to 5, so each row spends two ticks at each of three
					// positions: off the left edge, 6 px right of centre, then centred on the 240
					// px width.
					switch (activeCount / 2) {
					case 0:
						barX = (short)(5 - imageAI.getWidth());
						break;
					case 1:
						barX = (short)(((240 - imageAI.getWidth()) >> 1) + 6);
						break;
					case 2:
						barX = (short)((240 - imageAI.getWidth()) >> 1);
						break;
					}

				}

			}

			break;
		}
		case ST_RACING: {
			updateRace();
			break;
		}
		}
		if (track != null) {
			track.update();
		}
	}

	/**
	 * A bonus round goes straight back to a fresh countdown; any other race ends on the results.
	 */
	public final void reset() {
		if (bonusRound) {
			gameState = ST_COUNTDOWN;
			loadScreen(GameData.raceScreen);
		} else {
			gameState = ST_RESULTS;
		}
	}

	private void tryAdvance() {
		if (revealCount < 5 && revealCount < cars.length) {
			return;
		}
		if (mode == 1) {
			// Stages 3, 5, 7 and 10 are timed and look up timeLimits[currentStage - 3]. Stage 10
			// reads index 7, so that table needs at least 8 entries.
			if (currentStage != 3 && currentStage != 5 && currentStage != 7 && currentStage != 10) {
				if (prizeFlags[0] != 0 && hud2.getRoundStatus(roundIndex) != 0) {
					setScreen(25, GameData.promptTexts[1] + GameData.resultTexts[0]);
				} else {
					gameState = ST_COUNTDOWN;
					revealCount = 0;
					fadeHeight = 0;
					activeCount = 0;
					loadScreen(GameData.raceScreen);
					roundIndex++;
				}
			} else if (cars[0].getScore() / 100 >= GameData.timeLimits[currentStage - 3]) {
				setScreen(25, GameData.promptTexts[1] + GameData.resultTexts[0]);
			} else {
				gameState = ST_COUNTDOWN;
				revealCount = 0;
				fadeHeight = 0;
				activeCount = 0;
				loadScreen(GameData.raceScreen);
				roundIndex++;
			}
		} else if (mode == 2) {
			// 20 stands for "passed"; any failed challenge rule zeroes it. A rule value of 0, or
			// -1 for column 5, disables that check.
			rowCount = 20;
			if (GameData.challengeRules[selectedIndex][1] != 0 && cars[0].getScore() / 100 >= GameData.challengeRules[selectedIndex][1]) {
				rowCount = 0;
			}

			int n = selectedIndex;
			if (GameData.challengeRules[n][5] != -1 && counts[2] > GameData.challengeRules[n][5]) {
				rowCount = 0;
			}

			if (GameData.challengeRules[n][6] != 0 && counts[1] < GameData.challengeRules[n][6]) {
				rowCount = 0;
			}

			if (GameData.challengeRules[n][7] != 0 && cars[0].handicap > GameData.challengeRules[selectedIndex][7]) {
				rowCount = 0;
			}

			if (GameData.challengeRules[n][9] != 0 && counts[0] < GameData.challengeRules[n][9]) {
				rowCount = 0;
			}

			if (GameData.challengeRules[n][11] != 0 && counts[3] < GameData.challengeRules[n][11]) {
				rowCount = 0;
			}

			if (rowCount == 0) {
				rowCount = 0;
				setScreen(25, GameData.promptTexts[1] + GameData.resultTexts[0]);
			} else {
				// An already completed challenge pays no second reward.
				if (completed[selectedIndex]) {
					loadScreen(GameData.completedScreen);
					return;
				}
				rowCount = GameData.shopPrices[selectedIndex][1];
				// The reward is paid out in five steps; a price of 500 gives steps of 100.
				bonusStep = rowCount / 5;
				setScreen(20, GameData.rewardPrefix + rowCount + GameData.rewardSuffix);
			}
		} else {
			rowCount = 0;
			int i = 0;
			// The first unclaimed prize among the first three picks an odd column, 2i+1, in the
			// price row for this prize count. Index 1 reads column 3, and the row index needs at
			// least two flags.
			while (i < 3 && i < prizeFlags.length) {
				if (prizeFlags[i] == 0) {
					rowCount = GameData.partPriceTable[prizeFlags.length - 2][(i << 1) + 1];
					break;
				}
				i++;
			}
			if (rowCount == 0) {
				setScreen(24, null);
			} else {
				bonusStep = rowCount / 5;
				setScreen(20, GameData.rewardPrefix + rowCount + GameData.rewardSuffix);
			}
		}
	}

	private void updateRace() {
		if (titleText != GameData.raceTitle) {
			titleText = GameData.raceTitle;
		}

		if (subtitleText != GameData.raceSubtitle) {
			subtitleText = GameData.raceSubtitle;
		}

		if (touchEnabled && pointerPressed) {
			int x = 240 - GameData.buttonRects[1][2];
			int y = 320 - GameData.buttonRects[8][3] - 20;
			if (checkPointerRect(touchPos[0], touchPos[1], x, y, GameData.buttonRects[1][2], GameData.buttonRects[1][3])) {
				pendingInput |= 32;
			}
			x = 240 - GameData.buttonRects[8][2] - 25;
			y += 20;
			if (checkPointerRect(touchPos[0], touchPos[1], x, y, GameData.buttonRects[8][2], GameData.buttonRects[8][3])) {
				pendingInput |= 32;
			}
			x = 240 - GameData.buttonRects[8][2] - 25 - GameData.buttonRects[0][2] + 4 + 5;
			y = 320 - GameData.buttonRects[0][3] + 8;
			if (checkPointerRect(touchPos[0], touchPos[1], x - 3, y, barImage.getWidth(), 12)) {
				pendingInput |= 128;
			}
		}
		touchEvent();
		if (elapsedTime == 0) {
			elapsedTime = System.currentTimeMillis();
			elapsed = 0;
		} else {
			// elapsedTime advances by exactly the measured delta, so frame times add up without
			// drift.
			elapsed = (int)(System.currentTimeMillis() - elapsedTime);
			elapsedTime += elapsed;
		}
		if (currentMode != -1) {
			if (actionTime == 0) {
				actionTime = System.currentTimeMillis();
			} else if (System.currentTimeMillis() - actionTime > 3000L) {
				currentMode = -1;
				actionTime = 0;
			}
		}
		// The bits 256 and 512 take priority over all other input, and the whole mask is cleared
		// when they act.
		if ((pendingInput & 256) == 256) {
			setScreen(21, null);
			pendingInput = 0;
			return;
		}
		if ((pendingInput & 512) == 512) {
			setScreen(15, GameData.raceSubtitle);
			pendingInput = 0;
			return;
		}
		if (!bonusRound) {
			// Holding both 4 and 8 cancels both.
			if ((pendingInput & 4) == 4 && (pendingInput & 8) == 8) {
				pendingInput ^= 4;
				pendingInput ^= 8;
			}

			if ((pendingInput & 32) == 32) {
				pendingInput ^= 32;
				cars[0].swapQueue();
			} else if ((pendingInput & 64) == 64) {
				pendingInput ^= 64;
				cars[0].swapQueue();
			} else if ((pendingInput & 16) == 16) {
				if (cars[0].applyQueued(targetCar == -1 ? null : cars[targetCar])) {
					hud.onItemUsed();
				}
				pendingInput ^= 16;
			}

			if ((pendingInput & 1) == 1) {
				if (cars[0].getBoostLevel() == 100) {
					cars[0].addStatus((byte) 4);
					cars[0].resetBoost();
				}
				pendingInput ^= 1;
			}
			if ((pendingInput & 2) == 2) {
				cars[0].setFlag((byte) 8);
				flashCounter++;
				if (flashCounter > 5) {
					flashCounter = 0;
				}

			} else {
				cars[0].clearBrake((byte) 8);
			}

			// While cooldowns[3] is non-zero, the 4 and 8 inputs set the opposite flags from the
			// normal mapping.
			if (cars[0].cooldowns[3] != 0) {
				if ((pendingInput & 4) == 4) {
					cars[0].setFlag((byte) 4);
				} else if ((pendingInput & 8) == 8) {
					cars[0].setFlag((byte) 2);
				} else {
					cars[0].setFlag((byte) 1);
				}
			} else if ((pendingInput & 4) == 4) {
				cars[0].setFlag((byte) 2);
			} else if ((pendingInput & 8) == 8) {
				cars[0].setFlag((byte) 4);
			} else {
				cars[0].setFlag((byte) 1);
			}

			// The 128 input acts only at full charge. Using it ends the frame early, so the
			// remaining updates wait until the next tick.
			if ((pendingInput & 128) == 128) {
				if (hud.getCharge() == 100) {
					hud.consumeCharge();
					counts[0]++;
					handleInput((short) 2048);
					pendingInput ^= 128;
					return;
				}
				pendingInput ^= 128;
			}
		} else {
			pendingInput = 0;
			moveUnit(0);
		}
		int zone = track.checkZone(cars[0].distance + 10, 15);
		if (zone != 0) {
			// comboCount is a 2000 ms display timer, counted down by the frame delta.
			comboCount = 2000;
			comboType = 1;
			if (zone == 2) {
				comboType = 2;
			}
		}
		if (comboCount > 0) {
			comboCount -= elapsed;
			if (comboCount <= 0) {
				comboCount = 0;
			}
		}
		blinkPhase2++;
		if (blinkPhase2 > 2) {
			blinkPhase2 = 0;
		}
		animFrame2++;
		if (animFrame2 > 8) {
			animFrame2 = 0;
		}
		tick++;
		if (tick > 5) {
			tick = 0;
		}
		animFrame++;
		animFrame = (byte)(animFrame % 4);

		if (cars[0].pending[0] != -1 && !achieved[cars[0].pending[0]]) {
			achieved[cars[0].pending[0]] = true;
			showAchievement();
			int i = 0;
			// itemNames has fewer entries than pending indices: pending values 4 and 5 step back
			// one, and 6 and above step back two, so 6 reads itemNames[4].
			if (cars[0].pending[0] > 5) {
				i--;
			}
			if (cars[0].pending[0] > 3) {
				i--;
			}
			setScreen(26, GameData.itemNames[cars[0].pending[0] + i] + GameData.unlockTexts[0]);
		} else if (cars[0].pending[0] != -1) {
			cars[0].commitQueue();
		} else if (cars[0].queue[0][0] != -1) {
			showTip((byte) 3);
		}

		int[] motion = new int[2];
		if (mode != 2 || GameData.challengeRules[selectedIndex][8] != 0) {
			hud.charge(elapsed);
			if (hud.getCharge() == 100) {
				showTip((byte) 2);
			}
		}
		if (cars[0].isCharging()) {
			steerTilt++;
			if (steerTilt >= 5) {
				steerTilt = 5;
			}
		} else if (cars[0].isBraking()) {
			steerTilt--;
			if (steerTilt <= -5) {
				steerTilt = -5;
			}
		} else {
			if (steerTilt > 0) {
				steerTilt--;
			} else {
				if (steerTilt < 0) {
					steerTilt++;
				}
			}
		}
		blinkActive = false;
		int j = 0;
		while (j < cars.length) {
			cars[j].addBoost(elapsed);
			if (j == 0 && cars[j].getBoostLevel() == 100) {
				showTip((byte) 1);
			}

			cars[j].updateHeading(track.angleAt(cars[j].distance));
			boolean ahead = computeMotion(motion, j);
			cars[j].advance(angleBucket(motion[1]), track.getCurve(), (byte) j);
			// advance can end the race. The loop stops at once, so the cars after this one are not
			// moved in that frame.
			if (gameState != ST_RACING) {
				return;
			}
			if (!ahead) {
				motion[0] = -motion[0];
			}
			// The player's sideways push is divided by 7 and the other cars' by 10. Its sign flips
			// when the track angle does not exceed the heading.
			cars[j].applyDrift(j == 0 ? motion[0] / 7 : motion[0] / 10, Config.driftFactor());
			cars[j].tick(elapsed);
			cars[j].accelerate(elapsed);
			if (j == 0) {
				if (bonusTimer > 0) {
					bonusTimer -= elapsed;
				}
				if (bonusTimer < 0) {
					bonusTimer = 0;
				}
			} else {
				// The player's turn, at index 0, has already counted the timer down this frame. A
				// new 1000 ms timer starts only when it has reached zero, so contact registers at
				// most once per second.
				if (bonusTimer == 0 && cars[0].collidesWith(cars[j])) {
					bonusTimer = 1000;
				}
				moveUnit(j);
				applySkill(j);
			}

			j++;
		}

		assignTurnOrder();
		track.scroll(elapsed);
		track.refresh();
		cars[0].updateAnimation();
		if (hud.updateEffect(elapsed)) {
			cars[0].state = 0;
			if (hud.hudMode == 4) {
				cars[0].clearBonus();
			}
		}
		// Look ahead of the player for a car to target while a queued item in range 3-6 is held
		for (int i = 19; i > 0 && cars[0].queue[1][0] > 2 && cars[0].queue[1][0] < 7; i--) {
			if (cars[0].distance == track.positionAt(track.baseIndex + i)) {
				break;
			}
			if (i >= 3) {
				for (j = 1; j < cars.length; j++) {
					if (cars[j].distance == track.positionAt(track.baseIndex + i)) {
						targetCar = (byte) j;
						return;
					}
				}
			}
		}
		targetCar = -1;
		if (cars[0].energy > 0) {
			bobPhase = (byte)((bobPhase + 1) % 2);
		} else {
			bobPhase = 0;
		}
		if (blinkActive) {
			blinkPhase++;
			blinkPhase %= 6;
		}
	}

	// Rotates the car's speed by its heading error into output; returns whether the track angle exceeds the heading
	private  boolean  computeMotion(int[] output, int carIdx) {
		int d = angleBucket(track.angleAt(cars[carIdx].distance) - cars[carIdx].getHeading());
		output[0] = 0;
		output[1] = 0;

		// A heading error of up to 5 buckets passes energy straight through as forward speed, with
		// no sideways part.
		if (d > 5) {
			int sin = Config.sin(d);
			int cos = Config.cos(d);
			output[0] = ((output[0] * cos) - (cars[carIdx].energy * sin)) >> 16;
			output[1] = ((output[0] * sin) + (cars[carIdx].energy * cos)) >> 16;
		} else {
			output[0] = 0;
			output[1] = cars[carIdx].energy;
		}
		// The player snaps to the track heading when the last curve entry is below 15 buckets and
		// neither flag 2 nor flag 4 is set.
		if (carIdx == 0 && angleBucket(((int)track.curves[track.curves.length-1][0])) < 15
			&& (cars[0].flags & 2) != 2 && (cars[0].flags & 4) != 4) {
			// Snap the player's heading to the track
			output[0] = 0;
			output[1] = cars[carIdx].energy;
			cars[carIdx].heading = (short)track.angleAt(cars[carIdx].distance);
		}
		return (track.angleAt(cars[carIdx].distance) - cars[carIdx].getHeading()) > 0;
	}

	// ===================================================================
	//  Rendering
	// ===================================================================

	private void drawOverlay() {
		drawImageAt(graphics, arrowImages[0], offsetX, 0);
		drawImageAt(graphics, arrowImages[1], offsetX + arrowImages[0].getWidth(), 0);
		// The previous stage index is clamped at 0, so with mapProgress 0 the marker sits on the
		// first stage.
		drawSpriteRect( graphics, bigMapSelectImage, GameData.mapMarkerFrames[1][0], GameData.mapMarkerFrames[1][1], GameData.mapMarkerFrames[1][2], GameData.mapMarkerFrames[1][3],offsetX + GameData.mapStagePoints[mapProgress-1 < 0 ? 0 : mapProgress-1][0] - (GameData.mapMarkerFrames[1][2] >> 1) ,GameData.mapStagePoints[mapProgress-1 < 0 ? 0 : mapProgress-1][1] - (GameData.mapMarkerFrames[1][3] >> 1));
		if (blinkOn) {
			drawSpriteRect(graphics, bigMapSelectImage,GameData.mapMarkerFrames[3][0], GameData.mapMarkerFrames[3][1], GameData.mapMarkerFrames[3][2] , GameData.mapMarkerFrames[3][3],offsetX + 9 + GameData.mapStagePoints[mapProgress-1 < 0 ? 0 : mapProgress-1][0] - (GameData.mapMarkerFrames[1][2] >> 1), GameData.mapStagePoints[mapProgress-1 < 0 ? 0 : mapProgress-1][1] + 4 - ( GameData.mapMarkerFrames[1][3] >> 1));
		}

		if (mapProgress < GameData.mapStagePoints.length && mapProgress != 0) {
			int j2 = GameData.mapStagePoints[mapProgress-1][0] - GameData.mapStagePoints[mapProgress][0];
			int j3 = GameData.mapStagePoints[mapProgress-1][1] - GameData.mapStagePoints[mapProgress][1];
			// Dot j is drawn (j+1)/blinkPeriod of the way from the previous stage to the next;
			// with blinkPeriod 5 and blinkTimer 5, the last dot lands on the next stage.
			for (int j = 0; j < blinkTimer; j++) {
				int i1 = GameData.mapStagePoints[mapProgress-1][0] + (-j2 * (j + 1)/blinkPeriod);
				int k1 = GameData.mapStagePoints[mapProgress-1][1] + (-j3 * (j + 1)/blinkPeriod);
				drawSpriteRect( graphics,  bigMapSelectImage,GameData.mapMarkerFrames[2][0], GameData.mapMarkerFrames[2][1], GameData.mapMarkerFrames[2][2], GameData.mapMarkerFrames[2][3], offsetX + i1-(GameData.mapMarkerFrames[2][2] >> 1), k1 - (GameData.mapMarkerFrames[2][3] >> 1));
			}

		}
		// Stages not yet reached are each raised by their own bonusFlags entry. bonusFlags needs
		// one entry per remaining stage.
		for (int i = mapProgress; i < GameData.mapStagePoints.length; i++) {
			drawSpriteRect(graphics, checkIcon,GameData.mapIconFrames[1][0], GameData.mapIconFrames[1][1], GameData.mapIconFrames[1][2], GameData.mapIconFrames[1][3], offsetX + GameData.mapStagePoints[i][0] - GameData.mapIconFrames[1][2] / 2,
							GameData.mapStagePoints[i][1] - 30 - bonusFlags[i - mapProgress]);
		}
		drawSpriteRect(graphics, bigMapSelectImage, GameData.mapMarkerFrames[0][0], GameData.mapMarkerFrames[0][1], GameData.mapMarkerFrames[0][2], GameData.mapMarkerFrames[0][3], offsetX + GameData.mapStagePoints[currentStage][0] - (GameData.mapMarkerFrames[0][2] >> 1) - dragX,  GameData.mapStagePoints[currentStage][1] - 10 - markerBob - GameData.mapMarkerFrames[0][3] - dragY);
		drawSpriteRect(graphics, checkIcon, GameData.mapIconFrames[0][0], GameData.mapIconFrames[0][1], GameData.mapIconFrames[0][2], GameData.mapIconFrames[0][3], 0, 0);
		// The stage number is currentStage + 1, drawn as digit frames: the units digit at x 58,
		// and the tens digit at x 49 only from 10 up. Stage index 11 shows as "12".
		drawSpriteRect(graphics, checkIcon, GameData.mapIconFrames[2+(currentStage+1)%10][0],GameData.mapIconFrames[2+(currentStage+1)%10][1], GameData.mapIconFrames[2+(currentStage+1)%10][2], GameData.mapIconFrames[2+(currentStage+1)%10][3], 58, 6);
		if ((currentStage + 1) / 10 > 0) {
			drawSpriteRect(graphics, checkIcon, GameData.mapIconFrames[2+(currentStage+1)/10][0], GameData.mapIconFrames[2+(currentStage+1)/10][1], GameData.mapIconFrames[2+(currentStage+1)/10][2], GameData.mapIconFrames[2+(currentStage+1)/10][3], 49, 6);
		}

	}

}
