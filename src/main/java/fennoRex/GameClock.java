package fennoRex;

/**
 * The game loop: repaints the canvas about 20 times a second and, while running, counts frames
 * and seconds and hands a held key to the game.
 */
public class GameClock implements Runnable {
	public static long ticks = 0;
	public static int timeLeft = 0, fps = 0, pressedKey = 0, keyHoldTicks = 0;
	public boolean running = false, repaintLoop = false;
	private final GameCanvas canvas;
	private int runMillis = 0;

	public GameClock(GameCanvas canvas) {
		this.canvas = canvas;
	}

	public void reset(int ticks, int timeLeft) {
		GameClock.ticks = ticks;
		GameClock.timeLeft = timeLeft;
		runMillis = 0;
	}

	public void run() {
		long last = System.currentTimeMillis(), second = last;
		int frames = 0;
		while (true) {
			long now = System.currentTimeMillis();
			if (now - second >= 1000) {
				fps = frames;
				frames = 0;
				second = now;
			}
			if (running) {
				ticks++;
				// Seconds count only while running, so a pause stops the time.
				runMillis += (int) (now - last);
				if (runMillis >= 1000) {
					runMillis -= 1000;
					timeLeft--;
				}
				if (pressedKey != 0 && GameScreen.state == 5 && canvas.midlet.menu == null) {
					keyHoldTicks++;
					canvas.midlet.gameScreen.handleNavKey(pressedKey);
				}
			}
			last = now;
			frames++;
			// Waits for the paint, so the board is never changed from two threads at once.
			canvas.repaint();
			canvas.serviceRepaints();
			try {
				Thread.sleep(Math.max(5, 50 - (System.currentTimeMillis() - now)));
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
