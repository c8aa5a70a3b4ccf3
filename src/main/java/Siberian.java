/*
 * MIDlet entry point: the constructor creates the canvas, and the first startApp call gives it a
 * new Logic and its own thread, initializes it, shows it and starts the loop. Later startApp
 * calls, such as a resume after pauseApp, skip setup because GameVars.s_bAppStarted stays set.
 * destroyApp tears the canvas down before exiting.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class			Siberian extends MIDlet{
    
    /*
     * Members
     */
    
    private GameCanvas         m_canvas;
    private Display            m_display			= Display.getDisplay(this); // access to the mobile screen
    private Thread             m_threadGameLoop;                                   
    
    /*
     * Methods
     */
    
    protected final void                destroyApp(boolean unconditional)
    {
        m_canvas.Destroy();
        
        m_display.setCurrent(null);
        System.out.println("Application exited successfully");
        notifyDestroyed();
    }
    
    protected final void                pauseApp()
    {
        notifyPaused();
    }
    
    protected final void        startApp()
    {
        
        // only start the game once
        if(!GameVars.s_bAppStarted)
        {
			GameVars.s_siberian= this;
            // The canvas is the thread's Runnable and gets the thread reference before it starts.
            m_threadGameLoop = new Thread(m_canvas);
            m_canvas.setThread(m_threadGameLoop);
            Logic				logic = new Logic();
            m_canvas.setGameLogic(logic);
            m_canvas.Init();
            // Shown only once Init is done: the first paint already runs the logic.
            m_display.setCurrent(m_canvas);
            
            m_threadGameLoop.start();
            
            // Set only after the loop starts.
            GameVars.s_bAppStarted = true;
        }
    }
    
    /*
     * Constructors
     */
    
    public			Siberian(){
        m_canvas                             = new GameCanvas(this);
    }
    

}
