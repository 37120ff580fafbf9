import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

// abstraction of multiple MIDP player objects

public final class SoundPlayer implements PlayerListener {

	private String[] soundNames;
	private int[] delays;
	private int[] priorities;
	private int[] loopCounts;
	private boolean[] playingFlags;

	private Player player; // sound player object
	private boolean started;
	private int currentIndex;
	private boolean enabled = true;
	private boolean suspended = false;
	private boolean loaded;

	// specifies the list of sound resource names with corresponding delay and priority arrays, plus a loop count array (0 means replay the sound whenever it ends)
	public final void loadSounds(Object names, int[] delays, int[] priorities,
			int[] loops) {
		loaded = false;
		this.soundNames = (String[]) names;
		this.delays = delays;
		this.priorities = priorities;
		this.loopCounts = loops;
		// && binds tighter than ||, so delays is checked only when it is non-null; priorities and
		// loops must not be null.
		if (delays != null && soundNames.length != delays.length
				|| soundNames.length != priorities.length
				|| soundNames.length != loops.length)
			throw new IllegalArgumentException(
			"loadSounds: lengths of arrays do not match");
		playingFlags = new boolean[soundNames.length];
	} // end loadSounds

	// returns the number of sounds on the first call and 0 afterwards
	public final int pollLoadCount() {
		if (loaded)
			return 0; // indicates to caller that loading has completed
		loaded = true;
		return soundNames.length; // return maximum load count
	} // end pollLoadCount

	private Player createPlayer(int index) {
		Player result = null;
		String soundName = soundNames[index];
		// The name must contain a '.'; the extension is matched case-insensitively.
		String fileExt = soundName.substring(soundName.lastIndexOf('.'))
		.toLowerCase();
		String dataType;

		// content type from file extension
		if (fileExt.equals(".mid"))
			dataType = "audio/midi";
		else if (fileExt.equals(".mp3"))
			dataType = "audio/mpeg";
		else if (fileExt.equals(".amr"))
			dataType = "audio/amr";
		else if (fileExt.equals(".wav"))
			dataType = "audio/wav";
		else
			throw new IllegalArgumentException("Unsupported sound type: "
					+ fileExt);

		try {
			result = Manager.createPlayer(
					getClass().getResourceAsStream(soundName), dataType);
		} catch (IllegalArgumentException e) {
			// Play skips a null name from then on.
			soundNames[index] = null; // if unsupported, remove sound from list to avoid generating unnecessary exceptions
		} catch (Exception e) {
			// sound cannot be played; null is returned
		}
		return result;
	} // end createPlayer
	

	public final void play(int index, boolean forceReload) {
		// 0 is never equal to Player.STARTED, so with no player the priority test passes.
		int playerState = player == null ? 0 : player.getState();
		// Plays only when not suspended, the sound is still listed, and its delay is below 1 and
		// not -2.
		if (!suspended && soundNames[index] != null
				&& (delays == null || delays[index] != -2 && delays[index] < 1)
				&& (playerState != Player.STARTED || priorities[index] >= priorities[currentIndex])
		) {
			// a playing sound is only replaced by one with a priority greater than or equal to its own

			// replace player if changing sounds; otherwise, restart current sound if forceReload specified
			if (player == null || currentIndex != index) {
				if (player != null) {
					// close the sound player (deallocates resources)
					try {
						player.close();
						player = null;
						// Frees the old player's memory before the next one is created.
						System.gc();
					} catch (Exception e) {
					} // end catch
				} // end if player != null
				try {
					// create player object to play sound resource
					player = createPlayer(index);
					// A null from createPlayer makes this throw; the catch leaves player null and
					// currentIndex unchanged.
					player.realize(); // allocate resources
					currentIndex = index;
					// A loop count of 0 restarts the sound from END_OF_MEDIA in playerUpdate, not
					// through setLoopCount.
					if (loopCounts[index] == 0) {
						// re-register listener for this sound
						player.removePlayerListener(this); // prevent registering listener multiple times
						player.addPlayerListener(this);
					}
					else
						player.setLoopCount(loopCounts[index]);
				}
				catch (Exception e) {
				} // end catch
			} // end if different player required
			else if (forceReload) {
				try {
					player.stop();
					player.setMediaTime(0);
				}
				catch (Exception e) {
				}
			}
			try {
				// While disabled, the flags are still set so setEnabled(true) can replay looping
				// sounds.
				if (enabled) {
					player.prefetch();
					player.start();
				} // end if
				// At most one flag is set: the requested sound, and only if it loops through the
				// listener.
				for (int i = playingFlags.length - 1; i >= 0; i--)
					playingFlags[i] = i == index && loopCounts[index] == 0;
			} // end try
			catch (Exception e) {
			} // end catch
			started = false;
		} // end if
	} // end play


	public final void stop(int index) {
		if (index == currentIndex && player != null)
			try {
				player.stop();
			} // end try
			catch (Exception e) {
			} // end catch

		if (playingFlags != null) // null until sounds are loaded
			playingFlags[index] = false;
	} // end stop


	public final void setEnabled(boolean enable) {
		enabled = enable;
		if (enabled) {
			if (playingFlags != null)
				for (int i = playingFlags.length - 1; i >= 0; i--)
					if (playingFlags[i])
						play(i, false);
		}
		else
			stopPlayer();
	} // end setEnabled


	public final void suspend() {
		stopPlayer();
		suspended = true;
	} // end suspend


	public final void resume() {
		suspended = false;
		if (playingFlags != null)
			for (int i = playingFlags.length - 1; i >= 0; i--)
				if (playingFlags[i]) {
					// A fresh player is built and the sound restarts from the beginning; a failed
					// restart has left no player to close.
					if (player != null) {
						player.removePlayerListener(this);
						player.close();
					} // end if
					player = null;
					play(currentIndex, true);
				} // end if
	} // end resume

	private void stopPlayer() {
		if (player != null) {
			try {
				player.stop();
			} // end try
			catch (Exception e) {
			} // end catch
		} // end if
	} // end stopPlayer


	public final void stopAll() {
		stopPlayer();
		if (playingFlags != null)
			for (int i = playingFlags.length - 1; i >= 0; i--)
				playingFlags[i] = false;
	} // end stopAll


	public final void reset() {
		stopAll();
		suspended = false;
	} // end reset

	public final void playerUpdate(Player player, String event, Object eventData) {
		// Compared by reference with the constant.
		if (event == PlayerListener.END_OF_MEDIA) {
			try {
				// restart the sound that just ended with a new player
				if (player == this.player) {
					this.player.removePlayerListener(this);
					this.player.close();
					this.player = null;
					play(currentIndex, true);
				}
			} // end try
			catch (Exception e) {
			} // end catch
		} // end if
	} // end playerUpdate
} // end class SoundPlayer
