import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Plays the levels in MicroEmulator's headless host: each job a player has in a level, driven
 * with keys, plus the rules those jobs rest on. A test sets up its situation by placing the player,
 * enemies or items in the loaded level's arrays, then presses keys and reads the state.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
	static GameCanvas game;
	static int[][] e;

	@BeforeClass
	public static void start() throws Exception {
		GameTest.start();
		game = GameTest.game;
		ResourceLoader.soundEnabled = false;
	}

	static void key(int code) throws InterruptedException {
		GameTest.key(code);
	}

	/** Holds a key down for ms milliseconds. */
	static void hold(int code, int ms) throws InterruptedException {
		game.keyPressed(code);
		Thread.sleep(ms);
		game.keyReleased(code);
		Thread.sleep(100);
	}

	/** Holds a key down until a condition holds, for at most ms milliseconds. */
	static boolean holdUntil(int code, int ms, Cond c) throws InterruptedException {
		game.keyPressed(code);
		boolean ok = waitFor(ms, c);
		game.keyReleased(code);
		waitFor(500, () -> game.lastKey == 0);
		return ok;
	}

	/** Waits up to ms milliseconds for a condition. */
	interface Cond {
		boolean ok();
	}

	static boolean waitFor(int ms, Cond c) throws InterruptedException {
		for (int t = 0; t < ms && !c.ok(); t += 10) {
			Thread.sleep(10);
		}
		return c.ok();
	}

	/**
	 * Starts level n as a player would: from the main menu (continue), from the level-end panel
	 * (5), or in play through the pause popup's "restart level". Enemies are taken out unless
	 * keepEnemies, and first-pickup texts count as seen.
	 */
	static void begin(int n, boolean keepEnemies) throws Exception {
		MenuScreen menu = game.mainMenu;
		for (int tries = 0; tries < 3; tries++) {
			if (GameCanvas.inMainMenu) {
				if (menu.page != MenuScreen.MAIN) {
					key('5');
					assertTrue(waitFor(1000, () -> menu.page == MenuScreen.MAIN));
				}
				ResourceLoader.currentLevelNumber = n;
				ResourceLoader.continueAvailable = 1;
				menu.selection = 1;
				GameCanvas.levelExits = null;
				key(-5);
				break;
			}
			if (game.levelEndShown) {
				assertTrue(waitFor(3000, () -> game.levelEndKeysReady));
				ResourceLoader.currentLevelNumber = n;
				GameCanvas.levelExits = null;
				key('5');
				if (!GameCanvas.inMainMenu) {
					break;
				}
				continue;
			}
			for (int i = 0; i < 10 && game.messages != null; i++) {
				key('5');
			}
			waitFor(1500, () -> game.messages == null);
			if (GameCanvas.mapShown) {
				key('#');
			}
			key('#');
			assertTrue(game.pausePopupOpen);
			for (int i = 0; i < 8 && game.menuSelection != 5; i++) {
				key('8');
			}
			ResourceLoader.currentLevelNumber = n;
			GameCanvas.levelExits = null;
			key('5');
			break;
		}
		GameTest.waitForPlay();
		assertEquals(n, ResourceLoader.currentLevelNumber);
		e = GameCanvas.entities;
		if (!keepEnemies) {
			for (int s = 1; s < 30; s++) {
				e[0][s] = 0;
			}
			clearMarks(2, 30);
		}
		java.util.Arrays.fill(GameCanvas.talkLineShown, true);
	}

	/** Removes occupant marks from..to (entity index + 1) from both occupant layers. */
	static void clearMarks(int from, int to) {
		for (int x = 0; x <= GameCanvas.maxX; x++) {
			for (int y = 0; y <= GameCanvas.maxY; y++) {
				if (GameCanvas.objectMap[x][y] >= from && GameCanvas.objectMap[x][y] <= to) {
					GameCanvas.objectMap[x][y] = 0;
				}
				if (GameCanvas.floorItemMap[x][y] >= from && GameCanvas.floorItemMap[x][y] <= to) {
					GameCanvas.floorItemMap[x][y] = 0;
				}
			}
		}
	}

	/** Puts entity slot at the centre of cell (cx, cy) facing heading; the game marks it there. */
	static void place(int slot, int cx, int cy, int heading) throws InterruptedException {
		// A shake moves the player about until it ends.
		waitFor(1500, () -> GameCanvas.shakeTimer == 0);
		for (int i = 0; i < 5; i++) {
			GameTest.betweenFrames();
			clearMarks(slot + 1, slot + 1);
			e[1][slot] = cx * 64 + 32;
			e[2][slot] = cy * 64 + 32;
			e[9][slot] = heading;
			e[8][slot] = GameCanvas.heightMap[cx][cy];
			if (slot != 0) {
				GameCanvas.objectMap[cx][cy] = (byte) (slot + 1);
			}
			Thread.sleep(40);
			if (e[1][slot] == cx * 64 + 32 && e[2][slot] == cy * 64 + 32 && e[9][slot] == heading) {
				return;
			}
		}
		fail("could not place " + slot + ": " + e[1][slot] + "," + e[2][slot] + " h" + e[9][slot] + " shake " + GameCanvas.shakeTimer + " hp " + e[12][0] + " key " + game.lastKey + " levelEndShown " + game.levelEndShown + " pausePopupOpen " + game.pausePopupOpen);
	}

	static int x() {
		return e[1][0];
	}

	static int y() {
		return e[2][0];
	}

	static int heading() {
		return e[9][0];
	}

	// ---------------------------------------------------------------------------------------
	// Job 1: walk, turn, fine turn, strafe; walls, enemies and solid objects block.

	@Test
	public void a01_walkTurnStrafeAndBlocking() throws Exception {
		begin(1, false);
		// Heading 0 faces +x, 90 faces -y (angles grow to the left).
		place(0, 4, 3, 0);
		key('2');
		assertTrue("2 walks ahead", x() > 4 * 64 + 32);
		assertEquals(3 * 64 + 32, y());
		int ahead = x();
		key('8');
		assertTrue("8 walks back", x() < ahead);
		e[9][0] = 180;
		key('4');
		assertTrue("4 turns left: " + heading(), heading() > 180 && heading() <= 210);
		int left = heading();
		key('6');
		key('6');
		assertTrue("6 turns right: " + heading(), heading() < left);
		e[9][0] = 90;
		key('1');
		assertTrue("1 turns a little left: " + heading(), heading() > 90 && heading() <= 96);
		int fine = heading();
		key('3');
		assertTrue("3 turns a little right: " + heading(), heading() < fine && heading() >= 84);
		e[9][0] = 0;
		key('3');
		assertEquals("the heading wraps below 0", 358, heading());
		key('1');
		assertEquals("and back above 359", 0, heading());
		place(0, 4, 3, 90);
		key('9');
		assertTrue("9 steps right (+x)", x() > 4 * 64 + 32);
		assertEquals(3 * 64 + 32, y());
		int right = x();
		key('7');
		assertTrue("7 steps left", x() < right);
		// A wall to the north, the barrel (solid sprite 48) to the south and an enemy to the east.
		int r = Math.max(30, e[3][0] >> 1);
		place(0, 2, 1, 90);
		hold('2', 300);
		assertTrue("the wall stops the player a radius short: " + y(), y() - r >= 64);
		place(0, 4, 4, 270);
		hold('2', 300);
		assertTrue("the barrel blocks: " + y(), y() + r < 5 * 64);
		GameCanvas.frozen = true;
		try {
			e[0][1] = 3;
			e[12][1] = 30;
			e[3][1] = 48;
			place(1, 6, 3, 0);
			place(0, 4, 3, 0);
			hold('2', 500);
			assertTrue("the enemy blocks: " + x(), x() + r < 6 * 64 && x() > 5 * 64);
			// It stands above the crosshair (the middle of the view): without it, that pixel changes.
			int above = ((GameCanvas.viewHeight >> 1) - 8) * GameCanvas.lineStride + (GameCanvas.lineStride >> 1);
			int seen = GameCanvas.pixels[above];
			e[0][1] = 0;
			clearMarks(2, 2);
			assertTrue("the enemy is seen above the crosshair", waitFor(1000, () -> GameCanvas.pixels[above] != seen));
		} finally {
			GameCanvas.frozen = false;
		}
	}

	@Test
	public void a01b_lookingOutThroughAGapInTheOuterWall() throws Exception {
		begin(1, false);
		GameCanvas.wallsX[0][5] = GameCanvas.wallsY[0][5] = 0;
		place(0, 2, 5, 180);
		int tick = GameCanvas.unitTick;
		assertTrue("play goes on", waitFor(2000, () -> GameCanvas.unitTick > tick + 5));
	}

	/** The door cell (x, y)'s row of doorTable: [5] is how far it is open, 0..63. */
	static int[] door(int x, int y) {
		for (int[] d : GameCanvas.doorTable) {
			if (d != null && (d[1] == x && d[2] == y || d[3] == x && d[4] == y)) {
				return d;
			}
		}
		fail("no door at " + x + "," + y);
		return null;
	}

	// ---------------------------------------------------------------------------------------
	// Job 2: a door opens as the player comes near, blocks until open, closes again, and stays
	// open while something stands in it.

	@Test
	public void a02_doorOpensNearAndCloses() throws Exception {
		begin(1, false);
		int[] door = door(7, 4);
		assertEquals("shut at the start", 0, door[5]);
		// Right in front of the shut door: it starts to open, but blocks until nearly open (56).
		place(0, 6, 4, 0);
		final boolean[] passedShut = { false };
		final int[] opened = { 0 };
		holdUntil('2', 3000, () -> {
			if (door[5] < 56 && x() + 30 >= 7 * 64) {
				passedShut[0] = true;
			}
			opened[0] = Math.max(opened[0], door[5]);
			return x() >> 6 == 8;
		});
		assertFalse("a door blocks until it is nearly open (56)", passedShut[0]);
		assertEquals("walked through", 8, x() >> 6);
		assertEquals(63, opened[0]);
		// Away from it, the door closes; something standing in it keeps it open.
		place(0, 12, 2, 0);
		assertTrue("closes", waitFor(2000, () -> door[5] == 0));
		GameCanvas.frozen = true;
		try {
			e[0][1] = 3;
			e[12][1] = 30;
			place(1, 7, 4, 0);
			place(0, 5, 4, 0);
			assertTrue("opens as the player comes near", waitFor(1500, () -> door[5] == 63));
			place(0, 12, 2, 0);
			Thread.sleep(600);
			assertEquals("stays open while the enemy stands in it", 63, door[5]);
			place(1, 10, 5, 0);
			assertTrue("closes after", waitFor(2000, () -> door[5] == 0));
		} finally {
			GameCanvas.frozen = false;
		}
	}

	// ---------------------------------------------------------------------------------------
	// Job 3: a raised step is climbed or blocks by its height; a lift moves and carries the
	// player.

	@Test
	public void a03_stepsAndLift() throws Exception {
		begin(1, false);
		place(0, 4, 3, 180);
		assertTrue("a 16 step is climbed", holdUntil('2', 1000, () -> x() >> 6 == 3));
		assertTrue(waitFor(500, () -> e[8][0] == 16));
		begin(2, false);
		// The exit next to the platform is moved away, so reaching it does not end the level.
		GameCanvas.levelExits[0][0] = 14;
		GameCanvas.levelExits[0][1] = 8;
		// The lift at (2, 3) is held at its low end, where it pauses 17 ticks before it rises.
		for (int[] lift : GameCanvas.liftTable) {
			if (lift != null && (lift[1] == 2 && lift[2] == 3 || lift[3] == 2 && lift[4] == 3)) {
				lift[6] = 0;
				lift[11] = 0;
				lift[10] = Math.abs(lift[10]);
				lift[5] = lift[8];
			}
		}
		assertTrue("the lift is low: " + GameCanvas.heightMap[2][3], waitFor(500, () -> GameCanvas.heightMap[2][3] < 48));
		place(0, 2, 3, 90);
		hold('2', 300);
		assertEquals("the 64 platform blocks from the low lift", 3, y() >> 6);
		assertTrue("the lift carries the player up", waitFor(5000, () -> e[8][0] == 64));
		assertEquals(2, x() >> 6);
		assertEquals(3, y() >> 6);
		assertTrue("steps off at the top", holdUntil('2', 1000, () -> y() >> 6 == 2));
		assertEquals(64, e[8][0]);
	}

	// ---------------------------------------------------------------------------------------
	// Job 4: walking over each item kind picks it up with its effect; the first pickup of a
	// kind shows its text once.

	static void item(int cx, int cy, int kind) {
		GameCanvas.floorItemMap[cx][cy] = (byte) (kind + 8);
	}

	@Test
	public void a04_pickups() throws Exception {
		begin(2, false);
		assertEquals("level 2 starts with bad air", 100, GameCanvas.hazardColor);
		int bright = GameCanvas.brightness;
		GameCanvas.brightness = 2;
		// Row 7 already holds the gas mask (54) at x 2 and the map (52) at x 4.
		item(3, 7, 53);
		item(5, 7, 55);
		item(6, 7, 66);
		item(7, 7, 76);
		item(8, 7, 79);
		GameCanvas.talkLineShown[22] = false;
		place(0, 1, 7, 0);
		e[12][0] = 40;
		holdUntil('2', 3000, () -> x() >> 6 >= 8 || game.messages != null);
		assertEquals("gas mask", 0, GameCanvas.hazardColor);
		assertEquals("lamp", bright, GameCanvas.brightness);
		assertNull("map: the whole level is known", GameCanvas.exploredMap);
		assertTrue("medkit: " + e[12][0], e[12][0] > 80 && e[12][0] <= 90);
		assertEquals("armour", 50, GameCanvas.armourPoints);
		assertEquals("machine gun", 1, GameCanvas.weaponTable[1][0]);
		assertEquals("machine gun, then bullets", 100, GameCanvas.weaponTable[1][1]);
		assertEquals("the new weapon is taken", 1, game.chosenSlot);
		assertEquals("picked up", 0, GameCanvas.floorItemMap[8][7]);
		assertNotNull("the first bullets show their text", game.messages);
		key('5');
		assertTrue(waitFor(2000, () -> game.messages == null));
		// The level's own bullets at (8, 8).
		GameCanvas.weaponTable[1][1] = 10;
		place(0, 7, 8, 0);
		holdUntil('2', 1000, () -> GameCanvas.floorItemMap[8][8] == 0);
		assertEquals("more bullets", 60, GameCanvas.weaponTable[1][1]);
		assertNull("the text shows once", game.messages);
	}

	/** A full player leaves a medkit where it lies; ammo and armour stop at 100. */
	@Test
	public void a04b_pickupLimits() throws Exception {
		begin(1, false);
		item(4, 1, 55);
		item(5, 1, 79);
		item(6, 1, 66);
		GameCanvas.weaponTable[1][1] = 90;
		GameCanvas.armourPoints = 80;
		place(0, 3, 1, 0);
		holdUntil('2', 2000, () -> GameCanvas.floorItemMap[6][1] == 0 || x() >> 6 >= 6);
		assertTrue(waitFor(300, () -> GameCanvas.floorItemMap[6][1] == 0));
		assertEquals("the medkit stays", 55 + 8, GameCanvas.floorItemMap[4][1]);
		assertEquals(100, e[12][0]);
		assertEquals("bullets stop at 100", 100, GameCanvas.weaponTable[1][1]);
		assertEquals("armour stops at 100", 100, GameCanvas.armourPoints);
	}

	// ---------------------------------------------------------------------------------------
	// Job 5: fire with cooldown and ammo; shots hit walls and enemies; 0 cycles the weapons
	// owned with ammo.

	/** The first slot holding entity type kind, or -1. */
	static int find(int kind) {
		for (int s = 1; s < 30; s++) {
			if (e[0][s] == kind) {
				return s;
			}
		}
		return -1;
	}

	@Test
	public void a05_fireAndSwitchWeapons() throws Exception {
		begin(1, false);
		place(0, 4, 3, 90);
		GameCanvas.weaponTable[1][0] = 1;
		GameCanvas.weaponTable[1][1] = 3;
		// Each change lowers the weapon and raises the next (currentSlot follows chosenSlot).
		key('0');
		assertEquals("0 takes the machine gun", 1, game.chosenSlot);
		assertTrue(waitFor(1500, () -> GameCanvas.currentSlot == 1));
		key('0');
		assertEquals("the launcher is not owned: back to slot 0", 0, game.chosenSlot);
		assertTrue(waitFor(1500, () -> GameCanvas.currentSlot == 0));
		key('0');
		assertEquals(1, game.chosenSlot);
		key('5');
		int shot = find(34);
		assertTrue("a machine gun shot flies", shot > 0);
		assertEquals("one bullet spent", 2, GameCanvas.weaponTable[1][1]);
		int nearest = e[2][shot];
		for (int t = 0; t < 150 && e[0][shot] == 34; t++) {
			nearest = Math.min(nearest, e[2][shot]);
			Thread.sleep(10);
		}
		assertNotEquals("the wall stops it", 34, e[0][shot]);
		assertTrue("short of the wall: " + nearest, nearest >= 64);
		// Held down: the last two bullets go, then slot 0 takes over, at most once per 300 ms.
		long last = game.lastFireTime;
		int shots = 0;
		long gap = Long.MAX_VALUE;
		game.keyPressed('5');
		for (long end = System.currentTimeMillis() + 5000; shots < 5 && System.currentTimeMillis() < end;) {
			if (game.lastFireTime != last) {
				if (shots > 2) {
					gap = Math.min(gap, game.lastFireTime - last);
				}
				shots++;
				last = game.lastFireTime;
			}
			Thread.sleep(10);
		}
		game.keyReleased('5');
		assertEquals("out of bullets", 0, GameCanvas.weaponTable[1][1]);
		assertEquals("falls back to slot 0", 0, GameCanvas.currentSlot);
		assertEquals("slot 0 fires while the key is held", 5, shots);
		assertTrue("slot 0 waits 300 ms: " + gap, gap >= 300 && gap < 1000);
		// An enemy in the line of fire takes the hit.
		GameCanvas.frozen = true;
		try {
			assertTrue("the held shots are gone", waitFor(2000, () -> find(33) < 0));
			e[0][1] = 2;
			e[12][1] = 20;
			place(1, 4, 1, 0);
			Thread.sleep(300);
			key('5');
			assertTrue("the shot hurts the enemy", waitFor(1500, () -> e[12][1] < 20));
			assertEquals("6 damage, half as much again for enemies", 11, e[12][1]);
		} finally {
			GameCanvas.frozen = false;
		}
	}

	// ---------------------------------------------------------------------------------------
	// Job 6: enemies notice, chase, attack, flinch, die through frames, leave a corpse and an
	// item.

	/** Number of dropped items (medkit 55, ammo 78 and 79) on the floor. */
	static int drops() {
		int n = 0;
		for (int x = 0; x <= GameCanvas.maxX; x++) {
			for (int y = 0; y <= GameCanvas.maxY; y++) {
				int c = GameCanvas.floorItemMap[x][y];
				if (c == 55 + 8 || c == 78 + 8 || c == 79 + 8) {
					n++;
				}
			}
		}
		return n;
	}

	@Test
	public void a06_enemyFightsAndDies() throws Exception {
		begin(1, true);
		// Only the first enemy (type 3, a striker at (5, 2)) takes part.
		e[0][2] = 0;
		clearMarks(3, 3);
		assertEquals(3, e[0][1]);
		int startY = e[2][1];
		int dropsBefore = drops();
		place(0, 5, 6, 90);
		assertTrue("notices and comes closer", waitFor(3000, () -> e[2][1] > startY + 32));
		assertTrue("strikes", waitFor(4000, () -> e[12][0] < 100));
		short[] def = GameCanvas.entityDefs[2];
		boolean flinched = false;
		java.util.Set<Integer> frames = new java.util.TreeSet<Integer>();
		for (int i = 0; i < 40 && e[0][1] > 0; i++) {
			key('5');
			for (int t = 0; t < 30; t++) {
				if (e[12][1] > 0 && e[5][1] == def[21]) {
					flinched = true;
				}
				if (e[12][1] <= 0 && e[0][1] > 0) {
					frames.add(e[5][1]);
				}
				Thread.sleep(10);
			}
		}
		assertTrue("flinches when hit", flinched);
		assertTrue("dies through its closing frames: " + frames, frames.size() >= 2 && frames.contains(def[21] + def[22] - 1));
		assertEquals("leaves a corpse", -3, e[0][1]);
		assertEquals("and an item beside it", 1, drops() - dropsBefore);
	}

	@Test
	public void a06b_stuckWandererWaitsBetweenTurns() throws Exception {
		begin(1, true);
		e[0][1] = 0;
		clearMarks(2, 2);
		assertEquals("a wanderer", 4, e[26][2] & 4);
		// Boxed into the north-east corner by barrels, far from the player, who faces a wall.
		place(0, 1, 5, 180);
		place(2, 14, 1, 0);
		GameCanvas.objectMap[13][1] = GameCanvas.objectMap[13][2] = GameCanvas.objectMap[14][2] = 56;
		int[] turns = new int[2];
		int n = 0, heading = e[9][2];
		for (long end = System.currentTimeMillis() + 15000; n < 2 && System.currentTimeMillis() < end;) {
			if (e[9][2] != heading) {
				heading = e[9][2];
				turns[n++] = GameCanvas.unitTick;
			}
			Thread.sleep(1);
		}
		assertEquals("it turns while stuck", 2, n);
		assertTrue("and waits 30 ticks before it turns again: " + java.util.Arrays.toString(turns), turns[1] - turns[0] >= 30);
	}

	// ---------------------------------------------------------------------------------------
	// Job 7: a barrel explodes with area damage and sets off the next; a container breaks and
	// drops what it holds.

	@Test
	public void a07_barrelsChainAndContainersBreak() throws Exception {
		begin(1, false);
		// Two barrels, one below the other, and an enemy beside both.
		GameCanvas.objectMap[4][5] = 48 + 8;
		GameCanvas.objectMap[4][6] = 48 + 8;
		GameCanvas.frozen = true;
		java.lang.reflect.Field rnd = GameCanvas.class.getDeclaredField("random");
		rnd.setAccessible(true);
		Object random = rnd.get(game);
		try {
			e[0][1] = 3;
			e[12][1] = 30;
			place(1, 3, 6, 0);
			place(0, 4, 3, 270);
			key('5');
			assertTrue("the barrel goes off", waitFor(1500, () -> GameCanvas.objectMap[4][5] == 0));
			assertEquals("leaving debris on the floor", 45 + 8, GameCanvas.floorItemMap[4][5]);
			assertTrue("and sets off the next one", waitFor(1500, () -> GameCanvas.objectMap[4][6] == 0));
			assertTrue("the blasts hurt the enemy: " + e[12][1], waitFor(1500, () -> e[12][1] <= 0));
			assertEquals("the player was out of reach", 100, e[12][0]);
			// A container: the drop roll always succeeds here (random returns 0: item 78).
			rnd.set(game, new java.util.Random() {
				public int nextInt() {
					return 0;
				}
			});
			GameCanvas.objectMap[12][4] = 104;
			place(0, 12, 6, 90);
			key('5');
			assertTrue("the container breaks", waitFor(1500, () -> GameCanvas.objectMap[12][4] != 104));
			int drop = Math.max(GameCanvas.objectMap[12][4], GameCanvas.floorItemMap[12][4]);
			assertEquals("and drops its item", 78 + 8, drop);
		} finally {
			rnd.set(game, random);
			GameCanvas.frozen = false;
		}
	}

	// ---------------------------------------------------------------------------------------
	// Job 8: damage flashes red, heavy hits shake the view, a hazard floor hurts.

	/** Shoots the barrel at (4, 5) from (4, 4) and returns the player's health lost. */
	static int blastNextToPlayer() throws Exception {
		GameCanvas.objectMap[4][5] = 48 + 8;
		GameCanvas.floorItemMap[4][5] = 0;
		place(0, 4, 4, 270);
		e[12][0] = 100;
		Thread.sleep(100);
		key('5');
		assertTrue("the blast reaches the player", waitFor(1500, () -> e[12][0] < 100));
		return 100 - e[12][0];
	}

	@Test
	public void a08_damageFlashesAndShakes() throws Exception {
		begin(1, false);
		item(5, 5, 26);
		place(0, 5, 5, 0);
		assertTrue("the hazard floor hurts", waitFor(1000, () -> e[12][0] < 100));
		assertTrue("a red flash", waitFor(300, () -> GameCanvas.flashStrength > 0 && GameCanvas.flashColor == 0xEF5050));
		assertEquals("12 from the blast", 12, blastNextToPlayer());
		assertTrue("a heavy hit shakes the view", GameCanvas.shakeTimer > 0 || waitFor(100, () -> GameCanvas.shakeTimer > 0));
		assertTrue("the shake ends", waitFor(1500, () -> GameCanvas.shakeTimer == 0));
		assertTrue("near where it started: " + x() + "," + y(), Math.abs(x() - 288) <= 8 && Math.abs(y() - 288) <= 8);
	}

	/** Difficulty and armour scale the damage the player takes. */
	@Test
	public void a08b_difficultyAndArmourScaleDamage() throws Exception {
		begin(1, false);
		try {
			GameCanvas.difficulty = 2;
			assertEquals("hard: a quarter more", 15, blastNextToPlayer());
			GameCanvas.difficulty = 0;
			GameCanvas.armourPoints = 100;
			// Easy halves 12 to 6; armour takes 5 of it and spares 3 health.
			assertEquals("easy with armour", 3, blastNextToPlayer());
			assertEquals(95, GameCanvas.armourPoints);
		} finally {
			GameCanvas.difficulty = 1;
		}
	}

	// ---------------------------------------------------------------------------------------
	// Job 9: dying sinks the view, shows the "failed" panel, and 5 plays the level again.

	@Test
	public void a09_dieAndRetry() throws Exception {
		begin(1, false);
		item(5, 5, 26);
		place(0, 5, 5, 0);
		e[12][0] = 3;
		GameCanvas.effectActive[2] = true;
		assertTrue("the view sinks", waitFor(2000, () -> GameCanvas.eyeHeightOffset == 16));
		assertTrue("the failed panel", waitFor(3000, () -> game.levelEndShown));
		assertFalse(game.levelWon);
		assertTrue(waitFor(3000, () -> game.levelEndKeysReady));
		GameCanvas.levelExits = null;
		key('5');
		GameTest.waitForPlay();
		e = GameCanvas.entities;
		assertEquals(100, e[12][0]);
		assertEquals(1, ResourceLoader.currentLevelNumber);
		assertEquals("the view is up again", 96, GameCanvas.eyeHeightOffset);
		assertFalse("no effect icon is left from the last try", GameCanvas.effectActive[2]);
	}

	// ---------------------------------------------------------------------------------------
	// Job 10: the exit completes the level, 5 goes on; after the last level the ending and the
	// main menu.

	@Test
	public void a10_exitsLeadOnToTheEnding() throws Exception {
		begin(1, false);
		place(0, GameCanvas.levelExits[0][0], GameCanvas.levelExits[0][1], 0);
		assertTrue("complete", waitFor(2000, () -> game.levelEndShown));
		assertTrue(game.levelWon);
		assertFalse(game.gameCompleted);
		assertEquals("progress: level 2 next", 2, ResourceLoader.currentLevelNumber);
		javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore(GameCanvas.settingsStoreName, false);
		assertEquals("and stored", 2, rs.getRecord(1)[4]);
		rs.closeRecordStore();
		assertTrue(waitFor(3000, () -> game.levelEndKeysReady));
		GameCanvas.levelExits = null;
		key('5');
		GameTest.waitForPlay();
		e = GameCanvas.entities;
		assertEquals(2, ResourceLoader.currentLevelNumber);
		place(0, GameCanvas.levelExits[0][0], GameCanvas.levelExits[0][1], 0);
		assertTrue("complete", waitFor(2000, () -> game.levelEndShown));
		assertTrue("the game-complete text", game.levelWon && game.gameCompleted);
		assertTrue(waitFor(3000, () -> game.levelEndKeysReady));
		key('5');
		assertTrue(waitFor(2000, () -> GameCanvas.inMainMenu));
		assertTrue("the ending page of the menu", waitFor(1000, () -> game.mainMenu.page == MenuScreen.ENDING));
		key('5');
		assertTrue(waitFor(1000, () -> game.mainMenu.page == MenuScreen.MAIN));
	}

	// ---------------------------------------------------------------------------------------
	// Job 11: * shows the explored cells of the map; 5 or # closes it.

	@Test
	public void a11_mapShowsExploredCells() throws Exception {
		begin(1, false);
		place(0, 4, 4, 90);
		Thread.sleep(200);
		key('*');
		assertTrue(GameCanvas.mapShown);
		// Every explored wall cell is a 3 x 3 square around the player in the middle (red). A
		// running flash tints the map too: the check waits for a frame drawn after it.
		int w = GameCanvas.lineStride;
		int centre = (GameCanvas.viewHeight >> 1) * w + (w >> 1);
		assertTrue(waitFor(2000, () -> GameCanvas.flashStrength == 0));
		GameCanvas.pixels[centre] = 0;
		assertTrue("the player", waitFor(2000, () -> GameCanvas.pixels[centre] == 0xFF0000));
		int walls = 0;
		for (int cx = 0; cx <= GameCanvas.maxX; cx++) {
			for (int cy = 0; cy <= GameCanvas.maxY; cy++) {
				if (GameCanvas.exploredMap[cx][cy] != 0 && (GameCanvas.wallsX[cx][cy] != 0 || GameCanvas.wallsY[cx][cy] != 0)) {
					walls++;
				}
			}
		}
		int[] px = GameCanvas.pixels;
		int drawn = 0;
		for (int i = 0; i < w * GameCanvas.viewHeight; i++) {
			if (px[i] == 0xA0A0A0 || px[i] == 0xD08030) {
				drawn++;
			}
		}
		assertTrue("some of the level was seen: " + walls, walls > 3 && walls < 16 * 12);
		assertEquals("the explored walls are drawn", 9 * walls, drawn);
		long fired = game.lastFireTime;
		key('5');
		assertFalse("5 closes it", GameCanvas.mapShown);
		assertEquals("without a shot", fired, game.lastFireTime);
		key('*');
		key('#');
		assertFalse("# closes it", GameCanvas.mapShown);
		assertFalse("without the pause popup", game.pausePopupOpen);
	}

	// ---------------------------------------------------------------------------------------
	// Job 12: a tlk line shows when the player reaches its tlkm cell; 5 pages on; the box
	// closes after the last page, and the line does not show again.

	@Test
	public void a12_messagesPageAndClose() throws Exception {
		begin(1, false);
		int[][] talk = game.talkTriggers;
		int n = 0;
		while (talk[0][n] != 1) {
			n++;
		}
		int cx = talk[1][n], cy = talk[2][n];
		// A line long enough for two pages.
		String saved = game.talkLines[n];
		StringBuilder text = new StringBuilder("radio:");
		for (int i = 0; i < 600; i++) {
			text.append(" over");
		}
		game.talkLines[n] = text.toString();
		GameCanvas.talkLineShown[n] = false;
		try {
			place(0, cx - 1, cy, 0);
			assertNull(game.messages);
			assertTrue("the line shows on its cell", holdUntil('2', 1500, () -> game.messages != null));
			assertEquals(cx, x() >> 6);
			assertTrue("play waits", waitFor(300, () -> !game.playRunning));
			int pages = (game.messages.length - 1) / (game.messagePageHeight / game.bitmapFont.getLineHeight()) + 1;
			assertTrue("more than one page: " + pages, pages > 1);
			for (int p = 1; p < pages; p++) {
				key('5');
				assertNotNull("page " + (p + 1), game.messages);
				assertTrue(game.firstLine > 0);
			}
			key('5');
			assertTrue("the box closes after the last page", waitFor(2000, () -> game.messages == null));
			place(0, cx - 1, cy, 0);
			holdUntil('2', 600, () -> x() >> 6 == cx);
			Thread.sleep(200);
			assertNull("once only", game.messages);
		} finally {
			game.talkLines[n] = saved;
		}
	}

	// ---------------------------------------------------------------------------------------
	// Job 13: sound cues play through MMAPI while sound is on, and none while it is off.

	/**
	 * A silent sound device, for machines without one (Java Sound finds no Clip line there, and
	 * MMAPI then creates no player). It is offered to the game thread through its context class
	 * loader, where Java Sound looks for mixer providers.
	 */
	public static class SilentMixers extends javax.sound.sampled.spi.MixerProvider {
		static final javax.sound.sampled.Mixer.Info INFO = new javax.sound.sampled.Mixer.Info("silent", "test", "no sound", "1") {
		};

		public javax.sound.sampled.Mixer.Info[] getMixerInfo() {
			return new javax.sound.sampled.Mixer.Info[] { INFO };
		}

		public javax.sound.sampled.Mixer getMixer(javax.sound.sampled.Mixer.Info info) {
			return (javax.sound.sampled.Mixer) silent(javax.sound.sampled.Mixer.class);
		}

		/** A mixer or clip that supports every line and does nothing. */
		static Object silent(final Class<?> type) {
			return java.lang.reflect.Proxy.newProxyInstance(PlayTest.class.getClassLoader(), new Class<?>[] { type }, (proxy, m, a) -> {
				String n = m.getName();
				Class<?> r = m.getReturnType();
				if (n.equals("getLine")) {
					return silent(javax.sound.sampled.Clip.class);
				} else if (n.equals("getMixerInfo")) {
					return INFO;
				} else if (n.equals("equals")) {
					return proxy == a[0];
				} else if (n.equals("hashCode")) {
					return System.identityHashCode(proxy);
				} else if (n.equals("toString")) {
					return "silent " + type.getSimpleName();
				} else if (r == boolean.class) {
					return n.equals("isLineSupported");
				} else if (r == int.class) {
					return 0;
				} else if (r == long.class) {
					return 0L;
				} else if (r == float.class) {
					return 0f;
				} else if (r.isArray()) {
					return java.lang.reflect.Array.newInstance(r.getComponentType(), 0);
				}
				return null;
			});
		}
	}

	@Test
	public void a13_soundCues() throws Exception {
		begin(1, false);
		java.nio.file.Path dir = java.nio.file.Files.createTempDirectory("sound");
		java.nio.file.Path services = dir.resolve("META-INF/services");
		java.nio.file.Files.createDirectories(services);
		java.nio.file.Files.write(services.resolve(javax.sound.sampled.spi.MixerProvider.class.getName()),
				SilentMixers.class.getName().getBytes("UTF-8"));
		ClassLoader loader = game.gameThread.getContextClassLoader();
		game.gameThread.setContextClassLoader(new java.net.URLClassLoader(new java.net.URL[] { dir.toUri().toURL() },
				PlayTest.class.getClassLoader()));
		try {
			ResourceLoader.soundEnabled = true;
			GameCanvas.releaseAudio();
			item(4, 4, 55);
			e[12][0] = 50;
			place(0, 4, 4, 0);
			assertTrue("a pickup cue", waitFor(1000, () -> GameCanvas.cuePlayer != null));
			ResourceLoader.soundEnabled = false;
			GameCanvas.releaseAudio();
			item(5, 4, 55);
			e[12][0] = 50;
			holdUntil('2', 1000, () -> GameCanvas.floorItemMap[5][4] == 0);
			assertEquals("picked up", 0, GameCanvas.floorItemMap[5][4]);
			assertNull("no cue while sound is off", GameCanvas.cuePlayer);
		} finally {
			ResourceLoader.soundEnabled = false;
			game.gameThread.setContextClassLoader(loader);
		}
	}
}
