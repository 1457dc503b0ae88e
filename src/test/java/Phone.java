import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs GameLauncher in MicroEmulator without a window and presses its keys as a user would. The
 * record store is kept in files under a home folder of the test's own, so that an earlier run of
 * the game (another JVM, as on a phone) can leave save data behind.
 */
public final class Phone {
	// device key codes of the key map in src/main/res/resources.txt
	public static final int SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7, CLEAR = -8;

	/**
	 * Made once per JVM; an earlier session is handed the same folder as args[0].
	 */
	private static File home;

	private Phone() { }

	public static GameCanvas2 game() {
		return (GameCanvas2) GameMidlet.canvas;
	}

	/** Starts the MIDlet once per test JVM, with the game's classes on the system class path. */
	public static void start() {
		// Later calls reuse the running MIDlet, so tests in one JVM share its state and its record
		// store.
		if (GameMidlet.canvas != null)
			return;
		try {
			if (home == null)
				home = Files.createTempDirectory("phone").toFile();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		// Set before Headless.main, so the file record store is written under the test's own
		// folder.
		System.setProperty("user.home", home.getPath());
		// The manifest serves as the JAD, the source of properties such as MIDlet-Version.
		Headless.main(new String[] {"--usesystemclassloader", "--quiet", "--rms", "file", "--propertiesjad",
			"target/classes/META-INF/MANIFEST.MF", "GameLauncher"});
	}

	/** Start, splash screens, sound question (on), title: the three player slots. */
	public static void startToPlayerSlots() {
		startToPlayerSlots(false);
	}

	/** With unlockAll, the secret key sequence 4 6 8 2 is pressed on the first splash screen. */
	public static void startToPlayerSlots(boolean unlockAll) {
		start();
		if (unlockAll) {
			// The keys must reach the first splash screen (state 1); 52, 54, 56 and 50 are the
			// codes of '4', '6', '8' and '2'.
			waitForState(1, 15000);
			run("52", "54", "56", "50");
		}
		// State 4 is the sound question (select answers "On"), 8 the title, 19 the player slots.
		waitForState(4, 15000);
		press(SELECT);
		waitForState(8, 5000);
		press(SELECT);
		waitForState(19, 5000);
	}

	/**
	 * Runs the game in another JVM on the same record store first, pressing the keys of the script
	 * (see run); returns what it printed, ending with its "choices" line.
	 */
	public static String earlierSession(String... script) {
		try {
			if (home == null)
				home = Files.createTempDirectory("phone").toFile();
			List<String> cmd = new ArrayList<>();
			// The same Java runtime and class path as this JVM, with Phone as the main class.
			cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
			cmd.add("-Djava.awt.headless=true");
			cmd.add("-cp");
			cmd.add(System.getProperty("java.class.path"));
			cmd.add("Phone");
			cmd.add(home.getPath());
			for (String s : script)
				cmd.add(s);
			// All output goes to earlier.log in the home folder, read back once the process has
			// ended.
			Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File(home, "earlier.log")).start();
			int exit = p.waitFor();
			String log = new String(Files.readAllBytes(new File(home, "earlier.log").toPath()));
			// A non-zero exit fails the test, with the log as the message.
			if (exit != 0)
				throw new AssertionError("earlier session failed: " + log);
			return log;
		} catch (IOException | InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** The earlier session: args[0] is the home folder, the rest the script. */
	public static void main(String[] args) {
		home = new File(args[0]);
		startToPlayerSlots();
		// The script is every argument after the home folder; with one argument it is empty.
		String[] script = new String[args.length - 1];
		System.arraycopy(args, 1, script, 0, script.length);
		run(script);
		// After a "quit" the canvas is null and no choices line is printed.
		if (GameMidlet.canvas != null)
			System.out.println("choices " + java.util.Arrays.toString(game().dailyChoices) + " test " + game().dailyTestId);
		// the record store is written as it goes; a quit through the menu ends the MIDlet first
		sleep(300);
		System.exit(0);
	}

	/**
	 * Script words: a device key code presses that key, "=N" waits for state N, "t:NAME" types a
	 * name, "sN" waits N ms (a menu box opening), "quit" waits for the MIDlet to end.
	 */
	public static void run(String... script) {
		for (String s : script) {
			// "s" is tested first; key codes are signed numbers like "-5" or "52", so they never
			// match one of the prefixes.
			if (s.startsWith("s"))
				sleep(Long.parseLong(s.substring(1)));
			else if (s.startsWith("t:"))
				type(s.substring(2));
			else if (s.startsWith("="))
				waitForState(Integer.parseInt(s.substring(1)), 5000);
			else if (s.equals("quit"))
				waitFor(() -> GameMidlet.canvas == null, 5000, "the MIDlet to end");
			else
				press(Integer.parseInt(s));
		}
	}

	/** From the player slots, with the cursor on an empty slot: a new player with icon 1 or 2, then the main menu. */
	public static String[] newPlayer(String name, int icon) {
		// 22 is the welcome, 23 the name entry, 24 the accepted name, 46 the icon choice, 9 the
		// menu; any icon but 2 presses UP, taken as icon 1.
		return new String[] {"" + SELECT, "=22", "" + SELECT, "=23", "t:" + name, "" + SELECT, "=24", "" + SELECT, "=46",
			"" + (icon == 2 ? RIGHT : UP), "" + SELECT, "=9"};
	}

	/**
	 * From the main menu's tab strip: Training, Practice, the activity's grid cell, normal or
	 * advanced: the activity's intro (state 11).
	 */
	public static void openPractice(int id, boolean advanced) {
		run("" + SELECT, "s700", "" + DOWN, "" + DOWN, "" + SELECT, "s700");
		// The grid has four columns: 405 is cell 5, one DOWN and one RIGHT.
		int cell = id - 400;
		for (int i = 0; i < cell / 4; i++)
			press(DOWN);
		for (int i = 0; i < cell % 4; i++)
			press(RIGHT);
		run("" + SELECT, "s700");
		// In the Mode box, DOWN moves to "Advanced".
		if (advanced)
			press(DOWN);
		run("" + SELECT, "=11");
		waitFor(() -> game().activeScreen.state == 1, 3000, "the intro");
	}

	/** A new player with every activity unlocked opens the activity in practice (normal): its intro, drawn. */
	public static ScreenController practice(int id) {
		startToPlayerSlots(true);
		run(newPlayer("BO", 1));
		openPractice(id, false);
		draw();
		return game().activeScreen;
	}

	/** Intro, help pages, count-in: the activity's first round (screen state 4). */
	public static void toPlay() {
		toPlay(false);
	}

	/** With solutionPage, the help page over the demo and page 1, its solution, are drawn on the way. */
	public static void toPlay(boolean solutionPage) {
		run("" + SELECT, "s300");
		waitFor(() -> game().activeScreen.state == 3, 3000, "the help pages");
		if (solutionPage) {
			draw();
			press(RIGHT);
			assertEquals(1, game().pageIndex);
			draw();
		}
		run("" + SELECT);
		// At least 4 rather than exactly 4, so the wait still ends if the first round has already
		// moved on.
		waitFor(() -> game().activeScreen.state >= 4, 6000, "play");
	}

	/** A field of the game's, private or not, read as the test needs it. */
	public static Object field(Object o, Class<?> c, String name) {
		try {
			java.lang.reflect.Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			// Primitive fields come back boxed, so callers cast to Integer or Boolean; for a
			// static field o is ignored.
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/** A method of the game's without arguments, private or not, called as the test needs it. */
	public static Object call(Object o, Class<?> c, String name) {
		try {
			java.lang.reflect.Method m = c.getDeclaredMethod(name);
			m.setAccessible(true);
			// An exception thrown inside the method arrives as InvocationTargetException and so
			// becomes a RuntimeException.
			return m.invoke(o);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The score that ScreenController computes from the round results (correctAnswers, maxCorrect, timeLimit,
	 * penalty) and the activity's bonus, 20 in table 73.
	 */
	public static int expectedScore(ScreenController sc) {
		// Time left never goes below 0, even when the penalty exceeds the limit.
		int timeLeft = Math.max(0, sc.timeLimit - sc.penalty);
		// Each term rounds its tenths up, capped at 167: 9 of 10 right, limit 100000, penalty
		// 20000 gives 90 + 48 + 18 = 156.
		return Math.min(167, (100 * sc.correctAnswers * 10 / sc.maxCorrect + 9) / 10
			+ (66 * (timeLeft / 100) * sc.correctAnswers * 10 / (sc.timeLimit / 100) / sc.maxCorrect + 9) / 10
			+ (20 * sc.correctAnswers * 10 / sc.maxCorrect + 9) / 10);
	}

	/** The rating 1..12 of that score. */
	public static int expectedRating(ScreenController sc) {
		int score = expectedScore(sc);
		// A score above bands[r - 1] reaches rating r + 1: 49 or less is 1, 50 is 2, above 154 is
		// 12.
		int[] bands = {49, 64, 79, 89, 104, 119, 129, 139, 144, 149, 154};
		int rating = 1;
		while (rating <= bands.length && score > bands[rating - 1])
			rating++;
		return rating;
	}

	/** The score of a practice game (SHOW_SCORE), with the activity's round count and time limit. */
	public static void waitForScore(ScreenController sc, int maxCorrect, int timeLimit) {
		waitFor(() -> sc.state == 11, 4000, "the score");
		draw();
		assertEquals(maxCorrect, sc.maxCorrect);
		assertEquals(timeLimit, sc.timeLimit);
	}

	/**
	 * Practice: the rating the game saved is the one of the score; waits for the rating gauge of
	 * SHOW_SCORE to stop rolling, then leaves it for the menu.
	 */
	public static void leaveRating(ScreenController sc) {
		// The activity's index is its screen id less 400, e.g. 405 gives 5.
		assertEquals(expectedRating(sc), game().getLevel(GameCanvas2.screenId - 400));
		waitFor(() -> sc.state == 11 && (Boolean) field(sc, ScreenController.class, "ratingRevealed"), 8000, "the rating");
		draw();
		press(SELECT);
		// a new record or unlock is shown first
		waitFor(() -> sc.state == 19 || ResourceCanvas.runFlags == 9, 5000, "the new-record page or the menu");
		if (sc.state == 19) {
			draw();
			press(SELECT);
		}
		waitForState(9, 5000);
		draw();
	}

	/** The key that answers the current round right, in the four activities unlocked at first. */
	public static int answer(ScreenController sc) {
		if (sc instanceof EquationPuzzleScreen)
			return '0' + ((int[]) Phone.field(sc, EquationPuzzleScreen.class, "results"))[2];
		if (sc instanceof DigitRollScreen)
			return '0' + (Integer) Phone.field(sc, DigitRollScreen.class, "targetDigit");
		if (sc instanceof TileGridScreen) {
			int[][] data = (int[][]) Phone.field(sc, TileGridScreen.class, "tileData");
			// A tileData value of 0 presses key 8, 1 key 2, 2 key 4, 3 key 6.
			return "8246".charAt(data[(Integer) Phone.field(sc, TileGridScreen.class, "targetIndex")][0]);
		}
		// Any other screen is taken as CalendarScreen: the right slot is the one whose order value
		// is 0, slot 0 being key 1.
		int[] order = ((int[][]) Phone.field(sc, CalendarScreen.class, "choiceOrder"))[(Integer) Phone.field(sc, CalendarScreen.class, "selectedRow")];
		int slot = 0;
		while (order[slot] != 0)
			slot++;
		return '1' + slot;
	}

	/** From the intro: plays every round right, up to the score (SHOW_SCORE). */
	public static void playRight(ScreenController sc) {
		Phone.toPlay();
		while (sc.state != 11) {
			Phone.waitFor(() -> sc.state == 8 || sc.state == 11, 40000, "a round");
			// DigitRoll takes keys only once its answer box shows: the key is pressed until the round ends
			if (sc.state == 8)
				Phone.press(answer(sc));
		}
		assertEquals(sc.maxCorrect, sc.correctAnswers);
		Phone.draw();
	}

	/** Multi-tap: each letter is typed on its key, waiting out the repeat time before the next letter. */
	public static void type(String text) {
		// keys[k] holds the letters of key k; letter n on a key takes n + 1 presses, e.g. 'C'
		// presses 2 three times.
		String[] keys = {" 0", ".-'", "ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ"};
		for (char c : text.toCharArray()) {
			for (int k = 0; k < 10; k++) {
				int n = keys[k].indexOf(c);
				// Characters on no key, lowercase ones among them, press nothing but still take
				// the 750 ms wait.
				if (n < 0)
					continue;
				for (int i = 0; i <= n; i++)
					press('0' + k);
				break;
			}
			// Waiting out the repeat time makes the next letter on the same key, as the O after N,
			// start a new letter.
			sleep(750);
		}
	}

	/** Draws the current screen off-screen, as the display would, and fails where drawing throws. */
	public static javax.microedition.lcdui.Image draw() {
		// The game's screen is 128 by 160 pixels.
		javax.microedition.lcdui.Image screen = javax.microedition.lcdui.Image.createImage(128, 160);
		synchronized (game()) {
			game().render(screen.getGraphics());
		}
		return screen;
	}

	/** The runs of pixels of the colour (RRGGBB) along the line from (x, y), step (dx, dy), to the screen's edge. */
	public static int runs(javax.microedition.lcdui.Image screen, int rgb, int x, int y, int dx, int dy) {
		int runs = 0;
		boolean in = false;
		int[] pixel = new int[1];
		// The walk stops only at the right or bottom edge, so the start must lie inside the
		// screen.
		for (; x < 128 && y < 160; x += dx, y += dy) {
			screen.getRGB(pixel, 0, 1, x, y, 1, 1);
			// Alpha is masked off before the RRGGBB compare.
			boolean match = (pixel[0] & 0xffffff) == rgb;
			// Only a run's first pixel counts: matching, other, matching along the line is 2 runs.
			if (match && !in)
				runs++;
			in = match;
		}
		return runs;
	}

	public static void press(int keyCode) {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(keyCode);
		// The key is held 60 ms and the next press comes 240 ms after release, about 300 ms a
		// press.
		sleep(60);
		display.keyReleased(keyCode);
		sleep(240);
	}

	/** Waits until the game reaches the state, or fails after the timeout. */
	public static void waitForState(int state, long timeoutMs) {
		waitFor(() -> ResourceCanvas.runFlags == state, timeoutMs, "state " + state);
	}

	public static void waitFor(BooleanSupplier condition, long timeoutMs, String what) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean()) {
			// The deadline is checked only while the condition is still false.
			if (System.currentTimeMillis() > end) {
				// after a pause of the whole machine the deadline can pass before the game's thread
				// has run again: it gets a moment more before the wait fails
				sleep(500);
				if (condition.getAsBoolean())
					return;
				throw new AssertionError("timed out waiting for " + what + " (state " + ResourceCanvas.runFlags + ")");
			}
			// The condition is polled every 20 ms.
			sleep(20);
		}
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
