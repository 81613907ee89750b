/*
 * Draws a 500 by 700 dashboard of station readings parsed from an XML feed, showing one of four
 * views chosen by `option` and `viewOption`: current lake values, lake history plots, current
 * values for one station, or one station's history. `setup` reads the applet parameters, parses
 * stations and variable metadata, loads fonts and builds the views; `draw` then paints the chosen
 * view between a header band and a footer every frame. A small retained component tree
 * (`PComponent`, `PContainer` and the layout managers) places the widgets. Mouse state is polled
 * during paint, so hover, click and drag listeners fire from inside the paint pass.
 * `RangeSelector` handles push new bounds into plots, slider boxes and scales through listeners,
 * and history series are fetched lazily per station and variable and then cached.
 */
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

import netscape.javascript.JSObject;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;
import processing.xml.XMLElement;

/**
 * Nearly every nested type is an inner class, so its methods call the sketch's drawing functions
 * directly and read `mouseX`, `mouseY` and `mousePressed`. All drawing goes to one shared sketch
 * context, so each paint method sets its own stroke, fill, weight and font rather than relying on
 * what the previous component left behind.
 */
public class PointDataDashboard extends PApplet {
	/**
	 * A container whose `CanvasLayout` leaves children wherever `setLocation` put them, so callers
	 * position its contents by hand, as `Footer` does with its labels.
	 */
	class Canvas extends PContainer {
		public Canvas() {
			super();
			setLayoutManager(new CanvasLayout());
		}

		@Override
		public void paint(int offsetX, int offsetY) {
			super.paint(offsetX, offsetY);
		}
	}

	/**
	 * A deferred drawing action; `SliderBox` stores one per frame so a tooltip can be drawn after
	 * all of its parts and appear on top.
	 */
	interface Command {
		public void execute();
	}

	/**
	 * Lays children end to end along one axis with a one-pixel gap after each, then resizes the
	 * container to the space they need.
	 */
	class BoxLayout implements LayoutManager {
		public static final int X_AXIS = 0;
		public static final int Y_AXIS = 1;
		private int axis;

		public BoxLayout(int axis) {
			this.axis = axis;
		}

		public void addLayoutComponent(String str, PComponent c) {

		}

		/**
		 * Each child is placed at the running offset, which then grows by the child's extent plus
		 * one. With `X_AXIS` and child widths 10 and 20, the children land at x 0 and x 11.
		 */
		public void layoutContainer(PContainer pc) {
			int offset = 0;
			switch (axis) {
			case X_AXIS:
				for (PComponent c : pc.getComponents()) {
					c.setLocation(offset, 0);
					offset += c.getDimension().getWidth() + 1;
				}
				break;
			case Y_AXIS:
				for (PComponent c : pc.getComponents()) {
					c.setLocation(0, offset);
					offset += c.getDimension().getHeight() + 1;
				}
				break;
			}
			// The container is resized from `minimumLayoutSize`, whose extent counts a trailing
			// one-pixel gap, and the height is reduced by one on either axis. For `Y_AXIS` with
			// heights 10 and 20, the minimum height is 32 and the container becomes 31 tall, which
			// is the last child's bottom edge at 11 + 20.
			Dimension d = minimumLayoutSize(pc);
			pc.setDimension(d.getWidth(), d.getHeight() - 1);
		}

		/**
		 * Sums extents plus one along the axis and keeps the largest extent across it. No children
		 * gives 0 by 0, and an axis other than the two constants also leaves both values at zero.
		 */
		public Dimension minimumLayoutSize(PContainer pc) {
			int width = 0;
			int height = 0;
			switch (axis) {
			case X_AXIS:
				for (PComponent c : pc.getComponents()) {
					height = max(c.getDimension().getHeight(), height);
					width += c.getDimension().getWidth() + 1;
				}
				break;
			case Y_AXIS:
				for (PComponent c : pc.getComponents()) {
					width = max(c.getDimension().getWidth(), width);
					height += c.getDimension().getHeight() + 1;
				}
				break;
			}
			return new Dimension(width, height);
		}

		public void removeLayoutComponent(PComponent c) {

		}
	}

	/**
	 * A no-op layout: children keep their own locations and nothing is registered or removed.
	 */
	class CanvasLayout implements LayoutManager {

		public CanvasLayout() {
			
		}
		public void addLayoutComponent(String str, PComponent c) {

		}

		public void layoutContainer(PContainer pc) {

		}

		/**
		 * Reports the container's own size, so a `Canvas` is exactly as large as it was set,
		 * whatever its children need.
		 */
		public Dimension minimumLayoutSize(PContainer pc) {
			return pc.getDimension();
		}

		public void removeLayoutComponent(PComponent c) {

		}

	}

	/**
	 * Plots two three-point polylines, `springData` and `summerData`, across three labelled rows,
	 * with a shared horizontal value axis. `setData` must run before the first paint, because
	 * `xScale` stays null until then.
	 */
	class DepthGraph extends PComponent {
		private final String[] RANGE = { "HYP", "THER", "EPI" };
		private final int V_OFFSET = 25;
		private final int H_OFFSET = 45;
		private final int BUFFER = 20;
		private final int TICK_LENGTH = 8;
		private final int NUM_TICKS = 4;
		private float lower;
		private float upper;
		private float[] springData;
		private float[] summerData;
		private LinearScale xScale;

		public DepthGraph() {
			super();
			setDimension(400, 200);
			lower = 0;
			upper = 15;
		}

		public void setData(float[] springData, float[] summerData) {
			this.springData = springData;
			this.summerData = summerData;
			// The axis spans the smallest to the largest value of both arrays together, mapped
			// onto pixels from `H_OFFSET` to the width at this moment; with width 400 that is 45
			// to 400. A later size change does not rebuild `xScale`.
			lower = min(min(springData), min(summerData));
			upper = max(max(springData), max(summerData));
			xScale = new LinearScale(lower, upper, H_OFFSET, w);
		}

		@Override
		public void paint(int offsetX, int offsetY) {
			stroke(0);
			fill(0);
			textFont(ARIAL12, 12);
			line(x + offsetX + H_OFFSET, y + offsetY + h - V_OFFSET, x + offsetX
					+ w, y + offsetY + h - V_OFFSET);
			line(x + offsetX + H_OFFSET, y + offsetY, x + offsetX + H_OFFSET, y
					+ offsetY + h - V_OFFSET);
			// x ticks
			textAlign(CENTER, TOP);
			// Five ticks, from 0 to `NUM_TICKS` inclusive, split the axis with integer division;
			// with w 400 the offsets are 0, 88, 177, 266 and 355.
			for (int i = 0; i <= NUM_TICKS; i++) {
				int tickOffset = i * (w - H_OFFSET) / NUM_TICKS;
				line(x + offsetX + H_OFFSET + tickOffset, y + offsetY + h
						- V_OFFSET, x + offsetX + H_OFFSET + tickOffset, y
						+ offsetY + h - V_OFFSET + TICK_LENGTH);
				// Tick labels interpolate evenly between `lower` and `upper`, rounded to four
				// significant figures. For a range of 10 to 14 they read 10, 11, 12, 13 and 14.
				text(roundToSigFigs(lower + i * (upper - lower) / NUM_TICKS, 4) + "", x + offsetX
						+ H_OFFSET + tickOffset, y + offsetY + h - V_OFFSET
						+ TICK_LENGTH);
			}
			// y ticks
			textAlign(RIGHT, CENTER);
			for (int i = 0; i <= 2; i++) {
				// Row spacing is half of h - `V_OFFSET` - 2 * `BUFFER`. With h 200 that gives 0,
				// 67 and 135, measured upward from `BUFFER` above the axis, so `RANGE[0]` is the
				// lowest label and `RANGE[2]` the highest.
				int tickOffset = i * (h - V_OFFSET - BUFFER * 2) / 2;
				line(x + offsetX + H_OFFSET - TICK_LENGTH, y + offsetY + h
						- V_OFFSET - BUFFER - tickOffset, x + offsetX
						+ H_OFFSET, y + offsetY + h - V_OFFSET - BUFFER
						- tickOffset);
				text(RANGE[i], x + offsetX + H_OFFSET - TICK_LENGTH, y
						+ offsetY + h - V_OFFSET - BUFFER - tickOffset);
			}

			noFill();
			strokeWeight(2.5f);
			stroke(135, 247, 23, 255);
			beginShape();
			// Vertices step downward from `BUFFER` below the top, so data index 0 shares a row
			// with `RANGE[2]` and index 2 with `RANGE[0]`.
			for (int i = 0; i <= 2; i++) {
				// A zero middle value is skipped, so the line joins the first and last rows
				// directly; a zero in the first or last slot is still plotted at the value-axis
				// position of zero.
				if(i== 1 && springData[i] == 0)
					continue;
				int tickOffset = i * (h - V_OFFSET - BUFFER * 2) / 2;

				vertex(x + offsetX + xScale.evaluate(springData[i]), y
						+ offsetY + BUFFER + tickOffset);
			}
			endShape();

			// `noFill` from above is still in effect, so the second polyline is also drawn as an
			// open line; only its stroke color differs.
			beginShape();
			stroke(253, 208, 23, 255);
			for (int i = 0; i <= 2; i++) {
				if(i== 1 && summerData[i] == 0)
					continue;
				int tickOffset = i * (h - V_OFFSET - BUFFER * 2) / 2;
				vertex(x + offsetX + xScale.evaluate(summerData[i]), y
						+ offsetY + BUFFER + tickOffset);
			}
			endShape();
		}
	}

	/**
	 * Bottom bar split into two halves, each a `Canvas` holding two labels at fixed spots. The
	 * left half switches between the lake summary and one station; the right half switches between
	 * current and historical data. Each label turns bold and shows a hand cursor while hovered.
	 */
	class Footer extends PContainer {
		private Label lakeBasin;
		private Label currentStatus;
		private Label historicView;
		public Label stationLabel;

		public Footer() {
			super();
			setDimension(498, 35);
			createView();
		}
		public Label getStationLabel(){
			return stationLabel;
		}

		private void createView() {
			// The row is 247 + 1 + 248 pixels wide, plus the one-pixel gap `BoxLayout` adds after
			// each of the three children.
			Panel rowPanel = new Panel(new BoxLayout(BoxLayout.X_AXIS));
			add(rowPanel);

			Canvas mapSelect = new Canvas();
			mapSelect.setDimension(247, 35);
			rowPanel.add(mapSelect);

			{
				PContainer c = new PContainer();
				c.setDimension(1, 35);
				c.setBackgroundColor(200, 200, 200, 255);
				rowPanel.add(c);
			}
			Canvas viewSelect = new Canvas();
			viewSelect.setDimension(248, 35);
			rowPanel.add(viewSelect);

			{
				// `Label` widths only ever grow, so after the first bold hover the label keeps the
				// wider bold text width for hit testing.
				lakeBasin = new Label("Lake/Basin", LEFT);
				lakeBasin.setPFont(ARIAL12, 12);
				lakeBasin.setLocation(15, 12);
				lakeBasin.addOnMouseInListener(new OnMouseInListener() {

					public void onMouseIn() {
						lakeBasin.setPFont(ARIALBD12, 12);
						cursor(HAND);
					}
				});
				lakeBasin.addOnMouseOutListener(new OnMouseOutListener() {

					public void onMouseOut() {
						lakeBasin.setPFont(ARIAL12, 12);
						cursor(ARROW);
					}
				});
				// `PComponent.update` calls click listeners on every frame the button is held over
				// the label, so each handler here can run many times during a single press.
				lakeBasin.addOnClickListener(new OnClickListener() {

					public void onClick() {
						ActivateMinMaxValues();
					}
				});
				mapSelect.add(lakeBasin);

				
				// `setup` replaces this placeholder text with a station key, and
				// `ActivateLocationAllValues` replaces it with each station it opens.
				stationLabel = new Label("This Station", LEFT);
				stationLabel.setPFont(ARIAL12, 12);
				stationLabel.setLocation(130, 12);
				stationLabel.addOnMouseInListener(new OnMouseInListener() {

					public void onMouseIn() {
						stationLabel.setPFont(ARIALBD12, 12);
						cursor(HAND);
					}
				});
				stationLabel.addOnMouseOutListener(new OnMouseOutListener() {

					public void onMouseOut() {
						stationLabel.setPFont(ARIAL12, 12);
						cursor(ARROW);
					}
				});
				stationLabel.addOnClickListener(new OnClickListener() {

					public void onClick() {
						// Passes the label's current text, a station key, so clicking reopens that
						// station. Because the click repeats while the button is held, both
						// location views are rebuilt once per held frame.
						ActivateLocationAllValues(stationLabel.getText());
					}
				});
				mapSelect.add(stationLabel);
			}

			{
				currentStatus = new Label("Current Status", LEFT);
				currentStatus.setPFont(ARIAL12, 12);
				currentStatus.setLocation(15, 12);
				currentStatus.addOnMouseInListener(new OnMouseInListener() {

					public void onMouseIn() {
						currentStatus.setPFont(ARIALBD12, 12);
						cursor(HAND);
					}
				});
				currentStatus.addOnMouseOutListener(new OnMouseOutListener() {

					public void onMouseOut() {
						currentStatus.setPFont(ARIAL12, 12);
						cursor(ARROW);
					}
				});
				currentStatus.addOnClickListener(new OnClickListener() {
					public void onClick() {
						ActivateRealTimeView();
					}
				});
				viewSelect.add(currentStatus);
			}

			{
				historicView = new Label("Historical View", LEFT);
				historicView.setPFont(ARIAL12, 12);
				historicView.setLocation(130, 12);
				historicView.addOnMouseInListener(new OnMouseInListener() {

					public void onMouseIn() {
						historicView.setPFont(ARIALBD12, 12);
						cursor(HAND);
					}
				});
				historicView.addOnMouseOutListener(new OnMouseOutListener() {

					public void onMouseOut() {
						historicView.setPFont(ARIAL12, 12);
						cursor(ARROW);
					}
				});
				historicView.addOnClickListener(new OnClickListener() {

					public void onClick() {
						ActivateHistoricalView();
					}
				});
				viewSelect.add(historicView);
			}
		}
	}

	/**
	 * Contract for components that report hovering and expose their position and size.
	 */
	interface Hoverable {
		public void addOnHoverListener(OnHoverListener l);

		public Dimension getDimension();

		public Point getLocation();

		public boolean removeOnHoverListener(OnHoverListener l);

		public void setDimension(int w, int h);

		public void setLocation(int x, int y);
	}

	/**
	 * Parallel arrays for one station variable's history: `datetimes[i]` holds epoch milliseconds
	 * stored as a float, and `values[i]` holds the reading at that time.
	 */
	class HistoricData {
		private float[] datetimes;
		private float[] values;
		private float[] depths;
		private float depthDate;

		public HistoricData(float[] datetimes, float[] values, float[] depths) {
			this.datetimes = datetimes;
			this.values = values;
			this.depths = depths;
		}

		public float[] getDateTimes() {
			return datetimes;
		}

		public float[] getValues() {
			return values;
		}

		public float[] getDepths() {
			return depths;
		}

		public float getDepthDate() {
			return depthDate;
		}

		public void setDepthDate(float depthDate) {
			this.depthDate = depthDate;
		}
	}

	/**
	 * Loads and caches history series keyed by station title, an underscore and the variable name,
	 * so each view reuses a series after its first fetch.
	 */
	class HistoricDataService {
		private HashMap<String, HistoricData> historicData;

		public HistoricDataService() {
			historicData = new HashMap<String, HistoricData>();
		}

		/**
		 * A cache hit returns at once. Otherwise lines are read from `HISTORICAL_DATA_LOCATION`
		 * followed by the URL-encoded key. Every caller wraps this call in try/catch and skips the
		 * variable, or shows a message, when anything throws.
		 */
		public HistoricData getHistoricData(String key) {
			if (historicData.containsKey(key))
				return historicData.get(key);

			String[] data = null;
			try {
				data = loadStrings(HISTORICAL_DATA_LOCATION + encodeURL(key));
			} catch (Exception e) {
				println("Could not load " + HISTORICAL_DATA_LOCATION +  encodeURL(key));
			}

			// Each line is split on commas: the first part goes through `DateWrapper.parse`, which
			// yields 0 for text it cannot read, and the second through `parseFloat`. A line such
			// as "<timestamp>,14.2" becomes one time and the value 14.2.
			float[] datetimes = new float[data.length];
			float[] values = new float[data.length];

			for (int i = 0; i < data.length; i++) {
				String[] parts = split(data[i], ",");
				datetimes[i] = DateWrapper.parse(parts[0]);
				values[i] = parseFloat(parts[1]);
			}

			// The series is stored with null depths and a zero depth date, and is cached under the
			// same key it was fetched with.
			HistoricData hd = new HistoricData(datetimes, values, null);
			hd.setDepthDate(0);
			historicData.put(key, hd);
			return hd;
		}
	}

	interface HasBounds {
		/**
		 * Sets the upper bound of the Hasbounds object, example for a
		 * LocationView, this could change the upper marker of the LinearScale
		 * for each variable.
		 * 
		 * @param upper
		 */
		public void setUpperBound(float upper);

		/**
		 * Sets the lower bound of the Hasbounds object, example for a
		 * LocationView, this could change the lower marker of the LinearScale
		 * for each variable.
		 * 
		 * @param lower
		 */
		public void setLowerBound(float lower);
	}

	/**
	 * Turns a tick value into label text; scales use it to show dates or rounded numbers in place
	 * of raw floats.
	 */
	interface LabelTransform {
		public String transform(float f);
	}

	/**
	 * Scrollable list of the lakes named in `LAKES`, each with a title, a map-link icon and one
	 * slider row per variable. It is built once at construction, so `stations`, `metaVariables`,
	 * `mapIcon` and the fonts must all exist before it is created.
	 */
	class LakeView extends PContainer {
		private ScrollPane scrollPane;
		/**
		 * Each name here must be a key in `stations`, because `createView` calls `getTitle` on the
		 * lookup result without a null check.
		 */
		private String[] LAKES = { "Lake Superior",
				"Lake Michigan", "Lake Huron", "Lake Erie - Western Basin",
				"Lake Erie - Central Basin", "Lake Erie - Eastern Basin",
				"Lake Ontario" };

		public LakeView() {
			super();
			createView();
		}

		/**
		 * Hover listeners run every frame the pointer is over the icon, so the map link fires on
		 * every frame the button is held there, not once per press.
		 */
		private OnHoverListener generateImgHoverListener(final String t) {
			return new OnHoverListener() {
				public void onHover() {
						if(mousePressed)
							activateMapLink(t);
				}
			};
		}
		

		public void createView() {
			scrollPane = new ScrollPane(498, 638);
			add(scrollPane);

			Panel rowPanel = new Panel(new BoxLayout(BoxLayout.X_AXIS));
			scrollPane.add(rowPanel);
			// This spacer is reused below as the leading indent of every variable row; each `add`
			// resets its parent to the most recent container.
			PContainer rowSpacer = new PContainer();
			rowSpacer.setDimension(10, 4);
			rowPanel.add(rowSpacer);

			Panel colPanel = new Panel(new BoxLayout(BoxLayout.Y_AXIS));
			rowPanel.add(colPanel);

			{
				PContainer c = new PContainer();
				c.setDimension(4, 10);
				colPanel.add(c);
			}

			// Sections follow the order of `LAKES`, unlike `LakeViewHistoric`, which follows the
			// map's iteration order.
			for (String key : LAKES) {
				final Station station = stations.get(key);

				Panel titlePanel = new Panel(new BoxLayout(BoxLayout.X_AXIS));
				colPanel.add(titlePanel);

				Label l = new Label(station.getTitle(), 0);
				l.setPFont(ARIALBD16, 16);
				titlePanel.add(l);

				Image image = new Image(mapIcon);
				image.addOnHoverListener(generateImgHoverListener(station.getTitle()));


				titlePanel.add(image);
				Panel variablePanel = new Panel(new BoxLayout(
						BoxLayout.X_AXIS));
				colPanel.add(variablePanel);

				{
					variablePanel.add(rowSpacer);

					Panel elementsPanel = new Panel(new BoxLayout(
							BoxLayout.Y_AXIS));
					variablePanel.add(elementsPanel);

					// Rows follow the metadata order from the XML; a station that lacks a variable
					// simply gets no row for it.
					for (final MetaVariable var : metaVariables) {
						Variable variable = station.getVariableByName(var
								.getVarName());
						if (variable == null)
							continue;
						elementsPanel.add(createVariableView(station, variable,
								var.getUnits()));
					}
				}

				{
					PContainer c = new PContainer();
					c.setDimension(10, 20);
					colPanel.add(c);
				}
			}
		}

		/**
		 * Builds one variable's block: a heading with units, a slider box with the reading's month
		 * and year, a scale over the division values, and a range selector that narrows both.
		 */
		public PContainer createVariableView(Station station, Variable var,
				String units) {
			Panel p = new Panel(new BoxLayout(BoxLayout.Y_AXIS));

			Panel currentValuePanel = new Panel(new BoxLayout(BoxLayout.X_AXIS));
			p.add(currentValuePanel);
			currentValuePanel.add(new Label(var.getVarName() + " (" + units
					+ ")", 0));

			PContainer c = new PContainer();
			c.setDimension(10, 4);
			p.add(c);

			Panel sliderBoxPanel = new Panel(new BoxLayout(BoxLayout.X_AXIS));
			p.add(sliderBoxPanel);
			float[] divisions = var.getDivisions();
			SliderBox sliderbox = new SliderBox(var.getCurrentValue(),
					var.getMeanValue(), divisions, var.getDivisionDescriptions(), var.getTrend());
			// The size is set before `add` because `setDimension` does not trigger a relayout,
			// while `add` does; resizing afterwards would leave the siblings in their old places.
			sliderbox.setDimension(350, 20);
			sliderBoxPanel.add(sliderbox);

			{
				c = new PContainer();
				c.setDimension(5, 5);
				sliderBoxPanel.add(c);
			}

			sliderBoxPanel.add(new Label(DateWrapper.parseDate(var.getTime()),
					0));

			// Empty divisions give a 0-to-0 scale. Otherwise the scale and selector span the outer
			// division values, the same bounds the slider box starts with.
			float minDivision = divisions.length > 0 ? min(divisions) : 0;
			float maxDivision = divisions.length > 0 ? max(divisions) : 0;
			Scale scale = new Scale(minDivision, maxDivision);
			scale.setDimension(350, 20);
			scale.addLabelTransform(new LabelTransform() {
				public String transform(float f) {
					return roundToSigFigs(f, 4) + "";
				}
			});
			p.add(scale);
			// Dragging the selector calls `setLowerBound` and `setUpperBound` on both the slider
			// box and the scale, keeping them in step.
			RangeSelector rangeselect = generateRangeSelector(sliderbox, scale,
					minDivision, maxDivision);
			rangeselect.setDimension(350, 17);
			p.add(rangeselect);

			{
				c = new PContainer();
				c.setDimension(10, 8);
				p.add(c);
			}
			return p;
		}
	}

	/**
	 * Scrollable list of history plots for every station whose title starts with "Lake", one plot
	 * per variable. Fetches go through the shared `HistoricDataService`, which caches each series.
	 */
	class LakeViewHistoric extends PContainer {
		private HistoricDataService historicDataService;
		private ScrollPane scrollPane;

		public LakeViewHistoric(HistoricDataService historicDataService) {
			super();
			this.historicDataService = historicDataService;
			createView();
		}

		private void createView() {
			scrollPane = new ScrollPane(498, 638);
			add(scrollPane);

			Panel rowPanel = new Panel(new BoxLayout(BoxLayout.X_AXIS));
			scrollPane.add(rowPanel);
			{
				PContainer c = new PContainer();
				c.setDimension(10, 4);
				rowPanel.add(c);
			}

			Panel columnPanel = new Panel(new BoxLayout(BoxLayout.Y_AXIS));
			rowPanel.add(columnPanel);
			{
				PContainer c = new PContainer();
				c.setDimension(4, 10);
				columnPanel.add(c);
			}

			// Stations come in `HashMap` order, so the order of the sections is not set by this
			// code.
			for (final Station station : stations.values()) {
				if (!station.getTitle().startsWith("Lake"))
					continue;
				Panel titlePanel = new Panel(new BoxLayout(BoxLayout.X_AXIS));
				columnPanel.add(titlePanel);

				Label l = new Label(station.getTitle(), 0);
				l.setPFont(ARIALBD12, 12);
				titlePanel.add(l);

				Image image = new Image(mapIcon);
				image.addOnHoverListener(new OnHoverListener() {
					public void onHover() {
						if (mousePressed) {
							activateMapLink(station.getTitle());
						}
					}
				});
				titlePanel.add(image);
				Panel variablePanel = new Panel(new BoxLayout(
						BoxLayout.X_AXIS));
				columnPanel.add(variablePanel);

				{
					PContainer c = new PContainer();
					c.setDimension(30, 4);
					variablePanel.add(c);
				}

				Panel elementsPanel = new Panel(new BoxLayout(BoxLayout.Y_AXIS));
				variablePanel.add(elementsPanel);

				for (final MetaVariable v : metaVariables) {
					Variable var = station.getVariableByName(v.getVarName());

					if (var == null)
						continue;
					HistoricData hd = null;

					// A failed fetch only logs a message and drops that variable's plot; the rest
					// of the station still appears.
					try {
						hd = historicDataService.getHistoricData(station.getTitle()
								+ "_" + var.getVarName());
					} catch (Exception e) {
						println("Couldn't retrieve historic data");
						continue;
					}

					// The threshold comes from the current reading's `Variable`, while the plotted
					// series comes from history.
					elementsPanel.add(createVariableView(station,
							v.getVarName() + " (" + v.getUnits() + ")", hd,
							var.getThreshold()));
				}
			}
		}

		/**
		 * Builds one plot block: label, plot, date scale and range selector, with the plot window
		 * set to the full span of the timestamps.
		 */
		private PContainer createVariableView(Station station, String varLabel,
				HistoricData hd, float threshold) {

			Panel variablePanel = new Panel(new BoxLayout(BoxLayout.Y_AXIS));
			Panel currentValuePanel = new Panel(new BoxLayout(BoxLayout.X_AXIS));
			variablePanel.add(currentValuePanel);
			currentValuePanel.add(new Label(varLabel, 0));

			PContainer c = new PContainer();
			c.setDimension(10, 4);
			variablePanel.add(c);
			float[] datetimes = hd.getDateTimes();
			Plot plot = new Plot(datetimes, hd.getValues());
			plot.setDimension(400, 100);
			// `setThreshold` runs after `setDimension` so the y scale is rebuilt at the final
			// height with the threshold included in its top.
			plot.setThreshold(threshold);
			variablePanel.add(plot);

			// An empty series gives a 0-to-0 scale; otherwise the scale spans the earliest to the
			// latest timestamp.
			float min = datetimes.length > 0 ? min(datetimes) : 0;
			float max = datetimes.length > 0 ? max(datetimes) : 0;
			Scale scale = new Scale(min, max);
			scale.setDimension(400, 20);
			scale.addLabelTransform(new LabelTransform() {
				public String transform(float f) {
					return DateWrapper.parseDate((long) f);
				}
			});
			variablePanel.add(scale);

			RangeSelector range = generateRangeSelector(plot, scale, min, max);
			range.setDimension(400, 14);
			// The bounds are set explicitly to the smallest and largest timestamps; the `Plot`
			// constructor's defaults use the first and last array entries instead.
			plot.setLowerBound(min);
			plot.setUpperBound(max);
			variablePanel.add(range);

			{
				c = new PContainer();
				c.setDimension(10, 8);
				variablePanel.add(c);
			}
			return variablePanel;
		}
	}

	/**
	 * Straight-line map y = m * x + b between a value interval and a pixel interval; it is used
	 * for axes and, inside `Plot`, to interpolate along single segments.
	 */
	class LinearScale {
		private float m;
		private float b;

		/**
		 * Creates a scale mapping the domain interval onto the range interval
		 * 
		 * @param domainLow
		 * @param domainHigh
		 * @param rangeLow
		 * @param rangeHigh
		 */
		public LinearScale(float domainLow, float domainHigh, float rangeLow, float rangeHigh) {
			// A zero-width domain gives slope 0, so every x maps to `rangeHigh` through `b`.
			if (domainLow == domainHigh)
				m = 0;
			else
				m = (rangeHigh - rangeLow) / (domainHigh - domainLow);
			// Example: domain 0 to 10 onto range 45 to 400 gives m 35.5 and b 45, so evaluate(5)
			// returns 222.5.
			b = rangeHigh - m * domainHigh;
		}

		/**
		 * Given an x, return y
		 * 
		 * @param x
		 * @return
		 */
		public float evaluate(float x) {
			return m * x + b;
		}

		/**
		 * Given y, return x
		 * 
		 * @param y
		 * @return
		 */
		public float invert(float y) {
			// With m 35.5 and b 45, invert(222.5) returns 5, undoing `evaluate`.
			return (y - b) / m;
		}
	}

	/**
	 * Line chart of `range` over `domain`, showing only the window from `lower` to `upper`.
	 * Segments crossing the window edges are clipped by interpolation, and segments are colored by
	 * their side of a nonzero threshold. Hovering shows a guide and a readout for the nearest
	 * visible sample.
	 */
	class Plot extends PComponent implements HasBounds {
		private float[] domain;
		private float[] range;
		private float lower;
		private float upper;
		private float threshold;
		private LinearScale xScale;
		private LinearScale yScale;

		/**
		 * Creates a plot with the given horizontal and vertical data
		 * 
		 * @param domain
		 *            Horizontal data
		 * @param range
		 *            Vertical data
		 */
		public Plot(float[] domain, float[] range) {
			super();
			this.domain = domain;
			this.range = range;
			// The window starts at the first and last domain entries, and both stay zero for an
			// empty domain.
			lower = domain.length > 0 ? domain[0] : 0;
			upper = domain.length > 0 ? domain[domain.length - 1] : 0;
			threshold = 0;
			// `setDimension` is called last because the override reads `range` and `threshold` to
			// build the scales.
			setDimension(250, 75);
		}

		/**
		 * Paints the plot when appropriate
		 * 
		 * @param dx
		 * @param dy
		 */
		public void paint(int dx, int dy) {
			// The base paint updates `over` from the mouse and fills the background before the
			// line is drawn; the hover state then thickens the stroke.
			super.paint(dx, dy);
			
			noFill();
			smooth();
			stroke(54, 95, 145, 255);
			if (over)
				strokeWeight(2.5f);
			else
				strokeWeight(1.5f);
			// At least two points are needed to form a segment, so shorter data shows a centred
			// message instead of axes.
			if(domain.length < 2)
			{
				textFont(ARIALBD12, 12);
				textAlign(CENTER, CENTER);
				fill(0);
				text("No Data", x + dx + w/2, y + dy + h/2);
				return;
			}
			
			// For each pair of neighbours, `line` maps domain to range along that segment.
			// `line.evaluate` gives the value where the segment meets a window edge, and
			// `line.invert` gives the domain position where it reaches the threshold.
			for (int i = 0; i < domain.length - 1; i++) {
				LinearScale line = new LinearScale(domain[i], domain[i + 1],
						range[i], range[i + 1]);
				// Four cases clip a segment to the window: wholly inside, entering across `lower`,
				// leaving across `upper`, or spanning both. Segments wholly outside match none of
				// them and are skipped.
				if (domain[i] >= lower && domain[i + 1] <= upper) {
					// Screen y is h minus the scaled value, because `yScale` maps the smallest
					// value to 0 while screen y grows downward. A threshold of 0 is passed as
					// screen y 0, which `doThreshold` reads as no threshold.
					doThreshold(dx + x + xScale.evaluate(domain[i]), dy + y
							+ (h - yScale.evaluate(range[i])),
							dx + x + xScale.evaluate(domain[i + 1]),
							dy + y
									+ (h - yScale.evaluate(range[i + 1])),
							(threshold == 0 ? 0 : dy + y
									+ (h - yScale.evaluate(threshold))),
							(dx + x + xScale.evaluate(line
									.invert(threshold))));
				} else if (domain[i] < lower && domain[i + 1] > lower
						&& domain[i + 1] < upper) {
					doThreshold(dx + x + xScale.evaluate(lower),
							dy + y + (h - yScale.evaluate(line
									.evaluate(lower))),
							dx + x + xScale.evaluate(domain[i + 1]),
							dy + y
									+ (h - yScale.evaluate(range[i + 1])),
							(threshold == 0 ? 0 : dy + y
									+ (h - yScale.evaluate(threshold))),
							(dx + x + xScale.evaluate(line
									.invert(threshold))));
				} else if (domain[i] > lower && domain[i] < upper
						&& domain[i + 1] > upper) {
					doThreshold(dx + x + xScale.evaluate(domain[i]), dy + y
							+ (h - yScale.evaluate(range[i])),
							dx + x + xScale.evaluate(upper),
							dy + y + (h - yScale.evaluate(line.evaluate(upper))),
							(threshold == 0 ? 0 : dy + y
									+ (h - yScale.evaluate(threshold))),
							(dx + x + xScale.evaluate(line
									.invert(threshold))));
				} else if (domain[i] < lower && domain[i + 1] > upper) {
					doThreshold(dx + x + xScale.evaluate(lower),
							dy + y + (h - yScale.evaluate(line.evaluate(lower))),
							dx + x + xScale.evaluate(upper),
							dy + y + (h - yScale.evaluate(line.evaluate(upper))),
							(threshold == 0 ? 0 : dy + y
									+ (h - yScale.evaluate(threshold))),
							(dx + x + xScale.evaluate(line
									.invert(threshold))));
				}
			}
			noSmooth();
			// Draws threshold

			if (threshold != 0 && threshold > min(range)) {
				// The dashed line is drawn only for a nonzero threshold above the smallest sample:
				// 5-pixel dashes every 10 pixels, with the threshold value printed just past the
				// right edge.
				stroke(0);
				strokeWeight(.5f);
				float thresland = y + dy
						+ (h - yScale.evaluate(threshold));
				for (int i = 0; i < w; i += 10) {
					line(x + dx + i, thresland, x + dx + i + 5, thresland);
				}
				fill(0);
				textFont(ARIAL12, 12);
				textAlign(LEFT, CENTER);
				text(threshold, x + dx + w, thresland);
				noFill();
			}

			// Draw axes
			stroke(0);
			strokeWeight(1);
			line(x + dx, y + dy, x + dx, y + dy + h);
			line(x + dx - 5, y + dy + h, x + dx + w, y + dy + h);
			line(x + dx - 5, y + dy, x + dx, y + dy);

			// Draws ticks
			float yMinTick = min(min(range), 0);
			// The two axis labels show the same extremes `yScale` uses: the lower of zero and the
			// smallest sample, and the higher of the largest sample and the threshold.
			float yMaxTick = max(max(range), threshold);
			fill(0);
			textFont(ARIAL12, 12);
			textAlign(RIGHT, CENTER);
			text(yMinTick, x + dx - 5, y + dy + h);
			text(yMaxTick, x + dx - 5, y + dy);

			noFill();
			// Maps the mouse x back to a domain value and keeps the visible sample nearest to it.
			// A guide runs from the y axis to that point and down to the x axis, and a white box
			// holds its date and value.
			if (over && domain.length > 2) {
				float relX = mouseX - (x + dx);
				float domainX = xScale.invert(relX);
				int near = 0;
				for (int i = 0; i < domain.length; i++) {
					if (domain[i] < lower)
						continue;
					if (domain[i] > upper)
						break;
					if (abs(domainX - domain[i]) < abs(domainX
							- domain[near]))
						near = i;
				}
				stroke(55);
				beginShape();
				vertex(x + dx, y + dy
						+ (h - yScale.evaluate(range[near])));
				vertex(
						x + dx
								+ xScale.evaluate(domain[near]),
						y
								+ dy
								+ (h - yScale.evaluate(range[near])));
				vertex(x + dx + xScale.evaluate(domain[near]),
						y + dy + h);
				endShape();
				textFont(ARIAL12, 12);
				textAlign(LEFT, TOP);
				float textWidth = textWidth(DateWrapper
						.parseDate((long) domain[near])
						+ ", "
						+ roundToSigFigs(range[near], 4));
				stroke(255);
				fill(255);
				rect(x + dx + 10, y + dy + 10, textWidth, 12);
				fill(0);
				text(DateWrapper.parseDate((long) domain[near]) + ", "
						+ roundToSigFigs(range[near], 4), x + dx + 10, y + dy + 10);
			}
		}

		/**
		 * The arguments are screen coordinates, so a smaller y means a higher value: parts above
		 * the threshold line are stroked red and parts below green. Example: y0 30, y1 70 and y 50
		 * take the first branch, drawing red from the start to the crossing at x and then green.
		 */
		private void doThreshold(float x0, float y0, float x1, float y1, float y,
				float x) {
			// A zero threshold y means no threshold, so the segment keeps whatever stroke was set
			// before.
			if (y == 0) {
				line(x0, y0, x1, y1);
				return;
			}
			if (y1 > y && y > y0) {
				stroke(255, 0, 0, 255);
				line(x0, y0, x, y);
				stroke(0, 255, 0, 255);
				line(x, y, x1, y1);
			} else if (y0 > y && y > y1) {
				stroke(0, 255, 0, 255);
				line(x0, y0, x, y);
				stroke(255, 0, 0, 255);
				line(x, y, x1, y1);
			} else {
				// When neither endpoint lies strictly across the line, a segment with both ends at
				// or above it is red, and one with both ends at or below it is green.
				if (max(y0, y1) <= y) {
					stroke(255, 0, 0, 255);
					line(x0, y0, x1, y1);
				}
				else if (min(y0, y1) >= y) {
					stroke(0, 255, 0, 255);
					line(x0, y0, x1, y1);
				}
			}
		}

		/**
		 * Sets the dimension of the plot (Also sets up the scales).
		 */
		@Override
		public void setDimension(int w, int h) {
			// Both scales are rebuilt so the pixel mapping follows the new size; `yScale` is only
			// built when there is data to measure.
			super.setDimension(w, h);
			xScale = new LinearScale(lower, upper, 0, w);
			if (range.length > 0)
				yScale = new LinearScale(min(min(range), 0), max(
						max(range), threshold), 0, h);
		}

		/**
		 * Only `xScale` depends on the window, so narrowing it through the range selector leaves
		 * the vertical scale unchanged.
		 */
		public void setLowerBound(float low) {
			lower = low;
			xScale = new LinearScale(lower, upper, 0, w);
		}

		/**
		 * Sets the threshold of the range (y-axis)
		 * 
		 * @param thresh
		 */
		public void setThreshold(float thresh) {
			threshold = thresh;
			if (range.length > 0)
				yScale = new LinearScale(min(min(range), 0), max(
						max(range), threshold), 0, h);
		}

		public void setUpperBound(float up) {
			upper = up;
			xScale = new LinearScale(lower, upper, 0, w);
		}

		/**
		 * Two-point segment with a cached slope and intercept; `paint` maps the endpoints through
		 * the given scales without flipping y.
		 */
		class Line {
			private float m;
			private float b;
			private float x0;
			private float x1;
			private float y0;
			private float y1;

			/**
			 * Creates a new line given two points
			 * 
			 * @param x0
			 * @param y0
			 * @param x1
			 * @param y1
			 */
			public Line(float x0, float y0, float x1, float y1) {
				this.x0 = x0;
				this.y0 = y0;
				this.x1 = x1;
				this.y1 = y1;
				m = (y1 - y0) / (x1 - x0);
				b = y1 - m * x1;
			}

			/**
			 * Draws this line
			 * 
			 * @param x
			 *            X-offset
			 * @param y
			 *            Y-offset
			 * @param xScale
			 *            Horizontal scale
			 * @param yScale
			 *            Vertical scale
			 * @param width
			 *            Unused
			 * @param height
			 *            Unused
			 */
			public void paint(int x, int y, LinearScale xScale,
					LinearScale yScale, float width, float height) {
				stroke(0);
				line(x + xScale.evaluate(x0), y + yScale.evaluate(y0), x
						+ xScale.evaluate(x1), y + yScale.evaluate(y1));
			}
		}
	}

	/**
	 * Shows content that may be larger than itself by shifting it according to scroll bars. The
	 * bars are not children: they are created here with this pane as their parent, joined to the
	 * layout only once the content overflows, and painted after the content.
	 */
	class ScrollPane extends PContainer {
		public static final int SCROLLBAR_WIDTH = 15;
		private ScrollBar vScrollBar;
		private ScrollBar hScrollBar;
		private boolean hasVScroll;
		private boolean hasHScroll;
		private ScrollPaneLayout scrollPaneLayout;

		public ScrollPane(int w, int h){
			super();
			setDimension(w, h);
			hasVScroll = false;
			hasHScroll = false;
			vScrollBar = new ScrollBar(ScrollBar.VERTICAL);
			vScrollBar.setParent(this);
			hScrollBar = new ScrollBar(ScrollBar.HORIZONTAL);
			hScrollBar.setParent(this);
			scrollPaneLayout = new ScrollPaneLayout();
			setLayoutManager(scrollPaneLayout);
		}

		/**
		 * Square thumb that slides along a track. While the button is held after pressing on the
		 * bar, the thumb follows the pointer, and each move relays out the parent pane.
		 */
		class ScrollBar extends PComponent implements Draggable {

			public static final int VERTICAL = 0;
			public static final int HORIZONTAL = 1;
			/**
			 * `barpos` is the thumb's offset from the start of the track and eases toward
			 * `newbarpos`; `barposMax` is the track length minus the thumb size and is set in
			 * `setDimension`.
			 */
			private int barpos;
			private int newbarpos;
			private int barposMin;
			private int barposMax;
			private boolean locked;
			int loose;
			int orientation;
			private ArrayList<OnDragListener> onDragListeners;

			ScrollBar(int o) {
				super();

				// orientation defines which axis the scrollbar represents
				orientation = o;

				// init variables
				barpos = 0;
				newbarpos = barpos;
				barposMin = 0;

				// looseness defines how fast the scroller responds to change,
				// higher is slower
				loose = 1;
				onDragListeners = new ArrayList<OnDragListener>();

				addOnHoverListener(new OnHoverListener() {

					public void onHover() {

						// lock scroller
						if (mousePressed)
							locked = true;
					}
				});
			}

			public void addOnDragListener(OnDragListener l) {
				onDragListeners.add(l);
			}

			/**
			 * Private, so it does not replace the base `update`; `paint` calls it explicitly after
			 * the base paint.
			 */
			private void update(int dx, int dy) {
				// handle hover and mouse events
				super.update(dx, dy);

				// unlock scroller
				if (!mousePressed)
					locked = false;

				// if locked, set new position based on mouse position
				if (locked) {
					// The pointer is measured from the track's own origin and clamped, so the
					// thumb's top or left edge follows it. Drag listeners are told each locked
					// frame, always with zero offsets.
					switch (orientation) {
					case VERTICAL:
						newbarpos = constrain(mouseY - dy - y, barposMin,
								barposMax);
						break;
					case HORIZONTAL:
						newbarpos = constrain(mouseX - dx - x, barposMin,
								barposMax);
						break;
					}
					for (OnDragListener l : onDragListeners) {
						l.onDrag(0, 0);
					}
				}

				// get new barpos
				if (abs(newbarpos - barpos) > 1) {
					// With `loose` at 1 the thumb jumps straight to `newbarpos`, and a one-pixel
					// difference is ignored by the check above. Each move relays out the pane,
					// which reads `getPos` to shift the content.
					barpos += (newbarpos - barpos) / loose;

					// notify parent to lay out again
					getParent().doLayout();
				}

			}

			// draw the rectangle with the scrollbar visible and update the
			// position
			@Override
			public void paint(int dx, int dy) {
				super.paint(dx, dy);
				update(dx, dy);

				// draw rectangle background
				// using style visible in scroll pane background
				// using stroke for square-cornered box (instead of noStroke)
				fill(255);
				stroke(180);

				rect(dx + x, dy + y, w, h);

				// draw scrollbar
				if (over == true || locked == true)
					fill(153, 102, 0);
				else
					fill(102, 102, 102);

				// The thumb is a square as thick as the track's shorter side, 15 pixels for both
				// bars here.
				int thickness = min(w, h);

				// draw scrollbar based on orientation (and allow smooth motion)
				switch (orientation) {
				case VERTICAL:
					rect(dx + x, dy + barpos + y, thickness, thickness);
					break;
				case HORIZONTAL:
					rect(dx + barpos + x, dy + y, thickness, thickness);
					break;
				}
			}

			public float getPos() {
				// Returns the thumb position as a fraction of its travel. A vertical track 638
				// tall and 15 wide has `barposMax` 623, so `barpos` 311 gives about 0.5.
				return (float) barpos / barposMax;
			}

			public boolean removeOnDragListener(OnDragListener l) {
				return onDragListeners.remove(l);
			}

			@Override
			public void setDimension(int w, int h) {
				super.setDimension(w, h);
				switch (orientation) {
				case VERTICAL:
					// The thumb must fit inside the track, so its travel is the length minus its
					// own size.
					barposMax = h - w; // set to keep scrollbar within
										// rectangle along y
					break;
				case HORIZONTAL:
					barposMax = w - h; // set to keep scrollbar within
										// rectangle along x
					break;
				}
			}
		}

		@Override
		public void doLayout() {
			// A bar is registered the first time content exceeds the pane on that axis. This
			// happens before the base `doLayout` runs the layout, so the bar is sized and placed
			// in the same pass; bars are dropped again only in `remove`.
			Dimension d = scrollPaneLayout.minimumLayoutSize(this);
			if(d.getWidth() > w && !hasHScroll) {
				scrollPaneLayout.addLayoutComponent(ScrollPaneLayout.HORIZONTAL_SCROLLBAR, hScrollBar);
				hasHScroll = true;
			}
			if(d.getHeight() > h && !hasVScroll){
				scrollPaneLayout.addLayoutComponent(ScrollPaneLayout.VERTICAL_SCROLLBAR, vScrollBar);
				hasVScroll = true;
			}
			super.doLayout();
		}
		

		public boolean hasHorizontalScroll() {
			return hasHScroll;
		}

		public boolean hasVerticalScroll() {
			return hasVScroll;
		}

		@Override
		public void paint(int dx, int dy) {
			super.paint(dx, dy);
			fill(255, 255, 255, 0);
			stroke(0);
			strokeWeight(1);
			// The border is drawn at the paint offset after the content, on top of whatever the
			// content drew there.
			rect(dx, dy, w, h);
			if(hasVScroll)
				vScrollBar.paint(dx, dy);
			if(hasHScroll)
				hScrollBar.paint(dx, dy);
		}

		@Override
		public boolean remove(PComponent c) {
			// After a successful removal, a bar is dropped once the content fits strictly inside
			// the pane on that axis.
			if(!super.remove(c))
				return false;
			Dimension d = scrollPaneLayout.minimumLayoutSize(this);
			if(d.getWidth() < w && hasHScroll)
			{
				scrollPaneLayout.removeLayoutComponent(hScrollBar);
				hasHScroll = false;
			}
			if(d.getHeight() < h && hasVScroll)
			{
				scrollPaneLayout.removeLayoutComponent(vScrollBar);
				hasVScroll = false;
			}
			return true;
		}
	}

	/**
	 * Layout for `ScrollPane`: it sizes and places the registered bars along the right and bottom
	 * edges, and shifts every child by the bar fractions times the amount of overflow.
	 */
	class ScrollPaneLayout implements LayoutManager {
		public static final String VERTICAL_SCROLLBAR = "VScrollBar";
		public static final String HORIZONTAL_SCROLLBAR = "HScrollBar";
		private ScrollPane.ScrollBar vScrollBar;
		private ScrollPane.ScrollBar hScrollBar;
		public ScrollPaneLayout() {
		}

		/**
		 * Bars are registered by name; other names are ignored.
		 */
		public void addLayoutComponent(String str, PComponent c) {
			if (str.equals(ScrollPaneLayout.VERTICAL_SCROLLBAR))
				vScrollBar = (ScrollPane.ScrollBar) c;
			else if (str.equals(ScrollPaneLayout.HORIZONTAL_SCROLLBAR))
				hScrollBar = (ScrollPane.ScrollBar) c;
		}

		public void layoutContainer(PContainer pc) {
			float vScrollWidth = 0;
			float hScrollHeight = 0;
			float vPos = 0;
			float hPos = 0;
			Dimension min = minimumLayoutSize(pc);
			Dimension size = pc.getDimension();
			if(vScrollBar != null)
			{
				// The vertical bar is shortened by `SCROLLBAR_WIDTH` when a horizontal bar exists,
				// and the horizontal one likewise, so the two do not overlap in the corner.
				vScrollBar.setDimension(ScrollPane.SCROLLBAR_WIDTH, size.getHeight() - (((ScrollPane)pc).hasHorizontalScroll() ? ScrollPane.SCROLLBAR_WIDTH : 0));
				vScrollWidth = vScrollBar.getDimension().getWidth();
				vPos = vScrollBar.getPos();
				vScrollBar.setLocation((int)(size.getWidth() - vScrollWidth), 0);
			}
			if(hScrollBar != null)
			{
				hScrollBar.setDimension(size.getWidth() - (((ScrollPane)pc).hasVerticalScroll() ? ScrollPane.SCROLLBAR_WIDTH : 0), ScrollPane.SCROLLBAR_WIDTH);
				hScrollHeight = hScrollBar.getDimension().getHeight();
				hPos = hScrollBar.getPos();
				hScrollBar.setLocation(0, (int)(size.getHeight() - hScrollHeight));
			}
			// The offset is the bar fraction times how far the content exceeds the visible area.
			// Content 1000 tall in a 638-tall pane with no horizontal bar overflows by 362, so
			// `vPos` 0.5 moves every child up by 181.
			float lx = hPos * (min.getWidth() - (size.getWidth() - vScrollWidth));
			float ly = vPos * (min.getHeight() - (size.getHeight() - hScrollHeight));
			for(PComponent c : pc.getComponents())
			{
				// Every child gets the same negative offset, so in practice the pane holds one
				// content panel.
				c.setLocation(-1 * (int) lx, -1 * (int) ly);
			}
		}

		/**
		 * The needed size is the widest and tallest child, and the bars are not counted because
		 * they are not children.
		 */
		public Dimension minimumLayoutSize(PContainer pc) {
			int maxw = 0;
			int maxh = 0;
			for (PComponent c : pc.getComponents()) {
				maxw = max(c.getDimension().getWidth(), maxw);
				maxh = max(c.getDimension().getHeight(), maxh);
			}
			return new Dimension(maxw, maxh);
		}

		public void removeLayoutComponent(PComponent c) {
			if(c == vScrollBar)
				vScrollBar = null;
			else if( c == hScrollBar)
				hScrollBar = null;
		}

	}

	interface Draggable extends Hoverable {
		public void addOnDragListener(OnDragListener l);

		public boolean removeOnDragListener(OnDragListener l);
	}

	/**
	 * The offsets are whatever the dragged component reports: `Dragger` passes the click position
	 * minus the current pointer position, while `ScrollBar` passes zeros.
	 */
	interface OnDragListener {
		public void onDrag(int dx, int dy);
	}

	interface OnClickListener {
		public void onClick();
	}

	interface OnHoverListener {
		public void onHover();
	}

	interface OnMouseInListener {
		public void onMouseIn();
	}

	interface OnMouseOutListener {
		public void onMouseOut();
	}

	/**
	 * Default layout for every `PContainer`: children are stacked at the origin, and the needed
	 * size is the largest child extent on each axis.
	 */
	class OverlayLayout implements LayoutManager {
		public OverlayLayout() {
		}

		public void addLayoutComponent(String str, PComponent c) {

		}

		public void layoutContainer(PContainer pc) {
			for (PComponent c : pc.getComponents()) {
				c.setLocation(0, 0);
			}
		}

		public Dimension minimumLayoutSize(PContainer pc) {
			int maxw = 0;
			int maxh = 0;
			for (PComponent c : pc.getComponents()) {
				int cw = c.getDimension().getWidth();
				int ch = c.getDimension().getHeight();
				maxw = cw > maxw ? cw : maxw;
				maxh = ch > maxh ? ch : maxh;
			}
			return new Dimension(maxw, maxh);
		}

		public void removeLayoutComponent(PComponent c) {
			
		}

	}

	/**
	 * Base widget with a position relative to its parent's origin, a size, an optional background
	 * and font, and listener lists. Events are polled: each `paint` compares the mouse to the
	 * bounds and fires the listeners, so a component that is not painted never reacts.
	 */
	class PComponent {
		protected int h = 0;
		protected int w = 0;
		protected int x = 0;
		protected int y = 0;
		protected int backgroundColor;
		private boolean hasBackgroundColor = false;
		protected PFont font;
		protected int fontSize;
		protected boolean over = false;
		protected boolean hidden = false;
		protected boolean mouseIn = false;
		protected ArrayList<OnHoverListener> onHoverListeners = new ArrayList<OnHoverListener>();
		protected ArrayList<OnMouseInListener> onMouseInListeners = new ArrayList<OnMouseInListener>();
		protected ArrayList<OnMouseOutListener> onMouseOutListeners = new ArrayList<OnMouseOutListener>();
		protected ArrayList<OnClickListener> onClickListeners = new ArrayList<OnClickListener>();
		private PContainer parent;

		public PComponent() {
		}

		public void addOnClickListener(OnClickListener l) {
			onClickListeners.add(l);
		}

		public void addOnHoverListener(OnHoverListener l) {
			onHoverListeners.add(l);
		}

		public void addOnMouseInListener(OnMouseInListener l) {
			onMouseInListeners.add(l);
		}

		public void addOnMouseOutListener(OnMouseOutListener l) {
			onMouseOutListeners.add(l);
		}

		public int getBackgroundColor() {
			return backgroundColor;
		}

		public Dimension getDimension() {
			return new Dimension(w, h);
		}

		public Point getLocation() {
			return new Point(x, y);
		}

		public PContainer getParent() {
			return parent;
		}

		public PFont getPFont() {
			return font;
		}

		public int getPFontSize() {
			return fontSize;
		}

		public boolean isBackgroundSet() {
			return hasBackgroundColor;
		}

		public boolean isHidden() {
			return hidden;
		}

		/**
		 * Hidden components skip both drawing and event polling. Otherwise listeners fire first,
		 * then the background rectangle is drawn, fully transparent when no background was set.
		 */
		public void paint(int dx, int dy) {
			if (hidden)
				return;
			update(dx, dy);
			int fillColor = hasBackgroundColor ? backgroundColor
					: color(255, 255, 255, 0);
			fill(fillColor);
			stroke(fillColor);
			strokeWeight(1);
			rect(dx + x, dy + y, w, h);
		}

		public void setBackgroundColor(int r, int g, int b, int a) {
			hasBackgroundColor = true;
			backgroundColor = color(r, g, b, a);
		}

		/**
		 * Stores the size only; the parent is not relaid out, so callers size components before
		 * adding them.
		 */
		public void setDimension(int w, int h) {
			this.w = w;
			this.h = h;
		}

		public void setHidden(boolean hidden) {
			this.hidden = hidden;
		}

		public void setLocation(int x, int y) {
			this.x = x;
			this.y = y;
		}

		public boolean removeOnHoverListener(OnHoverListener l) {
			return onHoverListeners.remove(l);
		}

		public void setParent(PContainer parent) {
			this.parent = parent;
		}

		public void setPFont(PFont font, int fontSize) {
			this.font = font;
			this.fontSize = fontSize;
		}

		/**
		 * Hover listeners run on every frame over the component; mouse-in runs once on entry and
		 * mouse-out once on exit; click listeners run on every frame the button is down while over
		 * it.
		 */
		private void update(int dx, int dy) {
			over = mouseOver(dx, dy);
			if (over) {
				for (OnHoverListener l : onHoverListeners) {
					l.onHover();
				}
				if (!mouseIn) {
					for (OnMouseInListener l : onMouseInListeners) {
						l.onMouseIn();
					}
					mouseIn = true;
				}
				if (mousePressed) {
					for (OnClickListener l : onClickListeners) {
						l.onClick();
					}
				}
			} else {
				if (mouseIn) {
					for (OnMouseOutListener l : onMouseOutListeners) {
						l.onMouseOut();
					}
					mouseIn = false;
				}
			}
		}

		private boolean mouseOver(int dx, int dy) {
			// The bounds are strict on all sides, so a pointer on the edge does not count and a
			// zero-sized component is never hovered.
			if (mouseX > x + dx && mouseX < x + dx + w && mouseY > y + dy
					&& mouseY < y + dy + h) {
				return true;
			}
			return false;
		}
	}

	class Dimension {
		private int h;
		private int w;

		public Dimension(int w, int h) {
			setSize(w, h);
		}

		public int getHeight() {
			return h;
		}

		public int getWidth() {
			return w;
		}

		public void setSize(int w, int h) {
			this.h = h;
			this.w = w;
		}
	}

	/**
	 * Sized to the image's pixels at construction; the image is drawn after the base paint's
	 * transparent background.
	 */
	class Image extends PComponent {
		private PImage img;

		public Image(PImage img) {
			super();
			this.img = img;
			setDimension(img.width, img.height);
		}

		@Override
		public void paint(int dx, int dy) {
			super.paint(dx, dy);
			image(img, dx + x, dy + y);
		}
	}

	/**
	 * Text component whose height equals the font size and whose width is the larger of its
	 * current width and the text's measured width.
	 */
	class Label extends PComponent {
		private int alignment;
		private String contents;

		public Label(String contents, int alignment) {
			super();
			this.alignment = alignment;
			this.contents = contents;
			setPFont(ARIAL12, 12);
			setText(this.contents);
		}
		public String getText(){
			return contents;
		}

		@Override
		public void paint(int dx, int dy) {
			super.paint(dx, dy);
			fill(0, 0, 0, 255);
			textAlign(LEFT, TOP);
			textFont(font, fontSize);
			text(contents, x + dx, y + dy);
		}

		@Override
		public void setPFont(PFont font, int fontSize) {
			super.setPFont(font, fontSize);
			// `textFont` is set before `textWidth` because `textWidth` measures with the sketch's
			// current font, which also leaves that font active afterwards. A label 60 wide given
			// text measuring 40 stays 60 wide.
			textFont(this.font, this.fontSize);
			setDimension(w > (int) textWidth(contents) ? w
					: (int) textWidth(contents), this.fontSize);
		}

		public void setText(String contents) {
			// Shorter text never narrows the label, so the hover area keeps the widest text it has
			// shown.
			this.contents = contents;
			textFont(font, fontSize);
			setDimension(w > (int) textWidth(contents) ? w
					: (int) textWidth(contents), fontSize);
		}
	}

	/**
	 * Contract used by `PContainer`. `layoutContainer` runs on every `add` and may resize the
	 * container, `minimumLayoutSize` reports the space the children need, and the add and remove
	 * methods register named extras such as scroll bars.
	 */
	interface LayoutManager {
		public void addLayoutComponent(String str, PComponent c);

		public void layoutContainer(PContainer pc);

		public Dimension minimumLayoutSize(PContainer pc);

		public void removeLayoutComponent(PComponent c);
	}

	/**
	 * Current values for one station, built by `setLocation`: a heading, a slider box and the
	 * reading's month and year for each variable, followed by a scale and range selector.
	 */
	class LocationView extends PContainer {
		private HistoricDataService historicDataService;
		private ScrollPane scrollPane;

		public LocationView(HistoricDataService historicDataService) {
			super();
			this.historicDataService = historicDataService;
		}

		/**
		 * Generates this view
		 * 
		 * @param l
		 */
		private void createView(Station l) {
			// The previous pane is removed first; on the first call it is null and nothing is
			// removed. Every call then rebuilds all widgets for the given station.
			remove(scrollPane);
			scrollPane = new ScrollPane(498, 638);
			add(scrollPane);
			Panel rowPanel = new Panel(new BoxLayout(BoxLayout.X_AXIS));
			scrollPane.add(rowPanel);

			{
				PContainer c = new PContainer();
				c.setDimension(4, 10);
				rowPanel.add(c);
			}
			Panel colPanel = new Panel(new BoxLayout(BoxLayout.Y_AXIS));
			rowPanel.add(colPanel);

			{
				PContainer c = new PContainer();
				c.setDimension(4, 10);
				colPanel.add(c);
			}

			for (MetaVariable v : metaVariables) {
				Variable variable = l.getVariableByName(v.getVarName());
				if (variable == null)
					continue;
				Label title = new Label(
						variable.getVarName() + " (" + v.getUnits() + ")",
						0);
				title.setPFont(ARIALBD12, 12);
				colPanel.add(title);

				Panel sliderBoxPanel = new Panel(
						new BoxLayout(BoxLayout.X_AXIS));
				colPanel.add(sliderBoxPanel);

				// The same indent is added to the slider row and to the detail row below, and its
				// parent ends up as the later one.
				PContainer indent = new PContainer();
				indent.setDimension(30, 10);
				sliderBoxPanel.add(indent);

				float[] divisions = variable.getDivisions();
				SliderBox sliderbox = new SliderBox(
						variable.getCurrentValue(), variable.getMeanValue(),
						divisions, variable.getDivisionDescriptions(), variable.getTrend());

				sliderbox.setDimension(350, 20);
				sliderBoxPanel.add(sliderbox);
				sliderBoxPanel.add(new Label(DateWrapper.parseDate(variable.getTime()),
						0));
				Panel variablePanel = new Panel(
						new BoxLayout(BoxLayout.X_AXIS));
				colPanel.add(variablePanel);

				variablePanel.add(indent);
				Panel detailPanel = new Panel(new BoxLayout(
						BoxLayout.Y_AXIS));
				variablePanel.add(detailPanel);
				// The scale and selector span the outer division values, the same bounds the
				// slider box starts with.
				float minDivision = min(divisions);
				float maxDivision = max(divisions);

				Scale scale = new Scale(minDivision, maxDivision);
				scale.setDimension(350, 20);
				detailPanel.add(scale);
				RangeSelector rangeselect = generateRangeSelector(sliderbox, scale, minDivision, maxDivision);

				rangeselect.setDimension(350, 17);
				detailPanel.add(rangeselect);

				{
					PContainer c = new PContainer();
					c.setDimension(10, 15);
					colPanel.add(c);
				}
			}
		}

		public void setLocation(Station l) {
			createView(l);
		}
	}

	/**
	 * History plots for one station, built by `setLocation`. A failed fetch adds an error label,
	 * and an empty series is left out entirely.
	 */
	class LocationViewHistoric extends PContainer {
		private HistoricDataService historicDataService;
		private ScrollPane scrollPane;

		public LocationViewHistoric(HistoricDataService historicDataService) {
			super();
			this.historicDataService = historicDataService;
		}

		public void createView(Station station) {
			remove(scrollPane);
			scrollPane = new ScrollPane(498, 638);
			add(scrollPane);
			Panel rowPanel = new Panel(new BoxLayout(BoxLayout.X_AXIS));
			scrollPane.add(rowPanel);

			{
				PContainer c = new PContainer();
				c.setDimension(4, 20);
				rowPanel.add(c);
			}

			Panel colPanel = new Panel(new BoxLayout(BoxLayout.Y_AXIS));
			rowPanel.add(colPanel);
			{
				PContainer c = new PContainer();
				c.setDimension(4, 10);
				colPanel.add(c);
			}

			for (MetaVariable v : metaVariables) {
				Variable var = station.getVariableByName(v.getVarName());
				if (var == null)
					continue;

				HistoricData hd = null;
				try {
					hd = historicDataService.getHistoricData(station.getTitle()
							+ "_" + var.getVarName());
				} catch (Exception e) {
					// The error label takes that variable's place in the column, and the loop
					// moves on.
					colPanel.add(new Label("Could not retrieve data!",
							0));
					continue;
				}

				// An empty series would give a plot with no data and an empty date scale, so the
				// variable is skipped.
				if (hd.getDateTimes().length == 0)
					continue;

				Label title = new Label(var.getVarName() + " (" + v.getUnits() + ")", 0);
				title.setPFont(ARIALBD12, 12);
				colPanel.add(title);
				{
					PContainer c = new PContainer();
					c.setDimension(1, 5);
					colPanel.add(c);
				}
				colPanel.add(generateGraph(var, hd));

				{
					PContainer c = new PContainer();
					c.setDimension(1, 10);
					colPanel.add(c);
				}
				{
					PContainer c = new PContainer();
					c.setDimension(10, 15);
					colPanel.add(c);
				}
			}
		}

		/**
		 * The plot window stays at the `Plot` constructor's defaults, the first and last
		 * timestamps, while the scale and selector span the smallest to the largest timestamp.
		 */
		private Panel generateGraph(Variable v, HistoricData hd) {
			Panel rowPanel = new Panel(new BoxLayout(BoxLayout.X_AXIS));
			{
				PContainer c = new PContainer();
				c.setDimension(35, 10);
				rowPanel.add(c);
			}

			Panel colPanel = new Panel(new BoxLayout(BoxLayout.Y_AXIS));
			rowPanel.add(colPanel);

			float[] date = hd.getDateTimes();

			float[] values = hd.getValues();
			Plot plot = new Plot(date, values);
			plot.setDimension(400, 100);
			plot.setThreshold(v.getThreshold());
			colPanel.add(plot);

			float min = min(date);
			float max = max(date);

			Scale scale = new Scale(min, max);
			scale.setDimension(400, 20);
			scale.addLabelTransform(new LabelTransform() {

				public String transform(float f) {
					return DateWrapper.parseDate((long) f);
				}
			});
			colPanel.add(scale);

			RangeSelector range = generateRangeSelector(plot, scale, min, max);
			range.setDimension(400, 17);
			colPanel.add(range);

			return rowPanel;
		}

		public void setLocation(Station station) {
			createView(station);
		}
	}

	/**
	 * Name and units of one variable from the feed's variable list; the list order sets the row
	 * order in every view.
	 */
	class MetaVariable {
		private String varName;
		private String units;

		public MetaVariable(String n, String u) {
			this.varName = n;
			this.units = u;
		}

		public String getUnits() {
			return units;
		}

		public String getVarName() {
			return varName;
		}
	}

	/**
	 * For each variable, shows the station with the highest current value and the one with the
	 * lowest, as chosen by `insertMaxVariable` and `insertMinVariable` during parsing.
	 */
	class MinMaxView extends PContainer {
		private ScrollPane scrollPane;
		public MinMaxView() {
			super();
			createView();
		}

		public void createView() {
			scrollPane = new ScrollPane(498, 638);
			add(scrollPane);

			Panel rowPanel = new Panel(new BoxLayout(BoxLayout.X_AXIS));
			scrollPane.add(rowPanel);
			{
				PContainer c = new PContainer();
				c.setDimension(4, 10);
				rowPanel.add(c);
			}

			Panel colPanel = new Panel(new BoxLayout(BoxLayout.Y_AXIS));
			rowPanel.add(colPanel);
			{
				PContainer c = new PContainer();
				c.setDimension(4, 10);
				colPanel.add(c);
			}

			for (MetaVariable v : metaVariables) {
				Station max = maxStations.get(v.getVarName());
				if (max == null)
					continue;
				Label title = new Label(v.getVarName() + " (" + v.getUnits()
						+ ")", 0);
				title.setPFont(ARIALBD12, 12);
				colPanel.add(title);

				Panel maxPanel = new Panel(new BoxLayout(
						BoxLayout.X_AXIS));
				colPanel.add(maxPanel);
				PContainer indent = new PContainer();
				indent.setDimension(30, 10);
				maxPanel.add(indent);
				maxPanel.add(createVariableView(max, "Max",
						max.getVariableByName(v.getVarName())));

				// `parseXml` inserts every reading into both maps, so a variable found in
				// `maxStations` also has an entry here.
				Station min = minStations.get(v.getVarName());
				Variable variable = min.getVariableByName(v.getVarName());
				Panel minPanel = new Panel(new BoxLayout(
						BoxLayout.X_AXIS));
				colPanel.add(minPanel);
				minPanel.add(indent);
				minPanel.add(createVariableView(min, "Min", variable));
			}
		}

		/**
		 * Like the lake view block, with a heading naming the extreme and the station, plus a
		 * map-link icon that fires while the button is held over it.
		 */
		public PContainer createVariableView(Station station, String p, Variable var) {
			Panel variablePanelInner = new Panel(
					new BoxLayout(BoxLayout.Y_AXIS));
			Panel currentValuePanel = new Panel(new BoxLayout(BoxLayout.X_AXIS));
			variablePanelInner.add(currentValuePanel);
			currentValuePanel.add(new Label(p + " at " + station.getTitle(), 0));

			Image image = new Image(mapIcon);
			image.addOnHoverListener(new OnHoverListener() {
				public void onHover() {
					if (mousePressed)
						activateMapLink(station.getTitle());
				}
			});
			currentValuePanel.add(image);

			PContainer c = new PContainer();
			c.setDimension(10, 4);
			variablePanelInner.add(c);
			Panel sliderBoxPanel = new Panel(new BoxLayout(BoxLayout.X_AXIS));
			variablePanelInner.add(sliderBoxPanel);
			float[] divisions = var
					.getDivisions();
			SliderBox sliderbox = new SliderBox(var.getCurrentValue(), var.getMeanValue(), 
					divisions, var.getDivisionDescriptions(), var.getTrend());
			sliderbox.setDimension(350, 20);
			sliderBoxPanel.add(sliderbox);
			sliderBoxPanel.add(new Label(DateWrapper.parseDate(var.getTime()), 0));

			float minDivision = divisions.length > 0 ? min(divisions) : 0;
			float maxDivision = divisions.length > 0 ? max(divisions) : 0;
			Scale scale = new Scale(minDivision, maxDivision);
			scale.setDimension(350, 20);
			scale.addLabelTransform(new LabelTransform() {
				public String transform(float f) {
					return roundToSigFigs(f, 4) + "";
				}
			});
			variablePanelInner.add(scale);
			RangeSelector rangeselect = generateRangeSelector(sliderbox, scale, minDivision, maxDivision);

			rangeselect.setDimension(350, 17);
			variablePanelInner.add(rangeselect);

			{
				c = new PContainer();
				c.setDimension(10, 8);
				variablePanelInner.add(c);
			}
			return variablePanelInner;
		}
	}

	/**
	 * History counterpart of `MinMaxView`: a plot for the highest-valued and lowest-valued station
	 * of each variable, each with its own threshold.
	 */
	class MinMaxViewHistoric extends PContainer {
		private HistoricDataService historicDataService;
		private ScrollPane scrollPane;

		public MinMaxViewHistoric(HistoricDataService historicDataService) {
			super();
			this.historicDataService = historicDataService;
			createView();
		}

		private void createView() {
			scrollPane = new ScrollPane(498, 638);
			add(scrollPane);

			Panel rowPanel = new Panel(new BoxLayout(BoxLayout.X_AXIS));
			scrollPane.add(rowPanel);

			{
				PContainer c = new PContainer();
				c.setDimension(4, 10);
				rowPanel.add(c);
			}

			Panel colPanel = new Panel(new BoxLayout(BoxLayout.Y_AXIS));
			rowPanel.add(colPanel);

			{
				PContainer c = new PContainer();
				c.setDimension(4, 10);
				colPanel.add(c);
			}

			for (MetaVariable v : metaVariables) {
				Station stationMax = maxStations.get(v.getVarName());
				if (stationMax == null)
					continue;
				HistoricData hd = null;
				try {
					// A failed fetch for the maximum skips the whole variable, heading included.
					hd = historicDataService.getHistoricData(stationMax
							.getTitle() + "_" + v.getVarName());
				} catch (Exception e) {
					println("Couldn't retrieve historic data");
					continue;
				}
				Label title = new Label(v.getVarName() + " (" + v.getUnits()
						+ ")", 0);
				title.setPFont(ARIALBD12, 12);
				colPanel.add(title);

				PContainer indent = new PContainer();
				{
					Panel rowPanelType = new Panel(
							new BoxLayout(BoxLayout.X_AXIS));
					colPanel.add(rowPanelType);
					indent.setDimension(35, 10);
					rowPanelType.add(indent);
					rowPanelType.add(createVariableView(stationMax, "Max", hd,
							stationMax.getVariableByName(v.getVarName())
									.getThreshold()));
				}

				Station stationMin = minStations.get(v.getVarName());
				// A failed fetch for the minimum skips its row and the spacer below, but the
				// heading and the maximum row stay.
				try {
					hd = historicDataService.getHistoricData(stationMin
							.getTitle() + "_" + v.getVarName());
				} catch (Exception e) {
					println("Couldn't retrieved historic data");
					continue;
				}
				{
					Panel rowPanelType = new Panel(
							new BoxLayout(BoxLayout.X_AXIS));
					colPanel.add(rowPanelType);
					rowPanelType.add(indent);
					rowPanelType.add(createVariableView(stationMin, "Min", hd,
							stationMin.getVariableByName(v.getVarName())
									.getThreshold()));
				}
				{
					PContainer c = new PContainer();
					c.setDimension(10, 15);
					colPanel.add(c);
				}
			}
		}

		/**
		 * Same block as `LakeViewHistoric.createVariableView`, with a heading naming the extreme
		 * and the station, and a map-link icon.
		 */
		private PContainer createVariableView(final Station station, String p, HistoricData hd, float threshold) {
			Panel variablePanelInner = new Panel(
					new BoxLayout(BoxLayout.Y_AXIS));

			Panel currentValuePanel = new Panel(new BoxLayout(BoxLayout.X_AXIS));
			variablePanelInner.add(currentValuePanel);
			currentValuePanel.add(new Label(p + " at " + station.getTitle(), 0));

			Image image = new Image(mapIcon);
			image.addOnHoverListener(new OnHoverListener() {
				public void onHover() {
					if (mousePressed)
						activateMapLink(station.getTitle());
				}
			});
			currentValuePanel.add(image);
			
			PContainer c = new PContainer();
			c.setDimension(10, 4);
			variablePanelInner.add(c);
			float[] datetimes = hd
					.getDateTimes();
			Plot plot = new Plot(datetimes,
					hd.getValues());
			plot.setDimension(400, 100);
			plot.setThreshold(threshold);
			variablePanelInner.add(plot);
			float min = datetimes.length > 0 ? min(datetimes) : 0;
			float max = datetimes.length > 0 ? max(datetimes) : 0;
			Scale scale = new Scale(min, max);
			scale.setDimension(400, 20);
			scale.addLabelTransform(new LabelTransform() {

				public String transform(float f) {
					return DateWrapper.parseDate((long) f);
				}
			});
			variablePanelInner.add(scale);
			RangeSelector range = generateRangeSelector(plot, scale, min, max);
			range.setDimension(400, 14);
			plot.setLowerBound(min);
			plot.setUpperBound(max);
			variablePanelInner.add(range);

			{
				c = new PContainer();
				c.setDimension(10, 8);
				variablePanelInner.add(c);
			}
			return variablePanelInner;
		}
	}

	/**
	 * Component that owns an ordered child list and a layout manager, which defaults to overlay.
	 * Children are painted in insertion order relative to this container's position, so later
	 * children draw on top.
	 */
	class PContainer extends PComponent {
		private ArrayList<PComponent> components;
		private LayoutManager layout;

		public PContainer() {
			super();
			components = new ArrayList<PComponent>();
			layout = new OverlayLayout();
		}

		/**
		 * The parent is set before laying out so `doLayout` can walk upward. Each `add` relays out
		 * this container and every ancestor, so building a tree repeats layout many times.
		 */
		public PComponent add(PComponent c) {
			c.setParent(this);
			components.add(c);
			doLayout();
			return c;
		}

		/**
		 * After positioning its own children, the container asks its parent to lay out again,
		 * because its own size may have changed.
		 */
		public void doLayout() {
			layout.layoutContainer(this);
			if (getParent() != null)
				getParent().doLayout();
		}

		public PComponent[] getComponents() {
			// Returns a fresh array, so layouts can iterate it without touching the live list.
			return components.toArray(new PComponent[components.size()]);
		}

		public LayoutManager getLayoutManager() {
			return layout;
		}

		public void setLayoutManager(LayoutManager layouter) {
			layout = layouter;
		}

		@Override
		public void paint(int dx, int dy) {
			super.paint(dx, dy);
			for (PComponent c : components) {
				// Children receive this container's absolute origin, so their `x` and `y` stay
				// relative to it.
				c.paint(dx + x, dy + y);
			}
		}

		public boolean remove(PComponent c) {
			// Removal does not relay out; `ScrollPane` overrides this to drop bars that are no
			// longer needed.
			return components.remove(c);
		}
	}

	/**
	 * Container that takes its layout manager at construction.
	 */
	class Panel extends PContainer {
		public Panel(LayoutManager layout) {
			super();
			setLayoutManager(layout);
		}
	}

	class Point {
		private int x;
		private int y;

		public Point(int x, int y) {
			this.x = x;
			this.y = y;
		}

		public int getX() {
			return x;
		}

		public int getY() {
			return y;
		}

		public void setX(int x) {
			this.x = x;
		}

		public void setY(int y) {
			this.y = y;
		}
	}

	/*
	 * A SliderBox draws a number line divided into quantiles shaded in blue,
	 * with a black marker for the current value and a blue marker for the
	 * mean. Hovering over a quantile shows its description, hovering over a
	 * marker shows its value. The current value is drawn with a trend arrow
	 * when it lies within the bounds, otherwise a chevron is drawn at the
	 * corresponding side.
	 */
	class SliderBox extends PComponent implements HasBounds {
		public static final int CHEVRON_SPAN = 10;
		private float lower;
		private float upper;
		private SliderBox.Marker curVal;
		private SliderBox.Marker meanVal;
		private int trend;
		private Command hoverFocus;
		private ArrayList<SliderBox.Quantile> quantiles;

		public SliderBox(final float currentValue,
				final float meanValue, float[] divisions, final String[] descriptions, int trend) {
			super();
			// The bounds start at the first and last division, so `divisions` needs at least one
			// entry, and `descriptions` needs one entry for each gap between divisions.
			lower = divisions[0];
			upper = divisions[divisions.length - 1];
			this.trend = trend;
			quantiles = new ArrayList<SliderBox.Quantile>();
			for (int i = 0; i < divisions.length - 1; i++) {
				final Quantile quant = new Quantile(
						divisions[i], divisions[i + 1], descriptions[i]);
				// The end quantiles get alpha 160 and the inner ones 255 / (i + 1) by integer
				// division. Five divisions give four quantiles with alpha 160, 127, 85 and 160.
				quant.setBackgroundColor(
						54,
						95,
						145,
						(i == 0 || i == divisions.length - 2) ? 160 : 255 / (i + 1));
				quant.addOnHoverListener(generateOnHoverListener(quant));
				// Quantiles are placed here while `w` is still 0, then placed again by
				// `setDimension` below once the width is known.
				reformulateQuantile(quant);
				quantiles.add(quant);
			}
			setDimension(250, 20);
			curVal = new Marker(currentValue);
			// Markers are 3 pixels wide and as tall as the box at this moment. The current value's
			// marker keeps the black background set by the `Marker` constructor, while the mean's
			// marker is given its own color below.
			curVal.setDimension(3, h);
			layoutMarker(curVal);
			meanVal = new Marker(meanValue);
			meanVal.setDimension(3, h);
			meanVal.setBackgroundColor(48, 110, 255, 255);
			layoutMarker(meanVal);
			curVal.addOnHoverListener(new OnHoverListener() {

				public void onHover() {
					// Hover only records the tooltip; `paint` runs it at the end so it draws over
					// the quantiles and markers.
					hoverFocus = new Command() {
						public void execute() {
							fill(255);
							stroke(255);
							rect(mouseX, mouseY - 25, 100, 14);
							textAlign(LEFT, TOP);
							textFont(ARIAL12, 12);
							fill(0);
							text("Current Value - " + curVal.getValue(),
									mouseX, mouseY - 25);
						}
					};
				}
			});
			meanVal.addOnHoverListener(new OnHoverListener() {

				public void onHover() {
					hoverFocus = new Command() {
						public void execute() {
							fill(255);
							stroke(255);
							rect(mouseX, mouseY - 25, 100, 14);
							textAlign(LEFT, TOP);
							textFont(ARIAL12, 12);
							fill(0);
							text("Mean - " + meanVal.getValue(), mouseX,
									mouseY - 25);
						}
					};
				}
			});
		}

		/*
		 * Main paint method, also handles mouse rollovers for the current value,
		 * mean value, and each of the quantile.
		 */
		@Override
		public void paint(int dx, int dy) {
			super.paint(dx, dy);
			// Clearing `hoverFocus` each frame removes the tooltip once nothing is hovered. Parts
			// are painted as quantiles, then current value, then mean, so the last hovered part
			// wins the tooltip.
			hoverFocus = null;
			stroke(0);
			strokeWeight(.5f);

			for (Quantile quant : quantiles) {
				// Quantile locations are relative to the box, so they are painted from the box's
				// absolute origin.
				quant.paint(x + dx, y + dy);
			}
			rectMode(CORNER);
			drawCurrentValue(dx, dy, curVal);
			if (meanVal.getValue() >= lower && meanVal.getValue() <= upper) {
				layoutMarker(meanVal);
				meanVal.paint(x + dx, y + dy);
			}
			if (hoverFocus != null)
				hoverFocus.execute();

		}

		/*
		 * Forces the quantile to be rendered within the lower and upper
		 * bounderies.
		 */
		private void reformulateQuantile(Quantile quant) {
			// Values are clipped to the box. With bounds 2 to 8 and width 300, quantile 0 to 4
			// starts at 0 and is 100 wide, and quantile 6 to 10 starts at 200 and is 100 wide.
			quant.setLocation(
					quant.getLower() < lower ? 0 : (quant.getLower() < upper ? (int) (toPixels(quant
							.getLower())) : w), quant.getLocation()
							.getY());
			quant.setDimension(quant.getUpper() < lower ? 0
					: (quant.getUpper() <= upper ? (int) (toPixels(quant
							.getUpper())
							- quant.getLocation().getX()) : (w - quant
							.getLocation().getX())), quant.getDimension()
							.getHeight());
		}

		/*
		 * Places the marker at the pixel location of its value.
		 */
		private void layoutMarker(Marker m) {
			// Markers are repositioned on every paint because the bounds can change through the
			// range selector.
			m.setLocation((int) toPixels(m.getValue()), 0);
		}

		/*
		 * Draws the current value with a triangle pointing right when trending
		 * up, left otherwise. If the current value is outside of the bounds,
		 * draw a corresponding chevron at the left or right instead.
		 */
		private void drawCurrentValue(int dx, int dy, SliderBox.Marker curVal) {
			// A value below the bounds shows the left chevron, and one above shows the right; the
			// marker itself is only drawn inside.
			if (curVal.getValue() < lower) {
				drawChevronLeft(dx, dy);
			} else if (curVal.getValue() > upper) {
				drawChevronRight(dx, dy);
			} else {
				layoutMarker(curVal);
				curVal.paint(x + dx, y + dy);
				if (trend == 1) {
					// right-pointing triangle
					int corx = curVal.getLocation().getX() + 2;
					// The triangle starts 2 pixels past the marker's left edge and extends 8
					// pixels to the right, 3 pixels in from the top and bottom.
					triangle(x + dx + corx, y + dy + 3, x + dx + corx, y + dy
							+ h - 3, x + dx + corx + 8, y + dy + h / 2);
				} else {
					// left-pointing triangle
					int corx = curVal.getLocation().getX() + 2;
					triangle(x + dx + corx, y + dy + 3, x + dx + corx, y + dy
							+ h - 3, x + dx + corx - 8, y + dy + h / 2);
				}
			}
		}

		private void drawChevronLeft(int dx, int dy) {
			// Starts 4 pixels in and ends 5 further right, so the chevron points left.
			drawChevron(dx + x + 4, dx + x + 4 + CHEVRON_SPAN / 2,
					dy + y + h / 2, CHEVRON_SPAN);
		}

		private void drawChevronRight(int dx, int dy) {
			// Starts 10 pixels from the right edge and ends 5 further left, so the chevron points
			// right.
			drawChevron(dx + x + w - CHEVRON_SPAN, dx + x + w - CHEVRON_SPAN
					- CHEVRON_SPAN / 2, dy + y + h / 2, CHEVRON_SPAN);
		}

		/*
		 * Draws a double chevron from startx towards endx around midy; width is
		 * the height of the chevron and the gap between its two strokes times two.
		 */
		private void drawChevron(int startx, int endx, int midy, int width) {
			stroke(0);
			strokeWeight(1);
			smooth();
			line(startx, midy, endx, midy + width / 2);
			line(startx, midy, endx, midy - width / 2);
			line(startx + width / 2, midy, endx + width / 2, midy + width / 2);
			line(startx + width / 2, midy, endx + width / 2, midy - width / 2);
			noSmooth();
		}

		/*
		 * Creates the onHoverHandler for a quantile
		 */
		private OnHoverListener generateOnHoverListener(
				final Quantile quant) {
			return new OnHoverListener() {
				public void onHover() {
					hoverFocus = new Command() {
						public void execute() {
							textAlign(LEFT, TOP);
							textFont(ARIAL12, 12);
							stroke(255);
							fill(255);
							rect(mouseX - 5, mouseY - 25, textWidth(quant
									.getDescription())
									+ 5, 12);
							fill(0);
							text(quant.getDescription(), mouseX, mouseY - 25);
						}
					};
				}
			};
		}

		/*
		 * Converts a value to the corresponding pixel location (measured from
		 * the left side) within the sliderbox.
		 */
		public float toPixels(float value) {
			// Example: with bounds 0 to 10 and width 350, the value 4 maps to 140 pixels; values
			// outside the bounds map outside 0 to `w`.
			return ((value - lower) / (upper - lower)) * w;
		}

		/*
		 * Resets the dimensions of the sliderbox and reformulates the quantiles
		 */
		@Override
		public void setDimension(int w, int h) {
			super.setDimension(w, h);
			for (Quantile quant : quantiles)
				reformulateQuantile(quant);
		}

		/*
		 * Resets the values of the lower bound of the sliderbox and reformulates
		 * the dimensions of the quantiles accordingly.
		 */
		public void setLowerBound(float low) {
			lower = low;
			for (Quantile quant : quantiles)
				reformulateQuantile(quant);
		}

		/*
		 * Resets the values of the upper bound of the sliderbox and reformulates
		 * the dimensions of the quantiles accordingly.
		 */
		public void setUpperBound(float up) {
			upper = up;
			for (Quantile quant : quantiles)
				reformulateQuantile(quant);
		}

		/*
		 * A Quantile class deals with the 'pixelation' of any quantile given its
		 * parameters in terms of values. However, the class will not assume that
		 * the bounds of the quantile are necessarily the bounds of the sliderbox.
		 * In situations involving marginal values, the quantile may be larger
		 * than the sliderbox itself, so reformulation should be done when
		 * possible.
		 */
		class Quantile extends PComponent {
			/**
			 * These value bounds shadow the `SliderBox` fields of the same names inside this
			 * class.
			 */
			private float lower;
			private float upper;
			private String description;

			/*
			 * Parameterized quantile constructor. The quantile values are
			 * immutable and read through accessors by the SliderBox.
			 */
			private Quantile(float low, float high, String desc) {
				super();
				lower = low;
				upper = high;
				description = desc;
				// Starts 0 wide and 20 tall; `reformulateQuantile` sets the width and keeps this
				// height.
				setDimension(0, 20);
			}

			public String getDescription() {
				return description;
			}

			public float getLower() {
				return lower;
			}

			public float getUpper() {
				return upper;
			}

			@Override
			public void paint(int dx, int dy) {
				super.paint(dx, dy);
				fill(255, 255, 255, 0);
				stroke(0);
				if (over)
					strokeWeight(2);
				else
					strokeWeight(1);
				// The outline is drawn on top of the shaded background, thicker while hovered.
				rect(x + dx, y + dy, w, h);
			}
		}

		/*
		 * A Marker is a the graphical representation of a value and thus falls
		 * within the lower and upper bounds of the sliderbox.
		 */
		class Marker extends PComponent {
			private float value;

			/*
			 * Parameterized constructor for the Marker, marker values are
			 * immutable.
			 */
			private Marker(float val) {
				super();
				value = val;
				// Black by default; `SliderBox` repaints the mean's marker in blue.
				setBackgroundColor(0, 0, 0, 255);
			}

			public float getValue() {
				return value;
			}

			@Override
			public void paint(int dx, int dy) {
				super.paint(dx, dy);
			}
		}
	}
	/**
	 * Narrow component whose paint draws two 5-pixel ticks at the top and bottom of its right
	 * edge.
	 */
	class VerticalScale extends PComponent {
		private float lower;
		private float upper;
		public VerticalScale(float lower, float upper){
			super();
			this.lower = lower;
			this.upper = upper;
			this.setDimension(5, 100);
			
		}
		public void paint(int dx, int dy)
		{
			super.paint(dx, dy);
			stroke(0);
			strokeWeight(1);
			line(dx + x + w - 5, dy + y, dx + x + w, dy + y);
			line(dx + x + w - 5, dy + y + h, dx + x + w, dy + y + h);
		}
	}

	/**
	 * Draws five evenly spaced ticks labelled with values spread between `lower` and `upper`. The
	 * range selector listeners call `setLowerBound` and `setUpperBound`, which recompute the
	 * labels but not the tick positions.
	 */
	class Scale extends PComponent {
		private static final float TICKS = 4;
		private float lower;
		private float upper;
		private float[] ticks;
		private float[] pos;
		private LabelTransform labelTransform;
		public Scale(float lower, float upper) {
			super();
			// Five slots, `TICKS` + 1, so both ends get a tick.
			this.ticks = new float[5];
			this.pos = new float[5];
			this.lower = lower;
			this.upper = upper;
			setDimension(250, 20);
			setPFont(ARIAL12, 12);
			calculateTicks();
			for (int i = 0; i < TICKS + 1; i++) {
				// Tick positions are cached from the current `x` and width. `TICKS` is a float, so
				// w 400 gives exactly 0, 100, 200, 300 and 400 from the left.
				pos[i] = x + i * (w / TICKS);
			}
		}

		public void addLabelTransform(LabelTransform f) {
			labelTransform = f;
		}

		public void paint(int dx, int dy) {
			// The base paint is not called, so the scale has no background and never fires hover
			// or click listeners.
			for (int i = 0; i < TICKS + 1; i++) {
				stroke(0);
				strokeWeight(1);
				line(pos[i] + dx, y + dy, pos[i] + dx, y + dy + 5);
				textAlign(CENTER, TOP);
				textFont(font, fontSize);
				fill(0);
				if(labelTransform != null)
					text(labelTransform.transform(ticks[i]), pos[i] + dx,  y + dy + 7);
				else
					text(ticks[i], pos[i] + dx,  y + dy + 7);
			}
		}

		public void setDimension(int w, int h) {
			super.setDimension(w, h);
			for (int i = 0; i < TICKS + 1; i++) {
				pos[i] = x + i * (w / TICKS);
			}
		}

		/*
		 * Resets the lower bound of the scale and recalculates the ticks.
		 */
		public void setLowerBound(float low) {
			lower = low;
			calculateTicks();
		}

		/*
		 * Resets the upper bound of the scale and recalculates the ticks.
		 */
		public void setUpperBound(float up) {
			upper = up;
			calculateTicks();
		}

		private void calculateTicks() {
			for (int i = 0; i < TICKS + 1; i++) {
				// Example: bounds 0 and 20 give ticks 0, 5, 10, 15 and 20.
				ticks[i] = lower + ((upper - lower) / TICKS) * i;
			}
		}
	}

	interface ValueChangeListener {
		public void onValueChange(float f);
	}

	/**
	 * Horizontal selector with a handle at each end and a centre bar between them. Dragging a
	 * handle moves one edge of the selection, and dragging the bar moves both. Each move turns
	 * pixel positions into values and notifies the min and max listeners.
	 */
	class RangeSelector extends PComponent
	{
		private static final int BUFFER = 10;
		private float maxValue;
		private float minValue;
		private float selectedMax;
		private float selectedMin;
		private Dragger leftDragger;
		private Dragger centerDragger;
		private Dragger rightDragger;
		private ArrayList<ValueChangeListener> maxValueChangeListeners;
		private ArrayList<ValueChangeListener> minValueChangeListeners;
		private boolean locked;
		public RangeSelector(float minVal, float maxVal) {
			super();
			minValue = minVal;
			maxValue = maxVal;
			selectedMin = minValue;
			selectedMax = maxValue;
			leftDragger = new Dragger();
			centerDragger = new Dragger();
			rightDragger = new Dragger();
			setDimension(250, 14);
			leftDragger.addOnDragListener(new OnDragListener() {
				public void onDrag(int dx, int dy) {
					// The left handle may move between 0 and `BUFFER` short of the right handle,
					// and the bar's start moves by the same amount.
					changeDraggerLocation(leftDragger, dx, 0, rightDragger.getLocation().getX() - BUFFER);
					changeDraggerLocation(centerDragger, dx, BUFFER, rightDragger.getLocation().getX());
					Dimension dim = centerDragger.getDimension();
					// The bar shrinks by as much as the left handle moves right, capped at the gap
					// between the handles. With width 250, moving the left handle from 0 to 20
					// moves the bar from 10 to 30 and its width from 230 to 210.
					int ndx = constrain(dim.getWidth() + dx, 0, rightDragger.getLocation().getX() - leftDragger.getLocation().getX() - BUFFER);
					centerDragger.setDimension(ndx, dim.getHeight());
					// The selected minimum is read at the left handle's left edge.
					selectedMin = toValue(leftDragger.getLocation().getX());
					for(ValueChangeListener l : minValueChangeListeners){
						l.onValueChange(selectedMin);
					}
				}
			});
			rightDragger.addOnDragListener(new OnDragListener() {
				public void onDrag(int dx, int dy) {
					// The right handle stays between `BUFFER` past the left handle and `BUFFER`
					// short of the full width, so the whole handle stays inside the track.
					changeDraggerLocation(rightDragger, dx, leftDragger.getLocation().getX() + BUFFER, w - BUFFER);
					Dimension dim = centerDragger.getDimension();
					centerDragger.setDimension(
							constrain(dim.getWidth() - dx, 0, rightDragger.getLocation().getX() - leftDragger.getLocation().getX() - BUFFER),
							dim.getHeight());
					// The selected maximum is read at the right handle's outer edge, so a handle
					// at 240 in a 250-wide selector gives the top of the range.
					selectedMax = toValue(rightDragger.getLocation().getX() + BUFFER);

					for(ValueChangeListener l : maxValueChangeListeners){
						l.onValueChange(selectedMax);
					}
				}
			});

			centerDragger.addOnDragListener(new OnDragListener() {
				public void onDrag(int dx, int dy) {
					//alter left location
					Point lp = leftDragger.getLocation();
					// The left handle moves first, so the right handle's lower limit uses its new
					// position.
					int lx = constrain(lp.getX()-dx, 0, rightDragger.getLocation().getX() - BUFFER);
					leftDragger.setLocation(lx, lp.getY());

					//alter right location
					Point rp = rightDragger.getLocation();
					int rx = constrain(rp.getX()-dx, leftDragger.getLocation().getX() + BUFFER, w - BUFFER);
					rightDragger.setLocation(rx, rp.getY());

					//alter middle location
					Point cp = centerDragger.getLocation();
					int cx = constrain(cp.getX()-dx, lx + BUFFER, rx);
					centerDragger.setLocation(cx, cp.getY());
					// The bar is rebuilt to fill exactly the gap between the left handle's right
					// edge and the right handle.
					centerDragger.setDimension(rx - lx - BUFFER, centerDragger.getDimension().getHeight());
					
					selectedMin = toValue(leftDragger.getLocation().getX());
					for(ValueChangeListener l : minValueChangeListeners){
						l.onValueChange(selectedMin);
					}
					selectedMax = toValue(rightDragger.getLocation().getX() + BUFFER);
					for(ValueChangeListener l : maxValueChangeListeners){
						l.onValueChange(selectedMax);
					}
				}
			});
			// The listener lists are created after the drag handlers are attached; those handlers
			// only run from `paint`, so the lists exist by the time they are used.
			setBackgroundColor(255, 255, 255, 255);
			maxValueChangeListeners = new ArrayList<ValueChangeListener>();
			minValueChangeListeners = new ArrayList<ValueChangeListener>();
		}

		/**
		 * Moves by the negated offset because `Dragger` reports click position minus current
		 * pointer position, so dragging right gives a negative value.
		 */
		private void changeDraggerLocation(Dragger dr, int dx, int lower, int upper){
			Point p = dr.getLocation();
			dr.setLocation(constrain(p.getX()-dx, lower, upper), p.getY());
		}


		@Override
		public void paint(int dx, int dy) {
			super.paint(dx, dy);
			fill(140);
			stroke(25);
			strokeWeight(1);
			line(x+dx, y+dy+h/2, x+dx+w, y+dy+h/2);
			fill(0f, 0f, 0f, 25f);
			// The shaded selection spans from the left handle across the center bar plus two
			// handle widths.
			rect(x+dx + leftDragger.getLocation().getX(), y + dy, BUFFER * 2 + centerDragger.getDimension().getWidth(), h);
			leftDragger.paint(x + dx, y + dy);
			centerDragger.paint(x + dx, y + dy);
			rightDragger.paint(x + dx, y + dy);
		}

		/**
		 * With width 250 the left handle covers 0 to 10, the bar starts at 10 and is 230 wide, and
		 * the right handle starts at 240.
		 */
		public void setDimension(int w, int h) {
			super.setDimension(w, h);
			leftDragger.setLocation(x, y);
			leftDragger.setDimension(BUFFER, h);
			rightDragger.setLocation(w - BUFFER, y);
			rightDragger.setDimension(BUFFER, h);
			centerDragger.setLocation(x+BUFFER, y);
			centerDragger.setDimension(w - BUFFER*2, h);
		}

		private float toValue(float f)
		{
			// Linear pixel-to-value map over the full width. With values 0 to 100 and w 400, pixel
			// 40 gives 10.
			return minValue + (f/w) * (maxValue - minValue);
		}

		public void addMaxSelectValueChangeListener(ValueChangeListener l){
			maxValueChangeListeners.add(l);
		}
		public void addMinSelectValueChangeListener(ValueChangeListener l){
			minValueChangeListeners.add(l);
		}
		/**
		 * Handle that reports, each frame while captured, how far the pointer has moved from where
		 * it grabbed the handle, measured from the handle's current position.
		 */
		class Dragger extends PComponent implements Draggable {
			private int clickX = 0;
			private int clickY = 0;
			private boolean locked = false;
			private boolean held = false;
			private ArrayList<OnDragListener> onDragListeners;

			public Dragger() {
				super();
				onDragListeners = new ArrayList<OnDragListener>();
			}

			public void addOnDragListener(OnDragListener l) {
				onDragListeners.add(l);
			}

			public boolean removeOnDragListener(OnDragListener l) {
				return onDragListeners.remove(l);
			}

			public void update(int dx, int dy) {
				// handle hover and mouse events
				super.update(dx, dy);

				// stay locked while the mouse is held
				locked = (over || locked) && mousePressed;

				// if locked, report the drag distance from the click position
				if (locked) {
					// The grab offset inside the handle is recorded once per press, and `held`
					// keeps later frames from overwriting it.
					if (!held) {
						clickX = mouseX - x - dx;
						clickY = mouseY - y - dy;
						held = true;
					}
					for (OnDragListener l : onDragListeners) {
						// If the handle was grabbed 3 pixels in and the pointer moves 20 right,
						// the report is -20. Once the listener moves the handle, the pointer is 3
						// pixels in again and the next report is 0.
						l.onDrag(clickX - (mouseX - x - dx), clickY
								- (mouseY - y - dy));
					}
					return;
				} else {
					held = false;
				}
			}

			@Override
			public void paint(int dx, int dy) {
				// Updating before the base paint means listeners move the handle before it is
				// drawn in the same frame.
				update(dx, dy);
				super.paint(dx, dy);
			}
		}

	}

	/**
	 * One station from the feed: title, coordinates and its current readings keyed by variable
	 * name.
	 */
	class Station {
		private String unformattedTitle;
		private float lat;
		private float lng;
		private HashMap<String, Variable> variables;

		public Station(String title, float lat, float lng) {
			this.unformattedTitle = title;
			this.lat = lat;
			this.lng = lng;
			variables = new HashMap<String, Variable>();
		}

		public void addVariable(Variable v) {
			// A second reading with the same name replaces the first.
			variables.put(v.getVarName(), v);
		}

		public float getLat() {
			return lat;
		}

		public float getLng() {
			return lng;
		}

		public String getTitle() {
			return unformattedTitle;
		}

		public Collection<Variable> getVariables() {
			return variables.values();
		}

		public Variable getVariableByName(String varName) {
			return variables.get(varName);
		}
	}

	/*
	 * A Variable is a single value in a point station. The only important
	 * elements are the divisions, the divisionsDescriptions, and a trend value.
	 * A trend is an integer where 1 means trending up. The quantile values are
	 * floats stored in an array. The divisionsDescriptions paired with the
	 * divisions are what the sliderbox will use to distinguish the quantile if
	 * a user hovers over the quantile. Mean and current are floats representing
	 * the singular values.
	 */
	class Variable {
		private String varName;
		private int trend;
		/**
		 * Epoch milliseconds from the reading's time attribute, and 0 when it could not be parsed.
		 */
		private long time;
		private float[] divisions;
		private String[] divisionDescriptions;
		private int displayValue;
		private int comparisonValue;
		private float currentValue;
		private float meanValue;
		/**
		 * `parseXml` stores 0 when the feed gives no threshold, and `Plot` treats 0 as having no
		 * threshold.
		 */
		private float threshold;

		public Variable(String varName, float[] d, String[] dd, float c, float m) {
			this.varName = varName;
			divisions = d;
			divisionDescriptions = dd;
			currentValue = c;
			meanValue = m;
		}

		public float getCurrentValue() {
			return currentValue;
		}

		public String[] getDivisionDescriptions() {
			return divisionDescriptions;
		}

		public float[] getDivisions() {
			return divisions;
		}

		public float getMeanValue() {
			return meanValue;
		}

		public long getTime() {
			return time;
		}
		
		public float getThreshold() {
			return threshold;
		}
		public int getTrend() {
			return trend;
		}
		public String getVarName() {
			return varName;
		}

		public void setComparisonValue(int compare) {
			comparisonValue = compare;
		}

		public void setDisplayValue(int display) {
			displayValue = display;
		}
		
		public void setTime(long time) {
			this.time = time;
		}
		
		public void setThreshold(float threshold) {
			this.threshold = threshold;
		}
		
		public void setTrend(int trend) {
			this.trend = trend;
		}
	}

	/**
	 * Wraps a `Calendar` for comparisons and formats epoch milliseconds. Each static helper builds
	 * a new `SimpleDateFormat`, which uses the default time zone and locale.
	 */
	static class DateWrapper {
		Calendar calendar;

		public DateWrapper() {
			calendar = new GregorianCalendar();
		}

		public DateWrapper(long ms) {
			this();
			calendar.setTime(new Date(ms));
		}

		protected DateWrapper(Calendar c) {
			calendar = c;
		}

		public void addHours(int n) {
			calendar.add(Calendar.HOUR, n);
		}

		public boolean before(DateWrapper date) {
			return calendar.before(date.calendar);
		}

		public boolean after(DateWrapper date) {
			return calendar.after(date.calendar);
		}

		public int getMonth() {
			return calendar.get(Calendar.MONTH);
		}

		public static long parse(String date) {
			// Reads local date-time text with a literal T separator and returns 0 when the text
			// does not match the pattern.
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			long time = 0;
			try {
				time = df.parse(date).getTime();
			} catch (ParseException e) {
			}
			return time;
		}

		public static String parseDateTime(long time) {
			return dateFormatToString(new SimpleDateFormat("MMM-dd, HH:mm"),
					new Date(time));
		}

		/**
		 * Shows only month and year, so neighbouring ticks within one month print the same label.
		 */
		public static String parseDate(long time) {
			return dateFormatToString(new SimpleDateFormat("MMM yyyy"),
					new Date(time));
		}

		private static String dateFormatToString(SimpleDateFormat sdf, Date d) {
			// The `FieldPosition` only records where the year lands in the output, and that
			// position is not used, so the text is the plain formatted date.
			return sdf.format(d, new StringBuffer(), new FieldPosition(
					DateFormat.YEAR_FIELD)).toString();
		}
	}

	// Function to check for a NaN float
	public boolean checkIsNaN(float x){
		return Float.isNaN(x);
	}
	
	/**
	 * Default prefix for the feed, the history files and the map icon when the page supplies no
	 * parameters.
	 */
	String BASE_URL = "http://127.0.0.1:8888/";
	// Default toggle for the program
	int noDraw = 1;

	XMLElement sensorData;
	XMLElement data;
	/**
	 * `HistoricDataService` appends the URL-encoded key to this prefix.
	 */
	String HISTORICAL_DATA_LOCATION;
	LakeView lakeView;
	LakeViewHistoric lakeViewHist;
	LocationView locView;
	MinMaxView minMax;
	LocationViewHistoric locViewHist;
	MinMaxViewHistoric minMaxHist;
	
	HistoricDataService historicDataService;
	boolean SHOWTIME = false;

	PFont ARIAL12;
	PFont ARIALBD12;
	PFont ARIAL10;
	PFont ARIALBD10;
	PFont ARIAL16;
	PFont ARIALBD16;

	/**
	 * `ActivateMinMaxValues` saves the previous mode here before switching.
	 */
	String PREV_OPTION;
	String PREV_OPTION_LOCATION;
	ArrayList<MetaVariable> metaVariables;
	PImage mapIcon;
	/**
	 * For each variable name, the station holding the lowest or highest current value, filled
	 * during `parseXml`.
	 */
	HashMap<String, Station> minStations;
	HashMap<String, Station> maxStations;

	Footer footer;

	String xmlSource;
    /**
     * "maximums" selects the lake views and "location" the single-station views; any other value
     * draws no view.
     */
    String option;
    /**
     * "real-time" or "historical" chooses between the current and history variant of the selected
     * view.
     */
    String viewOption;
    String optionLocation;
    int numValues;
    HashMap<String, Station> stations;

	public void ActivateHistoricalView() {
		// Only the mode changes; `draw` picks up the new view on the next frame.
		viewOption = "historical";
	}
    public void ActivateLocationAllValues(String location) {
    	option = "location";
    	optionLocation = location;
    	// Both location views are rebuilt for the station before the footer label changes, so a
    	// missing key reaches their `createView`.
    	locView.setLocation(stations.get(optionLocation));
    	locViewHist.setLocation(stations.get(optionLocation));
    	footer.getStationLabel().setText(optionLocation);
    }
    public void ActivateMinMaxValues() {
    	// Only the mode flips; the lake views were built once in `setup` and are reused as they
    	// are.
    	PREV_OPTION = option;	
    	option = "maximums";
    	PREV_OPTION_LOCATION = optionLocation;
    	optionLocation = "";
    }
    public void  ActivateRealTimeView() {
    	viewOption = "real-time";
    }
	public void activateMapLink(String title) {
		// Calls a JavaScript function in the hosting page with the station title, which requires
		// running inside a browser page.
		JSObject win = JSObject.getWindow(this);
		win.call("mapChangeLocationJS", new String[] {title});
	}
	
    public Boolean PrintTwoStrings(String string1, String string2) {
    	println(string1 + " " + string2);
    	return true;
    }

    /**
     * Keys are joined in `HashMap` order, each followed by a tab, including the last one.
     */
    public String GetLocationNames() {
    	String names = "";
    	for (String name : stations.keySet())
    		names += name + "\t";
    	return names;
    }

    public void draw() {
    	background(255);
    	// A zero `noDraw` replaces the dashboard with a message; `setup` sets it to 1.
    	if(noDraw == 0) 
    	{
    		fill(0,0,0);
    		textFont(ARIALBD12, 12);
    		textAlign(CENTER);
    		text("No Source Data Available", width/2, height/2);
    		textAlign(LEFT);
    		smooth();
    		return;
    	}
    	
    	String header = "";
    	// If neither branch matches, no view is painted and the header text stays empty.
    	if(option.equals("maximums"))
    	{    		
    		if(viewOption.equals("real-time"))
    		{
    			lakeView.paint(0,26);
    			header = "Current Lake/Basin Status";
    		}
    		else if(viewOption.equals("historical"))
    		{
    			lakeViewHist.paint(0, 26);
    			header = "Historical Lake/Basin Values";
    		}
    	}
    	else if(option.equals("location"))
    	{
    		if(viewOption.equals("real-time"))
    		{
    			locView.paint(0,26);
    			header = "Current Values for " + optionLocation;
    		}
    		else if(viewOption.equals("historical"))
    		{
    			locViewHist.paint(0, 26);
    			header = "Historical Values for " + optionLocation;
    		}
    	}
    	
    	// The header band and footer are filled after the view is painted, so they cover content
    	// the scroll pane has shifted outside its area.
    	fill(255);
    	rect(0,0,498,25);
    	textAlign(LEFT, TOP);
    	textFont(ARIALBD12, 12);
    	fill(0);
    	text(header, 10, 7);
    	
    	fill(255);
    	rect(0, 664, 498, 35);
    	// The footer is painted at y 664, 26 + 638 below the top, directly under the view's scroll
    	// pane.
    	footer.paint(0, 664);
    }

	/**
	 * Returns the XML element name unchanged
	 * @param param
	 * @return
	 */
	public String parseXMLName(String param) {
		return param;
	}
	
	public String encodeURL(String url)
	{
		String ret = "";
		try{
			// `URLEncoder` writes spaces as plus signs, which are turned into %20 here, so "a b"
			// becomes "a%20b". A failure returns an empty string.
			ret = URLEncoder.encode(url, "ISO-8859-1").replaceAll("\\+", "%20");
		} catch (Exception e){
			ret = "";
		}
		return ret;
	}
	
    /**
     * Reads the variable list (names as element text, units as an attribute) and then every
     * channel item as a station with its values. It also rebuilds `metaVariables`, `minStations`
     * and `maxStations` as side effects.
     */
    public HashMap<String, Station> parseXml(XMLElement xml) {
    	HashMap<String, Station> parsedStations = new HashMap<String, Station>();
		
    	XMLElement _vars = xml.getChild(parseXMLName("dse:variables"));
    	metaVariables = new ArrayList<MetaVariable>();
    	for(XMLElement v : _vars.getChildren(parseXMLName("dse:variable")))
    	{
    		metaVariables.add(new MetaVariable(v.getContent(), v.getString("units")));
    	}
    	
    	minStations = new HashMap<String, Station>();
    	maxStations = new HashMap<String, Station>();

    	for (XMLElement item : xml.getChildren("channel/item")) {
            String unformatted = item.getChild(parseXMLName("dse:unformattedTitle")).getContent();
            XMLElement point = item.getChild(parseXMLName("geo:Point"));
            float lat = parseFloat(point.getChild(parseXMLName("geo:lat")).getContent());
            float lon = parseFloat(point.getChild(parseXMLName("geo:lon")).getContent());
            Station l = new Station(unformatted,lat,lon);
            
            for(XMLElement value : item.getChildren(parseXMLName("dse:value")))
            {
            	String varName = value.getString("varname");
            	// Divisions and their descriptions are split on single spaces, so a description
            	// cannot contain a space without shifting the pairs.
            	float[] divisions = stringToFloatArray(split(value.getString("divisions"), " "));
            	String[] divisionsDescriptions = split(value.getString("divisionsDescriptions"), " ");
            	float current = parseFloat(value.getContent());
            	float mean = value.getFloat("mean");
            	// A missing threshold becomes 0, which `Plot` treats as no threshold.
            	float threshold = value.getFloat("threshold", 0f);
            	Variable v = new Variable(varName, divisions, divisionsDescriptions, current, mean);
            	v.setTime(DateWrapper.parse(value.getString("time")));
            	v.setTrend(value.getInt("trend"));
            	v.setThreshold(threshold);
            	// Each reading competes for the highest and lowest slot before being added to its
            	// own station.
            	insertMaxVariable(v, l);
            	insertMinVariable(v, l);
            	l.addVariable(v);
            }
            parsedStations.put(unformatted, l);
    	}
    	return parsedStations;
    }
    
    private void insertMaxVariable(Variable variable, Station station)
    {
    	// The first station with a variable claims the slot, and later ones replace it only with a
    	// strictly larger value. Values 5 then 7 keep the second station; 7 then 7 keep the first.
    	if(!maxStations.containsKey(variable.getVarName()))
    	{
    		maxStations.put(variable.getVarName(), station);
    	}
    	else
    	{
    		Station existing = maxStations.get(variable.getVarName());
    		if(existing.getVariableByName(variable.getVarName()).getCurrentValue() < variable.getCurrentValue())
    			maxStations.put(variable.getVarName(), station);
    	}
    }
    private void insertMinVariable(Variable variable, Station station)
    {
    	// Mirrors `insertMaxVariable` with a strictly smaller value, so ties keep the earlier
    	// station.
    	if(!minStations.containsKey(variable.getVarName()))
    	{
    		minStations.put(variable.getVarName(), station);
    	}
    	else
    	{
    		Station existing = minStations.get(variable.getVarName());
    		if(existing.getVariableByName(variable.getVarName()).getCurrentValue() > variable.getCurrentValue())
    			minStations.put(variable.getVarName(), station);
    	}
    }
    // Takes a series of floats in the form of a string array and stores each of these floats in a returned float array
    public float[] stringToFloatArray(String temp[])
    {
    	float ret[] = new float[temp.length];
    	for(int i=0;i<temp.length;i++)
    	{
    		ret[i] = parseFloat(temp[i]);
    	}
    	return ret;    	
    }
    
    // Used for rounding values to the nearest specified number of significant figures
    public float roundToSigFigs(float value, int sigDigits)
    {
    	// Zero returns early because its logarithm is negative infinity.
    	if (value == 0)
    		return value;
    	
        // `d` is the ceiling of the base-10 logarithm. For 123.456 with 4 digits, d is 3, power 1
        // and magnitude 10, so round(1234.56) gives 1235 and the result is 123.5.
        float d = ceil(log(abs(value)) / log(10f));
        float power = sigDigits - (int) d;

        float magnitude = pow(10, power);
        long shifted = round(value*magnitude);
        return shifted/magnitude;
    }
    
    /**
     * Reads a param from the applet (or a default if the param is not found).
     * 
     * @param s
     *            Name of parameter
     * @param defaultVal
     *            Default value of parameter
     * @return Value of parameter (or default value if parameter not found)
     */
    public String readParam(String s, String defaultVal) {
        try {
            // An empty value returns the default, and so does any exception, including a null
            // value failing on `length()`.
            String val = param(s);
            if (val.length() == 0)
                return defaultVal;
            return val;
        } catch (Exception e) {
            return defaultVal;
        }
    }

    public RangeSelector generateRangeSelector(final HasBounds b, final Scale s, float minVal, float maxVal){
    	// Ties one selector to a bounded component and its scale: the max handle updates both
    	// upper bounds, and the min handle updates both lower bounds.
    	RangeSelector r = new RangeSelector(minVal, maxVal);
    	r.addMaxSelectValueChangeListener(new ValueChangeListener() {
    		public void onValueChange(float f) {
    			b.setUpperBound(f);
    			s.setUpperBound(f);
    		}
    	});
    	r.addMinSelectValueChangeListener(new ValueChangeListener() {
    		public void onValueChange(float f) {
    			b.setLowerBound(f);
    			s.setLowerBound(f);
    		}
    	});
    	return r;
    }
	public void setup() {
		size(500, 700);
		// Parameters come first because the feed location and the history prefix both depend on
		// them.
		SHOWTIME = parseBoolean(readParam("showtime","false"));
		xmlSource = readParam("xmlSource",
				BASE_URL + "geodashboard/PointDataDashboard/data/currentData.xml");
		// Parsing must come before the views are built, since their constructors read `stations`
		// and `metaVariables`.
		stations = parseXml(new XMLElement(this,xmlSource));
		noDraw = 1;
		HISTORICAL_DATA_LOCATION = readParam("historicalDataSource", BASE_URL + "data/");
		mapIcon = loadImage(BASE_URL + "geodashboard/PointDataDashboard/data/internet-web-browser.png");
		fill(0f,0f,0f);
		// Fonts are created before any view or the footer because `Label` measures its text with
		// them in its constructor.
		ARIAL16 = createFont("Arial", 16);
		ARIALBD16 = createFont("Arial Bold", 16);
		ARIAL12 = createFont("Arial", 12);
		ARIALBD12 = createFont("Arial Bold", 12);
		ARIAL10 = createFont("Arial", 10);
		ARIALBD10 = createFont("Arial Bold", 10);

		historicDataService = new HistoricDataService();
		lakeView = new LakeView();
		lakeViewHist = new LakeViewHistoric(historicDataService);
		locView = new LocationView(historicDataService);
		locViewHist = new LocationViewHistoric(historicDataService);

		option = readParam("option","maximums");
		optionLocation = readParam("optionLocation", "");
		viewOption = readParam("view","real-time");
		
		cursor(ARROW);
		
		// The footer is built before the location branch below, because
		// `ActivateLocationAllValues` writes to its station label.
		footer = new Footer();
		// The footer label shows whichever station the map iterates first, unless the page chose one.
		for(String key : stations.keySet())
		{
			footer.getStationLabel().setText(key);
			break;
		}
		// Only the location mode needs this call; the lake views are complete from construction.
		if (option.equals("location"))
			ActivateLocationAllValues(optionLocation);
	}

	public static void main(String[] args) {
		// Runs the sketch as a standalone window with a grey background instead of inside a page.
		PApplet.main(new String[] { "--bgcolor=#F0F0F0", "PointDataDashboard" });
	}
}
