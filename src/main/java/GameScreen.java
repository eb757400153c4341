/*
 * Runs a pool game on a 176-pixel-square canvas, with a human playing the computer or another
 * human. One thread keeps asking for repaints, and each paint call turns the key bits into pressed
 * and released sets, advances the screen state machine in updateScreen, and draws. On first start
 * the resources are downloaded in 9000-byte chunks into the scratchpad. After that they are read
 * from it through an offset table as strings, images, sounds, integer tables and level layouts.
 * Each shot records its collision pairs, which the runRuleState machine turns into eventFlags
 * bits; updateTurn then applies those bits to turns, ball in hand, re-racks and results. Computer
 * players build chains of planned moves in actionTable, score each chain by replaying it through
 * the same rules, and aim at the best one. Nearly all state is in shared static fields; vectors
 * use fixed point where 16384 is 1.0, and table y coordinates are negated pixel rows.
 */
import com.nttdocomo.io.HttpConnection;
import com.nttdocomo.ui.AudioPresenter;
import com.nttdocomo.ui.Canvas;
import com.nttdocomo.ui.Font;
import com.nttdocomo.ui.Graphics;
import com.nttdocomo.ui.Image;
import com.nttdocomo.ui.MediaImage;
import com.nttdocomo.ui.MediaManager;
import com.nttdocomo.ui.MediaSound;
import com.nttdocomo.ui.UIException;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

import javax.microedition.io.Connector;

public final class GameScreen extends Canvas implements Runnable {
	
	/**
	 * Slot id-11 holds the images of resource id, so the 70 slots cover ids 11 to 80. getImage
	 * fills a slot holding one image, and cacheImages fills a slot holding several.
	 */
	public static Image[][] imageCache = new Image[70][];
	
	public static String[] strings;
	public static int resourceCount;
	/**
	 * Byte position of each resource in the scratchpad, filled by loadHeader. Entry resourceCount
	 * marks the end of the last resource, and saveProgress keeps the settings record there.
	 */
	static int[] resourceOffsets;
	static String[] appArgs;
	static int downloadState = -1;
	static int chunkTotal;
	static int chunksDone = 0;
	
	/**
	 * Texts shown before the string table is loaded. Entries 0 and 1 are picked by loadError after
	 * a failure, entry 2 is drawn while downloading, and entry 3 labels the left soft key, which
	 * quits.
	 */
	static String[] systemMessages = {
			"Relancez l'appli en|zone de couverture|pour que celle-ci|fonctionne.",
			"Vous devez autoriser|l'usage du r\u00e9seau|pour que l'appli|fonctionne.",
			"Installation en cours.|Veuillez patienter...",
			"Quitter",
			""};
	
	/**
	 * Holds one downloaded chunk. Its length sets the chunk size, so chunk n is written at byte
	 * 9000·n of the scratchpad. The array is dropped at the first loading step, after downloading
	 * has finished.
	 */
	static byte[] downloadBuffer = new byte[9000];
	static boolean needsDownload = false;
	static int loadError;
	
	/**
	 * One player per sound resource, 76 to 87, prepared by loadSound; a slot stays null if its
	 * sound could not be prepared.
	 */
	static AudioPresenter[] sounds = new AudioPresenter[12];
	/**
	 * Index of the sound last started by playSound, or -1 after stopSound.
	 */
	static int currentSound = -1;
	
	/**
	 * glyphIndex maps the low byte of a character to a glyph image index, with 99 meaning no
	 * glyph. glyphOffsets gives each glyph's vertical offset used by drawGlyphs.
	 */
	public static byte[] glyphIndex;
	public static byte[] glyphOffsets;
	private static Sprite textSprite;
	static boolean centerText;
	
	/**
	 * Quarter-wave table read by sinFixed and cosFixed at indexes 0 to 64, in 256ths of a turn.
	 * The shifts by 14 in rotateVector treat its entries as fixed point with 16384 as 1.0.
	 */
	static int[] sineTable;
	/**
	 * 256 entries. The shifts in fixedSqrt imply that entry i holds about 16 times the square root
	 * of i.
	 */
	static int[] sqrtTable;
	
	/**
	 * Head of the ball list, linked through next in the order the level data lists the balls.
	 */
	static GameObject objectList = null;
	/**
	 * segmentCount numbers every cushion segment built by loadLevel. Every fourth one goes to
	 * GameObject.segments from slot 18 through lateSegmentSlot, and the rest fill from slot 0
	 * through segmentSlot. cornerSlot fills GameObject.corners.
	 */
	static int segmentCount;
	static int lateSegmentSlot;
	static int segmentSlot;
	static int cornerSlot;
	
	/**
	 * Outcome bits of a shot, set by runRuleState and read by updateTurn and scoreAction. 0x2
	 * passes the turn and 0x8 or 0x10 ends the match. 0x40 and 0x4000 give ball in hand, and 0x80
	 * assigns groups, with 0x100 choosing the other side. 0x200 and 0x400 queue queuedEventA and
	 * queuedEventB. 0x1 re-racks, and 0x8000 makes the break be taken again.
	 */
	static int eventFlags;
	/**
	 * Bit n+1 is set when the n-th ball of GameObject.ballList is outside the table bounds. Screen
	 * 9 shifts it right once per ball to find the balls it must respot.
	 */
	static int offTableMask;
	static boolean tableOpen;
	/**
	 * Four entries per player at index (player<<2)+k. With k 0 the mask holds the ball numbers the
	 * player may legally pot, and with k 1 the balls he may hit first. Bit n stands for ball
	 * number n.
	 */
	static int[] inputMasks = new int[8];
	static int[] moveCounters = new int[2];
	static int cushionHits;
	static int pottedBalls;
	/**
	 * Collision pair being examined by runRuleState, or null once applyRules has used every
	 * recorded pair. The next three fields cache the type of its second object and the numbers of
	 * both objects.
	 */
	static GameObject[] currentPair;
	static int pairTypeB;
	static int pairIndexA;
	static int pairIndexB;
	/**
	 * State of the rule machine in runRuleState. Setting it to -1 ends the loop in applyRules.
	 */
	static int inputState;
	/**
	 * Set to 0 when updateAiState starts a full search and to 1 by its fallback move list. Case 3
	 * reads it to choose between a retry and the fallback.
	 */
	static int phase;
	/**
	 * sweepStep is the stage of the schedule in stepSearch. sweepIndex is the position inside the
	 * range that expandActionsAt is currently walking.
	 */
	static int sweepStep;
	static int sweepIndex;
	/**
	 * Computer settings, nine levels per group, indexed by base plus level. Entries 0-53 are
	 * percentages turned into fixed point, 54-71 are fixed-point break positions, and 72-89 are
	 * single bytes. The bases read here are 9 break power, 18 power scale, 27 power noise, 36
	 * minimum quality, 45 aim noise, 54 and 63 break position, and 72 and 81 the chaining flags.
	 */
	static int[] tuningTable;
	/**
	 * First and last actionTable index of each search level. A start of 0 means the level is
	 * empty; this cannot clash with real entries, because level 0 always begins at entry 0.
	 */
	static int[][] actionRanges = new int[5][2];
	/**
	 * canChainA enables the planned (cushion bank) steps of stepSearch. canChainB enables the
	 * steps that chain further moves onto level 1.
	 */
	static boolean canChainA;
	static boolean canChainB;
	static GameObject cursorObject;
	/**
	 * Highest score returned by scoreAction in the current search and the actionScores triple that
	 * gave it. bestIndex is -1 when no move scored.
	 */
	static int bestScore;
	static int bestIndex;
	/**
	 * Planned moves. [0] is the object that moves, [1] the point a move toward this object must
	 * reach, [2] the object's travel vector, [3] the next action of the chain, and [4] the cached
	 * scores array, or for a target entry the shared weights.
	 */
	static Object[][] actionTable = new Object[60][5];
	static int actionCount;
	/**
	 * Eight triples: the first action of a scored chain, its path quality and its outcome
	 * multiplier. actionLimit counts the triples in use, which is why searches stop at 8.
	 */
	static int[] actionScores = new int[24];
	static int actionLimit;
	static int chosenIndex;
	/**
	 * How many full searches updateAiState has rerun after its fallback list found nothing; it
	 * also picks the chaining flags of the rerun.
	 */
	static byte retryCount;
	/**
	 * Offset into level 1 of the candidate that searchPath tries next for placing the cue ball, or
	 * -1 once every candidate is used.
	 */
	static int pathStep;
	/**
	 * Balls skipped for the rest of one expandActionsAt pass. Bit n+1 stands for the n-th ball of
	 * ballList, matching the shift-first loop.
	 */
	static int blockMask = 0;
	/**
	 * One array shared by every target action, so a change reaches all of them. [0] and [3] are
	 * 1.0, and [2] is the speed required at the target: 1638 (0.1) from buildActions, or 3276
	 * (0.2) in the fallback list.
	 */
	static int[] weights = new int[4];
	/**
	 * Step of updateAiState. -1 means the shot vector and power are ready, and screens 19 and 25
	 * wait for it.
	 */
	static int aiPhase = -1;
	static boolean phaseStarted;
	static boolean needsRedraw;
	static boolean introDone;
	static boolean sceneActive;
	/**
	 * One flag per screen id. It is set before switching, so the screen's first frame runs its
	 * setup block and then clears it.
	 */
	static boolean[] stateEntered = new boolean[70];
	static int coloredVariant;
	static boolean needsFullRedraw;
	/**
	 * 1 until the controls text has been shown at the first non-quick match. It is saved by
	 * saveProgress.
	 */
	static byte controlsUnseen = 1;
	static boolean pendingIntro;
	static long lastSoundTime;
	static int introY;
	static int introPhase;
	/**
	 * While nonzero, resetMatch always picks the newest unlocked opponent. It is cleared when that
	 * opponent is the ninth or after the tournament bonus.
	 */
	static byte saveFlag = 1;
	static boolean firstEnter;
	/**
	 * Set by updateTurn when a player's group is cleared, so that screen 23 queues message 59
	 * once.
	 */
	static boolean[] onBlack = new boolean[2];
	static boolean powerFull;
	static boolean cueBallPlaced;
	static boolean resultPending;
	static int gameMode;
	static int variant;
	/**
	 * String id of each opponent's opening line, 1+3i for level i. Screen 10 uses the next two ids
	 * for the line shown after the match.
	 */
	static int[] characterLines = new int[9];
	/**
	 * Visits left for the shooter. A passed turn only changes player once this reaches 0, and
	 * variant 1 can give the next player 2 visits.
	 */
	static byte turnTimer;
	static boolean placeBehindLine;
	static boolean jumpShot;
	static boolean roundStart;
	static byte matchResult;
	static boolean ballInHand;
	static boolean objectsDirty;
	static boolean shotReady;
	static boolean jumpMode;
	/**
	 * Cue tip offset on the ball in fixed-point pixels. moveSpinOffset keeps it within 9 pixels of
	 * the centre.
	 */
	static int[] spinOffset = newVector(0, 0);
	static int shotPower;
	static int powerMeter;
	static boolean powerRising = true;
	static boolean contactSounds;
	static long deadlineTime;
	static int[] shotVector = newVector(0, 0);
	/**
	 * Reset to 131072 (8.0) between shots. Screens 20 and 22 compare it with powerThreshold and
	 * 40960 to decide when to move on.
	 */
	static int shotScale = 131072;
	static GameObject pointer;
	static GameObject playerBall;
	static GameObject blackBall;
	static Sprite spinDotSprite;
	static Sprite shadowSprite;
	static Sprite gaugeSprite;
	static int[] sideFrames = new int[2];
	static Sprite bannerSprite;
	static Sprite timerSprite;
	static String[] overlayLines = new String[12];
	static int menuIndex;
	static String menuText;
	static int textScroll;
	static int textLines;
	static int queuedEventA;
	static int queuedEventB;
	/**
	 * Contacts of the real or planned shot in order, each holding the moving object and what it
	 * touched. pairCount entries are used, and recordPair caps them at 75.
	 */
	static GameObject[][] collisionPairs = new GameObject[75][2];
	static int pairCount;
	static int pairReadIndex;
	static int unlockedCount = 3;
	/**
	 * -1 marks a player who aims with the keys (screen 14). Any other value hands the turn to the
	 * search on screens 19 and 25.
	 */
	static int[] playerModes = new int[2];
	static String[] playerNames = new String[2];
	static int turnPlayer;
	static boolean breakDone;
	static boolean wrongFirstHit;
	static boolean ballHit;
	static boolean groupChoicePending;
	static boolean introFinished;
	/**
	 * Aim rotation per key step, in 14-bit fractions of a 256th of a turn. Screen 14 grows it
	 * while a key repeats and resets it to 4096 when no key moves the aim.
	 */
	static int aimStep = 4096;
	/**
	 * Cue ball placement step: 16384 is one pixel, and it grows by a quarter pixel per moving
	 * frame up to four pixels.
	 */
	static int cueStep = 16384;
	/**
	 * Row 0 counts each bonus and row 1 holds its money. Column 0 is hasDoubleHit, 1 hasBonusHit,
	 * 2 consecutiveHits and 3 comboCount.
	 */
	static int[][] scoreTable = new int[2][4];
	static int[] bonusTable;
	static int firstHitBall;
	static boolean hasDoubleHit;
	static boolean hasBonusHit;
	/**
	 * Bits of object balls that touched another object ball during the shot, set by
	 * handleCollision.
	 */
	static int caromMask;
	/**
	 * Bits of balls that touched a cushion or corner. A ball that hits a marked ball is marked
	 * too.
	 */
	static int cushionMask;
	static int consecutiveHits;
	static int comboCount;
	static int[] playerLevels = new int[2];
	/**
	 * Six snapshots of 32 shorts each, holding the x and y pixel positions of up to 16 balls. They
	 * are recorded in screen 20 and played back in screen 21.
	 */
	static short[] replayBuffer = new short[192];
	static int replayCount;
	static int replayTimer;
	static int replayFrames;
	static int replayPointer;
	static int replayReadIndex;
	static int resumeIndex;
	/**
	 * The six pockets, stored at the index given in the level data.
	 */
	static GameObject[] pocketObjects = new GameObject[6];
	static int powerThreshold;
	static boolean aimPreviewOn = true;
	static Sprite spinPanelSprite;
	static Sprite messageBoxSprite;
	static long lastInputTime;
	static boolean redrawNeeded;
	static int[] colorTable;
	static boolean resetView;
	static boolean cameraLocked;
	static int boardSide;
	/**
	 * 85 puts the table on the right, beside player 0's side panel, and 0 puts it on the left for
	 * player 1.
	 */
	static int boardOffsetX = 85;
	static Sprite[] resultSprites = new Sprite[2];
	static int resultIndex;
	static boolean resultShown;
	static int winner;
	static int nextScreen;
	static Image backgroundImage;
	static boolean showHints;
	static boolean[] turnReady = new boolean[2];
	/**
	 * Saved integers. 0 is set to 2 while a tournament runs, 1 is the player's character, 2 the
	 * variant, 3 the money won in this tournament, 4 the rounds won, and 6 the best money.
	 */
	static int[] statistics = new int[7];
	static int eventWriteIndex;
	static int eventReadIndex;
	static int[] currentEvent;
	/**
	 * Ring of four pending messages, each holding a string id and the side (1 or 2) the board must
	 * show. The read index equal to the write index means empty.
	 */
	static int[][] eventQueue = new int[4][2];
	static long timerDeadline;
	/**
	 * Each menu lists its item string ids, then its title, left and right soft-label ids, with 0
	 * meaning none. That is why menuCount is the length less 3.
	 */
	private static int[][] menuItems = new int[12][];
	/**
	 * Stack of at most eight menus, saving each menu's id, cursor and the screen to return to.
	 */
	private static int[] menuStackIds = new int[8];
	private static int[][] menuStackState = new int[8][2];
	private static int menuStackDepth;
	private static int menuId;
	private static int menuCursor;
	private static int menuCount;
	static boolean firstFrame = true;
	static boolean showGhost = false;
	static int ghostX;
	static int ghostY;
	static int shadowX;
	static int shadowY;
	static int objectLineX;
	static int objectLineY;
	static GameObject trackedBall;
	static int screenId = 0;
	static int lastScreenId = 0;
	static int loadingStep = -1;
	static long introStart = 0L;
	static long lastFrameTime;
	/**
	 * Milliseconds left before run sends play to screen 5. It only counts down while a game
	 * screen, 13 to 25, is active.
	 */
	static long idleTimeout = 90000L;
	/**
	 * buttonState holds bit n while key code n is down, set and cleared by processEvent. paint
	 * derives the pressed and released edges by comparing it with prevButtons.
	 */
	static int prevButtons;
	static int pressedButtons;
	static int releasedButtons;
	static int buttonState;
	/**
	 * When true, paint skips its wait for a 66 ms frame. The computer search sets it so that more
	 * search steps run per second.
	 */
	static boolean unthrottled = true;
	static boolean running = true;
	static boolean musicOn = true;
	static Graphics graphics;
	/**
	 * True while paint runs, so run yields instead of asking for another repaint.
	 */
	volatile boolean painting;
	static long currentTime;
	static long previousTime;
	static int frameDelta;
	static int frameCounter;
	static Font font = Font.getFont(1896874240);
	static Random random = new Random();
	
	static {
		// Quality 1.0 for every target action built later from weights.
		weights[0] = 16384;
		weights[3] = 16384;
		for (int i = 0; i < 9; i++) {
			// Level i's lines start at 1+3i, giving each opponent three consecutive strings.
			characterLines[i] = 1 + i * 3;
		}
	}

	/**
	 * Reads resource id whole. Its size is the gap to the next offset, so id+1 must be a filled
	 * entry of resourceOffsets. On any exception the array is returned as allocated, all zero.
	 */
	public static byte[] readBlock(int id) {
		byte[] block = new byte[resourceOffsets[id + 1] - resourceOffsets[id]];
		
		try {
			// Scratchpad URL with a byte position. Every resource, image and sound is addressed
			// this way.
			InputStream stream = Connector.openInputStream("scratchpad:///0;pos=" + resourceOffsets[id]);
			stream.read(block);
			stream.close();
		} catch (Exception e) {}
		
		return block;
	}

	/**
	 * Loads the single image of resource id on first use and returns the cached one afterwards.
	 */
	public static Image getImage(int id) {
		int index = id - 11;
		if (imageCache[index] == null)
			imageCache[index] = new Image[1];
		
		if (imageCache[index][0] == null)
			imageCache[index][0] = loadImage(resourceOffsets[id]);
		
		return imageCache[index][0];
	}
	
	/**
	 * Loads count images packed in one resource, but only if slot id-11 is still empty. A slot
	 * that getImage already made for the same id is kept as it is.
	 */
	public static void cacheImages(int id, int count) {
		int index = id - 11;
		if (imageCache[index] == null) {
			imageCache[index] = new Image[count];
			
			// the block starts with a table of 16-bit image sizes
			int idx = count << 1;
			byte[] data = readBlock(id);
			for (int i = 0; i < count; i++) {
				// Each image starts where the previous one ended. Example: with count 2 and sizes
				// 1200 and 800, image 0 is at resource start +4 and image 1 at +1204.
				imageCache[index][i] = loadImage(resourceOffsets[id] + idx);
				idx += ((data[i << 1] & 0xFF) << 8) | (data[(i << 1) + 1] & 0xFF);
			}
		}
	}
	
	/**
	 * Decodes the image stored at a scratchpad byte offset. Returns null if the platform cannot
	 * prepare it.
	 */
	private static Image loadImage(int offset) {
		MediaImage mediaImage = MediaManager.getImage("scratchpad:///0;pos=" + offset);
		try {
			mediaImage.use();
		} catch (Exception e) {
			return null;
		}
		
		return mediaImage.getImage();
	}

	/**
	 * Block 88 holds a 16-bit big-endian count followed by strings, each a 16-bit length and that
	 * many bytes. The bytes become text through the platform's default encoding.
	 */
	private static void loadStrings() {
		int offset = 0;
		byte[] block = readBlock(88);
		int count = ((block[offset] & 0xFF) << 8) | (block[offset + 1] & 0xFF);
		offset += 2;
		strings = new String[count];
		for (int i = 0; i < strings.length; i++) {
			int length = ((block[offset] & 0xFF) << 8) | (block[offset + 1] & 0xFF);
			offset += 2;
			strings[i] = new String(block, offset, length);
			offset += length;
		}
	}

	/**
	 * Draws a '|'-separated message centred on the 176-pixel screen. The block is centred
	 * vertically using the font height, but lines advance by 15 pixels. Example: two lines with a
	 * 12-pixel font start at y (176-24)/2 = 76.
	 */
	private static void drawMessage(String text) {
		String display = "";
		graphics.setFont(font);
		int lines = 1;
		for (int i = 0; i < text.length(); i++)
			if (text.charAt(i) == '|')
				lines++;
	
		int lineStart = (176 - (lines * font.getHeight())) >> 1;
		for (int i = 0; i < text.length(); i++)
			if (text.charAt(i) == '|') {
				graphics.drawString(display, (176 - font.stringWidth(display)) >> 1, lineStart);
				display = "";
				lineStart += 15;
			} else {
				display = display + text.charAt(i);
			}
	
		graphics.drawString(display, (176 - font.stringWidth(display)) >> 1, lineStart);
	}

	private static void setSoftLabels(String left, String right) {
		GameMidlet.screen.setSoftLabel(0, left);
		GameMidlet.screen.setSoftLabel(1, right);
	}

	/**
	 * Downloads chunk n, numbered from 0, from the URL appArgs[0] + (n+1) + ".raw"; appArgs[1]
	 * gives the chunk count. Returns true after writing it, or false after closing whatever was
	 * open.
	 */
	private static boolean downloadChunk(int chunk) {
		downloadState = 1;
		OutputStream s = null;
		HttpConnection con = null;
		InputStream in = null;
		try {
			s = Connector.openOutputStream("scratchpad:///0;pos=" + (9000 * chunk));
			chunkTotal = Integer.parseInt(appArgs[1]);
			String addr = appArgs[0] + (chunk + 1) + ".raw";
			con = (HttpConnection)Connector.open(addr, 1, true);
			con.setRequestMethod("GET");
			con.connect();
			in = con.openInputStream();
			int i = in.read(downloadBuffer);
			int n = i;
			// Keeps reading until the buffer is full or the stream has no more, so a chunk never
			// exceeds 9000 bytes.
			while (n > 0 && i < downloadBuffer.length)
				if ((n = in.read(downloadBuffer, i, downloadBuffer.length - i)) > 0)
					i += n;
			if (i != -1) {
				// The first two bytes of chunk 0 carry the resource count. They are zeroed before
				// writing, so the header reads 0 until the last chunk is stored, and loadHeader
				// starts the download again after an interrupted install.
				if (chunk == 0) {
					resourceCount = (downloadBuffer[0] << 8) + downloadBuffer[1];
					downloadBuffer[0] = 0x0;
					downloadBuffer[1] = 0x0;
				}
				s.write(downloadBuffer, 0, i);
			}
			downloadState++;
			chunksDone++;
			in.close();
			con.close();
			s.close();
			// Writes the count at position 0 only after the final chunk, which marks the install
			// as complete.
			if (chunk == chunkTotal - 1) {
				s = Connector.openOutputStream("scratchpad:///0");
				byte[] data = new byte[2];
				data[0] = (byte)(resourceCount >> 8 & 0xFF);
				data[1] = (byte)(resourceCount & 0xFF);
				s.write(data);
				s.close();
			}
		} catch (Exception e) {
			try {
				if (in != null)
					in.close();
				if (con != null)
					con.close();
				if (s != null)
					s.close();
			} catch (Exception x) {}
			loadError = 0;
			// An exception whose text contains this phrase selects message 1 instead of message 0.
			String error = e.toString().toLowerCase();
			if (error.indexOf("not found in adf") >= 0)
				loadError = 1;
			
			return false;
		}
		
		downloadState--;
		return true;
	}

	/**
	 * Returns false when the scratchpad cannot be read or the first chunk fails. A stored count of
	 * 0 means no complete install: chunk 0 is fetched now and needsDownload sends screen 0 to the
	 * download screen for the rest.
	 */
	private static boolean loadHeader() {
		try {
			InputStream in = Connector.openInputStream("scratchpad:///0");
			resourceCount = ((in.read() & 0xFF) << 8) + (in.read() & 0xFF);
			in.close();
			if (resourceCount == 0) {
				if (!downloadChunk(0))
					return false;
				
				needsDownload = true;
			}
		} catch(Exception e) {
			return false;
		}
		
		if (downloadState >= 0 && downloadState < 1)
			return false;
		
		try {
			InputStream in = Connector.openInputStream("scratchpad:///0");
			in.read();
			in.read();
			// The count is followed by count+1 big-endian offsets, the last one marking the end of
			// the resources.
			resourceOffsets = new int[resourceCount + 2];
			for (int i = 0; i <= resourceCount; i++)
				resourceOffsets[i] = ((in.read() & 0xFF) << 24) + ((in.read() & 0xFF) << 16) + ((in.read() & 0xFF) << 8) + (in.read() & 0xFF);
			
			in.close();
			return true;
		} catch(Exception e) {
			return false;
		}
	}

	/**
	 * Sound i is resource 76+i. If the platform cannot prepare it, the slot stays null.
	 */
	private static void loadSound(int index) {
		MediaSound sound = MediaManager.getSound("scratchpad:///0;pos=" + resourceOffsets[76 + index]);
		try {
			sound.use();
		} catch (Exception e) {
			return;
		}
	
		sounds[index] = AudioPresenter.getAudioPresenter();
		sounds[index].setSound(sound);
	}
	
	/**
	 * Does nothing while music is off, and stops the current sound first. Sound 3 sets
	 * deadlineTime 22.5 s ahead; processEvent restarts it on resume before then, and screen 18
	 * holds contact sounds back until a second after it.
	 */
	private static void playSound(int id) {
		if (musicOn) {
			if (currentSound >= 0)
				stopSound();
			
			if (id == 3)
				deadlineTime = System.currentTimeMillis() + 22500;
			
			sounds[id].play();
			lastSoundTime = currentTime;
			currentSound = id;
		}
	}

	/**
	 * Clears deadlineTime when sound 3 stops, so a resume no longer restarts it.
	 */
	private static void stopSound() {
		if (currentSound >= 0) {
			try {
				sounds[currentSound].stop();
			} catch (UIException e) {}
			
			if (currentSound == 3)
				deadlineTime = 0L;
			
			currentSound = -1;
		}
	}

	/**
	 * Big-endian 32-bit read at index.
	 */
	private static int readInt(byte[] bytes, int index) {
		return ((bytes[index] & 0xFF) << 24) + ((bytes[index + 1] & 0xFF) << 16) + ((bytes[index + 2] & 0xFF) << 8) + (bytes[index + 3] & 0xFF);
	}
	
	private static void drawLines(String text, int x, int y, int startLine, int maxLines) {
		int pos = 0;
		int length = text.length();
		int count = 0;
		while (pos < length && count < startLine) {
			if (text.charAt(pos) == '|')
				count++;
			
			pos++;
		}
		
		if (count >= startLine) {
			boolean hasNext = true;
			for (int i = 0; i < maxLines && hasNext; i++) {
				int lineStart = pos;
				hasNext = false;
				while (pos < length) {
					if (text.charAt(pos) == '|') {
						hasNext = true;
						break;
					}
					
					pos++;
				}
				
				String line;
				if (hasNext == false)
					line = text.substring(lineStart, length);
				else
					line = text.substring(lineStart, pos);
				
				drawStyledText(line, x, y);
				y += 9;
				pos++;
			}
		}
	}
	
	/**
	 * Counts '|'-separated lines, treating an empty string as 0 lines rather than 1.
	 */
	private static int countLines(String text) {
		int lines = 1;
		byte[] chars = text.getBytes();
		for (int i = 0; i < chars.length; i++)
			if (chars[i] == '|')
				lines++;
			
		if (chars.length == 0)
			lines = 0;
		
		return lines;
	}

	private static void drawStyledText(String text, int x, int y) {
		centerText = true;
		drawGlyphs(text, x, y);
		centerText = false;
	}
	
	// draws bitmap-font text; when centerText is set each line is centered on x
	private static void drawGlyphs(String text, int x, int y) {
		int length = 0;
		int relY = 0;
		if (centerText)
			length = -(measureText(text, 0) >> 1);
		
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '|') {
				length = centerText ? -(measureText(text, i + 1) >> 1) : 0;
				relY += 9;
				continue;
			}
			
			byte index = glyphIndex[text.charAt(i) & 0xFF];
			if (index != 99) {
				// Glyphs are drawn from a baseline 7 pixels below y, raised by the glyph's offset.
				graphics.drawImage(imageCache[textSprite.imageSet][index], x + length, y + relY + 7 - glyphOffsets[index]);
				length += imageCache[textSprite.imageSet][index].getWidth();
				// Neighbouring glyphs overlap by one pixel, and a missing glyph leaves a 3-pixel
				// gap.
				length--;
			} else {
				length += 3;
			}
		}
	}
	
	/**
	 * Width in pixels from start to the next '|' or the end, using the metrics of drawGlyphs.
	 * Example: two glyphs 5 and 6 wide with a space between give 4 + 3 + 5 = 12.
	 */
	private static int measureText(String text, int start) {
		int length = 0;
		for (int i = start; i < text.length(); i++) {
			if (text.charAt(i) == '|')
				break;
			
			byte index = glyphIndex[text.charAt(i) & 0xFF];
			if (index != 99) {
				length += imageCache[textSprite.imageSet][index].getWidth();
				length--;
			} else {
				length += 3;
			}
		}
		
		return length;
	}

	/**
	 * Returns the square root of |x| shifted left 7, with the sign of x, and 1 for zero. Given a
	 * fixed-point squared length, as from vectorLength, this is the length in fixed point. The
	 * root is looked up in sqrtTable on the top bits; for large inputs one Babylonian step refines
	 * it, and a final check lowers it if it overshoots.
	 */
	static int fixedSqrt(int x) {
		int babylonianExp = 0;
		int babylonianVal = 0;
		
		if ((babylonianExp = Math.abs(x)) == 0)
			return 1;
		
		if (babylonianExp >= 65536) {
			if (babylonianExp >= 16777216) {
				if (babylonianExp >= 268435456) {
					if (babylonianExp >= 1073741824) {
						babylonianVal = sqrtTable[babylonianExp >> 24] << 8;
					}
					else {
						babylonianVal = sqrtTable[babylonianExp >> 22] << 7;
					}
				}
				else if (babylonianExp >= 67108864) {
					babylonianVal = sqrtTable[babylonianExp >> 20] << 6;
				}
				else {
					babylonianVal = sqrtTable[babylonianExp >> 18] << 5;
				}
			}
			else if (babylonianExp >= 1048576) {
				if (babylonianExp >= 4194304) {
					babylonianVal = sqrtTable[babylonianExp >> 16] << 4;
				}
				else {
					babylonianVal = sqrtTable[babylonianExp >> 14] << 3;
				}
			}
			else if (babylonianExp >= 262144) {
				babylonianVal = sqrtTable[babylonianExp >> 12] << 2;
			}
			else {
				babylonianVal = sqrtTable[babylonianExp >> 10] << 1;
			}
			// One Babylonian step corrects the error of looking up only the top bits.
			babylonianVal = (babylonianVal + 1 + babylonianExp / babylonianVal) / 2;
		}
		else if (babylonianExp < 256) {
			// Below 256 the scaled table value is returned at once, without the overshoot check.
			babylonianVal = (sqrtTable[babylonianExp] >> 4) << 7;
			if (x > 0) {
				return babylonianVal;
			}
			return -babylonianVal;
		}
		else if (babylonianExp >= 4096) {
			if (babylonianExp >= 16384) {
				// Example: x = 16384 (1.0): 16384>>8 = 64, entry about 128, plus 1 gives 129.
				// Since 129² exceeds 16384 it drops to 128, and 128<<7 is 16384, the root of 1.0.
				babylonianVal = sqrtTable[babylonianExp >> 8] + 1;
			}
			else {
				babylonianVal = (sqrtTable[babylonianExp >> 6] >> 1) + 1;
			}
		}
		else if (babylonianExp >= 1024) {
			babylonianVal = (sqrtTable[babylonianExp >> 4] >> 2) + 1;
		}
		else {
			babylonianVal = (sqrtTable[babylonianExp >> 2] >> 3) + 1;
		}
		if (babylonianVal * babylonianVal > babylonianExp) {
			babylonianVal--;
		}
		babylonianVal <<= 7;
		if (x > 0) {
			return babylonianVal;
		}
		return -babylonianVal;
	}
	
	/**
	 * Sine of an angle in 256ths of a turn, wrapped to one turn, folding each quadrant onto the
	 * quarter table. Example: 96 reads entry 128-96 = 32, the sine of 45 degrees.
	 */
	static int sinFixed(int num) {
		int i = num & 0xFF;
		
		if (i < 64) {
			return sineTable[i];
		}
		
		if (i < 128) {
			return sineTable[128 - i];
		}
		
		if (i < 192) {
			return -sineTable[i - 128];
		}
		
		return -sineTable[256 - i];
	}
	
	/**
	 * Cosine with the same folding: 0 reads entry 64, which is 1.0, and 128 gives its negative.
	 */
	static int cosFixed(int num) {
		int i = num & 0xFF;
		
		if (i < 64) {
			return sineTable[64 - i];
		}
		
		if (i < 128) {
			return -sineTable[i - 64];
		}
		
		if (i < 192) {
			return -sineTable[192 - i];
		}
		
		return sineTable[i - 192];
	}
	
	/**
	 * Sine through cos(quarter turn − a); 1048576 is 64<<14, a quarter turn with 14 fractional
	 * bits.
	 */
	private static int sinAngle(int num) {
		return cosAngle(1048576 - num);
	}
	
	// interpolates between table entries; the angle has 14 fractional bits
	private static int cosAngle(int num) {
		int l = num & 0x3FFF;
		int n = cosFixed(num >> 14 & 0xFF);
		int n2 = cosFixed((num >> 14 & 0xFF) + 1);
		
		// Linear interpolation. Example: num 8192 lies halfway between entries 0 and 1, so the
		// result is their mean.
		return n + (int)((long)l * (n2 - n) >> 14);
	}

	// polynomial approximation, result in 256ths of a full turn
	private static int arcTan(int value) {
		// For |tan| above 1.0 it uses atan(x) = quarter turn − atan(1/x). 4398046511104 is 2^42,
		// so dividing and shifting by 14 gives 1/x in fixed point.
		if (value > 16384) {
			return 64 - arcTan((int)(4398046511104L / value >> 14));
		}
		
		if (value < -16384) {
			return 192 - arcTan((int)(4398046511104L / value >> 14));
		}
		
		// Works with 16 fractional bits: the polynomial in x² times x gives radians. 411775 is
		// about 2π·65536, so the final division turns radians into 256ths, wrapped by the mask.
		int x = value << 2;
		long l = (long) x * x >> 16;
		long n = (((((((1365L * l >> 16) - 5579) * l >> 16) + 11805) * l >> 16) - 21646) * l >> 16) + 65527;
		return (int)((n * x >> 16 << 8) / 411775 & 0xFF);
	}
	
	/**
	 * Angle of the vector (num2, num1) in 256ths of a turn, 0 to 255, with num1 as y. A zero num2
	 * gives 64 or 192, and a negative num2 mirrors the angle about 128. Example: (x -1, y 1) gives
	 * 128 − 32 = 96.
	 */
	static int atan2Fixed(int num1, int num2) {
		if (num2 == 0) {
			if (num1 < 0)
				return 192;
			return 64;
		}
		
		if (num2 < 0) {
			return (128 - arcTan((int)(((long)num1 << 28) / -num2 >> 14))) & 0xFF;
		}
		
		return arcTan((int)(((long)num1 << 28) / num2 >> 14)) & 0xFF;
	}

	/**
	 * Writes the 34-byte settings record after the last resource. [0] aim preview, [1] unlocked
	 * count, [2] controlsUnseen, [3] music, [4] marker 1, [5] saveFlag, then the seven statistics
	 * as big-endian ints. Failures are ignored.
	 */
	private static void saveProgress() {
		try {
			OutputStream s = Connector.openOutputStream("scratchpad:///0;pos=" + resourceOffsets[resourceCount]);
			byte[] data = new byte[34];
			int idx = 6;
			data[4] = 1;
			data[0] = (byte)(aimPreviewOn ? 1 : 0);
			data[1] = (byte)unlockedCount;
			data[2] = controlsUnseen;
			data[5] = saveFlag;
			data[3] = (byte)(musicOn ? 1 : 0);
			for (int i = 0; i < 7; i++) {
				data[idx++] = (byte)(statistics[i] >> 24 & 0xFF);
				data[idx++] = (byte)(statistics[i] >> 16 & 0xFF);
				data[idx++] = (byte)(statistics[i] >> 8 & 0xFF);
				data[idx++] = (byte)(statistics[i] & 0xFF);
			}
			
			s.write(data);
			s.close();
		} catch (Exception e) {}
	}

	/**
	 * Keeps the defaults unless byte 4 holds the marker 1 that saveProgress writes.
	 */
	private static void loadProgress() {
		byte[] data = new byte[34];
		try {
			InputStream s = Connector.openInputStream("scratchpad:///0;pos=" + resourceOffsets[resourceCount]);
			s.read(data);
			s.close();
			if (data[4] != 1)
				return;
			
			aimPreviewOn = data[0] != 0;
			unlockedCount = data[1];
			controlsUnseen = data[2];
			musicOn = data[3] != 0;
			saveFlag = data[5];
			for (int i = 0; i < 7; i++)
				statistics[i] = readInt(data, 6 + (i << 2));
		} catch (Exception e) {}
	}

	static int[] newVector(int x, int y) {
		return new int[] {x, y};
	}
	
	static int[] copyVector(int[] other) {
		return new int[] { other[0], other[1] };
	}
	
	private static void copyVectorInto(int[] dest, int[] other) {
		dest[0] = other[0];
		dest[1] = other[1];
	}
	
	private static void setVectorXY(int[] vec, int x, int y) {
		vec[0] = x;
		vec[1] = y;
	}
	
	/**
	 * Axis-aligned vectors skip the square root.
	 */
	static int vectorLength(int[] v) {
		if (v[0] == 0) {
			return Math.abs(v[1]);
		}

		if (v[1] == 0) {
			return Math.abs(v[0]);
		}

		// Squares keep 14 fractional bits, so fixedSqrt returns fixed point. Example: (3.0, 4.0)
		// sums to 25<<14 = 409600, whose root comes back as 81920, which is 5.0.
		return fixedSqrt((int) ((long) v[0] * v[0] >> 14) + (int) ((long) v[1] * v[1] >> 14));
	}
	
	/**
	 * Squared length in fixed point, without the root, for cheap comparisons: 262144 is 16 square
	 * pixels.
	 */
	static int vectorLengthSq(int[] v) {
		return (int) ((long) v[0] * v[0] >> 14) + (int) ((long) v[1] * v[1] >> 14);
	}
	
	/**
	 * Turns v into a unit vector in place; a zero vector stays zero.
	 */
	static void normalizeVector(int[] v) {
		int length = vectorLength(v);
		if (length != 0) {
			v[0] = (int)(((long)v[0] << 28) / length >> 14);
			v[1] = (int)(((long)v[1] << 28) / length >> 14);
			return;
		}
		
		v[0] = 0;
		v[1] = 0;
	}
	
	static void addVector(int[] v1, int[] v2) {
		v1[0] += v2[0];
		v1[1] += v2[1];
	}
	
	static void subVector(int[] v1, int[] v2) {
		v1[0] -= v2[0];
		v1[1] -= v2[1];
	}
	
	/**
	 * Multiplies by a fixed-point factor; 8192 halves and -16384 reverses.
	 */
	static void scaleVector(int[] v, int factor) {
		v[0] = (int)((long)v[0] * factor >> 14);
		v[1] = (int)((long)v[1] * factor >> 14);
	}
	
	/**
	 * Divides by a fixed-point divisor; a zero divisor throws ArithmeticException from the long
	 * division.
	 */
	static void divideVector(int[] v, int divisor) {
		v[0] = (int)(((long)v[0] << 28) / divisor >> 14);
		v[1] = (int)(((long)v[1] << 28) / divisor >> 14);
	}
	
	static int dotProduct(int[] v1, int[] v2) {
		return (int)((long)v1[0] * v2[0] >> 14) + (int)((long)v1[1] * v2[1] >> 14);
	}
	
	/**
	 * Quarter-turn rotation in place.
	 */
	static void rotateVector90(int[] vec) {
		int temp = vec[0];
		vec[0] = -vec[1];
		vec[1] = temp;
	}

	/**
	 * Rotates in place by an angle in 256ths of a turn with 14 fractional bits: 2097152 is half a
	 * turn.
	 */
	private static void rotateVector(int[] v, int angle) {
		int num1 = cosAngle(angle);
		int num2 = sinAngle(angle);
		int num3 = v[0];
		v[0] = (int)((long)num3 * num1 >> 14) - (int)((long)v[1] * num2 >> 14);
		v[1] = (int)((long)num3 * num2 >> 14) + (int)((long)v[1] * num1 >> 14);
	}

	// the block holds seven column-ordered tables of "count" entries, followed by the extra data of each entry
	private static void loadLevel(int blockId) {
		byte[] data = readBlock(blockId);
		GameObject tail = null;
		int[] segmentStart = null;
		byte[] block = null;
		int ci = 1;
		// The first byte is the entry count. The seven column tables follow, so the extra data
		// starts at 1 + 7·count.
		int count = data[0] & 0xFF;
		int offset = 1 + count * 7;
		for (int i = 0; i < count; i++) {
			int type = data[ci + count * 1] & 0xF;
			byte kind = data[ci + (count << 1)];
			// Coordinates are two bytes, low byte first, in pixels.
			int x = (data[ci + count * 3] & 0xFF) | ((data[ci + (count << 2)] & 0xFF) << 8);
			int y = (data[ci + count * 5] & 0xFF) | ((data[ci + count * 6] & 0xFF) << 8);
			int remaining;
			// Column 0 gives the length of each entry's extra data. Pockets and cushion vertices
			// read it through block.
			if ((remaining = data[ci + count * 0] & 0xFF) > 0) {
				block = new byte[remaining];
				System.arraycopy(data, offset, block, 0, remaining);
				offset += remaining;
			}
			ci++;
			if (kind == 25) {
				GameObject pocket = new GameObject(2, null);
				pocket.x = x << 14;
				// World y is the negated pixel row, used consistently for every object.
				pocket.y = -y << 14;
				// A pocket's point is its position plus the offset in its first two extra bytes;
				// the search aims object balls at this point. Extra byte 2 is its slot in
				// pocketObjects.
				setVectorXY(pocket.point, x + block[0] << 14, -(y + block[1]) << 14);
				pocketObjects[block[2]] = pocket;
			} else if (kind == 26) {
				// A cushion vertex closes a segment from the previous vertex of the same polyline.
				if (segmentStart != null) {
					GameObject segment = new GameObject(8, null);
					copyVectorInto(segment.point, segmentStart);
					setVectorXY(segment.endPoint, x << 14, -y << 14);
					// The count runs on across calls, so the first, fifth, ninth and later
					// segments go to slot 18 upward.
					if (segmentCount++ % 4 == 0) {
						GameObject.segments[18 + lateSegmentSlot++] = segment;
					} else {
						GameObject.segments[segmentSlot++] = segment;
					}
					
					copyVectorInto(segment.direction, segment.endPoint);
					subVector(segment.direction, segmentStart);
					// The direction is the unit vector from start to end, and the normal is the
					// direction turned a quarter turn.
					normalizeVector(segment.direction);
					copyVectorInto(segment.normal, segment.direction);
					rotateVector90(segment.normal);
				}
				
				// Bit 0x2 of the first extra byte suppresses the corner object at this vertex; bit
				// 0x1 ends the polyline.
				if ((block[0] & 0x2) == 0) {
					GameObject corner = new GameObject(16, null);
					corner.x = x << 14;
					corner.y = -y << 14;
					GameObject.corners[cornerSlot++] = corner;
				}
				
				if ((block[0] & 0x1) != 0)
					segmentStart = null;
				else
					segmentStart = newVector(x << 14, -y << 14);
			} else {
				Sprite spr;
				// Any other kind is a ball, and the kind becomes its frame. Kind 0 uses sprite set
				// 2, and the others use image 16+kind with set 0 below kind 9 and set 1 from 9
				// upward.
				if (kind == 0)
					spr = new Sprite(2, 32);
				else
					spr = new Sprite(kind < 9 ? 0 : 1, 17 + kind - 1);
				
				spr.frame = kind;
				spr.state = type;
				spr.x = x;
				spr.y = y;
				spr.layer = 1;
				GameObject ball = new GameObject(1, spr);
				ball.x = x << 14;
				ball.y = -y << 14;
				// Balls are appended in level order. A second call that finds balls starts a new
				// list.
				if (tail == null)
					objectList = ball;
				else
					tail.next = ball;
				
				tail = ball;
				ball.next = null;
				if (kind == 0)
					playerBall = ball;
				
				if (kind == 8)
					blackBall = ball;
			}
		}
		
		coloredVariant = 0;
	}
	
	/**
	 * Re-racks: hides every ball, then restores each one from block 74 in list order with motion,
	 * spin and bounce cleared. After that it recolours for the variant, reopens the table and
	 * shakes the object balls slightly.
	 */
	private static void layoutBalls() {
		GameObject current;

		for (current = objectList; current != null; current = current.next) {
			current.hidden = true;
			current.sprite.hide();
		}
		
		int index = 1;
		byte[] data = readBlock(74);
		for (current = objectList; current != null; current = current.next) {
			// The fixed offsets 16, 48, 64, 80 and 96 are loadLevel's column tables for a block of
			// exactly 16 entries.
			byte frame = data[index + 16];
			int x = (data[index + 48] & 0xFF) | ((data[index + 64] & 0xFF) << 8);
			int y = (data[index + 80] & 0xFF) | ((data[index + 96] & 0xFF) << 8);
			index++;
			current.hidden = false;
			current.pocket = null;
			current.state = 3;
			current.sprite.state = frame;
			current.sprite.x = x;
			current.sprite.y = y;
			current.sprite.tick = 0;
			current.sprite.angle = 0;
			current.sprite.cachedFrame = -1;
			current.x = x << 14;
			current.y = -y << 14;
			current.sunk = false;
			current.speed = 0;
			setVectorXY(current.direction, 0, 0);
			setVectorXY(current.velocity, 0, 0);
			setVectorXY(current.spin, 0, 0);
			current.sideSpin = 0;
			current.bounce = 0;
			current.bounceDecay = 0;
			current.updateSprite();
		}
		
		// Sprites are only reassigned when the variant changed since the last layout. Variant 0
		// gives each object ball its own image set; variant 1 uses set 6 for balls below 8 and set
		// 8 for those above.
		if (coloredVariant != variant) {
			int count = 0;
			for (GameObject ball = playerBall.next; ball != null; ball = ball.next) {
				count++;
				if (ball.number != 8) {
					if (ball.number < 8) {
						if (variant == 0) {
							ball.sprite.imageSet = ball.number - 1 + 17 - 11;
							ball.sprite.frame = count;
						} else {
							ball.sprite.imageSet = 6;
							ball.sprite.frame = 1;
						}
					} else if (variant == 0) {
						ball.sprite.imageSet = ball.number - 1 + 17 - 11;
						ball.sprite.setVariant(1);
						ball.sprite.frame = count;
					} else {
						ball.sprite.imageSet = 8;
						ball.sprite.setVariant(0);
						ball.sprite.frame = 3;
					}
				}
			}
			
			coloredVariant = variant;
		}
		
		// 65278 is every ball number except 0 and 8, so both players may pot and hit any coloured
		// ball while the table is open.
		inputMasks[1] = 65278;
		inputMasks[5] = 65278;
		inputMasks[0] = 65278;
		inputMasks[4] = 65278;
		tableOpen = true;
		playerBall.sprite.show();
		for (current = playerBall.next; current != null; current = current.next) {
			// (nextInt & 0x28) is 0, 8, 32 or 40, and times 163 this moves a ball at most
			// 6520/16384, about 0.4 pixel, so no two racks are exactly alike.
			current.y += (int)(163L * ((random.nextInt() & 0x28) << 14) >> 14);
			current.x += (int)(163L * ((random.nextInt() & 0x28) << 14) >> 14);
			current.sprite.setAnimation((current.sprite.frame <= 8) ? 2 : (random.nextInt() & 0x3) + 2);
			current.sprite.show();
		}
	}

	/**
	 * Marks every unsunk ball outside the playing area of 12 to 80 pixels across and 18 to 156
	 * down. Returns whether any was found. A cue ball found there also gives ball in hand and
	 * queues messages 52 and 56.
	 */
	private static boolean checkOffTable() {
		boolean any = false;
		offTableMask = 0;
		int mask = 1;
		GameObject current = GameObject.ballList;
		while (current != null) {
			mask <<= 1;
			if (current.pocket == null && current.sunk == false && (current.x < 196608 || current.x > 1310720 || -current.y < 294912 || -current.y > 2555904)) {
				if (current == playerBall) {
					ballInHand = true;
					cueBallPlaced = false;
					eventFlags |= 0x41642;
					queuedEventA = 52;
					queuedEventB = 56;
				}
				
				offTableMask |= mask;
				objectsDirty = true;
				any = true;
			}
			
			current = current.nextActive;
		}
		
		return any;
	}

	/**
	 * Applies the eventFlags of a finished shot: respots or re-racks, ball in hand, groups,
	 * players moving to the black, turn passing, the bonus overlay, and whether the break counts.
	 * It ends by queueing the pending messages. It reads turnPlayer before any change, so the
	 * bonuses go to the player who shot.
	 */
	private static void updateTurn() {
		int activePlayer = turnPlayer;
		--turnTimer;
		resultShown = false;
		// A ball off the table, without a re-rack or a cue-ball-off foul already flagged, passes
		// the turn with ball in hand and message 55.
		if ((eventFlags & 0x1) == 0 && checkOffTable() && (eventFlags & 0x1000) == 0) {
			eventFlags |= 0x4202;
			queuedEventA = 55;
		}
		
		moveCounters[activePlayer] = 0;
		if ((eventFlags & 0x10000) != 0)
			jumpShot = false;

		if ((eventFlags & 0x8) != 0)
			matchResult = 2;

		if ((eventFlags & 0x10) != 0)
			matchResult = 3;
	
		// Re-rack: a 0x1 result, or a jump on a failed break.
		if ((eventFlags & 0x1) != 0 || !breakDone && (eventFlags & 0x10000) != 0) {
			breakDone = false;
			if (variant == 1)
				placeBehindLine = true;
			
			ballInHand = true;
			cueBallPlaced = false;
			roundStart = true;
			layoutBalls();
			playerBall.sprite.hide();
		}
		
		// Ball in hand for the next shooter. resultIndex 1 shows the second overlay sprite on
		// screen 23, except after a jump.
		if ((eventFlags & 0x40) != 0 || (eventFlags & 0x4000) != 0) {
			if (variant == 1)
				placeBehindLine = true;
			
			ballInHand = true;
			cueBallPlaced = false;
			if ((eventFlags & 0x11000) != 0)
				resultPending = true;
			
			if ((eventFlags & 0x40) != 0 && (eventFlags & 0x10000) == 0) {
				resultPending = true;
				resultShown = true;
				resultIndex = 1;
			}
		}
		
		if ((eventFlags & 0x80) != 0) {
			if ((eventFlags & 0x100) != 0)
				assignGroups(1 - turnPlayer);
			else
				assignGroups(turnPlayer);
		}
		
		// After the break, a player whose pot mask has no unsunk ball left moves to the black: bit
		// 8 alone in both masks, with side image 71.
		if (breakDone) {
			boolean aiClear = true;
			boolean otherClear = true;
			GameObject current = objectList;
			while (current != null) {
				if (current.sunk == false) {
					if ((inputMasks[(turnPlayer << 2) + 0] & 1 << current.number) != 0)
						aiClear = false;
					
					if ((inputMasks[(1 - turnPlayer << 2) + 0] & 1 << current.number) != 0)
						otherClear = false;
				}
				
				current = current.next;
			}
			
			if ((eventFlags & 0x18) == 0) {
				if (aiClear) {
					onBlack[turnPlayer] = true;
					inputMasks[(turnPlayer << 2) + 1] = 256;
					inputMasks[(turnPlayer << 2) + 0] = 256;
					sideFrames[turnPlayer] = 71;
				}
				
				if (otherClear) {
					onBlack[1 - turnPlayer] = true;
					inputMasks[(1 - turnPlayer << 2) + 1] = 256;
					inputMasks[(1 - turnPlayer << 2) + 0] = 256;
					sideFrames[1 - turnPlayer] = 71;
				}
			}
		}
		
		// While the match goes on, a passed turn resets the run and uses up a visit, and a kept
		// turn extends the run.
		if ((eventFlags & 0x18) == 0) {
			if ((eventFlags & 0x2) != 0) {
				consecutiveHits = 0;
				if (turnTimer <= 0) {
					turnPlayer = 1 - turnPlayer;
					if (variant == 1 && (eventFlags & 0x40000) != 0)
						turnTimer = 2;
					else
						turnTimer = 1;
				}
			} else {
				++consecutiveHits;
				if (turnTimer <= 0)
					turnTimer = 1;
			}
		}
		
		// Bonuses only go to a key-controlled shooter who potted legally, kept the turn after the
		// break and did not lose. Example: comboCount 3 and consecutiveHits 2 add 2 combos worth
		// 1000 and 2 runs worth 200, so score 3 shows overlay 0.
		if (playerModes[activePlayer] == -1
				&& (eventFlags & 0x2000) != 0
				&& (eventFlags & 0x2) == 0
				&& comboCount > 0
				&& breakDone
				&& (eventFlags & 0x10) == 0) {
			
			int score = 0;
			int lineIdx = 0;
			if (comboCount > 1) {
				scoreTable[0][3] += comboCount - 1;
				scoreTable[1][3] += (comboCount - 1) * 500;
				score += comboCount - 1;
				overlayLines[lineIdx++] = strings[75] + " X" + comboCount;
			}
			
			if (consecutiveHits > 1) {
				if (consecutiveHits == 2) {
					scoreTable[0][2] += 2;
					scoreTable[1][2] += 200;
				} else {
					scoreTable[0][2]++;
					scoreTable[1][2] += 100;
				}
				
				score += consecutiveHits - 1;
				overlayLines[lineIdx++] = strings[74] + " x" + consecutiveHits;
			}
			
			if (hasDoubleHit) {
				scoreTable[0][0]++;
				scoreTable[1][0] += 100;
				score++;
				overlayLines[lineIdx++] = strings[72] + "!";
			}
			
			if (hasBonusHit) {
				scoreTable[0][1]++;
				scoreTable[1][1] += 200;
				score += 2;
				overlayLines[lineIdx] = strings[73] + "!";
			}
			
			if (score > 0) {
				resultIndex = 0;
				resultShown = true;
			}
		}
		
		resetHitFlags();
		// The break counts unless it must be taken again (0x8000), re-racked (0x1), or, on the
		// break itself, gave 0x40000. Otherwise the next shooter breaks with ball in hand.
		if ((eventFlags & 0x8000) == 0 && (eventFlags & 0x1) == 0 && (breakDone || (eventFlags & 0x40000) == 0)) {
			if (breakDone == false && variant == 1)
				groupChoicePending = true;
			
			breakDone = true;
			if (variant == 0)
				placeBehindLine = false;
		} else {
			breakDone = false;
			if (variant == 1)
				placeBehindLine = true;
			
			ballInHand = true;
			cueBallPlaced = false;
		}
		
		if ((eventFlags & 0x200) != 0)
			queueEvent(queuedEventA, 0);
		
		if ((eventFlags & 0x400) != 0)
			queueEvent(queuedEventB, 0);
	}

	/**
	 * Measures how open a break was. Variant 1 counts balls whose y is not above pocket 2's, in
	 * negated coordinates. Variant 0 counts the distinct ball numbers 0 to 16 marked in
	 * cushionHits, so 0xFFFFF counts as 17.
	 */
	private static int countBreakBalls() {
		int count = 0;
		if (variant == 1) {
			GameObject current = objectList;
			while (current != null) {
				if (current.y <= pocketObjects[2].y)
					count++;
				
				current = current.next;
			}
		} else {
			for (int i = 0; i <= 16; i++)
				if ((cushionHits >> i & 1) != 0)
					count++;
		}
		
		return count;
	}

	/**
	 * The black was potted on the break: re-rack with message 54. Outside variant 1 it also queues
	 * 60 and passes the turn. The rules end at once.
	 */
	private static void blackOnBreak() {
		eventFlags |= 0x201;
		queuedEventA = 54;
		if (variant != 1) {
			eventFlags |= 0x400;
			queuedEventB = 60;
			eventFlags |= 0x2;
		}
		
		inputState = -1;
	}
	
	/**
	 * In variant 1 a jump shot passes the turn with ball in hand and message 55; a second visit is
	 * taken away.
	 */
	private static void checkJumpShot() {
		if (variant == 1 && jumpShot) {
			if (turnTimer == 2)
				--turnTimer;
			
			eventFlags |= 0x50242;
			queuedEventA = 55;
		}
	}

	// evaluates the recorded collisions of the last shot one pair at a time
	private static void runRuleState() {
		switch (inputState) {
		// Chooses the rules from the match stage without reading a pair: break (1), open table
		// (5), or groups set (10).
		case 0:
			pairReadIndex = 0;
			eventFlags = 0;
			if (breakDone == false) {
				eventFlags |= 0x2000;
				ballHit = false;
				cushionHits = 0;
				inputState = 1;
			} else if (tableOpen) {
				cushionHits = 0;
				eventFlags |= 0x2000;
				ballHit = false;
				inputMasks[(turnPlayer << 2) + 0] = 65278;
				inputState = 5;
			} else {
				cushionHits = 0;
				pottedBalls = 0;
				ballHit = false;
				inputState = 10;
			}
			break;
		// Break shot. At the end too few balls open up for variant 1 (under 2) or variant 0 (under
		// 4), which re-racks if a ball was hit, or repeats the break if none was.
		case 1:
			if (variant == 1 && jumpShot) {
				if (turnTimer == 2)
					--turnTimer;
				
				eventFlags |= 0x50602;
				queuedEventA = 55;
				queuedEventB = 58;
			}
			
			if (currentPair == null) {
				int ballCount = countBreakBalls();
				if (variant == 1) {
					if (ballCount < 2) {
						if (ballHit)
							eventFlags |= 0x1;
						else
							eventFlags |= 0x8000;
						
						eventFlags |= 0x40600;
						queuedEventA = 53;
						queuedEventB = 58;
						if (turnTimer == 2)
							--turnTimer;
					}
				} else if (ballCount < 4) {
					if (ballHit)
						eventFlags |= 0x1;
					else
						eventFlags |= 0x8000;
					
					eventFlags |= 0x600;
					queuedEventA = 53;
					queuedEventB = 58;
				}
				
				eventFlags |= 0x2;
				inputState = -1;
			} else {
				// Cushion contacts build the break count: variant 1 shifts in a 1 per contact, and
				// variant 0 marks the ball's number.
				if ((pairTypeB & 0x18) != 0) {
					if (variant == 1) {
						cushionHits <<= 1;
						cushionHits |= 1;
					} else {
						cushionHits |= 1 << pairIndexA;
					}
				}
				
				if (pairTypeB == 2) {
					if (pairIndexA == 0) {
						if (turnTimer == 2)
							--turnTimer;
						
						inputState = 3;
					} else if (pairIndexA == 8) {
						blackOnBreak();
					} else {
						// A potted object ball fills the count, so the break cannot fall short,
						// and the rules continue in state 2.
						cushionHits |= 0xFFFFF;
						inputState = 2;
					}
				} else if (pairTypeB == 128) {
					if (turnTimer == 2)
						--turnTimer;
					
					inputState = 4;
				} else if (pairTypeB == 1)
					ballHit = true;
			}
			break;
		case 2:
			if (currentPair == null) {
				if (countBreakBalls() < 4 && variant != 1) {
					eventFlags |= 0x603;
					queuedEventA = 53;
					queuedEventB = 58;
				}
				
				inputState = -1;
			} else {
				if ((pairTypeB & 0x18) != 0) {
					if (variant == 1) {
						cushionHits <<= 1;
						cushionHits |= 1;
					} else {
						cushionHits |= 1 << pairIndexA;
					}
				}
				
				if (pairTypeB == 2) {
					if (pairIndexA == 0) {
						if (turnTimer == 2)
							--turnTimer;
						
						inputState = 3;
					} else if (pairIndexA == 8) {
						blackOnBreak();
					} else {
						cushionHits |= 0xFFFFF;
					}
				}
			}
			break;
		// The cue ball was potted on the break: ball in hand and the turn passes. If too few balls
		// opened up, the rack is remade as well.
		case 3:
			if (currentPair == null) {
				int ballCount = countBreakBalls();
				if (variant == 1) {
					if (ballCount < 2) {
						eventFlags |= 0x40643;
						queuedEventA = 53;
						queuedEventB = 58;
					} else {
						eventFlags |= 0x42;
					}
				} else if (ballCount < 4) {
					queuedEventA = 53;
					queuedEventB = 58;
					eventFlags |= 0x643;
				} else {
					eventFlags |= 0x42;
				}
				
				inputState = -1;
			} else {
				if ((pairTypeB & 0x18) != 0) {
					if (variant == 1) {
						cushionHits <<= 1;
						cushionHits |= 1;
					}
					else {
						cushionHits |= 1 << pairIndexA;
					}
				}
				
				if (pairTypeB == 2) {
					if (pairIndexA == 8) {
						blackOnBreak();
					} else if (pairIndexA != 0) {
						cushionHits |= 0xFFFFF;
					}
				}
			}
			break;
		case 4:
			if (currentPair == null) {
				eventFlags |= 0x1643;
				queuedEventA = 52;
				queuedEventB = 56;
				inputState = -1;
			} else if (pairTypeB == 2 && pairIndexA == 8)
				blackOnBreak();
			
			break;
		// Open table. Groups go to the shooter by the first ball he pots (0x80), and to the other
		// player (0x100) when that ball is numbered above 8.
		case 5:
			checkJumpShot();
			if (currentPair == null) {
				if (variant == 1 && (eventFlags & 0x40000) != 0)
					eventFlags |= 0x4000;
				
				// With one visit left, no ball contact or no contact after it gives the opponent
				// ball in hand with message 55.
				if ((ballHit == false || cushionHits == 0) && turnTimer == 1) {
					eventFlags |= 0x44200;
					queuedEventA = 55;
				}
				
				eventFlags |= 0x2;
				inputState = -1;
			} else {
				if ((pairTypeB & 0x18) != 0)
					cushionHits |= 1 << pairIndexA;
				
				if (pairTypeB == 2) {
					if (pairIndexA == 0) {
						if (turnTimer == 2)
							--turnTimer;
						
						inputState = 7;
					} else if (pairIndexA == 8) {
						eventFlags |= 0x10;
						inputState = -1;
					} else {
						if (pairIndexA > 8)
							eventFlags |= 0x100;
						
						eventFlags |= 0x80;
						inputState = 6;
					}
				} else if (pairTypeB == 128 && pairIndexA == 0) {
					if (turnTimer == 2)
						--turnTimer;
					
					inputState = 8;
				} else if (pairTypeB == 1) {
					// A first contact between the cue ball and the black counts as a wrong first
					// hit, even on an open table.
					if ((pairIndexA == 0 && pairIndexB == 8) || (pairIndexA == 8 && pairIndexB == 0)) {
						if (ballHit != true) {
							ballHit = true;
							wrongFirstHit = true;
							eventFlags |= 0x4000;
							inputState = 6;
						}
					} else if (ballHit != true) {
						// cushionHits is cleared at the first ball contact, so only later contacts
						// decide whether a cushion was reached.
						cushionHits = 0;
						ballHit = true;
						firstHitBall = pairIndexA;
						if (firstHitBall == 0)
							firstHitBall = pairIndexB;
					}
				}
			}
			break;
		// After an open-table pot: a cue ball pot undoes the group choice, and a black pot loses.
		case 6:
			checkJumpShot();
			if (currentPair == null) {
				if (wrongFirstHit && turnTimer == 1) {
					eventFlags &= ~0x80;
					eventFlags |= 0x44202;
					queuedEventA = 55;
				}
				
				inputState = -1;
			} else if (pairTypeB == 2) {
				if (pairIndexA == 0) {
					eventFlags &= ~0x80;
					eventFlags |= 0x2;
					if (turnTimer == 2)
						--turnTimer;
					
					inputState = 7;
				} else if (pairIndexA == 8) {
					eventFlags |= 0x10;
					inputState = -1;
				}
			}
			
			break;
		case 7:
			if (currentPair == null) {
				eventFlags |= 0x40042;
				inputState = -1;
			} else if (pairTypeB == 2 && pairIndexA == 8) {
				eventFlags |= 0x10;
				inputState = -1;
			}
			
			break;
		case 8:
			if (currentPair == null) {
				eventFlags |= 0x41642;
				queuedEventA = 52;
				queuedEventB = 56;
				inputState = -1;
			} else if (pairTypeB == 2 && pairIndexA == 8) {
				eventFlags |= 0x10;
				inputState = -1;
			}
			
			break;
		// Groups are set, and pots are checked against the shooter's own mask.
		case 10:
			checkJumpShot();
			if (currentPair == null) {
				if (variant == 1 && (eventFlags & 0x40000) != 0)
					eventFlags |= 0x4000;
				
				if (turnTimer == 1 && (ballHit == false || (cushionHits == 0 && pottedBalls == 0))) {
					eventFlags |= 0x44200;
					queuedEventA = 55;
				}
				
				eventFlags |= 0x2;
				inputState = -1;
			} else {
				if ((pairTypeB & 0x18) != 0)
					cushionHits |= 1 << pairIndexA;
				
				if (pairTypeB == 2) {
					pottedBalls |= 1 << pairIndexA;
					if (pairIndexA == 0) {
						if (turnTimer == 2)
							--turnTimer;
						
						inputState = 13;
					} else if (pairIndexA == 8) {
						// Potting the black resets the bits to only 0x2000, so state 12 alone
						// decides win or loss.
						eventFlags = 0x2000;
						inputState = 12;
					} else if ((inputMasks[(turnPlayer << 2) + 0] & 1 << pairIndexA) != 0) {
						eventFlags |= 0x2000;
						inputState = 11;
					} else
						inputState = 15;

				} else if (pairTypeB == 128 && pairIndexA == 0) {
					if (turnTimer == 2)
						--turnTimer;
					
					inputState = 14;
				} else if (pairTypeB == 1 && ballHit != true) {
					cushionHits = 0;
					ballHit = true;
					firstHitBall = pairIndexA;
					if (firstHitBall == 0)
						firstHitBall = pairIndexB;
					
					// A wrong first hit is one on a ball missing from the shooter's first-hit
					// mask. It fouls at once with one visit left, and always in variant 0.
					wrongFirstHit = (inputMasks[(turnPlayer << 2) + 1] & 1 << firstHitBall) == 0;
					if (wrongFirstHit && (turnTimer == 1 || variant == 0)) {
						eventFlags |= 0x44200;
						queuedEventA = 55;
						eventFlags |= 0x2;
					}
				}
			}
			break;
		// After a legal pot only contacts whose first object is a ball count, and a later black
		// pot loses.
		case 11:
			checkJumpShot();
			if (currentPair == null) {
				if (wrongFirstHit) {
					if (turnTimer == 1) {
						eventFlags |= 0x44200;
						queuedEventA = 55;
					}
					eventFlags |= 0x2;
				}
				inputState = -1;
			} else if (currentPair[0].type == 1) {
				if ((pairTypeB & 0x18) != 0)
					cushionHits |= 1 << pairIndexA;
				
				if (pairTypeB == 2) {
					pottedBalls |= 1 << pairIndexA;
					if (pairIndexA == 0) {
						if (turnTimer == 2)
							--turnTimer;
						
						inputState = 13;
					} else if (pairIndexA == 8) {
						eventFlags |= 0x10;
						inputState = -1;
					}
				}
			}
			break;
		// Black potted: any wrong first hit, or any unsunk ball of the shooter's group, loses.
		// Otherwise he wins, except in variant 1 after a jump, which loses.
		case 12:
			checkJumpShot();
			if (currentPair == null) {
				GameObject current = objectList;
				while (current != null) {
					if (wrongFirstHit
							|| !current.sunk
							&& current != playerBall
							&& current != blackBall
							&& (inputMasks[(turnPlayer << 2) + 0] & 1 << current.number) != 0) {
						eventFlags |= 0x10;
						inputState = -1;
						return;
					}
					
					current = current.next;
				}
				
				if ((eventFlags & 0x10000) != 0 && variant == 1) {
					eventFlags &= ~0x200;
					eventFlags &= ~0x2;
					eventFlags |= 0x10;
				} else {
					eventFlags |= 0x8;
				}
				
				inputState = -1;
			} else if (pairTypeB == 2 && pairIndexA == 0) {
				eventFlags |= 0x10;
				inputState = -1;
			}
			break;
		// Cue ball potted after a pot: ball in hand and the turn passes. A black pot in the same
		// shot loses and cancels the messages.
		case 13:
			if (currentPair == null) {
				eventFlags |= 0x40042;
				inputState = -1;
			} else if (pairTypeB == 2) {
				if (pairIndexA == 8) {
					eventFlags |= 0x10;
					eventFlags &= ~0x200;
					eventFlags &= ~0x400;
					eventFlags &= ~0x2;
					inputState = -1;
					return;
				}
				
				if ((inputMasks[(turnPlayer << 2) + 0] & 1 << pairIndexA) != 0)
					eventFlags |= 0x2000;
			}
			break;
		case 14:
			if (currentPair == null) {
				eventFlags |= 0x41642;
				queuedEventA = 52;
				queuedEventB = 56;
				inputState = -1;
			} else if (pairTypeB == 2 && (inputMasks[(turnPlayer << 2) + 0] & 1 << pairIndexA) != 0) {
				eventFlags |= 0x2000;
			} else if (pairTypeB == 2 && pairIndexA == 8) {
				eventFlags |= 0x10;
				inputState = -1;
			}
			break;
		// The shooter potted a ball outside his group. He keeps the turn only through a later pot
		// of his own ball.
		case 15:
			if (currentPair == null) {
				eventFlags |= 0x2;
				inputState = -1;
			} else {
				if ((pairTypeB & 0x18) != 0)
					cushionHits |= 1 << pairIndexA;
				
				if (pairTypeB == 2) {
					if (pairIndexA == 0) {
						if (turnTimer == 2)
							--turnTimer;
						
						inputState = 13;
					} else if (pairIndexA == 8) {
						// The black may only be potted here by a player whose mask already holds
						// it.
						if ((inputMasks[(turnPlayer << 2) + 0] & 1 << pairIndexA) != 0) {
							eventFlags = 0x2000;
							inputState = 12;
							break;
						}
						
						eventFlags |= 0x10;
						inputState = -1;
					} else {
						eventFlags |= 0x2000;
						if ((inputMasks[(turnPlayer << 2) + 0] & 1 << pairIndexA) != 0 && variant == 1)
							inputState = 11;
					}
				}
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Block 89 holds 54 and 18 big-endian ints followed by 18 bytes, read into tuningTable. It
	 * then builds the target actions.
	 */
	private static void loadCpuTuning() {
		int offset = 0;
		byte[] block = readBlock(89);
		tuningTable = new int[90];
		for (int i = 0; i < 90; i++) {
			if (i < 54) {
				tuningTable[i] = (readInt(block, offset) << 14) / 100;
				offset += 4;
			} else if (i < 72) {
				tuningTable[i] = readInt(block, offset) << 14;
				offset += 4;
			} else {
				tuningTable[i] = block[offset++] & 0xFF;
			}
		}
		
		buildActions();
	}
	
	/**
	 * Fills actionTable entry actionCount, reusing its vector arrays, with null vectors giving
	 * zero. Returns its index. Callers keep the count below 60 themselves.
	 */
	private static int addAction(GameObject obj, int[] output, int[] vec, int[] dir, Object[] child) {
		Object[] entry = actionTable[actionCount];
		entry[0] = obj;
		if (entry[1] == null)
			entry[1] = new int[2];
		
		if (output != null)
			copyVectorInto((int[])entry[1], output);
		else
			setVectorXY((int[])entry[1], 0, 0);
		
		if (entry[2] == null)
			entry[2] = new int[2];
		
		if (vec != null)
			copyVectorInto((int[])entry[2], vec);
		else
			setVectorXY((int[])entry[2], 0, 0);
		
		entry[4] = dir;
		entry[3] = child;
		return actionCount++;
	}
	
	/**
	 * Opens a new score triple for the chain starting at action index and returns the triple's
	 * number.
	 */
	private static int addScore(int index) {
		actionScores[actionLimit * 3 + 0] = index;
		return actionLimit++;
	}
	
	/**
	 * Returns the quality of a chain and caches [quality, total length, required speed, 0] in
	 * action[4]. A target returns its weights at once. A move needs its child's speed doubled when
	 * the child is a type 8 object. For a ball, the child's speed is divided by the cut cosine,
	 * and the quality is multiplied by that cosine. Example: a cut cosine of 0.5 halves the
	 * quality and doubles the speed.
	 */
	private static int evaluateAction(Object[] action) {
		if (action[4] != null) {
			return ((int[])action[4])[0];
		}
		
		int[] scores = new int[4];
		action[4] = scores;
		
		Object[] child = (Object[])action[3];
		scores[0] = evaluateAction(child);
		if (scores[0] == 0) {
			scores[3] = 0;
			return 0;
		}
		
		int[] childScores = (int[])child[4];
		int[] direction = copyVector((int[])action[2]);
		GameObject obj = (GameObject)child[0];
		int[] childDirection = copyVector((int[])child[2]);
		scores[1] = vectorLength(direction);
		scores[2] = childScores[2];
		normalizeVector(direction);
		normalizeVector(childDirection);
		int dot = 16384;
		if (obj.type == 8) {
			scores[2] = (int)(((long)childScores[2] << 28) / 8192 >> 14);
		} else if (obj.type == 1) {
			if (childDirection[0] != 0 || childDirection[1] != 0)
				dot = dotProduct(direction, childDirection);
			
			// A cut angle of 90 degrees or more cannot send the ball along the child's path.
			if (dot <= 0) {
				scores[0] = 0;
				return 0;
			}
			
			scores[2] = (int)(((long)scores[2] << 28) / dot >> 14);
			scores[0] = (int)((long)childScores[0] * dot >> 14);
		}
		
		scores[2] = GameObject.requiredPower(scores[2], scores[1]);
		scores[1] += childScores[1];
		// A required power above 2.0 makes the chain unplayable.
		if (scores[2] > 32768)
			scores[0] = 0;
		
		action[4] = scores;
		return scores[0];
	}
	
	/**
	 * Scores chain index: quality below the level's minimum is rejected. The chain's contacts are
	 * then written to collisionPairs and run through applyRules to predict the result. The result
	 * scales the quality by path length and chain size. Example: quality 0.8 over 352 pixels gives
	 * 0.8 × (1 − 352/1408) = 0.6, halved to 0.3 if the turn would pass.
	 */
	private static int scoreAction(int index) {
		int indexOffset = index * 3;
		Object[] firstAction = actionTable[actionScores[indexOffset + 0]];
		GameObject object = (GameObject)((Object[])firstAction[3])[0];
		actionScores[indexOffset + 1] = evaluateAction(firstAction);
		if (actionScores[indexOffset + 1] == 0) {
			actionScores[indexOffset + 2] = 0;
			return 0;
		}
		
		if (actionScores[indexOffset + 1] < tuningTable[playerLevels[turnPlayer] + 36]) {
			actionScores[indexOffset + 2] = 0;
			return 0;
		}

		boolean hasCueBall = false;
		int pairMatches = -1;
		int length = 0;
		Object[] current = actionTable[actionScores[indexOffset + 0]];
		// Overwrites the pairs of the real shot. Searches only run before a shot, when they have
		// already been applied.
		pairCount = 0;
		while (current != null) {
			GameObject object1 = (GameObject)current[0];
			length += vectorLength((int[])current[2]);
			pairMatches++;
			if (object1.type == 8)
				hasCueBall = true;
			
			if (object != null && object1 != null) {
				if (object1.type != 1) {
					// Pairs are stored as the rules expect, with a ball first, so a contact with a
					// type 8 object lists the arriving ball before it.
					recordPair(object, object1);
					object1 = object;
				} else {
					recordPair(object1, object);
				}
			}
			
			object = object1;
			current = (Object[])current[3];
		}
		
		// replays the planned collisions through the rules to weigh the outcome
		applyRules();
		// The outcome multiplier starts at 1.0: a win multiplies it by 4, each unwanted bit halves
		// it, and a loss makes it 0. applyRules also overwrites eventFlags and the other rule
		// fields.
		actionScores[indexOffset + 2] = 16384;
		if ((eventFlags & 0x8) != 0)
			actionScores[indexOffset + 2] <<= 2;
		else {
			if ((eventFlags & 0x40) != 0)
				actionScores[indexOffset + 2] >>= 1;
			
			if ((eventFlags & 0x2000) == 0)
				actionScores[indexOffset + 2] >>= 1;
			
			if ((eventFlags & 0x40000) != 0 || (eventFlags & 0x4000) != 0)
				actionScores[indexOffset + 2] >>= 1;
			
			if ((eventFlags & 0x2) != 0)
				actionScores[indexOffset + 2] >>= 1;
			
			if ((eventFlags & 0x10) != 0) {
				actionScores[indexOffset + 2] = 0;
				return 0;
			}
		}
		
		if (hasCueBall)
			actionScores[indexOffset + 1] = (int)(actionScores[indexOffset + 1] * 8192L >> 14);
		
		if (length > 0)
			actionScores[indexOffset + 1] = (int)((long)actionScores[indexOffset + 1] * (16384 - (int)(((long)length << 28) / 23068672 >> 14)) >> 14);
		if (pairMatches > 1)
			actionScores[indexOffset + 1] = (int)((long)actionScores[indexOffset + 1] * (int)(4398046511104L / (pairMatches - 1 << 14) >> 14) >> 14);
		
		int res = actionScores[indexOffset + 1];
		for (int i = 2; i < 3; i++) {
			res = (int)((long)res * actionScores[indexOffset + i] >> 14);
		}
		
		return res;
	}
	
	/**
	 * Aims at the chosen chain. With ball in hand the cue ball aims straight at the first object
	 * of the chain; otherwise it uses the stored travel vector. The aim is then turned by random
	 * noise from the level, and the power is set from the required speed.
	 */
	private static void aimAtAction(int index) {
		Object[] action = actionTable[actionScores[index * 3 + 0]];
		int[] scores = (int[])action[4];
		if (ballInHand) {
			Object[] child = (Object[])action[3];
			if (child != null) {
				GameObject target = (GameObject)child[0];
				setVectorXY(shotVector, target.x - playerBall.x, target.y - playerBall.y);
			} else {
				copyVectorInto(shotVector, (int[])action[2]);
			}
		} else {
			copyVectorInto(shotVector, (int[])action[2]);
		}
		
		int noise;
		if ((noise = tuningTable[playerLevels[turnPlayer] + 45]) != 0) {
			// The random angle lies between 2−noise and noise. Example: noise 4096 allows about a
			// quarter of a 256th of a turn either way.
			int angle = noise - (random.nextInt() & 0xffffff) % ((noise << 1) - 1);
			rotateVector(shotVector, angle);
		}
		
		shotPower = powerWithNoise(scores[2]);
		setVectorXY(spinOffset, 0, 0);
		jumpMode = false;
	}
	
	/**
	 * Returns true when GameObject.sweep with the ghost rates the ghost's path at least 1016 out
	 * of 1024. Long vertical paths, over 108 pixels, are tested in two halves, and the second half
	 * only if the first passes. The ghost's position and doubled velocity are restored afterwards.
	 */
	private static boolean canSlide(GameObject ball) {
		ball.ghost.speed = 1;
		int score;
		if (Math.abs(ball.ghost.velocity[1]) > 1769472) {
			setVectorXY(ball.ghost.velocity, ball.ghost.velocity[0] >> 1, ball.ghost.velocity[1] >> 1);
			if ((score = GameObject.sweep(GameObject.probe, 1024, false, true, false)) >= 1016) {
				ball.ghost.x += ball.ghost.velocity[0];
				ball.ghost.y += ball.ghost.velocity[1];
				score = GameObject.sweep(GameObject.probe, 1024, false, true, false);
				ball.ghost.x = ball.x;
				ball.ghost.y = ball.y;
			}
			setVectorXY(ball.ghost.velocity, ball.ghost.velocity[0] << 1, ball.ghost.velocity[1] << 1);
		} else {
			score = GameObject.sweep(GameObject.probe, 1024, false, true, false);
		}
		
		ball.ghost.speed = 0;
		if (score >= 1016)
			return true;
		
		return false;
	}
	
	// tries to reach the target by banking off each of the four cushions
	private static void planMove(GameObject ball, Object[] dest) {
		ball.ghost.x = ball.x;
		ball.ghost.y = ball.y;
		ball.ghost.velocity[0] = 0;
		ball.ghost.velocity[1] = 0;
		int[] adjustedDest = (int[])dest[1];
		// Only targets inside the inner cushion lines, 14.5 to 77.5 pixels across and 20.5 to
		// 153.5 down, are banked.
		if (adjustedDest[0] >= 237568 && adjustedDest[0] <= 1269760 && adjustedDest[1] >= -2514944 && adjustedDest[1] <= -335872) {
			int[] corner = new int[2];
			// Each side uses the mirror method: the bounce point is where the line to the target,
			// reflected across that cushion, crosses it. Example on the left side: ball at x 40,
			// target at x 30. dx1 = −25.5 and denom = −41, so the bounce lies 25.5/41 of the way
			// down the ball-to-target y distance.
			for (int side = 0; side < 4; side++) {
				// Two actions are added per bank, so the table's 60 slots stop the planning at 58.
				if (actionCount >= 58) {
					ball.ghost.velocity[0] = 0;
					ball.ghost.velocity[1] = 0;
					return;
				}
				
				ball.ghost.x = ball.x;
				ball.ghost.y = ball.y;
				switch (side) {
				case 0: {
					int deltaY = adjustedDest[1] - ball.ghost.y;
					int dx1 = 237568 - ball.ghost.x;
					int denom = dx1 + 237568 - adjustedDest[0];
					if (denom != 0) {
						corner[0] = 237568;
						corner[1] = ball.ghost.y + (int)((long)deltaY * (int)(((long)dx1 << 28) / denom >> 14) >> 14);
						break;
					}
					continue;
				}
				case 1: {
					int deltaX = adjustedDest[0] - ball.ghost.x;
					int dy = -335872 - ball.ghost.y;
					int denom = dy - 335872 - adjustedDest[1];
					if (denom != 0) {
						corner[0] = ball.ghost.x + (int)((long)deltaX * (int)(((long)dy << 28) / denom >> 14) >> 14);
						corner[1] = -335872;
						break;
					}
					continue;
				}
				case 2: {
					int deltaY = adjustedDest[1] - ball.ghost.y;
					int dx2 = 1269760 - ball.ghost.x;
					int denom = dx2 + 1269760 - adjustedDest[0];
					if (denom != 0) {
						corner[0] = 1269760;
						corner[1] = ball.ghost.y + (int)((long)deltaY * (int)(((long)dx2 << 28) / denom >> 14) >> 14);
						break;
					}
					continue;
				}
				case 3: {
					int deltaX = adjustedDest[0] - ball.ghost.x;
					int dy = -2514944 - ball.ghost.y;
					int denom = dy + (-2514944 - adjustedDest[1]);
					if (denom != 0) {
						corner[0] = ball.ghost.x + (int)((long)deltaX * (int)(((long)dy << 28) / denom >> 14) >> 14);
						corner[1] = -2514944;
						break;
					}
					continue;
				}
				default:
					break;
				}
				
				// Bounce points near a pocket are rejected: on the side cushions, above 36 pixels,
				// between 76 and 101, or below 142; on the end cushions, left of 22 or right of 69
				// pixels.
				if ((side & 0x1) == 0 && (corner[1] > -589824
						|| corner[1] < -1245184 && corner[1] > -1654784
						|| corner[1] < -2326528)) {
					setVectorXY(ball.ghost.velocity, 0, 0);
				} else if ((side & 0x1) == 1 && (corner[0] < 360448 || corner[0] > 1130496)) {
					setVectorXY(ball.ghost.velocity, 0, 0);
				} else if (corner[0] >= 237568 && corner[0] <= 1269760 && corner[1] >= -2514944 && corner[1] <= -335872) {
					setVectorXY(ball.ghost.velocity, corner[0] - ball.ghost.x, corner[1] - ball.ghost.y);
					if (corner[0] > 196608 && corner[0] < 1310720 && corner[1] > -2555904 && corner[1] < -294912 && canSlide(ball)) {
						ball.ghost.x = corner[0];
						ball.ghost.y = corner[1];
						setVectorXY(ball.ghost.velocity, adjustedDest[0] - corner[0], adjustedDest[1] - corner[1]);
						if (canSlide(ball)) {
							ball.ghost.x = corner[0];
							ball.ghost.y = corner[1];
							setVectorXY(ball.ghost.velocity, adjustedDest[0] - corner[0], adjustedDest[1] - corner[1]);
							int newActionIndex = addAction(GameObject.cushion, corner, ball.ghost.velocity, null, dest);
							ball.ghost.x = ball.x;
							ball.ghost.y = ball.y;
							setVectorXY(ball.ghost.velocity, corner[0] - ball.ghost.x, corner[1] - ball.ghost.y);
							int newActionIndex2 = addAction(ball, null, ball.ghost.velocity, null, actionTable[newActionIndex]);
							// A cue ball chain is scored at once. A zero score removes both
							// actions and the triple again.
							if (ball == playerBall && actionLimit < 8) {
								int score;
								int scoreIdx;
								if ((score = scoreAction(scoreIdx = addScore(newActionIndex2))) == 0) {
									actionLimit--;
									actionCount -= 2;
								} else if (bestScore < score) {
									bestScore = score;
									bestIndex = scoreIdx;
								}
							} else {
								// For an object ball the point 5 pixels behind it, against its
								// travel, becomes the point the cue ball must strike. The two
								// actions are dropped when that point is off the table.
								int[] dest2 = (int[])actionTable[newActionIndex2][1];
								setVectorXY(ball.ghost.velocity, corner[0] - ball.ghost.x, corner[1] - ball.ghost.y);
								ball.ghost.x = ball.x;
								ball.ghost.y = ball.y;
								copyVectorInto(dest2, ball.ghost.velocity);
								normalizeVector(dest2);
								scaleVector(dest2, -81920);
								setVectorXY(dest2, ball.ghost.x + dest2[0], ball.ghost.y + dest2[1]);
								if (dest2[0] < 237568 || dest2[0] > 1269760 || dest2[1] < -2514944 || dest2[1] > -335872) {
									actionCount -= 2;
								}
							}
						}
					}
				} else {
					setVectorXY(ball.ghost.velocity, 0, 0);
				}
			}
			
			ball.ghost.x = ball.x;
			ball.ghost.y = ball.y;
			setVectorXY(ball.ghost.velocity, 0, 0);
		}
	}
	
	/**
	 * Plans a straight move of ball onto the point of action dest, if canSlide clears the path. A
	 * cue ball move is scored like a bank move. An object ball move records the 5-pixel contact
	 * point behind the ball, or is dropped when that point is off the table.
	 */
	private static void planDirectMove(GameObject ball, Object[] dest) {
		ball.ghost.x = ball.x;
		ball.ghost.y = ball.y;
		ball.ghost.velocity[0] = 0;
		ball.ghost.velocity[1] = 0;
		int[] target = (int[])dest[1];
		setVectorXY(ball.ghost.velocity, target[0] - ball.ghost.x, target[1] - ball.ghost.y);
		if (canSlide(ball)) {
			int index = addAction(ball, null, ball.ghost.velocity, null, dest);
			if (ball == playerBall) {
				int score;
				int scoreIndex;
				if (((score = scoreAction(scoreIndex = addScore(index))) == 0)) {
					actionLimit--;
					actionCount--;
				} else {
					if (bestScore < score) {
						bestScore = score;
						bestIndex = scoreIndex;
					}
				}
			} else {
				int[] next = (int[])actionTable[index][1];
				next[0] = ball.ghost.velocity[0];
				next[1] = ball.ghost.velocity[1];
				normalizeVector(next);
				scaleVector(next, -81920);
				next[0] = ball.ghost.x + next[0];
				next[1] = ball.ghost.y + next[1];
				if (next[0] < 237568 || next[0] > 1269760 || next[1] < -2514944 || next[1] > -335872) {
					actionCount--;
				}
			}
		}
		
		ball.ghost.velocity[0] = 0;
		ball.ghost.velocity[1] = 0;
	}
	
	/**
	 * Scales num by the level's power factor and adds up to the level's noise times a random 0 to
	 * 1023/1024. The result is clamped to 1.0, and anything negative becomes 819 (0.05). Example:
	 * 0.5 at scale 1.0 with noise 0.1 and random 512 gives 0.55.
	 */
	private static int powerWithNoise(int num) {
		int add = (int)((long)num * tuningTable[playerLevels[turnPlayer] + 18] >> 14) + (int)((long)tuningTable[playerLevels[turnPlayer] + 27] * ((random.nextInt() & 0x3ff) << 14 >> 10) >> 14);

		if (add < 0)
			return 819;

		if (add > 16384)
			return 16384;

		return add;
	}
	
	/**
	 * Rebuilds level 0 from the start of actionTable, one target action per object of
	 * GameObject.targetList, with the shared weights.
	 */
	private static void buildActions() {
		int last = 0;
		weights[2] = 1638;
		actionCount = 0;
		for (GameObject object = GameObject.targetList; object != null; object = object.nextActive) {
			last = addAction(object, object.point, null, weights, null);
		}
		
		actionRanges[0][0] = 0;
		actionRanges[0][1] = last;
	}

	/**
	 * Plans cue ball moves onto every action of level index. Balls the shooter may not hit first
	 * and cushion actions are skipped, and it stops at the table or score limits. planned chooses
	 * banks over straight moves. It always moves the schedule on one stage.
	 */
	private static void expandActions(int index, boolean planned) {
		if (actionRanges[index][0] != 0) {
			for (int j = actionRanges[index][0]; j <= actionRanges[index][1] && actionCount < 60 && actionLimit < 8; j++) {
				Object[] tmp = actionTable[j];
				GameObject object = (GameObject)tmp[0];
				if (object.type == 1) {
					int slotBit = object.number;
					if ((inputMasks[(turnPlayer << 2) + 1] & 1 << slotBit) == 0)
						continue;
				}
				
				if (tmp[0] != GameObject.cushion) {
					if (planned)
						planMove(playerBall, tmp);
					else
						planDirectMove(playerBall, tmp);
				}
			}
		}
		
		sweepStep++;
		sweepIndex = 0;
	}

	/**
	 * Walks one action per call of level idx2. For each table ball it plans moves onto that
	 * action's point and stores new actions as level index. Balls that are sunk, blocked, the
	 * action's own object, or the cue ball aimed at a pocket are skipped. When the last action is
	 * done, the level range is closed and the schedule moves on.
	 */
	private static void expandActionsAt(int index, int idx2, boolean planned) {
		if (sweepIndex == 0)
			actionRanges[index][0] = actionCount;

		int i = sweepIndex + actionRanges[idx2][0];
		if (actionRanges[idx2][0] != 0 || idx2 == 0) {
			Object[] secondObj = actionTable[i];
			int bit = 1;
			cursorObject = GameObject.ballList;
			while (cursorObject != null) {
				bit <<= 1;
				if (!cursorObject.sunk && (bit & blockMask) == 0 && cursorObject != secondObj[0] && (idx2 != 0 || cursorObject.number != 0)) {
					GameObject object = (GameObject)secondObj[0];
					// The cue ball's moves onto balls it may legally hit first come from
					// expandActions, so this pass blocks them.
					if (object.type == 1 && cursorObject.number == 0 && (inputMasks[(turnPlayer << 2) + 1] & 1 << object.number) != 0) {
						blockMask |= bit;
					} else if (idx2 == 0 && (inputMasks[(turnPlayer << 2) + 0] & 1 << cursorObject.number) == 0) {
						blockMask |= bit;
					} else {
						if (actionCount >= 60 || actionLimit >= 8)
							break;

						if (planned) {
							planMove(cursorObject, secondObj);
						} else {
							planDirectMove(cursorObject, secondObj);
						}
					}
				}
				
				cursorObject = cursorObject.nextActive;
			}
		}

		if (i >= actionRanges[idx2][1]) {
			if (actionRanges[index][0] == actionCount) {
				actionRanges[index][0] = 0;
				actionRanges[index][1] = 0;
			} else {
				actionRanges[index][1] = actionCount - 1;
			}

			sweepStep++;
			sweepIndex = 0;
			blockMask = 0;

			return;
		}

		sweepIndex++;
	}
	
	/**
	 * Advances the search schedule by up to steps units of work. Stages 0 and 1 always run. The
	 * other stages run only with canChainA or canChainB set and are otherwise skipped without
	 * using work. Stages at 9 or later end the call and push the schedule past its end.
	 */
	private static void stepSearch(int steps) {
		int step = 0;
		while (step < steps) {
			int realSteps = 0;
			
			switch (sweepStep) {
			case 0:
				expandActionsAt(1, 0, false);
				realSteps++;
				break;
			case 1:
				expandActions(1, false);
				realSteps++;
				break;
			case 2:
				if (canChainA) {
					expandActions(1, true);
					realSteps++;
				}

				break;
			case 3:
				if (canChainA) {
					expandActionsAt(2, 0, true);
					realSteps++;
				}

				break;
			case 4:
				if (canChainA) {
					expandActions(2, false);
					realSteps++;
				}

				break;
			case 5:
				if (canChainB) {
					expandActionsAt(3, 1, false);
					realSteps++;
				}

				break;
			case 6:
				if (canChainB) {
					expandActions(3, false);
					realSteps++;
				}

				break;
			case 7:
				if (canChainB && canChainA) {
					expandActions(3, true);
					realSteps++;
				}

				break;
			case 8:
				if (canChainB && canChainA) {
					expandActionsAt(4, 1, true);
					realSteps++;
				}

				break;
			case 9:
				if (canChainB && canChainA) {
					expandActions(4, false);
					realSteps++;
				}

				break;
			default:
				break;
			}

			step += realSteps;
			if (sweepStep >= 9) {
				step = steps;
				sweepStep++;
			}

			if (realSteps == 0)
				sweepStep++;
		}
	}

	/**
	 * Looks for a cue ball position with ball in hand. Starting behind the object ball of level 1
	 * entry pathStep, it steps back against the ball's travel 10 pixels at a time. It stops at the
	 * first position where the cue ball overlaps nothing. If the steps leave the table it tries
	 * the next entry, and pathStep becomes -1 once the level is used up.
	 */
	private static void searchPath() {
		int dest;
		if ((dest = actionRanges[1][0]) != 0) {
			if ((dest += pathStep) > actionRanges[1][1]) {
				pathStep = -1;
				return;
			}

			Object[] action = actionTable[dest];
			GameObject obj = (GameObject) action[0];
			
			int[] vec = copyVector((int[])action[2]);
			normalizeVector(vec);
			scaleVector(vec, -163840);
			playerBall.x = obj.x;
			playerBall.y = obj.y;

			while (vec != null && pathStep != -1) {
				playerBall.x += vec[0];
				playerBall.y += vec[1];
				
				if (-playerBall.y <= 335872 || -playerBall.y >= 2514944 || playerBall.x <= 237568 || playerBall.x >= 1269760) {
					pathStep++;
					vec = null;
					searchPath();
				}
				
				if (!GameObject.overlaps(playerBall))
					return;
			}

			return;
		}

		pathStep = -1;
	}

	/**
	 * Computer turn in steps. 0 sets up the break or the targets; 1 runs the search a few stages
	 * per frame; 2 builds a fallback of straight shots at every legal ball; 3 chooses, retries or
	 * falls back; 4 aims, finishing at -1. Steps 0 and 1 run twice: first to set up, then to work.
	 */
	private static void updateAiState() {
		switch (aiPhase) {
		case 0:
			if (phaseStarted == true) {
				phaseStarted = false;
				if (breakDone == false) {
					aiPhase = -1;
					break;
				}
				
				aiPhase = 1;
				break;
			}
			
			phaseStarted = true;

			if (breakDone == false) {
				if (variant == 1)
					placeCueBall();
				else {
					// Break position from the level's table, aimed at (46, 52) pixels, the same
					// point that screen 9 respots balls to.
					playerBall.x = tuningTable[playerLevels[turnPlayer] + 54];
					playerBall.y = tuningTable[playerLevels[turnPlayer] + 63];
				}
				
				setVectorXY(shotVector, 753664 - playerBall.x, -851968 - playerBall.y);
				shotPower = powerWithNoise(tuningTable[playerLevels[turnPlayer] + 9]);
			}
			else if (breakDone && ballInHand && variant == 1 && resultPending)
				placeCueBall();

			buildActions();
			retryCount = 0;
			pathStep = 0;
			break;
		case 1:
			if (phaseStarted == true) {
				stepSearch(2);
				if (variant != 1 && ballInHand) {
					// With ball in hand outside variant 1, after two stages with no chain of
					// quality 0.5, it moves the cue ball through searchPath and searches again.
					if (sweepStep < 2 && bestScore < 8192 && actionCount < 60 && actionLimit < 8)
						break;
					
					if (pathStep != -1 && bestScore < 8192 || pathStep == 0) {
						searchPath();
						if (pathStep != -1) {
							pathStep++;
							expandActions(1, false);
						}
						
						break;
					}
				} else if (sweepStep < 9 && bestScore < 8192 && actionCount < 60 && actionLimit < 8) {
					break;
				}
				
				// The search is over, so the frame wait applies again.
				unthrottled = false;
				aiPhase = 3;
				break;
			}

			phaseStarted = true;
			unthrottled = true;
			phase = 0;
			
			// Retries widen the search: the first forces canChainB and the second forces
			// canChainA, while the first search uses the level's own flags.
			if (retryCount == 1) {
				canChainA = tuningTable[playerLevels[turnPlayer] + 72] != 0;
				canChainB = true;
			} else if (retryCount == 2) {
				canChainA = true;
				canChainB = tuningTable[playerLevels[turnPlayer] + 81] != 0;
			} else {
				canChainA = tuningTable[playerLevels[turnPlayer] + 72] != 0;
				canChainB = tuningTable[playerLevels[turnPlayer] + 81] != 0;
			}
			
			actionLimit = 0;
			// Search actions start right after level 0's targets, which are kept.
			actionCount = actionRanges[0][1] + 1;
			sweepStep = 0;
			sweepIndex = 0;
			bestIndex = -1;
			bestScore = 0;
			
			for (int i = 1; i < 5; i++) {
				actionRanges[i][0] = 0;
				actionRanges[i][1] = 0;
			}
			
			GameObject.resetSimulation();
			cursorObject = GameObject.ballList;
			break;
		case 2:
			phase = 1;
			actionLimit = 0;
			actionCount = actionRanges[0][1] + 1;
			actionRanges[1][0] = actionCount;
			GameObject.resetSimulation();
			
			cursorObject = GameObject.ballList;
			while (cursorObject != null) {
				if (!cursorObject.sunk && (inputMasks[(turnPlayer << 2) + 0] & 1 << cursorObject.number) != 0) {
					int[] point = newVector(cursorObject.x - playerBall.x, cursorObject.y - playerBall.y);
					normalizeVector(point);
					// The point is 5 pixels before the ball on the cue ball's side, and the
					// required speed is raised to 0.2 for these targets.
					scaleVector(point, -81920);
					
					point[0] = cursorObject.x + point[0];
					point[1] = cursorObject.y + point[1];
					weights[2] = 3276;
					addAction(cursorObject, point, null, weights, null);
				}
				
				cursorObject = cursorObject.nextActive;
			}
			
			if (actionRanges[1][0] == actionCount) {
				actionRanges[1][0] = 0;
				actionRanges[1][1] = 0;
			} else {
				actionRanges[1][1] = actionCount - 1;
			}
			
			bestScore = 0;
			expandActions(1, false);
			aiPhase = 3;
			break;
		case 3:
			chosenIndex = bestIndex;
			// If the fallback also found nothing, the full search runs again, up to three times.
			if (chosenIndex < 0 && retryCount < 3 && phase == 1) {
				retryCount++;
				aiPhase = 1;
				phaseStarted = false;
				break;
			}
			
			if (chosenIndex < 0 && phase != 1) {
				// In variant 1 with ball in hand, the cue ball is moved once to a random spot
				// behind the line and the search repeated.
				if (variant == 1 && resultPending == false && breakDone && ballInHand) {
					resultPending = true;
					placeCueBall();
					buildActions();
					aiPhase = 1;
					phaseStarted = false;
					break;
				}
				
				aiPhase = 2;
				break;
			}
			
			aiPhase = 4;
			break;
		case 4:
			if (chosenIndex < 0) {
				cursorObject = GameObject.ballList;
				while (cursorObject != null) {
					if (!cursorObject.sunk && (inputMasks[(turnPlayer << 2) + 0] & 1 << cursorObject.number) != 0) {
						setVectorXY(shotVector, cursorObject.x - playerBall.x, cursorObject.y - playerBall.y);
						break;
					}
					
					cursorObject = cursorObject.nextActive;
				}
				
				// With nothing found it shoots at the first legal ball at 0.75 power.
				shotPower = 12288;
			} else {
				aimAtAction(chosenIndex);
			}
			
			aiPhase = -1;
			break;
		default:
			break;
		}
	}

	/**
	 * Turns the aim and power into ball motion: speed is power × 250 pixels. A jump needs
	 * jumpMode, the tip within 4 pixels of centre and power of at least 0.75, and it gets bounce
	 * instead of spin. Otherwise the vertical tip offset gives spin along the shot, scaled by 182
	 * and by power; sideways offset becomes sideSpin, or in jumpMode a sideways spin component.
	 */
	private static void applyShot(GameObject ball, boolean maxPower) {
		int power = maxPower ? 16384 : shotPower;
		jumpShot = false;
		
		normalizeVector(shotVector);
		copyVectorInto(ball.direction, shotVector);
		ball.speed = (int)(power * 4096000L >> 14);
		
		if (jumpMode && vectorLengthSq(spinOffset) <= 262144 && power >= 12288) {
			// Example: full power gives bounce 1500 × 4096 / 16384 = 375 and decay 125.
			int v = 1500 * (power - 12288) >> 14;
			ball.bounce = v;
			ball.bounceDecay = v / 3;
			jumpShot = true;
			return;
		}
		
		// Offsets divided by the 9-pixel limit give −1.0 to 1.0; screen y grows downward, so it is
		// negated.
		int spinY = (int)(((long)-spinOffset[1] << 28) / 147456 >> 14);
		int spinX = (int)(((long)spinOffset[0] << 28) / 147456 >> 14);
		copyVectorInto(ball.spin, shotVector);
		scaleVector(ball.spin, (int)(spinY * 2981888L >> 14));
		
		if (jumpMode) {
			int[] side = new int[2];
			copyVectorInto(side, shotVector);
			rotateVector90(side);
			scaleVector(side, (int)(spinX * 2981888L >> 14));
			subVector(ball.spin, side);
			return;
		}
		
		scaleVector(ball.spin, power);
		ball.sideSpin = (int)((long)power * spinX >> 14);
	}
	
	/**
	 * Moves the cue tip offset and pulls it back onto the 9-pixel circle. 39582418599936 is
	 * 147456·2^28, so the factor is 9 pixels divided by the length. Example: (12, 0) scales by
	 * 0.75 to (9, 0).
	 */
	private static void moveSpinOffset(int x, int y) {
		spinOffset[0] += x;
		spinOffset[1] += y;
		
		int len = vectorLength(spinOffset);
		if (len > 147456)
			scaleVector(spinOffset, (int)(39582418599936L / len >> 14));
	}
	
	/**
	 * Clears the cue for a new shot: no recorded pairs, centred tip, no jump, power and gauge at
	 * zero with the gauge set to rise.
	 */
	private static void resetCue() {
		pairCount = 0;
		shotScale = 131072;
		rotateVector(shotVector, 0);
		setVectorXY(spinOffset, 0, 0);
		jumpMode = false;
		shotPower = 0;
		powerMeter = 0;
		powerRising = true;
	}

	/**
	 * Black band from r4 with height r5, edged by white lines at top and bottom.
	 */
	private static void drawSeparator(int r4, int r5) {
		graphics.setColor(0);
		graphics.fillRect(0, r4, 176, r5);
		graphics.setColor(16777215);
		graphics.fillRect(0, r4, 176, 1);
		graphics.fillRect(0, (r4 + r5) - 1, 176, 1);
	}
	
	/**
	 * Shows where the cue ball may go: behind the line (an image in variant 1, a rectangle
	 * otherwise), or the whole table.
	 */
	private static void drawPlacementZone() {
		graphics.setColor(65280);
		if (placeBehindLine) {
			if (variant == 1) {
				graphics.drawImage(getImage(15), 33 + boardOffsetX, 122);
				return;
			}
			
			graphics.drawRect(12 + boardOffsetX, 122, 67, 34);
			return;
		}
		
		graphics.drawRect(12 + boardOffsetX, 18, 67, 138);
	}

	/**
	 * Table background plus the side panel of the player on boardSide, with portrait, name and,
	 * once groups are assigned, his group image.
	 */
	private static void drawBoard() {
		graphics.drawImage(backgroundImage, boardOffsetX, 0);
		if (boardSide == 0) {
			graphics.drawImage(getImage(11), 0, 0);
			graphics.drawImage(getImage(playerLevels[0] + 35), 16, 79);
			drawStyledText(playerNames[0], 42, 142);
			if (tableOpen == false && showHints)
				graphics.drawImage(getImage(sideFrames[0]), 18, 153);
		} else {
			graphics.drawImage(getImage(12), 91, 0);
			graphics.drawImage(getImage(playerLevels[1] + 35), 108, 79);
			drawStyledText(playerNames[1], 133, 142);
			if (tableOpen == false && showHints)
				graphics.drawImage(getImage(sideFrames[1]), 145, 153);
		}
	}

	/**
	 * Background image 13 with a line drawn on every second row.
	 */
	private static void drawBackdrop() {
		graphics.drawImage(getImage(13), 0, 0);
		graphics.setColor(4350852);
		for (int i = 0; i < 176; i += 2)
			graphics.drawLine(0, i, 176, i);
	}

	/**
	 * Redraws the static parts of the current screen. A pending full redraw draws only the board,
	 * and screens without a case also get the board.
	 */
	private static void drawScreen() {
		if (needsFullRedraw) {
			drawBoard();
			return;
		}
		
		switch (screenId) {
		case 8:
			graphics.drawImage(getImage(13), 0, 0);
			drawMenu();
			break;
		case 30:
			setSoftLabels(nextScreen == 9 ? null : strings[97], strings[102]);
			graphics.setColor(4350852);
			for (int i = 0; i < 176; i += 2)
				graphics.drawLine(0, i, 176, i);
			
			drawSeparator(14, 148);
			drawLines(menuText, 88, 21, textScroll, 15);
			break;
		case 31:
			drawBackdrop();
			graphics.drawImage(getImage(16), 19, 50);
			if (playerModes[turnPlayer] == -1 && gameMode == 2)
				drawStyledText(strings[109 + turnPlayer], 88, 6);

			if (playerModes[turnPlayer] != -1)
				drawStyledText(strings[48], 88, 22);
			else
				drawStyledText(strings[47], 88, 22);

			drawGlyphs(strings[49], 22, 39);
			drawGlyphs(strings[50], 22, 129);
			if (isSelectable(menuIndex)) {
				drawStyledText(strings[38 + menuIndex], 122, 97);
				drawGlyphs(strings[28 + menuIndex], 21, 88);
				graphics.drawImage(getImage(menuIndex + 44), 111, 60);
				setSoftLabels(strings[97], strings[98]);
				break;
			}
			
			drawGlyphs(strings[37], 21, 88);
			graphics.drawImage(getImage(menuIndex + 50), 111, 60);
			setSoftLabels(strings[97], null);
			break;
		case 33:
			if (!introDone)
				drawBackdrop();
			
			drawSeparator(176 - (10 * menuCount + 40) >> 1, 10 * menuCount + 40);
			drawMenu();
			break;
		case 40:
			drawBackdrop();
			drawSeparator(62, 52);
			drawStyledText(strings[68] + statistics[6] + "$", 88, 81);
			break;
		case 43: {
			// The versus screen is drawn only on its first frame, before its setup flag is
			// cleared.
			if (stateEntered[43])
				return;

			Image offset = getImage(14);
			graphics.drawImage(backgroundImage, boardOffsetX, 0);
			graphics.drawImage(getImage(11), 0, 0);
			for (int i = 0; i < 176; i += 10)
				graphics.drawImage(offset, i, 60);
			
			graphics.drawImage(getImage(66), 66, 74);
			drawGlyphs(playerNames[0], 2, 104);
			drawGlyphs(playerNames[1], 176 - measureText(playerNames[1], 0) - 3, 104);
			drawGlyphs(strings[109], 2, 62);
			String key = strings[gameMode == 2 ? 110 : 77];
			drawGlyphs(key, 176 - measureText(key, 0) - 3, 62);
			graphics.drawImage(getImage(playerLevels[0] + 44), 0, 72);
			graphics.drawImage(getImage(playerLevels[1] + 44), 154, 72);
			break;
		}
		case 47: {
			drawBackdrop();
			drawSeparator(14, 148);
			int num = 41;
			int sum = 0;
			for (int i = 0; i < 4; i++) {
				drawStyledText(strings[72 + i] + " x " + scoreTable[0][i] + " : " + scoreTable[1][i] + "$", 88, num);
				sum += scoreTable[1][i];
				num += 12;
			}
			
			num += 24;
			drawStyledText(strings[76] + " : " + sum + "$", 88, num);
			drawStyledText(strings[69] + " : " + statistics[3] + "$", 88, num + 12);
			setSoftLabels(null, strings[101]);
			break;
		}
		case 50:
			drawBackdrop();
			drawSeparator(62, 52);
			drawStyledText(strings[133] + 10000 + "$", 88, 70);
			break;
		default:
			drawBoard();
			break;
		}
		
		redrawNeeded = false;
	}

	/**
	 * Spin panel at (x, y): a 160 × 86 frame around the ball image, with a dot at the tip offset
	 * in pixels whose frame shows jumpMode.
	 */
	static void drawSpinPanel(int x, int y) {
		graphics.setColor(7902195);
		graphics.drawRect(x + 1, y + 1, 158, 84);
		graphics.setColor(16775679);
		graphics.drawRect(x, y, 160, 86);
		graphics.setColor(0);
		graphics.fillRect(x + 2, y + 2, 157, 83);
		graphics.drawImage(getImage(73), 80 + x - 10, 43 + y - 10);
		int ui = spinOffset[0] >> 14;
		int uz = spinOffset[1] >> 14;
		graphics.setColor(31886);
		graphics.fillRect(80 + x - 2 + ui + 2, 43 + y - 2 + uz, 2, 4);
		graphics.fillRect(80 + x - 2 + ui + 1, 43 + y - 2 + uz + 1, 4, 2);
		spinDotSprite.drawFrame(jumpMode ? 1 : 0, 80 + x + ui, 43 + y + uz);
		drawGlyphs(strings[112], 7 + x, 14 + y);
		drawGlyphs(strings[jumpMode ? 114 : 113], 100 + x, 14 + y);
		drawStyledText(strings[115], 88, 73 + y);
	}
	
	/**
	 * Adds a message and the side its board must show. With four slots the oldest is overwritten
	 * when the writer wraps.
	 */
	private static void queueEvent(int id, int desc) {
		eventQueue[eventWriteIndex][0] = id;
		eventQueue[eventWriteIndex][1] = desc;
		eventWriteIndex = (eventWriteIndex + 1) % 4;
	}
	
	/**
	 * Returns the oldest message, or null when the indexes are equal.
	 */
	private static int[] dequeueEvent() {
		if (eventWriteIndex == eventReadIndex)
			return null;
		
		int[] result = eventQueue[eventReadIndex];
		eventReadIndex = (eventReadIndex + 1) % 4;
		return result;
	}
	
	/**
	 * Records a contact and, only for a first object that has a ghost, updates the bonus tracking
	 * and plays contact sounds. Potting one of the shooter's balls raises comboCount. If that ball
	 * had touched a cushion it gives hasDoubleHit, and if it had touched another object ball,
	 * hasBonusHit.
	 */
	static void handleCollision(GameObject first, GameObject second) {
		recordPair(first, second);
		if (first.ghost != null) {
			switch (second.type) {
			case 1: {
				int numberA = first.number;
				int numberB = second.number;
				if ((cushionMask >> numberA & 0x1) != 0) {
					cushionMask |= 1 << numberB;
				} else if ((cushionMask >> numberB & 0x1) != 0) {
					cushionMask |= 1 << numberA;
				}
				
				if (numberA != 0 && numberB != 0) {
					caromMask |= 1 << numberB;
					caromMask |= 1 << numberA;
				}
				
				break;
			}
			case 2: {
				int numberA = first.number;
				if ((inputMasks[(turnPlayer << 2) + 0] & 1 << numberA) != 0) {
					comboCount++;
					if (numberA != 0 && (cushionMask & 1 << numberA) != 0)
						hasDoubleHit = true;
					
					if (numberA != 0 && (caromMask & 1 << numberA) != 0)
						hasBonusHit = true;
				}
				
				break;
			}
			case 8:
			case 16:
				cushionMask |= 1 << first.number;
				break;
			default:
				break;
			}
			
			if (contactSounds) {
				switch (second.type) {
				case 1:
					playSound(5);
					return;
				case 2:
					playSound(6);
					return;
				case 128:
				case 256:
					playSound(11);
					break;
				default:
					break;
				}
			}
		}
	}
	
	/**
	 * Stores a contact unless 75 are stored or it repeats the previous pair in the same order.
	 */
	private static void recordPair(GameObject first, GameObject second) {
		if (pairCount >= 75)
			return;
		
		if (pairCount > 0)
			if (first == collisionPairs[pairCount - 1][0])
				if (second == collisionPairs[pairCount - 1][1])
					return;
		
		collisionPairs[pairCount][0] = first;
		collisionPairs[pairCount][1] = second;
		pairCount++;
	}

	private static void resetHitFlags() {
		firstHitBall = 0;
		hasDoubleHit = false;
		hasBonusHit = false;
		caromMask = 0;
		cushionMask = 0;
		comboCount = 0;
	}
	
	/**
	 * Quick match against the computer: the opponent is the newest unlocked one while saveFlag is
	 * set, or a random unlocked one otherwise. The player's character is a different unlocked one.
	 * Example: with 3 unlocked and opponent 2, (2 + 1 + 0 or 1) % 3 gives 0 or 1.
	 */
	private static void resetMatch() {
		gameMode = 0;
		variant = 0;
		playerModes[0] = -1;
		playerModes[1] = 0;
		int level;
		if (saveFlag != 0) {
			if ((level = unlockedCount - 1) == 8) {
				saveFlag = 0;
				saveProgress();
			}
		} else {
			level = (random.nextInt() & 0xFFFFFF) % unlockedCount;
		}
		
		playerLevels[1] = level;
		playerNames[1] = strings[134 + level];
		int otherLevel = (level + (random.nextInt() & 0xFFFFFF) % (unlockedCount - 1) + 1) % unlockedCount;
		playerLevels[0] = otherLevel;
		turnPlayer = 0;
		roundStart = false;
		shotPower = 0;
		powerMeter = 0;
		screenId = 9;
		stateEntered[9] = true;
	}
	
	/**
	 * Hides every game sprite, empties the message queue and leaves the table state closed.
	 */
	private static void releaseSprites() {
		eventWriteIndex = eventReadIndex;
		pointer.sprite.hide();
		shadowSprite.hide();
		timerSprite.hide();
		gaugeSprite.hide();
		spinPanelSprite.hide();
		for (GameObject current = objectList; current != null; current = current.next) {
			current.sprite.hide();
		}
		
		tableOpen = false;
		showHints = false;
		sceneActive = false;
		introDone = false;
		resultSprites[resultIndex].hide();
	}

	/**
	 * Runs runRuleState over all recorded pairs from the start. It feeds the next pair after each
	 * state and null once they run out, until a state sets -1.
	 */
	private static void applyRules() {
		inputState = 0;
		
		while (inputState != -1) {
			runRuleState();
			if (pairReadIndex >= pairCount) {
				pairIndexA = -1;
				pairIndexB = -1;
				pairTypeB = 0;
				currentPair = null;
				continue;
			}
			
			pairTypeB = collisionPairs[pairReadIndex][1].type;
			pairIndexA = collisionPairs[pairReadIndex][0].number;
			pairIndexB = collisionPairs[pairReadIndex][1].number;
			currentPair = collisionPairs[pairReadIndex++];
		}
	}
	
	/**
	 * A character can be picked if unlocked; the second player also may not take the first
	 * player's character.
	 */
	private static boolean isSelectable(int slot) {
		if (turnPlayer == 0) {
			if (unlockedCount > slot)
				return true;
			
			return false;
		}
		
		if (unlockedCount > slot && slot != playerLevels[0])
			return true;
		
		return false;
	}
	
	// keys held longer than 300 ms repeat
	private static boolean moveCueByInput() {
		boolean moved = false;
		int direction;
		// Right (or 6) and left (or 4) move across; otherwise up and down keys move vertically,
		// with screen up being a larger world y.
		if ((direction = (pressedButtons & 0x40040) == 0 && ((prevButtons & 0x40040) == 0 || lastInputTime + 300 >= currentTime) ? 0 : 1) == 0 && (pressedButtons & 0x10010) == 0 && ((prevButtons & 0x10010) == 0 || lastInputTime + 300 >= currentTime)) {
			if ((pressedButtons & 0x20004) == 0 && ((prevButtons & 0x20004) == 0 || lastInputTime + 300 >= currentTime)) {
				if ((pressedButtons & 0x80100) != 0 || (prevButtons & 0x80100) != 0 && lastInputTime + 300 < currentTime) {
					moved = true;
					playerBall.y -= cueStep;
					// Behind the line in variant 1, the cue ball is pulled back into a 12-pixel
					// circle around (45, 121) pixels. 52776558133248 is 196608·2^28, so the factor
					// is 12 pixels divided by the distance.
					if (placeBehindLine && variant == 1) {
						int[] offset = new int[2];
						offset[0] = playerBall.x - 737280;
						offset[1] = playerBall.y + 1982464;
						int len;
						if ((len = vectorLength(offset)) > 196608) {
							scaleVector(offset, (int)(52776558133248L / len >> 14));
							playerBall.x = offset[0] + 737280;
							playerBall.y = offset[1] - 1982464;
						}
					} else if (playerBall.y + 2514944 >> 14 < 0) {
						playerBall.y = -2514944;
					}
				}
			} else {
				moved = true;
				playerBall.y += cueStep;
				// In variant 0 behind the line it cannot go above row 122; elsewhere it stays
				// below row 21.5.
				if (placeBehindLine) {
					if (playerBall.y > -1998848) {
						playerBall.y = -1998848;
					}
				} else if ((playerBall.y + 294912 + 40960 >> 14) + 1 > 0) {
					playerBall.y = -352256;
				}
			}
		} else {
			moved = true;
			playerBall.x += cueStep * (direction != 0 ? 1 : -1);
			if (placeBehindLine && variant == 1) {
				int len;
				int[] offset = new int[2];
				offset[0] = playerBall.x - 737280;
				offset[1] = playerBall.y + 1982464;
				if ((len = vectorLength(offset)) > 196608) {
					scaleVector(offset, (int)(52776558133248L / len >> 14));
					playerBall.x = offset[0] + 737280;
					if (offset[1] < 1982464)
						playerBall.y = offset[1] - 1982464;
					else
						playerBall.y = 1957888;
				}
			} else if ((playerBall.x - 1310720 + 40960 >> 14) + 1 > 0) {
				// Horizontal limits of 14.5 and 76.5 pixels keep the ball inside the cushions.
				playerBall.x = 1253376;
			} else if (playerBall.x - 196608 - 40960 >> 14 < 0) {
				playerBall.x = 237568;
			}
		}
		
		return moved;
	}
	
	/**
	 * Gives player the low group and the other player the high group (bits 1-7 and 9-15) for both
	 * potting and first hits. It also sets the side images and flags both players to hear the
	 * group message.
	 */
	private static void assignGroups(int player) {
		tableOpen = false;
		showHints = true;
		turnReady[0] = true;
		turnReady[1] = true;
		int other = 1 - player;
		if (variant == 1) {
			sideFrames[player] = 69;
			sideFrames[other] = 70;
		} else {
			sideFrames[player] = 70;
			sideFrames[other] = 72;
		}
		
		inputMasks[(player << 2) + 0] = 254;
		inputMasks[(other << 2) + 0] = 65024;
		inputMasks[(player << 2) + 1] = 254;
		inputMasks[(other << 2) + 1] = 65024;
	}
	
	/**
	 * Random spot for variant 1 behind the line: x offset −15 to 15, then up to 15−|x| rows below
	 * row 121, a triangle around (45, 121).
	 */
	private static void placeCueBall() {
		int x;
		int absX = (x = random.nextInt() % 16) > 0 ? x : -x;
		int y = -((random.nextInt() & 0xFFFFFF) % (16 - absX));
		playerBall.x = x + 45 << 14;
		playerBall.y = y - 121 << 14;
	}
	
	/**
	 * Reads a block as big-endian ints; trailing bytes beyond a multiple of 4 are ignored.
	 */
	private static int[] loadIntArray(int id) {
		byte[] data = readBlock(id);
		int[] mem = new int[data.length >> 2];
		int pos = 0;
		for (int i = 0; i < mem.length; i++) {
			mem[i] = readInt(data, pos);
			pos += 4;
		}
		
		return mem;
	}
	
	/**
	 * Sets up a new rack and clears the per-match state. An opponent controlled by the computer
	 * queues his opening line, and a quick match also schedules sound 2.
	 */
	private static void startGame() {
		layoutBalls();
		breakDone = false;
		shotReady = false;
		cueBallPlaced = false;
		eventWriteIndex = eventReadIndex;
		turnReady[0] = false;
		turnReady[1] = false;
		sceneActive = false;
		showHints = false;
		moveCounters[0] = 0;
		moveCounters[1] = 0;
		consecutiveHits = 0;
		turnTimer = 1;
		for (int i = 0; i < 4; i++) {
			scoreTable[0][i] = 0;
			scoreTable[1][i] = 0;
		}
		
		shotScale = 131072;
		setVectorXY(shotVector, 0, 16384);
		rotateVector(shotVector, 0);
		matchResult = 0;
		resetHitFlags();
		roundStart = false;
		shotPower = 0;
		powerMeter = 0;
		roundStart = true;
		redrawNeeded = true;
		if (playerModes[1] != -1)
			queueEvent(characterLines[playerLevels[1]], 1);
		
		needsRedraw = true;
		boardSide = turnPlayer;
		updateBoardLayout();
		firstEnter = true;
		System.gc();
		if (gameMode == 0)
			pendingIntro = true;
	}
	
	/**
	 * Sets the current menu view to the desired one
	 * @param id	The desired menu view
	 */
	private static void setMenu(int id) {
		menuId = id;
		menuCursor = 0;
		menuCount = menuItems[menuId].length - 3;
	}
	
	/**
	 * Move to a submenu while keeping track of the current menu view
	 * @param id		The desired submenu
	 * @param screen	The screen to return to
	 */
	private static void pushMenu(int id, int screen) {
		menuStackIds[menuStackDepth] = menuId;
		menuStackState[menuStackDepth][0] = menuCursor;
		menuStackState[menuStackDepth][1] = screen;
		menuStackDepth++;
		menuId = id;
		menuCursor = 0;
		menuCount = menuItems[menuId].length - 3;
	}
	
	/**
	 * Moves back to the previous menu view
	 */
	private static void popMenu() {
		menuStackDepth--;
		menuId = menuStackIds[menuStackDepth];
		menuCursor = menuStackState[menuStackDepth][0];
		menuCount = menuItems[menuId].length - 3;
		screenId = menuStackState[menuStackDepth][1];
		redrawNeeded = true;
	}
	
	/**
	 * Receives raw input and returns corresponding
	 * menu selection number.
	 */
	private static int pollMenuInput() {
		// Menu 7 returns 501 or 502 for left, right, select or soft key 2, so the options screen
		// toggles music or the aim preview.
		if (menuId == 7 && (pressedButtons & 0x550070) != 0) {
			return 501 + menuCursor;
		}

		if ((pressedButtons & 0x20004) != 0) {
			// Up and down wrap around the item count.
			menuCursor = (menuCursor + menuCount - 1) % menuCount;
			redrawNeeded = true;
		}

		if ((pressedButtons & 0x80100) != 0) {
			menuCursor = (menuCursor + 1) % menuCount;
			redrawNeeded = true;
		}

		// Select, 5 or soft key 2 returns the item's string id as the command.
		if ((pressedButtons & 0x500020) != 0) {
			return menuItems[menuId][menuCursor];
		}

		// Soft key 1 returns 500 (back) only when the menu has a left soft label.
		if (menuItems[menuId][menuCount + 1] != 0 && (pressedButtons & 0x200000) != 0)
			return 500;

		return -1;
	}
	
	/**
	 * Draws the menu centred: an optional title 10 pixels above, items 10 pixels apart, the
	 * selected item in angle brackets, music and aim items with their on or off state, and the
	 * menu's soft labels.
	 */
	private static void drawMenu() {
		int offset = (176 - 10 * menuCount) >> 1;
		if (menuId == 6)
			offset += 30;
		
		if (menuItems[menuId][menuCount] != 0) {
			offset -= 10;
			drawStyledText(strings[menuItems[menuId][menuCount]], 88, offset);
			offset += 20;
		}
		
		for (int item = 0; item < menuCount; item++) {
			String choice = strings[menuItems[menuId][item]];
			if (menuItems[menuId][item] == 94) {
				choice = choice + " : " + strings[musicOn ? 116 : 117];
			} else if (menuItems[menuId][item] == 95) {
				choice = choice + " : " + strings[aimPreviewOn ? 116 : 117];
			}
			
			if (item == menuCursor) {
				choice = "< " + choice + " >";
			}
			
			drawStyledText(choice, 88, offset);
			offset += 10;
		}
		
		String softleft = null;
		String softright = null;
		if (menuItems[menuId][menuCount + 1] != 0)
			softleft = strings[menuItems[menuId][menuCount + 1]];
		
		if (menuItems[menuId][menuCount + 2] != 0)
			softright = strings[menuItems[menuId][menuCount + 2]];
		
		setSoftLabels(softleft, softright);
	}
	
	/**
	 * Places the table and power gauge for boardSide and moves every visible ball sprite to match.
	 */
	private static void updateBoardLayout() {
		pointer.updateSprite();
		if (boardSide == 0) {
			boardOffsetX = 85;
			gaugeSprite.setPosition(71, 36);
		}
		else {
			boardOffsetX = 0;
			gaugeSprite.setPosition(101, 36);
		}
		
		for (GameObject current = objectList; current != null; current = current.next) {
			if (!current.hidden)
				current.updateSprite();
		}
		
		redrawNeeded = true;
	}
	
	/**
	 * Readies the cue ball for placement. Before the break it keeps its position and places behind
	 * the line; otherwise it starts at (45, 124) pixels.
	 */
	private static void resetBoard() {
		pointer.sprite.hide();
		shadowSprite.hide();
		pointer.sprite.state = 0;
		playerBall.hidden = false;
		playerBall.sunk = false;
		playerBall.bounce = 0;
		playerBall.bounceDecay = 0;
		playerBall.sprite.setAnimation(2);
		playerBall.sprite.setDepth(2);
		playerBall.state = 3;
		if (roundStart && !breakDone)
			placeBehindLine = true;
		else {
			playerBall.x = 737280;
			playerBall.y = -2031616;
		}
		
		playerBall.updateSprite();
		redrawNeeded = true;
		GameMidlet.screen.setSoftLabel(0, null);
	}
	
	// previews the cue ball path up to its first contact
	static void drawAimPreview() {
		if (aimPreviewOn) {
			// The preview simulation runs only when the aim has changed; later frames redraw the
			// cached points.
			if (firstFrame) {
				pairCount = 0;
				GameObject.resetSimulation();
				applyShot(playerBall.ghost, true);
				cameraLocked = false;
				resetView = false;
				showGhost = false;
				pairCount = 0;
				playerBall.ghost.bounce = 0;
				playerBall.ghost.bounceDecay = 0;
				setVectorXY(playerBall.ghost.spin, 0, 0);
				playerBall.ghost.sideSpin = 0;
				if (playerBall.ghost.speed != 0)
					playerBall.ghost.speed = 1228800;

				GameObject.movingCount = 1;
				int dx = 0;
				int dy = 0;

				while (GameObject.movingCount != 0) {
					GameObject.movingCount = 0;
					if (GameObject.simulate(1000, true) < 0)
						continue;
					
					if (GameObject.lastHit.type == 1) {
						trackedBall = GameObject.lastMover;
						objectLineX = trackedBall.x + trackedBall.direction[0] * 10 >> 14;
						objectLineY = -(trackedBall.y + trackedBall.direction[1] * 10) >> 14;
						// The small dx and dy nudges shift the ghost marker by a pixel or two
						// depending on which half of the table it stops in.
						dy++;
					} else {
						trackedBall = null;
						if (playerBall.ghost.y < -1441792) {
							dy += 2;
						}

						if (playerBall.ghost.x < 737280) {
							dx--;
						} else {
							dx++;
						}
					}

					if (GameObject.lastHit.type == 1 || GameObject.lastHit.type == 8
							|| GameObject.lastHit.type == 16) {
						showGhost = true;
					}

					break;
				}

				firstFrame = false;
				ghostX = (playerBall.ghost.x >> 14) + dx;
				ghostY = (-playerBall.ghost.y >> 14) + dy;
				if (playerBall.ghost.speed > 16384) {
					// The shadow line starts 10 pixels ahead of the ghost along its direction.
					shadowX = playerBall.ghost.x + playerBall.ghost.direction[0] * 10 >> 14;
					shadowY = -(playerBall.ghost.y + playerBall.ghost.direction[1] * 10) >> 14;
				} else {
					shadowX = ghostX;
					shadowY = ghostY;
				}
			}
	
			int sx = ghostX - 2 + boardOffsetX;
			int sy = ghostY - 2;
			if (trackedBall != null) {
				graphics.setColor(colorTable[trackedBall.sprite.frame]);
				graphics.drawLine(objectLineX + boardOffsetX, objectLineY, trackedBall.sprite.x, trackedBall.sprite.y);
			}
			graphics.setColor(colorTable[0]);
			graphics.drawLine(playerBall.sprite.x, playerBall.sprite.y, ghostX + boardOffsetX, ghostY);
			if (showGhost) {
				graphics.drawLine(shadowX + boardOffsetX, shadowY, ghostX + boardOffsetX, ghostY);
				graphics.drawImage(getImage(60), sx, sy);
			}
	
			playerBall.ghost.speed = 0;
		}
	}

	/**
	 * Scrollable message box, three lines at a time, whose height is the message box sprite's
	 * state. Arrow images from resource 33 (slot 22) show when there is text above or below.
	 * Example: two lines give height 24, so the box starts at row 76.
	 */
	static void drawScrollBox() {
		int start;
		drawSeparator(start = 176 - messageBoxSprite.state >> 1, messageBoxSprite.state);
		drawLines(menuText, 88, start + 4, textScroll, 3);
		if (textScroll > 0) {
			graphics.drawImage(imageCache[22][1], 84, start - 10);
		}
		
		if (textScroll + 3 < textLines) {
			graphics.drawImage(imageCache[22][0], 84, start + messageBoxSprite.state + 2);
		}
	}

	/**
	 * Runs one frame of the current screen and switches screens by setting screenId. Loading and
	 * downloading run from 0 to 6; 8 is the main menu; 9 dispatches each turn. Placement, aiming,
	 * power, physics, computer turns and results run from 10 to 25, and text, menus, messages and
	 * summaries from 30 to 50. Screens 13 to 25 open the pause menu on soft key 2.
	 */
	private static void updateScreen() {
		if (screenId >= 13 && screenId <= 25 && (pressedButtons & 0x400000) != 0) {
			needsRedraw = false;
			pushMenu(5, screenId);
			screenId = 33;
			pressedButtons = 0;
		}
		
		// Marks a redraw once per screen change; game screens relabel the right soft key.
		if (screenId != lastScreenId && screenId > 6) {
			lastScreenId = screenId;
			redrawNeeded = true;

			if (screenId >= 13 && screenId <= 25) {
				GameMidlet.screen.setSoftLabel(1, strings[103]);
			}
		}

		switch (screenId) {
		case 0:
			appArgs = GameMidlet.instance.getArgs();
			if (!loadHeader()) {
				screenId = 2;
				return;
			}
			
			if (needsDownload) {
				screenId = 1;
				graphics.setColor(0);
				graphics.fillRect(0, 0, 176, 176);
				graphics.setColor(16777215);
				drawMessage(systemMessages[2]);
				setSoftLabels(systemMessages[3], null);
				return;
			}
			
			screenId = 4;
			return;
		case 1:
			if (chunksDone < chunkTotal) {
				if (!downloadChunk(chunksDone)) {
					screenId = 2;
					return;
				}

				graphics.setColor(16777215);
				graphics.drawRect(38, 150, 100, 8);
				// Progress bar: chunksDone/chunkTotal of 96 pixels.
				graphics.fillRect(40, 152, chunksDone * 96 / chunkTotal, 5);
				return;
			}
			
			needsDownload = false;
			screenId = 4;
			return;
		case 2:
			graphics.setColor(0);
			graphics.fillRect(0, 0, 176, 176);
			graphics.setColor(16777215);
			drawMessage(systemMessages[loadError]);
			setSoftLabels(systemMessages[3], null);
			screenId = 3;
			return;
		case 3:
			if (pressedButtons != 0)
				running = false;
			return;
		case 4:
			// Loading is spread over six frames so the progress bar can be drawn between the
			// steps.
			loadingStep++;
			switch (loadingStep) {
			case 0:
				graphics.setColor(0);
				graphics.fillRect(0, 0, 176, 176);
				graphics.drawImage(getImage(67), 33, 74);
				setSoftLabels(null, null);
				downloadBuffer = null;
				return;
			case 1:
				loadStrings();
				return;
			case 2:
				loadProgress();
				sineTable = loadIntArray(107);
				sqrtTable = loadIntArray(108);
				colorTable = loadIntArray(91);
				for (int index = 0; index < 12; index++) {
					menuItems[index] = loadIntArray(96 + index);
				}
				
				glyphIndex = readBlock(94);
				textSprite = new Sprite(5, 59);
				glyphOffsets = readBlock(93);
				playerNames[0] = strings[109];
				bonusTable = loadIntArray(90);
				setSoftLabels(systemMessages[3], null);
				break;
			case 3: {
				int[] preload = loadIntArray(95);
				for (int i = 0; i < preload.length; i++) {
					getImage(preload[i]);
				}
				
				backgroundImage = getImage(68);
				Sprite spr = new Sprite();
				spr.state = 0;
				spr.frame = 24;
				spr.layer = 12;
				pointer = new GameObject(512, spr);
				spinDotSprite = new Sprite(10, 65);
				spinDotSprite.setPosition(80, 58);
				spinPanelSprite = new Sprite();
				spinPanelSprite.frame = 43;
				spinPanelSprite.layer = 20;
				spinPanelSprite.setPosition(8, 45);
				bannerSprite = new Sprite(4, 34);
				bannerSprite.setPosition(88, 88);
				bannerSprite.looping = false;
				break;
			}
			case 4:
				timerSprite = new Sprite(9, 64);
				timerSprite.layer = 13;
				timerSprite.setPosition(126, 74);
				messageBoxSprite = new Sprite();
				messageBoxSprite.frame = 55;
				messageBoxSprite.layer = 20;
				cacheImages(33, 2);
				gaugeSprite = new Sprite();
				gaugeSprite.frame = 27;
				gaugeSprite.layer = 11;
				loadCpuTuning();
				shadowSprite = new Sprite();
				shadowSprite.frame = 83;
				shadowSprite.layer = 0;
				resultSprites[0] = new Sprite(7, 62);
				resultSprites[1] = new Sprite(8, 63);
				for (int i = 0; i < 2; i++) {
					resultSprites[i].tick = 0;
					resultSprites[i].setPosition(88, 88);
					resultSprites[i].layer = 20;
					resultSprites[i].looping = false;
				}
				break;
			case 5:
				loadLevel(75);
				loadLevel(74);
				for (int i = 0; i < 12; i++)
					loadSound(i);
				break;
			case 6:
				System.gc();
				screenId = 5;
				introStart = System.currentTimeMillis();
				unthrottled = false;
				break;
			default:
				break;
			}
			
			graphics.setColor(16777215);
			graphics.setFont(font);
			graphics.drawString(strings[147], (176 - font.stringWidth(strings[147])) >> 1, 135);
			// Example: at step 3 the bar is (3−1)·96/5 = 38 pixels wide.
			graphics.fillRect(40, 152, (loadingStep - 1) * 96 / 5, 5);
			graphics.setColor(16711680);
			graphics.drawRect(38, 150, 100, 8);
			return;
		case 5:
			graphics.setColor(0);
			graphics.fillRect(0, 0, 176, 176);
			graphics.setColor(16777215);
			// The first visit shows strings 150-153 for 3 s and then starts the intro. A later
			// visit, with introStart -1, shows strings 154-160, and soft key 2 quits.
			if (introStart != -1) {
				setSoftLabels(null, null);
				for (int i = 0; i < 4; i++)
					drawStyledText(strings[150 + i], 88, 55 + i * 15);
				
				if (System.currentTimeMillis() - introStart > 3000) {
					playSound(3);
					introY = 176;
					screenId = 6;
					introStart = -1L;
					return;
				}
			} else {
				setSoftLabels(null, strings[83]);
				for (int i = 0; i < 7; i++)
					drawStyledText(strings[154 + i], 88, 40 + i * 15);
				
				if ((pressedButtons & 0x400000) != 0)
					running = false;
			}
			return;
		case 6:
			setSoftLabels(null, null);
			graphics.drawImage(getImage(13), 0, 0);
			if ((frameCounter & 0xF) < 8) {
				drawStyledText(strings[108], 88, 117);
			}
			
			// With no key pressed or released and music on, a banner rises from row 176 to 139,
			// waits 5 s, then sinks away. Any key opens the main menu.
			if (pressedButtons == 0 && releasedButtons == 0) {
				if (musicOn && introPhase != 3) {
					if (introPhase == 0) {
						introY--;
						if (introY < 140) {
							timerDeadline = currentTime + 5000;
							introPhase = 1;
						}
					} else if (introPhase == 1) {
						if (timerDeadline < currentTime) {
							introPhase = 2;
						}
					} else {
						introY++;
						if (introY > 176) {
							introPhase = 3;
						}
					}
					
					graphics.setColor(0);
					graphics.fillRect(0, introY - 2, 124, 22);
					graphics.setColor(16777215);
					graphics.fillRect(0, introY - 3, 124, 1);
					graphics.fillRect(0, introY - 3 + 22, 124, 1);
					drawStyledText(strings[118], 62, introY);
					return;
				}
				break;
			}
			
			screenId = 8;
			setMenu(6);
			pressedButtons = 0;
			return;
		case 8:
			if (firstEnter) {
				firstEnter = false;
				playSound(3);
			}
			
			switch (pollMenuInput()) {
			case 119:
				playSound(8);
				resetMatch();
				return;
			case 120:
				pushMenu(10, 8);
				screenId = 33;
				gameMode = 1;
				turnPlayer = 0;
				playerModes[0] = -1;
				playerModes[1] = 0;
				return;
			case 121:
				pushMenu(8, 8);
				screenId = 33;
				return;
			case 122:
				setSoftLabels(strings[97], null);
				screenId = 40;
				return;
			case 123:
				pushMenu(7, 8);
				screenId = 33;
				return;
			case 124:
				pushMenu(3, 8);
				screenId = 33;
				return;
			case 125: {
				showText(0);
				int percent = menuText.indexOf('%');
				// The '%' in the text is replaced with appArgs[2].
				menuText = menuText.substring(0, percent) + appArgs[2] + menuText.substring(percent + 1);
				nextScreen = 8;
				return;
			}
			case 126:
				screenId = 5;
				needsRedraw = false;
				break;
			default:
				break;
			}
			return;
		case 9:
			// The controls text is shown once, before the first match that is not a quick match.
			if (controlsUnseen == 1 && gameMode != 0) {
				controlsUnseen = 0;
				saveProgress();
				showText(143);
				nextScreen = 9;
				return;
			}
			
			if (stateEntered[9]) {
				stateEntered[9] = false;
				startGame();
				needsRedraw = true;
				introDone = true;
			}
			
			if (eventWriteIndex != eventReadIndex) {
				nextScreen = 9;
				screenId = 36;
				return;
			}
			
			if (boardSide != turnPlayer) {
				boardSide = turnPlayer;
				updateBoardLayout();
			}
			
			redrawNeeded = true;
			
			// puts balls that left the table back onto the spot
			if (objectsDirty) {
				int step = 81920;
				GameObject obj = GameObject.ballList;
				while (obj != null) {
					offTableMask >>= 1;
					if ((offTableMask & 1) != 0) {
						obj.x = 753664;
						obj.y = -851968;
						while (GameObject.overlaps(obj)) {
							obj.y += step;
							if (obj.y >= -335872) {
								obj.y = -933888;
								step = -step;
							}
						}
						
						obj.sunk = false;
						obj.hidden = false;
						obj.pocket = null;
						obj.state = 3;
						obj.sprite.setAnimation(2);
					}
					
					obj = obj.nextActive;
				}
				
				objectsDirty = false;
			}

			if (roundStart && !breakDone) {
				ballInHand = true;
			}
			
			// Ball in hand not yet placed: the key-controlled player places it on screen 13, and
			// the computer on screen 25.
			if (ballInHand && !cueBallPlaced) {
				if (playerModes[turnPlayer] != -1) {
					stateEntered[25] = true;
					nextScreen = 25;
				} else {
					nextScreen = 13;
				}
				
				resetBoard();
				screenId = nextScreen;
				return;
			}
			
			if (shotReady == false) {
				contactSounds = false;
				resetCue();
				if (playerModes[turnPlayer] == -1) {
					stateEntered[14] = true;
					screenId = 14;
					return;
				}
				
				stateEntered[19] = true;
				screenId = 19;
				return;
			}

			// The break gets a wind-up (screen 20) so it can be pre-simulated and replayed.
			if (breakDone == false) {
				stateEntered[20] = true;
				screenId = 20;
				return;
			}
			
			contactSounds = true;
			stateEntered[22] = true;
			screenId = 22;
			return;
		case 10:
			if (stateEntered[10]) {
				stateEntered[10] = false;
				pointer.sprite.state = 1;
				// matchResult 2 means the shooter won and 3 that he lost. winner 0 means player 0.
				if (turnPlayer == 0 && matchResult == 2 || turnPlayer == 1 && matchResult == 3) {
					winner = 0;
				} else {
					winner = 1;
				}
				
				if (gameMode != 2) {
					if (winner == 0) {
						queueEvent(2 + characterLines[playerLevels[1]], 1);
					} else {
						queueEvent(1 + characterLines[playerLevels[1]], 1);
					}

					nextScreen = 10;
					screenId = 36;
					return;
				}
			}
			
			setSoftLabels(null, strings[101]);
			releaseSprites();
			timerDeadline = currentTime + 6000;
			bannerSprite.show();
			if ((winner == 0 && gameMode != 2) || (winner == turnPlayer && gameMode == 2)) {
				bannerSprite.setAnimation(1);
				playSound(4);
			} else {
				playSound(1);
				bannerSprite.setAnimation(0);
				bannerSprite.looping = false;
			}
			
			screenId = 11;
			return;
		case 11:
			if ((pressedButtons & 0x400000) != 0 || timerDeadline < currentTime) {
				bannerSprite.hide();
				releaseSprites();
				switch (gameMode) {
				case 0:
					if (winner == 0) {
						// Beating an opponent unlocks the one after him, up to nine.
						if (unlockedCount < 9)
							unlockedCount = playerLevels[1] + 2;
						
						resetMatch();
						break;
					}
					
					screenId = 8;
					break;
				case 1: {
					if (winner == 1) {
						if (statistics[3] > statistics[6]) {
							queueEvent(67, 0);
							statistics[6] = statistics[3];
							nextScreen = 8;
							screenId = 36;
						} else {
							screenId = 8;
						}
						statistics[3] = 0;
						statistics[4] = 0;
						statistics[0] = 0;
						break;
					}
					
					// A won round adds the round bonus and this match's bonus money. The next
					// opponent skips the player's own character.
					statistics[3] += bonusTable[statistics[4]];
					for (int i = 0; i < 4; i++)
						statistics[3] += scoreTable[1][i];
					
					int opponent = ++statistics[4];
					if (opponent >= playerLevels[0])
						opponent++;
					
					if (opponent >= unlockedCount && unlockedCount < 9) {
						unlockedCount = opponent + 1;
					}
					
					setSoftLabels(null, strings[101]);
					redrawNeeded = true;
					screenId = 47;
					break;
				}
				case 2:
				case 3:
					screenId = 8;
					break;
				default:
					break;
				}
				
				if (gameMode == 1 || gameMode == 0)
					saveProgress();
				
				pressedButtons = 0;
				setSoftLabels(null, null);
			}
			return;
		case 13:
			if (eventWriteIndex != eventReadIndex) {
				nextScreen = 13;
				screenId = 36;
				return;
			}
			
			redrawNeeded = true;
			sceneActive = true;
			if (moveCueByInput()) {
				// The placement step grows by a quarter pixel per moving frame up to four pixels,
				// and returns to one pixel when no key moves.
				cueStep = Math.min(cueStep + 4096, 65536);
			}
			else
				cueStep = 16384;
			
			playerBall.updateSprite();
			// The cue ball can only be put down where it overlaps nothing.
			if ((pressedButtons & 0x100020) != 0 && !GameObject.overlaps(playerBall)) {
				playSound(11);
				cueBallPlaced = true;
				firstFrame = true;
				playerBall.sprite.setDepth(1);
				pointer.updateSprite();
				if (roundStart) {
					roundStart = false;
					pointer.sprite.show();
				}
				
				sceneActive = false;
				screenId = 9;
			}
			return;
		case 14: {
			if (stateEntered[14]) {
				jumpShot = false;
				gaugeSprite.hide();
				pointer.sprite.show();
				pointer.updateSprite();
				shadowSprite.show();
				firstFrame = true;
				stateEntered[14] = false;
				pressedButtons = 0;
				prevButtons = 0;
				buttonState = 0;
			}

			if (boardSide != turnPlayer) {
				boardSide = turnPlayer;
				updateBoardLayout();
			}

			if (roundStart && ballInHand) {
				resetBoard();
				screenId = 13;
				return;
			}
			
			if ((pressedButtons & 0x100020) != 0) {
				stateEntered[17] = true;
				screenId = 17;
				return;
			}
			
			if ((pressedButtons & 1) != 0) {
				spinPanelSprite.show();
				screenId = 15;
				return;
			}
			
			if (ballInHand && ((pressedButtons & 0x200000) != 0)) {
				roundStart = true;
			}

			if (ballInHand) {
				GameMidlet.screen.setSoftLabel(0, strings[104]);
			}
			
			boolean playerCanMove = false;
			// Down or right (8, 6) turns the aim one way and up or left (2, 4) the other; '#'
			// reverses it.
			if ((pressedButtons & 0x90110) != 0 || (prevButtons & 0x90110) != 0 && lastInputTime + 300 < currentTime) {
				playerCanMove = true;
				rotateVector(shotVector, aimStep);
			} else if ((pressedButtons & 0x60044) != 0 || (prevButtons & 0x60044) != 0 && lastInputTime + 300 < currentTime) {
				playerCanMove = true;
				rotateVector(shotVector, -aimStep);
			} else if ((pressedButtons & 0x800) != 0) {
				playerCanMove = true;
				rotateVector(shotVector, 2097152);
			}
			
			if (playerCanMove) {
				redrawNeeded = true;
				aimStep = Math.min(aimStep + 8192, 98304);
				pointer.updateSprite();
				firstFrame = true;
				return;
			}
			
			aimStep = 4096;
			return;
		}
		case 15:
			setSoftLabels(strings[105], strings[103]);
			// Directional keys or 2/4/6/8 move the tip a pixel at a time. Soft key 1 cancels and
			// clears the spin, '*' toggles jumpMode, and select confirms.
			if ((pressedButtons & 0x40) != 0 || (prevButtons & 0x40) != 0 && lastInputTime + 300 < currentTime || (pressedButtons & 0x40000) != 0 || (prevButtons & 0x40000) != 0 && lastInputTime + 300 < currentTime) {
				moveSpinOffset(16384, 0);
			} else if ((pressedButtons & 0x10) != 0 || (prevButtons & 0x10) != 0 && lastInputTime + 300 < currentTime || (pressedButtons & 0x10000) != 0 || (prevButtons & 0x10000) != 0 && lastInputTime + 300 < currentTime) {
				moveSpinOffset(-16384, 0);
			} else if ((pressedButtons & 0x20000) != 0 || (prevButtons & 0x20000) != 0 && lastInputTime + 300 < currentTime || (pressedButtons & 4) != 0 || (prevButtons & 4) != 0 && lastInputTime + 300 < currentTime) {
				moveSpinOffset(0, -16384);
			} else if ((pressedButtons & 0x80000) != 0 || (prevButtons & 0x80000) != 0 && lastInputTime + 300 < currentTime || (pressedButtons & 0x100) != 0 || (prevButtons & 0x100) != 0 && lastInputTime + 300 < currentTime) {
				moveSpinOffset(0, 16384);
			}
			
			if ((pressedButtons & 0x200000) != 0) {
				spinPanelSprite.hide();
				GameMidlet.screen.setSoftLabel(0, null);
				pressedButtons = 0;
				buttonState = 0;
				screenId = 14;
				setVectorXY(spinOffset, 0, 0);
				jumpMode = false;
				drawBoard();
				return;
			}
			
			if ((pressedButtons & 0x400) != 0) {
				jumpMode = !jumpMode;
			}

			if ((pressedButtons & 0x100020) != 0) {
				spinPanelSprite.hide();
				stateEntered[17] = true;
				drawBoard();
				screenId = 17;
			}
			return;
		case 17: {
			if (stateEntered[17]) {
				shadowSprite.hide();
				stateEntered[17] = false;
				gaugeSprite.show();
				pointer.sprite.state = 5;
				powerRising = true;
				powerMeter = 0;
			}
			
			GameMidlet.screen.setSoftLabel(0, strings[105]);
			redrawNeeded = true;
			if ((pressedButtons & 0x100020) != 0) {
				shotReady = true;
				pointer.sprite.state = 1;
				GameMidlet.screen.setSoftLabel(0, null);
				screenId = 9;
				return;
			}

			if ((pressedButtons & 0x200000) != 0) {
				powerMeter = 0;
				shotPower = 0;
				pointer.updateSprite();
				pointer.sprite.state = 1;
				GameMidlet.screen.setSoftLabel(0, null);
				stateEntered[14] = true;
				screenId = 14;
				return;
			}
			
			pointer.updateSprite();
			// the gauge speeds up as it fills
			int factor = (int)(powerMeter * 1474L >> 14) + 491;
			if (powerRising) {
				powerMeter += factor;
				if (powerMeter > 16384) {
					powerMeter = 16384;
					powerRising = false;
				}
			} else {
				powerMeter -= factor;
				if (powerMeter < 0) {
					powerMeter = 0;
					powerRising = true;
				}
			}
			
			shotPower = powerMeter;
			return;
		}
		case 18:
			if (stateEntered[18]) {
				cameraLocked = true;
				resetView = true;
				if (breakDone) {
					contactSounds = true;
				}
				
				GameObject.resetSimulation();
				wrongFirstHit = false;
				if (breakDone) {
					pairCount = 0;
					eventFlags = 0;
					applyShot(playerBall, false);
				}
				
				stateEntered[18] = false;
			}
			
			redrawNeeded = true;
			if (pointer.sprite.state == 11) {
				pointer.sprite.state = 0;
				pointer.sprite.hide();
			} else if (pointer.sprite.state != 0) {
				pointer.updateSprite();
			}
			
			if (!contactSounds && deadlineTime + 1000 <= currentTime) {
				contactSounds = true;
			}

			GameObject.movingCount = 0;
			// Balls move 66 ms per frame after the break, and on the break by the real frame time
			// capped at 66 ms.
			GameObject.step(breakDone ? 66 : Math.min(66, frameDelta));
			// When everything has stopped, the shot's pairs go through the rules and updateTurn
			// before the result screen.
			if (GameObject.movingCount == 0) {
				resultPending = false;
				ballInHand = false;
				applyRules();
				cameraLocked = false;
				resetView = false;
				pointer.sprite.state = 0;
				pointer.sprite.hide();
				updateTurn();
				introFinished = true;
				screenId = 23;
			}
			return;
		case 19:
			if (stateEntered[19]) {
				stateEntered[19] = false;
				aiPhase = 0;
				phaseStarted = false;
				pointer.updateSprite();
				pointer.sprite.show();
				shadowSprite.hide();
				timerSprite.setAnimation(0);
				timerSprite.looping = false;
				timerSprite.show();
				ballInHand = false;
			}
			
			redrawNeeded = true;
			updateAiState();
			pointer.updateSprite();
			// The timer sprite turns to its final animation when the aim is ready. The shot goes
			// 500 ms later.
			if (aiPhase == -1 && timerSprite.state != 2) {
				timerSprite.setAnimation(2);
				timerDeadline = currentTime + 500;
			} else if (timerSprite.isFinished() && timerSprite.state == 0) {
				timerSprite.setAnimation(1);
				timerSprite.looping = true;
			}
			
			if (aiPhase == -1 && timerDeadline < currentTime) {
				gaugeSprite.show();
				shotReady = true;
				powerMeter = shotPower;
				timerSprite.hide();
				screenId = 9;
			}
			return;
		case 20: {
			if (stateEntered[20]) {
				stateEntered[20] = false;
				pointer.sprite.state = 8;
				// The strike comes when shotScale falls to powerThreshold, which is higher for
				// stronger shots, with a floor at power 0.5.
				powerThreshold = Math.max(shotPower, 8192) * 54 + 32768;
				GameObject.resetSimulation();
				pairCount = 0;
				applyShot(playerBall.ghost, false);
				if (!breakDone) {
					// records the break in advance so it can be replayed
					replayCount = 0;
					replayTimer = 66;
					do {
						replayTimer = GameObject.simulate(replayTimer, false);
						if (replayTimer >= 0) {
							if (GameObject.lastHit != null && GameObject.lastHit.type == 1) {
								break;
							}
						} else {
							replayTimer = 66;
							replayCount++;
						}
					} while (playerBall.ghost.isMoving());
					if (GameObject.lastHit != null && GameObject.lastHit.type != 1)
						replayCount = -1;
					
					replayFrames = 0;
					replayPointer = 0;
				}
			}
			
			redrawNeeded = true;
			pointer.updateSprite();
			if (shotScale == 40960) {
				pointer.sprite.state = 9;
			} else if (shotScale > powerThreshold) {
				pointer.sprite.state = 8;
			}
			
			if (replayCount != -1 && !breakDone && replayFrames != 7) {
				if (replayTimer <= 0) {
					if (++replayFrames < 7) {
						// Each snapshot holds 32 shorts, x and y for up to 16 balls from the cue
						// ball on, taken every 66 ms of further simulation.
						int idx = (replayPointer++) << 5;
						byte ball = 0;
						for (GameObject object = playerBall; object != null; object = object.next) {
							replayBuffer[idx + (ball << 1)] = (short)(object.ghost.x >> 14);
							replayBuffer[idx + (ball << 1) + 1] = (short)-(object.ghost.y >> 14);
							ball++;
						}
					}
					
					replayTimer = 66;
					return;
				}
				
				int nums = 2;
				do {
					if (--nums < 0)
						return;
					
					replayTimer = GameObject.simulate(replayTimer, true);
				} while (replayTimer >= 0);
				return;
			}
			
			if (shotScale > powerThreshold) {
				stateEntered[22] = true;
				resumeIndex = pairCount;
				screenId = 22;
			}
			return;
		}
		case 21: {
			if (stateEntered[21]) {
				stateEntered[21] = false;
				cameraLocked = true;
				resetView = true;
				contactSounds = true;
				applyShot(playerBall, false);
				replayReadIndex = 0;
			}
			
			redrawNeeded = true;
			if (replayCount != -1 && !breakDone) {
				// Replays the counted steps up to contact on the real balls. It then shows the
				// recorded snapshots and finally copies the ghost states into the real balls, so
				// physics resumes where the pre-simulation stopped.
				if (replayCount > 0) {
					GameObject.step(66);
					pointer.updateSprite();
					replayCount--;
					return;
				}
				
				if (replayReadIndex < replayPointer) {
					if (replayReadIndex == 0 && resumeIndex > 0) {
						playSound(8);
						deadlineTime = currentTime;
						contactSounds = false;
					}
					
					int idx = replayReadIndex << 5;
					byte ball = 0;
					for (GameObject object = playerBall; object != null; object = object.next) {
						object.sprite.x = replayBuffer[idx + (ball << 1)] + boardOffsetX;
						object.sprite.y = replayBuffer[idx + (ball << 1) + 1];
						ball++;
					}
					
					replayReadIndex++;
					return;
				}
				
				for (GameObject object = objectList; object != null; object = object.next) {
					object.copyFrom(object.ghost);
					if (!object.hidden)
						object.updateSprite();
				}
				
				// The pairs recorded by the pre-simulation are kept, so the rules still see the
				// break's early contacts.
				pairCount = resumeIndex;
				cameraLocked = false;
				screenId = 18;
				return;
			}
			
			stateEntered[18] = true;
			screenId = 18;
			return;
		}
		case 22:
			if (stateEntered[22]) {
				stateEntered[22] = false;
				pointer.sprite.state = 4;
				// 13108 is 0.8 power.
				if (shotPower >= 13108) {
					powerFull = true;
				}
			}
			
			pointer.updateSprite();
			redrawNeeded = true;
			if (shotScale <= 40960) {
				playSound(10);
				if (breakDone == false) {
					stateEntered[21] = true;
					screenId = 21;
				} else {
					stateEntered[18] = true;
					screenId = 18;
				}
				
				GameMidlet.screen.setSoftLabel(0, null);
				powerMeter = 0;
				timerDeadline = currentTime + 300;
				pointer.sprite.state = 10;
				shadowSprite.hide();
				powerFull = false;
			}
			return;
		case 23:
			if (resultShown) {
				timerDeadline = currentTime + 2500;
				resultSprites[resultIndex].setAnimation(0);
				resultSprites[resultIndex].show();
				screenId = 24;
				if (resultIndex == 0) {
					playSound(7);
					return;
				}
				
				playSound(9);
				return;
			}
			
			// In variant 1 the groups are chosen after the break, by menu 1 for a key-controlled
			// player or at random for the computer.
			if (groupChoicePending && variant == 1 && matchResult == 0) {
				groupChoicePending = false;
				if (playerModes[boardSide] == -1) {
					pushMenu(1, 23);
					screenId = 33;
					return;
				}
				
				int rnd;
				assignGroups(rnd = (random.nextInt() & 0xFFFF) % 2);
				queueEvent(rnd == 1 ? 66 : 65, 1);
			}

			if (eventWriteIndex != eventReadIndex) {
				nextScreen = screenId;
				screenId = 36;
				return;
			}

			if (boardSide != turnPlayer) {
				boardSide = turnPlayer;
				updateBoardLayout();
				return;
			}
			
			// A player moved onto the black hears message 59 once.
			if (onBlack[turnPlayer] && (inputMasks[(turnPlayer << 2) + 0] & 0x100) != 0) {
				onBlack[turnPlayer] = false;
				queueEvent(59, 0);
			}
			
			// Variant 1 offers a key-controlled player with ball in hand menu 0 once after the
			// shot.
			if (introFinished && ballInHand && playerModes[turnPlayer] == -1 && variant == 1 && resultPending == false && breakDone) {
				introFinished = false;
				pushMenu(0, 23);
				screenId = 33;
				return;
			}
			
			introFinished = false;
			
			if (matchResult != 0) {
				stateEntered[10] = true;
				screenId = 10;
				return;
			}
			
			if (eventWriteIndex == eventReadIndex) {
				shotScale = 131072;
				shotReady = false;
				// The group message is queued when the player's turn comes, only for human players
				// in a two-player match, or for player 0.
				if (turnReady[turnPlayer] && (gameMode == 2 || turnPlayer == 0)) {
					turnReady[turnPlayer] = false;
					if (sideFrames[turnPlayer] == 69) {
						queueEvent(62, 0);
					} else if (sideFrames[turnPlayer] == 70) {
						queueEvent(variant == 1 ? 61 : 64, 0);
					} else {
						queueEvent(63, 0);
					}
				}
			
				screenId = 9;
			}
			return;
		case 24:
			redrawNeeded = true;
			// The overlay stays for 2.5 s and until its sprite has ticked at least once.
			if (timerDeadline < currentTime && resultSprites[resultIndex].tick > 0) {
				resultSprites[resultIndex].hide();
				resultShown = false;
				for (int i = 4; --i >= 0;)
					overlayLines[i] = null;
				
				screenId = 23;
			}
			return;
		case 25:
			if (stateEntered[25]) {
				stateEntered[25] = false;
				aiPhase = 0;
				phaseStarted = false;
				timerSprite.setAnimation(0);
				timerSprite.looping = false;
				timerSprite.show();
				ballInHand = true;
				sceneActive = true;
				resetCue();
			}
	
			updateAiState();
			playerBall.updateSprite();
			if (aiPhase == -1 && timerSprite.state != 2) {
				timerSprite.setAnimation(2);
				timerDeadline = currentTime + 500;
			} else if (timerSprite.isFinished() && timerSprite.state == 0) {
				timerSprite.setAnimation(1);
				timerSprite.looping = true;
			}
			
			redrawNeeded = true;
			if (aiPhase == -1 && timerDeadline < currentTime) {
				// If the chosen spot overlaps another ball, it slides 4 pixels right per frame
				// until it is free.
				if (!GameObject.overlaps(playerBall)) {
					playSound(11);
					shotReady = true;
					powerMeter = shotPower;
					pointer.updateSprite();
					roundStart = false;
					ballInHand = false;
					pointer.sprite.show();
					timerSprite.hide();
					cueBallPlaced = true;
					sceneActive = false;
					gaugeSprite.show();
					screenId = 9;
					return;
				}
				
				playerBall.x += 65536;
			}
			return;
		case 30:
			if ((pressedButtons & 0x200000) != 0) {
				redrawNeeded = true;
				screenId = nextScreen;
				needsFullRedraw = introDone;
				return;
			}

			if ((pressedButtons & 0x500000) != 0) {
				redrawNeeded = true;
				// Pages advance 15 lines at a time; past the last page the screen returns to
				// nextScreen.
				if (textScroll + 15 >= textLines) {
					screenId = nextScreen;
					needsFullRedraw = introDone;
					return;
				}
				textScroll += 15;
			}
			return;
		case 31: {
			int step = 0;
			if ((pressedButtons & 0x30014) != 0) {
				step = -1;
			}

			if ((pressedButtons & 0xC0140) != 0) {
				step = 1;
			}

			if (step != 0) {
				// Nine character slots wrap around, and the second player's selection skips the
				// first player's character.
				menuIndex = (menuIndex + step + 9) % 9;
				if (turnPlayer == 1 && menuIndex == playerLevels[0]) {
					menuIndex = (menuIndex + step + 9) % 9;
				}

				redrawNeeded = true;
			}

			if ((pressedButtons & 0x500020) != 0 && isSelectable(menuIndex)) {
				playerLevels[turnPlayer] = menuIndex;
				if (gameMode == 1) {
					pushMenu(2, 31);
					screenId = 33;
					return;
				}

				if (turnPlayer == 0) {
					turnPlayer = 1;
					redrawNeeded = true;
					do {
						menuIndex = (menuIndex + 1) % 9;
					} while (!isSelectable(menuIndex));

					return;
				}
				
				pushMenu(2, 31);
				screenId = 33;
				return;
			}

			if ((pressedButtons & 0x200000) != 0) {
				if (gameMode == 1 || turnPlayer == 0) {
					screenId = 33;
					return;
				}
				
				turnPlayer = 1 - turnPlayer;
				menuIndex = playerLevels[turnPlayer];
				screenId = 31;
				redrawNeeded = true;
			}
			return;
		}
		case 50:
			if ((pressedButtons & 0x500020) != 0) {
				if (statistics[3] > statistics[6]) {
					queueEvent(67, 0);
					statistics[6] = statistics[3];
					saveProgress();
					nextScreen = 8;
					screenId = 36;
					return;
				}
				
				setSoftLabels(null, null);
				screenId = 8;
			}
			// falls through to the menu handling
		case 33: {
			int cmd = pollMenuInput();
			// In the pause menu, back or string 78 resumes the paused screen.
			if (menuId == 5 && (cmd == 500 || cmd == 78)) {
				needsRedraw = true;
				setSoftLabels(null, strings[103]);
				redrawNeeded = true;
				popMenu();
				pressedButtons = 0;
				return;
			}
			
			switch (cmd) {
			case 79:
				pushMenu(7, 33);
				redrawNeeded = true;
				return;
			case 80:
				pushMenu(4, 33);
				// Menu 4's second item is switched to the rules text of the current variant.
				menuItems[4][1] = variant == 0 ? 91 : 90;
				redrawNeeded = true;
				return;
			case 81:
				popMenu();
				releaseSprites();
				stateEntered[9] = true;
				screenId = 9;
				if (gameMode == 0) {
					turnPlayer = 0;
					return;
				}
				
				turnPlayer = (random.nextInt() & 0xFFF) % 2;
				return;
			case 82:
				unthrottled = false;
				releaseSprites();
				popMenu();
				screenId = 8;
				return;
			case 83:
				screenId = 5;
				needsRedraw = false;
				return;
			case 87:
				cueBallPlaced = false;
				popMenu();
				return;
			case 88:
				ballInHand = false;
				popMenu();
				return;
			case 89:
				showText(143);
				return;
			case 90:
				showText(146);
				return;
			case 91:
				showText(145);
				return;
			case 92:
				showText(144);
				break;
			case 94:
			case 501:
				musicOn = !musicOn;
				redrawNeeded = true;
				if (!musicOn)
					stopSound();
				
				if (!introDone) {
					playSound(3);
					return;
				}
				break;
			case 95:
			case 502:
				aimPreviewOn = !aimPreviewOn;
				redrawNeeded = true;
				return;
			case 106:
				assignGroups(1 - boardSide);
				popMenu();
				return;
			case 107:
				assignGroups(boardSide);
				popMenu();
				return;
			case 127:
			case 128:
				playSound(8);
				if (cmd == 127) {
					variant = 0;
					placeBehindLine = false;
				} else {
					variant = 1;
					placeBehindLine = true;
				}
				popMenu();
				popMenu();
				if (gameMode == 1) {
					statistics[1] = playerLevels[0];
					statistics[2] = variant;
					statistics[0] = 2;
					saveProgress();
				}
				stateEntered[43] = true;
				screenId = 43;
				redrawNeeded = true;
				return;
			case 130:
				gameMode = 3;
				turnPlayer = 0;
				playerModes[0] = -1;
				playerModes[1] = 0;
				screenId = 31;
				return;
			case 131:
				gameMode = 2;
				turnPlayer = 0;
				playerNames[1] = strings[110];
				playerModes[0] = -1;
				playerModes[1] = -1;
				screenId = 31;
				return;
			case 148:
			case 149:
				// 149 resumes a running tournament with at most seven rounds won; 148, or no
				// tournament, starts a new one at the first unlocked character.
				if (cmd != 148 && statistics[0] != 0 && statistics[4] <= 7) {
					playSound(8);
					popMenu();
					screenId = 43;
					stateEntered[43] = true;
					return;
				}
				
				statistics[3] = 0;
				statistics[4] = 0;
				statistics[0] = 0;
				menuIndex = 0;
				while (menuIndex < 9 && !isSelectable(menuIndex))
					menuIndex++;
				
				setSoftLabels(strings[97], strings[98]);
				screenId = 31;
				return;
			case 500:
				if (menuId == 7)
					saveProgress();
				popMenu();
				return;
			default:
				break;
			}
			break;
		}
		case 36:
			// A new message is taken from the queue. In '%a' the current player's name is used,
			// and any other letter after '%' gives the other player's name. Message 54 in variant
			// 0 names the other player.
			if (currentEvent == null) {
				currentEvent = dequeueEvent();
				String text = strings[currentEvent[0]];
				int percent = text.indexOf('%');
				int side = turnPlayer;
				if (currentEvent[0] == 54 && variant == 0) {
					side = 1 - turnPlayer;
				}
				
				if (percent >= 0) {
					menuText = text.substring(0, percent) + playerNames[text.charAt(percent + 1) == 'a' ? side : 1 - side] + text.substring(percent + 2);
				} else {
					menuText = text;
				}
				
				textScroll = 0;
				textLines = countLines(menuText);
				messageBoxSprite.state = Math.min(33, textLines * 9 + 6);
				messageBoxSprite.show();
				setSoftLabels(null, strings[101]);
			}

			// Side 1 or 2 turns the board to show that side's panel while the message is up.
			if (currentEvent[1] == 1 && boardSide != 1 || currentEvent[1] == 2 && boardSide != 0) {
				boardSide = 1 - boardSide;
				updateBoardLayout();
			}
			
			if ((pressedButtons & 0x20004) != 0) {
				if (textScroll > 0) {
					textScroll--;
				}
				redrawNeeded = true;
				return;
			}
			
			// Down, select, 5, 8 or soft key 2 scroll one line, and close the box once the last
			// three lines are shown.
			if ((pressedButtons & 0x580120) != 0) {
				redrawNeeded = true;
				if (textScroll + 3 >= textLines) {
					if (nextScreen == 8)
						needsRedraw = false;

					menuText = null;
					messageBoxSprite.hide();
					currentEvent = null;
					screenId = nextScreen;
					return;
				}
				textScroll++;
			}
			return;
		case 40:
			if ((pressedButtons & 0x200000) != 0)
				screenId = 8;
			return;
		case 43:
			if (stateEntered[43]) {
				setSoftLabels(null, null);
				// A tournament match takes its characters and variant from statistics, skipping
				// the player's own character when choosing the opponent.
				if (gameMode == 1) {
					playerLevels[0] = statistics[1];
					playerLevels[1] = statistics[4];
					if (statistics[4] >= playerLevels[0])
						playerLevels[1]++;
					
					turnPlayer = (random.nextInt() & 0xFFF) % 2;
					variant = statistics[2];
				}
				
				if (playerModes[1] != -1)
					playerNames[1] = strings[134 + playerLevels[1]];
				
				timerDeadline = currentTime + 6000;
				boardSide = 0;
				updateBoardLayout();
				stateEntered[43] = false;
				pendingIntro = true;
			}
			
			if ((pressedButtons & 0x500020) != 0 || timerDeadline < currentTime) {
				if (gameMode != 1) {
					// Outside a tournament the computer opponent breaks first; in a two-player
					// match player 0 does.
					if (playerModes[1] != -1)
						turnPlayer = 1;
					else
						turnPlayer = 0;
				}

				needsRedraw = true;
				stateEntered[9] = true;
				screenId = 9;
			}
			return;
		case 47:
			if ((pressedButtons & 0x500020) != 0) {
				// After eight rounds the tournament adds a 10000 bonus and shows the final screen.
				if (statistics[4] > 7) {
					statistics[3] += 10000;
					saveFlag = 0;
					playSound(0);
					screenId = 50;
					return;
				}
				
				stateEntered[43] = true;
				screenId = 43;
			}
			return;
		default:
			break;
		}
	}

	/**
	 * Shows string index as paged text from its first page, returning to the submenu screen.
	 */
	private static void showText(int index) {
		menuText = strings[index];
		textLines = countLines(menuText);
		textScroll = 0;
		nextScreen = 33;
		screenId = 30;
	}

	/**
	 * Keeps requesting repaints until running is cleared, then stops sound and ends the
	 * application. Play time counts toward the idle timeout, and the queued sound 2 starts 350 ms
	 * after the last sound.
	 */
	public final void run() {
		while (running) {
			if (painting) {
				Thread.yield();
				continue;
			}
			
			repaint();
			if (screenId >= 13 && screenId <= 25) {
				idleTimeout -= System.currentTimeMillis() - lastFrameTime;
			}
			
			if (idleTimeout < 0L) {
				screenId = 5;
				needsRedraw = false;
			}
			
			lastFrameTime = System.currentTimeMillis();
			if (pendingIntro && lastSoundTime + 350 < currentTime) {
				playSound(2);
				pendingIntro = false;
			}
		}
		
		stopSound();
		GameMidlet.instance.terminate();
	}

	public final void paint(Graphics g) {
		// Edges are computed on every call, so a key pressed between frames shows up once in
		// pressedButtons.
		pressedButtons = ~prevButtons & buttonState;
		releasedButtons = prevButtons & ~buttonState;
		prevButtons = buttonState;
		if (!painting) {
			painting = true;
			
			g.lock();
			frameCounter++;
			previousTime = currentTime;
			currentTime = System.currentTimeMillis();
			frameDelta = (int)(currentTime - previousTime);
			// Unless unthrottled, frames wait until at least 66 ms have passed since the previous
			// one.
			while (frameDelta < 66 && !unthrottled) {
				Thread.yield();
				currentTime = System.currentTimeMillis();
				frameDelta = (int)(currentTime - previousTime);
			}
	
			graphics = g;
			updateScreen();
			if (redrawNeeded)
				drawScreen();
	
			// Sprites are rendered when a redraw is flagged outside the submenu screen, or after a
			// full board redraw.
			if (needsRedraw && screenId != 33 || needsFullRedraw) {
				Sprite.render(null);
				Sprite.render(g);
				needsFullRedraw = false;
			}
			
			if (screenId == 13 && (frameCounter & 8) != 0) {
				drawStyledText(strings[111], boardOffsetX + 45, 140);
				drawPlacementZone();
			}
			
			if (resultShown && screenId == 24) {
				for (int i = 0; i < 5 && overlayLines[i] != null; i++)
					drawStyledText(overlayLines[i], 88, 112 + i * 10);
			}
	
			g.unlock(true);
			painting = false;
		}
	}

	/**
	 * Key events set or clear bit subtype of buttonState, with the time of the last press kept for
	 * key repeat. Soft key 1, code 21, quits during the download and late loading. Event 4 shifts
	 * timerDeadline by the time spent away, opens the pause menu on game screens, or restarts
	 * sound 3 while it should still be playing.
	 */
	public final void processEvent(int type, int subtype) {
		switch (type) {
			case 0:
				buttonState |= 1 << subtype;
				lastInputTime = currentTime;
				if ((screenId == 1 || screenId == 4 && loadingStep > 1) && subtype == 21) {
					setSoftLabels(null, null);
					GameMidlet.instance.terminate();
					return;
				}
				break;
			case 1:
				buttonState &= ~(1 << subtype);
				return;
			case 4:
				if (timerDeadline != 0L)
					timerDeadline = timerDeadline - currentTime + System.currentTimeMillis();
				
				if (screenId >= 13 && screenId <= 25) {
					needsRedraw = false;
					redrawNeeded = true;
					pushMenu(5, screenId);
					screenId = 33;
				} else if (deadlineTime > currentTime) {
					playSound(3);
				}
				
				prevButtons = 0;
				pressedButtons = 0;
				buttonState = 0;
				break;
			default:
				break;
		}
	}
}
