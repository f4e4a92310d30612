/*
 * Plays one seeded game from the title: a jump off the starting floor, a climb of three floors
 * with at least one landing, then GAME OVER with 次へ offered.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

/** Play, from 開始 to GAME OVER. */
public class PlayIT {
	@Test
	public void chargeJumpClimbAndFallToGameOver() throws Exception {
		Handset phone = new Handset(null);
		// Seeding random before 開始 gives the same platforms each run, so pressing at fixed frames
		// plays the same game.
		phone.set("random", new Random(4));
		phone.command("開始");
		Handset.await("play", () -> phone.state() == 2 && phone.shows("中断"));
		int floorY = phone.<Integer>get("playerY");
		// owner is the platform the player stands on and is negative in the air; the game is
		// expected to start on platform 8.
		assertEquals(8, phone.owner());

		phone.jump(5);
		Handset.await("the jump", () -> phone.<Integer>get("playerY") < floorY);

		// climb counts landings on platforms whose ftype is not 1, so this requires at least one
		// such landing on the way up.
		assertTrue("stood on a platform", phone.climb(3) > 0);
		assertTrue("the tower scrolled", phone.<Integer>get("towerHeight") > 0);
		assertTrue("the floor count rose", phone.<Integer>get("score") >= 3);

		Handset.await("GAME OVER", () -> phone.state() == 4 && phone.shows("次へ"));
	}
}
