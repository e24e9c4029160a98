/*
 * MIDlet entry point: the first start shows a new AdventureCanvas, and a start after a pause shows
 * again the screen saved by pauseApp.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class Normal extends MIDlet{

	public Displayable lastDisplayable = null;
	public static Normal instance;
	
	public Normal(){
		instance = this;
    }

	public void startApp() {
		if(lastDisplayable != null)
		{
			Display.getDisplay(this).setCurrent(lastDisplayable);
			return;
		}
		instance = this;
		AdventureCanvas canvas = new AdventureCanvas();

		
		Display.getDisplay(this).setCurrent(canvas);		
	}

	public void pauseApp() {
		lastDisplayable = Display.getDisplay(this).getCurrent();
	}
	
	public void destroyApp(boolean unconditional) {
		instance.notifyDestroyed();
		instance = null;
	}
}
