package act1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Alert;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/**
 * One test a job of the game, each played from a launch in MicroEmulator with the phone's keys.
 */
public class GameTest {

  static final int STAR = 42;
  static final int HASH = 35;
  static final int KEY_3 = 51;
  static final int KEY_9 = 57;

  Phone phone;

  @After
  public void stop() throws Exception {

    if (phone != null) {

      phone.stop();

    }

  }

  /** From the start, over the block and the ledge, out to the right into the east hall. */
  static void toEastHall(Phone phone) throws Exception {

    phone.holdUntil(Phone.RIGHT, () -> phone.sam("x") >= 184);
    phone.key(Phone.UP);
    phone.frames(2);
    phone.key(Phone.UP);
    phone.frames(3);
    phone.holdUntil(Phone.RIGHT, () -> phone.num("currentMap") == 1);

  }

  /** From the start, up the ladder into the upper room, where SAM lands in the pit. */
  static void toUpperRoom(Phone phone) throws Exception {

    phone.holdUntil(Phone.RIGHT, () -> phone.sam("x") >= 88);
    phone.holdUntil(Phone.UP, () -> phone.num("currentMap") == 2);
    phone.frames(6);

  }

  /** In the upper room: out of the pit, past the bell, and the elevator called down by its switch. */
  static void callElevator(Phone phone) throws Exception {

    phone.key(Phone.UP);
    phone.frames(4);
    phone.holdUntil(Phone.RIGHT, () -> phone.num("screenState") == 12);
    phone.resume();
    phone.holdUntil(Phone.RIGHT, () -> phone.num("screenState") == 23);
    phone.key(Phone.SOFT_RIGHT);
    phone.frames(8);
    phone.holdUntil(Phone.RIGHT, () -> phone.sam("x") >= 184);

  }

  /** How far SAM moves in one frame while the key is held. */
  static int stride(Phone phone, int code) throws Exception {

    phone.display.keyPressed(code);
    phone.frames(1);

    int x = phone.sam("x");

    phone.frames(1);
    x = phone.sam("x") - x;
    phone.display.keyReleased(code);
    phone.frames(1);

    return x;

  }

  @Test
  public void firstLaunchPlaysAndALaunchPastTheTrialShowsTheExpiryMessage() throws Exception {

    new File("target/phone-home/.microemulator/suite-act1/masLaunches.rs").delete();

    phone = new Phone("file");
    phone.frames(3);
    assertSame(phone.load("act1.GameScreen"), phone.display.getCurrent().getClass());
    phone.stop();

    phone = new Phone("file");
    Thread.sleep(1000);

    assertEquals(phone.load("com.brabetix.billing.midp.MasUrl").getField("DISPLAY_MESSAGE").get(null),
      ((Alert) phone.display.getCurrent()).getString());
    assertEquals(0, phone.num("frameCounter"));

  }

  @Test
  public void bootShowsThreeLogosThenTheTitleWithItsMusic() throws Exception {

    phone = new Phone("memory");

    for (int state = 1; state <= 4; state++) {

      phone.until("screenState", state);

    }

    phone.frames(2);
    assertNotNull(phone.get("player"));

  }

  @Test
  public void titleMenuSlidesAndOpensSoundHelpAboutButNotContinueWithoutASave() throws Exception {

    phone = Phone.title();
    phone.key(Phone.FIRE);
    assertEquals(5, phone.num("screenState"));

    phone.key(Phone.RIGHT);
    phone.key(Phone.SOFT_RIGHT);
    assertEquals(5, phone.num("screenState"));

    phone.key(Phone.RIGHT);
    phone.key(Phone.SOFT_RIGHT);
    assertEquals(15, phone.num("screenState"));
    phone.key(Phone.LEFT);
    assertFalse((Boolean) phone.get("soundOn"));
    phone.key(Phone.SOFT_RIGHT);
    assertEquals(5, phone.num("screenState"));

    phone.key(Phone.RIGHT);
    phone.key(Phone.SOFT_RIGHT);
    assertEquals(27, phone.num("screenState"));
    phone.key(Phone.DOWN);
    assertEquals(20, phone.num("scrollX"));
    phone.key(Phone.SOFT_LEFT);

    // help and about put the cursor back on the first entry
    for (int i = 0; i < 4; i++) {

      phone.key(Phone.RIGHT);

    }

    phone.key(Phone.SOFT_RIGHT);
    assertEquals(28, phone.num("screenState"));
    phone.key(Phone.SOFT_LEFT);
    assertEquals(5, phone.num("screenState"));

    phone.key(Phone.LEFT);
    phone.display.keyPressed(Phone.SOFT_RIGHT);
    Thread.sleep(500);
    assertFalse((Boolean) phone.get("running"));
    Field instance = phone.load("act1.MIDletApp").getDeclaredField("instance");

    instance.setAccessible(true);
    assertNull(instance.get(null));

  }

  @Test
  public void samWalksRunsTurnsPushesClimbsFallsAndUsesLadderAndPipe() throws Exception {

    phone = Phone.play();

    assertEquals(8, stride(phone, Phone.RIGHT));
    phone.frames(5);
    // a second press within four frames runs
    phone.key(Phone.RIGHT);
    assertEquals(16, stride(phone, Phone.RIGHT));
    phone.frames(5);

    int x = phone.sam("x");

    phone.key(Phone.LEFT);
    assertEquals(1, phone.sam("facing"));
    assertEquals(x, phone.sam("x"));

    phone.holdUntil(Phone.RIGHT, () -> phone.sam("x") >= 184);
    assertEquals(208, phone.sprite(1, "x"));
    phone.key(Phone.UP);
    phone.frames(2);
    assertEquals(95, phone.sam("y"));
    phone.key(Phone.UP);
    phone.frames(3);
    phone.holdUntil(Phone.RIGHT, () -> phone.num("currentMap") == 1);

    phone.holdUntil(Phone.RIGHT, () -> phone.sam("y") >= 215);
    phone.frames(3);
    assertEquals(4, phone.sam("life"));

    phone.holdUntil(Phone.RIGHT, () -> phone.sam("x") >= 280);
    phone.holdUntil(Phone.UP, () -> phone.sam("y") == 95);
    assertEquals(288, phone.sam("x"));

    phone.key(Phone.DOWN);
    phone.frames(4);
    assertTrue(phone.sam("y") > 95);

  }

}
