/*
 * Models the objects on the tile map (the leader in player[0], its enemies, pushable blocks,
 * elevators, doors, pickups and thrown bait) and runs them one tick at a time through update. Each
 * tick steps the animation, runs the logic chosen by kind, then applies any pending setMotion
 * displacement. Movement and sight read GameScreen.tileTypeAt open bits and test the static actors
 * array for solid objects: bit 1 is open at the head, 2 below, 4 leftward, 8 rightward, and high
 * nibble 6 marks climbable tiles. Shots share four static slots that fireShot fills,
 * updateMovement tests against the leader, and drawEffects shows and frees. draw turns packed
 * 4-bit pixels into images cached per frame and palette bank.
 */
package act1;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * x is the left edge and y the bottom row of the collision box of width by height; tile probes sit
 * 8 pixels in from each side (columns x + 8 and x + width - 9). left, top, right and bottom are a
 * separate box built from frameTable by updateBounds.
 */
public final class Actor {
  /**
   * Value of GameScreen.frameCounter at the leader's last turn or last single direction press; a
   * second press of the same direction within 4 ticks of it starts ANIM_RUN.
   */
  static int lastTurnTick;
  /**
   * Static and shared, so any actor that enters ANIM_FALLING overwrites it. The leader's landing
   * code measures fall damage from it.
   */
  static int fallStartY;
  static final int CLIMB_REACH = 12;
  static final byte PUSH_REACH = 5;
  /**
   * A drop is harmless up to this many pixels; the excess costs 5 life per 100 pixels, rounded
   * down.
   */
  static final int DROP_LIMIT = 100;
  /**
   * Palette bank shown while the leader is hurt; it stays until shieldTimer is below 10.
   */
  static final short HIT_BANK = 224;
  /**
   * Lifetime in ticks of a thrown lollipop or wine, counted down in update.
   */
  static final byte CARRIED_TICKS = 120;
  static final short HALF_WIDTH = 40;
  static final short LEAP_HEIGHT = 70;
  static final int WALK_RANGE = 44;
  static final int JUMP_RANGE = 52;
  static final int LOOK_RANGE = 32;
  static final int MID_HEIGHT = 40;
  static final int RANGE_A = 44;
  static final int RANGE_B = 56;

  public static byte frameCountAll;
  public static int spawnSeq;
  /**
   * Solid objects tested by the collision helpers, dense from 0 to actorCount - 1. removeAt fills
   * a gap with the last entry, so indexes are not stable across removals.
   */
  public static Actor[] actors;
  public static int actorCount;
  /**
   * The single thrown bait item, or null. useSelectedItem creates one only while this is null;
   * update clears it when its life runs out, and updateBehavior clears it when an enemy consumes
   * it.
   */
  public static Actor carried;
  /**
   * Only player[0] is read in this class; it is the leader that enemies watch, shoot and react to.
   */
  public static Actor[] player;
  /**
   * Packed 4-bit pixels, two per byte, for drawing with facing 0. The status icons in draw are
   * also read from this array, whatever the facing.
   */
  public static byte[] leftPixels;
  public static byte[] rightPixels;
  public static Image[] leftImages = new Image[16];
  public static Image[] rightImages = new Image[16];
  /**
   * Byte offset in leftPixels or rightPixels of each frame's packed pixels, indexed by frameIndex.
   */
  public static int[] frameOffsets;
  /**
   * Six bytes per frame: drawn width, drawn height, collision width, collision height, x offset
   * and y offset. The offsets place the drawn box relative to x and y.
   */
  public static byte[] frameTable;
  /**
   * Colour table read as palette[bank + index], with bank picking a run of 16 entries.
   */
  public static int[] palette;

  /**
   * Chosen from the KIND_ constants; update dispatches on it, and the kind decides what life,
   * state, minX and maxX mean.
   */
  public byte kind;
  /**
   * Written by draw; false until the actor has been drawn inside the view.
   */
  boolean onScreen;
  /**
   * Patrol limits in x for enemies, narrowed at walls and edges as they walk. An elevator instead
   * keeps its bottom y in minX and its top y in maxX.
   */
  short minX, maxX;
  /**
   * 0 faces right (toward larger x) and 1 faces left.
   */
  byte facing;
  byte width, height;
  /**
   * Ticks to wait before the next frame advance. The pipe animations set it to 2, so their frames
   * advance every second tick.
   */
  private int pauseTicks;
  /**
   * First frameTable index of this actor's frames; animation arrays hold offsets from it.
   */
  byte frameBase;
  public byte[] frames;
  /**
   * Position inside frames; nextFrame wraps it to 0 after the last entry.
   */
  private byte frameStep;
  /**
   * Selects the status icon drawn above the actor (0 for none, 1 to 6). Enemy logic sets it to
   * reflect alert, startled, dazed and distracted states.
   */
  byte subState;
  public byte frameIndex;
  public short paletteBank;
  /**
   * Position of this actor in GameScreen.sprites; removeSelf relies on it being current.
   */
  public byte listIndex;
  /**
   * Health for the leader and enemies. Pickups and doors use it as an item or key id, a switch and
   * its elevator share it as a link, and thrown bait counts it down as a timer.
   */
  public short life;
  /**
   * For enemies: the low nibble holds a mode (1 walks, 2 stays dazed, 3 holds position) and bit
   * 0x1000 is set while aiming at the leader. Switches, save points and bomb points use 0 for idle
   * and 1 once the question has been asked.
   */
  public int state;
  public short x, y;
  /**
   * Remaining ticks of the setMotion displacement; update adds motionDx and motionDy once per tick
   * while it is above 0.
   */
  private int motionTicks;
  private int motionDx, motionDy;
  /**
   * Drawn box from updateBounds, inclusive on all four sides.
   */
  int top, bottom;
  int left, right;

  /**
   * Shot slots: slot 0 is the leader's, 1 to 3 the enemies'. slotLeft and slotRight are the world
   * x ends of the ray.
   */
  static short[] slotLeft = new short[4];
  static short[] slotRight = new short[4];
  /**
   * World y row of the shot in each slot, or -1 while the slot is free.
   */
  static short[] slotActive = {-1,-1,-1,-1};
  /**
   * Drawing phase of each slot: 1 and 2 for a shot to the right, 3 and 4 for one to the left, 0
   * when free.
   */
  public static short[] slotMode = new short[4];

  static final int MASK_GREEN = 0xff00;
  static final int MASK_RED = 0xff0000;

  /**
   * Each array lists frame offsets that nextFrame cycles through. Code compares these arrays by
   * identity, so each array is its own state.
   */
  private static final byte[] ANIM_IDLE = {0};
  private static final byte[] ANIM_FALL = {3};
  public static final byte[] ANIM_STAND = {0};
  private static final byte[] ANIM_WALK = {1,0,2,0};
  private static final byte[] ANIM_JUMP = {13,14,15,12};
  private static final byte[] ANIM_JUMP_FALL = {12};
  private static final byte[] ANIM_ATTACK_R = {6,5};
  private static final byte[] ANIM_ATTACK_L = {11,10};
  private static final byte[] ANIM_LADDER_STEP = {20,19,21,19};
  private static final byte[] ANIM_ON_LADDER = {19};
  private static final byte[] ANIM_CROUCH = {7};
  private static final byte[] ANIM_CRAWL = {8,7,9,7};
  private static final byte[] ANIM_UP = {16};
  private static final byte[] ANIM_UP2 = {17};
  private static final byte[] ANIM_FALLING = {12};
  private static final byte[] ANIM_PUSH = {25};
  private static final byte[] ANIM_PUSH2 = {24,25,26,25};
  private static final byte[] ANIM_SWAY = {0,1};
  public static final byte[] ANIM_PUBLIC = {0};
  private static final byte[] ANIM_ROPE = {18};
  private static final byte[] ANIM_WAIT = {10};
  private static final byte[] ANIM_WAIT2 = {10};
  private static final byte[] ANIM_SWING = {4,5};
  private static final byte[] ANIM_SWING2 = {4,5};
  private static final byte[] ANIM_IDLE2 = {10};
  private static final byte[] ANIM_SLOW = {5};
  private static final byte[] ANIM_MELEE = {22,23,23};
  private static final byte[] ANIM_PIPE_UP = {27,28};
  private static final byte[] ANIM_PIPE_DOWN = {28,27};
  private static final byte[] ANIM_RUN = {29,30,31,30};
  private static final byte[] ANIM_HURT = {3};
  private static final byte[] ANIM_DAZED = {0};
  private static final byte[] ANIM_DISTRACTED = {0};
  private static final byte[] ANIM_STARTLED = {0};
  private static final byte[] ANIM_KNOCKED = {3};
  private static final byte[] ANIM_PATROL = {0};
  private static final byte[] ANIM_REST = {0};
  private static final byte[] ANIM_AIM_HIGH = {6};
  private static final byte[] ANIM_AIM_LOW = {4};
  private static final byte[] ANIM_RAISE_HIGH = {6};
  private static final byte[] ANIM_RAISE_LOW = {4};
  private static final byte[] ANIM_FIRE_LOW = {5,4};
  private static final byte[] ANIM_FIRE_HIGH = {7,6};
  private static final byte[] ANIM_PATROL_WALK = {1,0,2,0};
  private static final byte[] ANIM_BLANK = {0};
  private static final byte[] ANIM_PETRIFIED = {8};
  private static final byte[] ANIM_PETRIFY = {0};
  private static final byte[] ANIM_LOOK_AROUND = {9,9,10,11,11,10,9,9,10,11,11,10};
  private static final byte[] ANIM_DEAD = {12};

  /**
   * Values of kind. Several kinds share a case in update, and 22 and 23 exist only as carried
   * bait.
   */
  static final byte KIND_BLOCK = 0;
  static final byte KIND_SAM = 1;
  static final byte KIND_RAT = 3;
  static final byte KIND_ROBOT = 4;
  static final byte KIND_WEB = 5;
  static final byte ACT_5_ALT = 5;
  static final byte KIND_KEY_DOOR = 6;
  static final byte KIND_ELEVATOR = 7;
  static final byte KIND_LOLLIPOP = 8;
  static final byte KIND_WINE = 9;
  static final byte KIND_DUSTER = 10;
  static final byte KIND_CAKE_BOMB = 11;
  static final byte KIND_SWITCH = 12;
  static final byte KIND_KEY = 13;
  static final byte KIND_MILK = 14;
  static final byte KIND_CLOAK = 15;
  static final byte KIND_STONES = 16;
  static final byte KIND_BELL = 17;
  static final byte KIND_SAVE_POINT = 18;
  static final byte ACT_18_ALT = 18;
  static final byte KIND_THROWN_LOLLIPOP = 22;
  static final byte KIND_THROWN_WINE = 23;
  static final byte KIND_BOMB_POINT = 24;
  static final byte KIND_TASK_DOOR = 25;
  static final byte KIND_BOSS = 26;
  static final int MODE_1 = 1;
  static final int MODE_2 = 2;
  static final int MODE_3 = 3;

  /**
   * Puts enemies on alert and keeps alarmTimer topped up. The first call after alertFlag clears
   * moves any rat, robot or boss whose low state nibble is 2 or 3 back to state 1, and sets
   * alertFlag so this sweep runs once. Music and reinforcements come only when the timer was 40 or
   * below: a timer of 50 is reset to 80 with nothing else, while 30 is reset to 80, starts the
   * music and spawns.
   */
  static final void raiseAlarm() {
    if (!GameScreen.alertFlag) {
      // Enemies are scanned from spriteCount down to 1; index 0 is not part of this sweep.
      for (int ci = GameScreen.spriteCount; ci > 0; ci--) {
        Actor sprite = GameScreen.sprites[ci];
        if (sprite.kind == KIND_RAT || sprite.kind == KIND_ROBOT || sprite.kind == KIND_BOSS) {
          if ((sprite.state & 0xf) == 2 || (sprite.state & 0xf) == 3) {
            sprite.state = 1;
            sprite.subState = 0;
          }
        }
      }
      GameScreen.alertFlag = true;
    }
    if (GameScreen.alarmTimer > 40) {
      GameScreen.alarmTimer = 80;
      return;
    }
    GameScreen.alarmTimer = 80;
    GameScreen.playMusic(1, 1);
    // One reinforcement per trigger, with coordinates read in pairs from reinforcePoints. Spawning
    // stops when the sprite array is full. The patrol range spans the whole area: areaW 3 gives
    // maxX 3 * 176 - 1 = 527.
    for (int i = 0; i < GameScreen.reinforceCount; i++) {
      int spawn = GameScreen.spriteCount + 1;
      if (spawn >= GameScreen.sprites.length) {
        break;
      }
      GameScreen.initSprite(spawn, KIND_RAT, GameScreen.reinforcePoints[i * 2],
          GameScreen.reinforcePoints[i * 2 + 1]);
      Actor sprite = GameScreen.sprites[spawn];
      // removeSelf finds the actor through listIndex, so it must match its slot from the start.
      sprite.listIndex = (byte) spawn;
      sprite.paletteBank = 80;
      sprite.setAnimation(ANIM_PATROL);
      // Counting the new sprite only after initSprite keeps spawn equal to the slot being filled
      // on each pass.
      GameScreen.spriteCount = GameScreen.spriteCount + 1;
      sprite.life = 2;
      sprite.minX = 0;
      // Reinforcements get two life and a patrol range covering the whole area, so they roam
      // instead of guarding a spot.
      sprite.maxX = (short) (GameScreen.areaW[GameScreen.currentMap] * 176 - 1);
      sprite.state = 1;
    }
  }

  /**
   * Removes by moving the last entry into idx and shrinking the count. Index order is not kept,
   * and a caller looping upward would skip the moved entry. When idx is already the last entry,
   * the slot simply ends up null.
   */
  static final void removeAt(int idx) {
    actors[idx] = null;
    actors[idx] = actors[actorCount - 1];
    actors[actorCount - 1] = null;
    actorCount--;
  }

  /**
   * Pushes the message state only when one is not already on screen. If a message is showing, the
   * caller's new statusMessage text simply replaces it there.
   */
  static final void showMessage() {
    if (GameScreen.screenState != GameScreen.STATE_MESSAGE && GameScreen.statusMessage != null) {
      GameScreen.messageTimer = 12;
      GameScreen.pushState(GameScreen.STATE_MESSAGE);
    }
  }

  /**
   * spriteEvents holds groups of four: map, x, y, id. The first group whose id equals key.life
   * marks its room. Rooms are 192 by 144 pixels (x / 24 >> 3, y / 24 / 6), so x 400, y 300 is room
   * 2, 2.
   */
  static final void markKeyDoor(Actor key) {
    for (int i = 3; i < GameScreen.spriteEvents.length; i += 4) {
      if (key.life == GameScreen.spriteEvents[i]) {
        GameScreen.markRoom(GameScreen.spriteEvents[i - 2] / 24 >> 3,
            GameScreen.spriteEvents[i - 1] / 24 / 6,
            GameScreen.spriteEvents[i - 3], GameScreen.CELL_KEY_DOOR);
        // Only the first group with a matching id marks a room; later duplicates are ignored.
        break;
      }
    }
  }

  /**
   * Handles walking into a door or web at index idx of actors. An opened item leaves both lists:
   * removeAt takes it out of actors and removeSelf out of GameScreen.sprites. The room map cell is
   * marked 32 with the same room formula markKeyDoor uses, so x 400 and y 300 give room 2, 2.
   * Kinds other than 6, 25 and 5 do nothing.
   */
  final void useItem(int idx) {
    Actor item = actors[idx];
    if (item.kind == KIND_KEY_DOOR) {
      // The key's flag is only read, not decremented, so a held key opens every door whose life
      // names it.
      if (GameScreen.unlockFlags[item.life + GameScreen.UNLOCK_BASE] > 0) {
        GameScreen.markRoom(item.x / 24 >> 3, item.y / 24 / 6, GameScreen.currentMap, 32);
        removeAt(idx);
        item.removeSelf();
        GameScreen.playMusic(2, 1);
        GameScreen.statusMessage = "使用了" + GameScreen.getString(item.life) + "钥匙";
        showMessage();
      } else {
        GameScreen.statusMessage = GameScreen.getString(item.life);
        showMessage();
      }
    } else if (item.kind == KIND_TASK_DOOR) {
      // A task door opens only once currentTask has moved past the door's life value; equal is not
      // enough.
      if (GameScreen.currentTask > item.life) {
        GameScreen.markRoom(item.x / 24 >> 3, item.y / 24 / 6, GameScreen.currentMap, 32);
        removeAt(idx);
        item.removeSelf();
        GameScreen.playMusic(2, 1);
      } else {
        GameScreen.statusMessage = "必须先完成当前任务。";
        showMessage();
      }
    } else if (item.kind == KIND_WEB) {
      // Webs use up one duster from unlockFlags[4]; with none left the web stays and a hint is
      // shown.
      if (GameScreen.unlockFlags[4] > 0) {
        GameScreen.unlockFlags[4]--;
        removeAt(idx);
        item.removeSelf();
        GameScreen.playMusic(2, 1);
        GameScreen.statusMessage = "使用了鸡毛掸。";
        showMessage();
      } else {
        GameScreen.statusMessage = "蜘蛛网…，要有鸡毛掸才行。";
        showMessage();
      }
    }
  }

  /**
   * Starts a horizontal shot in one of four slots. Slot 0 belongs to kind 1 and costs a stone.
   * Other kinds take the first free slot from 1 to 3 and get false when none is free, because slot
   * stays 10, past the array. slotMode 1 means facing right and 3 facing left; drawEffects
   * advances it and then frees the slot.
   */
  final boolean fireShot() {
    int slot = 0;
    if (this.kind != KIND_SAM) {
      slot = 10;
      int k = 1;
      while (k < slotActive.length) {
        if (slotActive[k] == -1) {
          slot = k;
          if (facing == 0) {
            slotMode[slot] = 1;
          } else {
            slotMode[slot] = 3;
          }
          break;
        }
        k++;
      }
      if (slot >= slotActive.length) {
        return false;
      }
      GameScreen.playMusic(9, 1);
    } else {
      if (slotActive[0] != -1) {
        return false;
      }
      if (facing == 0) {
        slotMode[0] = 1;
      } else {
        slotMode[0] = 3;
      }
      GameScreen.stones--;
      GameScreen.playMusic(0, 1);
    }
    // An actor 24 pixels high fires 8 pixels above its feet, any other height 22 above.
    short rowY = (short) (height == 24 ? y - 8 : y - 22);
    slotActive[slot] = rowY;
    if (facing == 0) {
      slotLeft[slot] = (short) right;
      int hi = GameScreen.viewX + 176;
      slotRight[slot] = (short) hi;
      // The ray grows in 8-pixel probes from the near edge to the view's right edge and stops at
      // the first tile with neither horizontal open bit. For example, right 100 and viewX 0 probe
      // 101, 109 and so on; a closed tile at 149 ends the ray there, otherwise it reaches 176.
      for (int px = right + 1; px <= hi; px += 8) {
        if (!isOpenAt(px, rowY)) {
          slotRight[slot] = (short) px;
          break;
        }
      }
    } else {
      slotRight[slot] = (short) left;
      int lo = GameScreen.viewX;
      slotLeft[slot] = (short) lo;
      for (int px = left - 1; px >= lo; px -= 8) {
        if (!isOpenAt(px, rowY)) {
          slotLeft[slot] = (short) px;
          break;
        }
      }
    }
    // Every solid actor that crosses the ray's row and still overlaps the current span cuts the
    // far end at its near edge. Later actors only shorten the ray further if they still overlap
    // what remains.
    for (int i = actorCount - 1; i >= 0; i--) {
      if (rowY <= actors[i].bottom && rowY >= actors[i].top) {
        if (slotLeft[slot] <= actors[i].right && slotRight[slot] > actors[i].left) {
          if (facing == 0) {
            slotRight[slot] = (short) actors[i].left;
          } else {
            slotLeft[slot] = (short) actors[i].right;
          }
        }
      }
    }
    // A leader shot ends 4 pixels inside the enemy it meets. The last such enemy in the scan
    // becomes the blocker and gets ANIM_HURT; updateBehavior turns that into one lost life on its
    // next update.
    if (this == player[0]) {
      Actor blocker = null;
      for (int ci = GameScreen.spriteCount; ci > 0; ci--) {
        Actor cand = GameScreen.sprites[ci];
        if ((cand.kind == KIND_RAT || cand.kind == KIND_ROBOT || cand.kind == KIND_BOSS)
            && cand.frames != ANIM_DEAD) {
          if (rowY <= cand.bottom && rowY >= cand.top) {
            if (facing == 0) {
              if (cand.left <= slotRight[0] && cand.right > slotLeft[0]) {
                slotRight[0] = (short) (cand.left + 4);
                blocker = cand;
              }
            } else {
              if (cand.right >= slotLeft[0] && cand.left < slotRight[0]) {
                slotLeft[0] = (short) (cand.right - 4);
                blocker = cand;
              }
            }
          }
        }
      }
      if (blocker != null) {
        blocker.motionTicks = 0;
        // Any leader shot that hits cuts a running shield down to 9, ending the effects that need
        // shieldTimer of 10 or more.
        if (GameScreen.shieldTimer >= 10) {
          GameScreen.shieldTimer = 9;
        }
        blocker.setAnimation(ANIM_HURT);
      }
    } else {
      // An enemy shot stops 5 pixels inside the leader's near edge. The damage itself is applied
      // by updateMovement's overlap test against the slot.
      Actor lead = player[0];
      if (rowY <= lead.bottom && rowY >= lead.top) {
        if (facing == 0) {
          if (lead.left <= slotRight[slot] && lead.left > slotLeft[slot]) {
            slotRight[slot] = (short) (lead.left + 5);
          }
        } else {
          if (lead.right >= slotLeft[slot] && lead.right < slotRight[slot]) {
            slotLeft[slot] = (short) (lead.right - 5);
          }
        }
      }
    }
    return true;
  }

  /**
   * Freezes the nearest suitable enemy ahead and returns its sprites index, or 0 when none. First
   * it looks along the top row in 16-pixel steps (0, 16, 32, 48) for a closed tile. With none, lo
   * is 44 and hi 56; a wall at step 16 gives lo 16 and hi 44. Enemies closer than lo compete for
   * the nearest, those from lo to hi are only startled, and farther ones are ignored.
   */
  final int petrify() {
    int bestDist = 128;
    int bestIdx = 0;
    int lo = 44;
    int hi = 56;
    if (facing == 0) {
      int topY = this.top;
      for (int step = 0; step < 56; step += 16) {
        if ((GameScreen.tileTypeAt(right + step, topY) & 0xc) == 0) {
          lo = step < 44 ? step : 44;
          hi = step >= 44 ? step : 44;
          break;
        }
      }
    } else {
      int topY = this.top;
      for (int step = 0; step < 56; step += 16) {
        if ((GameScreen.tileTypeAt(left - step, topY) & 0xc) == 0) {
          lo = step < 44 ? step : 44;
          hi = step >= 44 ? step : 44;
          break;
        }
      }
    }
    for (int ci = GameScreen.spriteCount; ci > 0; ci--) {
      Actor other = GameScreen.sprites[ci];
      int step = 0;
      if (other != null && (other.kind == KIND_RAT || other.kind == KIND_ROBOT || other.kind == KIND_BOSS)
          && other.frames != ANIM_DEAD) {
        if (facing == 0) {
          // While shielded, an enemy facing the caster only cuts the shield to 9 when within 64
          // pixels. Otherwise, only enemies ahead with their backs turned are considered.
          if (other.facing == 1 && GameScreen.shieldTimer >= 10) {
            step = 1;
          } else if (other.x <= x || other.facing == 1) {
            continue;
          }
        } else {
          if (other.facing == 0 && GameScreen.shieldTimer >= 10) {
            step = 1;
          } else if (other.x >= x || other.facing == 0) {
            continue;
          }
        }
        // Vertical overlap: the caster's feet are below the enemy's top and the caster's top is
        // above the enemy's feet.
        if (y >= other.top && this.top <= other.y) {
          int dist;
          if (facing == 0) {
            dist = other.x - x;
          } else {
            dist = x - other.x;
          }
          if (step != 0) {
            if (dist <= 64) {
              GameScreen.shieldTimer = 9;
            }
          } else if (dist <= hi) {
            if (dist < lo) {
              if (dist < bestDist) {
                // A closer candidate replaces the previous best, and the one it displaces is
                // startled instead of left untouched.
                if (bestIdx > 0) {
                  GameScreen.sprites[bestIdx].setMotion(8, 0, 0);
                  GameScreen.sprites[bestIdx].setAnimation(ANIM_STARTLED);
                  GameScreen.sprites[bestIdx].subState = 3;
                }
                bestDist = dist;
                bestIdx = ci;
              }
            } else {
              other.setMotion(8, 0, 0);
              other.setAnimation(ANIM_STARTLED);
              other.subState = 3;
            }
          }
        }
      }
    }
    if (bestIdx > 0) {
      if (GameScreen.shieldTimer >= 10) {
        GameScreen.shieldTimer = 9;
      }
      Actor target = GameScreen.sprites[bestIdx];
      // The target holds still for 6 ticks under subState 3 before updateBehavior looks at its new
      // animation.
      target.setMotion(6, 0, 0);
      target.subState = 3;
      // The chosen enemy gets ANIM_PETRIFY on 15 of 16 random values, else ANIM_STARTLED; kind 26
      // is always startled. updateBehavior turns ANIM_PETRIFY into ANIM_PETRIFIED, in which a melee
      // hit kills outright.
      if ((GameScreen.randomSeed & 0xf) != 0 && target.kind != KIND_BOSS) {
        target.setAnimation(ANIM_PETRIFY);
      } else {
        target.setAnimation(ANIM_STARTLED);
      }
    }
    return bestIdx;
  }

  /**
   * True when the leader is close behind this enemy, which then turns around. The enemy must have
   * been on screen at the last draw and must overlap the leader vertically. The leader must be
   * taller than 24 and not in ANIM_STAND, and a shield of 10 or more hides it from rats. The
   * window is 32 pixels, or 40 during an alarm. For example, an enemy facing right with left 100
   * notices a leader whose right edge lies from 68 up to below its own right edge.
   */
  private final boolean isLeaderBehind() {
    Actor lead = player[0];
    if (!onScreen) return false;
    if (GameScreen.shieldTimer >= 10 && kind == KIND_RAT) return false;
    if (bottom < lead.top || top > lead.bottom) return false;
    if (lead.height <= 24 || lead.frames == ANIM_STAND) return false;
    int window = GameScreen.alarmTimer > 0 ? 40 : 32;
    if (facing == 0) {
      if (lead.right + window >= left && lead.right < right) {
        return true;
      }
    } else if (right + window >= lead.left && left < lead.left) {
      return true;
    }
    return false;
  }

  static final void drawEffects(Graphics graphics) {
    // Each shot is visible for two draws. Mode 1 draws both ends and becomes 2; mode 2 draws the
    // far end and frees the slot. Modes 3 and 4 do the same for leftward shots. An end image is
    // skipped when that end lies exactly on the screen edge, where fireShot stops a ray that met
    // nothing.
    for (int slot = slotActive.length - 1; slot >= 0; slot--) {
      if (slotActive[slot] != -1) {
        // World y to screen y with the same 40-pixel top offset the playfield uses.
        int screenY = slotActive[slot] - GameScreen.viewY + 40;
        switch (slotMode[slot]) {
          case 1:
            graphics.drawImage(GameScreen.images[GameScreen.shotRightNearImage],
                slotLeft[slot] - GameScreen.viewX,
                screenY - 1,
                0);
            if (slotRight[slot] - GameScreen.viewX != 176) {
              graphics.drawImage(GameScreen.images[GameScreen.shotRightFarImage],
                  slotRight[slot] - GameScreen.viewX - 10,
                  screenY - 1,
                  0);
            }
            slotMode[slot]++;
            break;
          case 2:
            if (slotRight[slot] - GameScreen.viewX != 176) {
              graphics.drawImage(GameScreen.images[GameScreen.shotRightFadeImage],
                  slotRight[slot] - GameScreen.viewX - 10,
                  screenY - 1,
                  0);
            }
            slotActive[slot] = -1;
            slotMode[slot] = 0;
            break;
          case 3:
            graphics.drawImage(GameScreen.images[GameScreen.shotLeftNearImage],
                slotRight[slot] - GameScreen.viewX - 13,
                screenY - 1,
                0);
            if (slotLeft[slot] - GameScreen.viewX != 0) {
              graphics.drawImage(GameScreen.images[GameScreen.shotLeftFarImage],
                  slotLeft[slot] - GameScreen.viewX,
                  screenY - 1,
                  0);
            }
            slotMode[slot]++;
            break;
          case 4:
            if (slotLeft[slot] - GameScreen.viewX != 0) {
              graphics.drawImage(GameScreen.images[GameScreen.shotLeftFadeImage],
                  slotLeft[slot] - GameScreen.viewX,
                  screenY - 1,
                  0);
            }
            slotActive[slot] = -1;
            slotMode[slot] = 0;
        }
      }
    }
  }

  /**
   * Tests whether this enemy has a clear line to other. Other must lie in front and overlap
   * vertically, and a shield of 10 or more hides the leader from rats. Reach runs to the screen
   * edge while this enemy is on screen; off screen it is 44 for a rat and 52 otherwise. The line
   * is probed every 8 pixels at this enemy's top row and must be open in the facing direction with
   * no solid actor. An off-screen rat therefore sees a target whose far edge is 40 pixels past its
   * own, but not one 50 past.
   */
  private final boolean canSeeTarget(Actor other) {
    int flagA = 0;
    int flagB = 0;
    if (other == player[0] && GameScreen.shieldTimer >= 10 && kind == KIND_RAT) {
      return false;
    }
    if ((facing == 0 && other.x < x)
        || (facing == 1 && other.x > x)
        || top > other.bottom
        || bottom < other.top) {
      return false;
    }
    int dropCheck = 0;
    // A target whose top is within 24 pixels of this enemy's feet also needs the feet row open
    // along the line, so a low target behind a low obstacle stays hidden.
    if (other.top >= y - 24) {
      dropCheck = 1;
    }
    int range = kind == KIND_RAT ? 44 : 52;
    if (facing == 0) {
      int reach = onScreen ? GameScreen.viewX + 176 - this.right : range;
      if (other.right < this.right || other.right - this.right > reach) {
        return false;
      }
      int limit = other.right;
      for (int xx = left + 8; xx <= limit; xx += 8) {
        if ((GameScreen.tileTypeAt(xx - 4, top) & 8) == 0 || actorAt(xx - 4, top) >= 0) {
          return false;
        }
        if (dropCheck != 0) {
          if ((GameScreen.tileTypeAt(xx - 4, y) & 8) == 0 || actorAt(xx - 4, other.top) >= 0) {
            return false;
          }
        }
      }
    } else {
      int reach = onScreen ? left - GameScreen.viewX : range;
      if (other.left > left || left - other.left > reach) {
        return false;
      }
      int limit = other.left;
      for (int xx = this.right - 8; xx >= limit; xx -= 8) {
        if ((GameScreen.tileTypeAt(xx + 4, top) & 4) == 0 || actorAt(xx + 4, top) >= 0) {
          return false;
        }
        if (dropCheck != 0) {
          if ((GameScreen.tileTypeAt(xx + 4, y) & 4) == 0 || actorAt(xx + 4, other.top) >= 0) {
            return false;
          }
        }
      }
    }
    return true;
  }

  /**
   * Room to stand: the head row must carry bit 1 under both probe columns, and a head within 2
   * pixels of the map top is refused.
   */
  private final boolean canStandHere() {
    if (y - height <= 2) return false;
    if ((GameScreen.tileTypeAt(x + 8, y - height) & 1) == 0) return false;
    if ((GameScreen.tileTypeAt(x + width - 9, y - height) & 1) == 0) return false;
    return true;
  }

  /**
   * Standing room plus no solid actor resting on the head; used to decide whether a crouch or
   * climb may become standing.
   */
  private final boolean canClimb() {
    return canStandHere() ? isClearAbove() : false;
  }

  /**
   * Checks the four inset corners of the box for a climbable tile (high nibble 6).
   */
  private final boolean touchesLadder() {
    if ((GameScreen.tileTypeAt(x + width - 9, y - 1) & 240) == 96) return true;
    if ((GameScreen.tileTypeAt(x + width - 9, y - height + 1) & 240) == 96) return true;
    if ((GameScreen.tileTypeAt(x + 8, y) & 240) == 96) return true;
    if ((GameScreen.tileTypeAt(x + 8, y - height + 1) & 240) == 96) return true;
    return false;
  }

  /**
   * Looks for a climbable tile 8 pixels below the head row; this allows mounting a climbable tile
   * from its lower end.
   */
  private final boolean touchesLadderBelow() {
    if ((GameScreen.tileTypeAt(x + 8, y - height + 8) & 240) == 96) return true;
    if ((GameScreen.tileTypeAt(x + width - 9, y - height + 8) & 240) == 96) return true;
    return false;
  }

  /**
   * Climbable tile in the row just under the feet, under either probe column.
   */
  private final boolean standsOnLadder() {
    if ((GameScreen.tileTypeAt(x + 8, y + 1) & 240) == 96) return true;
    if ((GameScreen.tileTypeAt(x + width - 9, y + 1) & 240) == 96) return true;
    return false;
  }

  /**
   * Standing on top of a climbable tile counts as support, so falling also needs canDrop.
   */
  private final boolean canFall() {
    if ((GameScreen.tileTypeAt(x + 8, y + 1) & 240) == 96) return false;
    if ((GameScreen.tileTypeAt(x + width - 9, y + 1) & 240) == 96) return false;
    return canDrop();
  }

  /**
   * Blocked when an actor's top edge is the row under these feet and the two overlap horizontally,
   * with 8 pixels trimmed from each right side.
   */
  private final boolean isClearBelow() {
    for (int i = actorCount - 1; i >= 0; i--) {
      if (x + width - 8 > actors[i].x
          && x < actors[i].x + actors[i].width - 8
          && y == actors[i].y - actors[i].height) {
        return false;
      }
    }
    return true;
  }

  /**
   * Blocked when an actor's feet sit on the row just above this head and the two overlap
   * horizontally.
   */
  private final boolean isClearAbove() {
    for (int i = actorCount - 1; i >= 0; i--) {
      if (x + width > actors[i].x
          && x < actors[i].x + actors[i].width
          && y - height == actors[i].y) {
        return false;
      }
    }
    return true;
  }

  /**
   * Blocked only when an actor's right edge touches exactly the inset left side at x + 8 and the
   * rows overlap. Motion is in 8-pixel steps, so contact is exact rather than an overlap.
   */
  private final boolean isClearLeft() {
    for (int i = actorCount - 1; i >= 0; i--) {
      Actor other = actors[i];
      if (bottom >= other.top && top <= other.y && x + 8 == other.x + other.width) {
        return false;
      }
    }
    return true;
  }

  /**
   * Rightward twin of isClearLeft, with contact at x + width - 8.
   */
  private final boolean isClearRight() {
    for (int i = actorCount - 1; i >= 0; i--) {
      Actor other = actors[i];
      if (y >= other.top && top <= other.y && x + width - 8 == other.x) {
        return false;
      }
    }
    return true;
  }

  /**
   * Returns the highest index in actors whose box holds the point, or -1. A web also claims the 24
   * rows below its box, so it blocks and answers from that extra height.
   */
  private final int actorAt(int px, int py) {
    int i = actorCount - 1;
    while (true) {
      if (i < 0) return -1;
      if (px >= actors[i].x
          && px < actors[i].x + actors[i].width
          && py > actors[i].y - actors[i].height
          && py <= actors[i].y) {
        return i;
      }
      if (actors[i].kind == KIND_WEB
          && px >= actors[i].x
          && px < actors[i].x + actors[i].width
          && py > actors[i].y - actors[i].height
          && py <= actors[i].y + 24) {
        return i;
      }
      i--;
    }
  }

  /**
   * Both foot columns need bit 2 one row down; within 3 pixels of the map bottom the answer is
   * false.
   */
  private final boolean isOpenBelow() {
    if (y >= GameScreen.mapPixelHeight - 3) return false;
    if ((GameScreen.tileTypeAt(x + 8, y + 1) & 2) == 0) return false;
    if ((GameScreen.tileTypeAt(x + width - 9, y + 1) & 2) == 0) return false;
    return true;
  }

  /**
   * Tiles open below and no actor under the feet.
   */
  private final boolean canDrop() {
    return isOpenBelow() ? isClearBelow() : false;
  }

  /**
   * Leftward tile test at the feet, the middle and the top row, each needing bit 4 in column x +
   * 7. The middle is (2y - height) >> 1, so y 100 with height 24 gives 88. canStepLeft adds the
   * actor check; isOpenRight and canStepRight are the rightward pair using bit 8.
   */
  private final boolean isOpenLeft() {
    if (x <= 0) return false;
    if ((GameScreen.tileTypeAt(x + 7, y) & 4) == 0) return false;
    if ((GameScreen.tileTypeAt(x + 7, (y << 1) - height >> 1) & 4) == 0) return false;
    if ((GameScreen.tileTypeAt(x + 7, y - height + 1) & 4) == 0) return false;
    return true;
  }

  /**
   * Tiles open to the left and no actor touching on that side.
   */
  private final boolean canStepLeft() {
    return isOpenLeft() ? isClearLeft() : false;
  }

  /**
   * True when the tile lets movement through in either horizontal direction; shots and bait
   * placement use it.
   */
  private final boolean isOpenAt(int px, int py) {
    return (GameScreen.tileTypeAt(px, py) & 0xc) != 0;
  }

  /**
   * Rightward probes at column x + width - 8 for the top, middle and feet rows; within 3 pixels of
   * the map's right edge the answer is false.
   */
  private final boolean isOpenRight() {
    if (x + width >= GameScreen.mapPixelWidth - 3) return false;
    if ((GameScreen.tileTypeAt(x + width - 8, y - height + 1) & 8) == 0) return false;
    if ((GameScreen.tileTypeAt(x + width - 8, (y << 1) - height >> 1) & 8) == 0) return false;
    if ((GameScreen.tileTypeAt(x + width - 8, y) & 8) == 0) return false;
    return true;
  }

  private final boolean canStepRight() {
    return isOpenRight() ? isClearRight() : false;
  }

  /**
   * Looks for a ledge top to climb onto, 24 pixels above the feet in the front probe column. That
   * spot must be open and empty, while the row just below it is closed or holds an actor, so there
   * is a surface to pull up on.
   */
  private final boolean canReachUp() {
    int ry = y - 24;
    if (facing == 0) {
      int px = x + width - 8;
      if ((GameScreen.tileTypeAt(px, ry) & 8) == 0) return false;
      if (actorAt(px, ry) >= 0) return false;
      return (GameScreen.tileTypeAt(px, ry + 1) & 8) == 0 || actorAt(px, ry + 1) >= 0;
    } else {
      int px = x + 3;
      if ((GameScreen.tileTypeAt(px, ry) & 4) == 0) return false;
      if (actorAt(px, ry) >= 0) return false;
      return (GameScreen.tileTypeAt(px, ry + 1) & 4) == 0 || actorAt(px, ry + 1) >= 0;
    }
  }

  /**
   * Looks for a hand-hold at head height. The caller must have head room, and the front column at
   * the head row must be open and empty. The row below must be closed both sideways and downward,
   * or hold an actor, so there is an edge to hang from.
   */
  private final boolean canReachDown() {
    int ry = y - height;
    if (!canClimb()) return false;
    if (facing == 0) {
      int px = x + width - 8;
      if ((GameScreen.tileTypeAt(px, ry) & 8) == 0) return false;
      if (actorAt(px, ry) >= 0) return false;
      return ((GameScreen.tileTypeAt(px, ry + 1) & 8) == 0 && (GameScreen.tileTypeAt(px, ry + 1) & 2) == 0)
          || actorAt(px, ry + 1) >= 0;
    } else {
      int px = x + 7;
      if ((GameScreen.tileTypeAt(px, ry) & 4) == 0) return false;
      if (actorAt(px, ry) >= 0) return false;
      return ((GameScreen.tileTypeAt(px, ry + 1) & 4) == 0 && (GameScreen.tileTypeAt(px, ry + 1) & 2) == 0)
          || actorAt(px, ry + 1) >= 0;
    }
  }

  private final boolean canStepForward() {
    if (facing == 0) {
      return canStepRight();
    }
    return canStepLeft();
  }

  /**
   * Builds the drawn box from frameTable. With offsets 4 and -24, size 16 by 24, x 100 and y 200,
   * left is 104, right 119, top 177 and bottom 200.
   */
  final void updateBounds() {
    int fi = frameIndex * 6;
    left = x + frameTable[fi + 4];
    top = y + frameTable[fi + 5] + 1;
    bottom = top + frameTable[fi + 1] - 1;
    right = left + frameTable[fi] - 1;
  }

  /**
   * Animations are compared by array identity everywhere, not by content. Arrays holding the same
   * frames (ANIM_WAIT and ANIM_WAIT2, ANIM_SWING and ANIM_SWING2, ANIM_JUMP_FALL and
   * ANIM_FALLING) are therefore distinct states, and merging them would change behaviour. Setting
   * the array already playing does nothing and does not restart it.
   */
  final void setAnimation(byte[] anim) {
    if (this.frames == anim) return;
    // Entering ANIM_FALLING records where the fall starts; the landing branch
    // of updateMovement measures fall damage from fallStartY.
    if (anim == ANIM_FALLING) {
      fallStartY = y;
    }
    this.frames = anim;
    frameStep = 0;
    // A new animation starts at its first entry, so width and height switch before the next
    // collision test.
    frameIndex = (byte) (frameBase + this.frames[frameStep]);
    width = frameTable[frameIndex * 6 + 2];
    height = frameTable[frameIndex * 6 + 3];
    updateBounds();
    // The pipe animations hold each frame for two ticks; nextFrame renews the pause while they
    // play.
    if (anim == ANIM_PIPE_DOWN || anim == ANIM_PIPE_UP) {
      pauseTicks = 2;
    }
  }

  /**
   * True when another solid actor rests on top of this one; pushing checks it so a stacked block
   * is not moved.
   */
  private final boolean overlapsOther() {
    for (int i = 0; i < actorCount; i++) {
      if (actors[i] != this
          && x + width > actors[i].x
          && x < actors[i].x + actors[i].width
          && y - height == actors[i].y) {
        return true;
      }
    }
    return false;
  }

  /**
   * True when something comes down onto this enemy's head. One case is the leader in ANIM_FALLING
   * with feet between the enemy's top and 8 pixels above its feet, overlapping horizontally with 8
   * pixels trimmed on each side. The other is any solid actor whose feet lie inside the same upper
   * band. updateBehavior then knocks the enemy out with life 0.
   */
  private final boolean isLandedOn() {
    Actor lead = player[0];
    if (lead.frames == ANIM_FALLING
        && lead.right > left + 8
        && lead.left < right - 8
        && y - 8 >= lead.y
        && top <= lead.y) {
      return true;
    }
    for (int i = 0; i < actorCount; i++) {
      Actor other = actors[i];
      if (right > other.left
          && left < other.right
          && y - 8 > other.y
          && y - height < other.y) {
        return true;
      }
    }
    return false;
  }

  /**
   * Uses the selected item, and only while no carried actor exists. Items 1 and 2 each cost one of
   * unlockFlags[1] or [2] and create carried as kind 22 or 23. Item 3 instead sets paletteBank to
   * 112 and shieldTimer to 80. The selection returns to 0 when its count runs out.
   */
  private final void useSelectedItem(int mode) {
    if (carried == null && GameScreen.selectedItem >= 0) {
      if (GameScreen.selectedItem == 1) {
        if (GameScreen.unlockFlags[1] <= 0) return;
        GameScreen.unlockFlags[1]--;
        if (GameScreen.unlockFlags[1] <= 0) {
          GameScreen.selectedItem = 0;
        }
        carried = new Actor();
        carried.kind = KIND_THROWN_LOLLIPOP;
        carried.frameBase = GameScreen.spriteIndex[KIND_LOLLIPOP];
      } else if (GameScreen.selectedItem == 2) {
        if (GameScreen.unlockFlags[2] <= 0) return;
        GameScreen.unlockFlags[2]--;
        if (GameScreen.unlockFlags[2] <= 0) {
          GameScreen.selectedItem = 0;
        }
        carried = new Actor();
        carried.kind = KIND_THROWN_WINE;
        carried.frameBase = GameScreen.spriteIndex[KIND_WINE];
      } else if (GameScreen.selectedItem == 3) {
        if (GameScreen.unlockFlags[3] <= 0) return;
        GameScreen.unlockFlags[3]--;
        if (GameScreen.unlockFlags[3] <= 0) {
          GameScreen.selectedItem = 0;
        }
        paletteBank = 112;
        GameScreen.shieldTimer = 80;
        return;
      } else {
        return;
      }
      carried.setAnimation(ANIM_PUBLIC);
      // The kind 22/23 case counts life down once per tick and clears carried at 0, so it lasts
      // 120 ticks. Its palette bank is 176.
      carried.life = CARRIED_TICKS;
      carried.paletteBank = 176;
      carried.y = y;
      // Mode 1 places the bait 4 pixels into the caller at foot level. Mode 2 raises it by the
      // full height, and otherwise it goes 16 pixels up when the caller is taller than 16 and not
      // near the map top.
      if (mode == 1) {
        carried.x = (short) (x + 4);
      } else {
        if (mode == 2) {
          carried.y -= height;
        } else if (height > 16 && y > 16) {
          carried.y -= 16;
        }
        if (facing == 0) {
          carried.x = (short) (x + width);
        } else {
          // carried.width is already set here by setAnimation, so the bait lands flush with the
          // caller's left side.
          carried.x = (short) (x - carried.width);
        }
        // When the chosen spot is closed, the bait falls back to 4 pixels into the caller.
        if (!isOpenAt(carried.x, carried.y)) {
          carried.x = (short) (x + 4);
        }
      }
    }
  }

  /**
   * Starts the kind 7 actor under the left foot moving with this actor aboard; both feet must rest
   * on the same one. The elevator uses maxX as its top y and minX as its bottom y, and one already
   * moving keeps its direction. Travel is in 8-pixel ticks: y 200 up to maxX 152 is 6 ticks of -8.
   * Rider and elevator get the same motion so they move together.
   */
  final boolean pushElevator(boolean up) {
    int slot = actorAt(x + 4, y + 1);
    Actor elevator = slot >= 0 ? actors[slot] : null;
    if (elevator != null && elevator.kind == KIND_ELEVATOR) {
      if (elevator.motionTicks > 0) {
        // An elevator already moving up has motionDy -8, so a rider keeps its travel direction
        // whatever is pressed.
        up = elevator.motionDy == -8;
      }
      boolean canPush;
      if (up) {
        canPush = elevator.y > elevator.maxX;
      } else {
        canPush = elevator.y < elevator.minX;
      }
      if (canPush) {
        int other = actorAt(x + width - 5, y + 1);
        // Both probes must hit the same actor index, so a rider straddling the elevator's edge
        // does not start it.
        if (slot == other) {
          int steps = (up ? elevator.y - elevator.maxX : elevator.minX - elevator.y) >> 3;
          int dirStep = up ? -8 : 8;
          elevator.setMotion(steps, 0, dirStep);
          setAnimation(ANIM_IDLE);
          setMotion(steps, 0, dirStep);
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Leader logic, keyed on the current animation array and input. Shots in slots 1 to 3
   * overlapping the box cost one life each; slot 0 is the leader's own shot. A hit switches to
   * palette bank HIT_BANK and skips input for the tick.
   */
  private final void updateMovement() {
    boolean hit = false;
    // Slot 0 is the leader's own shot and is skipped. Each enemy slot whose row falls within the
    // drawn box and whose span reaches it costs one life, so two shots at once cost two.
    for (int k = slotActive.length - 1; k > 0; k--) {
      if (slotActive[k] > 0
          && slotActive[k] >= top
          && slotActive[k] <= bottom
          && this.left <= slotRight[k]
          && right >= slotLeft[k]) {
        hit = true;
        life--;
      }
    }
    if (hit) {
      // Only from walking, standing or running does a hit knock the leader back for 2 ticks into
      // ANIM_FALL.
      if (frames == ANIM_WALK || frames == ANIM_STAND || frames == ANIM_RUN) {
        setMotion(2, 0, 0);
        setAnimation(ANIM_FALL);
      }
      paletteBank = HIT_BANK;
      return;
    }
    // A leader with no life takes no input, but hits above can still lower life further.
    if (life <= 0) return;
    // Bank HIT_BANK reverts to 80 only once shieldTimer is below 10.
    if (GameScreen.shieldTimer < 10 && paletteBank == HIT_BANK) {
      paletteBank = 80;
    }
    // While motionTicks runs, input is ignored and the setMotion displacement carries the actor.
    if (this.motionTicks > 0) return;
    // ANIM_FALL and ANIM_IDLE are only held while a motion runs; once it ends the leader stands.
    if (frames == ANIM_FALL || frames == ANIM_IDLE) {
      setAnimation(ANIM_STAND);
    }
    boolean[] keys = GameScreen.keyDown;
    // Wind-up poses resolve one tick later. ANIM_WAIT fires from the crouch and goes through
    // ANIM_ATTACK_L to ANIM_IDLE2, while ANIM_SWING fires on its last frame from standing.
    // ANIM_WAIT2 and ANIM_SWING2 cast petrify. Without stones a wind-up ends in the idle pose
    // without firing.
    if (frames == ANIM_MELEE) {
      if (frameStep == frames.length - 1) {
        setAnimation(ANIM_STAND);
      }
    } else if (frames == ANIM_ATTACK_R) {
      setAnimation(ANIM_SLOW);
    } else if (frames == ANIM_WAIT2) {
      petrify();
      setAnimation(ANIM_IDLE2);
    } else if (frames == ANIM_WAIT) {
      if (GameScreen.stones > 0) {
        fireShot();
        setAnimation(ANIM_ATTACK_L);
      } else {
        setAnimation(ANIM_IDLE2);
      }
    } else if (frames == ANIM_ATTACK_L) {
      setAnimation(ANIM_IDLE2);
    } else if (frames == ANIM_SWING) {
      if (frameStep == frames.length - 1) {
        if (GameScreen.stones > 0) {
          fireShot();
          setAnimation(ANIM_ATTACK_R);
        } else {
          setAnimation(ANIM_SLOW);
        }
      }
    } else if (frames == ANIM_SWING2) {
      petrify();
      setAnimation(ANIM_SLOW);
    } else if (frames == ANIM_UP2) {
      setAnimation(ANIM_ROPE);
      return;
    } else if (frames == ANIM_ROPE) {
      y -= 24;
      setAnimation(ANIM_CROUCH);
      if (canClimb()) {
        setAnimation(ANIM_STAND);
      }
      return;
    } else if (frames == ANIM_ATTACK_R) {
      if (frameStep == 0) {
        setAnimation(ANIM_STAND);
      }
      return;
    } else if (frames == ANIM_ATTACK_L) {
      if (frameStep == 0) {
        setAnimation(ANIM_CROUCH);
      }
      return;
    } else if (frames == ANIM_JUMP_FALL) {
      if (canReachDown()) {
        setAnimation(ANIM_UP);
      } else if (canDrop()) {
        y += 8;
        if (canReachDown()) {
          setAnimation(ANIM_UP);
        } else {
          if (pushElevator(true)) return;
          setAnimation(ANIM_FALLING);
        }
      } else {
        setAnimation(ANIM_STAND);
      }
      return;
    }
    // End of the rise out of a climbable tile: crouch, then stand if head room allows.
    if (frames == ANIM_PIPE_UP) {
      setAnimation(ANIM_CROUCH);
      if (canClimb()) {
        setAnimation(ANIM_STAND);
      }
      return;
    }
    if (frames == ANIM_PIPE_DOWN) {
      setAnimation(ANIM_ON_LADDER);
      return;
    }
    // While the telescope view is open no other input is taken, though the states above still
    // resolve.
    if (GameScreen.screenState == GameScreen.STATE_TELESCOPE) return;
    if (frames != ANIM_PUSH && frames != ANIM_PUSH2) {
      // Hanging from a hand-hold: OK throws bait upward, an UP press climbs 24 up and 8 forward,
      // DOWN lets go, and pressing away from the wall turns and drops 16 pixels.
      if (frames == ANIM_UP) {
        if (GameScreen.menuSelection == GameScreen.KEY_OK) {
          useSelectedItem(2);
        } else {
          if (GameScreen.menuSelection == GameScreen.KEY_UP) {
            y -= 24;
            x += facing == 0 ? 8 : -8;
            setAnimation(ANIM_UP2);
            return;
          }
          if (keys[GameScreen.KEY_DOWN]) {
            if (canDrop()) {
              motionTicks = 0;
              setAnimation(ANIM_FALLING);
            } else {
              setAnimation(ANIM_STAND);
            }
          } else if (facing == 0) {
            if (keys[GameScreen.KEY_LEFT]) {
              facing = 1;
              if (canDrop()) {
                motionTicks = 0;
                y += 16;
                setAnimation(ANIM_FALLING);
              } else {
                setAnimation(ANIM_STAND);
              }
            }
          } else if (keys[GameScreen.KEY_RIGHT]) {
            facing = 0;
            if (canDrop()) {
              motionTicks = 0;
              y += 16;
              setAnimation(ANIM_FALLING);
            } else {
              setAnimation(ANIM_STAND);
            }
          }
        }
      } else if (frames == ANIM_JUMP_FALL) {
        if (canDrop()) {
          for (int k = 0; k < 2; k++) {
            y += 8;
            if (canReachDown()) {
              setAnimation(ANIM_UP);
              return;
            }
            if (!canDrop()) {
              break;
            }
          }
          if (facing == 0) {
            if (canStepRight()) {
              x += 8;
              if (canReachDown()) {
                setAnimation(ANIM_UP);
                return;
              }
            }
            return;
          }
          if (canStepLeft()) {
            x -= 8;
            if (canReachDown()) {
              setAnimation(ANIM_UP);
              return;
            }
          }
          return;
        }
        setAnimation(ANIM_STAND);
      } else if (frames == ANIM_JUMP) {
        if (frameStep > 0 && frameStep < frames.length - 1) {
          for (int k = 0; k < 3; k++) {
            if (facing == 0 && canStepRight() || facing == 1 && canStepLeft()) {
              x += facing == 0 ? 8 : -8;
              if (canReachDown()) {
                setAnimation(ANIM_UP);
                return;
              }
              continue;
            }
            this.motionTicks = 0;
            if (canReachUp()) {
              x += facing == 0 ? 8 : -8;
              setAnimation(ANIM_UP2);
              return;
            }
            if (canReachDown()) {
              setAnimation(ANIM_UP);
            } else if (canFall()) {
              setAnimation(ANIM_FALLING);
            } else {
              if (touchesLadder()) {
                // Snaps x to a 24-pixel column, and to the next one when the snapped spot no
                // longer touches a climbable tile: x 53 becomes 48, or 72 if 48 misses it.
                x -= x % 24;
                if (!touchesLadder()) {
                  x += 24;
                }
                setAnimation(ANIM_ON_LADDER);
                return;
              }
              setAnimation(ANIM_STAND);
            }
            return;
          }
          return;
        }
        // On the jump's last frame the leader comes down: over a gap it drops 8 and drifts
        // forward, otherwise it catches a climbable tile, a hand-hold or falls.
        if (frameStep == frames.length - 1) {
          if (canFall()) {
            y += 8;
            if (canStepForward()) {
              x += facing == 0 ? 8 : -8;
              if (canReachDown()) {
                setAnimation(ANIM_UP);
              } else if (touchesLadder()) {
                x -= x % 24;
                if (!touchesLadder()) {
                  x += 24;
                }
                setAnimation(ANIM_ON_LADDER);
              } else {
                fallStartY = y;
                setAnimation(ANIM_JUMP_FALL);
              }
              return;
            }
            if (canReachDown()) {
              setAnimation(ANIM_UP);
              return;
            }
            this.motionTicks = 0;
            setAnimation(ANIM_FALLING);
          } else if (touchesLadder()) {
            x -= x % 24;
            if (!touchesLadder()) {
              x += 24;
            }
            setAnimation(ANIM_ON_LADDER);
          } else {
            if (canStepForward()) {
              x += facing == 0 ? 8 : -8;
              if (canReachDown()) {
                setAnimation(ANIM_UP);
                return;
              }
              if (touchesLadder()) {
                x -= x % 24;
                if (!touchesLadder()) {
                  x += 24;
                }
                setAnimation(ANIM_ON_LADDER);
                return;
              }
            } else if (canReachDown()) {
              setAnimation(ANIM_UP);
              return;
            }
            setAnimation(ANIM_FALLING);
          }
          return;
        }
      } else if (frames == ANIM_FALLING) {
        // The fall: up to 24 pixels per tick, stopping early on a ledge grab or on
        // landing. Touching a type-6 tile snaps to its column and catches on it.
        if (keys[GameScreen.KEY_LEFT]) {
          facing = 1;
        } else if (keys[GameScreen.KEY_RIGHT]) {
          facing = 0;
        }
        if (canFall()) {
          if (!touchesLadder()) {
            for (int k = 0; k < 3; k++) {
              y += 8;
              if (canReachDown()) {
                setAnimation(ANIM_UP);
                return;
              }
              if (!canFall()) {
                return;
              }
            }
            return;
          }
          x -= x % 24;
          if (!touchesLadder()) {
            x += 24;
          }
          setAnimation(ANIM_ON_LADDER);
        } else {
          // For example, fallStartY 100 and landing at 260 gives drop 160, excess 60 and life down
          // by 5 * 60 / 100 = 3. A drop of 110 costs nothing after rounding, yet still shows the
          // hurt pose and bank.
          int drop = y - fallStartY;
          if (drop > DROP_LIMIT) {
            // falling further than 100 pixels costs life
            drop -= DROP_LIMIT;
            life -= 5 * drop / 100;
            setAnimation(ANIM_FALL);
            paletteBank = HIT_BANK;
            return;
          }
          setAnimation(ANIM_STAND);
          // Resetting fallStartY to the map height makes any drop measured before a new
          // ANIM_FALLING negative.
          fallStartY = GameScreen.mapPixelHeight;
        }
      } else if (frames != ANIM_CRAWL && frames != ANIM_CROUCH && frames != ANIM_IDLE2) {
        if (frames != ANIM_LADDER_STEP && frames != ANIM_ON_LADDER) {
          // Standing, walking, slowing and running take attack, item, petrify, move, climb, jump
          // and crouch input. Only one action is handled per tick, checked in that order.
          if (frames == ANIM_STAND || frames == ANIM_WALK || frames == ANIM_SLOW || frames == ANIM_RUN) {
            // Key 5 first tries melee on an enemy at the front edge. Enemies in ANIM_PETRIFIED,
            // ANIM_DAZED or state 2 die at once; others lose one life. Only a miss falls back to a
            // shot from ANIM_SLOW, which costs a stone, or to the swing.
            if (GameScreen.menuSelection == GameScreen.KEY_FIRE) {
              boolean missed = true;
              for (int ci = GameScreen.spriteCount; ci > 0; ci--) {
                Actor other = GameScreen.sprites[ci];
                if (other.kind != KIND_RAT && other.kind != KIND_ROBOT && other.kind != KIND_BOSS
                    || other.frames == ANIM_DEAD || y <= other.top || top > other.y) {
                  continue;
                }
                if (facing == 0) {
                  if (other.left + 8 < left || other.left >= right) {
                    continue;
                  }
                } else if (other.right - 8 > right || other.right <= left) {
                  continue;
                }
                missed = false;
                GameScreen.playMusic(4, 1);
                setAnimation(ANIM_MELEE);
                if (other.frames != ANIM_PETRIFIED && other.frames != ANIM_DAZED && other.state != 2) {
                  other.life--;
                } else {
                  other.life = 0;
                }
                other.setAnimation(ANIM_KNOCKED);
                break;
              }
              if (missed) {
                if (frames == ANIM_SLOW) {
                  if (GameScreen.stones > 0) {
                    fireShot();
                    setAnimation(ANIM_ATTACK_R);
                  }
                } else {
                  setAnimation(ANIM_SWING);
                }
              }
            } else if (GameScreen.menuSelection == GameScreen.KEY_OK) {
              useSelectedItem(0);
            } else if (GameScreen.menuSelection == GameScreen.KEY_PETRIFY) {
              if (frames == ANIM_SLOW) {
                petrify();
              } else {
                GameScreen.playMusic(3, 1);
                setAnimation(ANIM_SWING2);
              }
            } else if (keys[GameScreen.KEY_LEFT]) {
              // Facing the other way, the press only turns and records the tick. Facing left
              // already, a press within 4 ticks of that record runs: turning at tick 100 and
              // pressing again at 102 moves 16 pixels per tick.
              if (facing != 0) {
                int steps = 1;
                if (frames != ANIM_RUN) {
                  if (GameScreen.menuSelection == GameScreen.KEY_LEFT) {
                    // a second press within 4 ticks starts running
                    if (GameScreen.frameCounter < lastTurnTick + 4) {
                      setAnimation(ANIM_RUN);
                      steps = 2;
                    } else {
                      lastTurnTick = GameScreen.frameCounter;
                    }
                  }
                } else {
                  steps = 2;
                }
                for (int k = 0; k < steps; k++) {
                  if (!canStepLeft()) {
                    // Blocked: a block that fills both the feet row and the row 15 above starts a
                    // push pose. Any other actor is handed to useItem, so doors and webs open by
                    // walking into them.
                    int hitIdx = actorAt(x - 1, y);
                    if (hitIdx >= 0) {
                      if (actors[hitIdx].kind == KIND_BLOCK) {
                        if (hitIdx == actorAt(x - 1, y - 15)) {
                          setAnimation(ANIM_PUSH);
                        } else {
                          setAnimation(ANIM_STAND);
                        }
                      } else {
                        setAnimation(ANIM_STAND);
                        useItem(hitIdx);
                      }
                    } else {
                      setAnimation(ANIM_STAND);
                    }
                    break;
                  }
                  x -= 8;
                  if (frames != ANIM_RUN) {
                    setAnimation(ANIM_WALK);
                  }
                }
              } else {
                facing = 1;
                lastTurnTick = GameScreen.frameCounter;
              }
            } else if (keys[GameScreen.KEY_RIGHT]) {
              if (facing != 1) {
                int steps = 1;
                if (frames != ANIM_RUN) {
                  if (GameScreen.menuSelection == GameScreen.KEY_RIGHT) {
                    if (GameScreen.frameCounter < lastTurnTick + 4) {
                      setAnimation(ANIM_RUN);
                      steps = 2;
                    } else {
                      lastTurnTick = GameScreen.frameCounter;
                    }
                  }
                } else {
                  steps = 2;
                }
                for (int k = 0; k < steps; k++) {
                  if (!canStepRight()) {
                    int hitIdx = actorAt(x + width, y);
                    if (hitIdx >= 0) {
                      if (actors[hitIdx].kind == KIND_BLOCK) {
                        if (hitIdx == actorAt(x + width, y - 15)) {
                          setAnimation(ANIM_PUSH);
                        } else {
                          setAnimation(ANIM_STAND);
                        }
                      } else {
                        setAnimation(ANIM_STAND);
                        useItem(hitIdx);
                      }
                    } else {
                      setAnimation(ANIM_STAND);
                    }
                    break;
                  }
                  x += 8;
                  if (frames != ANIM_RUN) {
                    setAnimation(ANIM_WALK);
                  }
                }
              } else {
                facing = 0;
                lastTurnTick = GameScreen.frameCounter;
              }
            } else if (GameScreen.menuSelection == GameScreen.KEY_UP) {
              if (canReachUp()) {
                x += facing == 0 ? 8 : -8;
                setAnimation(ANIM_UP2);
                return;
              }
              // Mounting a climbable tile snaps to its column and climbs 4 pixels per tick for 2
              // ticks.
              if (touchesLadderBelow() || touchesLadder() && canClimb()) {
                x -= x % 24;
                if (!touchesLadder() && !touchesLadderBelow()) {
                  x += 24;
                }
                setMotion(2, 0, -4);
                setAnimation(ANIM_LADDER_STEP);
                return;
              }
              // With no elevator to ride up, the UP press becomes a jump.
              if (!pushElevator(true)) {
                setAnimation(ANIM_JUMP);
              }
            } else if (GameScreen.menuSelection == GameScreen.KEY_DOWN) {
              // DOWN on plain ground crouches, or starts an elevator downward. Over a climbable
              // tile it snaps to that column and sinks through it at 10 pixels per tick for 4
              // ticks.
              if (!standsOnLadder() && (!touchesLadder() || !canDrop())) {
                if (!pushElevator(false)) {
                  setAnimation(ANIM_CROUCH);
                }
              } else {
                x -= x % 24;
                if (!standsOnLadder() && !touchesLadder()) {
                  x += 24;
                }
                setAnimation(ANIM_PIPE_DOWN);
                setMotion(4, 0, 10);
              }
            } else if (frames != ANIM_SLOW) {
              setAnimation(ANIM_STAND);
            }
            // After the input, a leader left without support drops 8 pixels and starts falling.
            // pushElevator may then catch an elevator under the new position.
            if (canFall()) {
              this.motionTicks = 0;
              setAnimation(ANIM_FALLING);
              y += 8;
              pushElevator(true);
            }
          }
        } else {
          // On a climbable tile: losing contact ends the climb, either falling or standing.
          if (!touchesLadder()) {
            if (canFall()) {
              this.motionTicks = 0;
              setAnimation(ANIM_FALLING);
            } else {
              setAnimation(ANIM_STAND);
            }
            return;
          }
          // Stepping off sideways needs two clear 12-pixel steps. Otherwise x is restored and the
          // actor stays on the tile. A full step starts a fall, with fallStartY set for fall
          // damage.
          if (GameScreen.menuSelection == GameScreen.KEY_RIGHT) {
            facing = 0;
            short startX = x;
            int k;
            for (k = 0; k < 2; k++) {
              x += 12;
              if (!canStepRight()) {
                break;
              }
            }
            if (k == 2) {
              fallStartY = y;
              setAnimation(ANIM_JUMP_FALL);
            } else {
              x = startX;
              setAnimation(ANIM_ON_LADDER);
            }
            return;
          }
          if (GameScreen.menuSelection == GameScreen.KEY_LEFT) {
            facing = 1;
            short startX = x;
            int k;
            for (k = 0; k < 2; k++) {
              x -= 12;
              if (!canStepLeft()) {
                break;
              }
            }
            if (k == 2) {
              fallStartY = y;
              setAnimation(ANIM_JUMP_FALL);
            } else {
              x = startX;
              setAnimation(ANIM_ON_LADDER);
            }
            return;
          }
          // UP climbs 4 pixels per tick for 2 ticks when there is head room; without it the pose
          // is kept and nothing moves.
          if (keys[GameScreen.KEY_UP]) {
            if (canClimb()) {
              // At y mod 16 of 7 or 15, with a tile 40 pixels up that is not type 6 but has bit 1,
              // the actor leaves through ANIM_PIPE_UP, rising 40 pixels over 4 ticks.
              if ((y & 0xf) == 7 || (y & 0xf) == 15) {
                int tile = GameScreen.tileTypeAt(x + 8, y - 40);
                if ((tile & 0xf0) != 96 && (tile & 1) != 0) {
                  setAnimation(ANIM_PIPE_UP);
                  setMotion(4, 0, -10);
                  return;
                }
              }
              setMotion(2, 0, -4);
              setAnimation(ANIM_LADDER_STEP);
            } else {
              setAnimation(ANIM_LADDER_STEP);
            }
          } else if (keys[GameScreen.KEY_DOWN]) {
            if (canDrop()) {
              setMotion(2, 0, 4);
              setAnimation(ANIM_LADDER_STEP);
            } else {
              setAnimation(ANIM_STAND);
            }
          } else if (GameScreen.menuSelection == GameScreen.KEY_OK) {
            useSelectedItem(1);
          } else if (touchesLadder()) {
            setAnimation(ANIM_ON_LADDER);
          } else {
            setAnimation(ANIM_STAND);
          }
          // After ladder input: nothing below ends the climb standing, and open space with no
          // climbable tile touched starts a fall.
          if (!canDrop()) {
            setAnimation(ANIM_STAND);
          } else if (!touchesLadder()) {
            if (canFall()) {
              this.motionTicks = 0;
              setAnimation(ANIM_FALLING);
            } else {
              setAnimation(ANIM_STAND);
            }
          }
        }
      } else {
        // Crouching, crawling and crouched idle: fire and petrify wind up first, so the shot or
        // spell comes a tick later. Moving turns first, then crawls 4 pixels per tick for 2 ticks.
        if (GameScreen.menuSelection == GameScreen.KEY_FIRE) {
          if (frames == ANIM_IDLE2) {
            if (GameScreen.stones > 0) {
              fireShot();
              setAnimation(ANIM_ATTACK_L);
            }
          } else {
            setAnimation(ANIM_WAIT);
          }
        } else if (GameScreen.menuSelection == GameScreen.KEY_OK) {
          useSelectedItem(0);
        } else if (GameScreen.menuSelection == GameScreen.KEY_PETRIFY) {
          if (frames == ANIM_IDLE2) {
            petrify();
          } else {
            setAnimation(ANIM_WAIT2);
          }
        } else if (keys[GameScreen.KEY_LEFT]) {
          if (facing == 0) {
            facing = 1;
            setAnimation(ANIM_CROUCH);
          } else if (canStepLeft()) {
            setMotion(2, -4, 0);
            setAnimation(ANIM_CRAWL);
          } else {
            int hitIdx = actorAt(x - 1, y);
            if (hitIdx >= 0) {
              // Crouched, a block in the way is ignored; other actors are used, as when walking.
              if (actors[hitIdx].kind != KIND_BLOCK) {
                setAnimation(ANIM_CROUCH);
                useItem(hitIdx);
              }
            } else {
              setAnimation(ANIM_CROUCH);
            }
          }
        } else if (keys[GameScreen.KEY_RIGHT]) {
          if (facing == 1) {
            facing = 0;
            setAnimation(ANIM_CROUCH);
          } else if (canStepRight()) {
            setMotion(2, 4, 0);
            setAnimation(ANIM_CRAWL);
          } else {
            int hitIdx = actorAt(x + width, y);
            if (hitIdx >= 0) {
              if (actors[hitIdx].kind != KIND_BLOCK) {
                setAnimation(ANIM_CROUCH);
                useItem(hitIdx);
              }
            } else {
              setAnimation(ANIM_CROUCH);
            }
          }
        } else if (GameScreen.menuSelection == GameScreen.KEY_UP && canClimb()) {
          setAnimation(ANIM_STAND);
        } else if (GameScreen.menuSelection == GameScreen.KEY_DOWN) {
          if (standsOnLadder()) {
            x -= x % 24;
            if (!standsOnLadder()) {
              x += 24;
            }
            setAnimation(ANIM_PIPE_DOWN);
            setMotion(4, 0, 10);
          } else {
            pushElevator(false);
          }
        } else if (frames != ANIM_IDLE2) {
          setAnimation(ANIM_CROUCH);
        }
        if (canFall()) {
          this.motionTicks = 0;
          setAnimation(ANIM_FALLING);
          y += 8;
          pushElevator(true);
        }
      }
    } else if (keys[GameScreen.KEY_RIGHT] && facing == 0 && isOpenRight()) {
      int idx = actorAt(x + width, y);
      if (idx < 0) {
        if (actorAt(x + width, y - 23) < 0) {
          setAnimation(ANIM_STAND);
        }
        return;
      }
      if (idx != actorAt(x + width, y - 23)) {
        return;
      }
      actors[idx].x += 8;
      if (!actors[idx].canStepRight() || actors[idx].overlapsOther()) {
        actors[idx].x -= 8;
        return;
      }
      actors[idx].x -= 8;
      if (actors[idx].canFall()) {
        setAnimation(ANIM_STAND);
        return;
      }
      setAnimation(ANIM_PUSH2);
      setMotion(2, 4, 0);
      actors[idx].setMotion(2, 4, 0);
    } else if (keys[GameScreen.KEY_LEFT] && facing == 1 && isOpenLeft()) {
      int idx = actorAt(x - 1, y);
      if (idx < 0) {
        if (actorAt(x - 1, y - 23) < 0) {
          setAnimation(ANIM_STAND);
        }
        return;
      }
      if (idx != actorAt(x - 1, y - 23)) {
        return;
      }
      actors[idx].x -= 8;
      if (!actors[idx].canStepLeft() || actors[idx].overlapsOther()) {
        actors[idx].x += 8;
        return;
      }
      actors[idx].x += 8;
      if (actors[idx].canFall()) {
        setAnimation(ANIM_STAND);
        return;
      }
      setAnimation(ANIM_PUSH2);
      setMotion(2, -4, 0);
      actors[idx].setMotion(2, -4, 0);
    } else {
      setAnimation(ANIM_STAND);
    }
  }

  /**
   * Enemy logic for rats, robots and the boss, run each tick. First come death, being landed on
   * and shot damage. Then dazed and knocked states, sight of the leader, being crept up on, and
   * bait. A running motion then pauses the rest, after which petrified, aiming and patrol
   * behaviour follow.
   */
  final void updateBehavior() {
    if (life <= 0) {
      // frames is set directly, not through setAnimation, so the dead frame appears at the next
      // nextFrame. The boss's death sets the last unlock flag.
      frames = ANIM_DEAD;
      subState = 0;
      if (kind == KIND_BOSS && frames == ANIM_DEAD) {
        GameScreen.unlockFlags[GameScreen.unlockFlags.length - 1] = 1;
      }
      return;
    }
    if (isLandedOn()) {
      setAnimation(ANIM_KNOCKED);
      life = 0;
      return;
    }
    // ANIM_HURT comes from a leader shot: knocked back for 2 ticks, minus one life, and a survivor
    // raises the alarm.
    if (frames == ANIM_HURT) {
      setAnimation(ANIM_KNOCKED);
      setMotion(2, 0, 0);
      life--;
      if (life > 0) raiseAlarm();
      return;
    }
    if (frames != ANIM_PETRIFY && frames != ANIM_PETRIFIED) {
      // Dazed enemies, and those in state 2, keep icon 4. Only a dazed one whose timer ran out
      // returns to patrol; state 2 holds indefinitely.
      if (frames == ANIM_DAZED || state == 2) {
        if (this.motionTicks <= 0 && state != 2) {
          setAnimation(ANIM_PATROL);
          subState = 0;
        } else {
          subState = 4;
        }
        return;
      }
      // After being knocked back the enemy stops aiming and turns toward the leader.
      if (frames == ANIM_KNOCKED) {
        if (this.motionTicks > 0) return;
        state = state & ~0x1000;
        if (x >= player[0].x) {
          facing = 1;
        } else {
          facing = 0;
        }
        setAnimation(ANIM_PATROL);
      }
      if (canSeeTarget(player[0])) {
        if (GameScreen.shieldTimer >= 10) {
          GameScreen.shieldTimer = 9;
        }
        // On first sight bit 0x1000 is set and the weapon is raised high or low by where the
        // leader's top lies. Later ticks only refresh the alarm.
        if ((state & 0x1000) == 0) {
          state = state | 0x1000;
          subState = 3;
          if (y - 24 <= player[0].top) {
            setAnimation(ANIM_RAISE_HIGH);
          } else {
            setAnimation(ANIM_RAISE_LOW);
          }
          this.motionTicks = 0;
        }
        raiseAlarm();
      } else {
        state = state & ~0x1000;
        // A leader close behind startles the enemy, which after 12 ticks (6 in an alarm) turns
        // round in the ANIM_STARTLED branch below.
        if (frames != ANIM_DISTRACTED && isLeaderBehind() && frames != ANIM_STARTLED && subState != 1) {
          setMotion(GameScreen.alarmTimer > 0 ? 6 : 12, 0, 0);
          setAnimation(ANIM_STARTLED);
          subState = 1;
        } else {
          if (frames == ANIM_DISTRACTED) {
            if (this.motionTicks <= 0) {
              setAnimation(ANIM_PATROL);
              subState = 0;
            }
            return;
          }
          // Bait works only while no alarm runs. Touching it consumes it: a lollipop distracts for
          // 40 ticks with icon 5, and wine dazes for 70 ticks with icon 4.
          if (GameScreen.alarmTimer <= 0 && carried != null) {
            if (overlaps(carried)) {
              if (carried.kind == KIND_THROWN_LOLLIPOP) {
                setAnimation(ANIM_DISTRACTED);
                setMotion(40, 0, 0);
                subState = 5;
              } else if (carried.kind == KIND_THROWN_WINE) {
                setAnimation(ANIM_DAZED);
                setMotion(70, 0, 0);
                subState = 4;
              }
              carried = null;
              return;
            }
            // A guard in state 3 that sees bait within its range, extended 16 pixels to the right,
            // switches to walking state 1.
            if (state == 3
                && (facing == 0
                    ? maxX + 16 > carried.left
                    : minX < carried.right)
                && canSeeTarget(carried)) {
              state = 1;
              subState = 3;
            }
          }
        }
      }
    }
    // Any running motion pauses the remaining logic, which is how timed holds such as dazes,
    // startles and aim delays work.
    if (this.motionTicks > 0) return;
    Actor leader = player[0];
    if (frames == ANIM_PETRIFY) {
      subState = 0;
      setAnimation(ANIM_PETRIFIED);
      return;
    }
    // A petrified enemy keeps facing the leader. Losing sight ends the spell: it walks on after 10
    // ticks and raises the alarm. With sight kept, the leader more than 64 pixels away and facing
    // the same way, 3 of 16 random values break the spell into an alarm and aim.
    if (frames == ANIM_PETRIFIED) {
      int dist = 0;
      if (leader.x > x) {
        facing = 0;
        dist = leader.x - x;
      } else if (leader.x < x) {
        facing = 1;
        dist = x - leader.x;
      }
      if (!canSeeTarget(leader)) {
        setAnimation(ANIM_PATROL);
        setMotion(10, 0, 0);
        raiseAlarm();
      } else if (dist > 64 && facing == leader.facing && (GameScreen.randomSeed & 0xf) < 3) {
        raiseAlarm();
        if (y - 24 <= player[0].top) {
          setAnimation(ANIM_RAISE_HIGH);
        } else {
          setAnimation(ANIM_RAISE_LOW);
        }
      }
      return;
    }
    // Aim cycle: raise, hold 8 ticks in an aim pose, fire, then hold 16 ticks before aiming again.
    // When no shot slot is free it retries after 4 ticks.
    if ((state & 0x1000) != 0) {
      if (frames == ANIM_FIRE_LOW) {
        if (frameStep == frames.length - 1) {
          setMotion(16, 0, 0);
          if (y - 24 <= player[0].top) {
            setAnimation(ANIM_AIM_HIGH);
          } else {
            setAnimation(ANIM_AIM_LOW);
          }
        }
      } else if (frames == ANIM_RAISE_LOW) {
        subState = 0;
        if (frameStep == frames.length - 1) {
          setMotion(8, 0, 0);
          setAnimation(ANIM_AIM_LOW);
        }
      } else if (frames == ANIM_AIM_LOW) {
        if (fireShot()) {
          setAnimation(ANIM_FIRE_LOW);
        } else {
          setMotion(4, 0, 0);
        }
      } else if (frames == ANIM_RAISE_HIGH) {
        subState = 0;
        setMotion(8, 0, 0);
        setAnimation(ANIM_AIM_HIGH);
      } else if (frames == ANIM_FIRE_HIGH) {
        if (frameStep == frames.length - 1) {
          setMotion(16, 0, 0);
          if (y - 24 <= player[0].top) {
            setAnimation(ANIM_AIM_HIGH);
          } else {
            setAnimation(ANIM_AIM_LOW);
          }
        }
      } else if (frames == ANIM_AIM_HIGH) {
        if (fireShot()) {
          setAnimation(ANIM_FIRE_HIGH);
        } else {
          setMotion(4, 0, 0);
        }
      }
      return;
    }
    // Any other animation falls back to patrol here.
    if (frames != ANIM_LOOK_AROUND && frames != ANIM_STARTLED && frames != ANIM_REST && frames != ANIM_PATROL_WALK) {
      setAnimation(ANIM_PATROL);
    }
    // Startled and look-around turns set frames directly, so the patrol frame shows from the next
    // nextFrame.
    if (frames == ANIM_STARTLED) {
      if (facing == 0) {
        facing = 1;
      } else {
        facing = 0;
      }
      subState = 0;
      frames = ANIM_PATROL;
    } else if (frames == ANIM_LOOK_AROUND) {
      // ANIM_LOOK_AROUND has 12 entries; the turn comes at step 11, or step 6 during an alarm.
      if (frameStep == (GameScreen.alarmTimer > 0 ? 6 : 11)) {
        if (facing == 0) {
          facing = 1;
        } else {
          facing = 0;
        }
        subState = 0;
        frames = ANIM_PATROL;
      }
    } else if (frames == ANIM_PATROL || frames == ANIM_PATROL_WALK) {
      if (state == 3) {
        setAnimation(ANIM_PATROL);
        return;
      }
      // A wall or maxX stops the walk, and maxX shrinks to where it stopped, so maxX 300 with a
      // wall at 200 becomes 200. A step over an edge is undone 16 pixels back and that x becomes
      // the new limit.
      if (facing == 0) {
        if (!canStepRight() || x >= maxX) {
          if (x < maxX) {
            maxX = x;
          }
          setAnimation(ANIM_LOOK_AROUND);
          return;
        }
        x += 8;
        if (canFall()) {
          x -= 16;
          maxX = x;
          setAnimation(ANIM_LOOK_AROUND);
          return;
        }
        // Without an alarm the 8-pixel step is undone and replaced by 4 pixels per tick for 2
        // ticks, and the motion holds the next tick: 8 pixels every two ticks. During an alarm the
        // step stays, giving 8 pixels every tick.
        if (GameScreen.alarmTimer <= 0) {
          x -= 8;
          setMotion(2, 4, 0);
        }
        setAnimation(ANIM_PATROL_WALK);
      } else if (!canStepLeft() || x <= minX) {
        if (x > minX) {
          minX = x;
        }
        setAnimation(ANIM_LOOK_AROUND);
      } else {
        x -= 8;
        if (canFall()) {
          x += 8;
          minX = x;
          setAnimation(ANIM_LOOK_AROUND);
          return;
        }
        if (GameScreen.alarmTimer <= 0) {
          x += 8;
          setMotion(2, -4, 0);
        }
        setAnimation(ANIM_PATROL_WALK);
      }
    }
  }

  /**
   * Blocks fall up to 16 pixels per tick in 8-pixel steps, stopping when canFall fails.
   */
  final void fallStep() {
    for (int i = 0; i < 2; i++) {
      if (canFall()) {
        y += 8;
      }
    }
  }

  /**
   * Box test on the drawn bounds; touching edges count as apart.
   */
  final boolean overlaps(Actor other) {
    if (bottom <= other.top || top > other.bottom) return false;
    if (left >= other.right || right < other.left) return false;
    return true;
  }

  /**
   * Order per tick: advance the animation, run the kind's logic, then apply the motion. A
   * setMotion made this tick already moves the actor once before the tick ends, so setMotion(2,
   * 4, 0) moves 4 pixels now and 4 on the next tick.
   */
  public final void update() {
    if (pauseTicks > 0) {
      pauseTicks--;
    }
    if (pauseTicks == 0) {
      nextFrame();
    }
    // The label lets the elevator search leave the whole switch from inside its loop.
    kindSwitch:
    switch (kind) {
      case KIND_SAM:
        updateMovement();
        break;
      case KIND_BLOCK:
        fallStep();
        break;
      case KIND_RAT:
      case KIND_ROBOT:
      case KIND_BOSS:
        updateBehavior();
        break;
      case KIND_SWITCH:
      case KIND_SAVE_POINT:
        // Standing on kind 12 calls the kind 7 elevator with the same life value, but only while
        // it rests at either end. The first contact asks; a later tick reads the answer from
        // confirmAnswer (1 moves it) and resets it to -1. Travel is (minX - maxX) >> 3 ticks of 8
        // pixels: ends 200 and 104 give 12 ticks.
        if (overlaps(player[0])) {
          if (kind == KIND_SWITCH) {
            for (int ci = 1; ci <= GameScreen.spriteCount; ci++) {
              Actor sprite = GameScreen.sprites[ci];
              if (sprite.kind == KIND_ELEVATOR && sprite.life == life) {
                if (sprite.y != sprite.minX && sprite.y != sprite.maxX) {
                  break kindSwitch;
                }
                // First contact only asks; state 1 keeps the question from repeating while the
                // leader stays on the switch.
                if (state == 0) {
                  state = 1;
                  GameScreen.statusMessage = "想想好要不要用电梯?";
                  GameScreen.messageTimer = 1;
                  GameScreen.pushState(GameScreen.STATE_CONFIRM);
                  break kindSwitch;
                }
                if (GameScreen.confirmAnswer == 1) {
                  sprite.setMotion(sprite.minX - sprite.maxX >> 3,
                      0,
                      sprite.y == sprite.minX ? -8 : 8);
                }
                GameScreen.confirmAnswer = -1;
                break kindSwitch;
              }
            }
            // No matching elevator: returning here also skips this tick's motion step.
            return;
          } else if (state == 0
              && player[0].x % 24 == 0
              && player[0].y % 24 == 23) {
            state = 1;
            GameScreen.statusMessage = "是否保存进度?";
            GameScreen.messageTimer = 1;
            GameScreen.pushState(GameScreen.STATE_CONFIRM);
          } else {
            if (GameScreen.confirmAnswer == 1) {
              GameScreen.pushState(GameScreen.STATE_SAVE);
            }
            GameScreen.confirmAnswer = -1;
          }
        } else {
          // Stepping off resets state so the next contact asks again.
          state = 0;
        }
        break;
      case KIND_LOLLIPOP:
      case KIND_WINE:
      case KIND_DUSTER:
      case KIND_CAKE_BOMB:
      case KIND_STONES:
      case KIND_BELL:
      case KIND_KEY:
      case KIND_MILK:
      case KIND_CLOAK:
        // Pickups act on contact and then leave the sprite list. Counted items use life as the
        // index of their count in unlockFlags.
        if (overlaps(player[0])) {
          if (kind == KIND_MILK) {
            // Leader life is capped at 5 and stones at 30; counted items stop at 9.
            player[0].life += 3;
            if (player[0].life > 5) player[0].life = 5;
            GameScreen.statusMessage = "喝口奶，补充一下体力。";
            showMessage();
          } else if (kind == KIND_STONES) {
            GameScreen.stones += 6;
            if (GameScreen.stones > 30) GameScreen.stones = 30;
            GameScreen.statusMessage = "小石头，可以当弹丸。";
            showMessage();
          } else if (kind == KIND_KEY) {
            GameScreen.statusMessage = "取得" + GameScreen.getString(life) + "钥匙";
            GameScreen.messageTimer = 1;
            GameScreen.pushState(12);
            GameScreen.unlockFlags[life + GameScreen.UNLOCK_BASE] = 1;
            markKeyDoor(this);
          } else if (kind == KIND_DUSTER) {
            GameScreen.statusMessage = "鸡毛掸，留着有用。";
            GameScreen.messageTimer = 1;
            GameScreen.pushState(12);
            GameScreen.unlockFlags[4]++;
          } else if (kind == KIND_CAKE_BOMB) {
            GameScreen.statusMessage = "找到了蛋糕炸弹。";
            GameScreen.messageTimer = 1;
            GameScreen.pushState(12);
            GameScreen.unlockFlags[life + GameScreen.UNLOCK_BASE] = 1;
            GameScreen.unlockFlags[5]++;
            reportCells(x, y);
          } else if (kind == KIND_BELL) {
            GameScreen.statusMessage = "找到了摇铃。";
            GameScreen.messageTimer = 1;
            GameScreen.pushState(12);
            GameScreen.unlockFlags[6] = 1;
          } else {
            if (kind == KIND_WINE) {
              GameScreen.statusMessage = "果汁酒，可以弄醉坏蛋。";
            } else if (kind == KIND_LOLLIPOP) {
              GameScreen.statusMessage = "可爱棒棒糖，坏蛋们一定喜欢。";
            } else if (kind == KIND_CLOAK) {
              GameScreen.statusMessage = "隐形衣，穿上它老鼠精就看不到我了。";
            }
            showMessage();
            if (GameScreen.unlockFlags[life] < 9) {
              GameScreen.unlockFlags[life]++;
            }
          }
          removeSelf();
          GameScreen.playMusic(8, 1);
        }
        break;
      case KIND_THROWN_LOLLIPOP:
      case KIND_THROWN_WINE:
        life--;
        if (life == 0) {
          carried = null;
          return;
        }
        // Bait sinks 8 pixels per tick while there is room below.
        if (canDrop()) {
          y += 8;
        }
        break;
      case KIND_BOMB_POINT:
        // Once planted, the bomb point blinks, switching bank every 2 ticks as frameCounter & 3
        // passes 2.
        if (GameScreen.unlockFlags[life + GameScreen.UNLOCK_BASE] != 0) {
          if ((GameScreen.frameCounter & 3) < 2) {
            paletteBank = 192;
          } else {
            paletteBank = 22;
          }
        } else if (overlaps(player[0])) {
          // With at least one cake bomb held, the point asks first and plants on a yes.
          if (GameScreen.unlockFlags[5] > 0) {
            if (state == 0) {
              state = 1;
              GameScreen.statusMessage = "要放下炸弹吗?";
              GameScreen.messageTimer = 1;
              GameScreen.pushState(GameScreen.STATE_CONFIRM);
            } else {
              if (GameScreen.confirmAnswer == 1) {
                GameScreen.unlockFlags[life + GameScreen.UNLOCK_BASE] = 1;
                GameScreen.unlockFlags[5]--;
                GameScreen.statusMessage = "炸弹已放好。";
                GameScreen.messageTimer = 1;
                GameScreen.pushState(12);
                reportCells(x, y);
              }
              GameScreen.confirmAnswer = -1;
            }
          } else {
            GameScreen.statusMessage = "炸弹放置点";
            showMessage();
          }
        } else {
          state = 0;
        }
    }
    // Motion is applied after the logic, so a setMotion made in this tick takes effect at once.
    if (this.motionTicks > 0) {
      this.motionTicks--;
      x = (short) (x + motionDx);
      y = (short) (y + motionDy);
    }
  }

  /**
   * ticks counts how many updates apply dx and dy; the total shift is ticks times dx and ticks
   * times dy.
   */
  final void setMotion(int ticks, int dx, int dy) {
    this.motionTicks = ticks;
    this.motionDx = dx;
    this.motionDy = dy;
  }

  /**
   * Moves to the next entry, wrapping to 0, and reloads size and bounds; a null frames leaves the
   * actor unchanged.
   */
  public final void nextFrame() {
    if (frames != null) {
      frameStep++;
      if (frameStep >= frames.length) {
        frameStep = 0;
      }
      frameIndex = (byte) (frameBase + frames[frameStep]);
      width = frameTable[frameIndex * 6 + 2];
      height = frameTable[frameIndex * 6 + 3];
      updateBounds();
      if (frames == ANIM_PIPE_DOWN || frames == ANIM_PIPE_UP) {
        pauseTicks = 2;
      }
    }
  }

  public final void draw(Graphics graphics) {
    byte frameW = frameTable[frameIndex * 6];
    byte frameH = frameTable[frameIndex * 6 + 1];
    byte offX = frameTable[frameIndex * 6 + 4];
    byte offY = frameTable[frameIndex * 6 + 5];
    int sx = x - GameScreen.viewX;
    int sy = y - GameScreen.viewY + 41;
    // Cull against the 176-pixel view. onScreen is refreshed only here, and isLeaderBehind and
    // canSeeTarget read it, so enemy sensing depends on the previous draw.
    if (sx + frameW < 0 || sx >= 176 || sy < 16 || sy - height >= 184) {
      onScreen = false;
      return;
    }
    onScreen = true;
    // Start of this frame's packed pixels in the array chosen by facing below.
    int off = frameOffsets[frameIndex];
    byte[] pix;
    Image[] imgs;
    int[] cacheFrame;
    int[] cacheBank;
    int[] cacheHits;
    // Each facing has its own pixel set and its own cache arrays, so the same frame is built
    // separately for each facing.
    if (facing == 0) {
      pix = leftPixels;
      imgs = leftImages;
      cacheFrame = GameScreen.leftCacheFrames;
      cacheBank = GameScreen.leftCacheBanks;
      cacheHits = GameScreen.leftCacheHits;
    } else {
      pix = rightPixels;
      imgs = rightImages;
      cacheFrame = GameScreen.rightCacheFrames;
      cacheBank = GameScreen.rightCacheBanks;
      cacheHits = GameScreen.rightCacheHits;
    }
    // Sixteen cached images per facing, with the slot taken from bits 1 to 4 of frameIndex. Frame
    // 13 gives 12 >>> 1 = 6, and frames 12 and 13 share slot 6. The key is frameIndex plus
    // paletteBank, so changing either rebuilds the image.
    int slot = (frameIndex & 0x1e) >>> 1;
    int useIdx;
    if (frameIndex == cacheFrame[slot] && paletteBank == cacheBank[slot]) {
      cacheHits[slot]++;
      useIdx = slot;
    } else if (frameIndex == cacheFrame[slot] && paletteBank == cacheBank[slot]) {
      cacheHits[slot]++;
      useIdx = slot;
    } else {
      if (cacheHits[slot] < cacheHits[slot]) {
        useIdx = slot;
      } else {
        useIdx = slot;
      }
      cacheHits[useIdx] = 0;
      cacheFrame[useIdx] = frameIndex;
      cacheBank[useIdx] = paletteBank;
      int[] pixels = new int[frameW * frameH];
      int out = 0;
      // Two 4-bit palette indices are packed per byte, low nibble first. Index 0 is transparent
      // and 1 to 15 read palette[paletteBank + index], so paletteBank selects 16 entries: bank 80
      // uses entries 81 to 95. An odd pixel count leaves the last pixel transparent.
      int half = frameW * frameH >> 1;
      for (int j = 0; j < half; j++) {
        int lo = pix[off + j] & 0xf;
        if (lo > 0) {
          pixels[out] = palette[paletteBank + lo];
        } else {
          pixels[out] = 0;
        }
        int hi = pix[off + j] >> 4 & 0xf;
        out++;
        if (hi == 0) {
          pixels[out] = 0;
        } else {
          pixels[out] = palette[paletteBank + hi];
        }
        out++;
      }
      // The rebuilt image replaces whatever frame used this slot before.
      imgs[useIdx] = null;
      imgs[useIdx] = Image.createRGBImage(pixels, frameW, frameH, true);
    }
    // The offsets from frameTable place the image relative to the actor's feet position.
    graphics.drawImage(imgs[useIdx], sx + offX, sy + offY, 0);
    // Status icon above the head: 12 by 12 pixels from 72 packed bytes of leftPixels after
    // GameScreen.iconOffset. subState picks the block: 1 adds 144, 2 and 3 add 72, 5 adds 288, 6
    // adds 216, and 4 adds nothing. subState 3 uses palette bank 160 instead of 16. The icon
    // shifts sideways by frameCounter & 3.
    if (subState > 0) {
      // New pixel array per draw, so entries whose index is 0 stay transparent.
      int[] pixels = new int[144];
      int out = GameScreen.iconOffset;
      int bias = 16;
      switch (subState) {
        case 1:
          out += 144;
          break;
        case 2:
          out += 72;
          break;
        case 3:
          bias = 160;
          out += 72;
          break;
        case 5:
          out += 288;
          break;
        case 6:
          out += 216;
      }
      for (int j = 0; j < 72; j++) {
        int lo = leftPixels[out + j] & 0xf;
        if (lo > 0) {
          pixels[j << 1] = palette[bias + lo];
        }
        int hi = leftPixels[out + j] >> 4 & 0xf;
        if (hi > 0) {
          pixels[(j << 1) + 1] = palette[bias + hi];
        }
      }
      // Drawn as an image so that an icon at the screen edge is clipped; MicroEmulator's drawRGB
      // throws there instead of clipping.
      graphics.drawImage(Image.createRGBImage(pixels, 12, 12, true),
          (GameScreen.frameCounter & 3) + sx + offX + 4,
          sy + offY - 8,
          0);
    }
  }

  /**
   * Swaps this actor with the last live sprite and shrinks spriteCount, fixing both listIndex
   * values. With listIndex 2 and spriteCount 5, sprite 5 moves to 2, this actor goes to 5 with
   * listIndex 5, and the count drops to 4. The removed actor stays in the array past the count.
   */
  final void removeSelf() {
    byte idx = listIndex;
    Actor tmp = GameScreen.sprites[idx];
    GameScreen.sprites[idx] = null;
    GameScreen.sprites[idx] = GameScreen.sprites[GameScreen.spriteCount];
    GameScreen.sprites[GameScreen.spriteCount] = null;
    GameScreen.sprites[GameScreen.spriteCount] = tmp;
    tmp.listIndex = (byte) GameScreen.spriteCount;
    GameScreen.sprites[idx].listIndex = idx;
    GameScreen.spriteCount--;
  }

  /**
   * Converts a pixel position to room coordinates (192 by 144 pixels, offset by the area origin),
   * then marks each current task marker at that room as done. For example, px 400 and py 300 with
   * area origin 1, 0 give room 3, 2.
   */
  static final void reportCells(short px, short py) {
    for (int i = GameScreen.taskMarkerCount[GameScreen.currentTask] - 1; i >= 0; i--) {
      int idx = GameScreen.taskCoordIndex[GameScreen.currentTask] + i * 2;
      short cx = GameScreen.taskCoords[idx];
      short cy = GameScreen.taskCoords[idx + 1];
      System.out.println(cx + " " + cy + " "
          + (px / 192 + GameScreen.areaX[GameScreen.currentMap]) + " "
          + (py / 144 + GameScreen.areaY[GameScreen.currentMap]));
      if (cx == px / 192 + GameScreen.areaX[GameScreen.currentMap]
          && cy == py / 144 + GameScreen.areaY[GameScreen.currentMap]) {
        GameScreen.markerDone[i] = 1;
      }
    }
  }
}
