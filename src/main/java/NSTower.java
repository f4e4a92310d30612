/*
 * Runs a one-screen tower-climbing game as a MIDlet. The nested Canvas keeps every piece of state
 * and moves between screens through the integer state field: key and command events change state,
 * and run() drives the game loop while state is 2. After the loop it posts the score over HTTP if
 * state is 8. paint() draws whatever the current state calls for, playSound() keeps a single sound
 * player active, and loadData()/saveData() keep the sound flag, top five scores and last player
 * name in one RMS record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Random;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public class NSTower extends MIDlet {
	/**
	 * Static, so a later startApp() after a pause reuses the same canvas and game state instead of
	 * building a new one.
	 */
	private static Main main = null;
	private static Display display;

	public void startApp() {
		if (main == null) {
			main = new Main(this);
			display = Display.getDisplay(this);
			display.setCurrent(main);
		}
	}

	/**
	 * If a game is running, it is paused through the same path as the pause command, so the run
	 * loop ends and the music stops.
	 */
	public void pauseApp() {
		if (main.state == 2) main.commandAction(main.commands[3], main);
	}
	public void destroyApp(boolean unconditional) {}

	/**
	 * The canvas holds everything. Game drawing uses a 240-pixel-wide field centred on the screen.
	 * Floors are slots 0-8 in the parallel fx/fy/ftype/fcnt arrays, and owner is the slot the
	 * player stands on, or -1 while airborne.
	 */
	public static class Main extends Canvas implements Runnable, CommandListener {
		private String hardware;
		/**
		 * waitMs is the sleep per frame, tuned in run(). bottom is the playfield's lower edge: the
		 * screen height, capped at 270.
		 */
		private int waitMs, bottom;
		/**
		 * state: 0 title, 1 clear-scores prompt, 2 running, 3 paused, 4 game over, 5 name entry, 6
		 * empty-name alert, 7 submit prompt, 8 sending, 9 rank shown, 10 send failed. facing is 0
		 * for rightward and 1 for leftward.
		 */
		private int state, playerX, playerY, velocityY, facing, owner;
		private boolean charging;
		/**
		 * ftype is 0 static, 1 the full-width base floor, 2 swinging horizontally, 3 swinging
		 * vertically. fcnt is the floor's phase index into off and doff.
		 */
		private int power, fx[] = new int[9], fy[] = new int[9], ftype[] = new int[9], fcnt[] = new int[9];
		private int cnt, towerHeight, floorCount, score;
		private Image images[] = new Image[11];
		private boolean soundOn;
		/**
		 * Slots 0-6 hold the effects played through playSound(). Slot 7 holds the looping music,
		 * which only the game start and the sound toggle control.
		 */
		private Player players[] = new Player[8];
		private int currentPlayer;
		private int highScores[] = new int[5];
		private String highScoreNames[] = new String[5];
		private String playerName, rank;
		private int dialogFocus;
		private Random random = new Random();
		private Thread thread;
		private long prev_t, curr_t;
		/**
		 * Set once the frame-time calibration in run() finishes. It is cleared only here, so
		 * calibration runs during the first game after launch.
		 */
		private boolean w_fix;
		private Command commands[] = new Command[7];
		/**
		 * 1 while FIRE or 5 is held down. The run loop reads it to charge and release a jump.
		 */
		private int keyHeld;
		private final NSTower outer;

		/**
		 * constructor
 		 */
		public Main(NSTower outer) {
			this.outer = outer;
			hardware = System.getProperty("microedition.platform");
			// Rewrites an "au-" prefix to "au " in the platform string, which is later sent as the
			// hw field of the score upload.
			if (hardware.startsWith("au-")) hardware = "au " + hardware.substring(3);
			waitMs = 60;
			w_fix = false;
			bottom = getHeight() < 270 ? getHeight() : 270;
			loadData();
			for (int i = 0; i < 10; ++i) {
				try {
					images[i] = Image.createImage("/" + i + ".png");
				} catch (Exception e) {}
			}
			// Builds a 240x240 background by tiling the 80x80 images[5] three by three, so paint()
			// needs only two draws per frame to fill the field.
			images[10] = Image.createImage(240, 240);
			Graphics g = images[10].getGraphics();
			for (int i = 0; i < 3; ++i) {
				for (int j = 0; j < 3; ++j) {
					g.drawImage(images[5], j * 80, i * 80, 0);
				}
			}
			for (int i = 0; i < 7; ++i) {
				try {
					InputStream is = getClass().getResourceAsStream("/" + i + ".wav");
					players[i] = Manager.createPlayer(is, "audio/x-wav");
					// Effect 0 is prefetched, and the others are only realized. Any clip that
					// fails to load stays null, and playSound() skips it.
					if (i == 0) players[i].prefetch(); else players[i].realize();
				} catch (Exception e) {}
			}
			currentPlayer = 0;
			try {
				InputStream is = getClass().getResourceAsStream("/0.mid");
				players[7] = Manager.createPlayer(is, "audio/midi");
				players[7].prefetch();
			} catch (Exception e) {}
			// Loop count -1 makes the music repeat until it is stopped.
			if (players[7] != null) players[7].setLoopCount(-1);
			commands[0] = new Command("\u266a\u25cb", Command.SCREEN, 1);
			commands[1] = new Command("\u266a\u00d7", Command.SCREEN, 1);
			commands[2] = new Command("\u958b\u59cb", Command.SCREEN, 2);
			commands[3] = new Command("\u4e2d\u65ad", Command.SCREEN, 2);
			commands[4] = new Command("\u518d\u958b", Command.SCREEN, 2);
			commands[5] = new Command("\u6b21\u3078", Command.SCREEN, 2);
			commands[6] = new Command("\u78ba\u5b9a", Command.OK, 1);
			setCommandListener(this);
			initTitle();
		}
		/**
		 * Key event processing (only)
		 */
		public void keyPressed(int keyCode) {
			int operation = getGameAction(keyCode);
			// The held flag is set in every state. Only the run loop reads it.
			if (operation == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
				keyHeld = 1;
			}
			if (state == 0) {
				if (operation == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
					commandAction(commands[2], this);
				} else if (keyCode == Canvas.KEY_STAR) {
					try {
						// The star key on the title screen hands the URL constant plus a command
						// query to the platform. A ConnectionNotFoundException is ignored.
						outer.platformRequest(URL + "?command=iindex");
					} catch (ConnectionNotFoundException e) {}
				} else if (keyCode == Canvas.KEY_POUND) {
					playSound(4);
					state = 1;
					dialogFocus = 0;
					removeCommand(commands[2]);
					repaint();
				}
			} else if (state == 1) {
				// Option 0 of the clear-scores prompt resets and saves the default table. Either
				// choice returns to the title.
				int i = processDialogEvent(keyCode, 2);
				if (i == 0) {
					initData();
					saveData();
					initTitle();
				} else if (i == 1) {
					initTitle();
				}
			} else if (state == 3) {
				if (operation == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
					commandAction(commands[4], this);
				}
			} else if (state == 4) {
				if (operation == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
					commandAction(commands[5], this);
				}
			} else if (state == 5) {
				int i = processDialogEvent(keyCode, 2);
				if (i == 0) {
					// Option 0 focuses the name field and opens a TextBox limited to 8 characters.
					// Its OK command returns through commandAction, which stores the name and
					// shows the canvas again.
					TextBox textBox = new TextBox("", playerName, 8, TextField.ANY);
					textBox.setInitialInputMode("UCB_HIRAGANA");
					textBox.setCommandListener(this);
					textBox.addCommand(commands[6]);
					display.setCurrent(textBox);
				} else if (i == 1) {
					// An empty name shows the state 6 alert, and its OK returns here to state 5.
					if (playerName.length() == 0) {
						playSound(4);
						state = 6;
						dialogFocus = 0;
						repaint();
						return;
					}
					// The score is inserted at the first slot it strictly beats, shifting lower
					// entries down and dropping the fifth. A tie does not displace the existing
					// entry. This state is only reached when score beats highScores[4], so an
					// insertion always happens.
					for (int j = 0; j < 5; ++j) {
						if (score > highScores[j]) {
							for (int k = 4; k > j; --k) {
								highScores[k] = highScores[k - 1];
								highScoreNames[k] = highScoreNames[k - 1];
							}
							highScores[j] = score;
							highScoreNames[j] = playerName;
							break;
						}
					}
					saveData();
					playSound(4);
					state = 7;
					dialogFocus = 0;
					repaint();
				}
			} else if (state == 6) {
				int i = processDialogEvent(keyCode, 1);
				if (i == 0) {
					state = 5;
					dialogFocus = 0;
					repaint();
				}
			} else if (state == 7 || state == 10) {
				// Option 0 at the submit or retry prompt enters state 8. The new thread skips the
				// game loop and performs the upload.
				int i = processDialogEvent(keyCode, 2);
				if (i == 0) {
					state = 8;
					repaint();
					thread = new Thread(this);
					thread.start();
				} else if (i == 1) {
					initTitle();
				}
			} else if (state == 9) {
				int i = processDialogEvent(keyCode, 1);
				if (i == 0) {
					initTitle();
				}
			}
		}
		/**
		 * Key event processing (only)
		 */
		public void keyReleased(int keyCode) {
			int operation = getGameAction(keyCode);
			if (operation == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
				keyHeld = 0;
			}
		}
		/**
		 * Moves focus within 0..count-1 and returns the focused index on FIRE or 5. Any other key
		 * returns -1.
		 */
		private int processDialogEvent(int keyCode, int count) {
			int operation = getGameAction(keyCode);
			// Down/right (or 6/8) and up/left (or 2/4) move focus only within 0..count-1, with no
			// wrap.
			if (operation == Canvas.DOWN || operation == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6 || keyCode == Canvas.KEY_NUM8) {
				if (dialogFocus < count - 1) {
					playSound(5);
					++dialogFocus;
					repaint();
				}
			} else if (operation == Canvas.UP || operation == Canvas.LEFT || keyCode == Canvas.KEY_NUM2 || keyCode == Canvas.KEY_NUM4) {
				if (dialogFocus > 0) {
					playSound(5);
					--dialogFocus;
					repaint();
				}
			} else if (operation == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
				playSound(6);
				return dialogFocus;
			}
			return -1;
		}
		private static final String[] EMPTY = new String[0];
		private static final String[] OK = {"OK"};
		private static final String[] YESNO = {"\u306f\u3044", "\u3044\u3044\u3048"};
		private static final String URL = "http://www.ranking.example/ez/nstower2/ranking.cgi";
		private static final Font SFONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		private static final Font MFONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		/**
		 * command event only
 		 */
		 public void commandAction(Command command, Displayable disp) {
			if (command == commands[2]) {
				state = 2; //game runnnning
				playerX = 0;
				playerY = bottom - 36;
				velocityY = 0;
				facing = 0;
				// Slot 8 is the base floor placed below, so the player starts standing on it with
				// feet at bottom-8, which is playerY + 28.
				owner = 8;
				power = 0;
				charging = false;
				for (int i = 0; i < 8; ++i) {
					// The term (7-i)%4/2*51 + (7-i)%2*103 cycles four column bases 0, 103, 51, 154
					// for i = 7, 6, 5, 4, each plus a random 0-14 offset. The widest case,
					// 8+14+154 = 176 plus 56 width, ends at 232, the right wall.
					fx[i] = 8 + Math.abs(random.nextInt()) % 15 + (7 - i) % 4 / 2 * 51 + (7 - i) % 2 * 103;
					// Floors are spaced 32 px apart, from bottom-264 for slot 0 to bottom-40 for
					// slot 7.
					fy[i] = i * 32 + bottom - 264;
					ftype[i] = 0;
					fcnt[i] = 0;
				}
				fx[8] = 8;
				fy[8] = bottom - 8; //floor
				ftype[8] = 1;
				fcnt[8] = 0;
				towerHeight = 0;
				// score is floors climbed plus one, recomputed in run() as towerHeight/64+1.
				score = 1;
				floorCount = 0;
				cnt = 0;
				keyHeld = 0;
				removeCommand(command);
				addCommand(commands[3]);
				thread = new Thread(this);
				thread.start();
			} else if (command == commands[3]) {
				state = 3; //pause
				removeCommand(command);
				addCommand(commands[4]);
				repaint();
			} else if (command == commands[4]) {
				state = 2; //game running
				removeCommand(command);
				addCommand(commands[3]);
				thread = new Thread(this);
				thread.start();
			} else if (command == commands[5]) {
				if (score > highScores[4]) {
					playSound(4);
					state = 5;
					// Focus starts on OK if a name is already stored, and on the name field
					// otherwise.
					dialogFocus = playerName.length() == 0 ? 0 : 1;
					removeCommand(command);
					repaint();
				} else initTitle();
			} else if (command == commands[6]) {
				// The name is cut to 8 characters, matching the TextBox limit and the 8-character
				// name slots.
				if (((TextBox)disp).getString().length() <= 8) playerName = ((TextBox)disp).getString();
				else playerName = ((TextBox)disp).getString().substring(0, 8);
				display.setCurrent(this);
			} else if (command == commands[0] || command == commands[1]) {
				// The toggled flag is saved at once. The music is started or stopped only during
				// play, and the command is swapped so that exactly one of commands 0 and 1 is
				// shown.
				soundOn = !soundOn;
				saveData();
				if (state == 2 && players[7] != null) {
					if (soundOn) {
						try {
							players[7].start();
						} catch (MediaException e) {}
					} else {
						try {
							players[7].stop();
						} catch (MediaException e) {}
					}
				}
				removeCommand(command);
				addCommand(soundOn ? commands[0] : commands[1]);
			}
		}
		/**
		 * Returns to the title by removing every command, then adding back the matching sound
		 * toggle and the start command.
		 */
		private void initTitle() {
			state = 0;
			// remove all commands
			for (int i = 0; i < commands.length; ++i) {
				removeCommand(commands[i]);
			}
			// add configured command
			addCommand(soundOn ? commands[0] : commands[1]);
			addCommand(commands[2]);
			repaint();
		}
		/**
		 * The swing offset of a moving floor: 72 phases of a wave between -17 and +17 px. fcnt
		 * wraps on off.length.
		 */
		private static final int[] off = {0, 2, 4, 5, 7, 8, 9, 11, 12, 13, 14, 
										  14, 15, 16, 16, 17, 17, 17, 17, 17,
										  17, 17, 16, 16, 15, 14, 14, 13, 12,
										  11, 9, 8, 7, 5, 4, 2, 0, -2, -4, -5,
										  -7, -8, -9, -11, -12, -13, -14, -14,
										  -15, -16, -16, -17, -17, -17, -17,
										  -17, -17, -17, -16, -16, -15, -14,
										  -14, -13, -12, -11, -9, -8, -7, -5,
										  -4, -2};
		/**
		 * Each entry equals off[k] - off[k-1], wrapping from 71 to 0 (for example doff[3] = 5 - 4
		 * = 1). Adding it to the player each frame keeps the player on a moving floor, and the
		 * values sum to zero over one cycle.
		 */
		private static final int[] doff = {2, 2, 2, 1, 2, 1, 1, 2, 1, 1,
			                               1, 0, 1, 1, 0, 1, 0, 0, 0, 0,
										   0, 0, -1, 0, -1, -1, 0, -1, -1,
										   -1, -2, -1, -1, -2, -1, -2, -2,
										   -2, -2, -1, -2, -1, -1, -2, -1,
										   -1, -1, 0, -1, -1, 0, -1, 0, 0,
										   0, 0, 0, 0, 1, 0, 1, 1, 0, 1, 1,
										   1, 2, 1, 1, 2, 1, 2};
		/**
		 * Thread
		 */
		public void run() {
			// The music restarts from the beginning on each start or resume. In state 8 the loop
			// below is skipped and only the upload runs.
			if (state == 2 && soundOn && players[7] != null) {
				try {
					players[7].setMediaTime(0L);
					players[7].start();
				} catch (MediaException e) {}
			}
			prev_t = System.currentTimeMillis();
			while (state == 2) {
				// The player always walks 3 px per frame, with facing 0 moving right and 1 moving
				// left. The walls at 8 and 204 reverse direction: 204 is the base floor's right
				// edge (8+224) minus the 28-px player width.
				playerX += 3 - facing * 6;
				if (playerX <= 8) {
					playerX = 8;
					facing = 0;
				} else if (playerX >= 204) {
					playerX = 204;
					facing = 1;
				}
				// Every moving floor advances one phase, and the player riding one moves by the
				// same delta, so the overlap test below still sees the feet exactly on it.
				for (int i = 0; i < 9; ++i) {
					if (ftype[i] == 2 || ftype[i] == 3) {
						fcnt[i] = (fcnt[i] + 1) % off.length;
						if (i == owner) {
							if (ftype[i] == 2) playerX += doff[fcnt[owner]];
                            else if (ftype[i] == 3) playerY += doff[fcnt[owner]];
						}
					}
				}
				++cnt;
				if (owner >= 0) {
					// The floor's current drawn position: off is added on the x axis for type 2
					// and on the y axis for type 3. The base floor is 224 wide and the others 56.
					int _fx = ftype[owner] == 2 ? fx[owner] + off[fcnt[owner]] : fx[owner];
					int _fy = ftype[owner] == 3 ? fy[owner] + off[fcnt[owner]] : fy[owner];
					int _fw = ftype[owner] == 1 ? 224 : 56;
					// Standing requires horizontal overlap and the feet exactly at floor level.
					// Once walking carries the player past the floor edge, the else branch makes
					// it fall.
					if (_fx < playerX + 28 && playerX < _fx + _fw && _fy == playerY + 28) {
						if (keyHeld == 1) {
							charging = true;
							// Holding the button cycles power 1..10 and then back to 1, so holding
							// too long loses power. The charge sound plays each time power reaches
							// 1.
							power = power % 10 + 1;
							if (power == 1) playSound(0);
						} else {
							if (charging) {
								playSound(1);
								owner = -1;
								// Releasing after a charge jumps with upward speed power*2+3, from
								// 5 px at power 1 up to 23 px at power 10 per frame. Gravity adds
								// 2 per frame.
								velocityY = -power * 2 - 3;
							}
							charging = false;
						}
					} else {
						try {
							players[0].stop();
						} catch (MediaException e) {}
						// Walking off a floor stops the charge sound and starts a fall at 2 px per
						// frame.
						owner = -1;
						velocityY = 2;
					}
				} else {
					// While the player is above y 56 and rising, the world scrolls down instead of
					// the player moving up, and towerHeight grows by the same amount.
					if (playerY < 56 && velocityY < 0) {
						for (int i = 0; i < 9; ++i) {
							fy[i] -= velocityY;
							if (fy[i] >= bottom) {
								// A floor that scrolls past bottom is reused above. As floorCount
								// grows by tens, the random range widens by 3 and the column steps
								// shrink: at floorCount 20, the range is 0-20 with steps 49 and
								// 99.
								fx[i] = 8 + Math.abs(random.nextInt()) % (15 + floorCount / 10 * 3) + floorCount % 4 / 2 * (51 - floorCount / 10) + floorCount % 2 * (103 - floorCount / 10 * 2);
								// Moving the floor up by 288, which is 9 floors times 32 px, keeps
								// the spacing even.
								fy[i] -= 288;
								// Each reused floor has a 1 in 16 chance of swinging horizontally
								// and 1 in 16 of swinging vertically. Otherwise it is static, so
								// the base floor also becomes a normal floor once reused.
								int _ftype = Math.abs(random.nextInt()) % 16;
								if (_ftype == 0) ftype[i] = 2;
								else if (_ftype == 1) ftype[i] = 3;
								else ftype[i] = 0;
								fcnt[i] = 0;
								++floorCount;
							}
						}
						towerHeight -= velocityY;
						// Each 64 px of scrolled height adds one to the score. For example,
						// towerHeight 640 gives score 11.
						score = towerHeight / 64 + 1;
					} else {
						playerY += velocityY;
					}
					if (velocityY > 0) {
						for (int i = 0; i < 9; ++i) {
							int _fx = ftype[i] == 2 ? fx[i] + off[fcnt[i]] : fx[i];
							int _fy = ftype[i] == 3 ? fy[i] + off[fcnt[i]] : fy[i];
							// For a vertical floor, _ppy is its position on the previous frame,
							// since fcnt has already advanced.
							int _ppy = ftype[i] == 3 ? _fy - doff[fcnt[i]] : _fy;
							int _fw = ftype[i] == 1 ? 224 : 56;
							// Landing is a crossing test: the feet are at or below the floor now
							// and were above its previous position last frame. This catches falls
							// faster than the floor is thick. The first matching slot wins.
							if (_fx < playerX + 28 && playerX < _fx + _fw && _fy <= playerY + 28 && (playerY - velocityY + 28) < _ppy) {
								owner = i;
								charging = false;
								power = 0;
								playerY = _fy - 28;
								velocityY = 0;
								playSound(2);
								break;
							}
						}
					}
					// Gravity applies only while still airborne after the landing check.
					if (owner < 0) velocityY += 2;
				}
				// The game ends once the previous-frame y reaches the screen height while falling.
				// The loop then exits, since state is no longer 2.
				if (playerY - velocityY >= getHeight() && velocityY > 0) {
					playSound(3);
					state = 4;
					removeCommand(commands[3]);
					addCommand(commands[5]);
				}
				repaint();
				// serviceRepaints() blocks until this frame is painted, so state changes in the
				// next step never race the drawing.
				serviceRepaints();
				try {
					Thread.sleep(waitMs);
				} catch (Exception e) {}
				// adjust the frame wait during the first 100 frames, then keep it
				if (!w_fix) {
					curr_t = System.currentTimeMillis();
					// For the first 100 frames, waitMs moves by 1 per frame toward a loop time of
					// 70 ms. After that it stays fixed.
					if (cnt >= 100) {
						w_fix = true;
					} else if ((curr_t - prev_t) > 70) {
						--waitMs;
					} else if ((curr_t - prev_t) < 70) {
						++waitMs;
					}
					prev_t = curr_t;
				}
			}
			if (soundOn && players[7] != null) {
				try {
					players[7].stop();
				} catch (MediaException e) {}
			}
			// State 8 is set by the submit prompt. The POST sends name, score and hardware as one
			// text body, and the whole reply becomes rank, which the state 9 dialog shows.
			if (state == 8) {
				StringBuffer buffer = new StringBuffer();
				try {
					HttpConnection con = (HttpConnection)Connector.open(URL, Connector.READ_WRITE, true);
					con.setRequestMethod(HttpConnection.POST);
					con.setRequestProperty("Content-Type", "text/plain");
					OutputStreamWriter writer = new OutputStreamWriter(con.openOutputStream());
					writer.write("command=rec&name=" + playerName + "&score=" + score + "&hw=" + hardware);
					writer.close();
					InputStreamReader reader = new InputStreamReader(con.openInputStream());
					if (reader != null) {
						char[] cbuf = new char[1];
						while (reader.read(cbuf) != -1) buffer.append(cbuf);
						reader.close();
					}
					con.close();
					rank = buffer.toString();
					playSound(4);
					state = 9;
				} catch (Exception e) {
					playSound(4);
					state = 10;
					dialogFocus = 0;
				}
				repaint();
			}
		}
		/**
		 * Drawing screen
		 */
		public void paint(Graphics dg) {
			// Resets any translation left from an earlier paint, so the later translate calls
			// compute offsets from the screen origin.
			dg.translate(-dg.getTranslateX(), -dg.getTranslateY());
			if (state == 0 || state == 1) {
				dg.setColor(0);
				dg.fillRect(0, 0, getWidth(), getHeight());
			}
			if (state == 0 || state == 1) {
				dg.setFont(MFONT);
				// Centres the 240x240 layout on the screen. The later coordinates are within that
				// area.
				dg.translate(getWidth() / 2 - 120 - dg.getTranslateX(), getHeight() / 2 - 120 - dg.getTranslateY());
				dg.drawImage(images[9], 24, 8, 0);
				drawBox(dg, 38, 81, 164, 112);
				dg.setColor(255, 255, 255);
				for (int i = 0; i < 5; ++i) {
					dg.drawString("" + (i + 1), 46, 103 + i * 20, Graphics.BASELINE | Graphics.LEFT);
					// Names are clipped to a 100-px column so a wide name cannot overlap the score
					// column.
					dg.setClip(46, 0, 100, 240);
					dg.drawString(highScoreNames[i], 62, 103 + i * 20, Graphics.BASELINE | Graphics.LEFT);
					dg.setClip(0, 0, getWidth(), getHeight());
					// Builds a zero-padded three-digit score, for example 7 becomes "007",
					// followed by "F".
					String s = "" + highScores[i] / 100 + highScores[i] / 10 % 10 + highScores[i] % 10 + "F";
					dg.drawString(s, 194 - MFONT.stringWidth(s), 103 + i * 20, Graphics.BASELINE | Graphics.LEFT);
				}
				dg.setFont(SFONT);
				dg.setColor(255, 255, 255);
				String s = "\uff0a:\u5168\u56fd\u30e9\u30f3\u30ad\u30f3\u30b0\u3092\u898b\u308b";
				dg.drawString(s, 120 - SFONT.stringWidth(s) / 2, 216, Graphics.BASELINE | Graphics.LEFT);
				s = "\uff03:\u30cf\u30a4\u30b9\u30b3\u30a2\u3092\u30af\u30ea\u30a2\u3000";
				dg.drawString(s, 120 - SFONT.stringWidth(s) / 2, 232, Graphics.BASELINE | Graphics.LEFT);
				if (state == 1) {
					drawDialog(dg, new String[] {"\u30cf\u30a4\u30b9\u30b3\u30a2\u3092\u521d\u671f\u5316\u3057", "\u307e\u3059", "\u3088\u308d\u3057\u3044\u3067\u3059\u304b\uff1f"}, EMPTY, YESNO, dialogFocus);
				}
			} else {
				dg.translate(getWidth() / 2 - 120 - dg.getTranslateX(), -dg.getTranslateY());
				// The background scrolls at half the tower speed and wraps every 80 px, which is
				// one tile. Two 240-px copies cover the field.
				dg.drawImage(images[10], 0, towerHeight / 2 % 80 - 80, 0);
				dg.drawImage(images[10], 0, towerHeight / 2 % 80 + 160, 0);
				for (int i = 0; i < 9; ++i) {
					if (ftype[i] == 1) dg.drawImage(images[3], fx[i], fy[i], 0);
					else if (ftype[i] == 2) dg.drawImage(images[2], fx[i] + off[fcnt[i]], fy[i], 0);
					else if (ftype[i] == 3) dg.drawImage(images[2], fx[i], fy[i] + off[fcnt[i]], 0);
					else dg.drawImage(images[2], fx[i], fy[i], 0);
				}
				// The walls are 8-px columns cut from images[4], with the source offset shifted by
				// towerHeight mod 28 so they scroll in step with the tower.
				dg.drawRegion(images[4], 0, 28-(towerHeight)%28, 8, 288, 0, 0, 0, 0);
				dg.drawRegion(images[4], 8, 28-(towerHeight)%28, 8, 288, 0, 240 - 8, 0, 0);
				if (owner >= 0) {
					if (!charging) {
						// images[0] columns are standing (0), charging (28) and airborne (56).
						// Rows facing*2 + cnt%2 alternate two frames for each direction.
						dg.drawRegion(images[0], 0, (facing * 2 + cnt % 2) * 28, 28, 28, 0, playerX, playerY, 0);
					} else {
						// The charge aura cycles 8 frames of 56x42, centred on the 28-px player by
						// the -14 offsets.
						dg.drawRegion(images[1], (cnt / 4) % 2 * 56, (cnt % 4) * 42, 56, 42, 0, playerX - 14, playerY - 14, 0);
						dg.drawRegion(images[0], 28, (facing * 2 + cnt % 2) * 28, 28, 28, 0, playerX, playerY, 0);
					}
				} else {
					dg.drawRegion(images[0], 56, (facing * 2 + cnt % 2) * 28, 28, 28, 0, playerX, playerY, 0);
				}
				dg.drawImage(images[6], 8, 16, 0);
				// The power gauge is 60 px wide: the top strip of images[7] shows power*6 px
				// filled, and the bottom strip fills the rest.
				dg.drawRegion(images[7], 0, 0, power * 6, 16, 0, 91, 16, 0);
				dg.drawRegion(images[7], 0, 16, (10 - power) * 6, 16, 0, 91 + power * 6, 16, 0);
				// The three score digits come from 16-px glyph cells in images[8], with cell 11 (y
				// 176) drawn after them.
				dg.drawRegion(images[8], 0, score / 100 * 16, 16, 16, 0, 177, 16, 0);
				dg.drawRegion(images[8], 0, score / 10 % 10 * 16, 16, 16, 0, 190, 16, 0);
				dg.drawRegion(images[8], 0, score % 10 * 16, 16, 16, 0, 203, 16, 0);
				dg.drawRegion(images[8], 0, 176, 16, 16, 0, 216, 16, 0);
			
				if (state == 3 || state == 4) {
					drawDialog(dg, new String[] {state == 3 ? "     PAUSE     " : "   GAME OVER   "}, EMPTY, EMPTY, 0);
				} else if (state == 5 || state == 6) {
					drawDialog(dg, new String[] {"\u30d9\u30b9\u30c8\uff15\u306b\u30e9\u30f3\u30af\u30a4\u30f3", "\u3057\u307e\u3057\u305f!!", "\u540d\u524d\u3092\u5165\u308c\u3066\u304f\u3060\u3055\u3044", "(\u534a\u89d28\u6587\u5b57\u307e\u3067)"}, new String[] {playerName}, OK, dialogFocus);
					if (state == 6) {
						drawDialog(dg, new String[] {"\u540d\u524d\u3092\u5165\u529b\u3057\u3066\u304f\u3060\u3055\u3044"}, EMPTY, OK, 0);
					}
				} else if (state == 7) {
					drawDialog(dg, new String[] {"\u305f\u3060\u3044\u307e\u306e\u8a18\u9332\u3092\u5168\u56fd", "\u30e9\u30f3\u30ad\u30f3\u30b0\u306b\u767b\u9332\u3057\u307e", "\u3059\u304b\uff1f"}, EMPTY, YESNO, dialogFocus);
				} else if (state == 8) {
					drawDialog(dg, new String[] {"\u30b5\u30fc\u30d0\u3068\u901a\u4fe1\u4e2d...", "\u8a18\u9332:" + score + "\u968e"}, EMPTY, EMPTY, 0);
				} else if (state == 9) {
					drawDialog(dg, new String[] {"\u3042\u306a\u305f\u306e\u8a18\u9332\u306f\u5168\u56fd", rank + "\u4f4d\u3067\u3059", "(\u904e\u53bb1\u9031\u9593)"}, EMPTY, OK, 0);
				} else if (state == 10) {
					drawDialog(dg, new String[] {"\u30b5\u30fc\u30d0\u306b\u63a5\u7d9a\u3067\u304d\u307e\u305b", "\u3093\u3067\u3057\u305f", "\u518d\u9001\u4fe1\u3057\u307e\u3059\u304b\uff1f"}, EMPTY, YESNO, dialogFocus);
				}
			}
		}
		/**
		 * Draws a vertical blue gradient whose blue value runs from 28 up to just below 128 over
		 * the box height, then draws a grey and white double border.
		 */
		private void drawBox(Graphics dg, int x, int y, int w, int h) {
			for (int i = 0; i < h; ++i) {
				dg.setColor(0, 0, 28 + i * 100 / h);
				dg.fillRect(x, y + i, w, 1);
			}
			dg.setColor(128, 128, 128);
			dg.drawRect(x, y, w - 1, h - 1);
			dg.setColor(255, 255, 255);
			dg.drawRect(x, y, w - 2, h - 2);
			dg.setColor(255, 255, 255);
			dg.drawRect(x + 1, y + 1, w - 2, h - 2);
		}
		/**
		 * The box is sized from its contents and centred in the 240x240 area. focus selects
		 * inputs first, then options.
		 */
		private void drawDialog(Graphics dg, String[] message, String[] input, String[] option, int focus) {
			// Widths start at minimums: 16 for the box and 24 for the buttons. Each message line
			// adds its height plus 4, and each input or option row adds its height plus 14.
			int maxWidth = 16, height = 16, bWidth = 24;
			int stringHeight = MFONT.getHeight(), baseLine = MFONT.getBaselinePosition();
			dg.translate(getWidth() / 2 - 120 - dg.getTranslateX(), getHeight() / 2 - 120 - dg.getTranslateY());
			dg.setFont(MFONT);
			for (int i = 0; i < message.length; ++i) {
				int stringWidth = MFONT.stringWidth(message[i]) + 16;
				if (maxWidth < stringWidth) maxWidth = stringWidth;
				height += stringHeight + 4;
			}
			for (int i = 0; i < input.length; ++i) {
				height += stringHeight + 14;
			}
			for (int i = 0; i < option.length; ++i) {
				int stringWidth = MFONT.stringWidth(option[i]) + 24;
				if (bWidth < stringWidth) bWidth = stringWidth;
				height += stringHeight + 14;
			}
			// The box is centred at (120,120) in the 240x240 area, and yy tracks the next row's
			// offset inside it.
			int x = 120 - maxWidth / 2, y = 120 - height / 2, yy = 10;
			drawBox(dg, x, y, maxWidth, height);
			dg.setColor(255, 255, 255);
			for (int i = 0; i < message.length; ++i) {
				dg.drawString(message[i], x + 8, y + yy + baseLine, Graphics.BASELINE | Graphics.LEFT);
				yy += stringHeight + 4;
			}
			for (int i = 0; i < input.length; ++i) {
				dg.setColor(0);
				dg.fillRect(x + 8, y + yy + 2, maxWidth - 16, stringHeight + 8);
				if (focus == i) {
					dg.setColor(255, 255, 0);
					dg.drawRect(x + 8, y + yy + 2, maxWidth - 17, stringHeight + 7);
					dg.drawRect(x + 7, y + yy + 1, maxWidth - 15, stringHeight + 9);
				} else {
					dg.setColor(255, 255, 255);
					dg.drawRect(x + 8, y + yy + 2, maxWidth - 17, stringHeight + 7);
				}
				dg.setColor(255, 255, 255);
				dg.drawString(input[i], x + 12, y + yy + baseLine + 6, Graphics.BASELINE | Graphics.LEFT);
				yy += stringHeight + 14;
			}
			for (int i = 0; i < option.length; ++i) {
				dg.setColor(255, 255, 255);
				dg.drawRect(120 - bWidth / 2, y + yy + 2, bWidth - 1, stringHeight + 7);
				// A focused option is filled yellow with black text. Focus numbers count input
				// rows first, matching how processDialogEvent indexes them.
				if (focus == input.length + i) {
					dg.setColor(255, 255, 0);
					dg.fillRect(121 - bWidth / 2, y + yy + 3, bWidth - 2, stringHeight + 6);
					dg.setColor(0);
				}
				dg.drawString(option[i], 120 - MFONT.stringWidth(option[i]) / 2, y + yy + baseLine + 6, Graphics.BASELINE | Graphics.LEFT);
				yy += stringHeight + 14;
			}
		}
		//sounds
		private void playSound(int i) {
			// Only one player is kept active: the current clip is stopped, and when a different
			// clip is requested, the previous one is deallocated before the new one restarts from
			// time zero.
			if (soundOn && players[i] != null) {
				try {
					players[currentPlayer].stop();
					if (currentPlayer != i) {
						players[currentPlayer].deallocate();
						currentPlayer = i;
					}
					players[currentPlayer].setMediaTime(0L);
					players[currentPlayer].start();
				} catch (MediaException e) {}
			}
		}
		//RMS
		private void loadData() {
			try {
				// The record layout is the sound flag, five pairs of (int score, UTF name), then
				// the player name. It must match saveData() field for field.
				RecordStore recordStore = RecordStore.openRecordStore("2.0.0", false);
				byte[] bytes = recordStore.getRecord(1);
				recordStore.closeRecordStore();
				ByteArrayInputStream is = new ByteArrayInputStream(bytes);
				DataInputStream in = new DataInputStream(is);
				soundOn = in.readBoolean();
				for (int i = 0; i < 5; ++i) {
					highScores[i] = in.readInt();
					highScoreNames[i] = in.readUTF();
				}
				playerName = in.readUTF();
				is.close();
			} catch (RecordStoreNotFoundException e) {
				soundOn = true;
				initData();
				playerName = "";
				saveData();
			} catch (Exception e) {}
		}
		private void saveData() {
			try {
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(os);
				out.writeBoolean(soundOn);
				for (int i = 0; i < 5; ++i) {
					out.writeInt(highScores[i]);
					out.writeUTF(highScoreNames[i]);
				}
				out.writeUTF(playerName);
				os.close();
				byte[] bytes = os.toByteArray();
				RecordStore recordStore = RecordStore.openRecordStore("2.0.0", true);
				// The store holds a single record: the first save adds it as record 1, and later
				// saves overwrite it.
				if (recordStore.getNumRecords() == 0) {
					recordStore.addRecord(bytes, 0, bytes.length);
				} else {
					recordStore.setRecord(1, bytes, 0, bytes.length);
				}
				recordStore.closeRecordStore();
			} catch (Exception e) { }
		}
		/**
		 * The default table is scores 50, 40, 30, 20, 10 with placeholder names.
		 */
		private void initData() {
			for (int i = 0; i < 5; ++i) {
				highScores[i] = (5 - i) * 10;
				highScoreNames[i] = "--------";
			}
		}
	}
}
