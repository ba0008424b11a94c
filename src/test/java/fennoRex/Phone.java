package fennoRex;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** Starts PMIDlet in MicroEmulator, headless in the test JVM, and presses its keys. */
class Phone {
	// The large device's key codes: soft keys, d-pad left and centre.
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, LEFT = -3, FIRE = -5;

	// A new phone: each Headless start has a new record store in memory.
	static PMIDlet start() {
		Object before = MIDletBridge.getCurrentMIDlet();
		Headless.main(new String[] {"--device", "org/microemu/device/large/device.xml", "--appclassloader", "system", "fennoRex.PMIDlet"});
		return started(before);
	}

	// Ends the MIDlet and starts it again on the same store; a new start loads PMIDlet afresh,
	// so its flags start from their first values.
	static PMIDlet restart(PMIDlet old) {
		old.exitApp();
		PMIDlet.flags = new boolean[3];
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		return started(old);
	}

	private static PMIDlet started(Object before) {
		if (before instanceof PMIDlet) ((PMIDlet) before).gameCanvas.timer.running = false;
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != before && MIDletBridge.getCurrentMIDlet() instanceof PMIDlet
				&& ((PMIDlet) MIDletBridge.getCurrentMIDlet()).step > 5);
		PMIDlet midlet = (PMIDlet) MIDletBridge.getCurrentMIDlet();
		waitFor(() -> Display.getDisplay(midlet).getCurrent() == midlet.gameCanvas);
		return midlet;
	}

	// From the title or the menu: NEW GAME, then play starts after the level intro.
	static GameBoard play(PMIDlet midlet) {
		if (midlet.menu.state == 0) press(midlet, 53);
		press(midlet, 53);
		waitFor(() -> GameScreen.state == 10);
		press(midlet, 53);
		waitFor(() -> GameScreen.state == 5);
		return world(midlet);
	}

	// Plays on with this score until no piece can enter: in the pause, the column the pieces
	// enter is filled, then CONTINUE.
	static void endGame(PMIDlet midlet, GameBoard world, int score) {
		press(midlet, RIGHT_SOFT);
		world.stats[1] = score;
		for (int row = 0; row < 12; row++) {
			world.cellColors[world.headColumn][row] = row % 2;
			world.cellStates[world.headColumn][row] = 5;
		}
		world.headRow = 0;
		press(midlet, 53);
		waitFor(() -> GameScreen.state == 1);
	}

	static GameBoard world(PMIDlet midlet) {
		try {
			Field field = GameScreen.class.getDeclaredField("world");
			field.setAccessible(true);
			return (GameBoard) field.get(midlet.gameScreen);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			pause(20);
		}
	}

	// Keys go through the emulator's event queue, as pressed phone keys do.
	static void press(PMIDlet midlet, int... keys) {
		for (int key : keys) {
			hold(midlet, key, true);
			pause(150);
			hold(midlet, key, false);
			pause(100);
		}
	}

	static void hold(PMIDlet midlet, int key, boolean down) {
		if (MIDletBridge.getMIDletContext(midlet) == null) return; // the MIDlet has ended
		if (down) MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
		else MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(key);
	}

	static void pause(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
