/**
 * Redraws the wait animation on a background thread about every 50 ms while logging stays enabled
 * and play is not paused; stop ends the loop by clearing the shared static thread field.
 */
public final class GameLoop implements Runnable
{
  public static Thread thread = null;
  
  private static GameLoop runner;

  public final static void start()
  {
    if ((thread == null) && GameView.logEnabled)
    {
      GameView.drawWaitAnimation();
      
      runner = new GameLoop();
      
      thread = new Thread(runner);
      
      thread.setPriority(Thread.NORM_PRIORITY);
      thread.start();
    }
  }

  public final static void stop()
  {
    if (thread != null)
    {
      // The run loop checks this field on each pass, so clearing it ends the thread after its
      // current sleep.
      thread = null;
      runner = null;
    }
  }

  public final void run()
  {
    while ((thread != null) && GameView.logEnabled)
    {
      if (!GameView.paused)
        GameView.drawWaitAnimation();
      
      Thread.yield();
      
      GameView.sleep(50L);
    }
    
    stop();
  }
}
