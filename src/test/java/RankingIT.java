/*
 * Tests the national ranking flow against RankingServer. Setting the JVM's HTTP proxy properties
 * sends the game's fixed ranking URL to a local port. One test registers a seeded game's score
 * after a record already in first place and checks rank 2 on the handset and in the ranking page.
 * One leaves the proxy port without a server to reach the resend dialog. One presses * and waits
 * for the emulator's platform request for the ranking page.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.microemu.app.ui.Message;

/** Registering a score in the national ranking, and viewing it, through the ranking server stand-in. */
public class RankingIT {
	private static final String URL = "http://www.ranking.example/ez/nstower2/ranking.cgi";

	/** Points this JVM's HTTP proxy, which the emulator's HttpConnection uses, at a free port of this machine. */
	private static int useProxy() throws IOException {
		// Port 0 lets the system pick a free port. The socket closes when the method returns,
		// leaving the port free for RankingServer, or unanswered when no server is started.
		try (ServerSocket socket = new ServerSocket(0)) {
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(socket.getLocalPort()));
			return socket.getLocalPort();
		}
	}

	/** A request through the proxy: a POST of the body, or a GET where it is null. */
	private static String fetch(String url, String body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		if (body != null) {
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** GAME OVER with a qualifying score and a stored name, saved: the register dialog. */
	private static Handset registerDialog() throws Exception {
		Handset phone = Handset.playToGameOver(new Handset.Table(true, new int[] {5, 4, 3, 1, 0},
				new String[] {"a", "b", "c", "d", "e"}, "ranker"));
		// The stored name "ranker" makes the name dialog open with focus 1, so SELECT goes
		// straight on to the register dialog. The low stored scores 1 and 0 let the seeded game's
		// floor count qualify.
		Handset.await("the name dialog on OK", () -> phone.state() == 5 && phone.<Integer>get("dialogFocus") == 1);
		phone.key("SELECT");
		Handset.await("the register dialog", () -> phone.state() == 7);
		return phone;
	}

	@Test
	public void registeringShowsTheRankAmongThePastWeek() throws Exception {
		RankingServer.main(new String[] {String.valueOf(useProxy())});
		// A rec request is answered with the new record's rank; as the only record, "top" at 999
		// gets rank 1 and stays ahead of the game's small score.
		assertEquals("1", fetch(URL, "command=rec&name=top&score=999&hw=test"));
		Handset phone = registerDialog();
		phone.key("SELECT");
		Handset.await("the rank", () -> phone.state() == 9);
		// rank holds the server's reply as text, so it is compared with the string "2".
		assertEquals("2", phone.get("rank"));
		String page = fetch(URL + "?command=iindex", null);
		// The page lists rows highest score first, so top's row is expected before ranker's.
		assertTrue(page, page.indexOf("<td>1</td><td>top</td>") < page.indexOf("<td>2</td><td>ranker</td>"));
		phone.key("SELECT");
		Handset.await("the title", () -> phone.state() == 0);
	}

	@Test
	public void failedConnectionOffersToResend() throws Exception {
		// The proxy points at a port with nothing listening, so the game's request fails and state
		// 10 offers a resend. DOWN then SELECT takes the second option, which leads back to the
		// title.
		useProxy();
		Handset phone = registerDialog();
		phone.key("SELECT");
		Handset.await("the resend dialog", () -> phone.state() == 10);
		phone.key("DOWN");
		phone.key("SELECT");
		Handset.await("the title", () -> phone.state() == 0);
	}

	@Test
	public void starHandsTheRankingPageToTheDevice() throws Exception {
		RankingServer.main(new String[] {String.valueOf(useProxy())});
		fetch(URL, "command=rec&name=viewer&score=12&hw=test");
		List<String> messages = new CopyOnWriteArrayList<>();
		// CopyOnWriteArrayList lets the emulator's listener add messages while the waiting lambda
		// streams over the list.
		Message.addListener((level, title, text, throwable) -> messages.add(text));
		Handset phone = new Handset(null);
		phone.key("ASTERISK");
		Handset.await("the platform request", () -> messages.stream().anyMatch(m -> m.endsWith(URL + "?command=iindex")));
		String page = fetch(URL + "?command=iindex", null);
		assertTrue(page, page.contains("<td>1</td><td>viewer</td><td>12F</td>"));
	}
}
