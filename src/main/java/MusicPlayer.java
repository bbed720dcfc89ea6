/*
 * Loads three MIDI tracks from resources and keeps at most one of them as the current player.
 * playTrack stops the current player before starting the chosen one, stopMusic stops it, and
 * resumeMusic starts it again; playTrack and resumeMusic do nothing while GameScreen.soundOn is
 * false. Media failures are swallowed, so callers never see an exception.
 */
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class MusicPlayer {

	private Player[] tracks;

	private Player current;

	public MusicPlayer() {
		tracks = new Player[3];
		/** init music */
		try {
			for (int i = 0; i < 3; i++) {
				tracks[i] = Manager.createPlayer(getClass().
					getResourceAsStream("/" + i + ".mid"), "audio/midi");
				// Track 1 plays once, while a loop count of -1 repeats the others until stopped; a
				// failure on any track ends the loop and leaves later slots null.
				tracks[i].setLoopCount((i == 1) ? 1 : -1);
			}
		} catch (MediaException ex) {
		} catch (IOException ex) {
		}
	}

	/*-------------------------------------------------------------------------
	 * playTrack
	-------------------------------------------------------------------------*/
	public final void playTrack(int track) {
		if (!GameScreen.soundOn) {
			return;
		}
		try {
			if (current != null) {
				current.stop();
			}
			// current keeps pointing at this track after stopMusic, which is what lets resumeMusic
			// restart the same track.
			current = tracks[track];
			current.start();
		} catch (Exception ex) {
		}
	}

	/*-------------------------------------------------------------------------
	 * stopMusic
	-------------------------------------------------------------------------*/
	public final void stopMusic() {
		try {
			if (current == null) {
				return;
			}
			current.stop();
		} catch (MediaException ex) {
		}
	}

	public final void resumeMusic() {
		if (!GameScreen.soundOn) {
			return;
		}
		try {
			if (current == null) {
				return;
			}
			current.start();
		} catch (Exception ex) {
		}
	}

}
