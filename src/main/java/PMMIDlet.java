/*
 * MIDlet entry point: the first startApp builds the GameView, shows it and starts the game, and
 * later calls resume instead; pauseApp clears held keys and stops audio before reporting the
 * pause.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class PMMIDlet extends MIDlet
{
  private GameView canvas;
    
  public final void startApp()
  {
    if (canvas == null)
      try
      {
        canvas = new GameView();
        
        Display d = Display.getDisplay(this);
        
        d.setCurrent(canvas);
        GameView.setDisplay(d);
        
        canvas.startGame(this);
      }
      catch (final IOException ioe)
      {
        return;
      }
    else
      GameApp.resume();
  }
  
  public final void pauseApp()
  {
    GameView.keysDown = 0;
    GameView.paused = true;
    GameView.requestStopAll();
    GameView.updateAudio();
    // Called last, once the pause flag is set and audio stopped, to tell the platform the MIDlet
    // is paused.
    notifyPaused();
  }
  
  public final void destroyApp(final boolean unconditional)
  {
  }
  
  public final void exit()
  {
    notifyDestroyed();
  }
}
