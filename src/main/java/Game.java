/*
 * MIDlet that builds one GameEngine canvas, shows its intro, forwards pause and unconditional
 * destroy to it, and exits through quit.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Game extends MIDlet {
	
	public Display display;
	public GameEngine screen;
	
	public Game(){
		this.display = Display.getDisplay(this);
		this.screen = new GameEngine(this);
		this.display.setCurrent(screen);
		this.screen.showIntro();
	}
	
    public void startApp(){
    	display.setCurrent(screen);
    }
    
    public void pauseApp(){
    	screen.hideNotify();
    }
    
    public void destroyApp(boolean unconditional) throws MIDletStateChangeException{
    	// A conditional destroy leaves the engine running and throws nothing.
    	if (unconditional && screen != null){
         screen.shutdown();
    	   
    	   // Release the engine
         screen = null;
        }
    }
    
    public void quit(){
    	try{
    		this.destroyApp(true);
    	}catch(Exception ex){
    	}
    	// Runs even if destroyApp throws, because that exception is discarded above.
    	this.notifyDestroyed();
    }
}
