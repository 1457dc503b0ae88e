import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs GameLauncher in MicroEmulator without a window and presses its keys as a user would. */
public final class Phone {
	// device key codes of the key map in src/main/res/resources.txt
	public static final int SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	private Phone() { }

	/** Starts the MIDlet once per test JVM, with the game's classes on the system class path. */
	public static void start() {
		if (GameMidlet.canvas == null)
			Headless.main(new String[] {"--usesystemclassloader", "--quiet", "--propertiesjad", "target/classes/META-INF/MANIFEST.MF", "GameLauncher"});
	}

	public static void press(int keyCode) {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(keyCode);
		sleep(80);
		display.keyReleased(keyCode);
		sleep(120);
	}

	/** Waits until the game reaches the state, or fails after the timeout. */
	public static void waitForState(int state, long timeoutMs) {
		waitFor(() -> ResourceCanvas.runFlags == state, timeoutMs, "state " + state);
	}

	public static void waitFor(BooleanSupplier condition, long timeoutMs, String what) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what + " (state " + ResourceCanvas.runFlags + ")");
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
