/*
 * Drives the plug-in's SWT view end to end. Each test starts the plug-in through MainTest.start
 * with a downloads text, makes sure detection is on, opens the host window, and works the controls
 * by firing Selection events and then letting the launcher run for a while. Widgets are found by
 * walking the shell's tree and matching their texts, and dialogs by their shell titles. Results
 * are read back from widgets, from pixels printed off plot canvases, from facts inserted into the
 * rule engine, from the launcher's log and from MariaDB tables. open must run before button or
 * shell is used, and close shuts the launcher down after each test.
 */
package edu.melvatix.dasu.ui;

import static org.junit.jupiter.api.Assertions.*;

import edu.melvatix.dasu.DasuManager;
import edu.melvatix.dasu.Main;
import edu.melvatix.dasu.MainTest;
import edu.melvatix.dasu.asn.NetworkAdminASNLookupImpl;
import edu.melvatix.dasu.drools.RuleBasedEngine;
import edu.melvatix.dasu.util.Pair;

import java.io.File;
import java.lang.reflect.Field;
import java.sql.*;
import java.text.DateFormat;
import java.util.*;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.drools.event.rule.DefaultWorkingMemoryEventListener;
import org.drools.event.rule.ObjectInsertedEvent;
import org.drools.runtime.StatefulKnowledgeSession;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.*;
import org.eclipse.swt.widgets.*;
import org.gudy.azureus2.host.Launcher;
import org.gudy.azureus2.plugins.download.Download;
import org.gudy.azureus2.ui.swt.plugins.UISWTViewEvent;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each control of the view, through the view the stand-in host's launcher creates.
 */
class DasuViewTest {
	/**
	 * Clicking this setting toggles it, so code that clicks it has to check its current value
	 * first.
	 */
	private static final String DETECTION = "dasu.config.enable.detection";

	@TempDir
	File dir;
	Launcher launcher;
	Shell shell;

	/**
	 * Starts the plug-in (unless started: null downloads) with detection on, opens the window and
	 * waits for the view's controls.
	 */
	private void open(String downloads) throws Exception {
		// Null means the test has already started the launcher itself, so that it can store data
		// such as the ISP record before the view opens.
		if (downloads != null) {
			launcher = MainTest.start(new File(dir, "plugin"), downloads);
		}
		// Clicks only when detection is off, because a click on an enabled setting would turn
		// detection off.
		if (!launcher.getParameter(DETECTION).getValue()) {
			launcher.click(DETECTION);
		}
		launcher.openWindow();
		// The first shell is taken as the main window; dialogs opened later are found by title
		// through dialog().
		shell = Display.getCurrent().getShells()[0];
		// Polls for up to 100 × 100 ms = 10 s until the report button is enabled, which marks the
		// view as ready; if it never becomes enabled, no error is raised here and the later
		// assertions fail instead.
		for (int i = 0; i < 100 && !button("Report Undetected Interference").isEnabled(); i++) {
			launcher.runFor(100);
		}
	}

	@AfterEach
	void close() {
		launcher.close();
	}

	@Test
	void tableListsEntriesAndTheDescriptionBoxDrawsThem() throws Exception {
		open("");
		InterferenceEventUI event = new InterferenceEventUI("Slow downloads");
		event.addDescriptionLine(new String[] { "first line", "second line" });
		event.addFullScreenDescriptionLine("a full-width row");
		event.setProgress("half done");
		event.getHVLogEntry().getDescriptionObjects().add(plot(HVPlot.LINE_GRAPH));
		event.getHVLogEntry().getDescriptionObjects().add(plot(HVPlot.SCATTER_GRAPH));
		event.drawUI();
		launcher.runFor(1200);

		// The shell holds more than one table, so the event table is the one whose first column is
		// headed "Time".
		Table table = find(shell, Table.class).stream().filter(t -> t.getColumn(0).getText().equals("Time")).findFirst().get();
		assertEquals(1, table.getItemCount());
		TableItem row = table.getItem(0);
		assertEquals(Arrays.asList(DateFormat.getDateTimeInstance().format(event.getTime()), "Slow downloads", "unknown", "half done"),
				Arrays.asList(row.getText(0), row.getText(1), row.getText(2), row.getText(3)));

		table.select(0);
		// Selecting programmatically sends no event in SWT, so the Selection event is fired by
		// hand to make the view show the entry's description.
		table.notifyListeners(SWT.Selection, new Event());
		launcher.runFor(300);
		List<String> texts = find(shell, Label.class).stream().map(Label::getText).collect(Collectors.toList());
		assertTrue(texts.containsAll(Arrays.asList("first line", "second line", "a full-width row", "plot 1", "plot 2")), "" + texts);
		List<Canvas> plots = find(shell, Canvas.class);
		// Exactly two canvases are expected, one for each plot added above, so no other control in
		// the shell may be a Canvas at this point.
		assertEquals(2, plots.size());
		// the line in blue over the grey highlight band; the scatter plot's circles in red
		assertTrue(drawn(plots.get(0), new RGB(0, 0, 255)) && drawn(plots.get(0), new RGB(192, 192, 192)));
		assertTrue(drawn(plots.get(1), new RGB(255, 0, 0)));
	}

	private static HVPlot plot(int type) {
		ArrayList<Pair<Long, Float>> points = new ArrayList<Pair<Long, Float>>();
		for (long x = 0; x < 10; x++) {
			// Points run from x = 0 to 9000 ms with y = x², so x = 3 gives (3000, 9.0) and the
			// last point is (9000, 81.0).
			points.add(new Pair<Long, Float>(1000 * x, (float) (x * x)));
		}
		HVPlot plot = new HVPlot(points, "plot " + type, "Time", "B/s");
		plot.setType(type);
		if (type == HVPlot.LINE_GRAPH) {
			// Only the line plot gets a highlighted band, from 3000 to 6000, which the grey pixel
			// check later relies on.
			plot.highlightSection(3000, 6000);
		}
		return plot;
	}

	/** Whether a pixel of the canvas has about the colour (lines are smoothed). */
	private static boolean drawn(Canvas canvas, RGB rgb) {
		return drawn(canvas, rgb, canvas.getSize().y);
	}

	/** Whether a pixel of the canvas's top rows has about the colour. */
	private static boolean drawn(Canvas canvas, RGB rgb, int rows) {
		Image image = new Image(canvas.getDisplay(), canvas.getSize().x, canvas.getSize().y);
		GC gc = new GC(image);
		// print draws the canvas onto an off-screen image, so its pixels can be read even when the
		// canvas is not visible on screen.
		canvas.print(gc);
		// The GC is disposed before getImageData so that the drawing is finished.
		gc.dispose();
		ImageData data = image.getImageData();
		image.dispose();
		// Scans the pixels row by row, using i % width for the column and i / width for the row,
		// so rows limits the scan to the top of the image.
		for (int i = 0; i < data.width * rows; i++) {
			RGB p = data.palette.getRGB(data.getPixel(i % data.width, i / data.width));
			// A colour counts as a match when the summed channel differences are under 60, which
			// tolerates smoothing; for example, (10, 10, 240) against blue gives 35 and matches,
			// while (20, 20, 235) gives 60 and does not.
			if (Math.abs(p.red - rgb.red) + Math.abs(p.green - rgb.green) + Math.abs(p.blue - rgb.blue) < 60) {
				return true;
			}
		}
		return false;
	}

	@Test
	void plotOfSmallValuesSpansItsAxis() throws Exception {
		open("");
		InterferenceEventUI event = new InterferenceEventUI("Small values");
		ArrayList<Pair<Long, Float>> points = new ArrayList<Pair<Long, Float>>();
		for (long x = 0; x < 10; x++) {
			// Values run from 0 to 9 / 4.5 = 2, so blue appears in the top quarter only if the
			// vertical axis is scaled to these small values.
			points.add(new Pair<Long, Float>(1000 * x, x / 4.5f));
		}
		HVPlot plot = new HVPlot(points, "values from 0 to 2", "Time", "B/s");
		plot.setType(HVPlot.LINE_GRAPH);
		event.getHVLogEntry().getDescriptionObjects().add(plot);
		event.drawUI();
		launcher.runFor(1200);
		Table table = find(shell, Table.class).stream().filter(t -> t.getColumn(0).getText().equals("Time")).findFirst().get();
		table.select(0);
		table.notifyListeners(SWT.Selection, new Event());
		launcher.runFor(300);
		Canvas canvas = find(shell, Canvas.class).get(0);
		// the line rises from the x axis to the top of the plot area
		assertTrue(drawn(canvas, new RGB(0, 0, 255), canvas.getSize().y / 4));
	}

	@Test
	void plotOfAFieldTheStatsLackKeepsTheEntryOut() throws Exception {
		open("");
		InterferenceEventUI event = new InterferenceEventUI("Unknown field");
		event.addPlot("DynamicLocalPeerStat", "noSuchField", "plot", "Time", "B/s");
		event.drawUI();
		// The plot names a field the stats class lacks, so after drawUI the view is expected to
		// hold no events.
		assertEquals(0, DasuView.getInstance().getInterferenceEvents().size());
	}

	@Test
	void testButtonsAssertTheirActionLogAndStayGreyedForAnHour() throws Exception {
		open("");
		// A concurrent list, so that the listener's additions and the test's reads do not conflict
		// if the engine inserts facts from another thread.
		List<String> inserted = new CopyOnWriteArrayList<String>();
		// The engine's session is a private field, so it is reached by reflection in order to
		// record the text of each inserted fact.
		Field session = RuleBasedEngine.class.getDeclaredField("ksession");
		session.setAccessible(true);
		((StatefulKnowledgeSession) session.get(DasuManager.engine)).addEventListener(new DefaultWorkingMemoryEventListener() {
			public void objectInserted(ObjectInsertedEvent e) {
				inserted.add(e.getObject().toString());
			}
		});
		// Each row holds the button text, the text expected in the log, and the fact expected
		// after "FactFireAction ".
		for (String[] b : new String[][] {
				{ "Launch .torrent download test", ".torrent download blocking scheduled by user", "dotTorrent launchDotTorrentTest" },
				{ "Launch port blocking test", "Port blocking test scheduled by user", "portBlocking launchPortBlockingTest" } }) {
			Button button = button(b[0]);
			assertTrue(button.isEnabled());
			button.notifyListeners(SWT.Selection, new Event());
			launcher.runFor(1200);
			assertFalse(button.isEnabled());
			assertTrue(launcher.getLogText().contains(b[1]));
			assertTrue(inserted.contains("FactFireAction " + b[2]), inserted.toString());
		}
		DasuView view = DasuView.getInstance();
		// Moves both test timers back an hour, so that on the next update the view treats the
		// waiting time as over and enables the buttons again.
		view.dotTorrentTestTimer -= 3600000;
		view.upnpTestTimer -= 3600000;
		launcher.runFor(1200);
		assertTrue(button("Launch .torrent download test").isEnabled() && button("Launch port blocking test").isEnabled());
	}

	@Test
	void changeIspKeepsOrSavesTheNameAndCommitsItWithThePrefix() throws Exception {
		launcher = MainTest.start(new File(dir, "plugin"), "");
		// The nanoTime suffixes keep the names unique across runs in the shared database, so the
		// queries below find only this run's rows.
		String onRecord = "ISP on record " + System.nanoTime(), typed = "Typed ISP " + System.nanoTime();
		DasuManager.getPersistentDataManager().setIspInfo(new Pair<String, Long>(onRecord, 0L));
		open(null);
		String prefix = NetworkAdminASNLookupImpl.getInstance().getASNInfo().getBGPPrefix();
		assertNotNull(prefix);
		// An empty text is expected to keep the name on record, and a typed name to replace it;
		// the combo is expected to offer only the name on record on both passes.
		for (String name : new String[] { "", typed }) {
			button("Change ISP").notifyListeners(SWT.Selection, new Event());
			Shell dialog = dialog("Set ISP");
			assertEquals(Arrays.asList(onRecord), Arrays.asList(find(dialog, Combo.class).get(0).getItems()));
			find(dialog, Text.class).get(0).setText(name);
			long before = System.currentTimeMillis();
			// The dialog's first button is taken to be the one that commits.
			find(dialog, Button.class).get(0).notifyListeners(SWT.Selection, new Event());
			String expected = name.isEmpty() ? onRecord : name;
			assertTrue(find(shell, Label.class).stream().anyMatch(l -> l.getText().equals("Current ISP: " + expected)));
			Pair<String, Long> record = DasuManager.getPersistentDataManager().getIspInfo();
			assertEquals(expected, record.getKey());
			// The stored timestamp must not be earlier than the moment before the click.
			assertTrue(record.getValue() >= before);
			assertEquals(prefix, row("SELECT prefix FROM ispinfo WHERE ispname=?", expected));
		}
	}

	@Test
	void viewOpenedAgainWithUnknownIspKeepsItsControls() throws Exception {
		launcher = MainTest.start(new File(dir, "plugin"), "");
		// A null name leaves the ISP unknown, which is the case this test rebuilds the view with.
		DasuManager.getPersistentDataManager().setIspInfo(new Pair<String, Long>(null, 0L));
		open(null);
		DasuView view = DasuView.getInstance();
		// The parent of the ScrolledComposite is the composite the view was built in; after
		// destroy and create, initialize rebuilds the view into that same composite.
		Composite composite = find(shell, ScrolledComposite.class).get(0).getParent();
		for (int type : new int[] { UISWTViewEvent.TYPE_DESTROY, UISWTViewEvent.TYPE_CREATE }) {
			view.eventOccurred(new UISWTViewEvent(type, null));
		}
		view.eventOccurred(new UISWTViewEvent(UISWTViewEvent.TYPE_INITIALIZE, composite));
		launcher.runFor(1200);
		assertTrue(find(shell, Label.class).stream().anyMatch(l -> l.getText().equals("Current ISP: unknown")));
		assertTrue(button("Change ISP").isEnabled());
		assertTrue(button("Report Undetected Interference").isEnabled());
	}

	@Test
	void reportCommitsTheChosenDownloadsAndTheComment() throws Exception {
		// Each line gives a name, a state and one step of t:down:up:seeds:leechers, so a.iso is
		// downloading, b.tar is seeding and c.zip is stopped.
		open("download|a.iso|downloading|0:1000:100:1:2\ndownload|b.tar|seeding|0:0:100:0:2\ndownload|c.zip|stopped|0:0:0:0:0\n");
		Download[] downloads = Main.getPluginInterface().getDownloadManager().getDownloads();
		String[] choices = { "All active torrents", "c.zip", null };
		// "All active torrents" should report a.iso and b.tar, while the downloading and seeding
		// ones, "c.zip", report only c.zip; ids are joined with a trailing ", ". With no choice,
		// the query is expected to give null, meaning either no row or a null column.
		String[] expected = { Main.getId(downloads[0]) + ", " + Main.getId(downloads[1]) + ", ", Main.getId(downloads[2]) + ", ", null };
		for (int i = 0; i < choices.length; i++) {
			button("Report Undetected Interference").notifyListeners(SWT.Selection, new Event());
			Shell dialog = dialog("Submit comments");
			org.eclipse.swt.widgets.List list = find(dialog, org.eclipse.swt.widgets.List.class).get(0);
			assertEquals(Arrays.asList("a.iso", "b.tar", "c.zip", "All torrents", "All active torrents", "All seeding torrents",
					"All downloading torrents"), Arrays.asList(list.getItems()));
			if (choices[i] != null) {
				list.select(list.indexOf(choices[i]));
			}
			String comment = "view test " + System.nanoTime();
			find(dialog, Text.class).get(0).setText(comment);
			find(dialog, Button.class).get(0).notifyListeners(SWT.Selection, new Event());
			assertTrue(dialog.isDisposed());
			assertEquals(expected[i], row("SELECT downloadids FROM userreports WHERE comment=?", comment));
		}
	}

	@Test
	void controlsFollowTheDetectionSetting() throws Exception {
		open("");
		String[] controls = { "Launch .torrent download test", "Launch port blocking test", "Report Undetected Interference" };
		// open has turned detection on, so this click turns it off; the three test and report
		// buttons must then be disabled while Change ISP stays enabled, and a second click enables
		// them again.
		launcher.click(DETECTION);
		launcher.runFor(1200);
		for (String c : controls) {
			assertFalse(button(c).isEnabled(), c);
		}
		assertTrue(button("Change ISP").isEnabled());
		launcher.click(DETECTION);
		launcher.runFor(1200);
		for (String c : controls) {
			assertTrue(button(c).isEnabled(), c);
		}
	}

	private Button button(String text) {
		// get throws NoSuchElementException when no button has the text, which makes the test fail
		// at this point.
		return find(shell, Button.class).stream().filter(b -> b.getText().equals(text)).findFirst().get();
	}

	private static Shell dialog(String title) {
		return Arrays.stream(Display.getCurrent().getShells()).filter(s -> title.equals(s.getText())).findFirst().get();
	}

	/** The widgets of the type under the composite, in the order of the tree. */
	@SuppressWarnings("unchecked")
	private static <T extends Widget> List<T> find(Composite composite, Class<T> type) {
		List<T> found = new ArrayList<T>();
		// Walks the tree depth first, adding a matching child before the widgets inside it, and a
		// composite can match as well as be searched.
		for (Control c : composite.getChildren()) {
			if (type.isInstance(c)) {
				found.add((T) c);
			}
			if (c instanceof Composite) {
				found.addAll(find((Composite) c, type));
			}
		}
		return found;
	}

	/** The first column of the query's row, or null when there is none. */
	private static String row(String sql, String value) throws SQLException {
		// Opens a new connection to the local dasu database for each query and closes it when
		// done.
		try (Connection db = DriverManager.getConnection("jdbc:mariadb://localhost:3306/dasu", "dasu", "dasu");
				PreparedStatement ps = db.prepareStatement(sql)) {
			ps.setString(1, value);
			ResultSet rs = ps.executeQuery();
			// Only the first column of the first row is read; any further rows are ignored.
			return rs.next() ? rs.getString(1) : null;
		}
	}
}
