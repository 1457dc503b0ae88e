/*
 * Starts the shared canvas on every startApp, creating it and making it current only the first
 * time, and stops its thread on destroy.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class GameMidlet extends MIDlet {
	public static Display display;
	public static ResourceCanvas canvas;

	public abstract void createCanvas();

	@Override
	public void startApp() {
		if (canvas == null) {
			// The subclass must assign canvas here.
			this.createCanvas();
			display = Display.getDisplay(this);
			display.setCurrent(canvas);
		}
		canvas.startThread();
		canvas.showNotify();
	}

	@Override
	public void pauseApp() {
		canvas.hideNotify();
	}

	@Override
	public void destroyApp(boolean unconditional) {
		if (canvas != null) {
			canvas.hideNotify();
			ResourceCanvas.stopThread();
			canvas = null;
		}
		this.notifyDestroyed();
	}
}
