import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that draws and updates several screens: the selection list, the scrolling text, a yes/no
 * prompt and the race. Key and touch input collect as bit flags in inputBits, and each update
 * clears the bits it has handled.
 */
public final class GameScreen extends BaseCanvas implements Runnable, CommandListener {
	public Config bg = null;
	private Actor[] cars = null;
	private Hud hud = null;
	private Font font = null;
	private Image imgSplash = null;
	private Image imgPlayers = null;
	private Image[] imgIcons = new Image[7];
	private Image imgTitle = null;
	private Image imgFrame = null;
	private Image[] images = null;
	private Image[] imgPanels = new Image[3];
	private Image imgGUI = null;
	private Image imgMessages = null;
	private Image imgArrows = null;
	private Image imgBG = null;
	private Image imgCursor = null;
	private Image imgLogo = null;
	private Graphics graphics = null;
	private int mt = 0;
	private boolean yesSelected = false;
	/**
	 * Bit flags: 0x100 and 0x10 confirm, 0x200 goes back or skips, 1 moves the selection back and
	 * 2 moves it forward.
	 */
	private int inputBits = 0;
	private boolean touchPending = false;
	private boolean touchedOnce = true;
	private short[] touchPoint = new short[2];
	private byte frameCounter = 0;
	private int hitCooldown = 0;
	private int entryCount = 0;
	private byte[] entryTypes = null;
	private byte bPropertyIndex = 0;
	/**
	 * Zero means no frame time has been taken yet; the next race update takes the current time as
	 * its start.
	 */
	private long mTime = 0L;
	private int frameDiff = 0;
	private byte panelRows = 0;
	private byte panelRowsShown = 0;
	private byte visibleRows = 0;
	private byte scrollTop = 0;
	private short scrollY = 0;
	/**
	 * Zero means the text has not yet reached the top. Otherwise it holds the time the pause
	 * began.
	 */
	private long holdStart = 0L;
	private String titleText = null;
	private String subtitleText = null;
	private byte selectedIndex = 0;
	public byte returnTarget = 0;
	/**
	 * A value of -1 means this frame is not drawn; the same holds for characterFrame and
	 * scoreFrame.
	 */
	private byte barFrame = -1;
	private byte characterFrame = -1;
	private byte scoreFrame = -1;
	private short characterPanelX = 0;
	private short scoreX = 0;
	private short portraitX = 0;
	private int[] propertyWidths = new int[7];
	private int[] propertyValue2 = new int[7];
	private int[] propertyValue = new int[7];

	private void paintMainGame() {
		// One extra tile covers what is left when 240 is not a multiple of the tile width; a width
		// of 50 gives 240 / 50 + 1 = 5 tiles.
		int num = 240 / GameData.framesDesc[3][2] + 1;
		for (int i = 0; i < num; i++) {
			drawImage(graphics, imgBG, i * imgBG.getWidth(), 0);
		}
		drawRegion(graphics, imgPlayers, GameData.framesDesc[1][0], GameData.framesDesc[1][1], GameData.framesDesc[1][2], GameData.framesDesc[1][3], characterPanelX, 5);
		if (characterFrame != -1) {
			drawRegion(graphics, imgPlayers, GameData.framesDesc[19 + characterFrame][0], GameData.framesDesc[19 + characterFrame][1], GameData.framesDesc[19 + characterFrame][2], GameData.framesDesc[19 + characterFrame][3], characterPanelX + GameData.smLogoData[2 + characterFrame][0],
					5 + GameData.smLogoData[2 + characterFrame][1]);
		}
		// property bars: base bar clipped to its width, then the lower or higher value on top
		for (int i = 0; i < GameData.propertyData.length; i++) {
			graphics.setClip(characterPanelX + 27, 5 + GameData.propertyData[i], propertyWidths[i], imgPanels[0].getHeight());
			drawImage(graphics, imgPanels[0], characterPanelX + 27, 5 + GameData.propertyData[i]);
			// The overlay scales its value out of 999; a value of 500 on a 100 px image shows 50
			// px. Nothing is drawn when the value is zero or equal to the compared value.
			if (propertyValue[i] != 0 && propertyValue[i] != propertyValue2[i] && propertyValue[i] < propertyValue2[i]) {
				graphics.setClip(characterPanelX + 27, 5 + GameData.propertyData[i], propertyValue[i] * imgPanels[1].getWidth() / 999, imgPanels[1].getHeight());
				drawImage(graphics, imgPanels[1], characterPanelX + 27, 5 + GameData.propertyData[i]);
			} else if (propertyValue[i] != 0 && propertyValue[i] != propertyValue2[i] && propertyValue[i] > propertyValue2[i]) {
				graphics.setClip(characterPanelX + 27, 5 + GameData.propertyData[i], propertyValue[i] * imgPanels[2].getWidth() / 999, imgPanels[2].getHeight());
				drawImage(graphics, imgPanels[2], characterPanelX + 27, 5 + GameData.propertyData[i]);
			}
		}
		// Reset the clip to the whole 240x320 screen so that later drawing is not cut to the last
		// bar.
		graphics.setClip(0, 0, 240, 320);
		drawRegion(graphics, imgPlayers, GameData.framesDesc[2][0], GameData.framesDesc[2][1], GameData.framesDesc[2][2], GameData.framesDesc[2][3], scoreX, 14);
		if (scoreFrame != -1) {
			drawRegion(graphics, imgPlayers, GameData.framesDesc[15 + scoreFrame][0], GameData.framesDesc[15 + scoreFrame][1], GameData.framesDesc[15 + scoreFrame][2], GameData.framesDesc[15 + scoreFrame][3], scoreX + GameData.smLogoData[5][0],
					5 + GameData.smLogoData[5][1] - GameData.framesDesc[15 + scoreFrame][3] / 2 + 9);
		}
		if (barFrame != -1) {
			// Minus binds tighter than >>, so this is (240 - w) / 2, which centers the frame; a
			// width of 100 gives x = 70.
			drawRegion(graphics, imgPlayers, GameData.framesDesc[6 + barFrame][0], GameData.framesDesc[6 + barFrame][1], GameData.framesDesc[6 + barFrame][2], GameData.framesDesc[6 + barFrame][3], 240 - GameData.framesDesc[6 + barFrame][2] >> 1, 5);
			drawRegion(graphics, imgPlayers, GameData.framesDesc[6 + barFrame][0], GameData.framesDesc[6 + barFrame][1], GameData.framesDesc[6 + barFrame][2], GameData.framesDesc[6 + barFrame][3], 240 - GameData.framesDesc[6 + barFrame][2] >> 1,
					5 + GameData.framesDesc[2][3] - GameData.framesDesc[6 + barFrame][2] + barFrame * 3);
		}
		// The portrait array can be null, and selectedIndex must stay within its bounds.
		if (images != null && images[selectedIndex] != null) {
			drawImage(graphics, images[selectedIndex], portraitX, 5);
		}
		drawRegion(graphics, imgGUI, GameData.panelSequencePreviousParkingData[0][0], GameData.panelSequencePreviousParkingData[0][1], GameData.panelSequencePreviousParkingData[0][2], GameData.panelSequencePreviousParkingData[0][3], 240 - GameData.panelSequencePreviousParkingData[0][2] >> 1, 10 + GameData.framesDesc[1][3]);
		for (int i = 0; i < panelRowsShown; i++) {
			drawRegion(graphics, imgGUI, GameData.panelSequencePreviousParkingData[1][0], GameData.panelSequencePreviousParkingData[1][1], GameData.panelSequencePreviousParkingData[1][2], GameData.panelSequencePreviousParkingData[1][3], 240 - GameData.panelSequencePreviousParkingData[0][2] >> 1,
					i * GameData.panelSequencePreviousParkingData[1][3] + 10 + GameData.framesDesc[1][3] + GameData.panelSequencePreviousParkingData[0][3]);
		}
		// While the panel is still opening, the bottom cap follows the last row shown. Once it is
		// fully open, the cap sits 10 px above the bottom of the screen.
		if (panelRowsShown == panelRows) {
			drawRegion(graphics, imgGUI, GameData.panelSequencePreviousParkingData[2][0], GameData.panelSequencePreviousParkingData[2][1], GameData.panelSequencePreviousParkingData[2][2], GameData.panelSequencePreviousParkingData[2][3], 240 - GameData.panelSequencePreviousParkingData[0][2] >> 1, 310 - GameData.panelSequencePreviousParkingData[2][3]);
		} else {
			drawRegion(graphics, imgGUI, GameData.panelSequencePreviousParkingData[2][0], GameData.panelSequencePreviousParkingData[2][1], GameData.panelSequencePreviousParkingData[2][2], GameData.panelSequencePreviousParkingData[2][3], 240 - GameData.panelSequencePreviousParkingData[0][2] >> 1,
					10 + GameData.framesDesc[1][3] + GameData.panelSequencePreviousParkingData[0][3] + panelRowsShown * GameData.panelSequencePreviousParkingData[1][3]);
		}
		// the list is drawn only once the panel has fully opened
		if (panelRowsShown == panelRows) {
			int[] iArray = {35, 23};
			// Header tiles across the inner width, which is the panel width less 35 px on each
			// side, plus one tile for the remainder.
			int cb1 = (GameData.panelSequencePreviousParkingData[0][2] - (iArray[0] << 1)) / GameData.panelSequencePreviousParkingData[5][2] + 1;
			// List rows that fit between the top of the list and y = 268, with each row taking its
			// height plus a 1 px gap.
			int cb2 = (268 - (10 + GameData.framesDesc[1][3] + iArray[1] + GameData.panelSequencePreviousParkingData[5][3])) / (GameData.panelSequencePreviousParkingData[4][3] + 1);
			drawRegion(graphics, imgGUI, GameData.panelSequencePreviousParkingData[6][0], GameData.panelSequencePreviousParkingData[6][1], GameData.panelSequencePreviousParkingData[6][2], GameData.panelSequencePreviousParkingData[6][3], 118 - GameData.panelSequencePreviousParkingData[6][2], 10 + GameData.framesDesc[1][3] + iArray[1]);
			drawRegion(graphics, imgGUI, GameData.panelSequencePreviousParkingData[8][0], GameData.panelSequencePreviousParkingData[8][1], GameData.panelSequencePreviousParkingData[8][2], GameData.panelSequencePreviousParkingData[8][3], 118 - GameData.panelSequencePreviousParkingData[6][2] + (GameData.panelSequencePreviousParkingData[6][2] - GameData.panelSequencePreviousParkingData[8][2]) / 2,
					10 + GameData.framesDesc[1][3] + iArray[1] + (GameData.panelSequencePreviousParkingData[6][3] - GameData.panelSequencePreviousParkingData[8][3]) / 2);
			// Clip to the inner width so the last partial header tile does not spill past the
			// panel.
			graphics.setClip((240 - GameData.panelSequencePreviousParkingData[0][2] >> 1) + iArray[0], 10 + GameData.framesDesc[1][3] + iArray[1] + GameData.panelSequencePreviousParkingData[6][3] - 1,
					GameData.panelSequencePreviousParkingData[0][2] - (iArray[0] << 1), GameData.panelSequencePreviousParkingData[5][3]);
			for (int i = 0; i < cb1; i++) {
				drawRegion(graphics, imgGUI, GameData.panelSequencePreviousParkingData[5][0], GameData.panelSequencePreviousParkingData[5][1], GameData.panelSequencePreviousParkingData[5][2], GameData.panelSequencePreviousParkingData[5][3],
						(240 - GameData.panelSequencePreviousParkingData[0][2] >> 1) + iArray[0] + i * GameData.panelSequencePreviousParkingData[5][2], 10 + GameData.framesDesc[1][3] + iArray[1] + GameData.panelSequencePreviousParkingData[6][3] - 1);
			}
			graphics.setClip(0, 0, 240, 320);
			// Both messages are centered vertically in the header strip: (strip height - message
			// height) / 2.
			drawRegion(graphics, imgMessages, GameData.panelSequenceCongratulationMessage[0][0], GameData.panelSequenceCongratulationMessage[0][1], GameData.panelSequenceCongratulationMessage[0][2], GameData.panelSequenceCongratulationMessage[0][3], (240 - GameData.panelSequencePreviousParkingData[0][2] >> 1) + iArray[0] + 15,
					10 + GameData.framesDesc[1][3] + iArray[1] + GameData.panelSequencePreviousParkingData[6][3] - 1 + (GameData.panelSequencePreviousParkingData[5][3] - GameData.panelSequenceCongratulationMessage[0][3] >> 1));
			drawRegion(graphics, imgMessages, GameData.panelSequenceCongratulationMessage[1][0], GameData.panelSequenceCongratulationMessage[1][1], GameData.panelSequenceCongratulationMessage[1][2], GameData.panelSequenceCongratulationMessage[1][3], 135,
					10 + GameData.framesDesc[1][3] + iArray[1] + GameData.panelSequencePreviousParkingData[6][3] - 1 + (GameData.panelSequencePreviousParkingData[5][3] - GameData.panelSequenceCongratulationMessage[0][3] >> 1));
			graphics.setClip((240 - GameData.panelSequencePreviousParkingData[0][2] >> 1) + iArray[0], 11 + GameData.framesDesc[1][3] + iArray[1] + GameData.panelSequencePreviousParkingData[6][3] + GameData.panelSequencePreviousParkingData[5][3],
					GameData.panelSequencePreviousParkingData[0][2] - (iArray[0] << 1), 268 - (10 + GameData.framesDesc[1][3] + iArray[1]));
			for (int j = 0; j < cb2; j++) {
				for (int i = 0; i < cb1; i++) {
					drawRegion(graphics, imgGUI, GameData.panelSequencePreviousParkingData[4][0], GameData.panelSequencePreviousParkingData[4][1], GameData.panelSequencePreviousParkingData[4][2], GameData.panelSequencePreviousParkingData[4][3],
							(240 - GameData.panelSequencePreviousParkingData[0][2] >> 1) + iArray[0] + i * GameData.panelSequencePreviousParkingData[5][2],
							11 + GameData.framesDesc[1][3] + iArray[1] + GameData.panelSequencePreviousParkingData[6][3] + GameData.panelSequencePreviousParkingData[5][3] + j * (GameData.panelSequencePreviousParkingData[4][3] + 1));
				}
				// highlight the selected row
				if (j + scrollTop == selectedIndex) {
					// The fill is inset by 1 px on each side so the outline drawn next sits on the
					// row edge.
					graphics.setColor(9265012);
					graphics.fillRect((240 - GameData.panelSequencePreviousParkingData[0][2] >> 1) + iArray[0] + 1,
							11 + GameData.framesDesc[1][3] + iArray[1] + GameData.panelSequencePreviousParkingData[6][3] + GameData.panelSequencePreviousParkingData[5][3] + j * (GameData.panelSequencePreviousParkingData[4][3] + 1) + 1,
							GameData.panelSequencePreviousParkingData[0][2] - (iArray[0] << 1) - 2, GameData.panelSequencePreviousParkingData[4][3] - 2);
					graphics.setColor(2503739);
					graphics.drawRect((240 - GameData.panelSequencePreviousParkingData[0][2] >> 1) + iArray[0],
							11 + GameData.framesDesc[1][3] + iArray[1] + GameData.panelSequencePreviousParkingData[6][3] + GameData.panelSequencePreviousParkingData[5][3] + j * (GameData.panelSequencePreviousParkingData[4][3] + 1),
							GameData.panelSequencePreviousParkingData[0][2] - (iArray[0] << 1) - 1, GameData.panelSequencePreviousParkingData[4][3]);
				}
				// Rows below the last entry are drawn as empty tiles with no labels. Row j shows
				// entry j + scrollTop.
				if (j + scrollTop < entryCount) {
					drawLabel(graphics, 6 + entryTypes[j + scrollTop], (240 - GameData.panelSequencePreviousParkingData[0][2] >> 1) + iArray[0] + 3,
							11 + GameData.framesDesc[1][3] + iArray[1] + GameData.panelSequencePreviousParkingData[6][3] + GameData.panelSequencePreviousParkingData[5][3] + j * (GameData.panelSequencePreviousParkingData[4][3] + 1), 2);
					drawLabel(graphics, 0, 130, 11 + GameData.framesDesc[1][3] + iArray[1] + GameData.panelSequencePreviousParkingData[6][3] + GameData.panelSequencePreviousParkingData[5][3] + j * (GameData.panelSequencePreviousParkingData[4][3] + 1), 2);
				}
			}
			graphics.setClip(0, 0, 240, 320);
		}
	}

	private void updateSelection() {
		if (titleText != GameData.LABEL_SELECT) {
			titleText = GameData.LABEL_SELECT;
		}
		if (subtitleText != GameData.LABEL_CANCEL) {
			subtitleText = GameData.LABEL_BACK;
		}
		// Confirm takes priority over back and moves, and it leaves the screen whatever the
		// selection is.
		if ((inputBits & 0x100) != 256 && (inputBits & 0x10) != 16) {
			if ((inputBits & 0x200) == 512) {
				// Zero returns to options, one to the title, and any other value to the pause
				// screen.
				if (returnTarget == 0) {
					loadScreen(GameData.STATE_OPTIONS);
				} else if (returnTarget == 1) {
					loadScreen(GameData.STATE_TITLE);
				} else {
					loadScreen(GameData.STATE_PAUSE);
				}
			} else if ((inputBits & 1) == 1) {
				byte previous = this.selectedIndex;
				this.selectedIndex--;
				// wrap around to the last entry
				if (this.selectedIndex < 0) {
					this.selectedIndex = (byte) (images.length - 1);
					// Scroll so that the last page is shown. With 10 entries and 4 visible rows,
					// scrollTop becomes 6 and rows 6 to 9 show.
					scrollTop = (byte) (images.length - visibleRows);
				}
				if (scrollTop > this.selectedIndex) {
					scrollTop--;
				}
				// With a single entry the index wraps back to itself, so no sound plays.
				if (previous != this.selectedIndex) {
					playSound((short) 16);
				}
				onSelectionChanged(this.selectedIndex);
			} else if ((inputBits & 2) == 2) {
				byte previous = this.selectedIndex;
				this.selectedIndex++;
				// wrap around to the first entry
				if (this.selectedIndex >= images.length) {
					this.selectedIndex = 0;
					scrollTop = 0;
				}
				// Scroll down one row when the selection passes the bottom. With 4 visible rows,
				// scrollTop 0 and selection 4, the test 0 <= 0 holds and scrollTop becomes 1.
				if (scrollTop <= this.selectedIndex - visibleRows) {
					scrollTop++;
				}
				if (previous != this.selectedIndex) {
					playSound((short) 16);
				}
				onSelectionChanged(this.selectedIndex);
			}
		} else {
			loadScreen(GameData.STATE_SELECTED);
		}
		// Clear the input so that a handled key does not act again on the next update.
		inputBits = 0;
	}

	private void drawMainMenu() {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		// Text is clipped to the top 300 px, which leaves the bottom 20 px unpainted by it.
		graphics.setClip(0, 0, 240, 300);
		graphics.setColor(16777215);
		int x = 10;
		int y = this.scrollY;
		for (int i = 0; i < GameData.SCROLL_TEXT.length(); i++) {
			drawChar(GameData.SCROLL_TEXT, graphics, i, 1, x, y);
			// wrap to the next line near the right edge
			if ((x += fontWidth) > 230) {
				x = 10;
				y += fontHeight + 1;
			}
		}
		// The footer sits two text lines below the last line of text.
		int footerY = y + (fontHeight + 1) + (fontHeight + 1);
		drawString(GameData.SCROLL_FOOTER, graphics, 16777215, 240 - font.stringWidth(GameData.SCROLL_FOOTER) >> 1, footerY);
		graphics.setClip(0, 0, 240, 320);
	}

	private void updateMainMenu() {
		if (titleText != null) {
			titleText = null;
		}
		if (subtitleText != GameData.LABEL_SKIP) {
			subtitleText = GameData.LABEL_SKIP;
		}
		// The text moves 3 px up per update until it stops at y = 80.
		scrollY -= 3;
		// stop scrolling at the top and leave after a short pause
		if (scrollY <= 80) {
			scrollY = 80;
			if (holdStart == 0L) {
				holdStart = System.currentTimeMillis();
			}
		} else {
			holdStart = 0L;
		}
		// Leave after 3000 ms at the top, or at once on 0x200 below.
		if (holdStart != 0L && System.currentTimeMillis() - holdStart >= 3000L) {
			inputBits = 0;
			loadScreen(GameData.STATE_TITLE);
		}
		if ((inputBits & 0x200) == 512) {
			inputBits = 0;
			loadScreen(GameData.STATE_TITLE);
		}
	}

	private void updateYesNoPrompt() {
		if (titleText != null) {
			titleText = null;
		}
		if (subtitleText != null) {
			subtitleText = null;
		}
		// touches in the bottom corners act as the soft keys
		if (touchedOnce && touchPending) {
			// The left corner box sets 0x100 and the right corner box sets 0x200. Each box is
			// (fontWidth + 1) by (fontHeight + 1) and ends 1 px above the bottom of the screen.
			if (hitTest(touchPoint[0], touchPoint[1], 1, 318 - fontHeight, fontWidth + 1, fontHeight + 1)) {
				inputBits |= 0x100;
			} else if (hitTest(touchPoint[0], touchPoint[1], 238 - fontWidth, 318 - fontHeight, fontWidth + 1, fontHeight + 1)) {
				inputBits |= 0x200;
			}
			// Clear the pending touch so that each touch is handled only once.
			touchPending = false;
		}
		// Both answers load the next screen; yesSelected records which answer was given.
		if ((inputBits & 0x100) == 256) {
			yesSelected = true;
			loadScreen(GameData.STATE_LOADING);
		} else if ((inputBits & 0x200) == 512) {
			yesSelected = false;
			loadScreen(GameData.STATE_LOADING);
		}
		inputBits = 0;
	}

	private void doState6b() {
		if (titleText != null) {
			titleText = null;
		}
		if (subtitleText != null) {
			subtitleText = null;
		}

		// The first update only takes the start time, so it advances nothing. Adding the
		// difference to mTime keeps it equal to the current time.
		if (mTime == 0L) {
			mTime = System.currentTimeMillis();
			frameDiff = 0;
		} else {
			frameDiff = (int) (System.currentTimeMillis() - mTime);
			mTime += (long) frameDiff;
		}

		mt += frameDiff;

		// The race runs while there is no input and at most 26000 ms have passed. Any input bit,
		// or more time, ends it.
		if (inputBits == 0 && mt <= 26000) {
			inputBits = 0;
			bPropertyIndex++;
			// Cycles from 0 to 5.
			bPropertyIndex %= 6;
			int[] iArray = new int[2];
			for (int i = 0; i < cars.length; i++) {
				cars[i].addBoost(frameDiff);
				cars[i].updateFrameIndex(bg.frameFor(cars[i].position));
				// computeMove fills in the forward distance in [1] and the steering value in [0].
				// The steering value is negated when the car is not moving forward.
				boolean moveForward = computeMove(iArray, i);
				cars[i].move(toPixels(iArray[1]), bg.getOffset(), (byte) i);
				if (!moveForward) {
					iArray[0] = -iArray[0];
				}
				// Car 0 steers more sharply than the others: a steering value of 70 gives 10 for
				// car 0 and 7 for the rest.
				cars[i].steer(i == 0 ? iArray[0] / 7 : iArray[0] / 10, Config.steerFactor());
				cars[i].updateTimers(frameDiff);
				cars[i].updateMotion(frameDiff);
				// the player's car counts down a cooldown between hits
				if (i == 0) {
					// Car 0 is handled first in this loop, so the cooldown counts down before the
					// other cars test for a hit in the same frame. It is clamped at 0 so that the
					// == 0 test below can hold.
					if (hitCooldown > 0) {
						hitCooldown -= frameDiff;
					}
					if (hitCooldown < 0) {
						hitCooldown = 0;
					}
				} else if (hitCooldown == 0 && cars[0].collidesWith(cars[i])) {
					// After a hit, no new hit registers for 1000 ms.
					hitCooldown = 1000;
				}
				updateCar(i);
			}

			// This is a timed script. While its condition holds, these cars advance on every
			// update. A next target of -1 means the car has none left.
			if (mt > 5000 && cars[7].targets[0][0] != -1) {
				advanceCar(7);
				advanceCar(5);
				advanceCar(4);
				advanceCar(3);
				advanceCar(1);
				advanceCar(0);
			}
			if (mt > 8000 && cars[2].targets[0][0] != -1) {
				advanceCar(2);
			}
			if (mt > 12000 && cars[6].targets[0][0] != -1) {
				advanceCar(2);
			}
			if (mt > 15000 && cars[7].targets[1][0] != -1) {
				advanceCar(7);
				advanceCar(5);
				advanceCar(4);
				advanceCar(3);
				advanceCar(6);
			}
			// The boost starts only when the level is exactly 100.
			if (mt > 19000 && cars[0].getBoostLevel() == 100) {
				cars[0].setStatus((byte) 4);
				cars[0].startBoost();
			}

			updateRanking();

			// Scroll first, then update, then finish the frame.
			bg.updateScroll();
			bg.update(frameDiff);
			bg.finishFrame();

			this.hud.update(frameDiff);
			// When the HUD timer runs out, car 0 is put back in state 0.
			if (this.hud.checkExpired(frameDiff)) {
				cars[0].state = 0;
			}

			cars[0].updateAnimation();
			frameCounter++;
			// Cycles through 9 values, from 0 to 8.
			if (frameCounter > 8) {
				frameCounter = 0;
			}
			return;
		}
		loadScreen(GameData.STATE_RACE_OVER);
	}
}
