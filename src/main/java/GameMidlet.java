import com.nttdocomo.ui.Display;
import com.nttdocomo.ui.IApplication;

/**
 * The application class that the .jam names: makes the game screen current
 * and starts the thread that runs it.
 */
public final class GameMidlet extends IApplication {
	
	static GameMidlet instance;
	static GameScreen screen;
	
	public final void start() {
		instance = this;
		screen = new GameScreen();
		Display.setCurrent(screen);
		// start returns at once; the game runs in the screen's run() on this new thread.
		new Thread(screen).start();
	}
}
