/*
 * Drives the suite in a headless emulator through Phone. Each test presses keys and waits on the
 * game's frame counter, then checks static GameScreen fields read by reflection. Route helpers
 * such as toEastHall and toUpperRoom chain together, so later tests start from positions earlier
 * ones reach. Each test makes a fresh Phone, and the @After method ends its game thread so that
 * two launches never run at once. The asserted coordinates and screenState codes are the game's
 * own values.
 */
package act1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Alert;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * One test a job of the game, each played from a launch in MicroEmulator with the phone's keys.
 */
public class GameTest {

  /**
   * MIDP reports the number keys, * and # by their character codes, so KEY_9 is 57, the code of
   * '9'.
   */
  static final int STAR = 42;
  static final int HASH = 35;
  static final int KEY_3 = 51;
  static final int KEY_9 = 57;

  /**
   * Kept in a field so that stop() can end the game even when a test fails.
   */
  Phone phone;

  @After
  public void stop() throws Exception {

    // Null when a test threw before it made a Phone.
    if (phone != null) {

      phone.stop();

    }

  }

  /** From the start, over the block and the ledge, out to the right into the east hall. */
  static void toEastHall(Phone phone) throws Exception {

    // At x 184 SAM is at the block. The first UP climbs onto it (y 95, as asserted in the walking
    // test), and the second climbs the ledge.
    phone.holdUntil(Phone.RIGHT, () -> phone.sam("x") >= 184);
    phone.frames(2);
    phone.key(Phone.UP);
    phone.frames(2);
    phone.key(Phone.UP);
    phone.frames(3);
    // currentMap becomes 1 when SAM crosses the right exit.
    phone.holdUntil(Phone.RIGHT, () -> phone.num("currentMap") == 1);

  }

  /** Into the east hall and down its hole into the lower hall. */
  static void toLowerHall(Phone phone) throws Exception {

    toEastHall(phone);
    // Walking on drops SAM through the hole; y 215 is the lower hall's floor, and the three frames
    // let the landing finish.
    phone.holdUntil(Phone.RIGHT, () -> phone.sam("y") >= 215);
    phone.frames(3);

  }

  /** In the lower hall, over the pillar into the rat's end. */
  static void overThePillar(Phone phone) throws Exception {

    // The first frame of a press the other way only turns SAM, so this LEFT makes the following UP
    // jump to the left.
    phone.key(Phone.LEFT);
    phone.key(Phone.UP);
    phone.frames(3);
    // Back on the floor at y 215, SAM is past the pillar.
    phone.holdUntil(Phone.LEFT, () -> phone.sam("y") == 215);

  }

  /** From the start, up the ladder into the upper room, where SAM lands in the pit. */
  static void toUpperRoom(Phone phone) throws Exception {

    // x 88 is below the ladder; holding UP climbs until the area changes to 2, and the six frames
    // let SAM drop into the pit.
    phone.holdUntil(Phone.RIGHT, () -> phone.sam("x") >= 88);
    phone.holdUntil(Phone.UP, () -> phone.num("currentMap") == 2);
    phone.frames(6);

  }

  /** In the upper room: out of the pit, past the bell, and the elevator called down by its switch. */
  static void callElevator(Phone phone) throws Exception {

    phone.key(Phone.UP);
    phone.frames(4);
    // The walk right stops on a screen in state 12, which resume() closes; the next stop is state
    // 23, where the right soft key works the switch.
    phone.holdUntil(Phone.RIGHT, () -> phone.num("screenState") == 12);
    phone.resume();
    phone.holdUntil(Phone.RIGHT, () -> phone.num("screenState") == 23);
    phone.key(Phone.SOFT_RIGHT);
    phone.frames(8);
    // Waits until SAM stands at x 184 beside the called elevator.
    phone.holdUntil(Phone.RIGHT, () -> phone.sam("x") >= 184);

  }

  /** How far SAM moves in one frame while the key is held. */
  static int stride(Phone phone, int code) throws Exception {

    // The press is sent directly, without hold(), so that x can be sampled between frames while
    // the key is still down.
    phone.display.keyPressed(code);
    phone.frames(1);

    // x is sampled after the first frame, so a first frame that only turns or starts the move is
    // not measured.
    int x = phone.sam("x");

    phone.frames(1);
    x = phone.sam("x") - x;
    phone.display.keyReleased(code);
    phone.frames(1);

    return x;

  }

  @Test
  public void firstLaunchPlaysAndALaunchPastTheTrialShowsTheExpiryMessage() throws Exception {

    // This is where the file-backed store keeps the launch count, so deleting it makes the next
    // launch the first.
    new File("target/phone-home/.microemulator/suite-act1/masLaunches.rs").delete();

    // The "file" store keeps the count from this launch into the next one; "memory" would not.
    phone = new Phone("file");
    phone.frames(3);
    assertSame(phone.load("act1.GameScreen"), phone.display.getCurrent().getClass());
    // The first launch must end before the second starts, or its game thread would keep running.
    phone.stop();

    phone = new Phone("file");
    // A launch past the trial never starts frames (frameCounter stays 0), so frames() cannot be
    // used to wait; a wall-clock sleep is used instead.
    Thread.sleep(1000);

    // The message is read from the class the suite's loader loaded, so it is the same value the
    // running game shows.
    assertEquals(phone.load("com.brabetix.billing.midp.MasUrl").getField("DISPLAY_MESSAGE").get(null),
      ((Alert) phone.display.getCurrent()).getString());
    assertEquals(0, phone.num("frameCounter"));

  }

  @Test
  public void bootShowsThreeLogosThenTheTitleWithItsMusic() throws Exception {

    // title() has already waited through screenStates 1 to 4; a non-null player means the title
    // music was started.
    phone = Phone.title();
    assertNotNull(phone.get("player"));

  }

  @Test
  public void titleMenuSlidesAndOpensSoundHelpAboutButNotContinueWithoutASave() throws Exception {

    phone = Phone.title();
    // FIRE on the title opens the menu, state 5.
    phone.key(Phone.FIRE);
    assertEquals(5, phone.num("screenState"));

    // The second entry is Continue; with no save, the right soft key leaves the menu in state 5.
    phone.key(Phone.RIGHT);
    phone.key(Phone.SOFT_RIGHT);
    assertEquals(5, phone.num("screenState"));

    phone.key(Phone.RIGHT);
    phone.key(Phone.SOFT_RIGHT);
    // The third entry opens sound, state 15; LEFT turns sound off and the right soft key closes
    // it.
    assertEquals(15, phone.num("screenState"));
    phone.key(Phone.LEFT);
    assertFalse((Boolean) phone.get("soundOn"));
    phone.key(Phone.SOFT_RIGHT);
    assertEquals(5, phone.num("screenState"));

    phone.key(Phone.RIGHT);
    phone.key(Phone.SOFT_RIGHT);
    // The fourth entry opens help, state 27, where DOWN scrolls the text by 20.
    assertEquals(27, phone.num("screenState"));
    phone.key(Phone.DOWN);
    assertEquals(20, phone.num("scrollX"));
    phone.key(Phone.SOFT_LEFT);

    // help and about put the cursor back on the first entry
    for (int i = 0; i < 4; i++) {

      phone.key(Phone.RIGHT);

    }

    // After four steps right from the first entry, the cursor is on about, state 28.
    phone.key(Phone.SOFT_RIGHT);
    assertEquals(28, phone.num("screenState"));
    phone.key(Phone.SOFT_LEFT);
    assertEquals(5, phone.num("screenState"));

    // LEFT from the first entry wraps to the last one, exit. The key is only pressed and never
    // released, because the game thread stops and frames() would time out; the sleep gives the
    // exit time to happen.
    phone.key(Phone.LEFT);
    phone.display.keyPressed(Phone.SOFT_RIGHT);
    Thread.sleep(500);
    assertFalse((Boolean) phone.get("running"));
    Field instance = phone.load("act1.MIDletApp").getDeclaredField("instance");

    instance.setAccessible(true);
    // After exit, the MIDlet's static instance is cleared.
    assertNull(instance.get(null));

  }

  @Test
  public void samWalksRunsTurnsPushesClimbsFallsAndUsesLadderAndPipe() throws Exception {

    phone = Phone.play();

    // A single held press walks 8 per frame.
    assertEquals(8, stride(phone, Phone.RIGHT));
    phone.frames(5);
    // a second press within four frames runs
    phone.key(Phone.RIGHT);
    // The run doubles the stride to 16.
    assertEquals(16, stride(phone, Phone.RIGHT));
    phone.frames(5);

    int x = phone.sam("x");

    // the first frame of a press the other way only turns
    phone.display.keyPressed(Phone.LEFT);
    phone.frames(1);
    // facing 1 is left, as this turn shows; facing 0 is right.
    assertEquals(1, phone.sam("facing"));
    assertEquals(x, phone.sam("x"));
    phone.display.keyReleased(Phone.LEFT);
    phone.frames(1);

    phone.holdUntil(Phone.RIGHT, () -> phone.sam("x") >= 184);
    // Walking into the block has pushed sprite 1 to x 208.
    assertEquals(208, phone.sprite(1, "x"));
    phone.frames(2);
    phone.key(Phone.UP);
    phone.frames(2);
    assertEquals(95, phone.sam("y"));
    phone.key(Phone.UP);
    phone.frames(3);
    phone.holdUntil(Phone.RIGHT, () -> phone.num("currentMap") == 1);

    phone.holdUntil(Phone.RIGHT, () -> phone.sam("y") >= 215);
    phone.frames(3);
    // The drop through the hole into the lower hall leaves life at 4.
    assertEquals(4, phone.sam("life"));

    phone.holdUntil(Phone.RIGHT, () -> phone.sam("x") >= 280);
    // At x 280, holding UP climbs until SAM stands at y 95, aligned at x 288.
    phone.holdUntil(Phone.UP, () -> phone.sam("y") == 95);
    assertEquals(288, phone.sam("x"));

    // DOWN from the top starts SAM back down, so y grows past 95.
    phone.key(Phone.DOWN);
    phone.frames(4);
    assertTrue(phone.sam("y") > 95);

  }

  @Test
  public void exitsLeadUpDownRightAndLeftIntoTheRoomsBeyond() throws Exception {

    phone = Phone.play();
    toUpperRoom(phone);
    // Coming up the ladder, SAM arrives in the upper room at x 96.
    assertEquals(96, phone.sam("x"));

    phone.holdUntil(Phone.DOWN, () -> phone.num("currentMap") == 0);
    // Going down the exit lands SAM at y 47 in area 0, and holding on brings him to the floor at y
    // 119.
    assertEquals(47, phone.sam("y"));
    phone.holdUntil(Phone.DOWN, () -> phone.sam("y") == 119);

    // SAM arrives one tile in, and walks on a step before the key is let go
    toEastHall(phone);
    assertTrue(phone.sam("x") >= 24 && phone.sam("x") <= 40);
    phone.holdUntil(Phone.LEFT, () -> phone.num("currentMap") == 0);
    // Back through the left exit, SAM arrives one tile inside the start area's east edge, at floor
    // height 95.
    assertTrue(phone.sam("x") >= 320 && phone.sam("x") <= 336);
    assertEquals(95, phone.sam("y"));

  }

  @Test
  public void aRatSpotsSamRaisesTheAlarmAndShootsAndTheSlingshotKillsIt() throws Exception {

    phone = Phone.play();
    toLowerHall(phone);

    // The sprite count before the rat sees SAM, compared below after the alarm.
    int count = phone.num("spriteCount");

    overThePillar(phone);

    // Waits up to 80 frames for the first hit to take SAM's life below 4.
    for (int i = 0; i < 80 && phone.sam("life") == 4; i++) {

      phone.frames(1);

    }

    assertTrue(phone.num("alarmTimer") > 0);
    // The alarm leaves two more sprites than there were before the pillar.
    assertEquals(count + 2, phone.num("spriteCount"));
    assertTrue(phone.sam("life") < 4);

    // If SAM does not face sprite 1 (facing 0 means facing right, toward larger x), one press the
    // other way turns him without moving.
    if (phone.sprite(1, "x") > phone.sam("x") != (phone.sam("facing") == 0)) {

      phone.key(phone.sam("facing") == 0 ? Phone.LEFT : Phone.RIGHT);

    }

    // Fires every two frames, at most 20 times, until the rat or SAM has no life left.
    for (int i = 0; i < 20 && phone.sprite(1, "life") > 0 && phone.sam("life") > 0; i++) {

      phone.key(Phone.FIRE);
      phone.frames(2);

    }

    assertEquals(0, phone.sprite(1, "life"));
    // Stones start at a count of at least 30, and firing uses them up.
    assertTrue(phone.num("stones") < 30);

  }

  @Test
  public void itemsArePickedUpChosenOnTheBarAndUsedAndStayTakenOnReturn() throws Exception {

    phone = Phone.play();
    toUpperRoom(phone);

    callElevator(phone);
    // Calling the elevator sets flag 1 to 2 and flag 6 to 1.
    assertEquals(2, phone.flag(1));
    assertEquals(1, phone.flag(6));

    // crawl under the platform to the feather duster
    phone.key(Phone.DOWN);
    // Crouching lowers SAM's height to 24 from the standing 40, low enough for the tunnel.
    assertEquals(24, phone.sam("height"));
    phone.holdUntil(Phone.RIGHT, () -> phone.num("screenState") == 12);
    // Flag 4 marks the duster as picked up.
    assertEquals(1, phone.flag(4));
    phone.resume();

    phone.holdUntil(Phone.LEFT, () -> phone.sam("x") <= 208);
    // UP first stands SAM up (height 40), and then climbs onto the elevator at y 71; pressUntil
    // retries presses that are not taken.
    phone.pressUntil(Phone.UP, () -> phone.sam("height") == 40);
    phone.pressUntil(Phone.UP, () -> phone.sam("y") == 71);
    // Walking right picks up the item in flag 3; flag 2 then reads 2.
    phone.holdUntil(Phone.RIGHT, () -> phone.flag(3) == 1);
    assertEquals(2, phone.flag(2));

    // 9 opens the item bar, then steps through the items held: lollipop, wine, cloak
    for (int i = 0; i < 4; i++) {

      phone.key(KEY_9);
      phone.frames(4);

    }

    // Four presses of 9 leave item 3 selected, and the right soft key uses it.
    assertEquals(3, phone.num("selectedItem"));
    phone.key(Phone.SOFT_RIGHT);
    // Using the item clears its flag, starts a shield timer above 70 frames and switches SAM to
    // palette bank 112.
    assertEquals(0, phone.flag(3));
    assertTrue(phone.num("shieldTimer") > 70);
    assertEquals(112, phone.sam("paletteBank"));

    // back down and up again: the bell and the duster are not there again, the other items are
    phone.holdUntil(Phone.LEFT, () -> phone.num("screenState") == 23);
    phone.key(Phone.SOFT_LEFT);
    phone.holdUntil(Phone.LEFT, () -> phone.sam("y") == 143);
    phone.holdUntil(Phone.DOWN, () -> phone.num("currentMap") == 0);
    phone.holdUntil(Phone.DOWN, () -> phone.sam("y") >= 87);
    phone.holdUntil(Phone.UP, () -> phone.num("currentMap") == 2);
    // The room holds seven sprites on return. Sprites sit in slots 1 to spriteCount, so the loop
    // includes the last slot.
    assertEquals(7, phone.num("spriteCount"));

    for (int i = 1; i <= phone.num("spriteCount"); i++) {

      // Kinds 17 and 10 are the two taken things, and they must not be placed again.
      assertTrue(phone.sprite(i, "kind") != 17 && phone.sprite(i, "kind") != 10);

    }

  }

  @Test
  public void aKeyDoorStaysShutWithoutItsKey() throws Exception {

    phone = Phone.play();
    toEastHall(phone);
    phone.holdUntil(Phone.RIGHT, () -> phone.sam("x") >= 312);
    phone.frames(3);
    // The locked door holds SAM at x 312, and the game sits in state 25, one of the two states
    // resume() treats as play.
    assertEquals(312, phone.sam("x"));
    assertEquals(25, phone.num("screenState"));

  }

  @Test
  public void theTelescopePansTheViewAndStarReturns() throws Exception {

    phone = Phone.play();
    phone.key(STAR);
    // STAR opens the telescope, state 35, whose screen is the current displayable holding panX.
    assertEquals(35, phone.num("screenState"));
    phone.hold(Phone.RIGHT, 4);
    assertTrue((Integer) phone.field(phone.display.getCurrent(), "panX") > 0);
    // Panning moves only the view; SAM stays at his start x of 24.
    assertEquals(24, phone.sam("x"));
    phone.key(STAR);
    assertEquals(7, phone.num("screenState"));

  }

  @Test
  public void theMapShowsTheVisitedRoomScrollsZoomsAndGoesBack() throws Exception {

    phone = Phone.play();
    phone.key(HASH);
    assertEquals(9, phone.num("screenState"));
    // the start area's first cell, at grid (0, 1), is visited
    assertEquals(2, ((byte[]) phone.get("visitedMap"))[phone.num("gridW")] & 2);

    // Three presses of the right soft key zoom to 16-pixel tiles, with scrollX at -1 until RIGHT
    // scrolls it to 0.
    for (int i = 0; i < 3; i++) {

      phone.key(Phone.SOFT_RIGHT);

    }

    assertEquals(16, phone.num("tileSize"));
    assertEquals(-1, phone.num("scrollX"));
    phone.key(Phone.RIGHT);
    assertEquals(0, phone.num("scrollX"));
    phone.key(Phone.SOFT_LEFT);
    assertEquals(7, phone.num("screenState"));

  }

  @Test
  public void theGameMenuOpensBagTaskSoundHelpAndExitsToTheTitle() throws Exception {

    phone = Phone.play();
    phone.key(Phone.SOFT_LEFT);
    // The left soft key opens the game menu, state 8.
    assertEquals(8, phone.num("screenState"));

    // The states the menu entries open, in order from the top.
    int[] states = {9, 10, 11, 15, 27};

    for (int entry = 0; entry < states.length; entry++) {

      phone.key(Phone.SOFT_RIGHT);
      assertEquals(states[entry], phone.num("screenState"));
      // Sound (15) closes with the right soft key; the other screens close with the left one.
      phone.key(states[entry] == 15 ? Phone.SOFT_RIGHT : Phone.SOFT_LEFT);
      assertEquals(8, phone.num("screenState"));
      phone.key(Phone.DOWN);

    }

    // After five moves down, the cursor is on the sixth entry, which exits to the title, state 4.
    phone.key(Phone.SOFT_RIGHT);
    assertEquals(4, phone.num("screenState"));

  }

  @Test
  public void savingAtTheSavePointIsRestoredByContinue() throws Exception {

    phone = Phone.play();
    toUpperRoom(phone);
    callElevator(phone);
    // Climbs onto the elevator at y 71 and walks to the save point's prompt, state 23; saving
    // shows a message in state 12.
    phone.pressUntil(Phone.UP, () -> phone.sam("y") == 71);
    phone.holdUntil(Phone.RIGHT, () -> phone.num("screenState") == 23);
    phone.key(Phone.SOFT_RIGHT);
    phone.frames(2);
    assertEquals(12, phone.num("screenState"));
    phone.resume();

    // The x where the save was made, compared after Continue.
    int x = phone.sam("x");

    // Game menu, UP wraps to the last entry, exit to the title.
    phone.key(Phone.SOFT_LEFT);
    phone.key(Phone.UP);
    phone.key(Phone.SOFT_RIGHT);
    assertEquals(4, phone.num("screenState"));

    phone.key(Phone.FIRE);

    // Continue is the entry at cursor 1.
    while (phone.num("menuCursor") != 1) {

      phone.key(Phone.RIGHT);

    }

    phone.key(Phone.SOFT_RIGHT);
    phone.until("screenState", 7);
    assertEquals(2, phone.num("currentMap"));
    assertEquals(x, phone.sam("x"));
    assertEquals(71, phone.sam("y"));
    assertEquals(1, phone.flag(6));
    assertEquals(2, phone.flag(1));

    // off the save point and back on: a store left without its records makes that save fail, and
    // the message says so
    RecordStore.deleteRecordStore("act2s");
    RecordStore.openRecordStore("act2s", true).closeRecordStore();
    // Steps off the save point so that walking back on raises its prompt again.
    phone.hold(Phone.LEFT, 5);
    phone.holdUntil(Phone.RIGHT, () -> phone.num("screenState") == 23);
    phone.key(Phone.SOFT_RIGHT);
    phone.frames(2);
    // The status message must be the failure text.
    assertEquals("\u4fdd\u5b58\u5931\u8d25", phone.get("statusMessage"));

  }

  @Test
  public void atNoLifeTheRedFadeEndsOnTheFailureScreenAndRightSoftReturnsToTheTitle() throws Exception {

    phone = Phone.play();
    toLowerHall(phone);
    overThePillar(phone);

    // The rat keeps shooting while SAM stands still, until the failure screen, state 21, or 300
    // frames have passed.
    for (int i = 0; i < 300 && phone.num("screenState") != 21; i++) {

      phone.frames(1);

    }

    // Sixteen frames let the red fade end before the right soft key is taken.
    phone.frames(16);
    phone.key(Phone.SOFT_RIGHT);
    assertEquals(4, phone.num("screenState"));

  }

  @Test
  public void pauseReleasesEveryKeyAndResumingStartsNoSecondThread() throws Exception {

    phone = Phone.play();
    // RIGHT is left down when the app is paused.
    phone.display.keyPressed(Phone.RIGHT);
    phone.frames(1);

    MIDletAccess access = MIDletBridge.getMIDletAccess(phone.midlet);

    access.pauseApp();

    // Pausing must clear every entry of keyDown, or SAM would keep moving after resume.
    for (boolean down : (boolean[]) phone.get("keyDown")) {

      assertFalse(down);

    }

    access.startApp();

    // Twenty frames taking at least 1.9 s means frames come at most about every 95 ms; a second
    // game thread would make them come faster.
    long start = System.currentTimeMillis();

    phone.frames(20);
    assertTrue(System.currentTimeMillis() - start >= 1900);

  }

  @Test
  public void keyCodesOfThePhoneMapToTheGameActions() throws Exception {

    phone = Phone.title();

    Object canvas = phone.display.getCurrent();
    Method keyToAction = canvas.getClass().getDeclaredMethod("keyToAction", int.class);
    // Pairs of key code and action; 48 and 53 (the '0' and '5' keys) have no action, -1.
    int[][] pairs = {{-1, 0}, {50, 0}, {-6, 1}, {56, 1}, {-2, 2}, {52, 2}, {-5, 3}, {54, 3}, {51, 4},
      {-20, 5}, {49, 5}, {-22, 6}, {-21, 7}, {55, 8}, {57, 9}, {42, 10}, {35, 11}, {48, -1}, {53, -1}};

    keyToAction.setAccessible(true);

    for (int[] pair : pairs) {

      // invoke returns a boxed Integer, which equals the boxed expected int.
      assertEquals(pair[1], keyToAction.invoke(canvas, pair[0]));

    }

  }

  /** The sprite slot that holds a kind, or -1. */
  static int find(Phone phone, int kind) throws Exception {

    // Searches from the highest slot down to slot 1, so the most recently placed sprite of that
    // kind is returned.
    for (int i = phone.num("spriteCount"); i > 0; i--) {

      if (phone.sprite(i, "kind") == kind) {

        return i;

      }

    }

    return -1;

  }

  @Test
  public void everyTaskAndObstacleIsMetOnTheWayToTheEndingAndBackToTheTitle() throws Exception {

    phone = Phone.play();

    // task 0: the feather duster, in the tunnel under the upper room's platform
    toUpperRoom(phone);
    callElevator(phone);
    phone.key(Phone.DOWN);
    phone.holdUntil(Phone.RIGHT, () -> phone.num("screenState") == 12);
    phone.resume();
    // Picking up the duster completes task 0, and currentTask becomes 1.
    assertEquals(1, phone.num("currentTask"));

    // up on the elevator for the wine, the cloak and the bronze key, and back down the pit
    phone.holdUntil(Phone.LEFT, () -> phone.sam("x") <= 208);
    phone.pressUntil(Phone.UP, () -> phone.sam("height") == 40);
    phone.pressUntil(Phone.UP, () -> phone.sam("y") == 71);
    phone.holdUntil(Phone.RIGHT, () -> phone.num("screenState") == 23);
    phone.key(Phone.SOFT_LEFT);
    // Walking right picks up the item in flag 7, and resume closes its message.
    phone.holdUntil(Phone.RIGHT, () -> phone.flag(7) == 1);
    phone.resume();
    phone.holdUntil(Phone.LEFT, () -> phone.num("screenState") == 23);
    phone.key(Phone.SOFT_LEFT);
    phone.holdUntil(Phone.LEFT, () -> phone.num("screenState") == 23);
    phone.key(Phone.SOFT_LEFT);
    phone.holdUntil(Phone.LEFT, () -> phone.sam("y") == 143);
    phone.holdUntil(Phone.DOWN, () -> phone.num("currentMap") == 0);
    phone.holdUntil(Phone.DOWN, () -> phone.sam("y") == 119);

    // task 1: through the key door and the web in the east hall
    toLowerHall(phone);
    // Past x 432, no sprite of kind 6 or 5 is left, and flag 4 is cleared.
    phone.holdUntil(Phone.RIGHT, () -> phone.sam("x") >= 432);
    assertEquals(-1, find(phone, 6));
    assertEquals(-1, find(phone, 5));
    assertEquals(0, phone.flag(4));
    phone.resume();
    // Getting through completes task 1.
    assertEquals(2, phone.num("currentTask"));

    // task 2: the task door now opens on the cake bomb, which goes to the bomb point upstairs
    phone.holdUntil(Phone.RIGHT, () -> phone.num("screenState") == 12);
    // Flag 5 marks the cake bomb as carried.
    assertEquals(1, phone.flag(5));
    phone.resume();
    phone.holdUntil(Phone.LEFT, () -> phone.sam("x") <= 296);
    phone.holdUntil(Phone.UP, () -> phone.sam("y") == 95);
    phone.holdUntil(Phone.RIGHT, () -> phone.num("screenState") == 23);
    phone.key(Phone.SOFT_RIGHT);
    phone.frames(2);
    // Placing it sets flag 9 and clears flag 5, which completes task 2.
    assertEquals(1, phone.flag(9));
    assertEquals(0, phone.flag(5));
    phone.resume();
    assertEquals(3, phone.num("currentTask"));

    // task 3: the sleeping robot falls to one blow; the boss is dazed with juice wine first
    phone.holdUntil(Phone.RIGHT, () -> phone.sam("x") >= 376);
    phone.key(Phone.FIRE);
    // One FIRE at x 376 takes the sleeping robot's life to 0.
    assertEquals(0, phone.sprite(find(phone, 4), "life"));
    phone.holdUntil(Phone.RIGHT, () -> phone.sam("x") >= 440);
    // DOWN crouches for the low passage up to x 472.
    phone.key(Phone.DOWN);
    phone.holdUntil(Phone.RIGHT, () -> phone.sam("x") >= 472);

    // Presses 9 until item 2 is selected; the right soft key uses it.
    while (phone.num("selectedItem") != 2) {

      phone.key(KEY_9);
      phone.frames(4);

    }

    phone.key(Phone.SOFT_RIGHT);
    phone.frames(3);
    // The boss, kind 26, is dazed in subState 4.
    assertEquals(4, phone.sprite(find(phone, 26), "subState"));
    // Stands SAM up, walks to the boss and strikes.
    phone.pressUntil(Phone.UP, () -> phone.sam("height") == 40);
    phone.holdUntil(Phone.RIGHT, () -> phone.sam("x") >= 488);
    phone.key(Phone.FIRE);

    // the ending text, the statistics, the closing lines, and back to the title
    phone.until("screenState", 32);
    phone.key(Phone.SOFT_RIGHT);
    // The right soft key moves from the ending text, state 32, to the statistics, state 33, with a
    // completion percentage above 0.
    assertEquals(33, phone.num("screenState"));
    assertTrue(phone.num("completionPct") > 0);
    phone.key(Phone.SOFT_RIGHT);
    // Twenty-one frames let the closing lines run before the left soft key returns to the title.
    phone.frames(21);
    phone.key(Phone.SOFT_LEFT);
    assertEquals(4, phone.num("screenState"));

  }

}
