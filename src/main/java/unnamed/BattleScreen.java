package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen implements CanvasScreen {

   /**
    * Set by the "<r>endfight" line; while true, the round-end action '9' no longer schedules the
    * action menu to reopen.
    */
   public boolean endFight;
   /**
    * Own character's id, read from the "<r>combat" line; self-targeting (mode 5) and the two-row
    * HP/MP bar both compare npcId against it.
    */
   public int playerId;
   /**
    * Pet id from "<r>ownpet"; togglePetMode only switches to the pet menu when it is above zero,
    * and the pet also gets the two-row HP/MP bar.
    */
   public int ownPetId;
   /**
    * True while the action menu issues pet commands: keyPressed takes the pet branch on confirm,
    * and paint shows the last label of each menuLabels row plus a heading at the top left.
    */
   public boolean petMenu;
   /**
    * Menu names handed to scriptProcessor.addMenu, in some branches first swapped for
    * MainCanvas.getConfig's result when that is non-null; null means the matching "<r>pets",
    * "<r>skill" or "<r>item" line had no text, and confirming then shows a prompt instead.
    */
   public String petSkillName;
   public String skillName;
   public String itemName;
   public int width;
   public int height;
   public Image background;
   /**
    * Combatants in the order their "<r>person" lines arrived; targetIndex indexes into it,
    * findCombatant searches it by npcId and parseCombatant's results are appended to it.
    */
   public Vector combatants;
   /**
    * EntityData actions from "<r>act" lines; runPendingActions steps each one every frame and
    * drops it once executeAction returns nonzero.
    */
   public Vector pendingActions;
   /**
    * FloatingLabel effects that paint draws and advances until drawAndAdvance returns true.
    */
   public Vector effects;
   /**
    * -1 hides the action bar; 0 to 4 is the selected slot, wrapping at both ends when moved with
    * LEFT or RIGHT.
    */
   public byte menuIndex = -1;
   /**
    * Index into combatants of the highlighted target; it is a byte, so every store casts to byte.
    */
   public byte targetIndex;
   /**
    * -1 when no target is being chosen; otherwise the filter passed to matchesTarget (0, 1, 5 or
    * 6), with 7 meaning combatant 0 is taken at once.
    */
   public byte targetMode;
   /**
    * Command text ending in a space, such as "attack " or "peta "; the chosen target's npcId is
    * appended to it when a target is confirmed.
    */
   public String commandPrefix;
   /**
    * Enables the HP bar animation in paint for every combatant; it is set when the menu or a
    * target choice opens and cleared when an action line arrives or a target is confirmed or
    * cancelled.
    */
   public boolean showBars;
   /**
    * Round timer shown at the bottom; paint lowers it once every 10 frames, so from 25 it goes
    * below zero after 26 decrements, roughly 260 frames, and then clears any target selection.
    */
   public int countdown = 25;
   /**
    * Frames left before the action menu reopens; the round-end action sets 6, and -1 after it
    * fires keeps the countdown idle.
    */
   public byte delayFrames;
   public Image autoImage;
   public int savedX;
   public int savedY;
   /**
    * The first "<r>quake" line this screen receives is ignored; later ones set
    * MainCanvas.quakeTick and quakeLength.
    */
   public boolean skipNextQuake = true;
   /**
    * Grid layout shared through statics and set by the constructor: the screen is split into 22
    * columns by 26 rows and centred by these origin offsets; gridToScreen reads all four.
    */
   public static int originX;
   public static int originY;
   public static int cellWidth;
   public static int cellHeight;
   public static boolean holdSpriteRequests = false;
   /**
    * One row per action bar slot, 0 to 4. paint shows entry 0 for the player and the row's last
    * entry for the pet, so single-entry rows show the same label in both modes.
    */
   public String[][] menuLabels = new String[][]{{"普通攻击", "宠物攻击"}, {"使用技能", "宠物技能"}, {"使用物品"}, {"进入自动战斗"}, {"逃跑"}};
   /**
    * Shared list whose even-index entries the round-end action '9' joins with commas after "eft "
    * and sends.
    */
   public static Vector battleLog = new Vector(40);


   /**
    * Resets the script processor's state and countdown, clears the quake shake, blanks queued
    * "<pmg" prompts and unlocks menus and movement, then derives the battle grid from the screen
    * size.
    */
   public BattleScreen() {
      MainCanvas.scriptProcessor.state = 0;
      MainCanvas.scriptProcessor.countdown = 0;
      this.width = MainCanvas.screenWidth;
      this.height = MainCanvas.screenHeight;
      // Example: a 240 by 320 screen gives cellWidth 10 and cellHeight 12; originX is (240 - 220)
      // >> 1 = 10 and originY is (320 - 312) >> 1 = 4, centring the grid. The shift binds looser
      // than the subtraction.
      cellWidth = this.width / 22;
      cellHeight = this.height / 26;
      originX = this.width - 22 * cellWidth >> 1;
      originY = this.height - 26 * cellHeight >> 1;
      // Quake counters start at -1 with zero shake offsets; a later "<r>quake" line or a 'q'
      // action sets them.
      MainCanvas.quakeLength = -1;
      MainCanvas.quakeTick = -1;
      MainCanvas.shakeX = 0;
      MainCanvas.shakeY = 0;

      // Entries are blanked with setElementAt rather than removed, so the vector's size and the
      // loop index stay in step.
      for (int i = 0; i < MainCanvas.pendingMessages.size(); ++i) {
         if (((String)MainCanvas.pendingMessages.elementAt(i)).startsWith("<pmg")) {
            MainCanvas.pendingMessages.setElementAt("", i);
         }
      }

      this.combatants = new Vector();
      this.pendingActions = new Vector();
      this.effects = new Vector();
      // No target choice until a "<r>select" line or a menu confirm sets one.
      this.targetMode = -1;
      this.autoImage = MainCanvas.loadImage("auto");
      MainCanvas.scriptProcessor.subScreens.removeAllElements();
      MainCanvas.scriptProcessor.menuLocked = false;
      MainCanvas.movementLocked = false;
      MainCanvas.pendingWait = -1;
   }

   /**
    * Every path returns -1000, and an incoming -1000 is returned straight away. handlePointer
    * sends -6 for a left soft-key tap and -7 for a right one, so those codes act as confirm and
    * cancel here.
    */
   public final int keyPressed(int keyCode) {
      if(keyCode == -1000) {
         return -1000;
      }

      // The star key sends the fModeSet command only when no sub-screen is open, and is consumed
      // either way.
      if(keyCode == Canvas.KEY_STAR) {
         if(MainCanvas.scriptProcessor.subScreens.size() == 0) {
            MainCanvas.sendCommand("\u001cfModeSet");
         }

         return -1000;
      }

      // digit is 0 to 9 only for number keys; other codes, including the negative soft-key codes,
      // fall to the default branch.
      int digit = keyCode - Canvas.KEY_NUM0;
      int action = MainCanvas.toAction(keyCode);
      // While auto battle is on, the menu and target branches below ignore the key.
      boolean auto = MainCanvas.autoBattle;
      switch(digit) {
      // Keys 1, 3 and 7 are forwarded as commands with the key digit appended and change nothing
      // locally.
      case 1:
      case 3:
      case 7:
         MainCanvas.sendCommand("\u001cf" + String.valueOf(digit));
         return -1000;
      // Key 9 sends "f9" and flips the local flag at once without waiting for the "<r>auto" reply;
      // switching off also hides the menu and bars.
      case 9:
         MainCanvas.sendCommand("f9");
         MainCanvas.autoBattle = !MainCanvas.autoBattle;
         MainCanvas.scriptProcessor.addMessage("<msg>正在" + (MainCanvas.autoBattle?"打开":"关闭") + "自动战斗，请等待");
         if(!MainCanvas.autoBattle) {
            this.menuIndex = -1;
            this.showBars = false;
         }

         return -1000;
      default:
         // Menu navigation: LEFT from slot 0 wraps to 4 and RIGHT from 4 wraps to 0.
         if(this.menuIndex >= 0 && !auto) {
            if(action == Canvas.LEFT) {
               --this.menuIndex;
               if(this.menuIndex < 0) {
                  this.menuIndex = 4;
               }
            } else if(action == Canvas.RIGHT) {
               ++this.menuIndex;
               if(this.menuIndex > 4) {
                  this.menuIndex = 0;
               }
            } else if(action == Canvas.FIRE || keyCode == -6) {
               // Pet branch: slot 0 starts choosing an enemy (mode 1) for "peta ", 1 opens the
               // pet-skill menu, 2 the item menu, 3 sends "~f9" and 4 sends "pete". Every pet
               // choice then hides the action bar.
               if(this.petMenu) {
                  if(this.menuIndex == 0) {
                     this.targetMode = 1;
                     this.showBars = true;
                     this.targetIndex = 0;
                     this.commandPrefix = "peta ";
                     // selectTarget moves forward from targetIndex 0, so it checks index 1 onward
                     // and index 0 last.
                     this.selectTarget(this.targetMode, true);
                  } else if(this.menuIndex == 2) {
                     if(this.itemName == null) {
                        MainCanvas.scriptProcessor.addPrompt("<pmg(g:z)>你查看了行囊，却发现里面没有什么好用的东西。");
                     } else if(MainCanvas.getConfig(this.itemName) != null) {
                        MainCanvas.scriptProcessor.addMenu(MainCanvas.getConfig(this.itemName), true);
                     } else {
                        MainCanvas.scriptProcessor.addMenu(this.itemName, true);
                     }

                     this.menuIndex = -1;
                  } else if(this.menuIndex == 1) {
                     if(this.petSkillName == null) {
                        MainCanvas.scriptProcessor.addPrompt("<pmg(g:z)>你的宠物还没有学会任何技能。");
                     } else if(MainCanvas.getConfig(this.petSkillName) != null) {
                        MainCanvas.scriptProcessor.addMenu(MainCanvas.getConfig(this.petSkillName), true);
                     } else {
                        MainCanvas.scriptProcessor.addMenu(this.petSkillName, true);
                     }
                  } else if(this.menuIndex == 4) {
                     MainCanvas.sendCommand("pete");
                  } else if(this.menuIndex == 3) {
                     MainCanvas.sendCommand("~f9");
                  }

                  this.menuIndex = -1;
               } else {
                  // Player branch: slot 0 picks an enemy for "attack ", 1 opens the skill menu, 2
                  // the item menu, 3 sends "~f9", and 4 sends "escape" and then hands the turn to
                  // the pet menu when a pet exists.
                  if(this.menuIndex == 0) {
                     this.targetMode = 1;
                     this.showBars = true;
                     this.targetIndex = 0;
                     this.commandPrefix = "attack ";
                     this.selectTarget(this.targetMode, true);
                     this.menuIndex = -1;
                  } else if(this.menuIndex == 2) {
                     if(this.itemName == null) {
                        MainCanvas.scriptProcessor.addPrompt("<pmg(g:z)>你查看了行囊，却发现里面没有什么好用的东西。");
                     } else {
                        MainCanvas.scriptProcessor.addMenu(this.itemName, true);
                     }

                     this.menuIndex = -1;
                  } else if(this.menuIndex == 1) {
                     if(this.skillName == null) {
                        MainCanvas.scriptProcessor.addPrompt("<pmg(g:z)>你当前没有可用的战斗技能。");
                     } else if(MainCanvas.getConfig(this.skillName) != null) {
                        MainCanvas.scriptProcessor.addMenu(MainCanvas.getConfig(this.skillName), true);
                     } else {
                        MainCanvas.scriptProcessor.addMenu(this.skillName, true);
                     }

                     this.menuIndex = -1;
                  } else if(this.menuIndex == 4) {
                     MainCanvas.sendCommand("escape");
                     this.togglePetMode();
                  } else if(this.menuIndex == 3) {
                     MainCanvas.sendCommand("~f9");
                  }

                  MainCanvas.applyTag("<r>fmenu", 'a');
               }
            }
         } else if(this.targetMode >= 0 && !auto) {
            if(action != Canvas.FIRE && keyCode != -6) {
               if(action == Canvas.UP) {
                  this.selectTarget(this.targetMode, false);
               } else if(action == Canvas.DOWN) {
                  this.selectTarget(this.targetMode, true);
               } else if(keyCode == -7) {
                  this.showBars = false;
                  this.clearSelection();

                  try {
                     MainCanvas.pendingMessages.addElement(MainCanvas.menuHistory.peek());
                  } catch (Exception e) {
                     this.menuIndex = -1;
                  }

                  this.commandPrefix = "";
               }
            } else {
               MapWalker target = (MapWalker)this.combatants.elementAt(this.targetIndex);
               MainCanvas.sendCommand(this.commandPrefix + target.npcId);
               this.clearSelection();
               this.showBars = false;
               MainCanvas.menuHistory.removeAllElements();
               this.togglePetMode();
            }
         }

         return -1000;
      }
   }

   /**
    * Turns a tap into the key codes keyPressed handles or, when pointer is null, checks for a long
    * press on the action bar; it always returns null.
    */
   public final int[] handlePointer(int[] pointer) {
      if (pointer != null) {
         if (MainCanvas.isLeftSoftKey(pointer)) {
            keyPressed(-6);
            return null;
         }
         if (MainCanvas.isRightSoftKey(pointer)) {
            keyPressed(-7);
            return null;
         }
         // Action menu bar (skill, item, flee, etc.)
         if (menuIndex != -1) {
            // Hit boxes match drawActionBar: the bar's left edge is width / 2 - 86 and the slots
            // start 3 px in, 34 px apart. With width 240 slot 0 spans x 37 to 70 and slot 2 spans
            // 105 to 138.
            int actionBarX = width / 2 - 86 + 3;
            int actionBarY = MainCanvas.screenHeight * 3 / 4;
            for (int slot = 0; slot < 5; slot++) {
               if (MainCanvas.hitTest(pointer, actionBarX + slot * 34, actionBarY, 34, 34)) {
                  // Clicking same (selected) item confirms, different item selects
                  if (menuIndex != slot) {
                     menuIndex = (byte)slot;
                  } else {
                     keyPressed(-6);
                  }
                  return null;
               }
            }
         }
         // Target selection for combatants
         if (targetMode >= 0 && !MainCanvas.autoBattle) {
            SpriteSheet sprite = null;
            for (int index = 0; index < combatants.size(); index++) {
               int targetType = 10000; // sentinel: no type matched
               MapWalker combatant = (MapWalker) combatants.elementAt(index);
               if (combatant.playerName != null) {
                  sprite = MapWalker.lookupSprite(combatant.playerName);
               }
               // A combatant's hit box is its sprite's size, centred on cellX + 8 and ending at
               // cellY; sprite key "54" is used when lookup returns no sheet.
               if (sprite == null) {
                  sprite = MapWalker.lookupSprite("54");
               }
               // On a hit the combatant is classed by the first test that holds: the player counts
               // as 5 only when targetMode is 5, a combatant that is not ready counts as 0 or 1 by
               // prevFacing, and a ready one with prevFacing 0 counts as 6. Anything else keeps
               // the 10000 sentinel, which no mode equals.
               if (MainCanvas.hitTest(pointer, combatant.cellX + 8 - sprite.width / 2,
                                      combatant.cellY - sprite.height, sprite.width, sprite.height)) {
                  // Determine which target mode this combatant answers to
                  if (targetMode == 5 && combatant.npcId == playerId) {
                     targetType = 5;
                  } else if (combatant.prevFacing == 0 && !combatant.ready) {
                     targetType = 0;
                  } else if (combatant.prevFacing == 1 && !combatant.ready) {
                     targetType = 1;
                  } else if (combatant.prevFacing == 0 && combatant.ready) {
                     targetType = 6;
                  }

                  if (targetType == targetMode) {
                     // The first tap on a suitable combatant moves the highlight to it, and a
                     // second tap on the same one confirms as the left soft key would.
                     if (targetIndex != index) {
                        // Different target: deselect old, select new
                        ((MapWalker) combatants.elementAt(targetIndex)).hasCheckpoint = false;
                        targetIndex = (byte)index;
                        combatant.hasCheckpoint = true;
                     } else {
                        // Same target: confirm action
                        keyPressed(-6);
                     }
                     return null;
                  }
               }
            }
         }
         // Auto-battle indicator tap
         if (MainCanvas.autoBattle && MainCanvas.hitTest(pointer, MainCanvas.screenWidth / 2 - 52, MainCanvas.lineHeight, 104, 13)) {
            // The box matches where paint draws autoImage, 104 by 13 px at screenWidth / 2 - 52; a
            // tap acts like key 9.
            keyPressed(Canvas.KEY_NUM9);
            return null;
         }
         if (MainCanvas.isTouchBlocked(this)) {
            return null;
         }
      } else if (MainCanvas.heldPoint != null && menuIndex != -1) {
         // Hold-to-quick-act: holding a menu item triggers action
         int actionBarX = width / 2 - 86 + 3;
         int actionBarY = MainCanvas.screenHeight * 3 / 4;
         for (int slot = 0; slot < 5; slot++) {
            // Only a hold longer than 7 ticks over a slot counts; keyPressed(-6) then confirms the
            // slot menuIndex already holds, and clearing heldPoint stops the same hold firing
            // again.
            if (MainCanvas.hitTest(MainCanvas.heldPoint, actionBarX + slot * 34, actionBarY, 34, 34)
                && MainCanvas.holdTicks > 7) {
               keyPressed(-6);
               MainCanvas.heldPoint = null;
               return null;
            }
         }
      }
      return null;
   }

   /**
    * Feeds each string message to parseCommand and stops at the first negative result; array
    * elements are skipped. Handled lines are removed, so index only advances past lines
    * parseCommand leaves alone, and those stay queued.
    */
   public final byte processMessages(Vector messages) {
      int index = 0;

      while(index < messages.size()) {
         Object message = messages.elementAt(index);
         byte result = 0;
         if(!message.getClass().isArray()) {
            result = this.parseCommand((String)message);
         }

         // A handled line is removed and the loop re-reads the same index, which now holds the
         // next message. A -2 result means the screen was replaced: that line is kept and
         // processing stops. Example: ["<r>fight", "x", "<r>walk"] removes the first, steps past
         // "x" and returns -2 with "<r>walk" still at index 1.
         if(result != 0) {
            if(messages.size() > index && result != -2) {
               messages.removeElementAt(index);
            }

            if(result < 0) {
               return result;
            }

            continue;
         }

         ++index;
      }

      return 0;
   }

   /**
    * Frame order matters: combatants are drawn before queued actions run, so a combatant hidden by
    * '%' or '!' in drawMarkup is only skipped by drawCombatants on the next frame; labels, bars,
    * bubbles and menus go on top. Any exception is printed and the rest of the frame is skipped.
    */
   public final void paint(Graphics g) {
      try {
         g.setColor(0);
         g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
         // Reopen the action menu after a short delay
         if (delayFrames > 0 && !MainCanvas.autoBattle) {
            --delayFrames;
            if (delayFrames == 0) {
               menuIndex = 0;
               countdown = 25;
               showBars = true;
               // -1 stops this block from firing again until the round-end action sets delayFrames
               // once more.
               delayFrames = -1;
            }
         }

         // The background and combatants are clipped to this screen's width and height; the clip
         // is widened again for what follows.
         g.setClip(0, 0, width, height);
         g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
         drawCombatants(g, combatants);
         g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

         MapWalker combatant;

         // Visibility is reset after drawing, so hiding from drawMarkup lasts one frame and must
         // be repeated on each frame the effect needs it.
         for(int i = 0; i < this.combatants.size(); ++i) {
            combatant = (MapWalker)this.combatants.elementAt(i);
            combatant.visible = true;
         }

         runPendingActions(g);

         // Walked backwards so removing a finished label does not skip the next one.
         for(int i = effects.size() - 1; i >= 0; --i) {
            if(((FloatingLabel)effects.elementAt(i)).drawAndAdvance(g, MainCanvas.frameCount)) {
               effects.removeElementAt(i);
            }
         }

         for(int i = 0; i < combatants.size(); ++i) {
            combatant = (MapWalker)combatants.elementAt(i);
            int barX = combatant.gridX;
            int barY = combatant.gridY;

            // Floating damage number
            if (combatant.damageTimer > 0) {
               // damageTimer counts down from 15, so y = damageY + damageTimer rises one pixel per
               // frame; a positive sum gets a '+', and a negative one already carries its '-'.
               drawDamageText(g, combatant.damageX, combatant.damageY + combatant.damageTimer,
                              (combatant.damageSum > 0?"+":"") + combatant.damageSum);
               --combatant.damageTimer;
            } else {
               // Once the timer runs out the total resets, so the next hit starts a new sum.
               combatant.damageSum = 0;
            }

            // Animate the HP bar towards its new value
            if (showBars || combatant.animating) {
               // shownHp moves toward hp by barStep each frame, then waits holdFrames more frames
               // before animating turns off.
               if (combatant.barRising) {
                  if (combatant.shownHp < combatant.hp) {
                     combatant.shownHp += combatant.barStep;
                  } else if (combatant.holdFrames > 0) {
                     --combatant.holdFrames;
                  } else {
                     combatant.animating = false;
                  }
               } else if (combatant.shownHp > combatant.hp) {
                  combatant.shownHp -= combatant.barStep;
               } else if (combatant.holdFrames > 0) {
                  --combatant.holdFrames;
               } else {
                  combatant.animating = false;
               }

               // Ready combatants get no bar. Otherwise a bar shows when fModeEnabled[2] is set,
               // when the combatant is highlighted, while its bar animates, or when it is the
               // player or the player's pet.
               if (!combatant.ready) {
                  boolean showBar = (!MainCanvas.fModeEnabled[2] && combatant.hasCheckpoint)
                                  || MainCanvas.fModeEnabled[2]
                                  || combatant.animating
                                  || combatant.npcId == playerId
                                  || combatant.npcId == ownPetId;
                  if (showBar) {
                     if (combatant.npcId != playerId && combatant.npcId != ownPetId) {
                        // Others: single bar
                        g.setColor(0);
                        g.drawRect(barX - 1, barY - 1, 21, 4);
                        g.setColor(6625330);
                        g.fillRect(barX, barY, 20, 3);
                        if (combatant.barRising) {
                           g.setColor(16751923);
                           // Width is (value + 4) / 5 pixels on a 20-pixel bar, so 100 fills it
                           // and 37 gives 8 pixels.
                           g.fillRect(barX, barY, (combatant.shownHp + 4) / 5, 3);
                        } else {
                           // While falling, the old shownHp is drawn first in a second colour and
                           // the current hp over it, so the lost part shows as a trailing strip
                           // until shownHp catches up.
                           g.setColor(16121944);
                           g.fillRect(barX, barY, (combatant.shownHp + 4) / 5, 3);
                           g.setColor(16751923);
                           g.fillRect(barX, barY, (combatant.hp + 4) / 5, 3);
                        }
                     } else {
                        // Player/own pet: dual bar, the lower one blue
                        g.setColor(0);
                        g.drawRect(barX - 1, barY - 1, 21, 3);
                        g.setColor(6625330);
                        g.fillRect(barX, barY, 20, 2);
                        if (combatant.barRising) {
                           g.setColor(16751923);
                           g.fillRect(barX, barY, (combatant.shownHp + 4) / 5, 2);
                        } else {
                           g.setColor(16121944);
                           g.fillRect(barX, barY, (combatant.shownHp + 4) / 5, 2);
                           g.setColor(16751923);
                           g.fillRect(barX, barY, (combatant.hp + 4) / 5, 2);
                        }
                        // The second row shows mp on the same (mp + 4) / 5 scale under its own
                        // frame.
                        g.setColor(0);
                        g.drawRect(barX - 1, barY + 2, 21, 3);
                        g.setColor(4871423);
                        g.fillRect(barX, barY + 3, 20, 2);
                        g.setColor(2817023);
                        g.fillRect(barX, barY + 3, (combatant.mp + 4) / 5, 2);
                     }
                  }
               }
            }
         }

         // The selected slot's label is drawn twice, black then white one pixel up and left,
         // giving a shadow; the pet uses the row's last entry.
         if (menuIndex >= 0) {
            int labelIndex;
            if (petMenu) {
               labelIndex = menuLabels[menuIndex].length - 1;
            } else {
               labelIndex = 0;
            }

            g.setClip(0, 0, width, height);
            g.setColor(0);
            g.drawString(menuLabels[menuIndex][labelIndex], width >> 1, height / 4, Graphics.TOP | Graphics.HCENTER);
            g.setColor(16777215);
            g.drawString(menuLabels[menuIndex][labelIndex], (width >> 1) - 1, height / 4 - 1, Graphics.TOP | Graphics.HCENTER);
         }

         // Speech bubbles from "<r>emotion": segmentCount drops by one each drawn frame, so it is
         // the bubble's remaining life in frames, and at zero the segments are released.
         for(int i = 0; i < combatants.size(); ++i) {
            combatant = (MapWalker)combatants.elementAt(i);
            int bubbleY = combatant.gridY - 16;
            if (combatant.segments != null && combatant.segmentCount > 0) {
               int bubbleWidth = combatant.segments[0].textWidth;
               int bubbleX = combatant.gridX - bubbleWidth / 2 + 8;
               // A pinned position, set when the emotion line ended with "n", overrides the
               // position that follows the combatant.
               if (combatant.pinnedBubbleX > -1) {
                  bubbleX = combatant.pinnedBubbleX;
                  bubbleY = combatant.pinnedBubbleY;
               }

               // The left edge stays at least 5 px from the screen's left side and the bubble's
               // right side 9 px from the right edge; the right clamp is applied last.
               if (bubbleX < 5) {
                  bubbleX = 5;
               }

               if (bubbleX > MainCanvas.screenWidth - bubbleWidth - 9) {
                  bubbleX = MainCanvas.screenWidth - bubbleWidth - 9;
               }

               --combatant.segmentCount;
               g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

               int bubbleHeight;
               // One line uses the first segment's own height; a second line switches to a fixed
               // height of (lineHeight + 4) * 2.
               if (combatant.segments[1] == null) {
                  bubbleHeight = combatant.segments[0].height;
               } else {
                  bubbleHeight = (MainCanvas.lineHeight + 4) * 2;
               }

               g.setColor(16777215);
               g.fillRoundRect(bubbleX - 4, bubbleY - combatant.viewHeight - bubbleHeight - 4, bubbleWidth + 8, bubbleHeight + 4, 8, 8);
               g.setColor(0);
               g.drawRoundRect(bubbleX - 4, bubbleY - combatant.viewHeight - bubbleHeight - 4, bubbleWidth + 8, bubbleHeight + 4, 8, 8);
               int lineOffset = 0;

               // At most two segment lines are drawn, stacked by each line's height.
               for(int line = 0; line < 2 && combatant.segments[line] != null; ++line) {
                  combatant.segments[line].draw(g, 16777215, bubbleX, bubbleY - combatant.viewHeight - bubbleHeight + lineOffset, false);
                  lineOffset += combatant.segments[line].height;
               }

               int tailX;
               // The tail points at the combatant's centre, gridX + 8, but stays 20 px inside
               // either end of the bubble.
               if((tailX = combatant.gridX + 8) < bubbleX + 20) {
                  tailX = bubbleX + 20;
               } else if(tailX > bubbleX + bubbleWidth - 20) {
                  tailX = bubbleX + bubbleWidth - 20;
               }

               g.drawImage(MainCanvas.getImage("sa"), tailX, bubbleY - combatant.viewHeight, Graphics.TOP | Graphics.HCENTER);
            } else {
               combatant.segments = null;
            }
         }

         // In auto battle only the indicator is drawn and the frame ends here, so the countdown,
         // action bar and soft keys are neither shown nor advanced.
         if(MainCanvas.autoBattle) {
            g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            g.drawImage(this.autoImage, MainCanvas.screenWidth / 2 - 52, MainCanvas.lineHeight, Graphics.TOP | Graphics.LEFT);
            return;
         }

         if(countdown >= 0) {
            g.setClip(0, 0, width, height);
            // The icon cycles through four frames, 36 + frameCount % 4.
            MainCanvas.canvas.drawIcon(g, width / 2 - 17, height - 16, 36 + MainCanvas.frameCount % 4, false);
            MainCanvas.canvas.drawString(g, width / 2, height - 13, String.valueOf(countdown), 0, -1);
            if(MainCanvas.frameCount % 10 == 0) {
               --countdown;
            }

            // When the countdown runs out the target choice ends; the action menu is left as it
            // is.
            if(countdown < 0) {
               this.clearSelection();
            }
         }

         // Only a left soft-key label is given here; the menu branch of keyPressed has no
         // right-key action.
         if(menuIndex >= 0 && menuIndex <= 4) {
            this.drawActionBar(g, width / 2 - 86, MainCanvas.screenHeight * 3 / 4, menuIndex);
            MainCanvas.buttonIndexA = 34;
            MainCanvas.canvas.drawSoftKeys(g, "\u786e\u5b9a", null, false);
            if(this.petMenu) {
               MainCanvas.drawText(g, 0, 0, "\u9009\u62e9\u5ba0\u7269\u7684\u52a8\u4f5c", 16777215, Graphics.TOP | Graphics.LEFT);
            }
         }

         // During target choice both soft keys are labelled, matching confirm and cancel in
         // keyPressed.
         if(this.targetMode >= 0) {
            MainCanvas.buttonIndexA = 34;
            MainCanvas.buttonIndexB = 35;
            MainCanvas.canvas.drawSoftKeys(g, "\u786e\u5b9a", "\u8fd4\u56de", false);
         }

         if(this.targetMode == 1 || this.targetMode == 3) {
            MainCanvas.drawText(g, 0, 0, "\u8bf7\u9009\u62e9\u76ee\u6807", 16777215, Graphics.TOP | Graphics.LEFT);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * All actions run first and their results are kept, then finished ones are removed from the end
    * backwards, so no removal shifts an action still to run this frame. A result of 1 or 2 both
    * remove the action.
    */
   private void runPendingActions(Graphics g)
   {
      int size;
      byte[] results = new byte[size = this.pendingActions.size()];

      for(int i = 0; i < size; ++i) {
         results[i] = this.executeAction(g, (EntityData)this.pendingActions.elementAt(i));
      }

      for(int i = size - 1; i >= 0; --i) {
         if(results[i] != 0) {
            this.pendingActions.removeElementAt(i);
         }
      }

   }

   /**
    * The strip image is shifted under a clip window so each slot shows its own region. The 34 px
    * slot pitch and 3 px inset must match the hit boxes in handlePointer.
    */
   private void drawActionBar(Graphics g, int x, int y, int selected) {
      Image menuImage = MainCanvas.getImage("fmenu");
      g.setClip(x, y, 172, 30);
      g.drawImage(MainCanvas.getImage("tou7"), x, y, Graphics.TOP | Graphics.LEFT);
      // The frame behind the slots comes from the menu strip shifted 212 px left, so strip columns
      // from 212 onward fill the 172 by 30 clip.
      g.drawImage(menuImage, x - 212, y, Graphics.TOP | Graphics.LEFT);

      for(int slot = 0; slot < 5; ++slot) {
        if(slot == selected) {
            // Selected slot — draw highlighted panel
            g.setClip(x + 3 + slot * 34, y + 1, 32, 29);
            // The highlight panel comes from strip column 180 onward, shifted to land in the
            // slot's 32 by 29 window.
            g.drawImage(menuImage, x + 3 + slot * 34 - 180, y + 1, Graphics.TOP | Graphics.LEFT);
            g.setClip(x + 9 + slot * 34, y + 6, 20, 20);
            // The selected icon is a 20 px cell at strip column 80 + slot * 20; for slot 2 the
            // clip starts at x + 77 and the image at x - 43, showing columns 120 to 139.
            g.drawImage(menuImage, x + 9 + slot * 34 - slot * 20 - 80, y + 6, Graphics.TOP | Graphics.LEFT);
            // Draw the selected action icon above
            MainCanvas.canvas.drawPetIcon(g, x + 19 + slot * 34, y - 15, selected);
         } else {
          // Unselected slot — draw small icon
            g.setClip(x + 12 + slot * 34, y + 8, 16, 16);
            // Unselected icons are 16 px cells at strip column slot * 16; for slot 2 the clip
            // covers x + 80 to x + 95 and the image starts at x + 48, showing columns 32 to 47.
            g.drawImage(menuImage, x + 12 + slot * 34 - slot * 16, y + 8, Graphics.TOP | Graphics.LEFT);
          }
      }

      g.setClip(0, 0, this.width, this.height);
   }

   /**
    * Handles one message line. It returns 1 when the line was consumed, 0 when it is not a battle
    * line (or an emotion's combatant is missing) so it stays queued, and -2 when
    * MainCanvas.currentScreen was replaced. Fixed offsets into the line follow each tag's length,
    * usually skipping one separator character.
    */
   private byte parseCommand(String line)
   {
         // An action line closes the menu and bars and stops the countdown; the new EntityData is
         // parsed with the current frame and queued for runPendingActions.
         if(line.startsWith("<r>act"))
         {
            this.showBars = false;
            MainCanvas.pendingWait = -1;
            this.menuIndex = -1;
            this.countdown = -1;
            EntityData action;
            (action = new EntityData()).parseLine(line, MainCanvas.frameCount);
            this.pendingActions.addElement(action);
            if(this.targetMode != -1) {
               this.clearSelection();
            }

            return (byte)1;
         }
         else if(line.equals("<r>fight"))
         {
            this.countdown = 25;
            if(!MainCanvas.autoBattle) {
               this.menuIndex = 0;
               this.showBars = true;
            }

            return (byte)1;
         }
         else if(line.startsWith("<r>combat"))
         {
            // Restarts the battle on a new screen that keeps the background and saved position;
            // the player id is read after one separator at index 10 and narrowed to short.
            BattleScreen next;
            (next = new BattleScreen()).background = this.background;
            next.savedX = this.savedX;
            next.savedY = this.savedY;
            MainCanvas.scriptProcessor.mapView = null;
            next.playerId = (short)Integer.parseInt(line.substring(10));
            MainCanvas.currentScreen = next;
            MainCanvas.scriptProcessor.subScreens.removeAllElements();
            // -2 makes processMessages stop without removing this line.
            return (byte)-2;
         }
         else if(line.startsWith("<r>fmenu"))
         {
            if(!MainCanvas.autoBattle) {
               this.menuIndex = 0;
               this.showBars = true;
            }

            MainCanvas.menuHistory.removeAllElements();
            return (byte)1;
         }
         else if(line.startsWith("<r>cnt"))
         {
            MainCanvas.movementLocked = false;
            MainCanvas.pendingWait = -1;
            return (byte)1;
         }
         else if(line.startsWith("<r>select"))
         {
            // The mode digit sits right after the tag at index 9 and the text starts at index 11
            // after one separator; "<r>select1 attack" gives mode 1 and prefix "attack ".
            this.targetMode = (byte)(line.charAt(9) - 48);
            // Modes 2 and 3 need no target: the text is sent as is and the turn passes as after
            // any command.
            if(this.targetMode != 2 && this.targetMode != 3) {
               // Mode 7 takes combatant 0 at once and sends the command just as confirming a
               // target by key does.
               if(this.targetMode == 7) {
                  this.commandPrefix = line.substring(11) + " ";
                  this.showBars = true;
                  this.targetIndex = 0;
                  MapWalker target = (MapWalker)this.combatants.elementAt(this.targetIndex);
                  MainCanvas.sendCommand(this.commandPrefix + target.npcId);
                  this.clearSelection();
                  this.showBars = false;
                  MainCanvas.menuHistory.removeAllElements();
                  this.togglePetMode();
               } else {
                  this.commandPrefix = line.substring(11) + " ";
                  this.showBars = true;
                  this.targetIndex = 0;
                  // Other modes highlight the first suitable combatant; when none fits, the action
                  // menu reopens at slot 0 and a "<pmg>" message is queued.
                  if(this.selectTarget(this.targetMode, true) == null) {
                     this.menuIndex = 0;
                     this.commandPrefix = null;
                     MainCanvas.pendingMessages.addElement("<pmg>没有合适的对象");
                  }
               }
            } else {
               MainCanvas.sendCommand(line.substring(11));
               this.togglePetMode();
            }

            return (byte)1;
         }
         else if(line.startsWith("<r>step"))
         {
            MapWalker walker;
            // The id starts at index 8; the combatant steps 16 px from its home cellX, right when
            // stateFlag is 1 and left when it is 0.
            if((walker = this.findCombatant(Integer.parseInt(line.substring(8)))) != null) {
               walker.gridX = walker.cellX + 16 * (walker.stateFlag * 2 - 1);
            }

            return (byte)1;
         }
         else if(line.startsWith("<r>lm"))
         {
            // Fields id, hp and mp start at index 6, after one separator.
            MainCanvas.canvas.tokenize(line, 6, ",");
            MapWalker walker;
            if((walker = this.findCombatant(Integer.parseInt(MainCanvas.canvas.nextToken()))) != null) {
               walker.hp = Integer.parseInt(MainCanvas.canvas.nextToken());
               walker.mp = Integer.parseInt(MainCanvas.canvas.nextToken());
            }

            return (byte)1;
         }
         else if(line.startsWith("<r>auto"))
         {
            // Index 8 holds the flag after one separator; '1' turns auto battle on and closes any
            // menu and target choice, and anything else turns it off.
            if(line.charAt(8) == '1')
            {
               MainCanvas.autoBattle = true;
               MainCanvas.scriptProcessor.dispatchCommand("<msg>开始自动战斗");
               this.menuIndex = -1;
               this.targetMode = -1;
               this.clearSelection();
            } else {
               MainCanvas.autoBattle = false;
               MainCanvas.scriptProcessor.dispatchCommand("<msg>自动战斗已经关闭");
            }

            return (byte)1;
         }
         else if(line.startsWith("<r>walk") || line.startsWith("<r>follow"))
         {
            // Leaving battle: the map screen takes over and -2 stops message processing.
            MainCanvas.currentScreen = new MapScreen();
            System.gc();
            return (byte)-2;
         }
         else if(line.startsWith("<r>person"))
         {
            // Each "<r>person" line appends one combatant, so the order of these lines fixes
            // combatant indices.
            this.combatants.addElement(this.parseCombatant(line));
            return (byte)1;
         }
         else if(line.startsWith("<r>skill"))
         {
            // Text starts at index 9; a bare tag or a tag plus one character leaves no skill.
            if(line.length() < 10) {
               this.skillName = null;
            } else {
               this.skillName = line.substring(9);
            }

            return 1;
         }
         else if(line.startsWith("<r>item"))
         {   if(line.length() < 9) {
             this.itemName = null;
            } else {
               this.itemName = line.substring(8);
            }

            return 1;
         }
         else if(line.startsWith("<r>ownpet"))
         {
            // The pet id is read from index 9, straight after the tag with no separator.
            this.ownPetId = Integer.parseInt(line.substring(9));
            return (byte)1;
         }
         else if(line.startsWith("<r>peti"))
         {
            if(line.length() >= 8) {
               line.substring(7);
            }

            return (byte)1;
         }
         else if(line.startsWith("<r>pets"))
         {
            // Pet skill text starts right after the tag at index 7; a bare tag clears it.
            if(line.length() < 8) {
               this.petSkillName = null;
            } else {
               this.petSkillName = line.substring(7);
            }

            return (byte)1;
         }
         else if(line.startsWith("<r>endfight"))
         {
            this.endFight = true;
            return 1;
         }
         else if(line.startsWith("<r>quake"))
         {
            if(this.skipNextQuake) {
               this.skipNextQuake = false;
               return (byte)1;
            } else {
               // Fields start at index 9: first the quake tick, then its length.
               MainCanvas.canvas.tokenize(line, 9, ",");
               MainCanvas.quakeTick = Integer.parseInt(MainCanvas.canvas.nextToken());
               MainCanvas.quakeLength = Integer.parseInt(MainCanvas.canvas.nextToken());
               return (byte)1;
            }
         }
         else if(line.startsWith("<r>dXYZ"))
         {
            // Fields start at index 8: id, grid column, grid row and an optional resting facing;
            // the grid point becomes the combatant's home cellX and cellY in screen pixels.
            MainCanvas.canvas.tokenize(line, 8, ",");
            MapWalker walker = this.findCombatant(Integer.parseInt(MainCanvas.canvas.nextToken()));
            int gx = Integer.parseInt(MainCanvas.canvas.nextToken());
            int gy = Integer.parseInt(MainCanvas.canvas.nextToken());
            if(walker != null) {
               walker.cellX = this.gridToScreen(gx, gy)[0];
               walker.cellY = this.gridToScreen(gx, gy)[1];

               // When the fourth field does not parse as an integer, resting facing falls back to
               // 11 for prevFacing 0 and 10 otherwise.
               try {
                  walker.restingFacing = Integer.parseInt(MainCanvas.canvas.nextToken());
               } catch (NumberFormatException e) {
                  walker.restingFacing = walker.prevFacing == 0?11:10;
               }
            }

            return (byte)1;
         }
         else if(line.startsWith("<r>emotion"))
         {
            // Fields start at index 11: id, bubble life in frames, bubble text and an optional "n"
            // that pins the bubble where the combatant stands now.
            MainCanvas.canvas.tokenize(line, 11, ",");
            MapWalker walker;
            // With no such combatant the line is left unconsumed.
            if((walker = this.findCombatant(Integer.parseInt(MainCanvas.canvas.nextToken()))) == null) {
               return (byte)0;
            } else {
               walker.segmentCount = Integer.parseInt(MainCanvas.canvas.nextToken());
               walker.parseSegments(MainCanvas.canvas.nextToken());
               if("n".equals(MainCanvas.canvas.nextToken())) {
                  walker.pinnedBubbleX = walker.gridX - walker.segments[0].textWidth / 2 + 8;
                  walker.pinnedBubbleY = walker.gridY - 16;
               }

               return (byte)1;
            }
         }
         else {
            return (byte)0;
         }
   }

   /**
    * Alternates the menu between player and pet. Leaving pet mode only clears the flag; entering
    * it requires a pet id above zero, then clears the prefix and opens the menu at slot 0.
    */
   private void togglePetMode() {
      if(this.petMenu) {
         this.petMenu = false;
      } else {
         if(this.ownPetId > 0) {
            this.petMenu = true;
            this.commandPrefix = null;
            this.menuIndex = 0;
         }

      }
   }

   /**
    * Builds a combatant from a "<r>person" line. Characters 10 and 12 are one-digit flags (side
    * and stateFlag), and the comma fields start at index 15: name spec, sprite code, id, hp, mp,
    * ready flag, then optional grid x and y.
    */
   private MapWalker parseCombatant(String line) {
      MapWalker walker = new MapWalker();

      walker.visible = true;
      MainCanvas.canvas.tokenize(line, 15, ",");
      String nameSpec = MainCanvas.canvas.nextToken();
      int spriteCode;
      // The sprite code's last digit picks a variant letter: 230 gives key "23", 231 gives "23a"
      // and 232 gives "23b".
      if((spriteCode = Integer.parseInt(MainCanvas.canvas.nextToken())) % 10 == 0) {
         walker.playerName = "" + spriteCode / 10;
      } else {
         walker.playerName = "" + spriteCode / 10 + (char)(spriteCode % 10 - 1 + 97);
      }

      walker.npcId = (short)Integer.parseInt(MainCanvas.canvas.nextToken());
      walker.hp = Integer.parseInt(MainCanvas.canvas.nextToken());
      // shownHp starts equal to hp, so no bar animation plays on entry.
      walker.shownHp = walker.hp;
      walker.mp = Integer.parseInt(MainCanvas.canvas.nextToken());
      walker.ready = "1".equals(MainCanvas.canvas.nextToken());
      String xToken = MainCanvas.canvas.nextToken();
      String yToken = MainCanvas.canvas.nextToken();
      // An empty or "0" coordinate leaves the field as it was.
      if(xToken != null && !"".equals(xToken) && !"0".equals(xToken)) {
         walker.cellX = Integer.parseInt(xToken);
      }

      boolean placed = false;
      if(yToken != null && !"".equals(yToken) && !"0".equals(yToken)) {
         walker.cellY = Integer.parseInt(yToken);
         placed = true;
      }

      walker.parseOptions(nameSpec, 1000);
      // A leading ':' on the first name part is stripped.
      if(walker.nameParts[0].startsWith(":")) {
         walker.nameParts[0] = walker.nameParts[0].substring(1);
      }

      walker.stateFlag = (byte)(line.charAt(12) - 48);
      // Side, facing and screen position are only set when a y coordinate was given.
      if(placed) {
         // '0' at index 10 gives prevFacing 0 and anything else 1; matchesTarget and the action
         // types read this as the combatant's side.
         if(line.charAt(10) == '0') {
            walker.prevFacing = 0;
         } else {
            walker.prevFacing = 1;
         }

          // Facing code 10 or 11 follows stateFlag and is also kept as the resting facing that the
          // 'r' action restores.
          if(walker.stateFlag == 0) {
            walker.facingCode = 10;
         } else {
            walker.facingCode = 11;
         }

         walker.restingFacing = walker.facingCode;
         SpriteSheet sprite;
         if((sprite = MapWalker.lookupSprite(walker.playerName)) != null) {
            walker.viewWidth = sprite.width;
            walker.viewHeight = sprite.height;
         } else {
            walker.viewWidth = 0;
            walker.viewHeight = 0;
         }

         // Grid cell to screen: the cell centre plus half the sprite width minus 8, and half the
         // sprite height lower. With originX 10 and cellWidth 10, column 3 gives 45, and a 32 px
         // wide sprite puts gridX at 53.
         walker.gridX = this.gridToScreen(walker.cellX, walker.cellY)[0] + walker.viewWidth / 2 - 8;
         walker.gridY = this.gridToScreen(walker.cellX, walker.cellY)[1] + (walker.viewHeight + 1) / 2;
         // The resulting screen position becomes the home point that step-back and return actions
         // move back to.
         walker.cellX = walker.gridX;
         walker.cellY = walker.gridY;
      }

      return walker;
   }

   /**
    * Draws each visible combatant: its name when fModeEnabled[0] is set, its sprite via
    * drawWithState, a ready icon, the target marker and name when highlighted, and a status sprite
    * when fModeEnabled[1] is set. A combatant without a sprite sheet gets only the name.
    */
   private static void drawCombatants(Graphics g, Vector combatants) {
      for(int i = 0; i < combatants.size(); ++i) {
         MapWalker walker = (MapWalker)combatants.elementAt(i);
         int x = walker.gridX;
         int y = walker.gridY;
         if(walker.visible) {
            String name = walker.nameParts[0];
            if(MainCanvas.fModeEnabled[0]) {
               g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
               g.setColor(0);
               // Names get a one-pixel black shadow under the coloured text.
               g.drawString(name, x + 8 + 1, walker.gridY - walker.viewHeight - MainCanvas.lineHeight + 1, Graphics.TOP | Graphics.HCENTER);
               g.setColor(walker.nameColors[0]);
               g.drawString(name, x + 8, walker.gridY - walker.viewHeight - MainCanvas.lineHeight, Graphics.TOP | Graphics.HCENTER);
            } else {
               name = null;
            }

            SpriteSheet sprite = null;
            if(walker.playerName != null) {
               sprite = MapWalker.lookupSprite(walker.playerName);
            }

            // A missing sheet skips the rest of this combatant, its marker included.
            if(sprite == null) {
               continue;
            }

            sprite.drawWithState(g, walker, x, y, MainCanvas.frameCount);
            if(walker.ready) {
               MainCanvas.canvas.drawIcon(g, x, y - 16, 32, false);
            }

            // The marker sits 20 px right when stateFlag is 1 and 20 px left otherwise, and for
            // prevFacing 0 a further 10 px right; icon 40 or 41 is picked by side and stateFlag.
            if(walker.stateFlag == 1) {
               x += 20;
            } else {
               x -= 20;
            }

            int markerY = y - walker.viewHeight / 2;
            g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            if(walker.hasCheckpoint) {
               markerY -= 2;
               if(walker.prevFacing == 0) {
                  if(walker.stateFlag == 1) {
                     MainCanvas.canvas.drawIcon(g, x + 10, markerY, 40, false);
                  } else {
                     MainCanvas.canvas.drawIcon(g, x + 10, markerY, 41, false);
                  }
               } else if(walker.stateFlag == 0) {
                  MainCanvas.canvas.drawIcon(g, x, markerY, 41, false);
               } else {
                  MainCanvas.canvas.drawIcon(g, x, markerY, 40, false);
               }
            }

            // A highlighted combatant's name is drawn even when names are turned off.
            if(walker.hasCheckpoint) {
               int nameX = walker.gridX + 8;
               int nameY = walker.gridY - walker.viewHeight - MainCanvas.lineHeight;
               MainCanvas.drawText(g, nameX + 1, nameY + 1, walker.nameParts[0], 0, Graphics.TOP | Graphics.HCENTER);
               MainCanvas.drawText(g, nameX, nameY, walker.nameParts[0], walker.nameColors[0], Graphics.TOP | Graphics.HCENTER);
            }

            // defaultText is a sprite key set by the 'h' action; the sprite is raised one line
            // when a name is shown above the combatant.
            if(MainCanvas.fModeEnabled[1] && walker.defaultText != null) {
               int iconY = walker.gridY - walker.viewHeight;
               if(name != null && !"".equals(name)) {
                  iconY -= MainCanvas.lineHeight;
               }

               SpriteSheet icon;
               if((icon = MapWalker.lookupSprite(walker.defaultText)) != null) {
                  icon.drawFrame(g, walker.gridX, iconY, 0, MainCanvas.frameCount);
               }
            }
         }
      }

   }

   /**
    * Clears every highlight, then looks for the next (forward) or previous combatant after
    * targetIndex that matchesTarget accepts, wrapping round; the current one is checked last, so
    * it stays chosen when it is the only match. With four combatants and targetIndex 2 going
    * forward the order is 3, 0, 1, 2. Returns null with nothing highlighted when none fits; mode 7
    * returns null without any change.
    */
   private MapWalker selectTarget(int mode, boolean forward) {
      if(mode == 7) {
         return null;
      } else {
         MapWalker candidate;
         int size = this.combatants.size();
         int i;
         for(i = 0; i < size; ++i) {
            ((MapWalker)this.combatants.elementAt(i)).hasCheckpoint = false;
         }

         if(forward) {
            for(i = this.targetIndex + 1; i < size; ++i) {
               candidate = (MapWalker)this.combatants.elementAt(i);
               if(this.matchesTarget(mode, candidate)) {
                  this.targetIndex = (byte)i;
                  candidate.hasCheckpoint = true;
                  return candidate;
               }
            }

            for(i = 0; i <= this.targetIndex; ++i) {
               candidate = (MapWalker)this.combatants.elementAt(i);
               if(this.matchesTarget(mode, candidate)) {
                  this.targetIndex = (byte)i;
                  candidate.hasCheckpoint = true;
                  return candidate;
               }
            }
         } else {
            for(i = this.targetIndex - 1; i >= 0; --i) {
               candidate = (MapWalker)this.combatants.elementAt(i);
               if(this.matchesTarget(mode, candidate)) {
                  this.targetIndex = (byte)i;
                  candidate.hasCheckpoint = true;
                  return candidate;
               }
            }

            // The wrap pass for going backward runs from the end down to targetIndex.
            for(i = size - 1; i >= this.targetIndex; --i) {
               candidate = (MapWalker)this.combatants.elementAt(i);
               if(this.matchesTarget(mode, candidate)) {
                  this.targetIndex = (byte)i;
                  candidate.hasCheckpoint = true;
                  return candidate;
               }
            }
         }

         return null;
      }
   }

   /**
    * Target filter per mode: 0 accepts any combatant with prevFacing 0, 1 one with prevFacing 1
    * that is not ready, 5 the player, and 6 one with prevFacing 0 that is ready. Other modes match
    * nothing.
    */
   private boolean matchesTarget(int mode, MapWalker walker) {
      if(mode == 0)
      {
         if(walker.prevFacing == 0) {
            return true;
         }
      }
      else if(mode == 1)
      {
         if(walker.prevFacing == 1 && !walker.ready) {
            return true;
         }
      }
      else if(mode == 5)
      {
         // Self targeting
         if(walker.npcId == this.playerId) {
            return true;
         }
      }
      else if(mode == 6)
      {
         if(walker.prevFacing == 0 && walker.ready) {
            return true;
         }
      }

      return false;
   }

   /**
    * Advances one queued action by a frame and returns nonzero when it is finished. entryId is the
    * frame it starts on and elapsed counts frames since then; before that frame it returns 0 and
    * waits. The add*Effect helpers null the text and label fields they use, so each effect is
    * spawned once.
    */
   private byte executeAction(Graphics g, EntityData action)
   {
      if(MainCanvas.frameCount >= action.entryId)
      {
         int elapsed = MainCanvas.frameCount - action.entryId;
         // '0' hit on one combatant: hp becomes extra, the combatant moves 8 px a frame for the
         // first two frames (left when stateFlag is 1), and from elapsed 4 it stands 16 px from
         // home. It ends when its markup finishes, or at elapsed 2 when it has none.
         if(action.typeCode == '0')
         {
            MapWalker actor;
            (actor = this.findCombatant(action.value)).hp = action.extra;
            if(elapsed < 2) {
               if(actor.stateFlag == 1) {
                  actor.gridX -= 8;
               } else {
                  actor.gridX += 8;
               }
            }

            if(action.labelPrimary != null) {
               this.addDamageEffect(actor, action);
            }

            if(action.labelSecondary != null) {
               this.addHitEffect(actor, action);
            }

            if(action.text != null) {
               this.addTextEffect(actor, action);
            }

            if(elapsed >= 4) {
               actor.gridX = actor.cellX + (actor.stateFlag * 2 - 1) * 16;
               actor.gridY = actor.cellY;
            }

            if(action.path != null)
            {
               if(this.drawMarkup(g, action, actor.gridX, actor.gridY, actor.gridX, actor.gridY, action.entryId, MainCanvas.frameCount) > 0)
               {
                  return (byte)1;
               }
            }
            else if(elapsed >= 2) {
               return (byte)1;
            }
         }
         else if(action.typeCode == '1')
         {
            // '1' melee: for elapsed 0 to 3 the actor covers a quarter of the remaining gap each
            // frame (a 100 px gap closes by 25, 18, 14 and 10), then stands 4 px from the target,
            // on its left when prevFacing is 0. At elapsed 5 it goes back to 16 px from home and
            // the action ends.
            MapWalker actor = this.findCombatant(action.value);
            MapWalker target = this.findCombatant(action.extra);
            if(elapsed < 4)
            {
               actor.gridX += (target.gridX - actor.gridX) / 4;
               actor.gridY += (target.gridY - actor.gridY) / 4;
            }
            else
            {
               if(actor.prevFacing == 0) {
                  actor.gridX = target.gridX - 4;
               } else {
                  actor.gridX = target.gridX + 4;
               }

               actor.gridY = target.gridY;
            }

            if(action.text != null) {
               this.addSlideEffect(actor, action);
            }

            if(elapsed > 4) {
               actor.gridX = actor.cellX + (actor.prevFacing * -2 + 1) * 16;
               actor.gridY = actor.cellY;
               return (byte)1;
            }
         }
         else if(action.typeCode == '2')
         {
            // '2' effect on one combatant: hp is set at once, the text label appears immediately,
            // the damage number waits until elapsed 3, and the action ends when its markup
            // finishes.
            MapWalker actor;
            (actor = this.findCombatant(action.value)).hp = action.extra;
            if(action.text != null) {
               this.addTextEffect(actor, action);
            }

            if(elapsed > 2 && action.labelPrimary != null) {
               this.addDamageEffect(actor, action);
            }

            if(action.labelSecondary != null) {
               this.addHitEffect(actor, action);
            }

            if(this.drawMarkup(g, action, actor.gridX, actor.gridY, actor.gridX, actor.gridY, action.entryId, MainCanvas.frameCount) > 0) {
               return (byte)1;
            }
         }
         else if(action.typeCode == '3')
         {
            // '3' travelling effect from the actor: extra -1 runs at mid-height toward the point
            // 32 px from the left edge when prevFacing is 0 (else from the right edge), extra 0
            // toward the opposite edge, and any other extra to that combatant's position.
            MapWalker actor;
            int fromX = (actor = this.findCombatant(action.value)).gridX;
            int fromY = actor.gridY;
            int toX;
            int toY;
            if(action.extra == -1)
            {
               if(actor.prevFacing == 0) {
                  toX = 32;
               } else {
                  toX = this.width - 32;
               }

               toY = fromY = this.height / 2;
            }
            else if(action.extra == 0)
            {
               if(actor.prevFacing == 0) {
                  toX = this.width - 32;
               } else {
                  toX = 32;
               }

               toY = fromY = this.height / 2;
            }
            else
            {
               MapWalker target;
               toX = (target = this.findCombatant(action.extra)).gridX;
               toY = target.gridY;
            }

            if(action.text != null) {
               this.addSlideEffect(actor, action);
            }

            if(this.drawMarkup(g, action, fromX, fromY, toX, toY, action.entryId, MainCanvas.frameCount) > 0) {
               return (byte)1;
            }
         }
         else if(action.typeCode == '4')
         {
            // '4' and '5' set and clear a combatant's ready flag and finish at once.
            this.findCombatant(action.value).ready = true;
            return (byte)1;
         }
         else if(action.typeCode == '5')
         {
            this.findCombatant(action.value).ready = false;
            return (byte)1;
         }
         else if(action.typeCode == '6')
         {
            // '6' puts the combatant 16 px from home, right when prevFacing is 1 and left when it
            // is 0.
            MapWalker actor;
            if((actor = this.findCombatant(action.value)) != null) {
               actor.gridX = actor.cellX + 16 * (actor.prevFacing * 2 - 1);
            }

            return (byte)1;
         }
         else if(action.typeCode == '7')
         {
            // '7' shows a centred banner whose step comes from the action's level, and finishes at
            // once.
            this.addBannerEffect(action);
            action.text = null;
            return (byte)1;
         }
         else if(action.typeCode == '8')
         {
            // '8' sends its text back through pendingMessages to be handled like a server line.
            MainCanvas.pendingMessages.addElement(action.text);
            action.text = null;
            return (byte)1;
         }
         else if(action.typeCode == '9')
         {
            // '9' ends the round: everyone snaps home, the menu is set to reopen after 6 frames
            // unless the fight is over, and the even-index battleLog entries are sent after "eft
            // ", so [a, x, b, y] gives "eft a,b,". It returns 2, which removes it just as 1 would.
            int count = this.combatants.size();

            for(int i = 0; i < count; ++i) {
               MapWalker walker;
               (walker = (MapWalker)this.combatants.elementAt(i)).gridX = walker.cellX;
               walker.gridY = walker.cellY;
            }

            if(!this.endFight) {
               this.delayFrames = 6;
               this.showBars = true;
            }

            StringBuffer buffer = new StringBuffer("eft ");

            for(int i = 0; i < battleLog.size(); i += 2) {
               buffer.append((String)battleLog.elementAt(i) + ",");
            }

            MainCanvas.sendCommand(buffer.toString());
            return (byte)2;
         }
         else if(action.typeCode == 'a')
         {
            // 'a' tiles the screen with squares count px wide, centred: width 240 with count 50
            // gives 4 columns starting at x 20. Each tile runs the same markup at its bottom-left
            // corner, and the results are OR-ed so the action ends once any tile reports done.
            int columns = MainCanvas.screenWidth / action.count;
            int rows = MainCanvas.screenHeight / action.count;
            int left = MainCanvas.screenWidth - columns * action.count >> 1;
            int top = MainCanvas.screenHeight - rows * action.count >> 1;
            int result = 0;

            for(int column = 0; column < columns; ++column) {
               for(int row = 0; row < rows; ++row) {
                  result |= this.drawMarkup(g, action, left + column * action.count, top + row * action.count + action.count, left + column * action.count, top + row * action.count + action.count, action.entryId, MainCanvas.frameCount);
               }
            }

            if(result > 0) {
               return (byte)1;
            }
         }
         else if(action.typeCode == 'b')
         {
            // 'b' plays markup at a fixed point: on its start frame lowBound and highBound are
            // turned from grid to screen coordinates and stored back, so later frames reuse them.
            if(MainCanvas.frameCount == action.entryId) {
               int[] pos = this.gridToScreen(action.lowBound, action.highBound);
               action.lowBound = pos[0];
               action.highBound = pos[1];
            }

            if(this.drawMarkup(g, action, action.lowBound, action.highBound, action.lowBound, action.highBound, action.entryId, MainCanvas.frameCount) > 0) {
               return (byte)1;
            }
         }
         else if(action.typeCode == 'c')
         {
            return (byte)1;
         }
         else if(action.typeCode == 's')
         {
            // 's' shows its text centred on a grid point and finishes at once.
            int[] pos = this.gridToScreen(action.lowBound, action.highBound);
            this.addCenterEffect(action, pos[0], pos[1]);
            return (byte)1;
         }
         else if(action.typeCode == 'z')
         {
            this.findCombatant(action.value);
            int separator;
            if((separator = action.text.indexOf("\u001e")) > 0) {
               action.text.substring(0, separator);
               Integer.parseInt(action.text.substring(separator + 1), 16);
            }

            return (byte)1;
         }
         else if(action.typeCode == 'x')
         {
            // 'x' walks the actor to a grid point over level frames. Steps are set on the start
            // frame by integer division, so 50 px over 4 frames moves 12 px a frame and the
            // arrival frame snaps the last 2 px.
            MapWalker actor = this.findCombatant(action.value);
            int[] pos = this.gridToScreen(action.lowBound, action.highBound);
            SpriteSheet sprite;
            if((sprite = MapWalker.lookupSprite(actor.playerName)) != null) {
               actor.viewWidth = sprite.width;
               actor.viewHeight = sprite.height;
            } else {
               actor.viewWidth = 0;
               actor.viewHeight = 0;
            }

            pos[0] = pos[0] + actor.viewWidth / 2 - 8;
            pos[1] += (actor.viewHeight + 1) / 2;
            if(action.entryId == MainCanvas.frameCount)
            {
               actor.moveStepX = (pos[0] - actor.gridX) / action.level;
               actor.moveStepY = (pos[1] - actor.gridY) / action.level;
            }

            // A letter d, l, r or u sets facing 1, 5, 7 or 3 when the actor has a sprite, and
            // other letters leave it; otherwise extraText is the facing number. This runs every
            // frame, and arrival lowers the code by one.
            if(action.extraText.charAt(0) >= 'a' && action.extraText.charAt(0) <= 'z')
            {
               if(sprite != null) {
                  switch(action.extraText.charAt(0)) {
                  case 'd':
                     actor.facingCode = 1;
                     break;
                  case 'l':
                     actor.facingCode = 5;
                     break;
                  case 'r':
                     actor.facingCode = 7;
                     break;
                  case 'u':
                     actor.facingCode = 3;
                     break;
                  default:
                     break;
                  }
               }
            } else {
               actor.facingCode = (byte)Integer.parseInt(action.extraText);
            }

            if(MainCanvas.frameCount >= action.entryId + action.level) {
               actor.gridX = pos[0];
               actor.gridY = pos[1];
               --actor.facingCode;
               return (byte)1;
            }

            actor.gridX += actor.moveStepX;
            actor.gridY += actor.moveStepY;
         }
         else if(action.typeCode == 'r')
         {
            Vector targets;
            (targets = new Vector()).removeAllElements();
            // A value of -1 or less moves every combatant home; otherwise only the one with that
            // id moves. On the start tick the facing code goes up by one, and restingFacing restores
            // it on arrival.
            if(action.value > -1) {
               targets.addElement(this.findCombatant(action.value));
            } else {
               targets = this.combatants;
            }

            for(int i = 0; i < targets.size(); ++i)
            {
               MapWalker walker = (MapWalker)targets.elementAt(i);
               if(action.entryId == MainCanvas.frameCount)
               {
                  // Integer steps as in 'x', so the arrival frame snaps any remainder.
                  walker.moveStepX = (walker.cellX - walker.gridX) / action.level;
                  walker.moveStepY = (walker.cellY - walker.gridY) / action.level;
                  if(MapWalker.lookupSprite(walker.playerName) != null) {
                     ++walker.facingCode;
                  }
               }

               if(MainCanvas.frameCount >= action.entryId + action.level)
               {
                  walker.gridX = walker.cellX;
                  walker.gridY = walker.cellY;
                  walker.facingCode = (byte)walker.restingFacing;
                  continue;
               }

               walker.gridX += walker.moveStepX;
               walker.gridY += walker.moveStepY;
            }

            if(MainCanvas.frameCount >= action.entryId + action.level) {
               return (byte)1;
            }
         }
         else if(action.typeCode == 'y')
         {
            // 'y' sets hp and spawns the number labels once each.
            MapWalker actor;
            (actor = this.findCombatant(action.value)).hp = action.extra;
            if(action.labelPrimary != null) {
               this.addDamageEffect(actor, action);
            }

            if(action.labelSecondary != null) {
               this.addHitEffect(actor, action);
            }
         }
         else if(action.typeCode == 'q')
         {
            // 'q' starts a quake now, with lowBound as its length.
            MainCanvas.quakeTick = 0;
            MainCanvas.quakeLength = action.lowBound;
            return (byte)1;
         }
         else if(action.typeCode == 'e')
         {
            // 'e' re-queues its text as an "<r>emotion" line for parseCommand.
            MainCanvas.pendingMessages.addElement("<r>emotion " + action.text);
            return (byte)1;
         }
         else if(action.typeCode == 'h') {
            // 'h' sets the status sprite key drawn above the combatant; empty or null text clears
            // it.
            MapWalker actor = this.findCombatant(action.value);
            if(action.text != null && !action.text.equals("")) {
               actor.defaultText = action.text;
            } else {
               actor.defaultText = null;
            }

            return (byte)1;
         }
      }

      return (byte)0;
   }

   // Plays an effect script: '$' separates frames, '_' ends a sprite key, '|' stops drawing,
   // '*' takes the frame from the actor's sprite, '%' and '!' hide combatants,
   // and each 4-char group places one frame of the current sprite.
   private byte drawMarkup(Graphics g, EntityData action, int fromX, int fromY, int toX, int toY, int startTick, int now) {
      // Returns -1 before startTick, 1 once more ticks have passed than the path has '$' marks,
      // and 0 otherwise, after drawing this tick's frames.
      if(action.path == null) {
         return (byte)0;
      }

      SpriteSheet sprite = null;
      StringBuffer token = new StringBuffer("");
      boolean drawing = false;
      boolean useActorFrame = false;
      int tokenLength = 0;
      int sectionsToSkip;
      if((sectionsToSkip = now - startTick) < 0) {
         return (byte)-1;
      }

      // stepCount is the number of '$' marks; a path with n marks draws on ticks 0 to n - 1 and
      // reports 1 from tick n + 1.
      int stepCount = 0;
      for(int i = 0; i < action.path.length(); ++i) {
         if(action.path.charAt(i) == '$') {
            ++stepCount;
         }
      }

      if(sectionsToSkip > stepCount) {
         return (byte)1;
      }

      int baseX;
      int baseY;
      // Each tick the base point moves 1 / (ticks left) of the way from the from point passed in
      // toward the to point. Example: 0 to 120 with 4 marks gives 30, 40, 60 and 120 on ticks 0 to
      // 3.
      if(sectionsToSkip != stepCount) {
         baseX = (toX - fromX) / (stepCount - sectionsToSkip) + fromX;
         baseY = (toY - fromY) / (stepCount - sectionsToSkip) + fromY;
      } else {
         baseX = toX;
         baseY = toY;
      }

      int actorFrame = 0;

      for(int i = 0; i < action.path.length(); ++i) {
         char c = action.path.charAt(i);
         // As many '$' sections are skipped first as ticks have passed. Only the section for
         // the current tick is parsed after that, and the next '$' ends it.
         if(sectionsToSkip > -1) {
            // Skipping lasts until the counter drops below zero, so on tick t the text after the
            // (t + 1)-th '$' is read, and text before the first '$' is never drawn.
            if(c == '$') {
               --sectionsToSkip;
            }
         } else if(c == '_') {
            // After '*' the collected key is ignored and the actor's current sprite frame becomes
            // actorFrame: a frame of 128 or more gives (frame - 128) * 2 + 1, others frame * 2, so
            // 130 gives 5 and 3 gives 6. "DQ" groups then draw that frame.
            if(useActorFrame) {
               MapWalker actor;
               if((sprite = MapWalker.lookupSprite((actor = this.findCombatant(action.value)).playerName)) != null) {
                  int frame;
                  if((frame = sprite.currentFrame) >= 128) {
                     actorFrame = (frame - 128) * 2 + 1;
                  } else {
                     actorFrame = frame * 2;
                  }
               }

               useActorFrame = false;
            } else {
               token.toString();
               // Otherwise the characters collected so far name the sprite sheet.
               sprite = MapWalker.lookupSprite(token.toString());
            }

            // '_' ends the key and starts reading 4-character frame groups.
            tokenLength = 0;
            drawing = true;
            token.delete(0, token.length());
         } else if(c == '|') {
            // '|' stops drawing; the characters that follow build a new key.
            drawing = false;
            token.delete(0, token.length());
         } else if(c == '*') {
            useActorFrame = true;
         } else {
            // A '$' here ends the current tick's section.
            if(c == '$') {
               return (byte)0;
            }

            // '%' hides the actor and '!' every other combatant, for the next drawn frame.
            if(c == '%') {
               MapWalker actor = this.findCombatant(action.value);
               actor.visible = false;
            } else if(c == '!') {
               for(int j = 0; j < this.combatants.size(); ++j) {
                  MapWalker walker;
                  if((walker = (MapWalker)this.combatants.elementAt(j)).npcId != action.value) {
                     walker.visible = false;
                  }
               }
            } else if(drawing) {
               token.append(c);
               if(++tokenLength == 4) {
                  String frameText;
                  int frameIndex;
                  boolean fromActor;
                  // Group layout: two digits of frame index (or "DQ" for the actor's frame), then
                  // x and y letters through glyphOffset, with 8 added to x. "05Cb" draws frame 5
                  // at base x + 16, base y - 4.
                  if((frameText = token.toString().substring(0, 2)).equals("DQ")) {
                     frameIndex = actorFrame;
                     fromActor = true;
                  } else {
                     fromActor = false;
                     frameIndex = Integer.parseInt(frameText);
                  }

                  int offsetX = glyphOffset(token.toString().charAt(2)) + 8;
                  int offsetY = glyphOffset(token.toString().charAt(3));
                  token.delete(0, token.length());
                  tokenLength = 0;
                  int drawX = baseX + offsetX;
                  int drawY = baseY + offsetY;
                  if(sprite != null) {
                     sprite.drawItem(g, drawX, drawY, frameIndex, fromActor);
                  }
               }
            } else {
               token.append(c);
            }
         }
      }

      return (byte)0;
   }

   // Upper-case letters give positive offsets, lower-case ones negative, 4 pixels a step
   private static int glyphOffset(char c) {
      // 'A' gives 0 and 'C' gives 8; 'a' also gives 0 and 'c' gives -8; any other character gives
      // 0.
      if(c <= 'Z' && c >= 'A') {
         return (c - 65) * 4;
      }

      if(c <= 'z' && c >= 'a') {
         return (97 - c) * 4;
      }

      return 0;
   }

   /**
    * Spawns the big damage number and starts the HP bar animation. labelPrimary is "digits" or
    * "digits|motion"; without the '|' (char 124) the motion is random 0 to 2. executeAction has
    * already stored the new hp before this runs.
    */
   private void addDamageEffect(MapWalker walker, EntityData action) {
      walker.animating = true;
      FloatingLabel label;
      (label = new FloatingLabel()).digitStyle = 2;
      int separator;
      if((separator = action.labelPrimary.indexOf(124)) == -1) {
         label.digits = action.labelPrimary;
         label.motionIndex = (byte)(Math.abs(MainCanvas.random.nextInt()) % 3);
      } else {
         label.digits = action.labelPrimary.substring(0, separator);
         label.motionIndex = Byte.parseByte(action.labelPrimary.substring(separator + 1, action.labelPrimary.length()));
      }

      label.step = 0;
      label.movingRight = walker.prevFacing == 0;
      label.posX = walker.gridX - 8;
      label.posY = walker.gridY - walker.viewHeight - 8;
      label.targetY = label.posY - 4;
      label.targetX = label.posX;
      label.homing = 2;
      // The bar rises when the new hp is above the shown one; barStep is a quarter of the gap, so
      // the bar catches up in about four frames and then holds for four more.
      if(walker.hp > walker.shownHp) {
         walker.barRising = true;
      } else {
         walker.barRising = false;
      }

      walker.holdFrames = 4;
      walker.barStep = Math.abs(walker.shownHp - walker.hp) / 4;
      this.effects.addElement(label);
      // Clearing labelPrimary keeps later frames of the same action from spawning the number
      // again.
      action.labelPrimary = null;
      // Hits within the 15-frame window add into damageSum, so -30 then -20 shows -50. A leading
      // '+' is dropped from the label's digits before they are parsed and summed.
      walker.damageTimer = 15;
      if(label.digits.charAt(0) == '+') {
         label.digits = label.digits.substring(1);
      }

      walker.damageSum += Integer.parseInt(label.digits);
      walker.damageX = walker.gridX;
      walker.damageY = walker.gridY - 30;
   }

   /**
    * Parses labelSecondary the same way as addDamageEffect, drawn in digit style 1 and with no
    * change to the bar.
    */
   private void addHitEffect(MapWalker walker, EntityData action) {
      FloatingLabel label;
      (label = new FloatingLabel()).digitStyle = 1;
      int separator;
      if((separator = action.labelSecondary.indexOf(124)) == -1) {
         label.digits = action.labelSecondary;
         label.motionIndex = (byte)(Math.abs(MainCanvas.random.nextInt()) % 3);
      } else {
         label.digits = action.labelSecondary.substring(0, separator);
         label.motionIndex = Byte.parseByte(action.labelSecondary.substring(separator + 1, action.labelSecondary.length()));
      }

      label.step = 0;
      label.movingRight = walker.prevFacing == 0;
      label.posX = walker.gridX - 8;
      label.posY = walker.gridY - walker.viewHeight - 8;
      label.targetY = label.posY - 4;
      label.targetX = label.posX;
      label.homing = 2;
      this.effects.addElement(label);
      action.labelSecondary = null;
   }

   /**
    * Text label at the combatant's height, against the left edge for prevFacing 0 and otherwise 10
    * px in from the right edge.
    */
   private void addTextEffect(MapWalker walker, EntityData action) {
      FloatingLabel label;
      (label = new FloatingLabel()).text = action.text;
      label.measureWidth();
      if(walker.prevFacing == 0) {
         label.posX = 0;
      } else {
         label.posX = MainCanvas.screenWidth - label.width - 10;
      }

      label.posY = walker.gridY - walker.viewHeight;
      label.step = 4;
      this.effects.addElement(label);
      action.text = null;
   }

   /**
    * Text that slides across the middle third, from one third to two thirds of the width for
    * prevFacing 0 and the other way otherwise; with width 240 that is 80 to 160.
    */
   private void addSlideEffect(MapWalker walker, EntityData action) {
      FloatingLabel label;
      (label = new FloatingLabel()).text = action.text;
      label.measureWidth();
      if(walker.prevFacing == 0) {
         label.posX = this.width / 3;
         label.targetX = this.width / 3 * 2;
      } else {
         label.posX = this.width / 3 * 2;
         label.targetX = this.width / 3;
      }

      label.homing = 3;
      label.step = 4;
      this.effects.addElement(label);
      action.text = null;
   }

   /**
    * Centred banner a quarter of the way down that stays put; its step comes from the action's
    * level.
    */
   private void addBannerEffect(EntityData action) {
      FloatingLabel label;
      (label = new FloatingLabel()).text = action.text;
      label.measureWidth();
      label.posX = this.width / 2 - label.width / 2;
      label.targetX = label.posX;
      label.posY = this.height / 4;
      label.targetY = label.posY;
      label.homing = 0;
      label.step = action.level;
      this.effects.addElement(label);
      action.text = null;
   }

   // Negative gx means a point on the combatant with id gy; below 22 a cell centre, below 44 a cell corner
   private int[] gridToScreen(int gx, int gy) {
      int[] pos = new int[2];
      // For negative gx, x is the sprite's left edge (gridX - viewWidth / 2) and y its top for -1,
      // its middle for -2 and its foot otherwise.
      if(gx < 0) {
         MapWalker walker = this.findCombatant(gy);
         pos[0] = walker.gridX - walker.viewWidth / 2;
         if(gx == -1) {
            pos[1] = walker.gridY - walker.viewHeight;
         } else if(gx == -2) {
            pos[1] = walker.gridY - walker.viewHeight / 2;
         } else {
            pos[1] = walker.gridY;
         }
      } else if(gx < 22) {
         pos[0] = originX + cellWidth * gx + (cellWidth >> 1);
         pos[1] = originY + cellHeight * gy + (cellHeight >> 1);
      } else if(gx < 44) {
         pos[0] = originX + cellWidth * (gx - 22);
         pos[1] = originY + cellHeight * (gy - 26);
      }

      // A gx of 44 or more leaves (0, 0).
      return pos;
   }

   /**
    * Text centred on the point and held still.
    */
   private void addCenterEffect(EntityData action, int x, int y) {
      FloatingLabel label;
      (label = new FloatingLabel()).text = action.text;
      label.measureWidth();
      label.posX = x - (label.width >> 1);
      label.posY = y - (MainCanvas.lineHeight >> 1);
      label.targetX = label.posX;
      label.targetY = label.posY;
      label.homing = 0;
      label.step = 4;
      this.effects.addElement(label);
      action.text = null;
   }

   /**
    * Linear scan by npcId that stops at the first match.
    */
   private MapWalker findCombatant(int id) {
      MapWalker walker = null;
      int size = this.combatants.size();

      for(int i = 0; i < size; ++i) {
         walker = (MapWalker)this.combatants.elementAt(i);
         if(id == walker.npcId) {
            break;
         }
      }

      return walker;
   }

   /**
    * Ends target choice and removes every highlight.
    */
   private void clearSelection() {
      this.targetMode = -1;
      int size = this.combatants.size();

      for(int i = 0; i < size; ++i) {
         ((MapWalker)this.combatants.elementAt(i)).hasCheckpoint = false;
      }

   }

   /**
    * Draws text from the "damage" strip, 13 by 16 px per glyph and centred on x: digit d at strip
    * column 13 * d, '+' at 130 and '-' at 143. "-25" is 39 px wide and starts at x - 19, and any
    * other character leaves a blank cell.
    */
   private void drawDamageText(Graphics g, int x, int y, String text) {
      Image digits = MainCanvas.getImage("damage");
      int drawX = x - text.length() * 13 / 2;

      for(int i = 0; i < text.length(); ++i) {
        char c = text.charAt(i);
         g.setClip(drawX, y, 13, 16);
         if(c >= '0' && c <= '9') {
            g.drawImage(digits, drawX - 13 * (c - 48), y, Graphics.TOP | Graphics.LEFT);
         } else if(c == '-') {
            g.drawImage(digits, drawX - 143, y, Graphics.TOP | Graphics.LEFT);
         } else if(c == '+') {
            g.drawImage(digits, drawX - 130, y, Graphics.TOP | Graphics.LEFT);
         }

         drawX += 13;
      }

      g.setClip(0, 0, this.width, this.height);
   }
}
