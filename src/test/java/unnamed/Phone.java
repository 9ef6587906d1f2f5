package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.junit.Assert;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.ButtonName;
import org.microemu.device.impl.SoftButton;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDeviceButtonsHelper;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * The phone of the tests: the packaged MIDlet started in MicroEmulator inside the test JVM, keys
 * and soft buttons pressed as a player presses them, and what the program shows and keeps read
 * back. The emulator loads the MIDlet in its own class loader, so its fields are read by name.
 */
final class Phone {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	static final File JAR = new File("target/game.jar");
	static final File HOME = new File("target/phone-home");
	static {
		System.setProperty("user.home", HOME.getAbsolutePath());
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	private static String startUrl;

	/** A phone with empty record stores and the score server at url. */
	static void fresh(String url) throws Exception {
		delete(new File(HOME, ".microemulator"));
		startUrl = url;
		start();
	}

	/** A fresh phone past the first run's language menu, on the main menu. */
	static void atMenu(String url) throws Exception {
		fresh(url);
		waitFor("the language menu", screenIs(9));
		key(SELECT);
		waitFor("the main menu", screenIs(2));
	}

	static void atMenu() throws Exception {
		atMenu(freeUrl());
	}

	/** Starts the MIDlet with the jar's own attributes, its URL replaced by this run's. */
	static void start() throws Exception {
		File jad = new File("target/phone.jad");
		FileWriter out = new FileWriter(jad);
		JarFile jar = new JarFile(JAR);
		for (Map.Entry<Object, Object> entry : jar.getManifest().getMainAttributes().entrySet()) {
			if (!entry.getKey().equals(new Attributes.Name("URL"))) {
				out.write(entry.getKey() + ": " + entry.getValue() + "\n");
			}
		}
		jar.close();
		out.write("URL: " + startUrl + "\n");
		out.close();
		Headless.main(new String[] {"--rms", "file", "--appclasspath", JAR.getPath(), "com.sonyericsson.erix.ErixMIDlet",
				"--propertiesjad", jad.getPath()});
		waitFor("the MIDlet runs", new Condition() {
			public boolean holds() throws Exception {
				return running() && get(canvas(), "gameState") != null;
			}
		});
	}

	/** Leaves through the main menu's right soft key, as a player quits. */
	static void exit() throws Exception {
		toMenu();
		key(RIGHT_SOFT);
		waitFor("the MIDlet ended", ENDED);
	}

	static void restart() throws Exception {
		exit();
		start();
		waitFor("the main menu", screenIs(2));
	}

	/** Ends whatever runs at the end of a test, through the MIDlet's own quit flag. */
	static void stop() throws Exception {
		if (running()) {
			midlet().getClass().getField("quitting").setBoolean(null, true);
			waitFor("the MIDlet ended", ENDED);
		}
	}

	static final Condition ENDED = new Condition() {
		public boolean holds() {
			return !running();
		}
	};

	static boolean running() {
		Object midlet = MIDletBridge.getCurrentMIDlet();
		return midlet != null && midlet.getClass().getName().equals("com.sonyericsson.erix.ErixMIDlet");
	}

	static String freeUrl() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		return "http://localhost:" + port + "/score";
	}

	static int port(String url) {
		return Integer.parseInt(url.replaceAll(".*:(\\d+)/.*", "$1"));
	}

	// --- what the program holds ---

	static Object midlet() {
		return MIDletBridge.getCurrentMIDlet();
	}

	static Object canvas() throws Exception {
		return get(midlet(), "canvas");
	}

	static Object engine() throws Exception {
		return get(canvas(), "gameState");
	}

	static Object get(Object owner, String name) throws Exception {
		return field(owner, name).get(owner);
	}

	static long num(Object owner, String name) throws Exception {
		Object value = get(owner, name);
		return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : ((Number) value).longValue();
	}

	static void set(Object owner, String name, Object value) throws Exception {
		field(owner, name).set(owner, value);
	}

	private static Field field(Object owner, String name) throws Exception {
		for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field;
			} catch (NoSuchFieldException e) {
				// declared higher up
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** Calls a method of the program by name, private ones too. */
	static Object call(Object owner, String name, Object... args) throws Exception {
		for (Method method : owner.getClass().getDeclaredMethods()) {
			if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
				method.setAccessible(true);
				return method.invoke(owner, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	static int screen() throws Exception {
		return (int) num(canvas(), "screenState");
	}

	static Condition screenIs(final int screen) {
		return new Condition() {
			public boolean holds() throws Exception {
				// screens 11 and 15 to 18 are forms, the others the canvas: both must be on show
				return running() && screen() == screen && (current() == canvas()) != (screen == 11 || screen >= 15);
			}
		};
	}

	static Condition stateIs(final int state) {
		return new Condition() {
			public boolean holds() throws Exception {
				return num(engine(), "state") == state;
			}
		};
	}

	static Displayable current() {
		return da().getCurrent();
	}

	/** The records of one of the MIDlet's stores, in record ID order; none when it does not exist. */
	static List<byte[]> records(String store) throws Exception {
		List<byte[]> records = new ArrayList<byte[]>();
		String[] names = RecordStore.listRecordStores();
		for (String name : names == null ? new String[0] : names) {
			if (name.equals(store)) {
				RecordStore rs = RecordStore.openRecordStore(store, false);
				for (int id = 1; id < rs.getNextRecordID(); id++) {
					records.add(rs.getRecord(id));
				}
				rs.closeRecordStore();
			}
		}
		return records;
	}

	static void waitFor(String what, Condition condition) throws Exception {
		waitFor(what, condition, 15000);
	}

	static void waitFor(String what, Condition condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				Assert.fail("timed out waiting for " + what);
			}
			Thread.sleep(5);
		}
	}

	// --- keys ---

	private static DisplayAccess da() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** A key as the canvas receives it. */
	static void key(int code) throws Exception {
		da().keyPressed(code);
		da().keyReleased(code);
		Thread.sleep(60);
	}

	/** A button of the phone's skin, by its name (UP, SOFT1, ...). */
	static void button(String name) throws Exception {
		J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
		J2SEButton button = J2SEDeviceButtonsHelper.getButton((ButtonName) ButtonName.class.getField(name).get(null));
		input.buttonPressed(button, '\0');
		input.buttonReleased(button, '\0');
		Thread.sleep(150);
	}

	/**
	 * Chooses a command of a form or normal canvas by its label: its own soft button, or the
	 * emulator's menu that gathers the commands left over.
	 */
	static void command(String label) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		SoftButton menu = null;
		while (menu == null) {
			for (Object each : DeviceFactory.getDevice().getSoftButtons()) {
				SoftButton soft = (SoftButton) each;
				Command command = soft.getCommand();
				if (command != null && soft.isVisible() && command.getLabel().equals(label)) {
					button(soft.getName());
					return;
				}
				if (command != null && soft.isVisible() && command.getLabel().equals("Menu")) {
					menu = soft;
				}
			}
			Assert.assertTrue("no command " + label, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
		button(menu.getName());
		javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) current();
		int index = 0;
		while (!list.getString(index).equals(label)) {
			index++;
		}
		for (int i = 0; i < index; i++) {
			button("DOWN");
		}
		button("SELECT");
	}

	// --- the player's ways through the menus and the field ---

	/** Chooses entry i of the main menu (its list shifts by one while a saved game is offered). */
	static void menu(int index) throws Exception {
		waitFor("the main menu", screenIs(2));
		while (num(canvas(), "mainMenuIndex") != index) {
			key(DOWN);
		}
		key(SELECT);
	}

	/** From the field or any canvas screen back to the main menu. */
	static void toMenu() throws Exception {
		if (screen() == 5) {
			key(RIGHT_SOFT);
		}
		waitFor("the main menu", screenIs(2));
	}

	/** A new game in the given mode, from the main menu, up to the moment the player may move. */
	static void newGame(int mode) throws Exception {
		menu(0);
		waitFor("the mode menu", screenIs(6));
		for (int i = 0; i < mode; i++) {
			key(DOWN);
		}
		key(SELECT);
		waitFor("play", stateIs(1));
	}

	/** The level's first piece stands still at column, row: it no longer moves on its own. */
	static Object park(int column, int row) throws Exception {
		Object piece = ((Object[]) get(engine(), "pieces"))[0];
		set(piece, "moveDelay", 1000000);
		set(piece, "column", column);
		set(piece, "row", row);
		return piece;
	}

	/** Draws a line with one key from where the player stands and waits until it is filled in. */
	static void cut(int key) throws Exception {
		final Object engine = engine();
		final long percent = num(engine, "percent");
		key(key);
		waitFor("a capture", new Condition() {
			public boolean holds() throws Exception {
				return num(engine, "percent") != percent;
			}
		});
	}

	/** Steers along the border and turns into the field at the given column. */
	static void cutAt(int along, int column, int into) throws Exception {
		Object player = get(engine(), "player");
		key(along);
		while (along == RIGHT ? num(player, "column") < column : num(player, "column") > column) {
			Thread.sleep(1);
		}
		cut(into);
	}

	/**
	 * Starts a line into the field and moves the parked piece next to it, heading into it: the
	 * piece touches the line. From the top border the player first walks right to column 40.
	 */
	static void lineHit() throws Exception {
		waitFor("play", stateIs(1));
		final Object engine = engine();
		final Object player = get(engine, "player");
		final long lives = num(engine, "lives");
		Object piece = park(50, 50);
		final boolean top = num(player, "row") == 0;
		if (top) {
			key(RIGHT);
			while (num(player, "column") < 40) {
				Thread.sleep(1);
			}
		}
		final int step = top ? 1 : -1;
		final long startRow = num(player, "row");
		key(top ? DOWN : UP);
		waitFor("a line", new Condition() {
			public boolean holds() throws Exception {
				return Math.abs(num(player, "row") - startRow) > 20;
			}
		});
		set(piece, "column", (int) num(player, "column") - 1);
		set(piece, "row", (int) startRow + 8 * step);
		call(piece, "setVelocity", 1, step);
		set(piece, "moveDelay", 0);
		waitFor("a life lost", new Condition() {
			public boolean holds() throws Exception {
				return num(engine, "lives") == lives - 1;
			}
		});
	}

	/** Loses lives until the game ends and the engine has finished. */
	static void loseAll() throws Exception {
		while (num(engine(), "lives") > 0) {
			lineHit();
		}
		waitFor("the end of the game", stateIs(-1));
	}

	/** A game with one capture, then lost: it ends on the new high score form. */
	static long playToHighScore() throws Exception {
		newGame(0);
		park(50, 50);
		cut(UP);
		long score = num(engine(), "score");
		loseAll();
		waitFor("the high score form", screenIs(11));
		return score;
	}

	/** The text fields of the form on show get the texts in order, as typed. */
	static void type(String... texts) throws Exception {
		javax.microedition.lcdui.Form form = (javax.microedition.lcdui.Form) current();
		int next = 0;
		for (int i = 0; i < form.size() && next < texts.length; i++) {
			if (form.get(i) instanceof javax.microedition.lcdui.TextField) {
				((javax.microedition.lcdui.TextField) form.get(i)).setString(texts[next++]);
			}
		}
		Assert.assertEquals("text fields on " + form.getTitle(), texts.length, next);
	}

	/** The title and the texts of the form on show. */
	static String shown() {
		javax.microedition.lcdui.Form form = (javax.microedition.lcdui.Form) current();
		StringBuilder text = new StringBuilder(form.getTitle());
		for (int i = 0; i < form.size(); i++) {
			if (form.get(i) instanceof javax.microedition.lcdui.StringItem) {
				text.append('|').append(((javax.microedition.lcdui.StringItem) form.get(i)).getText());
			}
		}
		return text.toString();
	}

	/** Runs the stand-in score server on the port of url; its log lines gather in log. */
	static Process scoreServer(String url, final List<String> log) throws Exception {
		String java = new File(System.getProperty("java.home"), "bin/java").getPath();
		final Process server = new ProcessBuilder(java, "-Dfile.encoding=UTF-8", "-Dsun.stdout.encoding=UTF-8",
				"stubs/ScoreServer.java", Integer.toString(port(url)))
				.redirectErrorStream(true).start();
		Thread reader = new Thread() {
			public void run() {
				try {
					BufferedReader in = new BufferedReader(new InputStreamReader(server.getInputStream(), "UTF-8"));
					for (String line; (line = in.readLine()) != null;) {
						synchronized (log) {
							log.add(line);
						}
					}
				} catch (Exception e) {
					// the server ended
				}
			}
		};
		reader.setDaemon(true);
		reader.start();
		waitFor("the score server", new Condition() {
			public boolean holds() {
				synchronized (log) {
					return log.toString().contains("listening");
				}
			}
		}, 60000);
		return server;
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}
}
