import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Single canvas for every screen. frameCounter holds the current screen id (compared with
 * GameData.SCREEN_*), lapCounter the id of the open dialog, phase the active overlays, and
 * animFlags the step animations that are running.
 */
public final class GameScreen extends BaseCanvas implements Runnable, CommandListener {
   private CarMidlet midlet = null;
   public Engine engine = null;
   private Actor[] cars = null;
   private Hud hud = null;
   private LevelData hud2 = null;
   private boolean paused = false;
   private boolean hasProgress = false;
   private Display display = null;
   private boolean running = true;
   private Font font = null;
   private Thread thread = null;
   /**
    * Holds eight indices from 0 to 7 in order.
    */
   private static int[] laneOrder = new int[]{0, 1, 2, 3, 4, 5, 6, 7};
   private Image titleImage = null;
   private Image logoImage = null;
   private Image backgroundImage = null;
   private Image menuBackground = null;
   private Image badgeImage = null;
   private Image carImage = null;
   private Image[] bannerImages = new Image[6];
   private Image[] carImages = new Image[13];
   private Image focusImage = null;
   private Image[] itemImages = null;
   private Image[] barImages = new Image[3];
   private Image boardImage = null;
   private Image spriteSheet = null;
   private Image panelImage = null;
   private Image cursorImage = null;
   private Image chooseEnemyImage = null;
   private Image selectEnemyImage = null;
   private Image frameImage = null;
   private Image[] arrowImages = new Image[2];
   private Image spareImage = null;
   private Image gaugeImage = null;
   private Image bigMapSelectImage = null;
   private Image arkImage = null;
   private Image buttonPressedImage = null;
   private Image buttonFocusImage = null;
   private Image helpImage = null;
   private Image shadowImage = null;
   private int frameCount = 0;
   private boolean altLayout = false;
   private byte[][][][] trackData = new byte[6][][][];
   /**
    * Input bits gathered since the last frame. 256 and 16 act as select, 512 as the other soft
    * key, 1 and 2 move menuIndex back and forward, and 4 and 8 turn pages back and forward.
    */
   private int pendingInput = 0;
   private int frameCounter = 0;
   private int nextMode = -1;
   private int loadPhase = 0;
   /**
    * Overlay bits. 4 means a dialog is open, 1 means step animations are running, and 2 means hud2
    * is stepped every frame. Bits 1 and 2 are tested with if/else-if, so hud2 does not advance
    * while any animation runs.
    */
   private int phase = 0;
   private int lapCounter = 0;
   /**
    * One bit per step animation. Each bit is cleared with XOR once its counter runs out, so
    * setting a bit that is already set turns that animation off again.
    */
   private int animFlags = 0;
   private boolean active = true;
   private byte settingValue = 0;
   private short counterValue = 0;
   private int rowCount = 0;
   private int bonusStep = 0;
   private byte startStep = -1;
   private byte phaseLimit = 30;
   private short boardOffsetY = 0;
   private short boardOffsetX = 0;
   private boolean goShown = false;
   private long lastPressTime = 0L;
   /**
    * Indexed as [category or slot][part]. In the dialog 18 handling, choiceIndex counts only the
    * entries that are true here.
    */
   private boolean[][] ownedParts = null;
   private boolean[] unlocked = null;
   private boolean[] completed = null;
   private int currentLevel;
   private int carCount = 0;
   private byte[] itemTypes = null;
   /**
    * Indexed as [car][slot], with 7 slots per car. The value is a part index, or -1 when the slot
    * is empty.
    */
   private byte[][] assignments = null;
   private int bonusValue = 0;
   private boolean careerStarted = false;
   private boolean[] achieved = new boolean[8];
   private boolean[] drawnFlags = new boolean[4];
   private byte curtainTop = 0;
   private byte curtainBottom = 0;
   private short heatLevel = 0;
   private boolean draining = false;
   private byte curtainMax = 16;
   private byte idleTicks = 0;
   private byte splashTicks = 0;
   private byte carSlot = 0;
   private byte boostStep = -1;
   private byte blinkStep = -1;
   private byte boostSteps = 10;
   private byte blinkSteps = 5;
   private byte boostBase = 0;
   private byte boostAmount = 0;
   private byte boostDuration = 0;
   private byte blinkFrame = 0;
   private short boostTimer = 0;
   private byte[] rowTypes = null;
   private byte progress = 0;
   private byte frameToggle = 0;
   private long elapsedTime = 0L;
   private int elapsed = 0;
   private byte selectedLevel = -1;
   private String[] commandLabels = null;
   private int menuIndex = 0;
   private byte dialogHeight = 0;
   private byte dialogWidth = 0;
   private byte dialogShownHeight = 0;
   private byte dialogShownWidth = 0;
   private byte arrowSpacing = 0;
   private byte scrollRow = 0;
   private byte helpPage = 0;
   private String[][] listEntries = null;
   private byte pageIndex = 0;
   private int[][] gridValues = null;
   private String[][] gridLabels = null;
   private byte maxIndex = 0;
   private byte barOffset = 0;
   private byte barStep = -1;
   private byte barSteps = 7;
   private byte partCategory = 0;
   private byte partIndex = 0;
   private byte[] shopCars = null;
   private byte shopIndex = 0;
   private byte slotIndex = 0;
   private byte choiceIndex = 0;
   private short slideX = 0;
   private short slideY = 120;
   private byte taskAnimStep = -1;
   private byte taskAnimSteps = 13;
   private byte taskFrame = 0;
   private byte selectedIndex = -1;
   private boolean animating = false;
   private byte activeButton = -1;
   private short slideOffset = 0;
   private byte crashType = 0;
   private byte blinkCounter = 0;
   private String titleText = null;
   private String subtitleText = null;
   private byte shownCar = 0;
   private byte selectedCar = 0;
   public static byte currentMode = -1;
   /**
    * Offsets read in order while shakeStep runs from 0 to 3.
    */
   private byte[] steerOffsets = new byte[]{5, -5, 5, -5};
   private byte shakeStep = -1;
   /**
    * 1 while playing a career level and 2 while playing a task. The dialog 20 and 28 handling
    * branches on this value.
    */
   public byte mode = 0;
   private byte panelStep = -1;
   private byte menuStep = -1;
   private byte carStep = -1;
   private byte partStep = -1;
   private byte keyLeft = 9;
   private byte flashSteps = 13;
   private byte dustSteps = 15;
   private byte keyDown = 12;
   private byte leftFrame = -1;
   private byte rightFrame = -1;
   private byte selectedItem = -1;
   private byte carFrame = 0;
   private boolean flipped = false;
   private short panelY = 0;
   private short clipHeight = 0;
   private short leftX = 0;
   private short centerX = 0;
   private short dustX = 0;
   private short dustY = 0;
   private short previewX = 0;
   private short iconX = 0;
   private short progressHeight = 0;
   private int[] barWidths = new int[7];
   private int[] barTargets = new int[7];
   private int[] barValues = new int[7];

   // One frame: pause handling, the open dialog, running animations and the current screen's update.
   private void updateFrame() {
      // While paused, only a select press (bit 256) resumes, and every other press is thrown away.
      if (!this.running) {
         if ((this.pendingInput & 256) == 256) {
            this.running = true;
            if (this.altLayout) {
               this.showAltLayout();
            }
         }

         this.pendingInput = 0;
      } else if (this.frameCounter == 0) {
         this.elapsed = (int)(System.currentTimeMillis() - this.elapsedTime);
         if (this.elapsed > 3000) {
            this.elapsedTime = System.currentTimeMillis();
            this.idleTicks++;
            if (!this.checkSession()) {
               this.idleTicks = 0;
               this.pendingInput = 0;
               this.loadScreen(GameData.SCREEN_START);
            }
         }
      } else {
         // Labelled so that a finished level or a crash in the hud2 branch can skip this frame's
         // screen update, after it has already loaded a new screen or opened a dialog.
         frame: {
            if (this.phase != 0) {
               dialog: {
                  if ((this.phase & 4) == 4) {
                     boolean gameFinished = false;
                     // These dialogs show the back label. Dialog 26 shows it only when no press is
                     // being held off.
                     if ((this.lapCounter == 6
                           || this.lapCounter == 15
                           || this.lapCounter == 26 && this.lastPressTime == 0L
                           || this.lapCounter == 1
                           || this.lapCounter == 3)
                        && this.subtitleText != GameData.backText) {
                        this.subtitleText = GameData.backText;
                     }

                     // Every dialog except 26 and 15 shows the confirm label. Without a confirm
                     // label, a select press does nothing (see the titleText check further down).
                     if (this.lapCounter != 26 && this.lapCounter != 15 && this.titleText != GameData.confirmText) {
                        this.titleText = GameData.confirmText;
                     }

                     this.updateDialog();
                     int itemCount = this.commandLabels == null ? 0 : this.commandLabels.length;
                     // input is ignored until the dialog has fully opened
                     if (this.dialogHeight != this.dialogShownHeight) {
                        this.pendingInput = 0;
                        this.titleText = null;
                        this.subtitleText = null;
                     }

                     // While a reward is still being counted up, dialog 20 cannot be dismissed.
                     if (this.lapCounter == 20 && this.rowCount != 0) {
                        this.pendingInput = 0;
                     }

                     // Dialog 26 opens at full size at once. After a press it ignores input for
                     // one second, so a single key press is not read twice.
                     if (this.lapCounter == 26) {
                        this.dialogShownHeight = this.dialogHeight;
                        this.dialogShownWidth = this.dialogWidth;
                        if (this.lastPressTime != 0L) {
                           this.pendingInput = 0;
                           if (System.currentTimeMillis() - this.lastPressTime > 1000L) {
                              this.lastPressTime = 0L;
                           }
                        }
                     }

                     // Pays the reward in steps of bonusStep coins, one step per frame once the
                     // dialog is fully open. For example, a reward of 25 gives bonusStep 5, which
                     // is paid over five frames until rowCount reaches 0.
                     if (this.dialogHeight == this.dialogShownHeight && this.lapCounter == 20 && this.rowCount != 0) {
                        this.isAvailable(this.rowCount - this.bonusStep >= 0 ? this.bonusStep : this.bonusStep - this.rowCount);
                        this.rowCount -= this.bonusStep;
                        if (this.rowCount < 0) {
                           this.rowCount = 0;
                        }

                        if (this.rowCount != 0) {
                           this.pendingInput = 0;
                        }
                     }

                     // Select (bit 256 or 16) is handled in the else branch. Everything here deals
                     // with the other keys.
                     if ((this.pendingInput & 256) != 256 && (this.pendingInput & 16) != 16) {
                        // The other soft key closes the dialog only when a back label is showing.
                        // For dialog 20 it also commits the result, as select does, except that a
                        // finished task reopens as dialog 25 instead of going back to the task
                        // list.
                        if ((this.pendingInput & 512) == 512) {
                           if (this.subtitleText != null) {
                              this.phase ^= 4;
                           }

                           if (this.lapCounter == 20) {
                              if (this.mode == 1) {
                                 // Only clearing the furthest unlocked level moves progress
                                 // forward. Replaying an earlier level does not.
                                 if (this.currentLevel == this.hud2.levelIndex) {
                                    this.currentLevel++;
                                    this.refreshView();
                                    // Finishing level 13 ends the career, and the ending screen
                                    // replaces the career screen.
                                    if (this.currentLevel == 14) {
                                       this.loadScreen(GameData.SCREEN_ENDING);
                                       gameFinished = true;
                                    }
                                 }

                                 if (!gameFinished) {
                                    this.loadScreen(GameData.SCREEN_CAREER);
                                 }
                              } else if (this.mode == 2) {
                                 if (!this.completed[this.selectedIndex]) {
                                    this.completed[this.selectedIndex] = true;
                                    this.refreshView();
                                 }

                                 this.setScreen(25, GameData.taskResultLabels[0] + GameData.retryPrompts[0]);
                              } else {
                                 this.refreshView();
                                 this.setScreen(24, null);
                              }
                           }
                        } else if ((this.pendingInput & 4) == 4) {
                           // Help pages wrap within 0 to 3, and a new page starts scrolled to the
                           // top.
                           if (this.lapCounter == 5) {
                              this.helpPage--;
                              if (this.helpPage < 0) {
                                 this.helpPage = 3;
                              }

                              this.scrollRow = 0;
                           }

                           // Dialog 2 pages wrap within 0 to 5.
                           if (this.lapCounter == 2) {
                              this.pageIndex--;
                              if (this.pageIndex < 0) {
                                 this.pageIndex = 5;
                              }
                           }
                        } else if ((this.pendingInput & 1) == 1) {
                           if (itemCount != 0) {
                              this.menuIndex--;
                              if (this.menuIndex < 0) {
                                 this.menuIndex = itemCount - 1;
                              }
                           }

                           // In dialog 4, either cursor key toggles the alternate layout and
                           // applies it immediately.
                           if (this.lapCounter == 4) {
                              this.altLayout = !this.altLayout;
                              if (!this.altLayout) {
                                 this.hideAltLayout();
                              } else {
                                 this.showAltLayout();
                              }
                           }

                           if (this.lapCounter == 5) {
                              this.scrollRow--;
                              if (this.scrollRow < 0) {
                                 this.scrollRow = 0;
                              }
                           }
                        } else if ((this.pendingInput & 8) == 8) {
                           if (this.lapCounter == 5) {
                              this.helpPage++;
                              if (this.helpPage > 3) {
                                 this.helpPage = 0;
                              }

                              this.scrollRow = 0;
                           }

                           if (this.lapCounter == 2) {
                              this.pageIndex++;
                              if (this.pageIndex > 5) {
                                 this.pageIndex = 0;
                              }
                           }
                        } else if ((this.pendingInput & 2) == 2) {
                           if (itemCount != 0) {
                              this.menuIndex++;
                              if (this.menuIndex >= itemCount) {
                                 this.menuIndex = 0;
                              }
                           }

                           if (this.lapCounter == 4) {
                              this.altLayout = !this.altLayout;
                              if (!this.altLayout) {
                                 this.hideAltLayout();
                              } else {
                                 this.showAltLayout();
                              }
                           }

                           if (this.lapCounter == 5) {
                              // rows that fit in the list area
                              int visibleRows = 186 / (lineHeight + 1);
                              this.scrollRow++;
                              // Stops scrolling once the last entry is visible. With 25 entries
                              // and 10 visible rows, scrollRow stops at 15.
                              if (this.scrollRow + visibleRows >= this.listEntries[this.helpPage].length) {
                                 this.scrollRow = (byte)(this.listEntries[this.helpPage].length - visibleRows);
                              }
                           }
                        }
                     } else {
                        // Without a confirm label, select is ignored. Leaving the block early also
                        // skips the input reset below, so the press stays pending for the screen
                        // update.
                        if (this.titleText == null) {
                           break dialog;
                        }

                        // Select closes every dialog except 26, which stays open.
                        if (this.lapCounter != 26) {
                           this.phase ^= 4;
                        }

                        // On the race screen, closing dialogs 4 and 5, or dialog 28 with any
                        // choice other than the first, goes back to dialog 21.
                        if (this.frameCounter == GameData.SCREEN_RACE
                           && (this.lapCounter == 4 || this.lapCounter == 5 || this.lapCounter == 5 || this.lapCounter == 28 && this.menuIndex != 0)) {
                           this.setScreen(21, null);
                        }

                        if (this.lapCounter == 7) {
                           if (this.menuIndex == 0) {
                              this.midlet.exitApp();
                           }
                        } else if (this.lapCounter == 3) {
                           switch (this.menuIndex) {
                              case 0:
                                 this.loadScreen(GameData.SCREEN_GARAGE);
                                 break;
                              case 1:
                                 this.loadScreen(GameData.SCREEN_PART_SHOP);
                                 break;
                              case 2:
                                 this.loadScreen(GameData.SCREEN_CAR_SHOP);
                                 break;
                              default:
                                 break;
                           }
                        } else if (this.lapCounter != 13) {
                           if (this.lapCounter == 10) {
                              switch (this.menuIndex) {
                                 case 0:
                                    this.loadScreen(GameData.SCREEN_RACE);
                                    break;
                                 case 1:
                                    this.midlet.exitApp();
                                    break;
                                 default:
                                    break;
                              }
                           } else if (this.lapCounter == 11) {
                              switch (this.menuIndex) {
                                 case 0:
                                    this.mode = 1;
                                    // A level other than the current one can be re-entered only
                                    // when one of its tiles has a value above 9.
                                    if (this.selectedLevel != this.currentLevel) {
                                       boolean replayable = false;
                                       for (int i = 0; i < LevelData.levelTiles[this.selectedLevel].length; i++) {
                                          if (LevelData.levelTiles[this.selectedLevel][i] > 9) {
                                             replayable = true;
                                             break;
                                          }
                                       }

                                       if (!replayable) {
                                          this.setScreen(15, GameData.cannotReenter);
                                          break;
                                       }
                                    }

                                    this.loadScreen(GameData.SCREEN_PRE_RACE);
                                    break;
                                 case 1:
                                    this.mode = 2;
                                    this.loadScreen(GameData.SCREEN_TASKS);
                                    break;
                                 case 2:
                                    this.loadScreen(GameData.SCREEN_PART_SHOP);
                                    break;
                                 case 3:
                                    this.loadScreen(GameData.SCREEN_CAR_SHOP);
                                    break;
                                 default:
                                    break;
                              }
                           } else if (this.lapCounter == 18) {
                              // Choice 0 fits the chosen part to every car. Any other choice fits
                              // it only to the selected car.
                              if (this.menuIndex != 0) {
                                 int owned = 0;

                                 for (int i = 0; i < this.ownedParts[this.slotIndex].length; i++) {
                                    if (this.ownedParts[this.slotIndex][i]) {
                                       // choiceIndex counts owned parts only. For example, a
                                       // choiceIndex of 2 picks the third owned part in this slot.
                                       if (this.choiceIndex == owned) {
                                          this.assignments[this.selectedCar][this.slotIndex] = (byte)i;
                                          this.computeStats(this.selectedCar);
                                          break;
                                       }

                                       owned++;
                                    }
                                 }

                                 // Converts stat values on a 0 to 999 scale into pixel widths of
                                 // the bar image. A target of 500 on a 100-pixel bar gives 50
                                 // pixels.
                                 for (int i = 0; i < this.barWidths.length; i++) {
                                    this.barWidths[i] = this.barTargets[i] * this.barImages[0].getWidth() / 999;
                                 }

                                 this.refreshView();
                                 this.setScreen(15, GameData.replaceSuccessText);
                              } else {
                                 int owned = 0;

                                 for (int i = 0; i < this.ownedParts[this.slotIndex].length; i++) {
                                    if (this.ownedParts[this.slotIndex][i]) {
                                       if (this.choiceIndex == owned) {
                                          for (int car = 0; car < this.carCount; car++) {
                                             this.assignments[car][this.slotIndex] = (byte)i;
                                             this.computeStats(this.selectedCar);
                                          }
                                       }

                                       owned++;
                                    }
                                 }

                                 for (int i = 0; i < this.barWidths.length; i++) {
                                    this.barWidths[i] = this.barTargets[i] * this.barImages[0].getWidth() / 999;
                                 }

                                 this.refreshView();
                                 this.setScreen(15, GameData.replaceAllSuccessText);
                              }

                              // Clears the shown bar values after any part change.
                              for (int i = 0; i < this.barValues.length; i++) {
                                 this.barValues[i] = 0;
                              }
                           } else if (this.lapCounter == 20) {
                              if (this.mode == 1) {
                                 if (this.currentLevel == this.hud2.levelIndex) {
                                    this.currentLevel++;
                                    this.refreshView();
                                    if (this.currentLevel == 14) {
                                       this.loadScreen(GameData.SCREEN_ENDING);
                                       gameFinished = true;
                                    }
                                 }

                                 if (!gameFinished) {
                                    this.loadScreen(GameData.SCREEN_CAREER);
                                 }
                              } else if (this.mode == 2) {
                                 if (!this.completed[this.selectedIndex]) {
                                    this.completed[this.selectedIndex] = true;
                                    this.refreshView();
                                 }

                                 this.loadScreen(GameData.SCREEN_TASKS);
                              } else {
                                 this.refreshView();
                                 this.setScreen(24, null);
                              }
                           } else if (this.lapCounter == 21) {
                              if (this.menuIndex == 1) {
                                 this.setScreen(5, null);
                              } else if (this.menuIndex == 2) {
                                 this.setScreen(4, null);
                              } else if (this.menuIndex == 3) {
                                 this.setScreen(28, null);
                              } else if (this.menuIndex != 4 && this.menuIndex == 5) {
                              }
                           } else if (this.lapCounter == 22) {
                              // The price is deducted by passing a negative amount to isAvailable.
                              // Which item is bought depends on the screen: a part on the part
                              // shop, otherwise a car from shopCars.
                              if (this.menuIndex == 0) {
                                 if (this.frameCounter == GameData.SCREEN_PART_SHOP) {
                                    this.isAvailable(-GameData.partPrices[this.partCategory][this.partIndex]);
                                    this.ownedParts[this.partCategory][this.partIndex] = true;
                                    this.refreshView();
                                    this.setScreen(15, GameData.purchaseSuccessText);
                                 } else {
                                    this.isAvailable(-GameData.carPrices[this.shopCars[this.shopIndex]]);
                                    // The entry stores the car index plus 1, the same offset used
                                    // by the new-game itemTypes values.
                                    this.addEntry((byte)(this.shopCars[this.shopIndex] + 1));
                                    this.unlocked[this.shopCars[this.shopIndex]] = true;
                                    this.refreshView();
                                    this.setScreen(15, GameData.purchaseSuccessText);
                                 }
                              }
                           } else if (this.lapCounter == 23) {
                              if (this.menuIndex == 0) {
                                 // -1 empties the slot. Stats are then recomputed and the part
                                 // menu is rebuilt.
                                 this.assignments[this.selectedCar][this.slotIndex] = -1;
                                 this.computeStats(this.selectedCar);
                                 this.refreshPartMenu();
                              }
                           } else if (this.lapCounter == 24) {
                              switch (this.menuIndex) {
                                 case 0:
                                    this.resetBattle();
                                    break;
                                 case 1:
                                    this.loadScreen(GameData.SCREEN_TRACKS);
                                    break;
                                 case 2:
                                    this.loadScreen(GameData.SCREEN_MENU);
                                    break;
                                 default:
                                    break;
                              }
                           } else if (this.lapCounter == 25) {
                              if (this.menuIndex == 0) {
                                 this.resetBattle();
                              } else {
                                 this.loadScreen(GameData.SCREEN_CAREER);
                              }
                           } else if (this.lapCounter == 2) {
                              if (this.frameCounter == GameData.SCREEN_RACE) {
                                 this.resumeRace();
                              }
                           } else if (this.lapCounter == 27) {
                              if (this.menuIndex == 0) {
                                 this.loadScreen(GameData.SCREEN_MENU);
                              }
                           } else if (this.lapCounter == 28) {
                              if (this.menuIndex == 0) {
                                 if (this.mode == 0) {
                                    this.loadScreen(GameData.SCREEN_MENU);
                                 } else {
                                    this.loadScreen(GameData.SCREEN_CAREER);
                                 }
                              }
                           } else if (this.lapCounter == 1) {
                              if (this.menuIndex == 0) {
                                 if (this.careerStarted) {
                                    this.loadScreen(GameData.SCREEN_CAREER);
                                 } else {
                                    this.loadScreen(GameData.SCREEN_INTRO);
                                 }
                              } else {
                                 // Any choice other than continuing asks for confirmation in
                                 // dialog 29 before anything is wiped. The select press is
                                 // consumed here.
                                 this.setScreen(29, null);
                                 this.pendingInput = 0;
                              }
                           } else if (this.lapCounter == 29 && this.menuIndex == 0) {
                              // start a new game: clear records, owned items and progress
                              for (int row = 0; row < this.gridValues.length; row++) {
                                 for (int col = 0; col < this.gridValues[row].length; col++) {
                                    this.gridValues[row][col] = -1;
                                    this.gridLabels[row][col] = "";
                                 }
                              }

                              // Records are reset to -1 with empty labels before the menu state is
                              // reset.
                              this.resetMenuState();
                              this.hasProgress = false;

                              for (int row = 0; row < this.ownedParts.length; row++) {
                                 for (int col = 0; col < this.ownedParts[row].length; col++) {
                                    this.ownedParts[row][col] = false;
                                 }
                              }

                              for (int i = 1; i < this.unlocked.length; i++) {
                                 this.unlocked[i] = false;
                              }

                              // Index 0 is set again after the loop above, which started at 1.
                              this.unlocked[0] = true;
                              this.unlocked[4] = true;
                              this.unlocked[7] = true;
                              this.unlocked[10] = true;
                              this.unlocked[13] = true;
                              this.unlocked[16] = true;

                              for (int i = 0; i < this.completed.length; i++) {
                                 this.completed[i] = false;
                              }

                              // A new game starts with six cars. Each itemTypes value is one more
                              // than one of the unlocked indices (0, 4, 7, 10, 13 and 16).
                              this.carCount = 6;
                              this.itemTypes = new byte[this.carCount];
                              this.itemTypes[0] = 1;
                              this.itemTypes[1] = 5;
                              this.itemTypes[2] = 8;
                              this.itemTypes[3] = 11;
                              this.itemTypes[4] = 14;
                              this.itemTypes[5] = 17;
                              // Seven part slots per car, all starting empty (-1).
                              this.assignments = new byte[this.carCount][7];

                              for (int slot = 0; slot < 7; slot++) {
                                 for (int car = 0; car < this.carCount; car++) {
                                    this.assignments[car][slot] = -1;
                                 }
                              }

                              this.currentLevel = 0;
                              this.bonusValue = 0;

                              for (int i = 0; i < 8; i++) {
                                 this.achieved[i] = false;
                              }

                              for (int i = 0; i < this.drawnFlags.length; i++) {
                                 this.drawnFlags[i] = false;
                              }

                              this.careerStarted = false;
                              this.refreshView();
                              this.loadScreen(GameData.SCREEN_INTRO);
                           }
                        }
                     }

                     // Cycles from 0 to 3 on every frame that a dialog is open.
                     this.arrowSpacing++;
                     if (this.arrowSpacing > 3) {
                        this.arrowSpacing = 0;
                     }

                     // The dialog consumes the input, so the screen update below does not act on
                     // it too.
                     this.pendingInput = 0;
                  }
               }

               // Step animations. Each running animation advances one step per frame, and its
               // counter returns to -1 when it ends. Soft key labels are hidden while animations
               // play.
               if ((this.phase & 1) == 1) {
                  if (this.titleText != null) {
                     this.titleText = null;
                  }

                  if (this.subtitleText != null) {
                     this.subtitleText = null;
                  }

                  if ((this.animFlags & 1) == 1) {
                     this.shakeStep++;
                     if (this.shakeStep >= this.steerOffsets.length) {
                        this.shakeStep = -1;
                        this.animFlags ^= 1;
                     }
                  }

                  // The panel drops into place over keyLeft (9) steps. In steps 6 to 8 the panel
                  // flips each step and its clip height shrinks by thirds; a height of 90 gives
                  // 60, 30 and then 0.
                  if ((this.animFlags & 2) == 2) {
                     this.panelStep++;
                     if (this.panelStep >= this.keyLeft) {
                        this.panelStep = -1;
                        this.animFlags ^= 2;
                     } else {
                        switch (this.panelStep) {
                           case 0:
                              this.panelY = (short)(-GameData.imageSizes[0][3] >> 1);
                              this.flipped = false;
                              this.clipHeight = GameData.imageSizes[5][3];
                              break;
                           case 1:
                              this.panelY = 0;
                              break;
                           case 2:
                              this.panelY = 6;
                              break;
                           case 3:
                              this.panelY = 4;
                              break;
                           case 4:
                              this.panelY = 2;
                              break;
                           case 5:
                              this.panelY = 0;
                              break;
                           case 6:
                              this.flipped = !this.flipped;
                              this.clipHeight = (short)((GameData.imageSizes[5][3] << 1) / 3);
                              break;
                           case 7:
                              this.flipped = !this.flipped;
                              this.clipHeight = (short)(GameData.imageSizes[5][3] / 3);
                              break;
                           case 8:
                              this.flipped = !this.flipped;
                              this.clipHeight = 0;
                              break;
                           default:
                              break;
                        }
                     }
                  }

                  // Slide-in of the menu pieces, using 240 as the right edge. The last step raises
                  // animation bit 16, so the part animation follows straight on.
                  if ((this.animFlags & 4) == 4) {
                     this.menuStep++;
                     if (this.menuStep >= this.flashSteps) {
                        this.menuStep = -1;
                        this.animFlags ^= 4;
                     } else {
                        switch (this.menuStep) {
                           case 0:
                              this.leftX = (short)(-GameData.imageSizes[1][2]);
                              this.centerX = 240;
                              this.dustX = 0;
                              this.leftFrame = -1;
                              this.rightFrame = -1;
                              this.iconX = 240;
                              break;
                           case 1:
                              this.leftX = (short)(-GameData.imageSizes[1][2] >> 1);
                              this.centerX = (short)(240 - (GameData.imageSizes[2][2] >> 1));
                              break;
                           case 2:
                              this.leftX = 0;
                              this.centerX = (short)(240 - GameData.imageSizes[2][2]);
                              this.leftFrame = 0;
                              break;
                           case 3:
                              this.leftX = -2;
                              this.centerX = (short)(240 - GameData.imageSizes[2][2] + 2);
                              this.leftFrame = 1;
                              break;
                           case 4:
                              this.leftX = 0;
                              this.centerX = (short)(240 - GameData.imageSizes[2][2]);
                              this.leftFrame = -1;
                              break;
                           case 5:
                              this.leftX = -2;
                              this.centerX = (short)(240 - GameData.imageSizes[2][2] + 2);
                              break;
                           case 6:
                              this.leftX = 0;
                              this.centerX = (short)(240 - GameData.imageSizes[2][2]);
                              this.rightFrame = 0;
                              break;
                           case 7:
                              this.rightFrame = 1;
                              this.dustX = (short)(GameData.imageSizes[2][3] >> 1);
                              break;
                           case 8:
                              this.rightFrame = 2;
                              this.dustX = GameData.imageSizes[2][3];
                              break;
                           case 9:
                              this.rightFrame = -1;
                              this.dustX = (short)(GameData.imageSizes[2][3] - 2);
                              break;
                           case 10:
                              this.dustX = GameData.imageSizes[2][3];
                              break;
                           case 11:
                              this.dustX = (short)(GameData.imageSizes[2][3] - 2);
                              break;
                           case 12:
                              this.dustX = GameData.imageSizes[2][3];
                              this.handleInput((short)16);
                              break;
                           default:
                              break;
                        }
                     }
                  }

                  // Over steps 1 to 5, each stat bar moves toward its target width, which is
                  // scaled from the 0 to 999 range. After that the icon of the selected car
                  // settles against the right edge.
                  if ((this.animFlags & 16) == 16) {
                     this.partStep++;
                     if (this.partStep >= this.keyDown) {
                        this.partStep = -1;
                        this.animFlags ^= 16;
                     } else {
                        switch (this.partStep) {
                           case 0:
                              this.selectedItem = -1;
                              this.iconX = 240;
                              break;
                           case 1:
                              this.selectedItem = 0;

                              for (int i = 0; i < this.barWidths.length; i++) {
                                 // The last argument is the current step, from 1 to 5.
                                 this.barWidths[i] = moveToward(
                                    this.barWidths[i], this.barTargets[i] * this.barImages[0].getWidth() / 999, 5, 1
                                 );
                              }
                              break;
                           case 2:
                              this.selectedItem = 1;

                              for (int i = 0; i < this.barWidths.length; i++) {
                                 this.barWidths[i] = moveToward(
                                    this.barWidths[i], this.barTargets[i] * this.barImages[0].getWidth() / 999, 5, 2
                                 );
                              }
                              break;
                           case 3:
                              this.selectedItem = 3;

                              for (int i = 0; i < this.barWidths.length; i++) {
                                 this.barWidths[i] = moveToward(
                                    this.barWidths[i], this.barTargets[i] * this.barImages[0].getWidth() / 999, 5, 3
                                 );
                              }
                              break;
                           case 4:
                              this.selectedItem = 2;

                              for (int i = 0; i < this.barWidths.length; i++) {
                                 this.barWidths[i] = moveToward(
                                    this.barWidths[i], this.barTargets[i] * this.barImages[0].getWidth() / 999, 5, 4
                                 );
                              }
                              break;
                           case 5:
                              this.selectedItem = 1;

                              for (int i = 0; i < this.barWidths.length; i++) {
                                 this.barWidths[i] = moveToward(
                                    this.barWidths[i], this.barTargets[i] * this.barImages[0].getWidth() / 999, 5, 5
                                 );
                              }
                              break;
                           case 6:
                              this.selectedItem = 3;
                              break;
                           case 7:
                              this.selectedItem = 3;
                              this.iconX = 235;
                              break;
                           case 8:
                              this.selectedItem = -1;
                              this.iconX = (short)(240 - this.itemImages[this.selectedCar].getWidth() - 2);
                              break;
                           case 9:
                              this.iconX = (short)(240 - this.itemImages[this.selectedCar].getWidth());
                              break;
                           case 10:
                              this.iconX = (short)(240 - this.itemImages[this.selectedCar].getWidth() - 2);
                              break;
                           case 11:
                              this.iconX = (short)(240 - this.itemImages[this.selectedCar].getWidth());
                              break;
                           default:
                              break;
                        }
                     }
                  }

                  // The car preview rises from y = 320 by the height of its image and bounces by 2
                  // pixels, while previewX follows the frame widths in imageSizes rows 8 to 11.
                  if ((this.animFlags & 8) == 8) {
                     this.carStep++;
                     if (this.carStep >= this.dustSteps) {
                        this.carStep = -1;
                        this.animFlags ^= 8;
                     } else {
                        switch (this.carStep) {
                           case 0:
                              this.dustY = 320;
                              this.carFrame = 0;
                              this.progressHeight = 0;
                              this.previewX = 240;
                              break;
                           case 1:
                              this.dustY = (short)(320 - this.carImages[this.shownCar].getHeight() / 3);
                              break;
                           case 2:
                              this.dustY = (short)(320 - this.carImages[this.shownCar].getHeight() + 2);
                              this.previewX = (short)(240 - GameData.imageSizes[8][2] - GameData.imageSizes[12][2]);
                              break;
                           case 3:
                              this.dustY = (short)(320 - this.carImages[this.shownCar].getHeight());
                              this.previewX = (short)(240 - GameData.imageSizes[8][2] - GameData.imageSizes[12][2] + 2);
                              break;
                           case 4:
                              this.dustY = (short)(320 - this.carImages[this.shownCar].getHeight() + 2);
                              break;
                           case 5:
                              this.dustY = (short)(320 - this.carImages[this.shownCar].getHeight());
                              this.previewX = (short)(240 - GameData.imageSizes[8][2] - GameData.imageSizes[12][2] + 2);
                              break;
                           case 6:
                              this.dustY = (short)(320 - this.carImages[this.shownCar].getHeight() + 2);
                              this.previewX = (short)(240 - GameData.imageSizes[9][2] - GameData.imageSizes[12][2]);
                              this.carFrame = 1;
                              break;
                           case 7:
                              this.dustY = (short)(320 - this.carImages[this.shownCar].getHeight());
                              this.previewX = (short)(240 - GameData.imageSizes[10][2] - GameData.imageSizes[12][2]);
                              this.carFrame = 2;
                              break;
                           case 8:
                              this.previewX = (short)(240 - GameData.imageSizes[11][2] - GameData.imageSizes[12][2]);
                              this.carFrame = 3;
                              break;
                           case 9:
                              this.previewX = (short)(240 - GameData.imageSizes[10][2] - GameData.imageSizes[12][2]);
                              this.carFrame = 6;
                              break;
                           case 10:
                              this.previewX = (short)(240 - GameData.imageSizes[9][2] - GameData.imageSizes[12][2]);
                              this.carFrame = 5;
                              break;
                           case 11:
                              this.previewX = (short)(240 - GameData.imageSizes[8][2] - GameData.imageSizes[12][2]);
                              this.carFrame = 0;
                              break;
                           case 12:
                              this.progressHeight = (short)(this.bannerImages[0].getWidth() >> 1);
                              break;
                           case 13:
                              this.progressHeight = (short)this.bannerImages[0].getWidth();
                              break;
                           case 14:
                              this.progressHeight = (short)this.bannerImages[0].getWidth();
                              break;
                           default:
                              break;
                        }
                     }
                  }

                  // barOffset reaches maxIndex in quarters. For example, a maxIndex of 8 gives 0,
                  // 0, 0, 2, 4, 6 and then 8.
                  if ((this.animFlags & 32) == 32) {
                     this.barStep++;
                     if (this.barStep >= this.barSteps) {
                        this.barStep = -1;
                        this.animFlags ^= 32;
                     } else {
                        switch (this.barStep) {
                           case 0:
                              this.barOffset = 0;
                              break;
                           case 1:
                              this.barOffset = 0;
                              break;
                           case 2:
                              this.barOffset = 0;
                              break;
                           case 3:
                              this.barOffset = (byte)(this.maxIndex / 4);
                              break;
                           case 4:
                              this.barOffset = (byte)((this.maxIndex << 1) / 4);
                              break;
                           case 5:
                              this.barOffset = (byte)(this.maxIndex * 3 / 4);
                              break;
                           case 6:
                              this.barOffset = this.maxIndex;
                              break;
                           default:
                              break;
                        }
                     }
                  }

                  // The task panel slides in from the left and then settles vertically.
                  if ((this.animFlags & 64) == 64) {
                     this.taskAnimStep++;
                     if (this.taskAnimStep >= this.taskAnimSteps) {
                        this.taskAnimStep = -1;
                        this.animFlags ^= 64;
                     } else {
                        switch (this.taskAnimStep) {
                           case 0:
                              this.slideX = (short)(-GameData.frameSizes[16][3]);
                              this.slideY = 120;
                              this.taskFrame = 0;
                              break;
                           case 1:
                              this.slideX = (short)(-GameData.frameSizes[16][3] + 3);
                              break;
                           case 2:
                              this.slideX = 0;
                              break;
                           case 3:
                              this.slideX = 3;
                              break;
                           case 4:
                              this.slideX = 0;
                              this.taskFrame = 1;
                              break;
                           case 5:
                              this.taskFrame = 2;
                              break;
                           case 6:
                              this.taskFrame = 3;
                              break;
                           case 7:
                              this.taskFrame = 2;
                              break;
                           case 8:
                              this.taskFrame = 3;
                              this.slideY = 116;
                              break;
                           case 9:
                              this.slideY = 2;
                              break;
                           case 10:
                              this.slideY = 0;
                              break;
                           case 11:
                              this.slideY = 2;
                              break;
                           case 12:
                              // If the first 29 tasks are all completed, selectedIndex stays 0.
                              this.slideY = 0;
                              // preselect the first task not yet completed
                              this.selectedIndex = 0;

                              for (int i = 0; i < 29; i++) {
                                 if (!this.completed[i]) {
                                    this.selectedIndex = (byte)i;
                                    break;
                                 }
                              }
                              break;
                           default:
                              break;
                        }
                     }
                  }

                  // The boost amount falls in fifths while its duration doubles. For example, a
                  // boostBase of 50 gives amounts 50, 40, 30, 20, 10 and 0, then durations 15, 30,
                  // 60 and 120.
                  if ((this.animFlags & 128) == 128) {
                     this.boostStep++;
                     if (this.boostStep >= this.boostSteps) {
                        this.boostStep = -1;
                        this.animFlags ^= 128;
                     } else {
                        switch (this.boostStep) {
                           case 0:
                              this.boostAmount = this.boostBase;
                              this.boostDuration = 0;
                              break;
                           case 1:
                              this.boostAmount = (byte)((this.boostBase << 2) / 5);
                              break;
                           case 2:
                              this.boostAmount = (byte)(this.boostBase * 3 / 5);
                              break;
                           case 3:
                              this.boostAmount = (byte)((this.boostBase << 1) / 5);
                              break;
                           case 4:
                              this.boostAmount = (byte)(this.boostBase / 5);
                              break;
                           case 5:
                              this.boostAmount = 0;
                              break;
                           case 6:
                              this.boostDuration = 15;
                              break;
                           case 7:
                              this.boostDuration = 30;
                              break;
                           case 8:
                              this.boostDuration = 60;
                              break;
                           case 9:
                              this.boostDuration = 120;
                              this.boostTimer = 120;
                              // The last step raises input bit 1 and, for a slot of row type 3,
                              // opens dialog 3.
                              this.handleInput((short)1);
                              if (this.rowTypes[this.carSlot] == 3) {
                                 this.setScreen(3, null);
                              }
                              break;
                           default:
                              break;
                        }
                     }
                  }

                  // Plays frames 0 to 3 once, then returns to frame 0.
                  if ((this.animFlags & 256) == 256) {
                     this.blinkStep++;
                     if (this.blinkStep >= this.blinkSteps) {
                        this.blinkStep = -1;
                        this.animFlags ^= 256;
                     } else {
                        switch (this.blinkStep) {
                           case 0:
                              this.blinkFrame = 0;
                              break;
                           case 1:
                              this.blinkFrame = 1;
                              break;
                           case 2:
                              this.blinkFrame = 2;
                              break;
                           case 3:
                              this.blinkFrame = 3;
                              break;
                           case 4:
                              this.blinkFrame = 0;
                              break;
                           default:
                              break;
                        }
                     }
                  }

                  if ((this.animFlags & 512) == 512) {
                     // dialog opening: grow height, scale width along with it
                     this.dialogShownHeight += 4;
                     // The product is computed as an int before the narrowing cast. For example, a
                     // full size of 80 by 120 with 4 shown rows gives a width of 6. dialogHeight
                     // must be nonzero while this bit is set, or the division fails.
                     this.dialogShownWidth = (byte)(this.dialogShownHeight * this.dialogWidth / this.dialogHeight);
                     boolean opened;
                     if (this.dialogShownHeight >= this.dialogHeight) {
                        this.dialogShownHeight = this.dialogHeight;
                        this.dialogShownWidth = this.dialogWidth;
                        opened = true;
                     } else {
                        opened = false;
                     }

                     if (opened) {
                        this.animFlags ^= 512;
                     }
                  }

                  // Curtain transition. While filling, the top half closes first and then the
                  // bottom, 2 per frame up to curtainMax, and heat rises by 20 up to 240, which
                  // takes 12 frames. Once full, the bit is cleared and draining is set, so the
                  // next time the bit is set the curtain opens again. When fully open, it loads
                  // the race start screen.
                  if ((this.animFlags & 1024) == 1024) {
                     if (this.draining) {
                        this.curtainTop -= 2;
                        if (this.curtainTop <= 0) {
                           this.curtainTop = 0;
                           this.curtainBottom -= 2;
                           if (this.curtainBottom <= 0) {
                              this.curtainBottom = 0;
                           }
                        }

                        this.heatLevel -= 20;
                        if (this.heatLevel <= 0) {
                           this.heatLevel = 0;
                        }
                     } else {
                        this.curtainTop += 2;
                        if (this.curtainTop >= this.curtainMax) {
                           this.curtainTop = this.curtainMax;
                           this.curtainBottom += 2;
                           if (this.curtainBottom >= this.curtainMax) {
                              this.curtainBottom = this.curtainMax;
                           }
                        }

                        this.heatLevel += 20;
                        if (this.heatLevel >= 240) {
                           this.heatLevel = 240;
                        }
                     }

                     if (this.draining && this.curtainBottom == 0 && this.heatLevel == 0) {
                        this.animFlags ^= 1024;
                        this.loadScreen(GameData.SCREEN_RACE_START);
                        this.draining = false;
                     } else if (!this.draining && this.heatLevel == 240) {
                        this.animFlags ^= 1024;
                        this.draining = true;
                     }
                  }

                  // The start countdown runs steps 0 to phaseLimit inclusive, which is 31 frames
                  // with the default value of 30. When it ends, the first car's state is set to
                  // the stage number plus 1 and the hud moves to its next stage. Reaching stage 4
                  // boosts the first car's stats by 50.
                  if ((this.animFlags & 2048) == 2048) {
                     this.startStep++;
                     if (this.startStep > this.phaseLimit) {
                        this.startStep = -1;
                        this.animFlags ^= 2048;
                        this.cars[0].state = (byte)(this.hud.stage + 1);
                        this.hud.nextStage();
                        if (this.hud.stage == 4) {
                           this.cars[0].boostStats(50);
                        }
                     } else {
                        switch (this.startStep) {
                           case 0:
                              this.shakeStep = 2;
                              this.boardOffsetY = 80;
                              this.boardOffsetX = 240;
                              break;
                           case 1:
                              this.shakeStep = 3;
                              this.boardOffsetY = 0;
                              break;
                           case 2:
                              this.shakeStep = -1;
                              break;
                           case 3:
                              this.boardOffsetX = 60;
                              break;
                           case 4:
                              this.boardOffsetX = -60;
                              break;
                           case 5:
                              this.boardOffsetX = 0;
                              break;
                           case 6:
                              this.shakeStep = 2;
                              break;
                           case 7:
                              this.shakeStep = 3;
                              break;
                           case 8:
                              this.goShown = true;
                              break;
                           case 9:
                              this.shakeStep = 2;
                              break;
                           case 10:
                              this.shakeStep = 3;
                              break;
                           case 11:
                              this.shakeStep = -1;
                              break;
                           default:
                              break;
                        }
                     }
                  }

                  // Lasts 11 frames.
                  if ((this.animFlags & 4096) == 4096) {
                     this.blinkCounter++;
                     boolean blinkDone;
                     if (this.blinkCounter > 10) {
                        this.blinkCounter = 0;
                        blinkDone = true;
                     } else {
                        blinkDone = false;
                     }

                     if (blinkDone) {
                        this.animFlags ^= 4096;
                     }
                  }

                  // Animation mode ends only after every animation bit has cleared. While
                  // animations run, the screen update below still runs, but only when active is
                  // false.
                  if (this.animFlags == 0) {
                     this.phase ^= 1;
                     if (this.active) {
                        this.active = !this.active;
                     }
                  }
               } else if ((this.phase & 2) == 2) {
                  if (this.titleText != null) {
                     this.titleText = null;
                  }

                  if (this.subtitleText != GameData.pauseText) {
                     this.subtitleText = GameData.pauseText;
                  }

                  boolean firePressed = false;
                  if ((this.pendingInput & 256) != 256 && (this.pendingInput & 16) != 16) {
                     // Here the other soft key goes to hud2.applyAction. A result of 1 means the
                     // level is finished, and a result of 10 or more is a crash whose type is the
                     // result minus 10, which starts the curtain through input bit 1024.
                     if ((this.pendingInput & 512) == 512) {
                        this.pendingInput = 0;
                        this.activeButton = -1;
                        int result;
                        if ((result = this.hud2.applyAction(this)) == 1) {
                           this.phase ^= 2;
                           if (this.currentLevel == this.hud2.levelIndex) {
                              // A reward is paid only the first time the furthest level is
                              // cleared. bonusStep is a fifth of the reward, so dialog 20 pays it
                              // out over about five frames before currentLevel advances.
                              this.rowCount = GameData.coinRewards[this.hud2.levelIndex][1];
                              if (this.rowCount != 0) {
                                 this.bonusStep = this.rowCount / 5;
                                 this.setScreen(20, GameData.levelRewardLabel + this.rowCount);
                                 break frame;
                              }

                              this.currentLevel++;
                              this.loadScreen(GameData.SCREEN_CAREER);
                              this.refreshView();
                              break frame;
                           }

                           this.loadScreen(GameData.SCREEN_CAREER);
                           break frame;
                        }

                        if (result >= 10) {
                           this.crashType = (byte)(result - 10);
                           this.handleInput((short)1024);
                           break frame;
                        }
                     }
                  } else {
                     firePressed = true;
                  }

                  // While sliding in, the offset rises by 15 per frame until it reaches 0, and
                  // input is dropped.
                  if (this.animating) {
                     this.slideOffset = (short)(this.slideOffset + 15);
                     if (this.slideOffset > 0) {
                        this.slideOffset = 0;
                        this.animating = false;
                     }

                     this.pendingInput = 0;
                  } else {
                     int result;
                     // Step results: 10 or more means a crash, 1 a finished level, 2 raises input
                     // bit 1, 3 adds the picked item, and 4 raises input bit 4096.
                     if ((result = this.hud2.step(firePressed)) >= 10) {
                        this.crashType = (byte)(result - 10);
                        this.handleInput((short)1024);
                     } else if (result == 1) {
                        this.phase ^= 2;
                        if (this.currentLevel == this.hud2.levelIndex) {
                           this.rowCount = GameData.coinRewards[this.hud2.levelIndex][1];
                           if (this.rowCount != 0) {
                              this.bonusStep = this.rowCount / 5;
                              this.setScreen(20, GameData.levelRewardLabel + this.rowCount);
                           } else {
                              this.currentLevel++;
                              this.loadScreen(GameData.SCREEN_CAREER);
                              this.refreshView();
                           }
                        } else {
                           this.loadScreen(GameData.SCREEN_CAREER);
                        }
                     } else if (result == 2) {
                        this.handleInput((short)1);
                     } else {
                        if (result == 3) {
                           this.addEntry((byte)this.hud2.pickedItem);
                        } else if (result == 4) {
                           this.handleInput((short)4096);
                        } else if (result != 0) {
                           this.activeButton = -1;
                        }

                        // At the end of a race all overlays are cleared before the race-over
                        // screen loads.
                        if (this.hud2.isOver()) {
                           this.reset();
                           this.phase = 0;
                           this.tryAdvance();
                           this.loadScreen(GameData.SCREEN_RACE_OVER);
                        }

                        this.pendingInput = 0;
                     }
                  }
               }
            }
         }

         // Screen updates run only when no overlay is active, or during animations once active has
         // been cleared.
         if (this.phase == 0 || !this.active && (this.phase & 1) == 1) {
            if (this.frameCounter == GameData.SCREEN_LOADING) {
               // Progress rises by 5 per frame, so it reaches 100 after 20 frames, while
               // frameToggle alternates between 0 and 1.
               this.progress += 5;
               this.frameToggle++;
               this.frameToggle %= 2;
               // The screen switches only once loading is complete and a next screen has been set.
               // Each screen then starts its entry animations through input bits.
               if (this.progress >= 100 && this.nextMode != -1) {
                  this.frameCounter = this.nextMode;
                  if (this.frameCounter == GameData.SCREEN_MENU) {
                     this.handleInput((short)128);
                  } else if (this.frameCounter == GameData.SCREEN_GARAGE) {
                     this.handleInput((short)4);
                     this.handleInput((short)32);
                  } else if (this.frameCounter == GameData.SCREEN_PART_SHOP) {
                     this.handleInput((short)32);
                  } else if (this.frameCounter == GameData.SCREEN_CAR_SHOP) {
                     this.handleInput((short)4);
                     this.handleInput((short)32);
                  } else if (this.frameCounter == GameData.SCREEN_RACE && this.mode == 1 && (this.loadPhase == 0 || this.loadPhase == 2)) {
                     this.phase = 2;
                  } else if (this.frameCounter == GameData.SCREEN_TRACKS) {
                     this.handleInput((short)2);
                     this.handleInput((short)8);
                     this.handleInput((short)64);
                  } else if (this.frameCounter == GameData.SCREEN_TASKS) {
                     this.handleInput((short)64);
                  } else if (this.frameCounter == GameData.SCREEN_PRE_RACE) {
                     this.handleInput((short)4);
                     this.handleInput((short)32);
                  } else if (this.frameCounter == GameData.SCREEN_INFO) {
                     this.frameCount = 0;
                     this.elapsedTime = 0L;
                  } else if (this.frameCounter == GameData.SCREEN_RACE_START) {
                     // The race start begins with both hud2 stepping and animations set. The
                     // curtain bit is toggled rather than set.
                     this.phase |= 2;
                     this.phase |= 1;
                     this.animFlags ^= 1024;
                  }

                  this.showAltLayout();
               }

               // The clamp keeps the byte at 100, so further +5 steps never wrap past 127.
               if (this.progress >= 100) {
                  this.progress = 100;
               }
            } else if (this.frameCounter == GameData.SCREEN_MENU) {
               this.updateMenu();
            } else if (this.frameCounter == GameData.SCREEN_GARAGE) {
               this.updateSelection();
            } else if (this.frameCounter == GameData.SCREEN_PART_SHOP) {
               this.updateSettingsInput();
            } else if (this.frameCounter == GameData.SCREEN_CAR_SHOP) {
               this.updateCarShop();
            } else if (this.frameCounter == GameData.SCREEN_RACE) {
               this.update();
            } else if (this.frameCounter == GameData.SCREEN_CAREER) {
               this.updateState();
            } else if (this.frameCounter == GameData.SCREEN_TRACKS) {
               this.handleAction();
            } else if (this.frameCounter == GameData.SCREEN_INTRO) {
               this.updateIntroScroll();
            } else if (this.frameCounter == GameData.SCREEN_TASKS) {
               this.updateListInput();
            } else if (this.frameCounter == GameData.SCREEN_LOGO) {
               // Any key skips the logo. splashTicks cycles from 0 to 10.
               if (this.pendingInput != 0) {
                  this.pendingInput = 0;
                  this.loadScreen(GameData.SCREEN_MENU);
               }

               this.splashTicks++;
               if (this.splashTicks > 10) {
                  this.splashTicks = 0;
               }
            } else if (this.frameCounter == GameData.SCREEN_PRE_RACE) {
               this.updateGame();
            } else if (this.frameCounter == GameData.SCREEN_ENDING) {
               this.updateScroll();
            } else if (this.frameCounter == GameData.SCREEN_START) {
               this.handlePointer();
            } else if (this.frameCounter == GameData.SCREEN_INFO) {
               this.checkPointerInput();
            }
         }
      }

      // serviceRepaints blocks until the pending paint has run, so each frame is drawn before the
      // next update starts.
      this.repaint();
      this.serviceRepaints();
   }
}
