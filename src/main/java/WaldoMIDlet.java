/*
 * Connects the MIDlet lifecycle to a GameCanvas: the first startApp starts it, later calls resume
 * it, and each call makes it current. destroyApp shuts it down only after a start. openLink looks
 * up a URL property and either opens it through the platform or, when forced exit is set, stores
 * it in exitUrl and switches the canvas state.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

    public class WaldoMIDlet extends MIDlet {
    
    private GameCanvas canvas;
    private Display display;
    String exitUrl = "";
    
    boolean started;
    
      
    public WaldoMIDlet()
    {
        display = Display.getDisplay(this);
        canvas = new GameCanvas(this);
        started = false;
    }
    
    public void destroyApp(boolean unconditional) {
        if(started) canvas.shutdown(false);
        
    }
    public void pauseApp() {
        
        if(canvas == null)
            return;
        
           canvas.pause ();
    }
    public void startApp() {
        
        // Separates the first start from resumes after pauseApp.
        if(!started) {
            canvas.start();
            started = true;
        }else {
            canvas.resume();
        }
        display.setCurrent(canvas);
    }
    
    public final void openLink(int src) {
        try {
            String url = null;
            
            // Only 0 and 1 map to a property; any other value leaves url null, so nothing happens.
            switch(src) {
                case 0: url = getAppProperty("CAPCOM-GMG-Link"); break;
                case 1: url = getAppProperty("CAPCOM-Purchase-Link"); break;
            }
            
            if(url != null) {
                boolean forceExit = false;
                
                // check whether or not the game should be exited before the link is opened
                if(getAppProperty("CAPCOM-URL-ForceExit") != null) {
                    // Matched case-insensitively, so "TRUE" also forces exit.
                    forceExit = getAppProperty("CAPCOM-URL-ForceExit").toLowerCase().equals("true");
                }
                
                if(!forceExit)
                    platformRequest(url);
                else{
                    exitUrl = url;
                    
                    if(canvas.slots[canvas.currentSlot].mode == GameCanvas.ACTIVE_MODE) canvas.setState(9);
                    else canvas.setState(7);
                }
            }
            
        }catch(Exception e) { }
    }

    

}
