/*
 * Checks the clear-high-scores dialog that the # key opens on the title screen. Choosing the lower
 * option keeps the seeded table, and choosing the default option resets the scores and names.
 * After each choice the test compares both record 1 of the store and the canvas's in-memory
 * highScores.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** # on the title clears the high scores after はい, and keeps them after いいえ. */
public class ClearIT {
	@Test
	public void noKeepsTheTableYesRestoresTheDefaults() throws Exception {
		Handset.Table seeded = new Handset.Table(true, new int[] {90, 70, 55, 12, 11},
				new String[] {"alice", "bob", "carol", "dave", "eve"}, "alice");
		Handset phone = new Handset(seeded);
		phone.key("POUND");
		Handset.await("the clear dialog", () -> phone.state() == 1);
		// DOWN moves the dialog's focus to the second choice before SELECT. State 0 with 開始 shown
		// marks the return to the title.
		phone.key("DOWN");
		phone.key("SELECT");
		Handset.await("the title", () -> phone.state() == 0 && phone.shows("開始"));
		// Table has no equals, so stored and expected tables are compared through their toString
		// text.
		assertEquals(seeded.toString(), phone.stored().toString());
		assertArrayEquals(seeded.scores, phone.get("highScores"));

		phone.key("POUND");
		Handset.await("the clear dialog", () -> phone.state() == 1);
		phone.key("SELECT");
		Handset.await("the title", () -> phone.state() == 0 && phone.shows("開始"));
		// Clearing replaces only the scores and names with Handset.DEFAULTS; the sound setting and
		// the player name "alice" are expected to stay as seeded.
		Handset.Table cleared = new Handset.Table(true, Handset.DEFAULTS.scores, Handset.DEFAULTS.names, "alice");
		assertEquals(cleared.toString(), phone.stored().toString());
		assertArrayEquals(Handset.DEFAULTS.scores, phone.get("highScores"));
	}
}
