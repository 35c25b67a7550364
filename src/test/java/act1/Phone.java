/*
 * Launches the suite in a headless emulator and plays it by sending key events and counting
 * frames. Game state is read by reflection from GameScreen, loaded through the MIDlet's own class
 * loader, because the act1 classes on the test class path are not the ones running. Every wait is
 * measured in frames of frameCounter, with a wall-clock limit, so a stopped game thread fails the
 * test instead of hanging it. key, hold, holdUntil and pressUntil always release the key and then
 * wait one more frame, so the next step sees the release already taken.
 */
package act1;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the suite JAR in MicroEmulator's headless mode, through its MIDlet class loader, and plays
 * it with the key codes the Motorola phone sends. State is read from the game's own fields.
 */
final class Phone {

  /**
   * The negative codes the device sends for its arrows, select key and soft keys; keyToAction maps
   * them to game actions.
   */
  static final int UP = -1;
  static final int DOWN = -6;
  static final int LEFT = -2;
  static final int RIGHT = -5;
  static final int FIRE = -20;
  static final int SOFT_LEFT = -21;
  static final int SOFT_RIGHT = -22;

  final MIDlet midlet;
  final DisplayAccess display;

  Phone(String rms) throws Exception {

    // rms is "memory" for stores that start empty on each launch, or "file" for stores kept on
    // disk.
    Headless.main(new String[] {"--rms", rms, "--device",
      "org/microemu/device/default/motorola-v600.xml", "target/act1.jar"});
    // Headless.main returns once the MIDlet is started, so the current MIDlet is this launch's.
    midlet = MIDletBridge.getCurrentMIDlet();
    display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();

  }

  /** A first launch with empty record stores, played to the title screen. */
  static Phone title() throws Exception {

    Phone phone = new Phone("memory");

    // Waits for each boot state from 1 to 4 in turn, each within 60 frames.
    for (int state = 1; state <= 4; state++) {

      phone.until("screenState", state);

    }

    phone.frames(2);

    return phone;

  }

  /** A new game, past the story and the first task text, in play. */
  static Phone play() throws Exception {

    Phone phone = title();

    // FIRE opens the menu and the right soft key starts a new game. The story reaches state 30,
    // and two more right soft keys pass it and the first task text, into play, state 7.
    phone.key(FIRE);
    phone.key(SOFT_RIGHT);
    phone.until("screenState", 30);
    phone.key(SOFT_RIGHT);
    phone.key(SOFT_RIGHT);
    phone.until("screenState", 7);

    return phone;

  }

  /** A class of the suite, as the emulator's MIDlet class loader loaded it. */
  Class<?> load(String name) throws Exception {

    // Classes are loaded through the MIDlet's loader so that static fields belong to the running
    // game.
    return midlet.getClass().getClassLoader().loadClass(name);

  }

  Object field(Object owner, String name) throws Exception {

    // A null owner means a static field of GameScreen; setAccessible lets private fields be read.
    Field field = (owner != null ? owner.getClass() : load("act1.GameScreen")).getDeclaredField(name);

    field.setAccessible(true);

    return field.get(owner);

  }

  /** Ends the game thread, so that it does not run on beside the next launch. */
  void stop() throws Exception {

    // running is static, so clearing it stops the game loop without a reference to the screen.
    Field field = load("act1.GameScreen").getDeclaredField("running");

    field.setAccessible(true);
    field.set(null, false);
    // Gives the game thread time to see the flag and leave its loop.
    Thread.sleep(300);

  }

  /** A static field of GameScreen. */
  Object get(String name) throws Exception {

    return field(null, name);

  }

  int num(String name) throws Exception {

    // Number covers byte, short and int fields alike.
    return ((Number) get(name)).intValue();

  }

  /** A field of SAM. */
  int sam(String name) throws Exception {

    return ((Number) field(get("sam"), name)).intValue();

  }

  /** A field of sprite i. */
  int sprite(int i, String name) throws Exception {

    return ((Number) field(((Object[]) get("sprites"))[i], name)).intValue();

  }

  int flag(int slot) throws Exception {

    // Returns the flag byte widened to an int.
    return ((byte[]) get("unlockFlags"))[slot];

  }

  void frames(int count) throws Exception {

    // The limit is one second per frame plus five seconds, so frames(3) fails after 8 s without
    // progress.
    long end = System.currentTimeMillis() + 1000L * count + 5000;
    int last = num("frameCounter");

    while (count > 0) {

      if (System.currentTimeMillis() > end) {

        throw new AssertionError("the game thread stopped");

      }

      // Polls every 5 ms and counts each change of frameCounter as one frame; a jump of several
      // frames between polls still counts as one, so the wait can only run long, never short.
      Thread.sleep(5);

      int now = num("frameCounter");

      if (now != last) {

        last = now;
        count--;

      }

    }

    // The counter goes up as a frame starts: give its paint time to end.
    Thread.sleep(30);

  }

  /** Waits up to 60 frames for a GameScreen field to hold a value. */
  void until(String name, int value) throws Exception {

    // Polls one frame at a time, for at most 60 frames.
    for (int i = 0; i < 60 && num(name) != value; i++) {

      frames(1);

    }

    if (num(name) != value) {

      throw new AssertionError(name + " is " + num(name) + ", not " + value);

    }

  }

  /** Presses a key for one frame. */
  void key(int code) throws Exception {

    hold(code, 1);

  }

  /** Closes messages and task texts with the right soft key until play goes on. */
  void resume() throws Exception {

    // Up to 20 rounds of three frames: a round that ends in state 7 or 25 returns; otherwise the
    // right soft key closes the next screen.
    for (int i = 0; i < 20; i++) {

      frames(3);

      if (num("screenState") == 7 || num("screenState") == 25) {

        return;

      }

      key(SOFT_RIGHT);

    }

    throw new AssertionError("still in state " + num("screenState"));

  }

  /**
   * done() may throw, so checks can read fields by reflection directly.
   */
  interface Check {

    boolean done() throws Exception;

  }

  /** Holds a key until the check passes, for at most 80 frames. */
  void holdUntil(int code, Check check) throws Exception {

    display.keyPressed(code);

    // Checks before each frame, so a check that already passes sends only a press and a release.
    for (int i = 0; i < 80 && !check.done(); i++) {

      frames(1);

    }

    // Releasing and then waiting one frame lets the release take effect before the final check.
    display.keyReleased(code);
    frames(1);

    if (!check.done()) {

      throw new AssertionError("SAM is at " + sam("x") + ", " + sam("y") + " in area " + num("currentMap"));

    }

  }

  /** Presses a key up to three times, as a player would when a press is not taken. */
  void pressUntil(int code, Check check) throws Exception {

    // Waits eight frames after each press, so that a jump or climb finishes before the check.
    for (int i = 0; i < 3 && !check.done(); i++) {

      key(code);
      frames(8);

    }

    if (!check.done()) {

      throw new AssertionError("SAM is at " + sam("x") + ", " + sam("y") + " in area " + num("currentMap"));

    }

  }

  void hold(int code, int count) throws Exception {

    // The key is down for count frames and is released before one more frame.
    display.keyPressed(code);
    frames(count);
    display.keyReleased(code);
    frames(1);

  }

}
