import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import processing.core.PApplet;
import processing.xml.XMLElement;

public class PointDataDashboardTest {
	static Process server;
	static PointDataDashboard sketch;
	/**
	 * Option, view option and footer station text copied once startup has settled, before any test
	 * changes them, since test order is not fixed.
	 */
	static String[] started;

	@BeforeClass
	public static void start() throws Exception {
		// Sending output to DISCARD keeps an unread pipe from filling up and blocking the server
		// process.
		server = new ProcessBuilder("python3", "-m", "http.server", "8888", "--bind", "127.0.0.1",
				"--directory", "stubs/server").redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		// Polls by connecting until the server accepts; after 102 failed attempts, about 10 s of
		// 100 ms sleeps, the last connect error is rethrown.
		for (int i = 0; ; i++) {
			try (Socket s = new Socket("127.0.0.1", 8888)) {
				break;
			} catch (Exception e) {
				if (i > 100)
					throw e;
				Thread.sleep(100);
			}
		}
		sketch = new PointDataDashboard();
		PApplet.runSketch(new String[] { "PointDataDashboard" }, sketch);
		// runSketch returns before setup() is done; a nonzero frameCount shows setup() has run.
		while (sketch.frameCount == 0)
			Thread.sleep(50);
		// The tests drive the views themselves: stop draw() and let a frame in progress end.
		sketch.noLoop();
		int frames;
		// Ends only when two samples 300 ms apart show the same frameCount, so no frame is still
		// running.
		do {
			frames = sketch.frameCount;
			Thread.sleep(300);
		} while (frames != sketch.frameCount);
		started = new String[] { sketch.option, sketch.viewOption, sketch.footer.getStationLabel().getText() };
	}

	@AfterClass
	public static void stop() {
		server.destroy();
	}

	/**
	 * Depth-first and pre-order: c itself, then each child's matches, skipping any already found
	 * so a component reached twice is listed once.
	 */
	static <T> List<T> find(PointDataDashboard.PComponent c, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(c))
			found.add(type.cast(c));
		if (c instanceof PointDataDashboard.PContainer)
			for (PointDataDashboard.PComponent child : ((PointDataDashboard.PContainer) c).getComponents())
				for (T t : find(child, type))
					if (!found.contains(t))
						found.add(t);
		return found;
	}

	/**
	 * Texts of every Label under c, in the order find returns them.
	 */
	static List<String> texts(PointDataDashboard.PComponent c) {
		List<String> texts = new ArrayList<String>();
		for (PointDataDashboard.Label l : find(c, PointDataDashboard.Label.class))
			texts.add(l.getText());
		return texts;
	}

	/**
	 * Fires the first click listener of each footer label with exactly this text; if no label
	 * matches, nothing happens.
	 */
	static void click(String footerLabel) {
		for (PointDataDashboard.Label l : find(sketch.footer, PointDataDashboard.Label.class))
			if (l.getText().equals(footerLabel))
				l.onClickListeners.get(0).onClick();
	}

	/**
	 * Swaps System.out for an autoflushing buffer, and the finally restores it even when r throws.
	 */
	static String printed(Runnable r) {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			r.run();
		} finally {
			System.setOut(out);
		}
		return bytes.toString();
	}

	/**
	 * Writes the sketch's mouse fields directly; the next paint call reads them as if the mouse
	 * had moved.
	 */
	static void mouse(int x, int y, boolean pressed) {
		sketch.mouseX = x;
		sketch.mouseY = y;
		sketch.mousePressed = pressed;
	}

	@Test
	public void setupLoadsStationsAndBuildsViews() {
		assertEquals(8, sketch.stations.size());
		assertEquals("Water Temperature", sketch.metaVariables.get(0).getVarName());
		assertEquals("mg/L", sketch.metaVariables.get(1).getUnits());
		for (PointDataDashboard.Station s : sketch.stations.values())
			assertEquals(2, s.getVariables().size());
		// 14 plots in the historical test are one per lake and variable; the same count of slider
		// boxes appears here.
		assertEquals(14, find(sketch.lakeView, PointDataDashboard.SliderBox.class).size());
		assertEquals("maximums", started[0]);
		assertEquals("real-time", started[1]);
		assertTrue(sketch.stations.containsKey(started[2]));
	}

	@Test
	public void pageParametersStartOnOneStation() throws Exception {
		// These play the applet parameters an HTML page would give; the stub below answers
		// getParameter from this map.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("option", "location");
		params.put("optionLocation", "Lake Huron");
		PointDataDashboard page = new PointDataDashboard();
		page.setStub(new java.applet.AppletStub() {
			public boolean isActive() { return true; }
			public java.net.URL getDocumentBase() { return null; }
			public java.net.URL getCodeBase() { return null; }
			public String getParameter(String name) { return params.get(name); }
			public java.applet.AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) {}
		});
		// A second sketch with its own window, disposed at the end so it does not outlive the
		// test.
		PApplet.runSketch(new String[] { "PointDataDashboard" }, page);
		while (page.frameCount == 0)
			Thread.sleep(50);
		page.noLoop();
		assertEquals("Lake Huron", page.footer.getStationLabel().getText());
		assertEquals(2, find(page.locView, PointDataDashboard.SliderBox.class).size());
		assertEquals(2, find(page.locViewHist, PointDataDashboard.Plot.class).size());
		page.frame.dispose();
	}

	@Test
	public void historicalViewShowsAPlotPerLakeAndVariable() throws Exception {
		click("Historical View");
		assertEquals("historical", sketch.viewOption);
		assertEquals(14, find(sketch.lakeViewHist, PointDataDashboard.Plot.class).size());
		assertTrue(texts(sketch.lakeViewHist).contains("Lake Erie - Eastern Basin"));
		assertFalse(texts(sketch.lakeViewHist).contains("Saginaw Bay"));
		// An empty history file still gets its plot, where the others fail to load and are left out.
		Path dir = Files.createTempDirectory("history");
		Files.writeString(dir.resolve("Lake Huron_Water Temperature"), "");
		// The old location is restored in finally so later tests on the shared sketch still read
		// the served history.
		String location = sketch.HISTORICAL_DATA_LOCATION;
		sketch.HISTORICAL_DATA_LOCATION = dir.toUri().toString();
		try {
			assertEquals(1, find(sketch.new LakeViewHistoric(sketch.new HistoricDataService()), PointDataDashboard.Plot.class).size());
		} finally {
			sketch.HISTORICAL_DATA_LOCATION = location;
		}
	}

	@Test
	public void currentStatusGoesBackToRealTime() {
		// Called directly so this test does not rely on another test having opened the historical
		// view.
		sketch.ActivateHistoricalView();
		click("Current Status");
		assertEquals("real-time", sketch.viewOption);
	}

	@Test
	public void stationLabelShowsOneStation() {
		// The page's call puts the station on the footer label, whose click opens it again.
		sketch.ActivateLocationAllValues("Saginaw Bay");
		// Leaves the station view first, so the click below has to open it again.
		sketch.ActivateMinMaxValues();
		click("Saginaw Bay");
		assertEquals("location", sketch.option);
		assertEquals("Saginaw Bay", sketch.optionLocation);
		assertEquals(2, find(sketch.locView, PointDataDashboard.SliderBox.class).size());
		assertEquals(1, find(sketch.locViewHist, PointDataDashboard.Plot.class).size());
		assertTrue(texts(sketch.locViewHist).contains("Could not retrieve data!"));
	}

	@Test
	public void lakeBasinGoesBackToMaximums() {
		sketch.ActivateLocationAllValues("Lake Huron");
		// Going back remembers the station view in PREV_OPTION and PREV_OPTION_LOCATION and clears
		// optionLocation.
		click("Lake/Basin");
		assertEquals("maximums", sketch.option);
		assertEquals("location", sketch.PREV_OPTION);
		assertEquals("Lake Huron", sketch.PREV_OPTION_LOCATION);
		assertEquals("", sketch.optionLocation);
	}

	@Test
	public void draggingAHandleNarrowsSliderBoxAndScale() {
		PointDataDashboard.SliderBox box = find(sketch.lakeView, PointDataDashboard.SliderBox.class).get(0);
		PointDataDashboard.Scale scale = find(sketch.lakeView, PointDataDashboard.Scale.class).get(0);
		PointDataDashboard.RangeSelector range = find(sketch.lakeView, PointDataDashboard.RangeSelector.class).get(0);
		PointDataDashboard.Point p = range.getLocation();
		// Lake Superior's water temperature, 0..25 over 350 px: the left handle moves 35 px.
		mouse(p.getX() + 5, p.getY() + 5, true);
		range.paint(0, 0);
		mouse(p.getX() + 40, p.getY() + 5, true);
		range.paint(0, 0);
		mouse(-100, -100, false);
		range.paint(0, 0);
		assertEquals(0, box.toPixels(2.5f), 0.001);
		List<Float> ticks = new ArrayList<Float>();
		// Each tick value reaches the transform; five ticks over 2.5..25 step by 22.5/4 = 5.625.
		scale.addLabelTransform(f -> {
			ticks.add(f);
			return "";
		});
		scale.paint(0, 0);
		assertEquals(Arrays.asList(2.5f, 8.125f, 13.75f, 19.375f, 25f), ticks);
	}

	@Test
	public void mapIconCallsThePage() {
		PointDataDashboard.Image icon = find(sketch.lakeView, PointDataDashboard.Image.class).get(0);
		// The hover handler is run with the mouse held down; the JSObject stub prints the page
		// call it makes.
		sketch.mousePressed = true;
		String out = printed(() -> icon.onHoverListeners.get(0).onHover());
		sketch.mousePressed = false;
		assertEquals("mapChangeLocationJS(Lake Superior)", out.trim());
	}

	@Test
	public void pageCallsGetNamesAndPrint() {
		String names = sketch.GetLocationNames();
		// split drops the trailing empty string, so the pieces match the station keys exactly.
		assertTrue(names.endsWith("\t"));
		assertEquals(sketch.stations.keySet(), new HashSet<String>(Arrays.asList(names.split("\t"))));
		assertEquals("one two", printed(() -> assertTrue(sketch.PrintTwoStrings("one", "two"))).trim());
	}

	@Test
	public void parseXmlFindsMaxAndMinStations() throws Exception {
		Path xml = Files.createTempFile("current", ".xml");
		// The first %s adds extra attributes such as a threshold, the second is the value.
		String value = "<dse:value varname='T' divisions='0 10' divisionsDescriptions='x' mean='1' "
				+ "time='2026-01-01T00:00:00' trend='1' %s>%s</dse:value>";
		String item = "<item><dse:unformattedTitle>%s</dse:unformattedTitle><geo:Point><geo:lat>1</geo:lat>"
				+ "<geo:lon>2</geo:lon></geo:Point>" + value + "</item>";
		// A and B tie at 5, C and D at 2; expecting A and C shows that on a tie the station met
		// first is kept.
		Files.writeString(xml, "<rss><dse:variables><dse:variable units='C'>T</dse:variable></dse:variables><channel>"
				+ String.format(item, "A", "threshold='4'", "5") + String.format(item, "B", "", "5")
				+ String.format(item, "C", "", "2") + String.format(item, "D", "", "2") + "</channel></rss>");
		PointDataDashboard d = new PointDataDashboard();
		HashMap<String, PointDataDashboard.Station> stations = d.parseXml(new XMLElement(d, xml.toString()));
		assertEquals(4, stations.size());
		assertEquals("A", d.maxStations.get("T").getTitle());
		assertEquals("C", d.minStations.get("T").getTitle());
		assertEquals(4, stations.get("A").getVariableByName("T").getThreshold(), 0);
		assertEquals(0, stations.get("B").getVariableByName("T").getThreshold(), 0);
	}

	@Test
	public void historicDataIsCachedButAFailedLoadIsRetried() throws Exception {
		Path dir = Files.createTempDirectory("history");
		PointDataDashboard d = new PointDataDashboard();
		// A plain path prefix, where the historical view test uses a file URI.
		d.HISTORICAL_DATA_LOCATION = dir + "/";
		PointDataDashboard.HistoricDataService service = d.new HistoricDataService();
		// With no file the load fails; the next call reads the file, so the failure was not
		// cached.
		assertThrows(NullPointerException.class, () -> service.getHistoricData("S_T"));
		// One reading per line: timestamp, then value.
		Files.writeString(dir.resolve("S_T"), "2026-01-01T00:00:00,3.5\n2026-02-01T00:00:00,4\n");
		PointDataDashboard.HistoricData hd = service.getHistoricData("S_T");
		assertArrayEquals(new float[] { 3.5f, 4f }, hd.getValues(), 0);
		assertEquals(PointDataDashboard.DateWrapper.parse("2026-02-01T00:00:00"), hd.getDateTimes()[1], 1e6f);
		Files.delete(dir.resolve("S_T"));
		// The file is gone, so getting the same object proves it came from the cache.
		assertSame(hd, service.getHistoricData("S_T"));
	}

	@Test
	public void datesRoundingAndUrls() {
		// A date not in the timestamp form shown above parses to 0.
		assertEquals(0, PointDataDashboard.DateWrapper.parse("30/11/2026"));
		assertEquals(0, sketch.roundToSigFigs(0, 4), 0);
		// 0.012345 to three significant figures is 0.0123.
		assertEquals(0.0123f, sketch.roundToSigFigs(0.012345f, 3), 1e-7f);
		assertEquals("Lake%20Erie%20-%20Western%20Basin_Water%20Temperature",
				sketch.encodeURL("Lake Erie - Western Basin_Water Temperature"));
	}

	@Test
	public void linearScale() {
		// With both domain ends at 5, any input gives the range end, 400.
		assertEquals(400, sketch.new LinearScale(5, 5, 45, 400).evaluate(123), 0);
		PointDataDashboard.LinearScale s = sketch.new LinearScale(0, 10, 45, 400);
		// 0..10 onto 45..400: 45 + 1/10 * 355 = 80.5.
		assertEquals(80.5f, s.evaluate(1), 0.001);
		assertEquals(3, s.invert(s.evaluate(3)), 0.001);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void sliderBoxPinsQuantilesToItsBounds() throws Exception {
		PointDataDashboard.SliderBox box = sketch.new SliderBox(12, 10, new float[] { 0, 5, 10, 15, 20 },
				new String[] { "a", "b", "c", "d" }, 1);
		box.setDimension(200, 20);
		// Before bounds are set, 200 px span 0..20, so 5 maps to 50 px.
		assertEquals(50, box.toPixels(5), 0);
		box.setLowerBound(6);
		box.setUpperBound(14);
		// quantiles is private, so it is read by reflection.
		Field f = PointDataDashboard.SliderBox.class.getDeclaredField("quantiles");
		f.setAccessible(true);
		int[][] placed = new int[4][];
		int i = 0;
		for (PointDataDashboard.PComponent q : (List<PointDataDashboard.PComponent>) f.get(box))
			placed[i++] = new int[] { q.getLocation().getX(), q.getDimension().getWidth() };
		// 6..14 over 200 px: 0..5 vanishes at 0, 5..10 is cut at the left, 15..20 vanishes at the right.
		assertArrayEquals(new int[][] { { 0, 0 }, { 0, 100 }, { 100, 100 }, { 200, 0 } }, placed);
	}

	@Test
	public void scrollPaneAddsAVerticalBarThatHighlightsAndShiftsTheContent() {
		PointDataDashboard.ScrollPane pane = sketch.new ScrollPane(100, 100);
		PointDataDashboard.PContainer content = sketch.new PContainer();
		// Only the height overflows the 100x100 pane, by 200 px.
		content.setDimension(50, 300);
		pane.add(content);
		assertTrue(pane.hasVerticalScroll());
		assertFalse(pane.hasHorizontalScroll());
		// The mouse resting on the thumb turns it brown.
		mouse(92, 7, false);
		pane.paint(0, 0);
		// The pixel under the mouse on the thumb is read back from the sketch.
		assertEquals(sketch.color(153, 102, 0), sketch.get(92, 7));
		// Press on the bar at 50 of its 85 px travel: the 200 px overflow shifts by 50/85 of it.
		mouse(92, 50, true);
		pane.paint(0, 0);
		// Released here so later tests do not see a held mouse.
		mouse(-100, -100, false);
		// (int) (50/85 * 200) = 117, so the content sits at y = -117.
		assertEquals(-(int) (50f / 85 * 200), content.getLocation().getY());
	}

	@Test
	public void boxLayoutSizesAlongEachAxis() {
		PointDataDashboard.Panel row = sketch.new Panel(sketch.new BoxLayout(PointDataDashboard.BoxLayout.X_AXIS));
		PointDataDashboard.Panel column = sketch.new Panel(sketch.new BoxLayout(PointDataDashboard.BoxLayout.Y_AXIS));
		for (int size : new int[] { 247, 1, 248 }) {
			PointDataDashboard.PContainer c = sketch.new PContainer();
			c.setDimension(size, 35);
			row.add(c);
			PointDataDashboard.PContainer d = sketch.new PContainer();
			d.setDimension(35, size);
			column.add(d);
		}
		// The same sizes give the third child 250 on both axes, yet the row ends at 499 and the
		// column at 498; the column is as wide as its widest child, 35.
		assertEquals(250, row.getComponents()[2].getLocation().getX());
		assertEquals(499, row.getDimension().getWidth());
		assertEquals(250, column.getComponents()[2].getLocation().getY());
		assertEquals(35, column.getDimension().getWidth());
		assertEquals(498, column.getDimension().getHeight());
	}
}
