package com.nokia.mid.sound;

/*
 * Stand-in for the Nokia UI sound API of the phone (a device's API: no package registry serves it).
 * Only the members GameView calls. It plays nothing: it keeps the state a real sound would have
 * (playing, stopped, released) and the gain, so that the code around it runs on the emulator.
 */
public class Sound
{
  public static final int FORMAT_TONE = 1;

  public static final int SOUND_PLAYING = 0;
  private static final int SOUND_STOPPED = 1;
  private static final int SOUND_RELEASED = 3;

  private int state = SOUND_STOPPED;
  private int gain = 255;

  public Sound(final byte[] data, final int type)
  {
  }

  public void play(final int loops)
  {
    if (state != SOUND_RELEASED)
      state = SOUND_PLAYING;
  }

  public void stop()
  {
    if (state != SOUND_RELEASED)
      state = SOUND_STOPPED;
  }

  public void release()
  {
    state = SOUND_RELEASED;
  }

  public int getState()
  {
    return state;
  }

  public void setGain(final int gain)
  {
    this.gain = gain;
  }
}
