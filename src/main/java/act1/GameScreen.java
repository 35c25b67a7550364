/*
 * Runs a side-scrolling game on a 176 by 208 canvas. The constructor loads every resource, run
 * repaints about every 100 ms until running is cleared, and paint is both the game logic and the
 * renderer, switching on screenState. Screens nest through pushState and popState on a 16-entry
 * stack, and several screens replace themselves in place so that a single pop leaves both the
 * setup step and the screen it turned into. Key callbacks only record actions; paint turns the
 * newest one into menuSelection, and clearInputState resets the input at the end of paint. Rooms
 * come from packed resource bytes: loadMapData reads the header, initGame loads text and frames,
 * enterMap builds the tiled layer, spawns actors and updates the minimap flags, and saveRecords
 * and loadGame keep progress in five records of the store "act2s".
 */
package act1;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Most fields are static and are handed to Actor, which gets the frame tables, pixel arrays,
 * palette and actor lists that are assigned here, so loading order matters for both classes.
 */
public final class GameScreen extends GameCanvas implements Runnable {

  /**
   * Telescope pan limits in pixels. panX and panY move 4 px per frame, so reaching the X limit
   * takes 24 frames and the Y limit 18.
   */
  static final int PAN_MAX_X = 96;
  static final int PAN_MAX_Y = 72;

  /**
   * Set on entering a room to whether alarmTimer is still running at that moment.
   */
  static boolean alertFlag;
  /**
   * Action index from the latest keyPressed, or -1. Only one press is kept per frame, so a later
   * press before paint replaces an earlier one.
   */
  public static int pendingKey = -1;

  /**
   * Shown by states 29 and 30 right after a new game, before the first task text.
   */
  static final String storyIntro = "     SAM\u662f\u4e00\u4e2a4\u5c81\u7684\u53ef\u7231\u7537\u5b69\u3002\u4ed6\u4ece\u5c0f\u5c31\u5931\u53bb\u4e86\u7236\u6bcd\uff0c\u88ab\u53d4\u53d4\u6536\u517b\uff0c\u5c0fSAM\u9971\u53d7\u53ef\u6076\u5a76\u5a76\u7684\u8650\u5f85\uff0c\u751f\u6d3b\u5341\u5206\u51c4\u82e6\u3002\u540e\u6765\u901a\u8fc7\u5076\u7136\u7684\u673a\u4f1a\u4ed6\u4e86\u89e3\u5230\u539f\u6765\u81ea\u5df1\u7684\u7238\u7238\u5988\u5988\u8fd8\u5728\u4eba\u4e16\uff0c\u662f\u53ef\u6076\u7684\u53d4\u53d4\u4e3a\u4e86\u593a\u53d6\u7238\u7238\u7684\u516c\u53f8\u7ed1\u67b6\u4e86\u7238\u7238\u548c\u5988\u5988\uff0c\u5e76\u4e14\u628a\u4ed6\u4eec\u5173\u5728\u4e86\u4e00\u4e2a\u795e\u79d8\u7684\u9b54\u5854\u4e0a\u3002\u4e8e\u662f\u82f1\u52c7\u7684\u5c0fSAM\u51fa\u53d1\u4e86\uff0c\u4ed6\u5fc5\u987b\u5728\u5145\u6ee1\u654c\u610f\u7684\u73af\u5883\u4e2d\u594b\u529b\u535a\u6740\uff0c\u6253\u8d25\u90a3\u4e9b\u4f01\u56fe\u90a3\u4e9b\u8bd5\u56fe\u963b\u6b62\u627e\u5230\u7238\u7238\u5988\u5988\u7684\u8001\u9f20\u7cbe\u548c\u673a\u5668\u87b3\u8782\u3002\u5f53\u7136\u5c0fSAM\u4e5f\u6709\u81ea\u5df1\u7684\u6b66\u5668\uff0d\u795e\u5947\u5f39\u5f13\uff0c\u66f4\u6709\u4e00\u4e9b\u9b54\u6cd5\u5b9d\u8d1d\u3002\u7075\u6d3b\u8fd0\u7528\u8fd9\u4e9b\u5b9d\u8d1d\u53ef\u4ee5\u5e2e\u52a9\u5c0fSAM\u5c3d\u5feb\u627e\u5230\u81ea\u5df1\u7684\u7236\u6bcd\u3002";
  static final String endingText = "\n        SAM\u7ec8\u4e8e\u70b8\u6bc1\u4e86\u7f6a\u6076\u7684\u9b54\u5854\uff0c\u6551\u51fa\u4e86\u7238\u7238\u548c\u5988\u5988\u3002";
  static final String helpText = "        \u9b54\u5854\u623f\u95f4\u5185\u7684\u574f\u4eba\u53ef\u51f6\u72e0\u4e86\uff0c\u5feb\u70b9\u5e2e\u52a9\u5c0fSAM\u5b66\u4f1a\u8fd9\u4e9b\u6280\u5de7\uff0c\u5c31\u80fd\u8ba9\u4ed6\u53d8\u5f97\u66f4 \u5f3a\u58ee\u548c\u5a01\u731b\uff0c\u65e9\u65e5\u89c1\u5230\u81ea\u5df1\u7684\u7238\u7238\u5988\u5988\u3002\n            \u52a8\u4f5c\n\u884c\u8d70\uff1a\n\u5bfc\u822a\u952e\u5de6\u53f3\u6216\u6570\u5b57\u952e4\uff0c6\u63a7\u5236\u884c\u8d70\uff0c\u53cc\u51fb\u957f\u6309\u65f6\u53ef\u4ee5\u5b66\u4f1a\u5954\u8dd1\u3002\n\u8df3\u8dc3\uff1a\n\u5bfc\u822a\u952e\u4e0a\u6216\u6570\u5b57\u952e2\u3002\n\u4e0b\u8e72\u6216\u4e0b\u7ba1\u9053\uff1a\n\u5bfc\u822a\u952e\u4e0b\u6216\u6570\u5b57\u952e8\u3002\n\u5f39\u5f13\uff1a\n\u6570\u5b57\u952e1\u3002\n\u77f3\u5316\uff1a\n\u6570\u5b57\u952e3\uff0c\u53ef\u4ee5\u4f7f\u574f\u86cb\u4e00\u65f6\u95f4\u5168\u8eab\u9ebb\u75f9\uff0c\u9760\u8fd1\u540e\u518d\u6309\u6570\u5b57\u952e1\u5c31\u53ef\u6084\u6084\u5e72\u6389\u4ed6\u3002\n\u671b\u8fdc\u955c\uff1a\n\u6309\u4e0b*\u53f7\u952e\uff0c\u518d\u901a\u8fc7\u5de6\u53f3\u4e0a\u4e0b\u5bfc\u822a\u952e\u53ef\u770b\u5230\u9690\u853d\u5728\u8fdc\u5904\u7684\u574f\u86cb\u3002\n\u795e\u79d8\u5730\u56fe\uff1a\n#\u53f7\u952e,\u67e5\u770b\u5404\u4e2a\u623f\u95f4\u7684\u51fa\u53e3\u4f4d\u7f6e\u3002\n\n           \u5b9d\u8d1d\u4f7f\u7528\n\u6570\u5b57\u952e7\uff0c9\u5207\u6362SAM\u6240\u6709\u7684\u5b9d\u8d1d\uff0c\u663e\u793a\u5728\u5c4f\u5e55\u53f3\u4e0b\u89d2\uff0c\u6309\u4e0b\u53f3\u8f6f\u952e\u540e\u4f7f\u7528\u8be5\u5b9d\u8d1d\u3002\u7ad9\u7740\uff0c\u8e72\u7740\uff0c\u722c\u7b49\u72b6\u6001\u4e0bSAM\u90fd\u53ef\u4ee5\u4f7f\u7528\u5b9d\u8d1d\u3002\n\u68d2\u68d2\u7cd6\uff1a\n\u8001\u9f20\u7cbe\u548c\u673a\u5668\u87b3\u8782\u7684\u6700\u7231\uff0c\u53ef\u5c06\u4ed6\u4eec\u5438\u5f15\u8fc7\u6765\uff0c\u4e0d\u8fc7\u5403\u5b8c\u540e\u4ed6\u4eec\u53c8\u4f1a\u8b66\u60d5\u8d77\u6765\u3002\n\u679c\u6c41\u9152\uff1a\n\u4f7f\u8001\u9f20\u7cbe\u548c\u673a\u5668\u87b3\u8782\u660f\u7761\u4e00\u6bb5\u65f6\u95f4\uff0c\u5f97\u5e72\u7d27\u4e0b\u624b\u5e72\u6389\u4ed6\u4eec\u3002\n\u9690\u8eab\u8863\uff1a\n\u62ab\u4e0a\u9690\u8eab\u8863\uff0c\u8001\u9f20\u7cbe\u5c31\u770b\u4e0d\u89c1SAM\u4e86\uff0c\u4f46\u5bf9\u673a\u5668\u87b3\u8782\u5374\u65e0\u6548\u3002\u8bb0\u5f97\u8981\u8d76\u5feb\u51b2\u8fc7\u53bb\uff0c\u5343\u4e07\u4e0d\u53ef\u4f7f\u7528\u5f39\u5f13\uff0c\u8981\u4e0d\u5c31\u4f1a\u5931\u6548\u3002\n\u9e21\u6bdb\u63b8\uff1a\u53ef\u4ee5\u63b8\u53bb\u8718\u86db\u7f51\uff0c\u90a3\u91cc\u9762\u5f88\u6709\u53ef\u80fd\u85cf\u7740\u597d\u4e1c\u897f\u554a\uff01\n\n\u5ba2\u670d\u7535\u8bdd\uff1a\n(010)55501234\n\u5ba2\u670d\u4fe1\u7bb1\uff1a\nservice@mail.example\n              (\u7ed3\u675f)";
  static final String creditsText = "      \u00a92004\u793a\u4f8b\u5de5\u4f5c\u5ba4\n            \u7248\u6743\u6240\u6709\n\n            \u6e38\u620f\u7f51\u7ad9\n www.games.example\n\n\u53d1\u884c\u5546\uff1a\n\u793a\u4f8b\u53d1\u884c\u5546\n\u5ba2\u670d\u7535\u8bdd\uff1a\n(010)55501234\n\u5ba2\u670d\u4fe1\u7bb1\uff1a\nservice@mail.example";
  /**
   * Filled by loadResources from the PNGs packed in "/i". Each byte field below is an index into
   * this array, so it depends on the order of the images in that resource.
   */
  static Image[] images = new Image[24];
  static byte alarmImage = 0;
  static byte cloakOnImage = 3;
  static byte hudImage = 2;
  static byte digitImage = 18;
  static byte backgroundImage = 17;
  static byte dotImage = 21;
  static byte shotLeftNearImage = 22;
  static byte pauseImage = 19;
  static byte shotRightNearImage = 20;
  static byte shotLeftFarImage = 15;
  static byte shotLeftFadeImage = 16;
  static byte shotRightFarImage = 13;
  static byte shotRightFadeImage = 14;
  static byte weaponImage = 4;
  static byte lollipopImage = 5;
  static byte wineImage = 7;
  static byte cloakImage = 9;
  static byte buttonImage = 11;
  static byte bigButtonImage = 12;
  static byte iconImage = 1;
  static byte noLollipopImage = 6;
  static byte noWineImage = 8;
  static byte noCloakImage = 10;
  /**
   * Subtracted k times from pure red for the k-th life bar, so each later bar has a different
   * colour.
   */
  static int redFadeStep = 3329280;
  /**
   * Step for the alarm bars; whiteFadeStep2 is the step for the shield bars. Both are subtracted
   * from white once per bar index.
   */
  static int whiteFadeStep = 8191;
  static int whiteFadeStep2 = 1048560;

  /**
   * The single media player; playMusic closes it before creating the next one, so at most one
   * sound plays.
   */
  private static Player player;

  /**
   * Screen states named here. The other states used by paint are bare numbers (10 to 17, 21, 22
   * and 26 to 34). States 0 to 4 advance by incrementing screenState instead of pushing.
   */
  static final int STATE_INTRO = 0;
  static final int STATE_FIRST_LOGO = 1;
  static final int STATE_SECOND_LOGO = 2;
  static final int STATE_THIRD_LOGO = 3;
  static final int STATE_TITLE = 4;
  static final int STATE_TITLE_MENU = 5;
  static final int STATE_INFO = 6;
  static final int STATE_PLAY = 7;
  static final int STATE_MAIN_MENU = 8;
  static final int STATE_MAP = 9;

  /**
   * Ammunition count; 30 at a new game. The HUD shows only two digits.
   */
  static int stones;
  /**
   * When set, the next play frame snaps the view onto the camera target instead of easing toward
   * it; the frame clears it.
   */
  static boolean firstFrame;
  public static int spawnCount;
  static final int viewWidth = 80;
  static final int viewHeight = 80;
  /**
   * Counts down once per play frame, twice while the alarm runs. From 10 upward the HUD shows the
   * cloak icon and one bar per 5 ticks.
   */
  public static int shieldTimer;
  /**
   * Per actor kind, the index of that kind's first frame in Actor's frame table. initGame fills it
   * while loading sprite blocks.
   */
  static final byte[] spriteIndex = new byte[32];
  /**
   * 256 opaque colours read from "/pal". Tile, logo and frame pixels are 4-bit indexes added to a
   * palette base.
   */
  public static int[] palette;
  static Image tileImage;
  /**
   * Holds only the current room's TiledLayer; enterMap removes the old layer before appending the
   * new one.
   */
  static LayerManager layerManager = new LayerManager();
  static Graphics screenGraphics;
  static TiledLayer tileLayer;
  public static final int MAX_SPRITES = 16;
  public static Image[] roomImagesA = new Image[16];
  public static Image[] roomImagesB = new Image[16];
  public static int[] leftCacheBanks = new int[16];
  public static int[] leftCacheFrames = new int[16];
  public static int[] leftCacheHits = new int[16];
  public static int[] rightCacheBanks = new int[16];
  public static int[] rightCacheFrames = new int[16];
  public static int[] rightCacheHits = new int[16];
  public static final int VIEW_MARGIN = 30;
  public static final int FLAG_SET = 1;
  /**
   * Packed pixel data, two 4-bit pixels per byte. A frame's offset points to the same position in
   * framePixels and in its mirrored copy.
   */
  public static byte[] framePixels;
  public static byte[] mirroredPixels;
  /**
   * Pixel offset where the fifth sprite block starts, recorded by initGame.
   */
  public static int iconOffset;
  /**
   * Next write position in framePixels while frames are loaded; reset to 0 by initGame and
   * loadLogos.
   */
  public static int pixelOffset;
  /**
   * Incremented once per painted frame. The intro states reset it, and blinking effects read its
   * low bits.
   */
  public static int frameCounter;
  public static int screenState;
  /**
   * Saved states. stackTop starts at 0 and the first push writes index 1, so at most 15 pushes can
   * be outstanding. Neither method checks the bounds.
   */
  public static int[] stateStack = new int[16];
  public static int stackTop;
  /**
   * Remixed with the clock on every pass of run.
   */
  public static int randomSeed;
  /**
   * Counts down once per play frame. While it is positive, enemies spawned in state 2 start in
   * state 1, the shield drains twice as fast and the HUD flashes.
   */
  public static int alarmTimer;
  /**
   * World size in cells, the largest right and bottom edges over all areas. One cell is 8 by 6
   * tiles, which is 192 by 144 px.
   */
  public static int gridW;
  public static int gridH;
  /**
   * One flag byte per world cell, using the CELL_ bits plus bit 16 for save points. Zero means the
   * cell was never outlined, and markRoom ignores such cells.
   */
  public static byte[] visitedMap;
  /**
   * One byte per world cell. The high nibble holds border walls (128 top, 64 bottom, 32 left, 16
   * right) and the low nibble the matching exit openings (8, 4, 2, 1).
   */
  public static byte[] wallMap;
  /**
   * All text characters from "/string". stringRefs holds start and length pairs into it.
   */
  public static char[] stringChars;
  /**
   * One type byte per tile index. The high nibble is a TILE_ kind, and mapTileAt returns the whole
   * byte.
   */
  static byte[] tileTypes;
  static int tileTypeCount;
  /**
   * Tile indexes of the current room, row by row, mapCols wide. It is sized to the largest area,
   * so only the first mapCols * mapRows entries are current.
   */
  public static byte[] mapTiles;
  public static int mapCols;
  public static int mapRows;
  public static int mapPixelWidth;
  public static int mapPixelHeight;
  /**
   * Actors spawned in the current room occupy sprites[1..spriteCount]; sprites[0] is sam, so loops
   * run up to and including spriteCount.
   */
  static int spriteCount;
  static int reinforceCount;
  /**
   * x,y pairs read after the room's spawn records; reinforceCount is the pair count.
   */
  static short[] reinforcePoints;
  /**
   * True from press to release. keyDown, by contrast, stays true until the clearInputState that
   * follows a release, so a tap shorter than a frame is still seen.
   */
  public static boolean[] keyHeld = new boolean[16];
  /**
   * Top-left corner of the LayerManager window, in room pixels.
   */
  public static int viewX;
  public static int viewY;
  public static boolean running;
  /**
   * Skips the repaint of one pass of run; run clears it after every pass.
   */
  public static boolean skipFrame;
  public static boolean soundOn;
  static short unusedItem;

  /**
   * Soft-key label pairs. drawSoftKeys puts the first at the left of the bottom bar and the second
   * at the right.
   */
  static final String[] okLabels = {"", "\u786e\u5b9a"};
  static final String[] backLabels = {"\u8fd4\u56de", ""};
  static final String[] backOkLabels = {"\u8fd4\u56de", "\u786e\u5b9a"};
  static final String[] cancelOkLabels = {"\u53d6\u6d88", "\u786e\u5b9a"};
  static final String[] continueLabels = {"", "\u7ee7\u7eed"};
  /**
   * Slot 0 is sam after initGame. enterMap rebinds slots 1 and up to their pooled Actor objects
   * for every room.
   */
  static Actor[] sprites;
  /**
   * Handed to Actor as its actors list; addActive appends the spawned actors that need it, such as
   * blocks, webs, doors and elevators.
   */
  static Actor[] spritePool;
  static Actor sam;
  static int scrollX;
  static int scrollY;
  static int menuCursor;
  /**
   * Percentage for the loading bar of state 16. States 21 reuses it as the fade colour after
   * death.
   */
  static int progressValue;
  static int frameTotal;
  /**
   * Index of the current area into the area arrays below.
   */
  static int currentMap;
  /**
   * Per area: grid position and size in cells, then offsets of its tile bytes in mapData and of
   * its spawn list in spriteData.
   */
  static byte[] areaW;
  static byte[] areaH;
  static byte[] areaX;
  static byte[] areaY;
  static byte[] areaDataLen;
  static int[] areaDataOffset;
  static int[] areaEventOffset;
  /**
   * HUD item slot, 0 to 3, used as an index into both unlockFlags and keyItemNames.
   */
  static int selectedItem;

  static final String[] keyItemNames = {"\u5f39\u5f13", "\u68d2\u68d2\u7cd6", "\u679c\u6c41\u9152", "\u9690\u5f62\u8863", "\u9e21\u6bdb\u63b8", "\u86cb\u7cd5\u70b8\u5f39", "\u73a9\u5177\u6447\u94c3"};

  /**
   * Inventory counts. Slots 0 to 6 are the items in keyItemNames, slots from UNLOCK_BASE onward
   * are keys by id, and the last slot, when nonzero, stops the boss from spawning and completes
   * task type 2.
   */
  static byte[] unlockFlags;
  static final short UNLOCK_BASE = 7;
  /**
   * Start and length pairs into stringChars; getString(i) reads pair i.
   */
  static short[] stringRefs;
  static byte bytePairCount;
  /**
   * Byte pairs read after the reinforcement points; its 8 slots hold at most 4 pairs.
   */
  static byte[] auxBytes = new byte[8];

  /**
   * Telescope offsets added to the camera, limited to ±PAN_MAX_X and ±PAN_MAX_Y.
   */
  int panX;
  int panY;
  /**
   * Action chosen this frame, or -1. paint reads it in every state and clearInputState resets it.
   */
  public static int menuSelection;
  /**
   * Text drawn by drawMessage while messageTimer is positive.
   */
  static String statusMessage;
  final int menuSlideSteps;
  final int defaultSpeed;
  final int slowSpeed;
  /**
   * Title menu slide animation: slideStep runs between 0 and menuSlideSteps, forward or backward
   * depending on slidingBack.
   */
  int slideStep;
  int nextMenuIndex;
  int prevMenuIndex;
  boolean slidingBack;
  /**
   * Area and sam position used by a new game.
   */
  static int startArea;
  static short startX;
  static short startY;
  /**
   * Sum of all area sizes in cells. It sizes save records 3 and 4 and is the denominator of the
   * map statistic.
   */
  static int totalCells;
  static final int STATE_COUNT = 61;
  static final int STATE_TELESCOPE = 35;
  /**
   * Tile bytes of every area, indexed from areaDataOffset. spriteData holds every area's spawn
   * list, indexed from areaEventOffset.
   */
  static byte[] mapData;
  static byte[] spriteData;
  /**
   * Four shorts per door found in spriteData: area, x, y, and either the key id or the task index
   * plus EVENT_TASK_OFFSET.
   */
  static short[] spriteEvents;
  /**
   * Added to a task door's index so paint can match it with currentTask by subtracting it again.
   */
  static final short EVENT_TASK_OFFSET = 500;
  /**
   * Set when the record store exists at start-up or after a successful save; it enables the
   * continue entry of the title menu.
   */
  static boolean hasSave;
  static int reserveCount = 0;
  /**
   * Minimap cell size in pixels. It cycles 4, 8, 12, 16, and viewTileCols and viewTileRows hold
   * how many cells fit across and down.
   */
  static int tileSize = 4;
  static int viewTileCols = 44;
  static int viewTileRows = 33;
  static final int MENU_ITEM_COUNT = 6;

  static final String[] mainMenuItems = {"\u795e\u79d8\u5730\u56fe", "\u968f\u8eab\u5b9d\u8d1d", "SAM\u7684\u4efb\u52a1",
    "\u58f0\u97f3\u8bbe\u5b9a", "\u6e38\u620f\u5b9d\u5178", "\u9000\u51fa"};
  static final String[] titleMenuItems = {"\u91cd\u5934\u6765\u8fc7", "\u7ee7\u7eed\u5bfb\u627e", "\u58f0\u97f3\u8bbe\u5b9a",
    "\u6e38\u620f\u5b9d\u5178", "\u5173\u4e8eSAM", "\u9000\u51fa\u6e38\u620f"};

  /**
   * drawScrollingText repaints only while this is set and clears it afterwards, so the text is
   * redrawn only after it scrolls.
   */
  boolean scrollDirty;
  /**
   * Frames the item bar stays fully open after a switch key; bagSlide is its open/close animation
   * step, 0 to BAG_SLIDE_MAX.
   */
  static int bagTimer;
  static int bagSlide;
  static final int BAG_SLIDE_MAX = 4;
  static boolean itemBarOpen;
  /**
   * Completion statistics, computed once when state 33 is entered.
   */
  static int treasureCount;
  static int solvedCells;
  static int roomsDone;
  static int completionPct;
  /**
   * Frames that drawMessage still draws statusMessage; each call lowers it by one.
   */
  static int messageTimer;
  /**
   * Answer of the confirm screen: 1 for OK, 0 for back.
   */
  public static int confirmAnswer;
  /**
   * Forces the title or title menu to redraw its background on the next frame.
   */
  private boolean screenDirty;
  /**
   * keyDown is set on press and cleared only by the clearInputState that follows a release flagged
   * in keyReleasedFlag.
   */
  static boolean[] keyDown = new boolean[16];
  static boolean[] keyReleasedFlag = new boolean[16];
  /**
   * Set when the task-complete message is dismissed; it makes the next taskReady return false
   * once.
   */
  int taskDone;
  static int currentTask;
  /**
   * Text of the current task, built by selectTask.
   */
  String taskText;
  int taskCount;
  short[] taskTextRefs;
  /**
   * Per task: its type for taskReady and its start index into taskCoords.
   */
  byte[] taskTypes;
  short[] taskStartIndex;
  /**
   * Per task: how many minimap markers it has and where their cell coordinates start in
   * taskCoords; markerDone flags the markers of task 2.
   */
  static byte[] taskMarkerCount;
  static short[] taskCoordIndex;
  static short[] taskCoords;
  static byte[] markerDone;

  /**
   * Action indexes produced by keyToAction and used to index keyDown, keyHeld and keyReleasedFlag.
   */
  public static final int KEY_UP = 0;
  public static final int KEY_DOWN = 1;
  public static final int KEY_LEFT = 2;
  public static final int KEY_RIGHT = 3;
  public static final int KEY_PETRIFY = 4;
  public static final int KEY_FIRE = 5;
  public static final int KEY_OK = 6;
  public static final int KEY_BACK = 7;
  public static final int KEY_PREV_ITEM = 8;
  public static final int KEY_NEXT_ITEM = 9;
  public static final int KEY_LOOK = 10;
  public static final int KEY_MAP = 11;
  public static final int KEY_COUNT = 12;
  public static final int STATE_CONFIRM = 23;
  public static final int STATE_SAVE = 24;
  public static final int STATE_MESSAGE = 25;

  /**
   * visitedMap bits. SEEN is set when a room's outline is drawn, VISITED when sam stands in the
   * cell, DOOR marks a door and KEY_DOOR an opened one.
   */
  static final int CELL_SEEN = 1;
  static final int CELL_VISITED = 2;
  static final int CELL_DOOR = 4;
  static final int CELL_KEY_DOOR = 8;
  static final int CELL_DOOR_MASK = 12;
  static final int CELL_SEEN_MASK = 3;
  static final int CELL_MASK = 15;
  /**
   * Tile kinds in the high nibble of tileTypes. The four exit kinds open the matching wall on the
   * minimap and let tryLeaveRoom change rooms.
   */
  static final int TILE_EXIT_UP = 16;
  static final int TILE_EXIT_DOWN = 32;
  static final int TILE_EXIT_LEFT = 48;
  static final int TILE_EXIT_RIGHT = 64;
  static final int TILE_CLIMB = 80;
  static final int TILE_PIPE = 96;
  static final int COLOR_WHITE = 16777215;
  static final int COLOR_BLACK = 0;
  static final int COLOR_FRAME = 5439641;
  static final int COLOR_TEXT = 6711039;
  static final int COLOR_HIGHLIGHT = 6711039;

  /**
   * Restarts the title-menu slide forwards from step 0.
   */
  void resetSlide() {
    slidingBack = false;
    slideStep = 0;
  }

  /**
   * Plays resource "/" + id: ids 4 and 9 as WAV, all others as MIDI. It does nothing while sound
   * is off; media and I/O errors are only printed.
   */
  public static void playMusic(int id, int loops) {

    if (soundOn) {
      if (player != null) {

        // The old player is closed first, so starting a new sound stops the previous one.
        player.close();

      }

      try {

        if (id == 4 || id == 9) {

          player = Manager
            .createPlayer(
              new StringBuffer("a").getClass().getResourceAsStream("/" + id),
              "audio/x-wav");

        } else {

          player = Manager
            .createPlayer(
              new StringBuffer("a").getClass().getResourceAsStream("/" + id),
              "audio/midi");

        }

        player.prefetch();
        player.start();

      } catch (MediaException mediaEx) {

        mediaEx.printStackTrace();

      } catch (IOException ioEx) {

        ioEx.printStackTrace();

      }

    }

  }

  /**
   * Restores the state saved by the matching pushState. Every pop must follow a push, since
   * stackTop is not checked before use.
   */
  static final void popState() {

    screenState = stateStack[stackTop];
    stackTop--;

  }

  /**
   * stackTop is increased before the write, so index 0 is never written by a push; the current
   * state is saved and the new one becomes current.
   */
  static final void pushState(int state) {

    stackTop++;
    stateStack[stackTop] = screenState;
    screenState = state;

  }

  /**
   * The caller's colour is restored afterwards, so drawing can continue in it. y 183 is the top of
   * the bottom bar.
   */
  static final void drawSoftKeys(Graphics graphics, String[] labels, int color) {

    int oldColor = graphics.getColor();

    graphics.setColor(color);
    graphics.drawString(labels[0], 2, 183, 0);
    graphics.drawString(labels[1], 142, 183, 0);
    graphics.setColor(oldColor);

  }

  GameScreen() {

    // False keeps key events flowing to keyPressed and keyReleased.
    super(false);

    menuSlideSteps = 6;
    defaultSpeed = 80;
    slowSpeed = 48;

    setFullScreenMode(true);
    screenGraphics = getGraphics();
    // The palette must exist before loadResources fills it from "/pal".
    palette = new int[256];
    running = true;
    soundOn = true;

    // Resources load on the constructing thread; the result is not checked, so a failed load
    // leaves the arrays read so far.
    loadResources();

    menuSelection = -1;

  }

  public void run() {

    // Each pass takes at least 100 ms, so the game runs at most about ten frames per second; a
    // slower frame is not waited for.
    while (running) {

      long startTime = System.currentTimeMillis();

      // The low four bits of the time choose the shift, so the seed changes even when the time
      // only changes slightly between frames.
      randomSeed = (int) ((startTime * randomSeed >> (int) (startTime & 15)) + randomSeed ^ 305432181);

      if (!skipFrame) {

        frameCounter++;

        // The frame is painted through the display. MicroEmulator's flushGraphics repaints
        // through paint, which holds the frame's logic, so drawing into the buffer and flushing
        // it would run every frame twice.
        repaint();
        // serviceRepaints blocks until paint has run, so game logic never runs twice at once.
        serviceRepaints();

      }

      skipFrame = false;

      while (System.currentTimeMillis() - startTime < 100) {

        Thread.yield();

      }

    }

    // Reached once running is cleared, by the quit entry of the title menu.
    MIDletApp.shutdown();

  }

  /**
   * Reads the little-endian header of "/base" in a fixed order: counts that size the shared
   * arrays, the start position, task records, task coordinates and area records. Any change to the
   * resource format must keep this order.
   */
  final void loadMapData(InputStream stream) throws IOException {

    // Slots for items, keys and one final flag. A header value of 10 gives 17 slots: 0 to 6 for
    // items, 7 to 15 for nine keys and 16 for the final flag.
    unlockFlags = new byte[readShort(stream) + 6 + 1];

    // Cast to byte, so the header value must stay between 0 and 127 for the array size to stay
    // positive.
    tileTypeCount = (byte) stream.read();

    tileTypes = new byte[tileTypeCount];
    frameTotal = readShort(stream);
    Actor.frameOffsets = new int[frameTotal];
    // Six bytes per frame: width, height, then four bytes taken straight from the stream. Byte 2
    // is the palette base drawScreen uses for logos.
    Actor.frameTable = new byte[frameTotal * 6];

    // Masked to unsigned; each pixel array gets half this count in bytes.
    int wordCount = readShort(stream) & 0xffff;
    Actor.leftPixels = framePixels = new byte[wordCount >> 1];
    Actor.rightPixels = mirroredPixels = new byte[wordCount >> 1];

    spawnCount = readShort(stream);

    // All Actor objects are created here once. enterMap reuses them for every room instead of
    // allocating new ones.
    int actorCount = stream.read() & 0xff;
    sprites = new Actor[actorCount];
    spritePool = new Actor[actorCount];

    Actor.actors = spritePool;
    Actor.player = new Actor[actorCount];

    for (int i = 0; i < actorCount; i++) {

      Actor.player[i] = new Actor();

    }

    startArea = readShort(stream);
    startX = readShort(stream);
    startY = readShort(stream);
    taskCount = (byte) stream.read();
    taskTypes = new byte[taskCount];
    taskStartIndex = new short[taskCount];
    taskTextRefs = new short[taskCount * 2];
    taskMarkerCount = new byte[taskCount];
    taskCoordIndex = new short[taskCount];
    // Each task record is 10 bytes: type, start index, text start, text length, marker count and
    // coordinate index.
    for (int i = 0; i < taskCount; i++) {

      taskTypes[i] = (byte) stream.read();
      taskStartIndex[i] = readShort(stream);
      taskTextRefs[i * 2] = readShort(stream);
      taskTextRefs[i * 2 + 1] = readShort(stream);
      taskMarkerCount[i] = (byte) stream.read();
      taskCoordIndex[i] = readShort(stream);

    }

    // Sized by the marker count of task 2, so the header must contain at least three tasks.
    markerDone = new byte[taskMarkerCount[2]];

    short coordCount = readShort(stream);
    taskCoords = new short[coordCount];

    for (int i = 0; i < coordCount; i++) {

      taskCoords[i] = readShort(stream);

    }

    gridW = 0;
    gridH = 0;

    short areaCount = readShort(stream);

    areaX = new byte[areaCount];
    areaY = new byte[areaCount];
    areaW = new byte[areaCount];
    areaH = new byte[areaCount];
    areaDataLen = new byte[areaCount];
    areaDataOffset = new int[areaCount];
    areaEventOffset = new int[areaCount];

    int maxBytes = 0;

    totalCells = 0;

    // Each area record is 9 bytes: x, y, width and height in cells, a length byte, then two short
    // offsets.
    for (int i = 0; i < areaX.length; i++) {

      areaX[i] = (byte) stream.read();
      areaY[i] = (byte) stream.read();
      areaW[i] = (byte) stream.read();
      areaH[i] = (byte) stream.read();
      areaDataLen[i] = (byte) stream.read();
      areaDataOffset[i] = readShort(stream);
      areaEventOffset[i] = readShort(stream);

      // Tiles in the area, 8 by 6 per cell. An area of 3 by 2 cells has 288 tiles, and mapTiles is
      // sized to the largest area.
      int cellBytes = areaW[i] * areaH[i] * 8 * 6;

      if (maxBytes < cellBytes) {

        maxBytes = cellBytes;

      }

      if ((areaX[i] + areaW[i]) > gridW) {

        gridW = areaX[i] + areaW[i];

      }

      if ((areaY[i] + areaH[i]) > gridH) {

        gridH = areaY[i] + areaH[i];

      }

      totalCells += areaW[i] * areaH[i];

    }

    mapTiles = new byte[maxBytes];
    visitedMap = new byte[gridW * gridH];
    wallMap = new byte[gridW * gridH];

  }

  /**
   * Any Class reaches the resources because every path starts with '/'. A missing resource gives
   * null, and the caller's first read then throws.
   */
  static final InputStream openResource(String path) {

    return new StringBuffer().append('a').getClass().getResourceAsStream(path);

  }

  /**
   * Draws each tile into a 192 by 384 image of 8 columns of 24 px, row by row, so at most 128
   * tiles fit. Tile 10 lands at (48, 24). enterMap's TiledLayer numbers the tiles in the same
   * order.
   */
  static final void loadTiles(InputStream stream) throws IOException {

    tileImage = Image.createImage(192, 384);
    Graphics tileGraphics = tileImage.getGraphics();

    int[] pixels = new int[576];

    for (int i = 0; i < tileTypeCount; i++) {

      // Each tile starts with a palette base byte, multiplied by 16. A multiple of 16 never equals
      // 255, so tiles always take the packed 4-bit branch of readTilePixels.
      readTilePixels(stream, 24, 24, (stream.read() & 0xff) * 16, pixels, 0);

      tileGraphics.drawImage(Image.createRGBImage(pixels, 24, 24, false),
        ((i & 7) * 24), ((i >> 3) * 24), 0);

    }

    pixels = null;
    tileGraphics = null;

  }

  /**
   * Reads one frame into slot frameCountAll: four table bytes, a format, width and height, then
   * the pixels. A mirrored copy is written at the same offset in the second array.
   */
  static final void loadFrame(InputStream stream) throws IOException {

    int base = Actor.frameCountAll * 6;

    Actor.frameTable[base + 2] = (byte) stream.read();
    Actor.frameTable[base + 3] = (byte) stream.read();
    Actor.frameTable[base + 4] = (byte) stream.read();
    Actor.frameTable[base + 5] = (byte) stream.read();

    int format = stream.read() & 0xff;
    int frameW = stream.read() & 0xff;
    int frameH = stream.read() & 0xff;

    Actor.frameTable[base] = (byte) frameW;
    Actor.frameTable[base + 1] = (byte) frameH;

    // Pixel bytes are read only for format 255; any other format reads none, though the offset
    // still advances.
    readFramePixels(stream, frameW, frameH, format, framePixels, pixelOffset);

    Actor.frameOffsets[Actor.frameCountAll] = pixelOffset;

    // mirrored copy of the frame
    mirrorFrame(mirroredPixels, frameW, frameH, format, framePixels, pixelOffset);

    // Two pixels per byte, so a 24 by 32 frame takes 384 bytes.
    pixelOffset += (frameW * frameH) / 2;

    Actor.frameCountAll++;

  }

  /**
   * Resets a pooled actor for reuse in slot idx and points it at the first frame of its kind.
   */
  static final void initSprite(int idx, int kind, int sx, int sy) {

    Actor actor = sprites[idx];

    actor.facing = 0;
    actor.life = 0;
    actor.state = 0;
    actor.kind = (byte) kind;
    actor.x = (short) sx;
    actor.y = (short) sy;
    actor.state = 0;
    actor.subState = 0;
    actor.onScreen = false;

    actor.setMotion(0, 0, 0);

    actor.frameBase = spriteIndex[kind];
    actor.frames = null;

    actor.setAnimation(Actor.ANIM_PUBLIC);

  }

  /**
   * A block is a count byte followed by that many frames, each read by loadFrame.
   */
  static final void loadSpriteBlock(InputStream stream) throws IOException {

    int count = stream.read() & 0xff;

    for (int i = 0; i < count; i++) {

      loadFrame(stream);

    }

  }

  /**
   * Prepares a new or loaded game. It clears the minimap and markers, loads text and tiles only
   * once, and reloads every sprite frame each time because loadLogos reuses the same tables.
   */
  final void initGame() {

    int i;

    for (i = 0; i < visitedMap.length; i++) {

      visitedMap[i] = 0;

    }

    for (i = 0; i < wallMap.length; i++) {

      wallMap[i] = 0;

    }

    for (i = 0; i < markerDone.length; i++) {

      markerDone[i] = 0;

    }

    try {

      if (stringChars == null) {

        InputStream stream = openResource("/string");

        // "/string" holds a character count, the characters as shorts, then a pair count and the
        // pairs.
        i = readShort(stream);
        stringChars = new char[i];

        for (int j = 0; j < i; j++) {

          stringChars[j] = (char) readShort(stream);

        }

        if (stringRefs == null) {

          stringRefs = new short[readShort(stream) * 2];

        }

        for (int j = 0; j < stringRefs.length; j++) {

          stringRefs[j] = readShort(stream);

        }

        stream.close();

      }

      showProgress(10);

      if (tileImage == null) {

        InputStream stream = openResource("/tile");

        loadTiles(stream);

        stream.close();

      }

      showProgress(15);

      // Sprite frames overwrite the logo frames that loadLogos stored from offset 0.
      pixelOffset = 0;
      Actor.frameCountAll = 0;
      // Each spriteIndex entry is set before its block loads, so it captures the index of that
      // block's first frame.
      spriteIndex[Actor.KIND_SAM] = Actor.frameCountAll;

      InputStream stream = openResource("/sprite");

      loadSpriteBlock(stream);

      showProgress(25);

      spriteIndex[Actor.KIND_RAT] = Actor.frameCountAll;

      loadSpriteBlock(stream);

      showProgress(35);

      // Robots and the boss share the third block.
      spriteIndex[Actor.KIND_BOSS] = spriteIndex[Actor.KIND_ROBOT] = Actor.frameCountAll;

      loadSpriteBlock(stream);

      showProgress(45);

      for (i = 5; i <= 18; i++) {

        // Kinds 5 to 18 get one frame each, starting from the second frame of the fourth block.
        // The block's first frame goes to KIND_BLOCK below, which is set afterwards and so
        // overrides any value from the loop.
        spriteIndex[i] = (byte) (Actor.frameCountAll + i - 5 + 1);

      }

      spriteIndex[Actor.KIND_TASK_DOOR] = spriteIndex[Actor.KIND_KEY_DOOR];
      spriteIndex[Actor.KIND_BOMB_POINT] = spriteIndex[Actor.KIND_CAKE_BOMB];
      spriteIndex[Actor.KIND_BLOCK] = Actor.frameCountAll;

      loadSpriteBlock(stream);

      showProgress(55);

      iconOffset = pixelOffset;

      loadSpriteBlock(stream);
      stream.close();

      for (i = 0; i < unlockFlags.length; i++) {

        unlockFlags[i] = 0;

      }

      // The first three item slots start with one each, so they can be selected at once.
      unlockFlags[0] = 1;
      unlockFlags[1] = 1;
      unlockFlags[2] = 1;

      alarmTimer = 0;
      stones = 30;
      shieldTimer = 0;
      firstFrame = true;

      // sam is pooled actor 0. enterMap only rebinds slots from 1 upward, so sam carries over
      // between rooms.
      sam = Actor.player[0];
      sam.life = 5;
      sprites[0] = sam;
      sam.kind = Actor.KIND_SAM;
      sam.paletteBank = 80;

    } catch (IOException ioEx) {
    }

  }

  /**
   * Stores the logo images as frames 0 onward, for drawScreen states 0 to 2. loadMapData must have
   * run first, since it sizes frameTable, frameOffsets and framePixels.
   */
  static final void loadLogos() {

    int i;

    try {

      pixelOffset = 0;
      Actor.frameCountAll = 0;

      InputStream stream = openResource("/logos");

      int logoCount = stream.read() & 0xff;

      for (i = 0; i < logoCount; i++) {

        // Skips four bytes of each logo header; only the following palette base, width and height
        // are kept.
        readInt24(stream);

        Actor.frameTable[Actor.frameCountAll * 6 + 2] = (byte) stream.read();

        int logoW = stream.read() & 0xff;
        int logoH = stream.read() & 0xff;

        Actor.frameTable[Actor.frameCountAll * 6] = (byte) logoW;
        Actor.frameTable[Actor.frameCountAll * 6 + 1] = (byte) logoH;

        for (int j = 0; j < (logoH * logoW) >> 1; j++) {

          framePixels[pixelOffset + j] = (byte) stream.read();

        }

        Actor.frameOffsets[Actor.frameCountAll] = pixelOffset;
        pixelOffset += (logoW * logoH) >> 1;

        Actor.frameCountAll++;

      }

      stream.close();

    } catch (IOException ioEx) {
    }

  }

  /**
   * Checks for a save, then loads the header, tile types, palette, HUD images, tile and spawn data
   * and logos, and builds the door list. It returns false at the first failure, after printing it.
   */
  final boolean loadResources() {

    try {

      // Opening without create throws when the store is missing, so hasSave stays false.
      RecordStore store = RecordStore.openRecordStore("act2s", false);

      if (store != null) {

        store.closeRecordStore();
        hasSave = true;

      }

    } catch (Exception ex) {
    }

    try {

      InputStream stream = openResource("/base");

      loadMapData(stream);

      stream.close();

      InputStream typeStream = openResource("/tiletype");

      for (int i = 0; i < tileTypeCount; i++) {

        tileTypes[i] = (byte) typeStream.read();

      }

      typeStream.close();

      InputStream palStream = openResource("/pal");

      for (int i = 0; i < 256; i++) {

        palette[i] = readInt24(palStream) | 0xff000000;

      }

      palStream.close();

      InputStream imageStream = openResource("/i");

      // The buffers for "/i", "/map" and "/sprites" have fixed sizes that must equal the resource
      // lengths. readBytes stops at the end of the stream, leaving any unread tail zero.
      byte[] imageBytes = new byte[12659];

      readBytes(imageStream, imageBytes);
      imageStream.close();

      int imageCount = 0;
      int start = 0;

      // the resource is a run of PNG files; split at each PNG signature
      for (int pos = 8; pos + 7 < imageBytes.length; pos++) {

        if (imageBytes[pos] == -119 && imageBytes[pos + 1] == 80
            && imageBytes[pos + 2] == 78 && imageBytes[pos + 3] == 71
            && imageBytes[pos + 4] == 13 && imageBytes[pos + 5] == 10
            && imageBytes[pos + 6] == 26 && imageBytes[pos + 7] == 10) {

          images[imageCount] = Image.createImage(imageBytes, start, pos - start);
          imageCount++;
          start = pos;

        }

      }

      images[imageCount] = Image.createImage(imageBytes, start, imageBytes.length - start);

      InputStream mapStream = openResource("/map");

      mapData = new byte[11088];

      readBytes(mapStream, mapData);
      mapStream.close();

      InputStream spriteStream = openResource("/sprites");

      spriteData = new byte[5197];

      readBytes(spriteStream, spriteData);
      spriteStream.close();

      int eventCount = 0;

      // Counts every byte that equals a door kind, including coordinates. This can only
      // over-count, and spare entries stay zero; paint never matches them, since 0 minus 500 is
      // never a task index.
      for (int i = 0; i < spriteData.length; i++) {

        if (spriteData[i] == Actor.KIND_KEY_DOOR || spriteData[i] == Actor.KIND_TASK_DOOR) {

          eventCount++;

        }

      }

      spriteEvents = new short[eventCount << 2];

      int eventIndex = 0;

      // Each area's list starts with a count byte and ends where the next area's list starts, so
      // areaEventOffset[area] ends the scan of area - 1.
      for (int area = 1; area < areaEventOffset.length; area++) {

        int pos = areaEventOffset[area - 1] + 1;

        while (pos < areaEventOffset[area]) {

          switch (spriteData[pos]) {

          case Actor.KIND_BLOCK:
          case Actor.KIND_WEB:
          case Actor.KIND_LOLLIPOP:
          case Actor.KIND_WINE:
          case Actor.KIND_DUSTER:
          case Actor.KIND_MILK:
          case Actor.KIND_CLOAK:
          case Actor.KIND_STONES:
          case Actor.KIND_BELL:
          case Actor.KIND_SAVE_POINT:
            // Item records are 5 bytes (kind, x, y); enemy records are 11 (adding minX, maxX, life
            // and state), matching what enterMap reads.
            pos += 5;
            continue;

          case Actor.KIND_RAT:
          case Actor.KIND_ROBOT:
          case Actor.KIND_BOSS:
            pos += 11;
            continue;

          case Actor.KIND_KEY_DOOR:
          case Actor.KIND_TASK_DOOR:
            // Door records are 6 bytes; the sixth byte is the key id or task index.
            spriteEvents[eventIndex] = (short) (area - 1);
            spriteEvents[eventIndex + 1] = bytesToShort(spriteData[pos + 1], spriteData[pos + 2]);
            spriteEvents[eventIndex + 2] = bytesToShort(spriteData[pos + 3], spriteData[pos + 4]);

            if (spriteData[pos] == Actor.KIND_TASK_DOOR) {

              spriteEvents[eventIndex + 3] = (short) (spriteData[pos + 5] + EVENT_TASK_OFFSET);

            } else {

              spriteEvents[eventIndex + 3] = spriteData[pos + 5];

            }

            eventIndex += 4;
            pos += 6;
            continue;

          case Actor.KIND_ELEVATOR:
            pos += 10;
            continue;

          case Actor.KIND_CAKE_BOMB:
          case Actor.KIND_SWITCH:
          case Actor.KIND_KEY:
          case Actor.KIND_BOMB_POINT:
            pos += 6;
            continue;

          default:
            // Other kinds skip their kind value times 8 bytes.
            pos += spriteData[pos] << 3;
            continue;

          }

        }

      }

      spriteStream.close();

      loadLogos();

      // Actor shares the same palette array, not a copy.
      Actor.palette = palette;
      screenDirty = true;

      return true;

    } catch (Exception ex) {

      ex.printStackTrace();

      return false;

    }

  }

  /**
   * Turns a wall bit into an opening for the cell holding tile. keepMask clears the wall bit
   * before bits sets the opening, for example 127 clears top wall 128 and 8 opens it. With mapCols
   * 16, tile 40 is in column 8 and row 2, which is cell (1, 0).
   */
  final void setWallBits(int tile, int room, int keepMask, int bits) {

    byte cellX = (byte) (tile % mapCols >> 3);
    byte cellY = (byte) (tile / mapCols / 6);
    int base = areaY[room] * gridW + areaX[room];

    wallMap[base + cellY * gridW + cellX] &= keepMask;
    wallMap[base + cellY * gridW + cellX] |= bits;

  }

  /**
   * Takes tile coordinates and returns the first area whose tile bounds (8 by 6 tiles per cell)
   * contain them, or -1 if none does.
   */
  private final int findArea(int cellX, int cellY) {

    for (int i = 0; i < areaX.length; i++) {

      int left = areaX[i] * 8;
      int top = areaY[i] * 6;

      if (cellX >= left && cellX < left + areaW[i] * 8 && cellY >= top
          && cellY < top + areaH[i] * 6) {

        return i;

      }

    }

    return -1;

  }

  /**
   * Appends a spawned actor to Actor's active list; enterMap resets actorCount for every room.
   */
  private static final void addActive(int index) {

    Actor.actors[Actor.actorCount] = sprites[index];
    Actor.actorCount++;

  }

  /**
   * Forces a synchronous paint. A bar is drawn only while state 16 is current, which is why
   * callers push 16 before loading.
   */
  final void showProgress(int progress) {

    progressValue = progress;
    repaint();
    serviceRepaints();

  }

  /**
   * Loads a room: marks its outline on first visit, copies tiles and exits, rebuilds the tiled
   * layer, spawns actors from spriteData, then pops the loading state. Callers must push state 16
   * first, since the final popState leaves it.
   */
  final void enterMap(int room) {

    currentMap = room;

    int cell = areaY[room] * gridW + areaX[room];

    // first visit: outline the room's border on the wall map
    if (visitedMap[cell] == 0) {

      // Rooms one cell high get top and bottom walls in every cell (0xc0); the first cell adds the
      // left wall (0x20) and the last the right wall (0x10).
      if (areaH[room] == 1) {

        for (int col = 0; col < areaW[room]; col++) {

          if (col == 0) {

            // A room one cell wide also takes its right border here.
            wallMap[cell] |= areaW[room] == 1 ? 0xf0 : 0xe0;

          } else if (col == areaW[room] - 1) {

            wallMap[cell] |= 0xd0;

          } else {

            wallMap[cell] |= 0xc0;

          }

          visitedMap[cell] |= CELL_SEEN;
          cell++;

        }

      } else if (areaW[room] == 1) {

        // Rooms one cell wide get left and right walls (0x30) in every cell, with the top wall
        // (0x80) in the first and the bottom wall (0x40) in the last.
        for (int row = 0; row < areaH[room]; row++) {

          if (row == 0) {

            wallMap[cell] |= 0xb0;

          } else if (row == areaH[room] - 1) {

            wallMap[cell] |= 0x70;

          } else {

            wallMap[cell] |= 0x30;

          }

          visitedMap[cell] |= CELL_SEEN;
          cell += gridW;

        }

      } else {

        // Larger rooms get walls only along their edges: corners combine two bits, such as 0xa0
        // for the top-left corner.
        for (int row = 0; row < areaH[room]; row++) {

          for (int col = 0; col < areaW[room]; col++) {

            if (row == areaH[room] - 1) {

              if (col == areaW[room] - 1) {

                wallMap[cell] |= 0x50;

              } else if (col == 0) {

                wallMap[cell] |= 0x60;

              } else {

                wallMap[cell] |= 0x40;

              }

            } else if (row == 0) {

              if (col == areaW[room] - 1) {

                wallMap[cell] |= 0x90;

              } else if (col == 0) {

                wallMap[cell] |= 0xa0;

              } else {

                wallMap[cell] |= 0x80;

              }

            } else if (col == areaW[room] - 1) {

              wallMap[cell] |= 0x10;

            } else if (col == 0) {

              wallMap[cell] |= 0x20;

            }

            visitedMap[cell] |= CELL_SEEN;
            cell++;

          }

          // Steps from the end of this row of the room to the start of the next row in the world
          // grid.
          cell += gridW - areaW[room];

        }

      }

    }

    // Example: a room of 2 by 1 cells is 16 by 6 tiles, which is 384 by 144 px.
    mapCols = areaW[room] << 3;
    mapRows = areaH[room] * 6;
    mapPixelWidth = mapCols * 24;
    mapPixelHeight = mapRows * 24;
    Actor.fallStartY = mapPixelHeight;

    showProgress(60);

    for (int i = 0; i < mapCols * mapRows; i++) {

      mapTiles[i] = mapData[areaDataOffset[room] + i];

      // Exit tiles replace the wall on the matching side of their cell with an opening on the
      // minimap.
      switch (tileTypes[mapTiles[i]] & 0xf0) {

      case TILE_EXIT_UP:
        setWallBits(i, room, 127, 8);
        break;

      case TILE_EXIT_DOWN:
        setWallBits(i, room, 191, 4);
        break;

      case TILE_EXIT_LEFT:
        setWallBits(i, room, 223, 2);
        break;

      case TILE_EXIT_RIGHT:
        setWallBits(i, room, 239, 1);
        break;

      default:
        break;

      }

    }

    // Removing the old layer keeps the manager holding only the current room.
    if (tileLayer != null) {

      layerManager.remove(tileLayer);

    }

    tileLayer = new TiledLayer(mapCols, mapRows, tileImage, 24, 24);

    for (int row = 0; row < mapRows; row++) {

      for (int col = 0; col < mapCols; col++) {

        // The tile images are numbered from 1, and TiledLayer treats 0 as an empty cell, so every
        // index is shifted by one.
        tileLayer.setCell(col, row, mapTiles[row * mapCols + col] + 1);

      }

    }

    layerManager.append(tileLayer);

    showProgress(70);
    showProgress(80);

    // Clears the active list of the previous room before new actors are added to it.
    for (int i = 0; i < Actor.actorCount; i++) {

      Actor.actors[i] = null;

    }

    Actor.actorCount = 0;

    // Every slot from 1 gets its pooled actor back with life 0, so slots not used by this room are
    // not alive.
    for (int i = 1; i < sprites.length; i++) {

      sprites[i] = null;
      sprites[i] = Actor.player[i];
      sprites[i].listIndex = (byte) i;
      sprites[i].life = 0;

    }

    int pos = 0;

    spriteCount = spriteData[areaEventOffset[room] + pos++] & 0xff;
    alertFlag = alarmTimer > 0;

    // A skipped spawn lowers both spriteCount and i, so the next record reuses the same slot and
    // sprites[1..spriteCount] stays contiguous. If record 2 is skipped, record 3 is placed in slot
    // 2.
    for (int i = 1; i <= spriteCount; i++) {

      byte kind = spriteData[areaEventOffset[room] + pos++];
      byte keyId = 0;
      short sx = bytesToShort(spriteData[areaEventOffset[room] + pos++], spriteData[areaEventOffset[room] + pos++]);
      short sy = bytesToShort(spriteData[areaEventOffset[room] + pos++], spriteData[areaEventOffset[room] + pos++]);

      // The bell's 5 bytes are already read, so skipping it needs no extra position change.
      if (kind == Actor.KIND_BELL && unlockFlags[6] > 0) {

        spriteCount--;
        i--;

      } else {

        // Keys and cake bombs carry an id byte and are not spawned again once slot id +
        // UNLOCK_BASE is nonzero.
        if (kind != Actor.KIND_KEY && kind != Actor.KIND_CAKE_BOMB) {

          if (kind == Actor.KIND_DUSTER) {

            if (unlockFlags[4] > 0) {

              spriteCount--;
              i--;
              continue;

            }

          } else if (kind == Actor.KIND_BOSS && unlockFlags[unlockFlags.length - 1] > 0) {

            // A skipped boss still consumes its remaining 6 bytes (minX, maxX, life, state).
            pos += 6;
            spriteCount--;
            i--;
            continue;

          }

        } else {

          keyId = spriteData[areaEventOffset[room] + pos++];

          if (unlockFlags[keyId + UNLOCK_BASE] > 0) {

            spriteCount--;
            i--;
            continue;

          }

        }

        initSprite(i, kind, sx, sy);

        Actor actor = sprites[i];

        switch (kind) {

        case Actor.KIND_BLOCK:
          actor.paletteBank = 96;
          addActive(i);
          break;

        case Actor.KIND_RAT:
        case Actor.KIND_ROBOT:
        case Actor.KIND_BOSS:
          actor.paletteBank = (short) (actor.kind == Actor.KIND_RAT ? 112 : actor.kind == Actor.KIND_ROBOT ? 96 : 128);
          actor.minX = bytesToShort(spriteData[areaEventOffset[room] + pos++], spriteData[areaEventOffset[room] + pos++]);
          actor.maxX = bytesToShort(spriteData[areaEventOffset[room] + pos++], spriteData[areaEventOffset[room] + pos++]);
          actor.life = spriteData[areaEventOffset[room] + pos++];
          actor.state = spriteData[areaEventOffset[room] + pos++];

          // Bit 0x10 of the state byte is the facing flag; it is moved into facing and removed
          // from the state.
          if ((actor.state & 0x10) != 0) {

            actor.facing = 1;
            actor.state &= ~0x10;

          } else {

            actor.facing = 0;

          }

          // While the alarm runs, enemies stored in state 2 start in state 1.
          if (alarmTimer > 0 && actor.state == 2) {

            actor.state = 1;

          }

          break;

        case Actor.KIND_WEB:
          actor.paletteBank = 80;
          addActive(i);
          break;

        case Actor.KIND_KEY_DOOR:
        case Actor.KIND_TASK_DOOR:
          actor.paletteBank = (short) (actor.kind == Actor.KIND_KEY_DOOR ? 176 : 32);
          // For doors, life holds the key id or the task index.
          actor.life = spriteData[areaEventOffset[room] + pos++];
          addActive(i);
          // x/24>>3 and y/24/6 turn pixels into cells. x 400 is tile 16, which is cell 2. Bit 4
          // marks a door on the minimap, and bit 8 one whose key is held or whose task is done.
          markRoom(actor.x / 24 >> 3, actor.y / 24 / 6, room, CELL_DOOR);

          // A key door counts as opened on the minimap when exactly one of its key is held, and a
          // task door once currentTask has moved past its task.
          if (kind == Actor.KIND_KEY_DOOR && unlockFlags[actor.life + UNLOCK_BASE] == 1) {

            markRoom(actor.x / 24 >> 3, actor.y / 24 / 6, room, CELL_KEY_DOOR);
            break;

          }

          if (kind == Actor.KIND_TASK_DOOR && currentTask > actor.life) {

            markRoom(actor.x / 24 >> 3, actor.y / 24 / 6, room, CELL_KEY_DOOR);

          }

          break;

        case Actor.KIND_ELEVATOR:
          actor.paletteBank = 48;
          actor.minX = bytesToShort(spriteData[areaEventOffset[room] + pos++], spriteData[areaEventOffset[room] + pos++]);
          actor.maxX = bytesToShort(spriteData[areaEventOffset[room] + pos++], spriteData[areaEventOffset[room] + pos++]);
          actor.life = spriteData[areaEventOffset[room] + pos++];
          addActive(i);
          break;

        case Actor.KIND_LOLLIPOP:
          actor.paletteBank = 160;
          actor.life = 1;
          break;

        case Actor.KIND_WINE:
          actor.paletteBank = 176;
          actor.life = 2;
          break;

        case Actor.KIND_DUSTER:
          actor.paletteBank = 0;
          break;

        case Actor.KIND_CAKE_BOMB:
          actor.paletteBank = 96;
          actor.life = keyId;
          break;

        case Actor.KIND_SWITCH:
          actor.state = 0;
          actor.paletteBank = 48;
          actor.life = spriteData[areaEventOffset[room] + pos++];
          break;

        case Actor.KIND_KEY:
          actor.paletteBank = 96;
          actor.life = keyId;
          break;

        case Actor.KIND_MILK:
          actor.paletteBank = 80;
          break;

        case Actor.KIND_CLOAK:
          actor.paletteBank = 96;
          actor.life = 3;
          break;

        case Actor.KIND_STONES:
          actor.paletteBank = 160;
          break;

        case Actor.KIND_BELL:
          actor.paletteBank = 160;
          actor.life = 6;
          break;

        case Actor.KIND_SAVE_POINT:
          // Bit 16 makes drawMinimap draw a dot for the save point.
          markRoom(actor.x / 24 >> 3, actor.y / 24 / 6, room, 16);
          actor.paletteBank = 32;
          actor.state = 1;
          break;

        case Actor.KIND_BOMB_POINT:
          actor.state = 0;
          actor.paletteBank = 80;
          actor.life = spriteData[areaEventOffset[room] + pos++];
          break;

        default:
          break;

        }

      }

    }

    showProgress(90);

    // After the spawns come reinforceCount pairs of shorts, then a count of byte pairs. auxBytes
    // has 8 slots, so at most 4 pairs fit.
    reinforceCount = spriteData[areaEventOffset[room] + pos++];
    reinforcePoints = null;
    reinforcePoints = new short[reinforceCount * 2];

    for (int i = 0; i < reinforceCount * 2; i += 2) {

      reinforcePoints[i] = bytesToShort(spriteData[areaEventOffset[room] + pos++], spriteData[areaEventOffset[room] + pos++]);
      reinforcePoints[i + 1] = bytesToShort(spriteData[areaEventOffset[room] + pos++], spriteData[areaEventOffset[room] + pos++]);

    }

    bytePairCount = spriteData[areaEventOffset[room] + pos++];

    for (int i = 0; i < bytePairCount * 2; i++) {

      auxBytes[i] = spriteData[areaEventOffset[room] + pos++];

    }

    showProgress(100);

    // Leaves the loading state that the caller pushed.
    popState();

  }

  /**
   * ORs bits into the flags of a cell of room. Cells that are still zero are left unchanged, so
   * marks only land in rooms whose outline exists; enterMap draws the outline before spawning.
   */
  public static final void markRoom(int cellX, int cellY, int room, int bits) {

    int base = areaY[room] * gridW + areaX[room];

    if (visitedMap[base + cellY * gridW + cellX] != 0) {

      visitedMap[base + cellY * gridW + cellX] |= bits;

    }

  }

  /**
   * Changes room when sam stands on an exit tile and holds or presses its direction. It returns
   * true only when a room was entered, and paint then skips actor updates for that frame.
   */
  final boolean tryLeaveRoom() {

    // The tile checked is the one under the point 12 px right of and 12 px above sam's position.
    int exitKind = tileTypes[mapTiles[(sam.y - 12) / 24 * mapCols + (sam.x + 12) / 24]] & 0xf0;

    if (exitKind >= TILE_EXIT_UP && exitKind <= TILE_EXIT_RIGHT) {

      // Room origin in world pixels, 192 by 144 per cell.
      int worldX = areaX[currentMap] * 192;
      int worldY = areaY[currentMap] * 144;

      switch (exitKind) {

      case TILE_EXIT_UP:
        // Leaving upward also needs height above 24. Every exit needs its direction held or
        // just pressed.
        if (!keyDown[KEY_UP] && menuSelection != KEY_UP || sam.height <= 24) {

          return false;

        }

        worldX += sam.x;
        // The target point lies just outside the room on the exit side: 25 px above it, 47 px
        // below its bottom, 48 px to its left or 24 px past its right edge.
        worldY -= 25;
        break;

      case TILE_EXIT_DOWN:
        if (!keyDown[KEY_DOWN] && menuSelection != KEY_DOWN) {

          return false;

        }

        worldX += sam.x;
        worldY += mapPixelHeight + 47;
        sam.setAnimation(Actor.ANIM_STAND);
        break;

      case TILE_EXIT_LEFT:
        if (!keyDown[KEY_LEFT] && menuSelection != KEY_LEFT) {

          return false;

        }

        worldY += sam.y;
        worldX -= 48;
        break;

      case TILE_EXIT_RIGHT:
        if (!keyDown[KEY_RIGHT] && menuSelection != KEY_RIGHT) {

          return false;

        }

        worldY += sam.y;
        worldX += mapPixelWidth + 24;
        break;

      default:
        break;

      }

      sam.setMotion(0, 0, 0);

      // Example: leaving right from a one-cell room at grid x 2 gives worldX 384 + 192 + 24 = 600,
      // tile 25, which lies in the area covering grid x 3. sam.x becomes 600 - 576 = 24 there.
      int area = findArea(worldX / 24, worldY / 24);

      if (area >= 0) {

        // enterMap pops this loading state when it finishes.
        pushState(16);
        enterMap(area);

        sam.x = (short) (worldX - areaX[currentMap] * 192);
        sam.y = (short) (worldY - areaY[currentMap] * 144);
        sam.updateBounds();

        return true;

      }

      return false;

    }

    return false;

  }

  /**
   * Reads four bytes: the first three into bits 16 to 23, 8 to 15 and 0 to 7, and the fourth into
   * bits 24 to 31. The palette loader then forces the top byte to 0xff anyway.
   */
  static final int readInt24(InputStream stream) throws IOException {

    return (stream.read() << 16 & 0xff0000)
      | (stream.read() << 8 & 0xff00)
      | (stream.read() & 0xff)
      | (stream.read() << 24 & 0xff000000);

  }

  /**
   * Fills the buffer until the stream ends, as one read may return fewer bytes than asked.
   */
  static final void readBytes(InputStream stream, byte[] buffer) throws IOException {

    int count = 0;
    int read;

    // Stops when the buffer is full or a read returns 0 or -1.
    while (count < buffer.length
      && (read = stream.read(buffer, count, buffer.length - count)) > 0) {

      count += read;

    }

  }

  /**
   * Little endian: bytes 0x34 then 0x12 give 0x1234. Values from 0x8000 upward come out negative,
   * which is why loadMapData masks one of them with 0xffff.
   */
  static final short readShort(InputStream stream) throws IOException {

    return (short) ((stream.read() & 0xff) | (stream.read() << 8 & 0xff00));

  }

  /**
   * The same little-endian rule as readShort, for two bytes already in an array.
   */
  static final short bytesToShort(byte lo, byte hi) {

    return (short) ((lo & 0xff) | (hi << 8 & 0xff00));

  }

  /**
   * Mirrors a 4-bit frame: each row's bytes are written in reverse order with their two nibbles
   * swapped. A row 0x12, 0x34 becomes 0x43, 0x21. Only format 255 is handled.
   */
  static final void mirrorFrame(byte[] dst, int w, int h, int format,
      byte[] src, int offset) {

    int halfW = w >> 1;
    int srcIdx = 0;
    int dstIdx = 0;

    if (format == 255) {

      for (int row = 0; row < h; row++) {

        for (int col = halfW - 1; col >= 0; col--) {

          dst[offset + row * halfW + col] = (byte) ((src[offset + srcIdx] & 15) << 4
            | (src[offset + srcIdx] & 240) >>> 4);

          srcIdx++;

        }

      }

    }

  }

  /**
   * Copies (w * h) / 2 packed bytes for format 255 and reads nothing for any other format.
   */
  static final void readFramePixels(InputStream stream, int w, int h, int format,
      byte[] dst, int offset) throws IOException {

    if (format == 255) {

      for (int i = 0; i < (h * w) >> 1; i++) {

        dst[offset + i] = (byte) stream.read();

      }

    }

  }

  /**
   * Format 255 means one palette index byte per pixel. Any other format is a palette base, and
   * each byte holds two pixels, low nibble first. With base 32, byte 0x5A gives palette[42], then
   * palette[37].
   */
  static final void readTilePixels(InputStream stream, int w, int h, int format,
      int[] dst, int offset) throws IOException {

    if (format == 255) {

      for (int i = 0; i < w * h; i++) {

        dst[offset + i] = palette[stream.read()];

      }

    } else {

      for (int row = 0; row < h; row++) {

        for (int col = 0; col < w; col += 2) {

          int read = stream.read();

          dst[offset + row * w + col] = palette[(read & 15) + format];
          dst[offset + row * w + col + 1] = palette[((read >> 4) & 15)
            + format];

        }

      }

    }

  }

  /**
   * A filled circle tileSize/4 wide near the cell's lower right. With tileSize 8 it is 2 px wide
   * and starts 5 px into the cell.
   */
  private final void drawDot(Graphics graphics, int x, int y) {

    int half = tileSize >> 1;

    graphics.setColor(16711680);
    graphics.fillArc((x + tileSize - (half >> 1)) - 1,
      (y + tileSize - (half >> 1)) - 1, half >> 1, half >> 1, 0, 360);

  }

  private final void drawHorizontalWall(Graphics graphics, int x, int y) {

    graphics.drawLine(x, y, x + tileSize, y);

  }

  private final void drawVerticalWall(Graphics graphics, int x, int y) {

    graphics.drawLine(x, y, x, y + tileSize);

  }

  /**
   * Two squares of a quarter of tileSize at both ends of the edge; they leave the middle of the
   * edge open.
   */
  private final void drawHorizontalOpening(Graphics graphics, int x, int y) {

    graphics.fillRect(x, y - 1, tileSize >> 2, tileSize >> 2);
    graphics.fillRect(x + (tileSize >> 2) * 3, y - 1, tileSize >> 2,
      tileSize >> 2);

  }

  private final void drawVerticalOpening(Graphics graphics, int x, int y) {

    graphics.fillRect(x - 1, y, tileSize >> 2, tileSize >> 2);
    graphics.fillRect(x - 1, y + (tileSize >> 2) * 3, tileSize >> 2,
      tileSize >> 2);

  }

  /**
   * Arrows at the four screen edges that STATE_MAP draws while the map can scroll further in that
   * direction.
   */
  private final void drawNorthMarker(Graphics graphics) {

    graphics.drawLine(88, 0, 78, 7);
    graphics.drawLine(78, 7, 84, 7);
    graphics.drawLine(84, 7, 84, 12);
    graphics.drawLine(84, 12, 92, 12);
    graphics.drawLine(92, 12, 92, 7);
    graphics.drawLine(92, 7, 98, 7);
    graphics.drawLine(98, 7, 88, 0);

  }

  private final void drawSouthMarker(Graphics graphics) {

    graphics.drawLine(88, 203, 78, 196);
    graphics.drawLine(78, 196, 84, 196);
    graphics.drawLine(84, 196, 84, 191);
    graphics.drawLine(84, 191, 92, 191);
    graphics.drawLine(92, 191, 92, 196);
    graphics.drawLine(92, 196, 98, 196);
    graphics.drawLine(98, 196, 88, 203);

  }

  private final void drawWestMarker(Graphics graphics) {

    graphics.drawLine(0, 104, 7, 94);
    graphics.drawLine(7, 94, 7, 100);
    graphics.drawLine(7, 100, 12, 100);
    graphics.drawLine(12, 100, 12, 108);
    graphics.drawLine(12, 108, 7, 108);
    graphics.drawLine(7, 108, 7, 114);
    graphics.drawLine(7, 114, 0, 104);

  }

  private final void drawEastMarker(Graphics graphics) {

    graphics.drawLine(174, 104, 167, 94);
    graphics.drawLine(167, 94, 167, 100);
    graphics.drawLine(167, 100, 162, 100);
    graphics.drawLine(162, 100, 162, 108);
    graphics.drawLine(162, 108, 167, 108);
    graphics.drawLine(167, 108, 167, 114);
    graphics.drawLine(167, 114, 174, 104);

  }

  /**
   * Room tiles are drawn at y 40, below the HUD. Sprites are drawn from last to first, so sam in
   * slot 0 ends up on top. The carried actor shows on two of every four frames.
   */
  private final void drawRoom(Graphics graphics) {

    layerManager.paint(graphics, 0, 40);

    for (int i = spriteCount; i >= 0; i--) {

      sprites[i].draw(graphics);

    }

    if (Actor.carried != null && (frameCounter & 3) > 1) {

      Actor.carried.draw(graphics);

    }

  }

  /**
   * Draws the world grid from cell (mapX, mapY) at tileSize px per cell: cell fill colours, door
   * icons, save dots, walls and openings, then blinking task markers and sam's cell. mapX of -1
   * also adds a legend.
   */
  private final void drawMinimap(Graphics graphics, int mapX, int mapY) {

    int i;
    int j;
    int k;
    int color = 0;

    drawHeader(graphics);
    graphics.setColor(COLOR_FRAME);

    for (i = 40 + tileSize; i < 184; i += tileSize) {

      graphics.drawLine(0, i, 176, i);

    }

    for (i = tileSize; i < 176; i += tileSize) {

      graphics.drawLine(i, 41, i, 182);

    }

    // The last column and row to draw, limited to the grid so a view near the edge does not read
    // past it.
    i = (gridW - mapX >= viewTileCols ? mapX + viewTileCols : gridW);
    j = (gridH - mapY >= viewTileRows ? mapY + viewTileRows : gridH);
    k = 0;

    for (int cellY = mapY; cellY < j; cellY++) {

      for (int cellX = mapX; cellX < i; cellX++) {

        int px = (cellX - mapX) * tileSize;
        int py = 40 + (cellY - mapY) * tileSize;

        // The map can be scrolled to -1, which gives a blank margin column or row.
        if (cellY < 0 || cellX < 0) {

          continue;

        }

        byte flags = visitedMap[cellY * gridW + cellX];

        if (flags == 0) {

          continue;

        }

        if ((flags & FLAG_SET) != 0) {

          color = 8421504;

        }

        // Visited cells use their own colour, which overrides the one for seen cells.
        if ((flags & CELL_VISITED) != 0) {

          color = 1085456;

        }

        graphics.setColor(color);
        graphics.fillRect(px, py, tileSize, tileSize);

        if ((flags & CELL_DOOR) != 0) {

          graphics.setColor(16711680);

          if ((flags & CELL_KEY_DOOR) != 0) {

            graphics.setColor(255);

          }

          // The slash inside the door icon is drawn while bit 32 of the flags is clear.
          if ((flags & 32) == 0) {

            graphics.drawLine((px + (tileSize >> 2)),
              (py + (tileSize >> 2)), (px + (tileSize >> 1)),
              (py + (tileSize >> 2) * 3));

          }

          graphics.drawRect(px + (tileSize >> 2), py + (tileSize >> 2),
            tileSize >> 2, tileSize >> 1);

        }

        if ((flags & 16) != 0) {

          drawDot(graphics, px, py);

        }

        graphics.setColor(65280);

        byte walls = wallMap[cellY * gridW + cellX];

        // High-nibble walls are drawn first, so low-nibble openings draw over them.
        if ((walls & 128) != 0) {

          drawHorizontalWall(graphics, px, py);

        }

        if ((walls & 64) != 0) {

          drawHorizontalWall(graphics, px, py + tileSize);

        }

        if ((walls & 32) != 0) {

          drawVerticalWall(graphics, px, py);

        }

        if ((walls & 16) != 0) {

          drawVerticalWall(graphics, px + tileSize, py);

        }

        if ((walls & 8) != 0) {

          drawHorizontalOpening(graphics, px, py);

        }

        if ((walls & 4) != 0) {

          drawHorizontalOpening(graphics, px, py + tileSize);

        }

        if ((walls & 2) != 0) {

          drawVerticalOpening(graphics, px, py);

        }

        if ((walls & 1) != 0) {

          drawVerticalOpening(graphics, px + tileSize, py);

        }

      }

    }

    // The legend is drawn only while the map is scrolled to its leftmost column.
    if (mapX == -1) {

      graphics.setColor(16711680);

      graphics.drawRect(88, 139, 4, 8);
      graphics.drawLine(88, 139, 92, 147);
      graphics.fillArc(2, 171, 4, 4, 0, 360);

      graphics.setColor(255);

      graphics.drawRect(89, 155, 4, 8);
      graphics.drawLine(89, 155, 93, 163);
      graphics.drawRect(89, 171, 4, 8);

      graphics.setColor(8421504);

      graphics.drawString("\u5f53\u524d\u4f4d\u7f6e", 10, 128, 0);
      graphics.drawString("\u4efb\u52a1\u70b9", 10, 146, 0);
      graphics.drawString("\u4fdd\u5b58\u70b9", 10, 164, 0);
      graphics.drawString("\u65e0\u94a5\u5319\u7684\u95e8", 96, 128, 0);
      graphics.drawString("\u6709\u94a5\u5319\u7684\u95e8", 96, 146, 0);
      graphics.drawString("\u5df2\u6253\u5f00\u7684\u95e8", 96, 164, 0);

    }

    // Markers blink on a 16-frame cycle and are hidden on frame 0. Task markers use cell
    // coordinates from taskCoords, and for task 2 any marker whose markerDone entry is set is
    // left out.
    k = frameCounter & 15;

    if (k != 0) {

      // k << 20 puts k in the upper half of the red byte; the first four markers also add k << 12
      // in the green byte, and sam's cell uses k << 4 in the blue byte.
      graphics.setColor(k << 20);

      for (i = taskMarkerCount[currentTask] - 1; i >= 0; i--) {

        if (markerDone[i] != 0 && currentTask == 2) {

          continue;

        }

        if (k != 15) {

          if (i > 3) {

            graphics.setColor(k << 20);

          } else {

            graphics.setColor((k << 20) + (k << 12));

          }

        } else {

          graphics.setColor(COLOR_BLACK);

        }

        j = taskCoordIndex[currentTask] + i * 2;

        int relX = taskCoords[j] - mapX;
        int relY = taskCoords[j + 1] - mapY;

        if (relX >= 0 && relX < viewTileCols && relY >= 0
            && relY < viewTileRows) {

          graphics.fillRect(relX * tileSize + 1,
            (40 + relY * tileSize) + 1, tileSize - 1,
            tileSize - 1);

        }

      }

      if (mapX == -1) {

        graphics.fillRect(2, 155, 4, 4);

      }

      graphics.setColor(k << 4);

      // Sam's grid cell: room origin plus his position divided by the cell size.
      j = areaX[currentMap] + sam.x / 192;
      i = areaY[currentMap] + sam.y / 144;

      graphics.fillRect((j - mapX) * tileSize + 1, (40
        + (i - mapY) * tileSize)
        + 1, tileSize - 1, tileSize - 1);

      if (mapX == -1) {

        graphics.fillRect(3, 139, 4, 4);

      }

    }

  }

  /**
   * State 3 draws the title background, with a prompt box unless the title menu is showing. States
   * 0 to 2 draw logo frame state centred on white. Other values draw nothing beyond the initial
   * colour.
   */
  public static final void drawScreen(Graphics graphics, int state) {

    graphics.setColor(state == 3 ? COLOR_BLACK : COLOR_WHITE);

    switch (state) {

    case 3:
      graphics.setColor(COLOR_BLACK);
      graphics.fillRect(0, 0, 176, 208);
      graphics.drawImage(images[backgroundImage], 0, 40, 0);

      if (screenState != STATE_TITLE_MENU) {

        drawColorBox(graphics, 38, 168, 98, 24, COLOR_BLACK, COLOR_FRAME);
        graphics.setColor(COLOR_TEXT);

        drawWrappedText(graphics, 40, 170, "\u6309\u4efb\u610f\u952e\u5f00\u59cb", 96,
          24, false);

      }

      return;

    case 0:
    case 1:
    case 2:
      graphics.setColor(COLOR_WHITE);

      int offset = Actor.frameOffsets[state];
      int frameH = Actor.frameTable[state * 6 + 1] & 0xff;
      int frameW = Actor.frameTable[state * 6] & 0xff;

      graphics.fillRect(0, 0, 176, 208);

      int[] pixels = new int[frameH * frameW];
      int basePal = Actor.frameTable[state * 6 + 2] & 0xff;

      // Each byte gives two pixels, low nibble first, offset by the logo's palette base; a new int
      // array is allocated on every call.
      for (int i = 0; i < (frameW * frameH); i += 2) {

        pixels[i + 1] = palette[(basePal + ((framePixels[offset + (i >> 1)] >> 4) & 15))];

        pixels[i] = palette[(basePal + (framePixels[offset + (i >> 1)] & 15))];

      }

      graphics.drawRGB(pixels, 0, frameW, (176 - frameW) >> 1,
        (208 - frameH) >> 1, frameW, frameH, false);

      return;

    default:

    }

  }

  /**
   * Converts room pixels to tiles. Outside the room it returns 0, whose high nibble is no TILE_
   * kind.
   */
  public static final int tileTypeAt(int px, int py) {

    return mapTileAt(px / 24, py / 24);

  }

  public static final int mapTileAt(int tx, int ty) {

    if (tx >= 0 && tx < mapCols && ty >= 0 && ty < mapRows) {

      return tileTypes[mapTiles[ty * mapCols + tx]];

    }

    return 0;

  }

  /**
   * Moves forward only while a full page of six labels still fits after the cursor.
   */
  private final void nextPage(String[] labels) {

    if (menuCursor + 6 < labels.length) {

      menuCursor++;

    }

  }

  private final void prevPage(String[] labels) {

    if (menuCursor > 0) {

      menuCursor--;

    }

  }

  /**
   * drawRect covers one pixel more than fillRect in each direction, so the border lies just
   * outside the fill on the right and bottom.
   */
  static final void drawColorBox(Graphics graphics, int x, int y, int w, int h,
      int fillColor, int borderColor) {

    graphics.setColor(fillColor);
    graphics.fillRect(x, y, w, h);
    graphics.setColor(borderColor);
    graphics.drawRect(x, y, w, h);

  }

  /**
   * Eases each axis toward its target in steps of 16, 8 or 4 px and snaps once within 4. From 0
   * toward 30 the view goes 16, 24, 28, 30.
   */
  final void scrollView(int targetX, int targetY) {

    if (targetX > viewX + 16) {

      viewX += 16;

    } else if (targetX > viewX + 8) {

      viewX += 8;

    } else if (targetX > viewX + 4) {

      viewX += 4;

    } else if (targetX < viewX - 16) {

      viewX -= 16;

    } else if (targetX < viewX - 8) {

      viewX -= 8;

    } else if (targetX < viewX - 4) {

      viewX -= 4;

    } else {

      viewX = targetX;

    }

    if (targetY > viewY + 16) {

      viewY += 16;

    } else if (targetY > viewY + 8) {

      viewY += 8;

    } else if (targetY > viewY + 4) {

      viewY += 4;

    } else if (targetY < viewY - 16) {

      viewY -= 16;

    } else if (targetY < viewY - 8) {

      viewY -= 8;

    } else if (targetY < viewY - 4) {

      viewY -= 4;

    } else {

      viewY = targetY;

    }

  }

  /**
   * Frame of the menu screens: bars at the top (0 to 40) and bottom (184 to 208) with a black body
   * between them.
   */
  final void drawHeader(Graphics graphics) {

    graphics.setColor(COLOR_FRAME);
    graphics.fillRect(0, 0, 176, 40);
    graphics.fillRect(0, 184, 176, 24);

    graphics.setColor(COLOR_BLACK);
    graphics.fillRect(0, 41, 176, 143);
    graphics.setColor(COLOR_TEXT);
    graphics.drawLine(0, 40, 176, 40);
    graphics.drawLine(0, 183, 176, 183);

  }

  /**
   * Lists nonzero unlockFlags entries, seven rows from scrollX onward. Key slots are labelled with
   * their string plus a suffix. Entries with a zero count leave their row empty, and BACK pops the
   * screen.
   */
  final void drawBagMenu(Graphics graphics) {

    drawHeader(graphics);
    graphics.setColor(COLOR_WHITE);
    graphics.drawString("\u5b9d\u8d1d", 72, 12, 0);
    drawSoftKeys(graphics, backLabels, COLOR_WHITE);

    // Item slots plus one per string pair. Scrolling stops at maxSlide - 8.
    int maxSlide = UNLOCK_BASE + (stringRefs.length >> 1);

    if (menuSelection == KEY_UP) {

      if (scrollX > 0) {

        scrollX--;

      }

    } else if (menuSelection == KEY_DOWN) {

      if (scrollX < maxSlide - 8) {

        scrollX++;

      }

    } else if (menuSelection == KEY_BACK) {

      popState();
      return;

    }

    for (int i = 0; i < 7; i++) {

      if (unlockFlags[scrollX + i] == 0) {

        continue;

      }

      String label;

      if (scrollX + i >= UNLOCK_BASE) {

        label = getString(scrollX + i - UNLOCK_BASE) + "\u94a5\u5319";

      } else {

        label = keyItemNames[scrollX + i];

      }

      graphics.setColor(COLOR_TEXT);
      graphics.drawString(label, 8, 42 + i * 20, 0);

      String countText = String.valueOf(unlockFlags[scrollX + i]);

      int textWidth = graphics.getFont().stringWidth(countText);

      graphics.setColor(COLOR_WHITE);
      graphics
        .drawString(countText, 168 - textWidth, 42 + i * 20, 0);

    }

    // The bar grows with the last visible row: 140 * (scrollX + 7) / maxSlide, full once the end
    // is shown.
    graphics.setColor(COLOR_TEXT);
    graphics.fillRect(172, 42, 3,
      scrollX + 7 >= maxSlide ? 140 : 140 * (scrollX + 7) / maxSlide);

  }

  /**
   * scrollX is the pixel offset of the text and scrollY its height, measured when the screen was
   * set up. UP and DOWN move by 20 px within 0 and height - 140; OK or BACK pops.
   */
  final void drawScrollingText(Graphics graphics, String text) {

    if (menuSelection == KEY_UP) {

      if (scrollX > 0) {

        scrollX -= 20;

        if (scrollX < 0) {

          scrollX = 0;

        }

        scrollDirty = true;

      }

    } else if (menuSelection == KEY_DOWN) {

      // With a 300 px text the offset stops at 160, so the last 140 px fill the view.
      if (scrollX < scrollY - 140) {

        scrollX += 20;

        if (scrollX >= scrollY - 140) {

          scrollX = scrollY - 140;

        }

        if (scrollX < 0) {

          scrollX = 0;

        }

        scrollDirty = true;

      }

    } else if (menuSelection == KEY_BACK || menuSelection == KEY_OK) {

      popState();
      return;

    }

    if (scrollDirty) {

      graphics.setClip(0, 40, 176, 144);
      graphics.setColor(COLOR_BLACK);
      graphics.fillRect(0, 41, 176, 142);
      graphics.setColor(COLOR_TEXT);

      drawWrappedText(graphics, 3, 42 - scrollX, text, 168, 20, false);

      graphics.setColor(COLOR_TEXT);
      graphics.fillRect(172, 42, 3,
        scrollX + 140 >= scrollY ? 140 : 140 * (scrollX + 140) / scrollY);

      scrollDirty = false;
      graphics.setClip(0, 0, 176, 208);

    }

  }

  /**
   * Drops the carried actor, clears visited flags and pops back to the title. STATE_TITLE must be
   * on the stack, as it is the base state below every push, or popState runs off the stack.
   */
  void returnToMenu() {

    Actor.carried = null;

    for (int i = 0; i < visitedMap.length; i++) {

      visitedMap[i] = 0;

    }

    if (sam != null) {

      sam.facing = 0;

    }

    while (screenState != STATE_TITLE) {

      popState();

    }

    menuSelection = -1;
    screenDirty = true;

  }

  /**
   * Draws or, with measureOnly, only measures text wrapped to maxWidth and returns its height,
   * (lines + 1) * lineH. Three lines at 20 px return 60. Characters above 255 count as 16 px wide.
   */
  static int drawWrappedText(Graphics graphics, int x, int y, String text,
      int maxWidth, int lineH, boolean measureOnly) {

    Font font = graphics.getFont();
    int lines = 0;
    int lineWidth = 0;
    int startX = x;

    for (int i = 0; i < text.length(); i++) {

      char ch = text.charAt(i);

      if (ch == '\n') {

        lineWidth = 0;
        x = startX;
        lines++;
        continue;

      }

      // '^', '$' and '~' switch the text color
      if (ch == '^') {

        graphics.setColor(16776960);
        continue;

      }

      if (ch == '$') {

        graphics.setColor(255);
        continue;

      }

      if (ch == '~') {

        graphics.setColor(COLOR_TEXT);
        continue;

      }

      // Colour markers take no width.
      int charW = ch > 255 ? 16 : font.charWidth(ch);

      int charX;
      // A character that would overflow starts the next line at startX.
      if (lineWidth + charW > maxWidth) {

        lineWidth = charW;
        charX = startX;
        lines++;

      } else {

        charX = x + lineWidth;
        lineWidth += charW;

      }

      int charY = y + lines * lineH;

      // Only rows between y 2 and 180 are drawn, so scrolled-out lines cost no drawing.
      if (!measureOnly && charY < 180 && charY >= 2) {

        graphics.drawChar(ch, charX, charY, 0);

      }

    }

    return (lines + 1) * lineH;

  }

  public void paint(Graphics graphics) {

    int i;
    int j;
    int k;
    int m;
    byte cellFlags;

    // The newest key press becomes this frame's menu choice. clearInputState at the end of paint
    // clears it; pendingKey is taken now, so a press made during paint waits for the next frame.
    if (pendingKey != -1) {

      menuSelection = pendingKey;
      pendingKey = -1;

    }

    // Proportional face, plain style, small size.
    Font font = Font.getFont(64, 0, 8);
    graphics.setFont(font);

    // The clip stops at 204, so the bottom 4 px are not drawn in most states.
    graphics.setClip(0, 0, 176, 204);

    switch (screenState) {

    case STATE_INTRO:
    case STATE_FIRST_LOGO:
    case STATE_SECOND_LOGO:
    case STATE_THIRD_LOGO:
    case STATE_TITLE:
      // State 0 falls through at once and shows logo 0. States 1 to 3 wait until frameCounter
      // passes 15, then advance and draw the next screen once; state 3 becomes the title.
      if (screenState != STATE_INTRO
          && (screenState <= STATE_INTRO || screenState >= STATE_TITLE || frameCounter <= 15)) {

        if (screenState == STATE_TITLE && screenDirty) {

          drawScreen(graphics, 3);

          playMusic(6, 1);

          screenDirty = false;

          break;

        }

        // Any key on the title opens the title menu.
        if (menuSelection != -1 && screenState == STATE_TITLE) {

          pushState(STATE_TITLE_MENU);
          drawScreen(graphics, 3);

        }

        break;

      }

      // The new screen is drawn only on the frame it is entered.
      screenState++;
      drawScreen(graphics, screenState - 1);
      frameCounter = 0;

      break;

    case STATE_TITLE_MENU:
      if (screenDirty) {

        drawScreen(graphics, 3);
        screenDirty = false;

      }

      // LEFT wraps the cursor backward and plays the slide in reverse from its end; RIGHT wraps
      // forward and plays it from the start.
      if (menuSelection == KEY_LEFT) {

        if (menuCursor == 0) {

          menuCursor = titleMenuItems.length - 1;

        } else {

          menuCursor--;

        }

        slidingBack = true;
        slideStep = menuSlideSteps;

      } else if (menuSelection == KEY_RIGHT) {

        if (menuCursor == (titleMenuItems.length - 1)) {

          menuCursor = 0;

        } else {

          menuCursor++;

        }

        slidingBack = false;
        slideStep = 0;

      } else if (menuSelection == KEY_OK) {

        resetSlide();

        switch (menuCursor) {

        case 0:
          // Loading pushes 16 and enterMap pops it. Then play, the new task text (26) and the
          // story (29) are pushed, so the story shows first and each pop reveals the next.
          pushState(16);
          showProgress(0);
          initGame();
          selectTask(0);
          enterMap(startArea);

          graphics.setColor(COLOR_BLACK);
          graphics.fillRect(0, 0, 176, 208);

          sam.x = startX;
          sam.y = startY;
          sam.setAnimation(Actor.ANIM_STAND);

          pushState(STATE_PLAY);
          pushState(26);
          pushState(29);

          break;

        case 1:
          if (hasSave) {

            pushState(16);
            showProgress(0);

            initGame();
            loadGame();
            selectTask(currentTask);
            enterMap(currentMap);
            sam.setAnimation(Actor.ANIM_STAND);

            // Clears the two low bits of x and adds 2 to y unless its two low bits are set: x 101
            // becomes 100, y 100 becomes 102.
            sam.x &= ~3;

            if ((sam.y & 3) != 3) {

              sam.y += 2;

            }

            pushState(STATE_PLAY);

          }

          break;

        case 2:
          pushState(15);

          break;

        case 3:
          pushState(22);
          menuCursor = 0;
          return;

        case 4:
          pushState(17);
          menuCursor = 0;
          return;

        case 5:
          // Ends the loop in run, which then shuts the application down.
          running = false;
          break;

        default:
          break;

        }

      } else if (menuSelection == KEY_BACK) {

        popState();

      }

      if (screenState == STATE_TITLE_MENU) {

        drawColorBox(graphics, 48, 160, 80, 20, COLOR_BLACK, COLOR_FRAME);
        graphics.setClip(48, 160, 80, 20);

        // slide the two visible entries between positions
        if (!slidingBack && slideStep < menuSlideSteps) {

          slideStep++;

          prevMenuIndex = menuCursor - 1;
          nextMenuIndex = menuCursor;

          if (prevMenuIndex < 0) {

            prevMenuIndex = titleMenuItems.length - 1;

          }

        } else if (slidingBack && slideStep > 0) {

          slideStep--;

          nextMenuIndex = menuCursor + 1;
          prevMenuIndex = menuCursor;

          if (nextMenuIndex >= titleMenuItems.length) {

            nextMenuIndex = 0;

          }

        }

        // The continue entry is greyed when no save exists.
        if (prevMenuIndex == 1 && !hasSave) {

          graphics.setColor(8355711);

        } else {

          graphics.setColor(COLOR_TEXT);

        }

        // slideStep runs from 0 to 6 and shifts both labels by 12 px per step, so the row slides
        // 72 px in total.
        graphics
          .drawString(titleMenuItems[prevMenuIndex], 54 - slideStep
            * 72 / menuSlideSteps, 160, 0);

        if (nextMenuIndex == 1 && !hasSave) {

          graphics.setColor(8355711);

        } else {

          graphics.setColor(COLOR_TEXT);

        }

        graphics
          .drawString(titleMenuItems[nextMenuIndex], 130 - slideStep
            * 72 / menuSlideSteps, 160, 0);

        graphics.setClip(0, 0, getWidth(), getHeight());

      }

      drawColorBox(graphics, 138, 182, 36, 20, COLOR_BLACK, COLOR_FRAME);
      drawSoftKeys(graphics, okLabels, COLOR_TEXT);

      break;

    case STATE_PLAY:
    case STATE_MESSAGE:
    case STATE_TELESCOPE: {
      // Death fades the screen from red through state 21.
      if (sam.life <= 0) {

        progressValue = 16711680;

        playMusic(5, 1);
        pushState(21);

        return;

      }

      // On task completion the door of the finished task is marked opened, the next task is
      // selected, and state 12 shows the message on top of state 26, the new task text. After the
      // last task, state 33 replaces play and the ending text is pushed on top.
      if (taskReady()) {

        playMusic(7, 1);

        if (currentTask < taskCount - 1) {

          pushState(26);

          // Door entries are groups of four: area, x, y, id. i starts at 3, the id field.
          for (i = 3; i < spriteEvents.length; i += 4) {

            if (currentTask == (spriteEvents[i] - EVENT_TASK_OFFSET)) {

              markRoom(spriteEvents[i - 2] / 24 >> 3,
                spriteEvents[i - 1] / 24 / 6, spriteEvents[i - 3], CELL_KEY_DOOR);

              break;

            }

          }

          selectTask(currentTask + 1);

          statusMessage = "\u4efb\u52a1\u5b8c\u6210\uff01";
          messageTimer = 1;

          pushState(12);

        } else {

          screenState = 33;

          pushState(31);

        }

        // The return skips the clearInputState at the end of paint, so it is done here.
        clearInputState();

        return;

      }

      if (menuSelection != -1) {

        // In telescope mode only LOOK is handled, and it pops back to play.
        if (screenState == STATE_TELESCOPE) {

          if (menuSelection == KEY_LOOK) {

            popState();

          }

        } else {

          if (menuSelection == KEY_BACK) {

            pushState(STATE_MAIN_MENU);
            menuCursor = 0;

            break;

          }

          // A switch key while the bar is open moves to the next owned item among slots 0 to 3,
          // trying at most four; while closed it only opens the bar. Either way the bar stays open
          // 20 more frames.
          if (menuSelection == KEY_PREV_ITEM) {

            if (bagSlide == BAG_SLIDE_MAX) {

              for (i = 0; i < BAG_SLIDE_MAX; i++) {

                selectedItem--;

                if (selectedItem < 0) {

                  selectedItem = 3;

                }

                if (unlockFlags[selectedItem] > 0) {

                  break;

                }

              }

            }

            if (bagSlide == 0) {

              itemBarOpen = true;

            }

            bagTimer = 20;

          } else if (menuSelection == KEY_NEXT_ITEM) {

            if (bagSlide == BAG_SLIDE_MAX) {

              for (i = 0; i < BAG_SLIDE_MAX; i++) {

                selectedItem++;

                if (selectedItem > 3) {

                  selectedItem = 0;

                }

                if (unlockFlags[selectedItem] > 0) {

                  break;

                }

              }

            }

            if (bagSlide == 0) {

              itemBarOpen = true;

            }

            bagTimer = 20;

          } else if (menuSelection == KEY_LOOK) {

            pushState(STATE_TELESCOPE);
            panX = 0;
            panY = 0;

          } else if (menuSelection == KEY_MAP) {

            // Centres the map on sam's cell, limited to -1 so the margin column and row stay
            // reachable.
            scrollX = (areaX[currentMap] + sam.x / 192) - (viewTileCols >> 1);
            scrollY = (areaY[currentMap] + sam.y / 144) - (viewTileRows >> 1);

            if (scrollX < -1) {

              scrollX = -1;

            }

            if (scrollY < -1) {

              scrollY = -1;

            }

            pushState(STATE_MAP);

            break;

          }

        }

      }

      // tryLeaveRoom is not run in telescope mode, so the player cannot leave the room while
      // panning.
      boolean blocked = screenState == STATE_TELESCOPE ? false : tryLeaveRoom();

      // After a room change actors are not updated that frame, and the carried actor is dropped.
      if (!blocked) {

        if (alarmTimer > 0) {

          alarmTimer--;

        }

        for (i = 0; i <= spriteCount; i++) {

          sprites[i].update();

        }

        if (Actor.carried != null) {

          Actor.carried.update();

        }

      } else {

        Actor.carried = null;

      }

      int playerX = sam.x;
      short playerY = sam.y;

      // Marks sam's current cell as visited for the minimap and the map statistic.
      visitedMap[(areaY[currentMap] + playerY / 144) * gridW
        + areaX[currentMap] + playerX / 192] |= CELL_VISITED;

      // look ahead in the facing direction
      if (sam.facing == 0) {

        playerX += 16;

      } else {

        playerX -= 16;

      }

      // Keeps the 176 px view inside the room. With width 384, playerX 200 gives camX 128; playerX
      // 300 is past 284, so camX stays at 208.
      int camX;

      if (playerX <= 72) {

        camX = 0;

      } else if (playerX >= mapPixelWidth - 100) {

        camX = mapPixelWidth - 176;

      } else {

        camX = playerX - 72;

      }

      // Vertically the view is 144 px tall and is clamped the same way.
      int camY;

      if (playerY <= 96) {

        camY = 0;

      } else if (playerY >= mapPixelHeight - 48) {

        camY = mapPixelHeight - 144;

      } else {

        camY = playerY - 95;

      }

      if (screenState != STATE_TELESCOPE) {

        if (!blocked && !firstFrame) {

          scrollView(camX, camY);

        } else {

          viewX = camX;
          viewY = camY;
          firstFrame = false;

        }

      } else {

        // One direction per frame, in order right, left, up, down, each by 4 px within the pan
        // limits and the room.
        if (keyHeld[KEY_RIGHT]) {

          if (panX < PAN_MAX_X && camX + panX < mapPixelWidth - 176) {

            panX += 4;

          }

        } else if (keyHeld[KEY_LEFT]) {

          if (panX > -PAN_MAX_X && camX + panX > 3) {

            panX -= 4;

          }

        } else if (keyHeld[KEY_UP]) {

          if (panY > -PAN_MAX_Y && camY + panY > 3) {

            panY -= 4;

          }

        } else if (keyHeld[KEY_DOWN] && panY < PAN_MAX_Y && camY + panY < mapPixelHeight - 144) {

          panY += 4;

        }

        viewX = camX + panX;
        viewY = camY + panY;

      }

      // The window matches the room view, which drawRoom paints at y 40.
      layerManager.setViewWindow(viewX, viewY, 176, 144);

      if (shieldTimer > 0) {

        // The shield drains twice as fast while the alarm runs. In its last 20 ticks paletteBank
        // alternates between 80 and 112 every two ticks.
        shieldTimer -= (alarmTimer > 0 ? 2 : 1);

        if (shieldTimer <= 0) {

          sam.paletteBank = 80;

        } else if (shieldTimer < 20) {

          if ((shieldTimer & 3) < 2) {

            sam.paletteBank = 80;

          } else {

            sam.paletteBank = 112;

          }

        }

      }

      drawRoom(graphics);
      Actor.drawEffects(graphics);

      graphics.drawImage(images[hudImage], 0, 0, 0);

      graphics.setColor(COLOR_BLACK);
      graphics.fillRect(0, 38, 176, 2);
      graphics.setColor(COLOR_BLACK);
      graphics.fillRect(0, 184, 176, 2);
      graphics.setColor(COLOR_TEXT);
      graphics.fillRect(0, 185, 176, 2);

      if (alarmTimer > 0 && (frameCounter & 1) == 0) {

        graphics.setColor(8323072);

      } else {

        graphics.setColor(COLOR_FRAME);

      }

      graphics.fillRect(0, 186, 176, 22);

      // One bar per life point, 8 px apart. Bar k is drawn in red minus k * redFadeStep, for
      // example 16711680 - 3329280 = 13382400 for k 1.
      for (k = 0; k < sam.life; k++) {

        graphics.setColor(16711680 - (redFadeStep * k));

        graphics.fillRect(18 + k * 8, 31, 8, 3);

      }

      // digitImage is a strip of glyphs 9 px apart. Shifting it by digit * 9 inside a 9 px clip
      // shows one digit: for stones 37 the tens glyph is at x 53 and shows digit 3. Only two digits
      // are shown, so stones are expected to stay within 0..99.
      graphics.setClip(79, 24, 9, 12);
      graphics.drawImage(images[digitImage], 80 - (stones / 10) * 9, 25,
        0);

      graphics.setClip(89, 24, 9, 12);
      graphics.drawImage(images[digitImage], 90 - (stones % 10) * 9, 25,
        0);

      graphics.setClip(0, 0, 176, 208);

      if (shieldTimer >= 10) {

        graphics.drawImage(images[cloakOnImage], 165, 27, 0);

        // One 3 px bar per 5 shield ticks: 23 ticks give 4 bars.
        for (k = (shieldTimer / 5) - 1; k >= 0; k--) {

          graphics.setColor(COLOR_WHITE - (whiteFadeStep2 * k));

          graphics.fillRect(116 + k * 3, 30, 3, 3);

        }

      }

      if (alarmTimer > 0) {

        if ((frameCounter & 1) == 1) {

          graphics.drawImage(images[alarmImage], 165, 12, 0);

        }

        // One 5 px bar per 10 alarm ticks.
        for (k = (alarmTimer / 10) - 1; k >= 0; k--) {

          graphics.setColor(COLOR_WHITE - (whiteFadeStep * k));

          graphics.fillRect(118 + k * 5, 15, 5, 3);

        }

      }

      graphics.setColor(COLOR_WHITE);
      graphics.drawString("\u83dc\u5355", 4, 185, 0);

      // While bagTimer runs, the bar opens one step per frame up to 4, then shows the selection
      // frame and counts down; at 0 it closes step by step. Icons spread left by 5, 10 and 15 px
      // per step, and the selection frame at 83 + 20 * selectedItem sits around them once open.
      if (itemBarOpen) {

        if (bagTimer != 0) {

          if (bagSlide < BAG_SLIDE_MAX) {

            bagSlide++;

          } else {

            graphics.setColor(COLOR_WHITE);
            graphics.drawRoundRect(83 + selectedItem * 20, 187, 19, 19,
              4, 4);
            bagTimer--;

          }

        } else {

          bagSlide--;

          if (bagSlide == 0) {

            itemBarOpen = false;

          }

        }

        graphics.drawImage(images[bigButtonImage], 163, 191, 0);

        if (unlockFlags[3] > 0) {

          graphics.drawImage(images[cloakImage], 146, 190, 0);

        } else {

          graphics.drawImage(images[noCloakImage], 146, 190, 0);

        }

        if (unlockFlags[2] > 0) {

          graphics.drawImage(images[wineImage], 146 - 5 * bagSlide, 190,
            0);

        } else {

          graphics.drawImage(images[noWineImage], 146 - 5 * bagSlide, 190,
            0);

        }

        if (unlockFlags[1] > 0) {

          graphics.drawImage(images[lollipopImage], 146 - 10 * bagSlide, 190,
            0);

        } else {

          graphics.drawImage(images[noLollipopImage], 146 - 10 * bagSlide, 190,
            0);

        }

        graphics.drawImage(images[weaponImage], 146 - 15 * bagSlide, 190,
          0);
        graphics.drawImage(images[buttonImage], 134 - 15 * bagSlide, 191,
          0);

        // The selected item is drawn again on top, so it shows even when its greyed icon was drawn
        // first.
        switch (selectedItem) {

        case 3:
          graphics.drawImage(images[cloakImage], 146, 190, 0);

          break;

        case 2:
          graphics.drawImage(images[wineImage], 146 - 5 * bagSlide, 190,
            0);

          break;

        case 0:
          graphics.drawImage(images[weaponImage], 146 - 15 * bagSlide,
            190, 0);

          break;

        case 1:
          graphics.drawImage(images[lollipopImage], 146 - 10 * bagSlide,
            190, 0);

          break;

        }

      } else {

        graphics.drawImage(images[buttonImage], 134, 191, 0);
        graphics.drawImage(images[bigButtonImage], 163, 191, 0);

        switch (selectedItem) {

        case 3:
          graphics.drawImage(images[cloakImage], 146, 190, 0);

          break;

        case 2:
          graphics.drawImage(images[wineImage], 146, 190, 0);

          break;

        case 0:
          graphics.drawImage(images[weaponImage], 146, 190, 0);

          break;

        case 1:
          graphics.drawImage(images[lollipopImage], 146, 190, 0);

          break;

        }

      }

      // The popup appears only for slots 1 to 3, once the bar is fully open; it shows the name and
      // count centred in a 68 px box above the slot.
      if (bagTimer != 0 && selectedItem != 0 && bagSlide == BAG_SLIDE_MAX) {

        String itemText = keyItemNames[selectedItem] + "x" + unlockFlags[selectedItem];

        graphics.setColor(COLOR_FRAME);
        graphics.drawRect(93 - (3 - selectedItem) * 20, 162, 70, 22);
        graphics.setColor(COLOR_TEXT);
        graphics
          .fillRect(94 - (3 - selectedItem) * 20, 163, 69, 20);
        graphics.drawImage(images[iconImage], 149 - (3 - selectedItem)
          * 20, 184, 0);
        graphics.setColor(COLOR_WHITE);
        graphics.drawString(itemText, 93
          - (3 - selectedItem) * 20
          + (68 - font.stringWidth(itemText)) / 2, 164, 0);

      }

      // The message is drawn over the play view, and the state pops once drawMessage has used up
      // the timer.
      if (screenState == STATE_MESSAGE) {

        graphics.setColor(COLOR_WHITE);
        drawMessage(graphics);

        if (messageTimer <= 0) {

          popState();

        }

      }

      if (screenState == STATE_TELESCOPE) {

        // The overlay changes colour when either pan offset reaches its limit.
        if (Math.abs(panX) == PAN_MAX_X || Math.abs(panY) == PAN_MAX_Y) {

          graphics.setColor(16711680);

        } else {

          graphics.setColor(65280);

        }

        for (k = 0; k < 2; k++) {

          graphics.drawLine(12 + k * 152, 60, 12 + k * 152, 76);
          graphics.drawLine(12 + k * 152, 148, 12 + k * 152, 164);
          graphics.drawLine(12, 60 + 104 * k, 28, 60 + 104 * k);
          graphics.drawLine(148, 60 + 104 * k, 164, 60 + 104 * k);

          for (m = 24; m <= 152; m += 8) {

            graphics.drawLine(m, 44, m, 48);
            graphics.drawLine(m, 44 + k * 132, m, 48 + k * 132);

          }

          for (m = 64; m <= 160; m += 8) {

            graphics.drawLine(2, m, 6, m);
            graphics.drawLine(2 + k * 167, m, 6 + k * 167, m);

          }

          // Position markers move in proportion to the pan: panX 96 puts the top marker at x 150.
          graphics.fillRect(86 + (64 * panX) / PAN_MAX_X, 41 + 134 * k, 4,
            8);
          graphics.fillRect(1 + 166 * k, 111 + (48 * panY) / PAN_MAX_Y, 8,
            4);

        }

        graphics.drawLine(77, 112, 101, 112);
        graphics.drawLine(89, 100, 89, 124);

      }

      break;
    }

    case STATE_MAIN_MENU:
      drawHeader(graphics);
      drawSoftKeys(graphics, backOkLabels, COLOR_WHITE);

      // UP and DOWN wrap around the six entries.
      if (menuSelection == KEY_UP) {

        if (menuCursor == 0) {

          menuCursor = mainMenuItems.length - 1;

        } else {

          menuCursor--;

        }

      } else if (menuSelection == KEY_DOWN) {

        if (menuCursor == (mainMenuItems.length - 1)) {

          menuCursor = 0;

        } else {

          menuCursor++;

        }

      } else if (menuSelection == KEY_OK) {

        switch (menuCursor) {

        case 0:
          scrollX = (areaX[currentMap] + sam.x / 192) - (viewTileCols >> 1);
          scrollY = (areaY[currentMap] + sam.y / 144) - (viewTileRows >> 1);

          if (scrollX < -1) {

            scrollX = -1;

          }

          if (scrollY < -1) {

            scrollY = -1;

          }

          pushState(STATE_MAP);

          break;

        case 1:
          // The bag screen reuses scrollX as its first listed slot.
          pushState(10);

          scrollY = 0;
          scrollX = 0;

          break;

        case 2:
          scrollDirty = true;
          scrollX = 0;
          // Measures the task text so drawScrollingText knows its height, draws the frame once and
          // returns early; the new state draws the text next frame.
          scrollY = drawWrappedText(graphics, 0, 0, taskText, 168, 20, true);

          drawHeader(graphics);
          graphics.setColor(COLOR_WHITE);
          graphics.drawString("\u5f53\u524d\u4efb\u52a1", 56, 12, 0);
          drawSoftKeys(graphics, backLabels, COLOR_WHITE);

          pushState(11);

          clearInputState();

          return;

        case 3:
          graphics.setColor(COLOR_FRAME);
          graphics.fillRect(0, 184, 176, 24);
          pushState(15);

          break;

        case 4:
          pushState(22);

          return;

        case 5:
          returnToMenu();

          return;

        default:
          break;

        }

      } else if (menuSelection == KEY_BACK) {

        popState();

      }

      graphics.setColor(COLOR_WHITE);
      graphics.drawString("\u4e3b\u83dc\u5355", 64, 12, 0);
      graphics.setColor(COLOR_TEXT);

      for (i = 0; i < mainMenuItems.length; i++) {

        int labelW = font.stringWidth(mainMenuItems[i]);

        if (menuCursor == i) {

          // The frame starts 6 px left of the centred label and is 12 px wider.
          graphics
            .drawRect(164 - labelW >> 1, i * 20 + 54, labelW + 12, 20);

        }

        graphics.drawString(mainMenuItems[i], 176 - labelW >> 1,
          i * 20 + 55, 0);

      }

      break;

    case STATE_MAP:
      drawMinimap(graphics, scrollX, scrollY);
      graphics.setColor(COLOR_WHITE);
      graphics.drawString("\u5730\u56fe", 5, 2, 0);

      // Each arrow shows only while the map can still scroll that way.
      if (scrollY != -1) {

        drawNorthMarker(graphics);

      }

      if (scrollY < gridH - viewTileRows + 1) {

        drawSouthMarker(graphics);

      }

      if (scrollX != -1) {

        drawWestMarker(graphics);

      }

      if (scrollX <= gridW - viewTileCols + 1) {

        drawEastMarker(graphics);

      }

      drawSoftKeys(graphics, backLabels, COLOR_WHITE);
      graphics.fillRoundRect(136, 192, 12, 4, 4, 4);
      graphics.fillRect(126, 194, 8, 2);
      graphics.fillRect(129, 191, 2, 8);
      graphics.drawArc(124, 188, 12, 12, 0, 360);
      graphics.setColor(COLOR_TEXT);
      // Shows the zoom as tileSize / 4, from 1 to 4.
      graphics.drawString(
        (tileSize >> 2) + ".0X", 150,
        184, 0);

      if (menuSelection == KEY_UP) {

        if (scrollY >= 0) {

          scrollY--;

        }

        break;

      } else if (menuSelection == KEY_DOWN) {

        if (scrollY + viewTileRows <= gridH) {

          scrollY++;

        }

        break;

      } else if (menuSelection == KEY_LEFT) {

        if (scrollX >= 0) {

          scrollX--;

        }

        break;

      } else if (menuSelection == KEY_RIGHT) {

        if (scrollX + viewTileCols <= gridW + 1) {

          scrollX++;

        }

        break;

      } else if (menuSelection == KEY_OK) {

        // OK cycles the cell size 4, 8, 12, 16 and recomputes the view: at 8 px, 23 columns and 18
        // rows.
        tileSize += 4;

        if (tileSize >= 20) {

          tileSize = 4;

        }

        viewTileCols = 176 / tileSize + 1;
        viewTileRows = 144 / tileSize;

        break;

      } else if (menuSelection != KEY_BACK && menuSelection != KEY_MAP) {

        break;

      }

      popState();

      break;

    case 10:
      drawBagMenu(graphics);

      break;

    case 11:
      drawScrollingText(graphics, taskText);

      break;

    case 12:
    case STATE_CONFIRM:
      if (menuSelection != -1) {

        // Any key dismisses the message of state 12 and sets taskDone, which makes the next
        // taskReady return false once. The confirm state answers only OK or BACK.
        if (screenState == 12) {

          taskDone = 1;

          popState();

        } else if (menuSelection == KEY_OK) {

          confirmAnswer = 1;

          popState();

        } else if (menuSelection == KEY_BACK) {

          confirmAnswer = 0;

          popState();

        }

      }

      graphics.setColor(COLOR_BLACK);
      graphics.fillRect(0, 184, 176, 24);
      graphics.setColor(COLOR_WHITE);
      drawMessage(graphics);

      if (screenState == 12) {

        drawSoftKeys(graphics, okLabels, COLOR_WHITE);

        break;

      }

      drawSoftKeys(graphics, cancelOkLabels, COLOR_WHITE);

      break;

    case 15:
      if (menuSelection == KEY_LEFT || menuSelection == KEY_RIGHT) {

        // LEFT and RIGHT toggle sound; OK returns and makes the previous screen redraw its
        // background.
        soundOn = !soundOn;

      } else if (menuSelection == KEY_OK) {

        resetSlide();
        popState();
        screenDirty = true;

      }

      graphics.setColor(COLOR_BLACK);
      graphics.fillRect(0, 0, 176, 208);
      graphics.drawImage(images[backgroundImage], 0, 40, 0);
      drawColorBox(graphics, 52, 94, 72, 44, COLOR_BLACK, COLOR_FRAME);
      graphics.setColor(COLOR_TEXT);
      graphics.drawString("\u58f0\u97f3\u8bbe\u5b9a", 56, 96, 0);
      graphics.drawString("\u5f00", 64, 116, 0);
      graphics.drawString("\u5173", 96, 116, 0);
      graphics.drawRect(60 + (soundOn ? 0 : 32), 116, 20, 20);
      drawColorBox(graphics, 138, 182, 36, 20, COLOR_BLACK, COLOR_FRAME);
      drawSoftKeys(graphics, okLabels, COLOR_TEXT);

      break;

    case 16:
      graphics.setColor(COLOR_BLACK);
      graphics.fillRect(0, 0, 176, 204);
      graphics.drawImage(images[backgroundImage], 0, 40, 0);
      graphics.setColor(COLOR_BLACK);
      graphics.setColor(COLOR_TEXT);
      graphics.drawString("\u8bfb\u53d6\u4e2d", 64, 172, 0);
      graphics.drawRect(60, 190, 52, 5);
      // The bar is 48 px at 100 percent, so 50 gives 24 px.
      graphics.fillRect(62, 192, (48 * progressValue) / 100, 2);

      break;

    case 17:
      // Setup states such as this one measure their text, draw the frame and turn into their
      // scrolling state in place. The next pop then leaves both.
      scrollDirty = true;
      scrollX = 0;
      scrollY = drawWrappedText(graphics, 0, 0, creditsText, 168, 20, true);
      drawHeader(graphics);
      graphics.setColor(COLOR_WHITE);
      graphics.drawString("\u5173\u4e8e", 72, 12, 0);
      drawSoftKeys(graphics, backLabels, COLOR_WHITE);

      screenState = 28;
      screenDirty = true;

      break;

    case 21:
      // The colour drops by 1114112 per frame from 16711680, reaching 0 after 15 frames; sam is
      // drawn over the fade until then.
      if (progressValue > 0) {

        progressValue -= 1114112;
        graphics.setColor(progressValue);
        graphics.fillRect(0, 0, 176, 208);

        if (progressValue > 1) {

          sam.draw(graphics);

        }

        break;

      }

      drawSoftKeys(graphics, new String[]{"\u9000\u51fa", "\u6311\u6218"}, COLOR_WHITE);

      graphics.setColor(16711680);

      graphics.drawString("\u4efb\u52a1\u5931\u8d25", 56, 102, 0);

      if (menuSelection == KEY_BACK) {

        // On this screen BACK ends the application and OK returns to the title.
        MIDletApp.shutdown();

        break;

      }

      if (menuSelection == KEY_OK) {

        returnToMenu();

        return;

      }

      break;

    case 22:
      scrollDirty = true;
      scrollX = 0;
      scrollY = drawWrappedText(graphics, 0, 0, helpText, 168, 20, true);

      drawHeader(graphics);
      graphics.setColor(COLOR_WHITE);
      graphics.drawString("\u5e2e\u52a9", 72, 12, 0);
      drawSoftKeys(graphics, backLabels, COLOR_WHITE);

      screenState = 27;
      screenDirty = true;

      break;

    case STATE_SAVE:
      // Saves, then becomes the message state 12 for one frame of the result text.
      saveRecords();

      screenState = 12;

      messageTimer = 1;

      break;

    case 26:
      scrollDirty = true;
      scrollX = 0;
      scrollY = drawWrappedText(graphics, 0, 0, taskText, 168, 20, true);

      drawHeader(graphics);
      graphics.setColor(COLOR_WHITE);
      graphics.drawString("\u65b0\u4efb\u52a1", 64, 12, 0);
      drawSoftKeys(graphics, continueLabels, COLOR_WHITE);

      screenState = 11;

      break;

    case 27:
      drawScrollingText(graphics, helpText);

      break;

    case 28:
      drawScrollingText(graphics, creditsText);

      break;

    case 29:
      scrollDirty = true;
      scrollX = 0;
      scrollY = drawWrappedText(graphics, 0, 0, storyIntro, 168, 20, true);

      drawHeader(graphics);
      graphics.setColor(COLOR_WHITE);
      graphics.drawString("\u80cc\u666f", 70, 2, 0);
      drawSoftKeys(graphics, continueLabels, COLOR_WHITE);

      screenState = 30;

      break;

    case 30:
      drawScrollingText(graphics, storyIntro);

      break;

    case 31:
      scrollDirty = true;
      scrollX = 0;
      scrollY = drawWrappedText(graphics, 0, 0, endingText, 168, 20, true);

      drawHeader(graphics);
      graphics.setColor(COLOR_WHITE);
      graphics.drawString("\u4efb\u52a1\u5168\u90e8\u5b8c\u6210", 40, 12, 0);
      drawSoftKeys(graphics, continueLabels, COLOR_WHITE);

      screenState = 32;

      break;

    case 32:
      drawScrollingText(graphics, endingText);

      // Leaving the ending text pops to state 33; scrollX 0 there makes the statistics compute on
      // the next frame.
      if (screenState == 33) {

        scrollX = 0;

      }

      break;

    case 33:
      // scrollX 0 marks the first frame of this state; the statistics are computed once and
      // scrollX is set to 1.
      if (scrollX == 0) {

        treasureCount = 0;

        for (i = UNLOCK_BASE; i < unlockFlags.length - 1; i++) {

          if (unlockFlags[i] != 0) {

            treasureCount++;

          }

        }

        roomsDone = areaH.length;
        solvedCells = 0;

        for (i = 0; i < areaH.length; i++) {

          // An area counts as done unless one of its cells has neither SEEN nor VISITED set.
          // Counting visited cells in an area stops at that cell.
          scan: for (j = 0; j < areaH[i]; j++) {

            for (k = 0; k < areaW[i]; k++) {

              cellFlags = visitedMap[((j + areaY[i]) * gridW
                + areaX[i] + k)];

              if ((cellFlags & CELL_VISITED) != 0) {

                solvedCells++;

              } else if ((cellFlags & FLAG_SET) == 0) {

                roomsDone--;

                break scan;

              }

            }

          }

        }

        // Keys give 40 points, areas 20 and cells 40. With 6 of 9 keys, 10 of 12 areas and 60 of
        // 80 cells: 26 + 16 + 30 = 72.
        completionPct = (((40 * treasureCount) / ((unlockFlags.length
          - UNLOCK_BASE - 1))) + ((20 * roomsDone) / areaX.length))
          + ((40 * solvedCells) / totalCells);

        scrollX = 1;

        break;

      }

      drawHeader(graphics);
      graphics.setColor(COLOR_TEXT);
      graphics.drawString("\u5b8c\u6210\u5ea6\u7edf\u8ba1", 48, 12, 0);
      drawSoftKeys(graphics, continueLabels, COLOR_WHITE);

      graphics.drawString(
        "\u5b9d\u8d1d\uff1a " + treasureCount + "/"
          + (unlockFlags.length - UNLOCK_BASE - 1), 44, 72, 0);
      graphics.drawString(
        "\u533a\u57df\uff1a " + roomsDone + "/" + areaX.length, 44, 92, 0);

      graphics.drawString(
        "\u5730\u56fe\uff1a " + solvedCells + "/" + totalCells, 44, 112, 0);

      graphics.drawString(
        "\u7efc\u5408\u8bc4\u4ef7\uff1a " + completionPct + "%", 28, 132, 0);

      if (menuSelection == KEY_OK) {

        scrollX = 20;
        screenState = 34;

      }

      break;

    case 34:
      // Ten frames fill the screen, ten more show the closing lines, then BACK returns to the
      // title.
      if (scrollX > 10) {

        graphics.fillRect(0, 0, 176, 208);
        scrollX--;

        break;

      }

      if (scrollX > 0) {

        graphics.setColor(COLOR_BLACK);
        graphics.fillRect(0, 0, 176, 208);

        graphics.setColor(COLOR_WHITE);

        graphics.drawString("\u5c0fSAM\u7684\u6545\u4e8b",
          (getWidth() - Font.getDefaultFont().stringWidth(
            "\u5c0fSAM\u7684\u6545\u4e8b")) / 2, 98, 0);
        graphics.drawString("\u8fd8\u5728\u7ee7\u7eed\u2026",
          (getWidth() - Font.getDefaultFont().stringWidth(
            "\u8fd8\u5728\u7ee7\u7eed\u2026")) / 2, 118, 0);

        scrollX--;

        break;

      }

      drawSoftKeys(graphics, backLabels, COLOR_WHITE);

      if (menuSelection == KEY_BACK) {

        returnToMenu();

      }

      break;

    default:
      break;

    }

    // Every state that does not return early ends here, which clears this frame's input.
    clearInputState();

  }

  /**
   * Draws statusMessage over the top bar while messageTimer is positive and lowers the timer each
   * call. With a timer of 1 the message is drawn on one frame only.
   */
  final void drawMessage(Graphics graphics) {

    if (messageTimer > 0 && statusMessage != null) {

      // This measuring pass draws nothing, and its result is not used.
      drawWrappedText(graphics, 0, 0, statusMessage, 160, 18, true);

      int msgX = 8;
      int msgY = 2;

      graphics.setColor(COLOR_BLACK);
      graphics.fillRect(0, 0, 176, 40);
      graphics.setColor(COLOR_WHITE);

      drawWrappedText(graphics, msgX, msgY, statusMessage, 160, 18, false);

      messageTimer--;

    }

  }

  /**
   * Maps key codes to actions. Digit and star/hash keys use their character codes: '1' fires,
   * '2','4','6','8' move, '3' petrifies, '7' and '9' switch items, '*' looks and '#' opens the
   * map. The other codes are accepted with either sign.
   */
  final int keyToAction(int keyCode) {

    switch (keyCode) {

    case -22:
    case 22:
      return KEY_OK;

    case -21:
    case 21:
      return KEY_BACK;

    case -20:
    case 20:
    case 49:
      return KEY_FIRE;

    case -6:
    case 6:
    case 56:
      return KEY_DOWN;

    case -5:
    case 5:
    case 54:
      return KEY_RIGHT;

    case -2:
    case 2:
    case 52:
      return KEY_LEFT;

    case -1:
    case 1:
    case 50:
      return KEY_UP;

    case 35:
      return KEY_MAP;

    case 42:
      return KEY_LOOK;

    case 51:
      return KEY_PETRIFY;

    case 55:
      return KEY_PREV_ITEM;

    case 57:
      return KEY_NEXT_ITEM;

    default:
      return -1;

    }

  }

  /**
   * Unknown keys are ignored. keyDown and keyHeld are set together, but only keyHeld is cleared on
   * release.
   */
  protected void keyPressed(int keyCode) {

    int action = keyToAction(keyCode);

    if (action != -1) {

      pendingKey = action;
      keyDown[action] = true;
      keyHeld[action] = true;

    }

  }

  /**
   * keyDown is cleared only for actions released since the last call, so a key pressed and
   * released within one frame is still down during that frame.
   */
  static void clearInputState() {

    if (menuSelection != -1) {

      menuSelection = -1;

    }

    for (int i = 0; i < KEY_COUNT; i++) {

      if (keyReleasedFlag[i]) {

        keyReleasedFlag[i] = false;
        keyDown[i] = false;

      }

    }

  }

  protected void keyReleased(int keyCode) {

    int action = keyToAction(keyCode);

    if (action != -1) {

      keyReleasedFlag[action] = true;
      keyHeld[action] = false;

    }

  }

  /**
   * Writes the five save records. A new store gets them through addRecord, which numbers them 1 to
   * 5 in order; an existing store has each one replaced by id. On any failure the status text
   * reports it and the store is closed.
   */
  static final void saveRecords() {

    boolean isNew = false;

    RecordStore store = null;

    try {

      try {

        store = RecordStore.openRecordStore("act2s", false);

      } catch (RecordStoreNotFoundException ex) {

        store = RecordStore.openRecordStore("act2s", true);
        isNew = true;

      }

      // Record layout: 1 holds these fields in this order, 2 holds unlockFlags, 3 holds the
      // visited bytes and 4 the wall bytes (both area by area, row by row), and 5 holds
      // markerDone. loadGame reads them in the same order.
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(buffer);

      dos.writeBoolean(soundOn);
      dos.writeInt(currentMap);
      dos.writeInt(currentTask);
      dos.writeInt(stones);
      dos.writeInt(selectedItem);
      dos.writeShort(sam.x);
      dos.writeShort(sam.y);
      dos.writeShort(sam.life);
      dos.writeInt(sam.state);

      if (isNew) {

        store.addRecord(buffer.toByteArray(), 0, buffer.size());

      } else {

        store.setRecord(1, buffer.toByteArray(), 0, buffer.size());

      }

      dos.close();
      dos = null;
      buffer.close();
      buffer = null;

      if (isNew) {

        store.addRecord(unlockFlags, 0, unlockFlags.length);

      } else {

        store.setRecord(2, unlockFlags, 0, unlockFlags.length);

      }

      // Cells are copied area by area, row by row, so the record matches the order loadGame writes
      // them back.
      byte[] visitedBytes = new byte[totalCells];
      int vIdx = 0;

      for (int i = 0; i < areaH.length; i++) {

        for (int row = 0; row < areaH[i]; row++) {

          for (int col = 0; col < areaW[i]; col++) {

            visitedBytes[vIdx] = visitedMap[((row + areaY[i])
              * gridW + areaX[i] + col)];

            vIdx++;

          }

        }

      }

      if (isNew) {

        store.addRecord(visitedBytes, 0, visitedBytes.length);

      } else {

        store.setRecord(3, visitedBytes, 0, visitedBytes.length);

      }

      // The same buffer is reused for the wall bytes in the same cell order.
      int wIdx = 0;

      for (int i = 0; i < areaH.length; i++) {

        for (int row = 0; row < areaH[i]; row++) {

          for (int col = 0; col < areaW[i]; col++) {

            visitedBytes[wIdx] = wallMap[((row + areaY[i])
              * gridW + areaX[i] + col)];

            wIdx++;

          }

        }

      }

      if (isNew) {

        store.addRecord(visitedBytes, 0, visitedBytes.length);

      } else {

        store.setRecord(4, visitedBytes, 0, visitedBytes.length);

      }

      if (isNew) {

        store.addRecord(markerDone, 0, markerDone.length);

      } else {

        store.setRecord(5, markerDone, 0, markerDone.length);

      }

      visitedBytes = null;

      store.closeRecordStore();
      store = null;

      if (!hasSave) {

        hasSave = true;

      }

      statusMessage = "\u4fdd\u5b58\u5b8c\u6bd5";

    } catch (Exception ex) {

      statusMessage = "\u4fdd\u5b58\u5931\u8d25";

      if (store != null) {

        try {

          store.closeRecordStore();

        } catch (Exception closeEx) {
        }

      }

    }

  }

  /**
   * Reads the records written by saveRecords, in the same order, into the arrays sized by the
   * current resources. It returns false and closes the store on any failure.
   */
  static final boolean loadGame() {

    RecordStore store = null;

    try {

      store = RecordStore.openRecordStore("act2s", false);

      byte[] record = store.getRecord(1);
      ByteArrayInputStream bin = new ByteArrayInputStream(record);
      DataInputStream dis = new DataInputStream(bin);

      soundOn = dis.readBoolean();
      currentMap = dis.readInt();
      currentTask = dis.readInt();
      stones = dis.readInt();
      selectedItem = dis.readInt();

      sam.x = dis.readShort();
      sam.y = dis.readShort();
      sam.life = dis.readShort();
      sam.state = dis.readInt();

      dis.close();
      dis = null;

      bin.close();
      bin = null;

      record = null;

      // Copies record 2 into the existing array, which must be at least as long as the record.
      store.getRecord(2, unlockFlags, 0);

      byte[] visitedBytes = new byte[totalCells];

      store.getRecord(3, visitedBytes, 0);

      int vIdx = 0;

      for (int i = 0; i < areaH.length; i++) {

        for (int row = 0; row < areaH[i]; row++) {

          for (int col = 0; col < areaW[i]; col++) {

            visitedMap[((row + areaY[i]) * gridW + areaX[i] + col)] = visitedBytes[vIdx];

            vIdx++;

          }

        }

      }

      store.getRecord(4, visitedBytes, 0);

      int wIdx = 0;

      for (int i = 0; i < areaH.length; i++) {

        for (int row = 0; row < areaH[i]; row++) {

          for (int col = 0; col < areaW[i]; col++) {

            wallMap[((row + areaY[i]) * gridW + areaX[i] + col)] = visitedBytes[wIdx];

            wIdx++;

          }

        }

      }

      // markerDone is replaced by the stored array, not filled in place.
      markerDone = store.getRecord(5);

      store.closeRecordStore();

      return true;

    } catch (Exception ex) {

      if (store != null) {

        try {

          store.closeRecordStore();

        } catch (Exception closeEx) {
        }

      }

      return false;

    }

  }

  /**
   * String i uses pair i of stringRefs; index 3 reads refs[6] as the start and refs[7] as the
   * length.
   */
  static final String getString(int index) {

    return stringAt(stringRefs, index << 1);

  }

  static final String charsToString(char[] chars, int start, int count) {

    StringBuffer buffer = new StringBuffer();

    buffer.append(chars, start, count);

    return buffer.toString();

  }

  static final String stringAt(short[] refs, int index) {

    return charsToString(stringChars, refs[index], refs[index + 1]);
  }

  /**
   * Task numbers outside the task list are ignored, and the current task stays selected.
   */
  void selectTask(int task) {

    if (task >= taskCount) {

      return;

    }

    currentTask = task;
    taskText = null;
    taskText =
      charsToString(stringChars, taskTextRefs[task << 1], taskTextRefs[(task
        << 1) + 1]);
  }

  /**
   * Decides from the task type and its coordinate list: 0 needs item slot coords[0] to equal
   * coords[1]; 1 needs sam inside the rectangle [x1, x2) by [y1, y2) of area coords[0]; 2 needs
   * the last flag. Any other type needs every listed key: coords [2, 4, 5] need key slots 11 and
   * 12 nonzero.
   */
  boolean taskReady() {

    if (taskDone != 0) {

      taskDone = 0;

      return false;

    }

    short coordBase = taskStartIndex[currentTask];

    if (taskTypes[currentTask] == 0) {

      if (unlockFlags[taskCoords[coordBase]] == taskCoords[coordBase + 1]) {

        return true;

      }

    } else {

      if (taskTypes[currentTask] == 1) {

        if (currentMap == taskCoords[coordBase]
            && sam.x >= taskCoords[(coordBase + 1)]
            && sam.y >= taskCoords[(coordBase + 2)]
            && sam.x < taskCoords[(coordBase + 3)]
            && sam.y < taskCoords[(coordBase + 4)]) {

          return true;

        }

      } else {

        if (taskTypes[currentTask] == 2) {

          if (unlockFlags[unlockFlags.length - 1] != 0) {

            return true;

          }

          return false;

        }

        for (int k = taskCoords[coordBase]; k > 0; k--) {

          if (unlockFlags[taskCoords[(coordBase + k)] + UNLOCK_BASE] == 0) {

            return false;

          }

        }

        return true;

      }

    }

    return false;

  }

}
