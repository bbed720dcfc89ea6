import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Test;

/** Plays through SilentSoundCard, so the players open; one held by its sequencer fails on the timeout. */
public class MusicTest extends Phone {

	/** a field of MusicPlayer, which has no accessors for them */
	static Object music(String name) throws Exception {
		Field field = MusicPlayer.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(game.musicPlayer);
	}

	/** the track is current, started and its time goes on: a track of no length stays at 0 */
	static void assertPlaying(Player track) throws Exception {
		assertSame(track, music("current"));
		assertEquals(Player.STARTED, track.getState());
		// Waits up to 50 × 20 ms = 1 s for the media time to leave 0.
		for (int i = 0; i < 50 && track.getMediaTime() == 0; i++) {
			Thread.sleep(20);
		}
		assertNotEquals(0, track.getMediaTime());
	}

	@Test(timeout = 60000)
	public void stagesPlayTrack0ThePuzzleTrack2TheMenuStopsItAndMusicOffStartsNothing() throws Exception {
		Player[] tracks = (Player[]) music("tracks");
		// The players open at start, so none is closed.
		for (int i = 0; i < 3; i++) {
			assertNotEquals(Player.CLOSED, tracks[i].getState());
		}
		SmsSender.setPaid(true);
		newJourney();
		assertPlaying(tracks[0]);
		playTo(107);
		assertEquals(3, game.state);
		press('0');
		press(SOFT1);
		assertPlaying(tracks[2]);
		// The puzzle track replaces track 0, which no longer plays.
		assertNotEquals(Player.STARTED, tracks[0].getState());
		movePiece(1);
		movePiece(2);
		movePiece(0);
		press(SELECT);
		loaded();
		assertEquals(108, game.stageId);
		assertPlaying(tracks[0]);
		press(SOFT2);
		assertEquals(2, game.state);
		assertNotEquals(Player.STARTED, tracks[0].getState());

		// Right and select turn the music off, so the next journey starts no track.
		menu(3);
		press(RIGHT);
		press(SELECT);
		newJourney();
		assertEquals(3, game.state);
		for (int i = 0; i < 3; i++) {
			assertNotEquals(Player.STARTED, tracks[i].getState());
		}
	}
}
