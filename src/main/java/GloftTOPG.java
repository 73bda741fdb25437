import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftTOPG extends MIDlet {

	static GloftTOPG instance;
	static Game gameCanvas = null;
	static Display display = null;

	/**
	 * The MIDlet constructor.
	 */
	public GloftTOPG() {
		instance = this;
	}

	/**
	 * Called after MIDlet is requested to enter the active state.
	 */
	@Override
	public final void startApp() {
		if (display == null)
			display = Display.getDisplay(this);

		// startApp runs again on each resume from pause, so the canvas and its thread are created
		// only once; later calls just show the existing canvas.
		if (gameCanvas == null) {
			gameCanvas = new Game();
			display.setCurrent(gameCanvas);
			// Game is run on its own thread as a Runnable.
			new Thread(gameCanvas).start();
		} else
			display.setCurrent(gameCanvas);
	}

	/**
	 * Called before MIDlet enters the paused state
	 */

	public final void pauseApp() {
	}

	/**
	 * Called before the MIDlet is terminated.
	 * 
	 * @param unconditional
	 *            true if the termination is unconditional
	 */
	public final void destroyApp(boolean unconditional) {
		if (gameCanvas != null)
			Game.stopLoop();

		// Tells the platform the MIDlet has finished, whatever the value of unconditional.
		super.notifyDestroyed();
	}
}
