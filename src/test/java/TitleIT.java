/*
 * Starts the suite twice. On an empty store it expects Handset.DEFAULTS written to record 1 and
 * loaded into the canvas. On a seeded store it expects the table loaded unchanged.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The title screen, and the defaults saved on the first run. */
public class TitleIT {
	@Test
	public void firstRunShowsAndSavesTheDefaults() throws Exception {
		Handset phone = new Handset(null);
		Handset.await("the title's commands", () -> phone.shows("開始", "♪○"));
		assertEquals(Handset.DEFAULTS.toString(), phone.stored().toString());
		assertArrayEquals(Handset.DEFAULTS.scores, phone.get("highScores"));
		assertArrayEquals(Handset.DEFAULTS.names, phone.get("highScoreNames"));
	}

	@Test
	public void laterStartShowsTheStoredTable() throws Exception {
		Handset.Table seeded = new Handset.Table(false, new int[] {321, 77, 76, 5, 2},
				new String[] {"alice", "bob", "carol", "dave", "eve"}, "bob");
		Handset phone = new Handset(seeded);
		// The seeded soundOn is false, so the title is expected to offer ♪× instead of ♪○.
		Handset.await("the title's commands", () -> phone.shows("開始", "♪×"));
		assertArrayEquals(seeded.scores, phone.get("highScores"));
		assertArrayEquals(seeded.names, phone.get("highScoreNames"));
		assertEquals(seeded.toString(), phone.stored().toString());
	}
}
