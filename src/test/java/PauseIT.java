/*
 * Pauses a running game in two ways: with the 中断 soft command, and with the host calling pauseApp.
 * It resumes the first with 再開 and the second with key 5. While paused, a fingerprint of frame
 * counter and player position must not change; after resuming, state must be 2 and the counter
 * must move on.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** 中断 (or the host's pauseApp) stops the game; 再開 or 5 goes on from the same place. */
public class PauseIT {
	@Test
	public void pauseStandsStillAndResumeGoesOn() throws Exception {
		Handset phone = new Handset(null);
		phone.command("開始");
		Handset.await("a few frames", () -> phone.<Integer>get("cnt") > 3);

		phone.command("中断");
		assertStandsStill(phone);
		phone.command("再開");
		assertGoesOn(phone);

		MIDletBridge.getMIDletAccess().pauseApp();
		assertStandsStill(phone);
		phone.key("5");
		assertGoesOn(phone);
	}

	private static void assertStandsStill(Handset phone) throws InterruptedException {
		Handset.await("PAUSE", () -> phone.state() == 3 && phone.shows("再開"));
		String before = frame(phone);
		// 600 ms is long enough for the game loop to raise cnt if it were still running, so equal
		// fingerprints show that nothing advanced.
		Thread.sleep(600);
		assertEquals(before, frame(phone));
	}

	private static void assertGoesOn(Handset phone) throws InterruptedException {
		int cnt = phone.<Integer>get("cnt");
		// cnt is read once before waiting, so the condition needs more than three fresh frames,
		// for example cnt going from 10 to 14, together with the 中断 command back on a soft button.
		Handset.await("the game going on", () -> phone.state() == 2 && phone.<Integer>get("cnt") > cnt + 3
				&& phone.shows("中断"));
	}

	private static String frame(Handset phone) {
		return phone.<Integer>get("cnt") + " " + phone.<Integer>get("playerX") + "," + phone.<Integer>get("playerY");
	}
}
