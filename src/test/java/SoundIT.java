/*
 * Toggles sound with the soft command whose label switches between ♪○ and ♪×, checking the saved
 * soundOn flag after each press. During play, the same command is expected to stop and restart
 * players[7], the music, while the game stays in state 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/** The sound command swaps, is saved, and starts or stops the BGM during play. */
public class SoundIT {
	private static final String ON = "♪○", OFF = "♪×";

	@Test
	public void soundCommandSwapsSavesAndStopsTheMusic() throws Exception {
		Handset phone = new Handset(null);
		phone.command(ON);
		Handset.await("the sound-off command", () -> phone.shows(OFF) && !phone.shows(ON));
		assertFalse(phone.stored().soundOn);
		phone.command(OFF);
		Handset.await("the sound-on command", () -> phone.shows(ON) && !phone.shows(OFF));
		assertTrue(phone.stored().soundOn);

		// The Player is taken before 開始, so the same object is watched through start, stop and
		// restart.
		Player music = phone.<Player[]>get("players")[7];
		phone.command("開始");
		Handset.await("the music", () -> music.getState() == Player.STARTED);
		phone.command(ON);
		Handset.await("the music stopping", () -> music.getState() != Player.STARTED);
		phone.command(OFF);
		Handset.await("the music again", () -> music.getState() == Player.STARTED);
		assertEquals(2, phone.state());
	}
}
