import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.SoftButton;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * The built suite jar running in MicroEmulator's headless mode on the handset stand-in (stubs/device.xml), with
 * memory record stores. Keys and soft buttons are pressed through the device's input method, as a player does.
 */
final class Handset {
	static final String STORE = "2.0.0";

	/** Record 1 of store "2.0.0", in saveData's layout. */
	static final class Table {
		final boolean soundOn;
		final int[] scores;
		final String[] names;
		final String playerName;

		Table(boolean soundOn, int[] scores, String[] names, String playerName) {
			this.soundOn = soundOn;
			this.scores = scores;
			this.names = names;
			this.playerName = playerName;
		}

		static Table read(byte[] record) throws IOException {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
			boolean soundOn = in.readBoolean();
			int[] scores = new int[5];
			String[] names = new String[5];
			for (int i = 0; i < 5; ++i) {
				scores[i] = in.readInt();
				names[i] = in.readUTF();
			}
			return new Table(soundOn, scores, names, in.readUTF());
		}

		byte[] bytes() throws IOException {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(os);
			out.writeBoolean(soundOn);
			for (int i = 0; i < 5; ++i) {
				out.writeInt(scores[i]);
				out.writeUTF(names[i]);
			}
			out.writeUTF(playerName);
			return os.toByteArray();
		}

		@Override
		public String toString() {
			return soundOn + " " + Arrays.toString(scores) + " " + Arrays.toString(names) + " '" + playerName + "'";
		}
	}

	static final Table DEFAULTS = new Table(true, new int[] {50, 40, 30, 20, 10},
			new String[] {"--------", "--------", "--------", "--------", "--------"}, "");

	final Object main;

	/** Starts the suite; a non-null seed is stored in "2.0.0" before the MIDlet starts. */
	Handset(Table seed) throws Exception {
		new Headless();
		Common emulator = (Common) MIDletBridge.getMicroEmulator();
		emulator.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--device", System.getProperty("device"),
				System.getProperty("suite.jar"))), new DeviceEntry("Default device", null,
				"org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		if (seed != null) {
			RecordStore store = RecordStore.openRecordStore(STORE, true);
			byte[] bytes = seed.bytes();
			store.addRecord(bytes, 0, bytes.length);
			store.closeRecordStore();
		}
		MIDlet previous = MIDletBridge.getCurrentMIDlet();
		emulator.initMIDlet(true);
		await("the title", () -> MIDletBridge.getCurrentMIDlet() != previous && current() != null
				&& current().getClass().getName().equals("NSTower$Main"));
		main = current();
		await("state 0", () -> state() == 0);
	}

	/**
	 * Starts the suite on a seeded store and plays a seeded game: climbs two floors, lets the player fall
	 * out of the tower and takes 次へ on the GAME OVER screen.
	 */
	static Handset playToGameOver(Table seed) throws Exception {
		Handset phone = new Handset(seed);
		phone.set("random", new Random(4));
		phone.command("開始");
		phone.jump(5);
		phone.climb(2);
		await("GAME OVER", () -> phone.state() == 4);
		phone.command("次へ");
		return phone;
	}

	static void await(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(10);
		}
	}

	private Field field(String name) throws NoSuchFieldException {
		Field field = main.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/** A field of the game's canvas (NSTower.Main), read by reflection. */
	@SuppressWarnings("unchecked")
	<T> T get(String name) {
		try {
			return (T) field(name).get(main);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Sets a field of the game's canvas: only its random, as a seeded input. */
	void set(String name, Object value) throws ReflectiveOperationException {
		field(name).set(main, value);
	}

	int state() {
		return this.<Integer>get("state");
	}

	int owner() {
		return this.<Integer>get("owner");
	}

	/**
	 * A jump: FIRE is pressed once the game loop has drawn the given frame, held until the power bar is full (or
	 * the player has walked off) and let go. Pressing at a known frame makes a seeded game play the same each run.
	 */
	void jump(int frame) throws InterruptedException {
		await("frame " + frame, () -> this.<Integer>get("cnt") >= frame);
		press("SELECT");
		try {
			await("a full power bar", () -> this.<Integer>get("power") == 10 || owner() < 0);
		} finally {
			release("SELECT");
		}
		await("the player in the air", () -> owner() < 0 || state() != 2);
	}

	/**
	 * Jumps again after each landing until the HUD shows the given floor count, by then the floor has scrolled out
	 * of the tower, or the game is over. Returns how often the player stood on a platform.
	 */
	int climb(int floors) throws InterruptedException {
		int landings = 0;
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end) {
			await("the player standing", () -> owner() >= 0 || state() != 2);
			if (state() != 2) return landings;
			if (this.<int[]>get("ftype")[owner()] != 1) ++landings;
			if (this.<Integer>get("score") >= floors) return landings;
			jump(this.<Integer>get("cnt") + 1);
		}
		throw new AssertionError("never climbed " + floors + " floors");
	}

	Table stored() throws Exception {
		RecordStore store = RecordStore.openRecordStore(STORE, false);
		try {
			return Table.read(store.getRecord(1));
		} finally {
			store.closeRecordStore();
		}
	}

	private static J2SEInputMethod input() {
		return (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
	}

	/** Presses and lets go of a key or soft button. */
	private static void tap(J2SEButton button) {
		input().buttonPressed(button, '\0');
		input().buttonReleased(button, '\0');
	}

	private static J2SEButton button(String name) {
		for (Object button : DeviceFactory.getDevice().getButtons()) {
			if (((J2SEButton) button).getName().equals(name)) return (J2SEButton) button;
		}
		throw new AssertionError("no button " + name);
	}

	/** Presses a key of the handset: SELECT (FIRE), UP, DOWN, 5, POUND, ASTERISK, ... */
	void press(String name) {
		input().buttonPressed(button(name), '\0');
	}

	void release(String name) {
		input().buttonReleased(button(name), '\0');
	}

	void key(String name) {
		tap(button(name));
	}

	/** The soft button that shows the command labelled so, or null. */
	private static J2SEButton softButton(String label) {
		for (Object button : DeviceFactory.getDevice().getSoftButtons()) {
			Command command = ((SoftButton) button).getCommand();
			if (command != null && command.getLabel().equals(label)) return (J2SEButton) button;
		}
		return null;
	}

	/** Whether the soft buttons show all these commands. */
	boolean shows(String... labels) {
		for (String label : labels) {
			if (softButton(label) == null) return false;
		}
		return true;
	}

	/** Presses the soft button that shows the command labelled so. */
	void command(String label) throws InterruptedException {
		await("soft command " + label, () -> shows(label));
		tap(softButton(label));
	}

	/** Types text into the TextBox on screen a character at a time, as pasted into the host's window. */
	void type(String text) {
		for (char c : text.toCharArray()) input().clipboardPaste(String.valueOf(c));
	}

	Displayable current() {
		return MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
	}
}
