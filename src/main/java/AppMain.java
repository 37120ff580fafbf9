import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// the MIDlet: shows the one GameCanvas, which runs the game on its own thread

public final class AppMain extends MIDlet {

	private GameCanvas canvas;

	protected void startApp() {
		if (canvas == null) {
			canvas = new GameCanvas();
			Display.getDisplay(this).setCurrent(canvas);
			canvas.start(this);
		} // end if
	} // end startApp

	protected void pauseApp() {
	} // end pauseApp

	protected void destroyApp(boolean unconditional) {
	} // end destroyApp

	// ends the MIDlet; called by GameCanvas on the exit screen
	public final void exit() {
		notifyDestroyed();
	} // end exit
} // end class AppMain
