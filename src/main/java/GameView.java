/*
 * Runs a full-screen 240x320 game canvas and the static services the game calls. render() advances
 * the timer, applies queued sound requests, draws soft-key icons and flushes the frame; sound
 * calls only set per-slot flags that updateAudio applies once per frame. Resources are found by
 * 16-bit keys that crc16 derives from names, looked up in the table loadHeader reads from
 * head.bfc; seekFile sets one shared cursor, in the byte cache or a numbered .bfc bank stream,
 * that every read method advances. Fonts, string tables, menu scenes, keys, timers and saves build
 * on this, so loadHeader, initSoundSlots and loadSaveData must run first.
 */
import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameView extends GameCanvas implements Runnable {
	
	/**
	 * The one canvas, set by the constructor; static helpers such as drawWaitAnimation and
	 * drawMenu reach render() through it.
	 */
	public static GameView instance;
	
	/**
	 * Graphics of this canvas, set in run() once getGraphics returns non-null; the background and
	 * title are painted to it.
	 */
	public static Graphics gfx;
	
	/**
	 * Set when the canvas is hidden and cleared again only by menu action 9.
	 */
	public static boolean paused;
	
	public static Image titleImage;
	
	public static Image backgroundImage;
	public static Image cursorLeft;
	public static Image cursorRight;
	
	/**
	 * Four slots, of which frameSequence selects 0 to 2; drawWaitAnimation draws nothing until
	 * slot 2 has been loaded.
	 */
	public static Image [] spriteFrames = new Image[4];
	
	/**
	 * Three (x, y) pairs read two at a time, one sprite per pair on each side of the wait text.
	 */
	public static int[] offsetPairs = new int[] { 5, 0,   0, 9,   10, 9 }; 
	/**
	 * Frame shown by each successive sprite draw; since every call draws three sprites and
	 * frameIndex wraps after nine entries, consecutive calls rotate which frame each position
	 * shows.
	 */
	public static int[] frameSequence = new int[] { 0, 1, 2,  1, 2, 0,  2, 0, 1 };
	
	public static int frameIndex = 0;
	public static long lastFrameTime = 0;
	public static PMMIDlet midlet = null;
	
	
	/**
	 * Master sound switch: when false, most sound methods return at once, and requestPlay returns
	 * true so callers act as if the sound were queued.
	 */
	public static boolean soundEnabled = true;
	
	/**
	 * Number of prefetched MIDI players and sampled players; loadSound prefetches a new player
	 * only while its count is below 1, and releaseSound decrements it.
	 */
	private static int midiPrefetched;
	private static int wavPrefetched;
	
	/**
	 * Set by initSoundSlots; every per-slot array below has this length.
	 */
	private static int soundSlotCount;			// number of sound files that can be loaded at once
	/**
	 * Slot of the last player sound started by updateAudio, or -1; used to pause and restart a
	 * Sound there while gains change.
	 */
	private static int currentSoundSlot;
	
	
	/**
	 * Time of the last request that passed the 300 ms throttle in requestPlay.
	 */
	private static long lastSoundTime;


	/**
	 * Per-slot requests written by requestPlay, requestStopAll and setSlotVolume and consumed,
	 * then cleared, by updateAudio.
	 */
	private static int[] loopCounts;
	private static boolean[] playRequested;
	private static boolean[] stopRequested;
	private static boolean[] volumeDirty;
	/**
	 * Volume steps per slot; updateAudio scales them by 10 for a player's VolumeControl and by 15
	 * for a Sound's gain.
	 */
	private static int[] volumes;

	/**
	 * The SOUND_TYPE_ constant of each slot, SOUND_TYPE_NONE when empty.
	 */
	private static int[] soundTypes;

	/**
	 * Kept after a slot is released so updateAudio can reload the file by name when the slot is
	 * asked to play again.
	 */
	private static String[] soundNames;	// name of each sound
	
	/**
	 * Count of realized players, raised by loadSound and lowered by releaseSound.
	 */
	private static int activePlayers;
	
	/**
	 * Reading the timer here once per frame lets getTimerMillis notice pauses of more than a
	 * second and drop them; audio runs before the icons are drawn, and the flush comes last so
	 * this frame's icons are shown.
	 */
	public final void render() {
		getTimerMillis();
		updateAudio();
		drawIcons();
		flushGraphics();
	}
	
	public GameView() throws IOException {
		// Passing false keeps key events flowing to keyPressed and keyReleased, which feed
		// keysDown.
		super(false);
		setFullScreenMode(true);
		GameView.instance = this;
	}
		
	public final void hideNotify() {
		
		// Clearing keysDown stops a key that was down when the canvas went away from staying held
		// after it returns.
		keysDown = 0;
		paused = true;
		
		// Stop requests are applied right away through updateAudio because no frames may be
		// rendered while the canvas is hidden.
		requestStopAll();
		
		updateAudio();
		
	}
	
	public final void startGame(PMMIDlet midlet) {
		this.midlet = midlet;
		Thread t = new Thread(this);
		// Priority halfway between the limits: with MIDP's 1 and 10 this is 1 + 9 / 2 = 5.
		t.setPriority( Thread.MIN_PRIORITY + (Thread.MAX_PRIORITY - Thread.MIN_PRIORITY) / 2 );		
		t.start();
	}
	
		
	public static final void drawWaitAnimation() { 
		// Needs sprite frame 2 loaded, and redraws at most every 200 ms so the animation runs at a
		// steady pace however often it is called.
		if (spriteFrames[2]==null) return;
		
		long now = System.currentTimeMillis();
		if (now-lastFrameTime<200) return;
		
		lastFrameTime=now;
		
		// Resets the clip to the whole screen, since earlier drawing may have left a narrower one.
		GameApp.gfx.setClip(0, 0,240, 320);
		// With false this only drops the cached background images and icon hints; nothing is
		// repainted here.
		resetBackground(false);
			
		// The padding spaces widen the measured text so the sprite groups sit clear of the visible
		// letters.
		String text = "   " + GameApp.strings1[13] + "   ";
          
		int width = measureText(text, 0);

        int startX = (240 - width) / 2;
      	
      	// -1000 makes drawText center the line itself, at the same start as startX above.
      	drawText(-1000, 147, text, 0);
      	
      	int index = 0;
      	while (index < GameView.offsetPairs.length) {
      		// The left group starts 21 px before the text and the right group at its right edge,
      		// each shifted by the pair's offset; both sides show the same frame for a pair.
      		GameApp.gfx.drawImage(GameView.spriteFrames[GameView.frameSequence[GameView.frameIndex]], GameView.offsetPairs[index] + (startX - 21), GameView.offsetPairs[index+1] + 142, 0);
      		GameApp.gfx.drawImage(GameView.spriteFrames[GameView.frameSequence[GameView.frameIndex]], GameView.offsetPairs[index] + (startX+width), GameView.offsetPairs[index+1] + 142, 0);
         
      		GameView.frameIndex++;
         
      		if (GameView.frameIndex > GameView.frameSequence.length - 1) {
      			GameView.frameIndex = 0;
      		}
         
      		index += 2;
      	}
      	
		// Flushes immediately, as this runs outside the normal frame loop.
		instance.render();
	}

	public static final void resetBackground(boolean forced) {
		// With forced true the background is drawn once more before its images are dropped.
		if (forced) drawBackground(true);

		// Nulling the images frees them and makes the next drawBackground load them again.
		backgroundImage = null;
		cursorLeft = null;
		cursorRight = null;
		
		// Clears both icon indices, so drawIcons draws no soft-key icons until they are requested
		// again.
		pickIconIndex(-1, -1);
   }
	
	public static final void suspendGame() {
		// Stops sounds immediately before exiting, because no later frame will run updateAudio.
		requestStopAll();
		updateAudio();
		midlet.exit();
	}

	// obtains the graphics, clears the screen, runs the game and exits the midlet when it returns
	public final void run() {
	
		// getGraphics may return null at first, so the loop below polls every 300 ms until it does
		// not.
		gfx = this.getGraphics();
		
		while (gfx == null) sleep(300);
		
		// Text and icons draw to bufferGraphics; here it is the same object as gfx.
		bufferGraphics = gfx;

		gfx.setColor(0,0,0);
		gfx.fillRect(0,0,240,320);
		
		// A fixed seed of 0 makes nextRandom give the same sequence on every launch.
		setRandomSeed(0);
		
		System.gc();
		System.gc();
		
		// GameApp.init runs the whole game and only returns when it ends, after which the MIDlet
		// exits.
		GameApp.init(gfx);
		
		midlet.exit();
		
	}
	
		

	public static final void initSoundSlots(int count) {
		// Must run before any other sound method, since all of them index these arrays; calling it
		// again discards the old arrays without releasing their players.
		soundSlotCount = count;
		
		playRequested = new boolean[count];
		stopRequested = new boolean[count];
		volumeDirty = new boolean[count];
		volumes = new int[count];
		loopCounts = new int[count];
		soundTypes = new int[count];
		// -1 means no player sound has been started yet.
		currentSoundSlot = -1;
		
		sounds = new Sound[count];
		wavPlayers = new Player[count];
		midiPlayers = new Player[count];
		
		midiPrefetched = 0;
		wavPrefetched = 0;
		soundNames = new String[count];
		
      for (int i = 0; i < soundSlotCount; i++) {
         playRequested[i] = false;
         stopRequested[i] = false;
         volumeDirty[i] = false;
         // Default volume step 5 and one play per request.
         volumes[i] = 5;
         loopCounts[i] = 1;
         soundTypes[i] = SOUND_TYPE_NONE;
         
         sounds[i] = null;
         wavPlayers[i] = null;
         midiPlayers[i] = null;
      }

   }
	
	
	// immediately release all sounds playing or loaded	
	public static final void stopAllSounds() {
		
		// Unlike requestStopAll this acts at once: each slot is stopped if started, then every
		// player is closed and every Sound released.
		if (!soundEnabled) return;
		
		for (int i=0; i<soundSlotCount; i++) {
			stopSlot(i,true);
		}
		
		for (int i=0; i<soundSlotCount; i++) {
			releaseSound(i);
		}
		
	}
	  
	  
	public static final int loadSound(int slotIndex, String baseFileName, int soundType, int bufferSize) {
		
		// Return codes: -2 when the slot already holds a sound, -3 when the slot is past
		// soundSlotCount, -1 for a null name or a failed load, 0 on success.
		if (isSlotLoaded(slotIndex)) return -2;
		if (slotIndex>=soundSlotCount) return -3;
		if (baseFileName==null) return -1;
	      
		
		// If checking loading times, this is the start point
		if (logEnabled) TimeTest.start();
		
		// Type and name are stored before loading, so a failed player load can be retried later by
		// updateAudio under the same name.
		soundTypes[slotIndex] = soundType;
		if (!baseFileName.equals(soundNames[slotIndex])) soundNames[slotIndex] = baseFileName;
	      
		InputStream ins;
		Player player = null;
	      
		// The ringtone is read with a single read into a buffer of bufferSize bytes, so bufferSize
		// must cover the whole file; 0 is returned whether or not the Sound was created, and
		// isSlotLoaded tells which.
		if (soundType == SOUND_TYPE_OTT) {
			
			// Resources are looked up through the String class, so each path must be absolute,
			// hence the leading "/".
			Object o = "";
			try {
				ins = o.getClass().getResourceAsStream("/" + baseFileName + ".ott");
				byte [] data = new byte[bufferSize];
				ins.read(data);
				sounds[slotIndex] = new Sound(data, Sound.FORMAT_TONE);
				ins.close();
			} catch (Exception e) {
				sounds[slotIndex] = null;
				soundTypes[slotIndex] = SOUND_TYPE_NONE;
				soundTypes[slotIndex] = SOUND_TYPE_OTT;
			}
					
			return 0;
	      
		} else {
			
			// Each player type picks a file extension and MIME type; AMR and MP3 players share
			// wavPlayers with WAV, and SP-MIDI shares midiPlayers with MIDI.
			try {
				
				Object o = "";
	        	
				
				if (soundType == SOUND_TYPE_WAV) {
	         	ins = o.getClass().getResourceAsStream("/" + baseFileName + ".wav");	        		
		        wavPlayers[slotIndex] = Manager.createPlayer(ins,"audio/x-wav");
		        player = wavPlayers[slotIndex];
				}					
				
				if (soundType == SOUND_TYPE_AMR) {
					ins = o.getClass().getResourceAsStream("/" + baseFileName + ".amr");	        		
					wavPlayers[slotIndex] = Manager.createPlayer(ins,"audio/amr");
					player = wavPlayers[slotIndex];
				}				
				
				if (soundType == SOUND_TYPE_MP3) {
					ins = o.getClass().getResourceAsStream("/" + baseFileName + ".mp3");
					wavPlayers[slotIndex] = Manager.createPlayer(ins,"audio/mp3");
					player = wavPlayers[slotIndex];
				}
				
				if (soundType == SOUND_TYPE_SP_MIDI) {
					ins = o.getClass().getResourceAsStream("/" + baseFileName + ".mid");	
		        midiPlayers[slotIndex] = Manager.createPlayer(ins,"audio/sp-midi");
		        player = midiPlayers[slotIndex];
				}
				
				if (soundType == SOUND_TYPE_MIDI) {
					ins = o.getClass().getResourceAsStream("/" + baseFileName + ".mid");	
					midiPlayers[slotIndex] = Manager.createPlayer(ins,"audio/midi");
					player = midiPlayers[slotIndex];
				} 	           

	         // realize() is followed by polling every 30 ms until the REALIZED state is reported;
	         // a type with no branch above leaves player null, so the call throws and the catch
	         // returns -1.
	         player.realize();
	         while (player.getState() != Player.REALIZED) sleep(30);
	         
	         activePlayers++;
	         
	         // Flags the new player so the next updateAudio applies the slot's stored volume to
	         // it.
	         volumeDirty[slotIndex] = true;

	         // At most one MIDI player and one sampled player are kept prefetched; others are only
	         // realized, leaving start() to fetch them.
	         boolean prefetched = false;
	         if ((soundType == SOUND_TYPE_MIDI) || (soundType == SOUND_TYPE_SP_MIDI)) {
	            if (midiPrefetched < 1) {
	               player.prefetch();
	               midiPrefetched++;
	               prefetched = true;
	            } 
	         } else if ((soundType == SOUND_TYPE_WAV) || (soundType == SOUND_TYPE_AMR) || (soundType == SOUND_TYPE_MP3)) {
	            if (wavPrefetched < 1) {
	               player.prefetch();
	               wavPrefetched++;
	               prefetched = true;
	            } 
	         } else {
	        	 return -2;
	         }
	         
	         // Blocks, polling every 30 ms, until prefetch completes so the first start is not
	         // delayed.
	         if (prefetched) {
	            while (player.getState() != Player.PREFETCHED) sleep(30);
	         } 
	         
	         return 0;
		
			}
			
			catch (Exception e) {
				// On failure after a player was created it is closed and the slot emptied,
				// including its name, so updateAudio will not reload it.
				if (player != null) {
					player.close();
					wavPlayers[slotIndex] = null;
					midiPlayers[slotIndex] = null;
					soundTypes[slotIndex] = SOUND_TYPE_NONE;
					soundNames[slotIndex] = "";
				}
	      
				return -1;
			}
	     }
	}
	  
	  
	// free the specified sound from memory
	public static final void releaseSound(int slotIndex) {
	      
		// A slot holds a WAV-group or a MIDI-group player, and the matching prefetch counter is
		// decremented when one is present.
		Player p = null;
	    
		if (wavPlayers[slotIndex] != null) {
			p = wavPlayers[slotIndex];
	        wavPrefetched--;
	    }

	    if (midiPlayers[slotIndex] != null) {
	    	p = midiPlayers[slotIndex];
	        midiPrefetched--;
	    }
	      
	    // close() is followed by polling every 30 ms until CLOSED is reported, so the player's
	    // resources are gone before this returns.
	    if (p != null) {
	       p.close();
	       while (p.getState() != Player.CLOSED) sleep(30);
	       wavPlayers[slotIndex] = midiPlayers[slotIndex] = null;
	       activePlayers--;
	    }
	      
	    	// Ringtone Sounds are released separately, as they are not players.
	    	if (sounds[slotIndex] != null) {
	    		sounds[slotIndex].release();
	    		sounds[slotIndex] = null;
	    	}
	      
	}
	  
	// check to see if the sound in the specified slot is loaded
	public static final boolean isSlotLoaded(int slotIndex) {
		// True when any of the three holders of the slot is non-null.
		if (wavPlayers[slotIndex] != null) return true;
		if (midiPlayers[slotIndex] != null) return true;
		if (sounds[slotIndex] != null) return true;
		return false;
   }
	  
	// flag every slot so its volume is reapplied on the next audio update
	public static final void markAllVolumesDirty() {		
		// Used after sound is re-enabled or the menu is set up, so every loaded sound gets its
		// volume reapplied on the next update.
		for(int i=0 ; i<soundSlotCount ; i++) {
			volumeDirty[i] = true;
		}
	}
	
	// Set the volume level for all loaded sounds
	public static final void setAllVolumes(int theVolume) {
		// Only records the level; it takes effect on the next updateAudio.
		for (int i=0 ; i<soundSlotCount ; i++) setSlotVolume(i, theVolume);
	}
	// ditto for just one of the slots

	public static final void setSlotVolume(int slotIndex, int volume) {
		// Negative values clamp to 0 and there is no upper clamp; the menu itself keeps its level
		// within 1 to 9.
		if (volume < 0) volume = 0;
		volumes[slotIndex] = volume;
		volumeDirty[slotIndex] = true;
	}
	  
	// check to see if a sound file is currently playing or queued to play
	public static final boolean isSlotPlaying(int slotIndex, int soundType) {
		// A pending play request counts as playing when its slot's type matches soundType or
		// soundType is SOUND_TYPE_ANY; otherwise the state of each holder is checked, and with
		// SOUND_TYPE_ANY a later check overrides an earlier one, so a MIDI player's state wins.
		if (!soundEnabled) return false;
		
		boolean isPlaying = false;

		if (((soundType == soundTypes[slotIndex]) || (soundType == SOUND_TYPE_ANY)) && playRequested[slotIndex]) {
			return true;
		} else {
				
			if (((soundType == SOUND_TYPE_OTT) || (soundType == SOUND_TYPE_ANY)) && sounds[slotIndex] != null) {
			 	isPlaying = (sounds[slotIndex].getState() == Sound.SOUND_PLAYING);
			}
			
			if (((soundType == SOUND_TYPE_WAV) || (soundType == SOUND_TYPE_ANY))&& wavPlayers[slotIndex] != null) {
			 	isPlaying = wavPlayers[slotIndex].getState() == Player.STARTED;
			}
			
			if (((soundType == SOUND_TYPE_MIDI) || (soundType == SOUND_TYPE_ANY))&& midiPlayers[slotIndex] != null) {
				isPlaying = midiPlayers[slotIndex].getState() == Player.STARTED;
			}				
			
			return isPlaying;
			
		}
	}
	  
	// request that a sound be queued up for playing. Return false if the sound is already playing, or if 2 sounds are playing and this one is sampled audio
	public static final boolean requestPlay(int slotIndex, int loopCount) {
		// When sound is off the request is reported accepted, so callers need no separate check.
		if (!soundEnabled) return true;
    	
		// don't let sounds be requested too often

      	long timeSinceLast = System.currentTimeMillis() - lastSoundTime;
      	// Requests less than 300 ms after the last accepted one are refused: accepted at 1000 ms,
      	// a request at 1200 ms returns false and does not move lastSoundTime.
      	if (timeSinceLast<300) return false;
      
      	// The throttle time is updated before the playing checks, so a request refused below still
      	// starts a new 300 ms window.
      	lastSoundTime = System.currentTimeMillis();
    	
		// A slot already playing or queued is not restarted.
		if (isSlotPlaying(slotIndex, SOUND_TYPE_ANY)) return false;
   	 
      
      	// sampled sounds are limited to two playing at once
    	
      	if ((soundTypes[slotIndex] == SOUND_TYPE_WAV) || (soundTypes[slotIndex] == SOUND_TYPE_AMR) || (soundTypes[slotIndex] == SOUND_TYPE_MP3)) {
    	  
        // Counts slots reporting playing under their own type; a sampled sound is refused when two
        // or more are already counted.
        int count = 0;

        for(int i=0 ; i < soundSlotCount ; i++) {
          if (isSlotPlaying(i, soundTypes[i])) count++;
        }

        if (count >= 2) return false;
        
      }
	 
		// Nothing plays yet: updateAudio starts it on the next frame with this loop count,
		// LOOP_INFINITE repeating indefinitely.
		playRequested[slotIndex] = true;
		loopCounts[slotIndex] = loopCount;
		return true;
	}
	  
	public static final void requestStopAll() {
		// Only flags the slots; updateAudio stops them and releases every non-ringtone slot on the
		// next frame.
		if (!soundEnabled) return;
    	
		for(int i=0; i<soundSlotCount; i++) stopRequested[i] = true;
   }
	  
	// make a given sound stop, and reset it to the beginning
	private static void stopSlot(int slotIndex, boolean onlyIfStarted) {
	      
			// A ringtone Sound is always stopped; a slot's player is the MIDI one if present, else
			// the WAV-group one.
			if (sounds[slotIndex] != null) sounds[slotIndex].stop();
			
			Player p = null;
			if (midiPlayers[slotIndex] != null) p = midiPlayers[slotIndex];
			else p = wavPlayers[slotIndex];
			
			try {
	 
		      // With onlyIfStarted only a started player is stopped and rewound; otherwise stop
		      // and rewind are attempted in any state, and an IllegalStateException, as from a
		      // closed player, is ignored.
		      if (p != null) {
		    	 try {
			         if (onlyIfStarted) {
			            if (p.getState() == Player.STARTED) {
			               p.stop();
			               p.setMediaTime(0);
			            }
			         } else {
			            p.stop();
			            p.setMediaTime(0);
			         }
		    	 } catch(IllegalStateException e) { }
		      }
	      
			} catch (MediaException e) { }   
	      
	}
	
	// play a sound, stop a sound, or change volume of a sound depending on the active array of control variables
	// called once per frame from render()
	public static final void updateAudio() {
		// Called every frame from render() and directly wherever requests must take effect at
		// once; playRequested is null until initSoundSlots has run.
		if (!soundEnabled) return;
    	
		Player p;
	
		try {
		
			if (playRequested==null) return;
			
			int i = 0;
	      	while(i < soundSlotCount) {
	      
	      		// A stop request stops and rewinds the slot; player sounds are also closed so
	      		// their memory is freed, and reload by name when next played, while ringtones stay
	      		// loaded.
	      		if (stopRequested[i]) {
	      			stopRequested[i] = false;
	      			
	      			stopSlot(i, false);
	      			
	      			if (soundTypes[i] != SOUND_TYPE_OTT) releaseSound(i);
	      			
	      			if (currentSoundSlot == i) currentSoundSlot = -1;
	      		}
	      
	      		// A MIDI play request takes the audio alone: every other slot is stopped and its
	      		// pending request dropped, then the loop below polls every 5 ms until none reports
	      		// playing before this one starts.
	      		if (playRequested[i] && soundTypes[i] == SOUND_TYPE_MIDI) {
	      			
	      			for(int j=0; j<soundSlotCount; j++) {
	      				if (j!=i) {
	      					stopSlot(j, false);
	      					playRequested[j] = false;
	      				}
	      			}
	      			
	      			boolean stopAsked = true;
	      			while (stopAsked) {
	      				stopAsked = false;
	      				for(int j=0; j<soundSlotCount; j++) {
	      					if (j!=i) {
	      						if (isSlotPlaying(j,SOUND_TYPE_ANY)) {
	      							stopAsked = true;
	      							break;
	      						}
	      					}
	      				}
	      				sleep(5);
	      			}
	      
	      		}
	      
		      	// A player slot released earlier is reloaded here only if a play is pending; an
		      	// unloaded ringtone slot is skipped, since it cannot be reloaded by name.
		      	if (!isSlotLoaded(i)) {
		      		if (soundTypes[i]==SOUND_TYPE_OTT) {
		      			i++;
		      			continue;
		      		}
		      		if (playRequested[i]) {
		      			// Timing logs are switched off during the reload and restored afterwards
		      			// so a load inside a frame is not timed.
		      			boolean savedLogState = logEnabled;
		      			logEnabled = false;
		            	
		      			// The buffer size of 0 is only used by ringtones, which never reach this
		      			// call.
		      			loadSound(i, soundNames[i], soundTypes[i], 0);
		            	
		      			logEnabled = savedLogState;
		      		} else {
		      			i++;
		      			continue;
		      		}
		      	}
	      
		      	if (midiPlayers[i] != null) p = midiPlayers[i];
		      	else p = wavPlayers[i];
	      
		      	// Volume is applied once per change: a step of 5 becomes VolumeControl level 50
		      	// out of 100.
		      	if (volumeDirty[i]) {
		      		volumeDirty[i] = false;
	      
		      		VolumeControl volumeControl;
		      
		      		if (p != null) {
		      			try {
		      				volumeControl = (VolumeControl)p.getControl("VolumeControl");
		      				if (volumeControl != null) volumeControl.setLevel( volumes[i]*10 );
		      			} catch (IllegalStateException e) { }
		      		}
		         
		      		// Adjust volumes
		      		boolean resume = false;
		      		// A ringtone playing in currentSoundSlot is stopped while the gain is set and
		      		// played again afterwards with its loop count, LOOP_INFINITE mapped to 0.
		      		if ((currentSoundSlot != -1) && (sounds[currentSoundSlot] != null)) {
		            	
		      			if (isSlotPlaying(currentSoundSlot, SOUND_TYPE_OTT)) {
		      				sounds[currentSoundSlot].stop();
		      				resume = true;
		      				}
		      			}
		      
					// Ringtone gain is the step times 15, so step 5 gives 75.
					if (sounds[i] != null) sounds[i].setGain(volumes[i]*15);
		         
					if (currentSoundSlot != -1) {
						if ((sounds[currentSoundSlot] != null) && resume) {
							sounds[currentSoundSlot].play(loopCounts[currentSoundSlot] == LOOP_INFINITE ? 0 : loopCounts[currentSoundSlot]);
						}
		         	}
		      	}
	    
		      	// The request is cleared first, so a failing start is not retried every frame.
		      	if (playRequested[i]) {
		      		playRequested[i] = false;
	            
		      		try {
			       	// A ringtone plays with its loop count, LOOP_INFINITE passed as 0.
			       	if (sounds[i] != null) sounds[i].play( loopCounts[i] == LOOP_INFINITE ? 0 : loopCounts[i]);
		      		} catch (Exception e) { }
	            
		      		try {
	
		      			// A player that is already started is left running; only player sounds
		      			// update currentSoundSlot.
		      			if (p != null)	if (p.getState() != Player.STARTED) {
		      				p.setLoopCount(loopCounts[i]);
		      				p.start(); 
		      				currentSoundSlot = i;
		      			}
	
		      		} catch (MediaException e) { }
		      	}
	
		      	i++;
	      	}
	  
		} catch(IllegalStateException e) { }

	}
	
	private static Player[] wavPlayers;
	private static Player[] midiPlayers;
	
	private static Sound[] sounds;  
		 

	/**
	 * Stream over the open bank file, or over a plain resource after openFileByName falls back to
	 * the jar; every stream read goes through it.
	 */
	public static DataInputStream bfcStream = null;

	/**
	 * Size of the file last sought by seekFile, and the byte count loadFileData reads.
	 */
	public static int currentFileSize;
	
	
	/**
	 * Linear search of the header keys; -1 when the key is absent.
	 */
	public static final int findFileIndex(short bfcFileNumber) {
		
		for (int i=0; i<fileCount; i++) {
			if (fileKeys[i]==bfcFileNumber) return i;
		}
		return -1;
	}
	
	/**
	 * When true, loading steps start a TimeTest timing.
	 */
	public static boolean logEnabled = false;
	
	/**
	 * Byte offset of bfcStream within its bank, advanced by every stream read and skip so seekFile
	 * can skip forward instead of reopening.
	 */
	public static int streamPosition = -1;
	/**
	 * Bank number bfcStream was opened on, or -1.
	 */
	public static int openBankId = -1;
	


	/**
	 * Table index of the file being read; the memory readers index fileCache with it.
	 */
	public static int currentFileIndex = -1;
	/**
	 * Selects whether the read methods take bytes from fileCache at memoryPosition or from
	 * bfcStream.
	 */
	public static boolean inMemory;
	public static byte[][] fileCache;
   public static int memoryPosition = 0;

	public static final void allocFileCache(int fileCount) {
		// One slot per table entry; null means not cached yet.
		fileCache = new byte[fileCount][]; 
		inMemory = false;
	}
	
	/**
	 * Reads a bank from its start, taking its entries in table order as stored back to back: each
	 * entry not flagged -2 is cached if missing, otherwise its bytes are skipped; entries flagged
	 * -2 are neither read nor skipped.
	 */
	public static final void openBank(int file) {
	
		try {

			// Any stream still open from another bank is closed first.
			if (bfcStream != null) closeStream();
			bfcStream = new DataInputStream(GameView.instance.getClass().getResourceAsStream("/" + file + ".bfc"));
			openBankId = file;
			streamPosition = 0;
		}
		
		catch(Exception e) { }
		
	
		for (int i=0; i<fileCount; i++) {
			if ((fileBanks[i]==file) && (fileFlags[i]!=-2)) {
	
				if (logEnabled) TimeTest.start();
	
	         if (fileCache[i]==null) {
	         	currentFileSize = fileSizes[i];
	            loadFileData(i);
	         } else {
	         	skipBytes(fileSizes[i]);
	         }
	      }
	   }
	   // The stream is closed once the bank is read, leaving streamPosition and openBankId as they
	   // were at the end.
	   closeStream();
	}


	public static final void loadFileData(int index) {
      
	   try {
	      // Points the memory readers at the new copy from byte 0, so reads after a load come from
	      // memory.
	      currentFileIndex = index;
	      inMemory = true;
	      memoryPosition = 0;
	      
	      fileCache[index] = new byte[currentFileSize];
	      int c = 0, count = 0, remaining = currentFileSize;
	      
	      // A single read may return fewer bytes than asked, so reading repeats until
	      // currentFileSize bytes have arrived.
	      while (remaining > 0) {
	 	         c = bfcStream.read(fileCache[index], count, remaining);
	           remaining = remaining - c;
	           count = count + c;
	      }
	               
	      // files stored at the same place in the same bank share the data
	      for (int i = 0; i < fileCount; i++) {
	         // Entries with the same bank and offset alias the one array, so the data is read and
	         // held once.
	         if (i != index && fileOffsets[i] == fileOffsets[index] && fileBanks[i] == fileBanks[index]) {
	         	fileCache[i] = fileCache[index];
	         }
	      }
	               
	      // The stream cursor moves by the bytes just consumed.
	      streamPosition = streamPosition + currentFileSize;
	   } catch (Exception e) {
	   }
	            
	}


   /**
    * Parallel arrays over the header entries: 16-bit key, flag byte (negative means read from the
    * stream rather than cached), 24-bit offset and size within the bank, and bank number.
    */
   public static short[] fileKeys;
   public static byte[] fileFlags;
   public static int[] fileOffsets;
   public static byte[] fileBanks;
   public static int[] fileSizes;
   public static int fileCount;
   
   
   /**
    * The CRC-16-CCITT polynomial, used for every file key.
    */
   private static int crcPolynomial = 0x1021;
   private static int[] crcTable = new int[256];
   
   
   /**
    * Header layout: an unsigned 16-bit entry count, then 10 bytes per entry: key (2), flag (1),
    * offset (3, big-endian), bank (1), size (3, big-endian); offset bytes 01 02 03 give 0x010203 =
    * 66051.
    */
   public static final void loadHeader() {
      openBankId = -1;
      streamPosition = 0;
      // The CRC table must be built before any name is turned into a key.
      initCrcTable();

         try {
	
            String headPath = "/" + "head" + "." + "bfc";
            bfcStream = new DataInputStream(headPath.getClass().getResourceAsStream(headPath));
            fileCount = bfcStream.readUnsignedShort();
            fileKeys = new short[fileCount];
            fileFlags = new byte[fileCount];
            fileOffsets = new int[fileCount];
            fileBanks = new byte[fileCount];
            fileSizes = new int[fileCount];

            int index = 0;
            while (index < fileCount) {
               fileKeys[index] = (short) bfcStream.readUnsignedShort();
               fileFlags[index] = bfcStream.readByte();
               fileOffsets[index] = bfcStream.readUnsignedByte() << 16 | bfcStream.readUnsignedByte() << 8 | bfcStream.readUnsignedByte();
               fileBanks[index] = (byte)bfcStream.readUnsignedByte();
               currentFileSize = bfcStream.readUnsignedByte() << 16 | bfcStream.readUnsignedByte() << 8 | bfcStream.readUnsignedByte();
               fileSizes[index] = currentFileSize;
               ++index;
            }
         
         } catch (Exception e) {
      }
      // The cache is sized to the entry count even if reading the header failed part way.
      allocFileCache(fileCount);
   
   
   }


   /**
    * Builds the usual MSB-first lookup table: for each byte value, eight shift steps, XORing in
    * the polynomial whenever the top bit of crc XOR data is set, masked to 16 bits.
    */
   public static final void initCrcTable() {

   	for (int value = 0; value < 256; value++) {
   	
   		int crc = 0;
   		int data = value << 8;
       
   		for (int bit = 0; bit < 8; ++bit) {
       
   			if (((crc ^ data) & 0x8000) != 0) {
   				crc = (crc << 1) ^ crcPolynomial;
   			} else {
   				crc = crc << 1;
   			}
       
   			data = data << 1;
   			crc = crc & 0xffff;
   		}
    	
   		crcTable[value] = crc;
    		
   	}
   }
   
   
   public static final short crc16(String key) {
      
   	// Starts from 0xffff and feeds each char as two bytes, high then low, so an ASCII name feeds a
   	// zero byte before each letter; names must match byte for byte, case included, to give the
   	// same key.
   	int crc = 0xffff;
      
   	int i = 0;
      
   	while (i < key.length()) {
        
   		char c = key.charAt(i);
        
   		crc = (crcTable[(crc >> 8 ^ (byte)(c >> 8)) & 0xff] ^ crc << 8) & 0xffff;
         
   		crc = (crcTable[(crc >> 8 ^ (byte)(c & 0xff)) & 0xff] ^ crc << 8) & 0xffff;
      
   		++i;
    	
   	}
   	
   	return (short)(crc & 0xffff);
   
   }

   public static final byte[] readFileBytesByName(String fileName) {
         
   	// Name lookup is by CRC: a name missing from the table returns null, as does any other name
   	// whose key collides with no entry.
   	return GameView.readFileBytes(crc16(fileName));
   }


   public static final byte[] readFileBytes(short bfcFileNumber) {

   	// Seeking either points at the cached copy or leaves the stream at the file's start; both let
   	// readBytes take currentFileSize bytes.
   	if (!seekFile(bfcFileNumber)) {
       return null;
   	}

   	byte [] data = new byte[currentFileSize];
   	readBytes(data, 0, currentFileSize);
         
   	return data;
   }


   // returns the cached copy of a file when it is held in memory, otherwise reads it
   public static final byte[] getFileBytes(short bfcFileNumber) {
   	// Returns the shared cached array when present, so callers that change it change the cache;
   	// the key must exist in the table, as the index is used unchecked.
   	int index = findFileIndex(bfcFileNumber);
   	if (fileCache[index] != null) return fileCache[index];
   	return readFileBytes(bfcFileNumber);
   }


   public static final short[] readShortArrayByName(String fileName) {
         
   	return GameView.readShortArray(crc16(fileName));
   }


   public static final short[] readShortArray(short bfcFileNumber)
   {

   	if (!seekFile(bfcFileNumber)) {
         return null;
     }

     // Reads size/2 big-endian shorts; an odd last byte is left unread.
     short [] data = new short[currentFileSize/2];

     for (short i=0;i<data.length;i++) {
         data[i] = readS16();
     }

     return data;
   }

   public static final boolean openFileByName(String fileName) {
         
   	short bfcFileNumber = crc16(fileName);
         
   	// The bank store is tried first; if the key is absent, seekFile has already switched the
   	// readers to stream mode, so read calls after the fallback below use the jar resource stream.
   	boolean result = seekFile(bfcFileNumber);
         
   	// If the file is found in the bfc it is opened, otherwise try to open it from the jar file.
      if (result) { 
      	return true;
      }
                  
      try {

   		String path = "/" + fileName;
   		InputStream stream = path.getClass().getResourceAsStream(path);
                        
         if (stream == null) return false;
         
         GameView.bfcStream = new DataInputStream(stream);
         
         return true;
         
      }
      catch (Exception ex) {
        	return false;
      }

   }
   
	public static final boolean sameFileKeyByName(String name1, String name2)	{
            
		// Two names refer to the same data when their keys share bank and offset; both keys must
		// be in the table.
		short fileNumber1 = crc16(name1);
	   short fileNumber2 = crc16(name2);

	   return sameFileGroup(fileNumber1, fileNumber2);

	}
	
	public static final boolean sameFileGroup(short bfcFileNumber1, short bfcFileNumber2)	{
		int fileID1 = findFileIndex(bfcFileNumber1);
		int fileID2 = findFileIndex(bfcFileNumber2);

		if (fileBanks[fileID1] == fileBanks[fileID2] && fileOffsets[fileID1] == fileOffsets[fileID2]) return true;
		else return false;

	}

	public static final short[] findGroupKeys(short bfcFileNumber) {
		// Counts the entries sharing this key's bank and offset, then fills an array of their keys
		// in table order; the result includes the key itself.
		int groupedFileIndex = findFileIndex(bfcFileNumber);
			
		int count = 0;
		for (int i = 0; i < fileCount; i++)	{
			if (fileBanks[groupedFileIndex ] == fileBanks[i] && fileOffsets[groupedFileIndex ] == fileOffsets[i]) count++;
		}
		
		short [] groupedFiles = new short[count];
		int o = 0;
			
		for (int i = 0; i < fileCount; i++)	{
			if (fileBanks[groupedFileIndex ] == fileBanks[i] && fileOffsets[groupedFileIndex ] == fileOffsets[i]) {
				groupedFiles[o] = fileKeys[i];
				o++;
			}
		}
		
		return groupedFiles;
	}

	public static final String hexKey(short bfcFileNumber)
	{
		// toHexString sign-extends a negative short to 8 digits, so only the last 4 are kept:
		// (short)-1 gives "0xFFFF", and 26 gives "0x001A" after padding.
		String fileHex = (Integer.toHexString(bfcFileNumber).toUpperCase());
		
		if (fileHex.length() > 4) {
			int len = fileHex.length();
			fileHex = fileHex.substring(len - 4);
		}
		
		while (fileHex.length() < 4) {
			fileHex = "0" + fileHex;
		}
	
		fileHex = "0x" + fileHex;
		
		return fileHex;
			
	}
      
   

   public static final boolean seekFile(short bfcFileNumber) { 
   
   	if (logEnabled) TimeTest.start();
   
      int index = findFileIndex(bfcFileNumber);
   
      // The first touch of an uncached file loads its whole bank, caching every entry not flagged
      // -2.
      if (index >= 0 && fileCache[index]==null) openBank(fileBanks[index]);
      
      
      // Reset the memory cursor and mode before deciding which source serves this file.
      currentFileIndex = index;
      memoryPosition = 0;
      inMemory = false;
      
      // A cached file is read from memory at offset 0.
      if (index >= 0 && fileCache[index] != null) {
      	currentFileSize = fileSizes[index];
         inMemory = true;
         return true;
      }
            
      if (index!=-1) {
      	currentFileSize = fileSizes[index];
         
         // The open stream is reused only when it is on the same bank and has not passed the file,
         // otherwise the bank is reopened and skipped to the offset.
         if ((openBankId == fileBanks[index]) && (streamPosition <= fileOffsets[index])) {
         	skipBytes(fileOffsets[index] - streamPosition);
            // A negative flag leaves the stream at the file's first byte for the caller; other
            // files are copied into the cache and read from memory.
            if (fileFlags[index] < 0) return true;
            if (fileCache[index]==null) loadFileData(index);
            return true;
         } else {
	         try {
	            if (bfcStream != null) closeStream();
	            bfcStream = new DataInputStream(GameView.instance.getClass().getResourceAsStream("/" + fileBanks[index] + ".bfc"));
	            bfcStream.skip(fileOffsets[index]);
	            openBankId = fileBanks[index];
	            streamPosition = fileOffsets[index];
	            if (fileFlags[index] < 0) return true;
	            if (fileCache[index]==null) loadFileData(index);
	            return true;
	         }
		      catch (Exception e) {
	             return false;
		      }
         }
      }
      return false;
   }

   public static final void skipBytes(int bytes) { 
        
      // In memory only the cursor moves; no bounds are checked.
      if (inMemory) {
      	memoryPosition = memoryPosition + bytes;
         return;
      }
                
      // skip may move fewer bytes than asked, so it repeats until the count reaches zero;
      // streamPosition is advanced by the full amount up front.
      streamPosition = streamPosition + bytes;
      
      try {
      	while (bytes > 0) bytes = (int)(bytes - bfcStream.skip(bytes));
      }
      catch (Exception e) { }
   }


   public static final byte[] readBytes(byte[] data, int index, int length)  {        
               
   	// Copies from the cache at the cursor; the stream branch instead loops until length bytes are
   	// read, returning null if the stream fails.
   	if (inMemory) {
   	   System.arraycopy(fileCache[currentFileIndex], memoryPosition, data, index, length);
	      memoryPosition += length;
   	   return data;                 
   	}
               
   	streamPosition += length;
    
  
      try {
	
	   	int c = 0;
	            
	   	while (length > 0) {
	   		c = bfcStream.read(data, index, length);
	   		length = length - c;
	   		index = index + c;
	   	}
	
	      return data;
              
      }
      
      catch (Exception ex) { }

      return null;
   }

   public static final int readU16() { 
        
   	if (inMemory) {
	   	// Big-endian unsigned: bytes 0x12 0x34 give 4660; the stream branch returns -1 on failure,
	   	// which no valid value can equal.
	   	int res = (fileCache[currentFileIndex][memoryPosition] & 0xff)<<8 | fileCache[currentFileIndex][memoryPosition+1] & 0xff;
	      memoryPosition = memoryPosition + 2;
	      return res;
	                
   	} else {
   		streamPosition = streamPosition + 2;
      
      try {
         return bfcStream.readUnsignedShort();
      }
	      catch (Exception ex) { } 
	   }
      
		return -1;
   }

   public static final short readS16() { 

   	if (inMemory) {
			// The high byte is not masked, so its sign carries: bytes 0xFF 0xFE give -2.
			short result = (short) (fileCache[currentFileIndex][memoryPosition]<<8|(fileCache[currentFileIndex][memoryPosition + 1] & 0xff));
			memoryPosition = memoryPosition + 2;
			return result;
		}

   	streamPosition = streamPosition + 2;
       
     	try {
         return bfcStream.readShort();
    	}
	    	catch (Exception ex) { } 
	    	return -1;
   }

   public static final int readU8() { 
        
   	if (inMemory) {
	   	// Masking gives 0 to 255; -1 signals a stream failure.
	   	int res = fileCache[currentFileIndex][memoryPosition] & 0xff;
	      memoryPosition = memoryPosition + 1;
	      return res;
	                
   	} else {
   		streamPosition = streamPosition + 1;
      
      try {
         return bfcStream.readUnsignedByte();
      }
	      catch (Exception ex) { } 
	   }
      
		return -1;
   }

   public static final byte readS8() { 

   	if (inMemory) {
			byte result = fileCache[currentFileIndex][memoryPosition];
			memoryPosition = memoryPosition + 1;
			return result;
		}

   	streamPosition = streamPosition + 1;
       
     	try {
         return bfcStream.readByte();
    	}
	    	catch (Exception ex) { } 
	    	return -1;
   }
   
   public static final int readInt32() { 

   	if (inMemory) {
			// Big-endian signed 32-bit; the top byte keeps its sign, so 0xFF 0xFF 0xFF 0xFE gives
			// -2.
			int result = fileCache[currentFileIndex][memoryPosition]<<24 | 
							 (fileCache[currentFileIndex][memoryPosition + 1] & 0xff)<<16 | 
							 (fileCache[currentFileIndex][memoryPosition + 2] & 0xff)<<8 | 
							 (fileCache[currentFileIndex][memoryPosition + 3] & 0xff);
							 
			memoryPosition += 4;
			return result;
		}

   	streamPosition += 4;
       
     	try {
         return bfcStream.readInt();
    	}
	    	catch (Exception ex) { } 
	    	return -1;
   }


   public static final void closeStream()
   {
      // Errors on close are ignored and the field is cleared, so a later open starts fresh.
      try { bfcStream.close(); } catch (Exception e) { }
      bfcStream = null;
   }

   /**
    * Per-font arrays, indexed by the font number given to loadFont: strip image, average glyph
    * width, gap between letters, height, gap between lines, each glyph's x within the strip, and
    * each character's advance.
    */
   public static Image[] glyphImages;
   public static int[] glyphWidths;
   public static int[] glyphSpacing;
   public static int[] glyphHeights;
   public static int[] glyphLineGaps;
   public static short[][] glyphOffsets;
   public static byte[][] glyphAdvances;
   

	public static final void initGlyphs(int glyphCount) {
	
		// Must precede loadFont; each array holds glyphCount fonts.
		charIndexMap = new short [glyphCount][];
		glyphWidths = new int [glyphCount];
		glyphHeights = new int [glyphCount];
		glyphSpacing = new int [glyphCount];
		glyphImages = new Image [glyphCount];
		glyphLineGaps = new int [glyphCount];
	
		glyphOffsets = new short [glyphCount][];
		glyphAdvances = new byte [glyphCount][];
	
	}


	/**
	 * Per font, maps a character code minus 30 to the glyph's position in the strip, -1 where the
	 * font has no glyph; 230 entries cover codes 30 to 259.
	 */
	private static short charIndexMap[][];
	
	// load a bitmap font: its image, the advance of each character and the character map
	public static final void loadFont(int index, short imageKey, short paletteKey, short advanceKey,  
		byte defaultAdvance, short mapKey, int gapBetweenChars, int gapBetweenLines) {
		
		// Every code starts unmapped with defaultAdvance; then each map entry i links code
		// mapData[i] to strip glyph i with advance advanceValues[i].
		charIndexMap[index] = new short [230];
		glyphAdvances[index] = new byte[230];
		byte[] advanceValues = GameView.readFileBytes(advanceKey);

		short[] mapData = GameView.readShortArray (mapKey);
		int itemCount = mapData.length;

		glyphImages[index] = loadImage(imageKey,paletteKey);
		glyphOffsets[index] = new short[itemCount];
		
   	for(short j = 0; j < 230; j++) {
   		charIndexMap[index][j] = -1;
   		glyphAdvances[index][j] = defaultAdvance;
   	}
	   
   	short x = 0;
   	for(short i = 0; i < itemCount; i++){
   		// Codes are stored offset by 30, so 'A' (65) lands at 35.
   		int k = mapData[i] - 30;
   		charIndexMap[index][k] = i;
   		glyphAdvances[index][k] = advanceValues[i];
   		// Glyph x positions are running sums of the advances: advances 5, 6, 4 give offsets 0, 5,
   		// 11.
   		glyphOffsets[index][i] = x;
   		x = (short)(x + advanceValues[i]);
	  }
	
		glyphHeights[index] = glyphImages[index].getHeight();
	
		// The strip width divided by the glyph count gives an average width, used for fixed-width
		// measuring and for the on-screen test in drawText.
		glyphWidths[index] = glyphImages[index].getWidth() / itemCount;
	
		glyphSpacing[index] = gapBetweenChars;
		glyphLineGaps[index] = gapBetweenLines;
	
	}

   public static final int measureText(String text, int imageGroupIndex) {

      int textLengthPixels = 0;
      // Without per-character advances, each character takes the average width plus the gap, less
      // one trailing gap: 4 chars, width 6, gap 1 give 27.
      if (glyphAdvances[imageGroupIndex] == null) {
         textLengthPixels = text.length() * (glyphWidths[imageGroupIndex] + glyphSpacing[imageGroupIndex]) - glyphSpacing[imageGroupIndex];
      } else {
   
         int max = 0;
         int i = 0;
          
         int len = text.length();
         
         while (i < len) {

            // Each code is shifted by 30 to index the advance table, so codes below 30, such as
            // '\n', fall outside it.
            int chr = text.charAt(i) - 30;

            max = max + glyphAdvances[imageGroupIndex][chr];

            ++i;
         }
          
         i = i - 1;
          
         // Advances are summed with one gap between each pair: advances 5 and 6 with gap 1 give
         // 12; an empty string gives minus one gap.
         textLengthPixels = max + i * glyphSpacing[imageGroupIndex];
         
      }
      return textLengthPixels;
   }

public static final int charsFitting(int textLengthPixels, int imageGroupIndex) {
   // Fixed-width count: pixels plus one gap over width plus gap, so 20 px with width 6 and gap 1
   // gives 21 / 7 = 3.
   return (textLengthPixels + glyphSpacing[imageGroupIndex]) / (glyphWidths[imageGroupIndex] + glyphSpacing[imageGroupIndex]);
}

   public static final int fitTextCount(int textLengthPixels, int imageGroupIndex, String text, int startIndex) {

      // Takes characters from startIndex while their advances still fit, each followed by a gap:
      // 20 px with advances of 6 and gap 1 leaves 13, then 6, then -1, so 3 fit.
      if (glyphAdvances[imageGroupIndex] == null) return charsFitting(textLengthPixels, imageGroupIndex);
         
      int len = text.length();
      
      int i = startIndex;
       
      while (i < len) {
      	
         int chr = text.charAt(i) - 30;
          
         // A control character below code 30 ends the run and is counted, so a newline is consumed
         // with the line it ends.
         if (chr < 0) return i - startIndex + 1;
         
         int lengthRounded = textLengthPixels - glyphAdvances[imageGroupIndex][chr];
         
         if (lengthRounded < 0) break;
         
         textLengthPixels = lengthRounded - glyphSpacing[imageGroupIndex];
         
         ++i; 
      	
      }

      return i - startIndex;

   }

   public static final int drawTextAligned(int x, int y, int boxWidth, String text, int imageGroupIndex, boolean centered) {

      // Returns -2 if the font image is not loaded, else 1; the caller's clip is saved and
      // restored around the drawing.
      if (glyphImages[imageGroupIndex] == null) return -2;
         
      int clipH = bufferGraphics.getClipHeight();
      int clipW = bufferGraphics.getClipWidth();
      int clipX = bufferGraphics.getClipX();
      int clipY = bufferGraphics.getClipY();
      
      int textLengthPixels = measureText(text, imageGroupIndex);
      
      // Clips to the box so scrolled text is cut at its edges.
      bufferGraphics.setClip(x, y, boxWidth, glyphHeights[imageGroupIndex]);
      
      if (boxWidth >= textLengthPixels) { //if the text fits in the box, optionally center it
         if (centered) {
            x += (boxWidth - textLengthPixels) / 2;
         }
      } else {
         // text is too wide: scroll it back and forth over a 6 second cycle
          
         int millis = (int)((System.currentTimeMillis() % 6000L - 3000L));
          
         // The time in the 6 s cycle is turned into an offset from -2000 to 0: full left shift for
         // 1 s around each cycle start, none for 1 s around its middle, and linear in between.
         if (millis > 0) millis = -millis;
         
         if (millis < -2500) millis = -2500;
         
         if (millis > -500) {
             millis = 0;
         } else {
             millis += 500;
         }

         // The offset scales the overflow: 40 px too wide with -1000 shifts the text 20 px left;
         // -2000 shifts it by the whole 40.
         x += millis * (textLengthPixels - boxWidth) / 2000;
          
      }

      drawText(x, y, text, imageGroupIndex);
      
      bufferGraphics.setClip(clipX, clipY, clipW, clipH);
      
      return 1;
   }

	// draws word-wrapped text inside a box and returns the index where drawing stopped
	public static final int drawWrapped(int x, int y, int boxWidth, int boxHeight, String text, int imageGroupIndex, int startIndex, int length, boolean centered) {
	
		if (glyphImages[imageGroupIndex] == null) return -2;
	
		// Draws lines until the text or the box runs out, skipping leading spaces on each line;
		// the returned index is where the next page should start.
		int textLength = text.length();
		int i = startIndex;
		int bottomEdge = y + boxHeight - (glyphHeights[imageGroupIndex] + glyphLineGaps[imageGroupIndex] - 1);
		
		boolean wrapping = false;
	
		boolean emptyLine = true;
		int newLineCount = 0;
	
		while (i < textLength && y < bottomEdge) { 
		
			switch (text.charAt(i)) {
				case ' ':
					i = i + 1;
					break;
	
					case '\n':
					// The first newline after a line of text adds no space, as drawing already
					// moved down; each further newline in a row adds a blank line, and newlines
					// before any text are skipped.
					if (emptyLine != true) {
						if (newLineCount > 0) {
							y = y + (glyphHeights[imageGroupIndex] + glyphLineGaps[imageGroupIndex]);
							if (y > bottomEdge) return i;

						}
					}
					newLineCount = newLineCount + 1;
					i = i + 1;
					break;
				default:
					newLineCount = 0;
					wrapping = true;
			}
			
			if (wrapping) {
				wrapping = false;
				emptyLine = false;
	
				// capIndex bounds the chars that fit; the scan below stops at a newline or
				// remembers the last space before it.
				int capIndex = i + fitTextCount(boxWidth, imageGroupIndex, text, i);
				if (capIndex > textLength) capIndex = textLength;
	
				int lastSpaceIndex = -1;
		
				int j = i;
	
			  	while (j < capIndex) {
			  		if (text.charAt(j) == '\n') {
			  			lastSpaceIndex = j;
						break;
					}
	
					if (text.charAt(j) == ' ') lastSpaceIndex = j;
		  			j = j + 1;
				}
		
				// If the cut falls inside a word and a space was seen, the line ends at that space
				// instead.
				if (j < textLength) {
					if ((lastSpaceIndex > 0) && (text.charAt(j) != ' ')) j = lastSpaceIndex;
				}
					
				// Stops at the length limit: textLength is set to 0 so the loop ends after this
				// line.
				if (j >= length) {
					j = length;
					textLength = 0;
				}
	            
	          	if (i > j) i = j;
	              
	          	String line = text.substring(i, j);
				i = j;
	
				if (centered) {
					drawText(x + (boxWidth - measureText(line, imageGroupIndex)) / 2, y, line, imageGroupIndex);
				} else {
					drawText(x, y, line, imageGroupIndex);
				}
				
				y = y + (glyphHeights[imageGroupIndex] + glyphLineGaps[imageGroupIndex]);
			}
		}
	
		// A stop on a space returns the index past it, so the next page does not start with it.
		if (i < textLength && text.charAt(i) != ' ') return i;
	
		return i + 1;
	
	}	

	public static final void drawText(int x, int y, String text, int imageGroupIndex) {

		// Nothing is drawn without the font image; the caller's clip is restored at the end.
		if (glyphImages[imageGroupIndex] == null) return;
	
		int clipH = bufferGraphics.getClipHeight();
		int clipW = bufferGraphics.getClipWidth();
		int clipX = bufferGraphics.getClipX();
		int clipY = bufferGraphics.getClipY();
	
		// The whole line is skipped when it lies fully above or below the clip.
		if (y + glyphHeights[imageGroupIndex] < clipY || clipY + clipH < y) {
			return;
	 	}

		int textLength = text.length();
		
		if (x == -1000) {
       	// -1000 centers the text on the 240 px screen.
       	x = (240 - measureText(text, imageGroupIndex)) / 2;
    	}
	
		int tempY = y;
		int tempH = glyphHeights[imageGroupIndex];
	
		if (clipY > tempY) { // trim the part of the line above the clip area
			tempH = tempH - (clipY - tempY);
			tempY = clipY;
		}
	
		// Trims the letter height so glyphs do not paint below the clip.
		if (y + tempH > clipY + clipH) tempH = clipY + clipH - tempY;
         
		int x2 = x;
	
		int i = 0;
		// draw each letter one at a time
		while (i < textLength) {
	
			int chr = text.charAt(i) - 30;
			// Letters only start drawing within 0 to 240 px of the screen; codes below 30 are
			// passed over without moving x.
			if (x2 <= 240 && (x2 + glyphWidths[imageGroupIndex]) >= 0 && chr >= 0) {
				short chidx = charIndexMap[imageGroupIndex][chr];
				// A character with no glyph moves x by the average width, or by the advance stored
				// for code 30 when the font has advances.
				if (chidx == -1) {
					
					if (glyphAdvances[imageGroupIndex] == null) {
						x2 = x2 + (glyphWidths[imageGroupIndex] + glyphSpacing[imageGroupIndex]);
					} else {
						x2 = (x2 + glyphAdvances[imageGroupIndex][0] + glyphSpacing[imageGroupIndex]);
					}
				} else {
					int letterWidth;
					int charx = x2;
					
					if (glyphAdvances[imageGroupIndex] == null) {
						letterWidth = glyphWidths[imageGroupIndex];
					} else {
						letterWidth = glyphAdvances[imageGroupIndex][chr];
					}
					
					// Each letter gets its own clip, narrowed where it crosses the caller's clip;
					// letters fully to the right end the line.
					if (charx >= clipX && charx + letterWidth <= clipX + clipW) {
						// char is whithin the clip area
					} else {
						if (charx + letterWidth < clipX) {
						//letter is on the left of the clip area
						++i;
						continue;
						}
						if (charx > clipX + clipW) { 
							//letter is on the right of the clip area
							break;
						}
					
						if (charx < clipX) {
							letterWidth = letterWidth - (clipX - charx);
							charx = clipX;
						}
										
						if (charx + letterWidth > clipX + clipW) letterWidth = clipX + clipW-charx;
							
					}
					
					// The clip exposes one glyph while the whole strip is drawn shifted left by
					// that glyph's position.
					bufferGraphics.setClip(charx, tempY, letterWidth, tempH);
						
					if (glyphAdvances[imageGroupIndex] != null) {
	
						bufferGraphics.drawImage(glyphImages[imageGroupIndex],x2 - glyphOffsets[imageGroupIndex][chidx],y,0);
						x2 = (x2 + glyphAdvances[imageGroupIndex][chr] + glyphSpacing[imageGroupIndex]);
	
					} else {
	
						bufferGraphics.drawImage(glyphImages[imageGroupIndex],x2 - glyphWidths[imageGroupIndex] * chidx, y, 0);
						x2 = (x2 + glyphWidths[imageGroupIndex] + glyphSpacing[imageGroupIndex]);
						
					}
	
				}
			}
			
			++i;
			
		}
	
		bufferGraphics.setClip(clipX, clipY, clipW, clipH);
	
	}

   // select the file the string tables are read from

   public static short currentFileKey;

   /**
    * Changing the string file drops the cached table so no strings from the previous file are
    * served.
    */
   public static final void setFileKey(short key) {
      clearStringCache();
      currentFileKey = key;
   }

   /**
    * The last fully loaded table and the flag stored before each string; cachedTableIndex names
    * that table, -1 when none is cached.
    */
   public static String[] stringTable;
   public static byte[] stringFlags;
   public static int cachedTableIndex = -1;
   /**
    * Result of the last single-string load, returned by getString.
    */
   public static String lastString;
	

   public static final void clearStringCache() {
      stringTable = null;
      lastString = null;
      cachedTableIndex = -1;
   }

   public static final String[] loadStringTable(int tableIndex, int stringIndex) {
   	   // A full-table request for the cached table returns it without reading.
   	   if (stringIndex < 0 && tableIndex == cachedTableIndex) {
   	   	return stringTable;
   		}

   	if (!seekFile(currentFileKey)) {
   		stringTable = null;
   		stringFlags = null;
   	}

   	// File layout: char width type (1 for 8-bit, else 16-bit), table count, a 16-bit offset per
   	// table, then each table: a string count and 4 index bytes per string (length, offset),
   	// followed by the strings.
   	int type = readU8();
   	int numTables = readU8();

   	if (tableIndex >= numTables) {
   		return stringTable;
   	}

   	// For table 1 of 3: skip 2 bytes, read its offset, then skip (3 - 1 - 1) * 2 + offset bytes to
   	// reach its string count.
   	skipBytes(tableIndex * 2);

   	int tableOffset = readU16();

   	skipBytes((numTables - tableIndex - 1) * 2 + tableOffset);

   	int numStrings = readU16();

   	int[] lenArray = new int[numStrings];

   	// With stringIndex below 0 the whole table is read and cached; the second index field is not
   	// needed, as strings are then read one after another.
   	if (stringIndex < 0) {
   		stringTable = new String[numStrings];
   		stringFlags = new byte[numStrings];
   		cachedTableIndex = tableIndex;

   		for (int i = 0; i < numStrings; i++) {
   			lenArray[i] = readU16();
   			readU16();
			}
		} else {
	  		if (stringIndex >= numStrings) return stringTable;

  			// A single string: skip to its index entry, read its length, then skip the remaining
  			// entries plus its stored offset to reach its data.
  			skipBytes(stringIndex * 4);

		  	lenArray[0] = readU16();

		   	skipBytes((numStrings - stringIndex - 1) * 4 + readU16());

	   }

		for (int i = 0; i < numStrings; i++) {
			       // The stored length counts the flag before the string, hence the minus one; the
			       // flag is one byte for 8-bit tables and two otherwise.
			       lenArray[i] = lenArray[i] - 1;
     		   
     		   	// flag value stored before each string
			       int bits = 0;

			       char[] strArray = new char[lenArray[i]];

			       if (type == 1) {
			       	bits = readU8();
						for (int j = 0; j < lenArray[i]; j++) strArray[j] = (char)readU8();
			       }	else {
					
						bits = readU16();
						for (int j = 0; j < lenArray[i]; j++) strArray[j] = (char)readU16();
			       }   
            
			       String str = String.valueOf(strArray);

			       // A single-string read stops after one string, leaving the cached table
			       // untouched.
			       if (stringIndex >= 0) {
			        	lastString = str;
			       		break;
			       }
			       stringFlags[i] = (byte)bits;
			       stringTable[i] = str;
			    
		}

   	return stringTable;
   }

   public static final String getString(int tablePlusIndexPacked) {
   	
		// The packed id holds the table in its high 16 bits and the index in its low 16: 0x30005
		// is string 5 of table 3.
		if (stringTable != null && cachedTableIndex == (tablePlusIndexPacked >> 16)) {
			return stringTable[tablePlusIndexPacked & 0xffff];
		}

		// Any other table is not cached; only the one string is read.
		loadStringTable(tablePlusIndexPacked >> 16,tablePlusIndexPacked & 0xffff);
		
		return lastString;
		
		
	}

   
   
	public static final int mulFixed(int a, int b) {
   	// 16.16 fixed point: 0x18000 (1.5) times 0x20000 (2.0) gives 0x30000 (3.0); the long product
   	// keeps the middle bits.
   	long result =  	((long)a * b) >> 16;
   	return (int)result;
	}

	public static final int divFixed(int a, int b) {
	   	// 16.16 division, with the dividend widened first; b of 0 throws ArithmeticException.
	   	return (int) (((long)a << 16) / b);
	}
   
   /**
    * Menu state: the current scene, the scene of the previous selectScene call and the highlighted
    * item.
    */
   private static int prevSceneIndex;
   private static int sceneIndex;
   private static int selectedItem;

   private static int[][][] itemActions;	// packed actions for each item in each scene
   private static int[][][] sceneActions;	// 0: actions applied when entering the scene, 1: actions applied when leaving it
   /**
    * Packed string id of each item's text, table in the high 16 bits.
    */
   private static int[][] itemTextIds;

   /**
    * Icon slot shown on the left and right soft keys for each item; a negative slot shows nothing.
    */
   private static byte[][] itemLeftIcons;
   private static byte[][] itemRightIcons;
   /**
    * Scene each scene's right soft key returns to.
    */
   private static int[] sceneBackTargets;
   /**
    * Packed string id of each scene's title, -1 when untitled.
    */
   private static int[] sceneTitleIds;
   private static boolean[] sceneIsTextPage;
   
   
   public static final int[] getEnterActions(int sceneIndex) {
      return sceneActions[sceneIndex][0];
   }

   public static final int[] getLeaveActions(int sceneIndex) {
      return sceneActions[sceneIndex][1];
   }

   // select the current menu scene and load its string table
   public static final void selectScene(int scene)
   {
      sceneIndex = scene;
      // The highlight resets to the first item only when the scene changes, so it survives
      // repeated calls for the same scene.
      if (prevSceneIndex != sceneIndex) {
         selectedItem = 0;
      }
      prevSceneIndex = sceneIndex;

      // Loads the whole string table of the first item's text, so getItemText finds the items in
      // the cache.
      loadStringTable(itemTextIds[sceneIndex][0] >> 16, -1);
   }

   // handles menu input and returns the packed actions to apply, or null if there are none
   public static final int[] resolveInput()
   {
      // Keys act on the frame they go down (held now, not held before); down (0x40) moves the
      // highlight on, up (0x20) moves it back, both clamped to the list.
      if ((keysHeld & 0x40) > 0 && (keysPrevious & 0x40) == 0) {
         ++selectedItem;

         if (selectedItem >= itemTextIds[sceneIndex].length) {
            selectedItem = itemTextIds[sceneIndex].length - 1;
         }
      }

      if ((keysHeld & 0x20) > 0 && (keysPrevious & 0x20) == 0) {
         --selectedItem;

         if (selectedItem < 0) {
            selectedItem = 0;
         }
      }

      byte iconLeft = itemLeftIcons[sceneIndex][selectedItem];
      byte iconRight = itemRightIcons[sceneIndex][selectedItem];
      
      // The left soft key, or fire when the item has a left icon, returns the item's actions; the
      // right soft key returns a back action.
      int clickedIcon = pickIconIndexWith(iconLeft, iconRight, true);
      
      if (clickedIcon == iconLeft && clickedIcon != -1) {
         return itemActions[sceneIndex][selectedItem];
      } else { if (clickedIcon == iconRight && clickedIcon != -1) {
         // Type 1 with the target as arg: back target 3 gives 65536 + 768 = 0x10300.
         return new int[] { 65536 + (sceneBackTargets[sceneIndex] << 8) }; // switch to this scene's back target
         }
      }

      // right: apply the item's first option action with +1
      if ((keysHeld & 0x10) > 0 && (keysPrevious & 0x10) == 0) {

			int i = 0;
			while (i < itemActions[sceneIndex][selectedItem].length) {
            // The first option action (type 2) of the item is returned with its low byte set to 1,
            // which decodeSignedByte reads as +1.
            if ((itemActions[sceneIndex][selectedItem][i] & 0xff0000) == 0x20000) {
               return new int[]{ (itemActions[sceneIndex][selectedItem][i] & 0xffff00) + 1 };
            }
            ++i;
         }
      }

      // left: apply the item's first option action with -1
      if ((keysHeld & 8) > 0 && (keysPrevious & 8) == 0) {
			int i = 0;
			while (i < itemActions[sceneIndex][selectedItem].length) {
            if ((itemActions[sceneIndex][selectedItem][i] & 0xff0000) == 0x20000) {
               // Low byte 255 decodes to -1 through decodeSignedByte.
               return new int[]{ (itemActions[sceneIndex][selectedItem][i] & 0xffff00) + 255 };
            }
            ++i;
         }
      }

      // No action this frame.
      return null;
   }

   // whether or not the scene is a text page (as opposed to a list of menu options)
   public static final boolean isTextPage()
   {
      // Text pages show one wrapped string in pages; other scenes are item lists.
      return sceneIsTextPage[sceneIndex];
   }

   // get the index of the selected item in a selectable list
   public static final int getSelectedIndex()
   {
      return selectedItem;
   }

   // set the index of the selected item in a selectable list
   public static final void setSelectedIndex(int selectedItem)
   {
      GameView.selectedItem = selectedItem;
   }

   // returns the number of text items in the scene
   public static final int getItemCount()
   {
      return itemTextIds[sceneIndex].length;
   }

   public static final String getSceneTitle() {
   	if (sceneTitleIds[sceneIndex] == -1) return null;

		return getString(sceneTitleIds[sceneIndex]);
   }

   // text of the item at index, or an empty string when out of range
   public static final String getItemText(int index) {
      return (index >= 0 && index < itemTextIds[sceneIndex].length) ? getString(itemTextIds[sceneIndex][index]) : "";
   }

   // get the packed actions of the item at index
   public static final int[] getItemActions(int index) {
      return itemActions[sceneIndex][index];
   }

   // extract the action type from the packed action
   public static final int getActionType(int actionPacked) {
      // Packed actions hold the type in bits 16 to 23, the arg in bits 8 to 15 and the param in
      // bits 0 to 7.
      return (actionPacked & 0xff0000) >> 16;
   }

   // extract the action arg from the packed action
   public static final int getActionArg(int actionPacked) {
      return (actionPacked & 0xff00) >> 8;
   }

   // extract the action param from the 8 least significant bits of the packed action as a signed value
   public static final int decodeSignedByte(int actionPacked) {
      int param = actionPacked & 0xff;
      if (param > 0x7f) {
         // 255 becomes 0xfe - 0xff = -1, while 0 to 127 pass through unchanged.
         param = 0xfe - param;
      }
      return param;
   }

   public static final void loadScenes(short bfcFileNumber) {
      
      // Scene file layout: a scene count byte, then each scene as read by loadScene.
      seekFile(bfcFileNumber);
   	
   	// read every scene; each loadScene call loads the data of one menu
   	int i = 0;
		int len = readU8();

		itemActions = new int[len][][];
		sceneActions = new int[len][][];
		itemTextIds = new int[len][];
		itemLeftIcons = new byte[len][];
		itemRightIcons = new byte[len][];
		sceneBackTargets = new int[len];
		sceneTitleIds = new int[len];
		sceneIsTextPage = new boolean[len];
		
		while (i < len) {
			loadScene(i);
			++i;
		}
		

   }

   private static void loadScene(int sceneIndex) {
     // Scene layout: item count, text-page flag (1 means true), back target, 32-bit title id, one
     // unused byte, enter and leave action lists, then per item a 32-bit text id, left and right
     // icon bytes and an action list.
     int itemCount = readU8();

		itemActions[sceneIndex] = new int[itemCount][];
		itemTextIds[sceneIndex] = new int[itemCount];
		itemLeftIcons[sceneIndex] = new byte[itemCount];
		itemRightIcons[sceneIndex] = new byte[itemCount];

		sceneIsTextPage[sceneIndex] = readU8() == 1;
		sceneBackTargets[sceneIndex] = readU8();

		sceneTitleIds[sceneIndex] = readInt32();

		readU8();

		sceneActions[sceneIndex] = new int[2][];
		sceneActions[sceneIndex][0] = readIntArray();
		sceneActions[sceneIndex][1] = readIntArray();

		for (int i = 0; i < itemCount; i++) {
         
			itemTextIds[sceneIndex][i] = readInt32();
			itemLeftIcons[sceneIndex][i] = readS8();
			itemRightIcons[sceneIndex][i] = readS8();

	     // followed by the item's packed actions
			itemActions[sceneIndex][i] = readIntArray();

		}

	}

	private static int[] readIntArray() {
		// A count byte followed by that many 32-bit values.
		int len = readU8();

		int[] arr = new int[len];

		for (int i = 0; i < len; i++) {
			arr[i] = readInt32();
		}

		return arr;
   }

   /**
    * Icon slots drawIcons shows on this frame, -1 for none; drawIcons resets them after drawing.
    */
   private static int leftIconIndex;
   private static int rightIconIndex;

   public static final int pickIconIndex(int iconLeft, int iconRight) {

      // Records the icons to show this frame and returns the one whose soft key went down now, or
      // -1.
      leftIconIndex = iconLeft;
      rightIconIndex = iconRight;

      if ((keysHeld & 0x80) > 0 && (keysPrevious & 0x80) == 0) {
         return iconLeft;
      }

      if ((keysHeld & 0x100) > 0 && (keysPrevious & 0x100) == 0) {
         return iconRight;
      }

      return -1;
   }

public static final int pickIconIndexWith(int iconLeft, int iconRight, boolean clickToResolve) {
   leftIconIndex = iconLeft;
   rightIconIndex = iconRight;
   
   if ((keysHeld & 0x80) > 0 && (keysPrevious & 0x80) == 0) {
      return iconLeft;
   }
   
   if ((keysHeld & 0x100) > 0 && (keysPrevious & 0x100) == 0) {
      return iconRight;
   }
   
   // Fire also selects the left icon, but only when asked to and when the item has one.
   if ((clickToResolve && iconLeft >= 0) && (keysHeld & 1) > 0 && (keysPrevious & 1) == 0) {
      return iconLeft;
   }
   
   return -1;
}


   public static final void drawIcons() {
      
      if (icons == null) {
         return;
      }
      
      if (leftIconIndex > -1) {
         // Icons sit in the bottom corners 2 px from the edges; each index is reset after drawing,
         // so they must be requested again every frame.
         bufferGraphics.drawImage(icons[leftIconIndex], 2, 318 - iconHeights[leftIconIndex], 0);
         leftIconIndex = -1;
      }
      if (rightIconIndex > -1) {
      	bufferGraphics.drawImage(icons[rightIconIndex], 238 - iconWidths[rightIconIndex], 318 - iconHeights[rightIconIndex], 0);
      	rightIconIndex = -1;
      }
      
   }

   public static int[] iconWidths;
   public static int[] iconHeights;
   public static Image[] icons;

   public static final void initIcons() {
      clearIcons();
      // Six icon slots; setIcon ignores indices outside them and does nothing before this runs.
      icons = new Image[6];
      iconWidths = new int[6];
      iconHeights = new int[6];
      leftIconIndex = -1;
      rightIconIndex = -1;
   }

   public static final void setIcon(int index, Image icon) {
		
      if (icons == null) {
         return;
      }
         
      if (index >= 0 && index < icons.length) {
         icons[index] = icon;
         // The size is cached for corner placement in drawIcons.
         iconWidths[index] = icon.getWidth();
         iconHeights[index] = icon.getHeight();
      }

   }

   public static final void clearIcons() {
      icons = null;
      iconWidths = null;
      iconHeights = null;
   }

	public static Graphics bufferGraphics; // the graphics all text and icons are drawn to

	private static Display display;
	public static boolean vibrateEnabled = true;


	/**
	 * Must be called before vibrate, which otherwise fails silently.
	 */
	public static final void setDisplay(Display display) {
		GameView.display = display;
	}
	
public static final void vibrate(int duration) {
	// Disabled in the options, or any failure, means no vibration.
	if (!vibrateEnabled) return;
	
	try {
		display.vibrate(duration);
	}
	catch (Exception e) { }
	
}

	/**
	 * The timer is the clock minus timerBase; timerPausedAt holds the frozen value, or -1 while
	 * running; timerElapsed is the last value returned.
	 */
	private static long timerBase;
	private static long timerPausedAt;
	private static long timerElapsed;

public static final void setTimer(long millis) {
   
   // Starts the timer at millis: set to 2000 ms, it reads 2000 right away and grows with the
   // clock.
   timerBase = System.currentTimeMillis() - millis;
   timerPausedAt = -1L;
   timerElapsed = timerBase;
   
}

// pause / resume the game's timer
public static final void pauseTimer(boolean pause) {
   
   // Calling with false while already running changes nothing.
   if (pause && timerPausedAt == -1L) { // need to pause, but not already paused
   	timerPausedAt = getTimerMillis(); // remember the timer value at the moment of pausing
   	return;
   }
      
   if (timerPausedAt != -1L) { // resume counting from the value the timer was paused at
   	// Resuming moves the base so counting continues from the frozen value: frozen at 5000, the
   	// timer reads 5000 at the moment of resuming.
   	timerBase = System.currentTimeMillis() - timerPausedAt;
      timerElapsed = timerBase;
      timerPausedAt = -1L;
   }
   
}

	public static final long getTimerMillis() { // returns the current timer value in milliseconds
		
		if (timerPausedAt == -1L) {
			
			long millis = System.currentTimeMillis() - timerBase;
			// A jump of more than a second since the last read is cut out: last 5000, now 7200, so
			// 2200 ms are added to the base and the timer reads about 5000 again.
			if (millis - 1000L > timerElapsed) { // more than a second since the last read
			timerBase += millis - timerElapsed; // drop the gap
			millis = System.currentTimeMillis() - timerBase; // recalculate
			}
			timerElapsed = millis;
			return millis;
			
		} else return timerPausedAt;		
		
	}
	
	public static final boolean isTimerPaused() {
		if (timerPausedAt == -1L) return false;
		else return true;
	}	

public static final void sleep(long millis) {
   
   try {
   	// Interruptions are ignored and the sleep just ends early.
   	Thread.sleep(millis);
   }
   
   catch(Exception e) { }
   
}

	// start timing a frame of the given length
	public static int frameDelay;
	/**
	 * setFrameDelay records the frame start; frameWait uses it.
	 */
	public static long frameStart, frameNow;
	
	public static final void setFrameDelay(int delay) {
		frameDelay=delay;
		frameStart=System.currentTimeMillis();
	}
	
	// sleep for whatever is left of the frame started by setFrameDelay
   
	public static final void frameWait() {
			
		frameNow=System.currentTimeMillis();
		
		// Sleeps only for what is left: delay 40 with 15 ms spent sleeps 25; an overrun frame does
		// not sleep.
		if (frameNow-frameStart<frameDelay) {
			sleep(frameDelay-(frameNow-frameStart));
		}
		
	}
	
/**
 * Held to 48 bits by the mask in nextRandom.
 */
private static long randomSeed; // use a 48-bit number

public static final void setRandomSeed(int seed) {
   randomSeed = seed;
}

public static final int nextRandom()
{
   // The 48-bit linear congruential step of java.util.Random; shifting the 48-bit value right by
   // 40 keeps its top 8 bits, so results run from 0 to 255.
   randomSeed = 25214903917L * randomSeed + 11L;
   randomSeed = randomSeed & 281474976710655L; // 48 bits
   return (int)(randomSeed >>> 40);
}

/*
* Key handling
*/

	public static int keysHeld = 0;
	/**
	 * Key bitmasks: keysDown follows press and release events, keysHeld is its snapshot at the
	 * last updateKeys and keysPrevious the one before, so a fresh press is held now but not
	 * previously.
	 */
	public static int keysPrevious = 0;
	public static int keysDown = 0;
	/**
	 * Bits of keys to clear from keysDown at the next updateKeys even without a release event.
	 */
	public static int keysTransient = 0;


	/**
	 * Row i gives bit 1 << i: fire 1, 0 2, right soft 4, left 8, right 0x10, up 0x20, down 0x40;
	 * the soft keys also set 0x80 and 0x100 in keyPressed.
	 */
	public static final short[][] keyCodes = {
		 {Canvas.KEY_NUM5, -6, -5},	//fire, left soft key
		 {Canvas.KEY_NUM0},			 //0
		 {-7}, //right soft key
		 {Canvas.KEY_NUM4, -3},	//Left
		 {Canvas.KEY_NUM6, -4},	//Right
		 {Canvas.KEY_NUM2, -1},	//Up
		 {Canvas.KEY_NUM8, -2},	//Down
	};
   


   public static final void updateKeys() {
		// A short sleep each update gives other threads time to run.
		sleep(5);
		
		keysPrevious = keysHeld;
		keysHeld = keysDown;
		
			// Transient keys are dropped right after the snapshot, so a soft key press shows as
			// held for exactly one update.
			keysDown = keysDown & ~keysTransient;
			keysTransient = 0;
			
	}
	   

	/*
	 * Map a key code to its key bit.
	 */

	private static int keyToMask(int c)
	{
		// Any unlisted key code maps to bit 20, which no check in this class tests.
		for (int i = 0; i < keyCodes.length; i++)
		{
			for (int j = 0; j < keyCodes[i].length; j++)
			{
				if (c == keyCodes[i][j])
				{
					return 1 << i;
				}
			}
		}
		return 1 << 20;
	}

	/*
	 * Receive keyPress and record corresponding key status.
	 */

	public final void keyPressed(int keyCode) {

		// Key events arrive on the event thread and only set bits; game code sees them after the
		// next updateKeys.
		keysDown = keysDown | keyToMask(keyCode);
		
		super.keyPressed(keyCode);

		// The left soft key sets bit 1 from the table and 0x80, both transient, so one press
		// counts as fire and as the left icon key for one update.
		if (keyCode == -6) {
			// left soft key: released automatically on the next key update
		   keysTransient |= 0x1;
			keysTransient |= 0x80;

			keysDown |= 0x80;
			
		}
		
		// The right soft key likewise sets 4 and 0x100 for one update.
		if (keyCode == -7) {
			// right soft key: released automatically on the next key update
		   keysTransient |= 0x4;
			keysTransient |= 0x100;

			keysDown |= 0x100;
			  
			  
		}

	}

	/*
	 * Receive keyRelease and record corresponding key status.
	 */

	public final void keyReleased(int keyCode) {

		// Clears the key's bit; soft keys are also cleared by updateKeys through keysTransient.
		keysDown = keysDown & ~keyToMask(keyCode);
		super.keyReleased(keyCode);

	}
	
  public static final void waitForKey(int waitForKey, int timeout) { 
      	
      // The key must first be seen up, then go down and up again; a key already held on entry does
      // not end the wait, and timeout in ms ends it regardless.
      boolean wasReleased = false;

      long endTime = System.currentTimeMillis() + timeout;
        
		while (System.currentTimeMillis() < endTime) {
		
			System.gc();
			sleep(10);  
			updateKeys();

			// Ends on the release that follows a press seen after the key was up.
			if (wasReleased == true && (keysPrevious & waitForKey) > 0 && (keysHeld & waitForKey) == 0) {
	            break;
	      }

	      if (wasReleased == false && (keysHeld & waitForKey) == 0 && (keysPrevious & waitForKey) == 0) {
	      	wasReleased = true;
	      }

			
	   }

	}       

   // rebuild a displayable image stream from a packed bfc image and its palette file
   public static final byte[] buildWrappedStream(byte[] bfcFileData, short bfcFileNumber) {
      
   	// The template file is read once and kept; the palette file key selects colors and format
   	// bytes.
   	if (headerTemplate==null) headerTemplate = GameView.readFileBytes((short)-8473);
   	
      loadHeaderBlock(bfcFileNumber);

      // Only data whose first byte has both low bits set is rebuilt; other data gives null.
      if ((bfcFileData[0] & 0x3) != 3) {
         return null;
      }

      int dataLength = bfcFileData.length - 18;
      // Output size: 33 header bytes, 12 plus palette bytes, 13 optional bytes when flag bit 0 is
      // set, 16 plus data bytes, and a 12-byte tail; 16 colors, no flag and 100 data bytes give 33
      // + 60 + 116 + 12 = 221.
      byte[] output = new byte[33 + (12 + paletteCount * 3) + 13 * (headerFlags & 0x1) + (12 + dataLength + 4) + 12];
      int index = 0;
      
      // The first 29 template bytes are copied, then data bytes 2-3 and 4-5 overwrite positions 18
      // and 22, and data bytes 6 to 9 follow at 29.
      System.arraycopy(headerTemplate, 0, output, 0, 29);
      System.arraycopy(bfcFileData, 2, output, 18, 2);
      System.arraycopy(bfcFileData, 4, output, 22, 2);
     
      System.arraycopy(bfcFileData, 6, output, 29, 4);
      System.arraycopy(intToBytes(paletteData.length), 0, output, 33, 4);
      System.arraycopy(headerTemplate, 42, output, 37, 4);
      // From here each block is appended at lastEndOffset: palette length, 4 template bytes, the
      // palette, chunkValue, the optional 13 template bytes, the data length plus 4, 4 template
      // bytes, the data, data bytes 14 to 17 and 10 to 13, then the 12-byte template tail.
      int lastEndOffset = 37 + 4;

      index = lastEndOffset;
      lastEndOffset = index + paletteData.length;
      System.arraycopy(paletteData, 0, output, index, paletteData.length);
     
      index = lastEndOffset;
      lastEndOffset = index + 4;
      System.arraycopy(intToBytes(chunkValue), 0, output, index, 4);
      
      if ((headerFlags & 0x1) == 1) {
         index = lastEndOffset;
         lastEndOffset = index + 13;
         System.arraycopy(headerTemplate, 29, output, index, 13);
      }

      index = lastEndOffset;
      lastEndOffset = index + 4;
      System.arraycopy(intToBytes(dataLength + 4), 0, output, index, 4);
     
      index = lastEndOffset;
      lastEndOffset = index + 4;
      System.arraycopy(headerTemplate, 46, output, index, 4);

      index = lastEndOffset;
      lastEndOffset = index + dataLength;
      System.arraycopy(bfcFileData, 18, output, index, dataLength);

      System.arraycopy(bfcFileData, 14, output, lastEndOffset, 4);

      lastEndOffset = lastEndOffset + 4;
      System.arraycopy(bfcFileData, 10, output, lastEndOffset, 4);

      index = lastEndOffset + 4;
      lastEndOffset = index + 12;
      System.arraycopy(headerTemplate, 52, output, index, 12);

      // The palette is dropped after each use; every call rereads it through loadHeaderBlock.
      paletteData = null;
      System.gc();

      return output;

   }

   public static final byte[] intToBytes(int value) {
   	
   	byte[] itb = new byte[4];
   	// Big-endian bytes: 0x01020304 gives 1, 2, 3, 4.
   	itb[0] = (byte)(value >> 24 & 0xff);
   	itb[1] = (byte)(value >> 16 & 0xff);
   	itb[2] = (byte)(value >> 8 & 0xff);
   	itb[3] = (byte)(value & 0xff);
   	return itb;
   	
   }

	/**
	 * Template bytes copied into every rebuilt image; loaded on first use.
	 */
	private static byte[] headerTemplate;
	

  /**
   * Palette file fields set by loadHeaderBlock: a flag byte whose bit 0 adds template bytes, the
   * entry count, a 32-bit value written after the palette and 3 bytes per entry.
   */
  private static int headerFlags;
   private static int paletteCount;	
   private static int chunkValue;	
   private static byte[] paletteData;	

   public static final void loadHeaderBlock(short bfcFileNumber) {
   	seekFile(bfcFileNumber);
      
      headerFlags = readS8();
      
      // The stored count is one less than the entry count: a stored 15 gives 16 entries and 48
      // palette bytes.
      paletteCount = 1 + readU8();
      
      chunkValue = readInt32();
      paletteData = new byte[paletteCount * 3];
      
      readBytes(paletteData,0,paletteData.length);
   
   }

   public static final Image loadImageByName(String nameImage, String namePal) {

   	return loadImage(crc16(nameImage), crc16(namePal));

	}
	
	public static final Image loadImage(short fileNumber, short paletteKey) {

		Image image = null;
   	
    	byte[] data = getFileBytes(fileNumber);

    	// Data starting with bytes 0x89 'P', the PNG signature, is decoded directly; anything else
    	// is rebuilt with the palette first.
    	boolean isPNG = (data[0] == -119 && data[1] == 80);

    	if (isPNG) {
    		image = Image.createImage(data, 0, data.length);
    		
    	} else {
    		byte[] newData = buildWrappedStream(data, paletteKey);
      		image = Image.createImage(newData, 0, newData.length);
      	}
      	return image;
	}
	
	public static void drawBackground(boolean noScroll) {
	
		// The full-screen clip is set first so all tiles draw.
		gfx.setClip(0,0,240,320);
		
		// The background and both menu cursor images load on first use and after resetBackground.
		if (backgroundImage == null) {

			backgroundImage = loadImage((short)24003, (short)-28656);
				
		      cursorLeft = loadImageByName("mal.pim", "mal.ppl");
		      cursorRight = loadImageByName("mar.pim", "mar.ppl");

		}
		
		int bx = backgroundImage.getWidth();
		int by = backgroundImage.getHeight();

		// scroll the background if required
		if (!noScroll && nextScrollTime<System.currentTimeMillis()) {

			// Scrolls one pixel up and left every 45 ms; passing a whole tile wraps back to -1, so
			// the tiling shows no seam.
			nextScrollTime = System.currentTimeMillis()+45;
		
			scrollX--;
			scrollY--;
			if (scrollX<-bx) scrollX = -1;
			if (scrollY<-by) scrollY = -1;

		}
		
		// tile the background across the screen
		for (int iy=0; iy<320+by; iy += by) {
			// Tiles start at the scroll offset and run one tile past the 240x320 screen so both
			// edges stay covered.
			for (int ix=0; ix<240+bx; ix += bx) {
				gfx.drawImage(backgroundImage,ix+scrollX,iy+scrollY,0);

			}
		}

	}
	
	public static int logoY = 0;			// vertical offset of the moving logo
	public static int logoPhase = 1;		// 1 while the logo drops in, 0 while it bounces back
	public static int logoPhaseAux = 0;
	public static int logoVelocity = 0;
		
	
	// animate the logo
	public static void animateLogo() {

		// The logo loads on first use; logoY of 320 puts it at GameApp.titleBaseY when drawn.
		if (titleImage==null) {
			titleImage = loadImage((short)-12832, (short)51);
		}
		
		// During the drop, velocity grows by one each frame until the next step would reach 320;
		// the position is then set to 325 and the rebound flags are set.
		if (logoY+logoVelocity<320 && logoPhase==1) {
			// drop in with increasing speed
			logoY = logoY + logoVelocity;
			logoVelocity++;
		} else if (logoY < 320 && logoPhase==1) {
			// settle just past the resting position
			logoY = 325;
		} else {
			// switch to the bounce phase
			logoPhase = 0;
			logoPhaseAux = 1;
		}
		
		// The rebound lifts the logo by the velocity while it shrinks by 2, and by 2 more whenever
		// it is a multiple of 3; a negative velocity, or logoY at 0, returns to the drop branch.
		if (logoY>0 && logoPhaseAux==1 && logoVelocity>=0) {
			// bounce back while slowing down
			logoY = logoY - logoVelocity;
			logoVelocity=logoVelocity-2;
			if (logoVelocity%3==0) logoVelocity=logoVelocity-2;
		} else {
			// switch to the first phase again
			logoPhase = 1;
			logoPhaseAux = 0;
		}
	
	}

	
	// Draw the title screen with the moving logo
	public static void drawTitle() {
		
		// A 40 ms frame caps the title at 25 frames per second; frameWait at the end sleeps off
		// the rest.
		GameView.setFrameDelay(40);
		
   	drawBackground(fadeIn);
   	
   	// animate the logo but don't draw the changes yet
   	animateLogo();
   	
		// now draw the logo over the background
		gfx.drawImage(titleImage, 120-titleImage.getWidth()/2, GameApp.titleBaseY+(logoY-320), 0);
	
		
		GameView.frameWait();
		
	}

	
	/**
	 * Slot type codes stored in soundTypes; loadSound picks the file extension and player from
	 * them.
	 */
	public static final int SOUND_TYPE_ANY = -1;	// matches whichever sound type is loaded in the slot
      
	public static final int SOUND_TYPE_OTT = 0;	// a Nokia ringtone (.ott), played through com.nokia.mid.sound.Sound
	public static final int SOUND_TYPE_MIDI = 1;
   public static final int SOUND_TYPE_WAV = 6;
   
   public static final int SOUND_TYPE_AMR = 7;
   public static final int SOUND_TYPE_MP3 = 8;
   
   public static final int SOUND_TYPE_SP_MIDI = 2;
    
   /**
    * Type of an empty slot, distinct from every loadable type.
    */
   public static final int SOUND_TYPE_NONE = 999;

   /**
    * Loop count meaning repeat without end, passed to setLoopCount as is and as 0 to a ringtone.
    */
   public static final int LOOP_INFINITE = -1;
    
   // game control variables

   public static boolean fadeIn = false;	// passed to drawBackground by drawTitle; true keeps the background still
	/**
	 * Set by menu actions; GameApp reads it to leave the menu.
	 */
	public static int nextState = 0;				// next state requested by a menu action
	
   /**
    * Background scroll offsets and the time of the next scroll step.
    */
   public static int scrollX = 0;
   public static int scrollY = 0;
   public static long nextScrollTime = 0;

	
	/**
	 * Menu volume level, kept within 1 to 9 and stored in save byte 12.
	 */
	public static int volumeLevel = 5;				// a good default volume level
	/**
	 * Thirteen save bytes read by loadSaveData and written whole by setSaveByte.
	 */
	public static byte [] saveData;						// array of bytes to save data about game progress

	public static boolean titleMode = true;	// use the title menu style, showing the logo above the menu
	public static boolean centerMenu = false;	// center the menu vertically instead of placing it below the title image
	
	/**
	 * Stops drawMenu from overwriting the selection with the saved difficulty more than once per
	 * visit; scene switches and difficulty actions clear it.
	 */
	public static boolean menuResetFlag = false; //used to tell whether difficulty should be reset in the menu
	

   /**
    * Capacity of pageStarts, the number of pages a text page can step through.
    */
   private static final int MAX_PAGES = 30;
   
	/**
	 * Start index of each page reached in a text page; pageIndex is the shown one.
	 */
	public static int[] pageStarts;

	public static int pageIndex = 0;

   public static boolean sceneLoaded = false;
   
	public static final void initScene(int menuSceneIndex) {
		
		// Runs once: loads all scenes, sets up paging and applies the first scene's enter actions.
		if (!sceneLoaded) {
			
	      	loadScenes((short)4123);
	      	
	      	sceneLoaded = true;
	      	
	      	pageStarts = new int [MAX_PAGES];
      		pageStarts[0] = 0;
      		
		    applyActions(menuSceneIndex, getEnterActions(menuSceneIndex));
		    
		    markAllVolumesDirty();
	      	
		}
	
	}

	/**
	 * One menu frame: update keys, draw the scene, apply the actions the input produced; returns
	 * the scene for the next frame, or -1 when a switch targets 255.
	 */
	public static final int processMenuInput(int menuSceneIndex) {
		
		// Init the menu scenes - only the first time
		GameView.initScene(menuSceneIndex);
		
		GameView.updateKeys();
		
		if (menuSceneIndex>=0) {
			
			GameView.selectScene(menuSceneIndex);
			drawMenu(menuSceneIndex);
			
			int input = applyActions(menuSceneIndex, resolveInput());
			
	      // On a scene change the old scene's leave actions run, then the new scene's enter
	      // actions; the scenes those lists would switch to are not followed.
	      if (input!=menuSceneIndex) {
            
            // leave the current scene, then enter the new one
            applyActions(menuSceneIndex, getLeaveActions(menuSceneIndex));
            
	         menuSceneIndex = input;
	         
	         if (input == 255) { // exit game
					return -1;
				}

            applyActions(menuSceneIndex, getEnterActions(menuSceneIndex));
               
	      }

		}
		
		return menuSceneIndex;
		
	}

	public static final void drawMenu(int menuSceneIndex) {

		// Menu loads are not timed.
		logEnabled = false;

		// When entering one of these scenes, preselect the saved difficulty
		if ((menuSceneIndex==1||menuSceneIndex==2||menuSceneIndex==3) && !menuResetFlag) {
			// Scenes 1 to 3 open with the saved difficulty highlighted.
			setSelectedIndex(GameApp.difficulty);
			menuResetFlag = true;
		}

		String menuTitle = getSceneTitle();

		int textY = 0;
		
		if (titleMode) {
			drawTitle();
		} else {
			drawBackground(true);
		}

		if (!centerMenu) {
			// Without centering, items start 60 px below the title image; untitled layouts start
			// at 0.
			if (titleMode) textY = titleImage.getHeight()+60;
		} else {
			// center the menu vertically
			int span = 0;
			// Each row is 19 px, and a title adds two rows: 5 items with a title give (5 + 2) * 19
			// = 133, so the menu starts at (320 - 133) / 2 = 93.
			if (menuTitle==null) span = getItemCount()*19;
			else span = (getItemCount()+2)*19;
			textY=(320-span)/2;
		}
			
		if (isTextPage()) {

			int y = textY;

			// Draws from the current page start; the returned index is where the next page begins.
			int end = drawWrapped(2, y + 5, 236, 320 - y - 15, getItemText(0), 0, pageStarts[pageIndex], 99999, true);

			if (end < getItemText(0).length()) {

				// more text follows: show the arrow and page down on request
				GameApp.gfx.drawImage(GameApp.arrowImage,120-GameApp.arrowImage.getWidth()/2,320-GameApp.arrowImage.getHeight()-1,0);
				
				// Down pages forward, recording the start of the new page; up pages back to the
				// stored start.
				if ((keysHeld & 0x40) > 0 && (keysPrevious & 0x40) == 0) {
					
					pageIndex++;
					pageStarts[pageIndex] = end;
					
				}

			}
		
			if (pageIndex != 0) {

				GameApp.gfx.drawImage(GameApp.arrowDown,120-GameApp.arrowDown.getWidth()/2,320-GameApp.arrowImage.getHeight()-GameApp.arrowDown.getHeight()-3,0);

				if ((keysHeld & 0x20) > 0 && (keysPrevious & 0x20) == 0) {
					pageIndex--;
				}

			}


		} else {

			int actionType = 0;

			int selectedIndex = getSelectedIndex();

			if (menuTitle != null) GameView.drawText(-1000, textY, menuTitle, 0);

			// draw each text item
			int count = getItemCount();
			for (int i=0; i<count; i++) {
				
				String value = getItemText(i);

				int[] arr = getItemActions(i);

				for (int j=0; j<arr.length; j++) {
					
					// An option action (type 2) appends its current state to the item: sound
					// toggle, vibration toggle or volume level; arg 3 replaces the text with the
					// big-endian number in save bytes 6 to 9.
					if (getActionType(arr[j]) == 2) {
						
						actionType = getActionArg(arr[j]);
						
						switch (actionType) {
							case 0: value += "  " + formatToggle(soundEnabled); break;
							case 1: value += "  " + formatToggle(vibrateEnabled); break;
							case 2: value += "  " + volumeLevel; break;
							case 3: value = "" + ((getSaveByte(6) << 24) | ((getSaveByte(7) & 0xff) << 16) | ((getSaveByte(8) & 0xff) << 8) | (getSaveByte(9) & 0xff)); break;
					   }
				
					}
					
				}
				

				int fOff = 0;
				if (menuTitle!=null) fOff = 2;

				// The highlight cursors sit 4 px outside the text on both sides, at the item's row
				// plus 3 px; no cursor is drawn while actionType is 3.
				if (actionType != 3 && i == selectedIndex) {

			     		gfx.setColor(255,241,0);
	     
							int left=0,right=0;

							int mWidth = measureText(value, 0);

							left=(240-mWidth)/2-(cursorLeft.getWidth()+4);
							right=(240-mWidth)/2+mWidth+4;

							int ypos = textY+(i+fOff)*19+3;

							GameApp.gfx.drawImage(cursorLeft, left, ypos, 0);
							GameApp.gfx.drawImage(cursorRight, right, ypos, 0);

				}

				// draw with centered orientation by specifying -1000
				GameView.drawText(-1000, textY+(i+fOff)*19, value, 0);

			}
		}

	  // Each menu frame ends with its own flush through render().
	  instance.render();

	} 


	public static final String formatToggle(boolean val) {
   	// The enabled state puts a marker after its label and the disabled state one before, so the
   	// two read differently in the list.
   	if (val) return getString(0x20017) + ">";
   	return "<" + getString(0x20018);
   }
    
	// Run through the returned actions from the menu interaction
	public static final int applyActions(int activeSceneIndex, int[] actions) {

		// Actions run in order, each getting the scene the previous one chose; null leaves the
		// scene unchanged.
		if (actions==null) return activeSceneIndex;
		
		for(int i=0; i<actions.length; i++) {
         activeSceneIndex = applyAction(activeSceneIndex, getActionType(actions[i]), getActionArg(actions[i]), decodeSignedByte(actions[i]));
		}
			
		return activeSceneIndex;
	}
	
	// Apply one menu action and return the scene to show next
	public static final int applyAction(int activeSceneIndex, int type, int action, int param) {

		// Type 1 switches to the scene in the arg and re-enables the difficulty preselection.
		if (type==1) {
			// Switch scene
			menuResetFlag = false;
      
      	return action;

		}
		
		if (type==2) {
			// Options
			switch (action) {

         case 0:
         	// Sounds are stopped immediately before toggling, so none keeps playing when sound
         	// goes off; turning it on also reapplies the volume.
         	requestStopAll();
            updateAudio();
            soundEnabled = !soundEnabled;
            if (soundEnabled) {
            	GameApp.setSoundMode(-1);
            	setAllVolumes(volumeLevel);
            }
            updateAudio();
            return activeSceneIndex;

				case 1: 
				// Vibration is saved inverted in byte 1: 0 when on, 1 when off.
				vibrateEnabled = !vibrateEnabled;
				if (vibrateEnabled) {
					setSaveByte(1, (byte)0);
				} else {
					setSaveByte(1, (byte)1);
				}
				return activeSceneIndex;

				case 2:
				// The param is +1 or -1 from the right or left key; the level is clamped to 1 to
				// 9, saved and applied to every slot.
				volumeLevel = volumeLevel+param;
				if (volumeLevel>9) volumeLevel = 9;
				if (volumeLevel<1) volumeLevel = 1;
				setSaveByte(12, (byte)(volumeLevel));
				setAllVolumes(volumeLevel);
				return activeSceneIndex;

				default:
				break;

			}
		
		}

      
		if (type==0) {
			
			// Action
			switch (action) {

			case 0: nextState = 1; GameApp.state = 1; return activeSceneIndex;
			case 1: if (getSaveByte(0)==0) { clearStringCache(); nextState = 1; } return activeSceneIndex;
			case 2: if (param==0) { clearStringCache(); nextState = 3; } return activeSceneIndex;
			case 3: if (param==0) { clearStringCache(); nextState = 1; } return activeSceneIndex;
			case 4: clearStringCache(); nextState = 2; return activeSceneIndex;
			case 6: clearStringCache(); nextState = 4; return activeSceneIndex;

			case 9:
			// Resumes play: restores the sound mode, reapplies volumes and the earlier mode, and
			// restarts the timer unless that mode is 8.
			clearStringCache();
			GameApp.setSoundMode(GameApp.soundFlag);
			markAllVolumesDirty();
			GameApp.currentMode = GameApp.resumeMode;
			if (GameApp.currentMode != 8) pauseTimer(false);
			paused = false;
			nextState = 5;
			return activeSceneIndex;
			
         case 10:
         	// A param of 6 turns sound on and anything else turns it off.
         	if (param==6) {
         		soundEnabled = true;
	         } else {
	         	soundEnabled = false;
	         }
            nextState = 1;
            GameApp.state = 1;
            return activeSceneIndex;


			case 12: // load the string file and menu icons for the chosen set

				// Each param selects its own string file and set of six icon images.
				if (param == 0) {
					setFileKey((short)133);
					setIcon(5, loadImage((short)-6926, (short)10529));
					setIcon(1, loadImage((short)1349, (short)-14186));
					setIcon(2, loadImage((short)26291, (short)-21664));
					setIcon(4, loadImage((short)12759, (short)-1020));
					setIcon(3, loadImage((short)-28153, (short)24532));
					setIcon(0, loadImage((short)-16902, (short)28713));
				}
				
				if (param == 1) {
					setFileKey((short)-24943);
					setIcon(5, loadImage((short)-32330, (short)19557));
					setIcon(2, loadImage((short)26095, (short)-22468));
					setIcon(1, loadImage((short)1732, (short)-13545));
					setIcon(4, loadImage((short)19936, (short)-32717));
					setIcon(3, loadImage((short)21962, (short)-26599));
					setIcon(0, loadImage((short)-17427, (short)30270));
				}
				
				if (param == 2) {
					setFileKey((short)-9097);
					setIcon(5, loadImage((short)-15536, (short)3715));
					setIcon(2, loadImage((short)9993, (short)-5414));
					setIcon(1, loadImage((short)17442, (short)-30223));
					setIcon(4, loadImage((short)3846, (short)-15659));
					setIcon(3, loadImage((short)5932, (short)-9473));
					setIcon(0, loadImage((short)-1781, (short)13528));
				}

				if (param == 3) {
					setFileKey((short)3400);
					setIcon(5, loadImage((short)4719, (short)-8260));
					setIcon(2, loadImage((short)-2506, (short)15333));
					setIcon(1, loadImage((short)-27363, (short)22734));
					setIcon(4, loadImage((short)-8647, (short)5098));
					setIcon(3, loadImage((short)-14829, (short)3008));
					setIcon(0, loadImage((short)10292, (short)-6681));
				}
					
				if (param == 4) {
					setFileKey((short)20266);
					setIcon(5, loadImage((short)20493, (short)-25122));
					setIcon(2, loadImage((short)-19372, (short)31111));
					setIcon(1, loadImage((short)16271, (short)-3492));
					setIcon(4, loadImage((short)-25509, (short)20872));
					setIcon(3, loadImage((short)-31631, (short)18850));
					setIcon(0, loadImage((short)27222, (short)-22651));
				}

						// Tables 0, 1 and 3 are loaded whole for GameApp, leaving the string cache
						// empty afterwards.
						GameApp.strings1 = loadStringTable(0,-1);
						clearStringCache();
						GameApp.strings2 = loadStringTable(1,-1);
						clearStringCache();
						GameApp.strings3 = loadStringTable(3,-1);
						clearStringCache();

				if (activeSceneIndex==0) GameApp.state = 4;
				
				return activeSceneIndex;				



			case 13: //init the stack of page starts, to turn the pages back

	      	// Fresh paging, so a text page opens at its first page.
	      	pageStarts = new int [MAX_PAGES];
      		pageStarts[0] = 0;
      		pageIndex = 0;
		
				return activeSceneIndex;			
			
		case 14: // set the difficulty
		// Params 7, 8 and 9 set difficulty 0, 1 and 2 and save it in byte 10; byte 11 is set to 1.
		if (param==7) {
			GameApp.difficulty = 0; setSaveByte(10,(byte)0);
		}
		if (param==8) {
			GameApp.difficulty = 1; setSaveByte(10,(byte)1);
		}
		if (param==9) {
			GameApp.difficulty = 2; setSaveByte(10,(byte)2);
		}

	   menuResetFlag =false;

		setSaveByte(11,(byte)(1));
      
      if (activeSceneIndex==1) GameApp.state = 0;
      if (activeSceneIndex==2) GameApp.state = 1;

		return activeSceneIndex;
		
		case 16: //reset all game progress and settings
		clearSaveData();
      return activeSceneIndex;		

		default:
		break;

      }
   }

		return activeSceneIndex;
	} 

   
	public static final void clearSaveData() {

      // Every byte is zeroed except the volume byte, which returns to 5; setSaveByte then writes
      // the record.
      for (int i=0; i<saveData.length; i++) saveData[i]=0;	
		saveData[12] = 5; // keep the initial volume level
		setSaveByte(0, (byte)0);

	}

	public static final void loadSaveData() {

   	RecordStore rs = null;

   	try {
     		// The save is record 1 of "GameNfo"; a record of any length but 13 is replaced by
     		// defaults, the volume byte set to 5.
     		rs = RecordStore.openRecordStore("GameNfo", true);
      	saveData = rs.getRecord(1);
			if (saveData.length != 13) saveData = null;
			if (saveData == null) {
	        saveData = new byte[13]; // if the record is invalid, create a new byte array and set the initial values for the save fields
	        saveData[12] = 5;	         
	      }
   	} catch (Exception e) { 
			// Any failure, such as a missing record, also starts from defaults.
			saveData = new byte[13]; // if the record fails to load, create a new byte array and sets the initial values for the save fields
	      saveData[12] = 5;			
  		}
	
  	try { 
  		// rs is null if opening failed, and the exception from closing is ignored.
  		rs.closeRecordStore();
  	} catch (Exception e) { 
  		
  	}
   
   }

	// get the byte at the corresponding index
   public static final byte getSaveByte(int index) {
         // No bounds check: valid indices are 0 to 12.
         return saveData[index];
   }
   
   
    // store one byte of save data and write the whole record
    public static final int setSaveByte(int index, byte value) {
      // The byte changes in memory first; the whole 13-byte array is then written, added as a new
      // record if record 1 cannot be read, else overwriting it.
      saveData[index] = value;

      try {
      	// A short sleep and yield precede each write.
      	sleep(80);
         Thread.yield();
      }
      
          catch(Exception e) { }
         
      RecordStore rs = null;
      
      try {
      	rs = RecordStore.openRecordStore("GameNfo", true);
         
         byte[] data = null;
         try {
         	data = (rs != null) ? rs.getRecord(1) : null;
         } catch(Exception e) {
         	data = null;
         }
         
         if (data == null) {
         	rs.addRecord(saveData, 0, saveData.length);
         } else {
         	rs.setRecord(1, saveData, 0, saveData.length);
         }
      } catch(Exception e) {
         
      }
      
      try {
      	
      	rs.closeRecordStore();

      } catch(Exception e) {}
      
      // The result is 1 whether or not the write succeeded.
      return 1;
      
   }    	
}
