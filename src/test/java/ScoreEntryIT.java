/*
 * Drives the high-score entry after a seeded game that ends on floor 2. The first test visits the
 * enter-a-name warning and types a ten-character name. It expects that name cut to eight
 * characters, inserted at fourth place and saved as the player name. The second test seeds a table
 * whose fifth score equals the game's and expects a return to the title with the store unchanged.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** After GAME OVER, 次へ asks a qualifying player for a name and inserts the score at its rank. */
public class ScoreEntryIT {
	@Test
	public void nameIsAskedCutToEightAndInsertedAtItsRank() throws Exception {
		// With 500, 400, 2, 1, 0, a floor count of 2 lands at place 4, moving dave to fifth and
		// dropping eve.
		Handset.Table seeded = new Handset.Table(true, new int[] {500, 400, 2, 1, 0},
				new String[] {"alice", "bob", "carol", "dave", "eve"}, "");
		Handset phone = Handset.playToGameOver(seeded);
		Handset.await("the name dialog", () -> phone.state() == 5);
		// Taking the second option before any name is entered leads to state 6, whose SELECT
		// returns to the name dialog.
		phone.key("DOWN");
		phone.key("SELECT");
		Handset.await("the enter-a-name dialog", () -> phone.state() == 6);
		phone.key("SELECT");
		Handset.await("the name dialog", () -> phone.state() == 5);

		phone.key("SELECT");
		Handset.await("the TextBox", () -> phone.current() instanceof TextBox);
		// Ten letters are typed, but the expected table holds only the first eight, "abcdefgh".
		phone.type("abcdefghij");
		phone.command("確定");
		Handset.await("the name dialog", () -> phone.current() == phone.main);
		phone.key("DOWN");
		phone.key("SELECT");
		Handset.await("the register dialog", () -> phone.state() == 7);

		assertEquals("the seeded game's floor count", 2, (int) phone.get("score"));
		// A tie ranks below the older entry.
		Handset.Table expected = new Handset.Table(true, new int[] {500, 400, 2, 2, 1},
				new String[] {"alice", "bob", "carol", "abcdefgh", "dave"}, "abcdefgh");
		assertEquals(expected.toString(), phone.stored().toString());
		phone.key("DOWN");
		phone.key("SELECT");
		Handset.await("the title", () -> phone.state() == 0);
	}

	@Test
	public void scoreNotAboveFifthGoesBackToTheTitle() throws Exception {
		// The game's 2 only ties the fifth score, which is not enough to enter the table.
		Handset.Table seeded = new Handset.Table(true, new int[] {900, 900, 900, 900, 2},
				new String[] {"a", "b", "c", "d", "e"}, "");
		Handset phone = Handset.playToGameOver(seeded);
		Handset.await("the title", () -> phone.state() == 0 && phone.shows("開始"));
		assertEquals(seeded.toString(), phone.stored().toString());
	}
}
