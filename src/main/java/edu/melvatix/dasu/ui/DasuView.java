/*
 * An SWT plugin view that shows a log of detected interference, lets the user schedule two active
 * tests, change the recorded ISP and send free-text reports about interference it does not detect.
 * The host UI drives it through eventOccurred: TYPE_INITIALIZE builds every widget in initialize,
 * which ends with disable() and refresh(). refresh copies interferenceNotices into a virtual table
 * row by row, switches the controls on or off from the configuration, and calls refreshIspInfo,
 * which fetches the persistent data manager the first time DasuManager is ready. Selecting a row
 * rebuilds the description panel from that entry's objects, and PlotPaintListener draws any HVPlot
 * among them. The constructor stores the view in a static field that getInstance returns.
 */
package edu.melvatix.dasu.ui;

import edu.melvatix.dasu.DasuConfiguration;
import edu.melvatix.dasu.DasuManager;
import edu.melvatix.dasu.Main;
import edu.melvatix.dasu.PersistentData;
import edu.melvatix.dasu.asn.NetworkAdminASNLookupImpl;
import edu.melvatix.dasu.drools.FactFireAction;
import edu.melvatix.dasu.measurement.AMCoordinatorV2;
import edu.melvatix.dasu.measurement.SourceType;
import edu.melvatix.dasu.stats.Statistics;
import edu.melvatix.dasu.util.Pair;
import edu.melvatix.dasu.util.Util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.gudy.azureus2.core3.internat.MessageText;
import org.gudy.azureus2.plugins.PluginInterface;
import org.gudy.azureus2.plugins.download.Download;
import org.gudy.azureus2.ui.swt.Messages;
import org.gudy.azureus2.ui.swt.Utils;
import org.gudy.azureus2.ui.swt.components.LinkLabel;
import org.gudy.azureus2.ui.swt.config.BooleanParameter;
import org.gudy.azureus2.ui.swt.mainwindow.Colors;
import org.gudy.azureus2.ui.swt.plugins.UISWTViewEvent;
import org.gudy.azureus2.ui.swt.plugins.UISWTViewEventListener;
import org.gudy.azureus2.ui.swt.views.AbstractIView;

/**
 * Only the widget fields are created in initialize, so every method that touches a button or the
 * table needs initialize to have run first; interferenceNotices alone exists from construction on.
 */
public class DasuView extends AbstractIView implements UISWTViewEventListener {
	public final static String VIEWID = "Dasu";

	// singleton
	private static DasuView self;

	private ScrolledComposite scrollPanel;
	private Composite panel;
	private Shell shell;
	private Display display;
	private Composite descriptionPanel;
	private Composite activeTestsPanel;
	private Group interferenceLog;
	private BooleanParameter enableDasu;
	/**
	 * Set by TYPE_CREATE and cleared by TYPE_DESTROY, so a second create while a view exists is
	 * refused by returning false.
	 */
	private boolean isCreated = false;

	/**
	 * Row i of interferenceTable shows element i of this list; refresh and updateDescriptionBox
	 * both depend on the two staying in the same order.
	 */
	private ArrayList<HVLogEntry> interferenceNotices = null;
	private Table interferenceTable = null;
	private PluginInterface pi;
	/**
	 * Time in milliseconds of the last user launch of the .torrent test; the starting value of -1
	 * makes the one-hour check in enable() pass before any launch.
	 */
	Long dotTorrentTestTimer = -1L;
	
	Button dotTorrentTestButton = null;
	Button upnpTestButton = null;
	Button enterDescriptionButton = null;
	/**
	 * Same role as dotTorrentTestTimer for the port blocking test; -1 means never launched.
	 */
	Long upnpTestTimer = -1L;

	private Button configIspButton;

	/**
	 * Comma-separated torrent ids of the last submitted report, rebuilt by submitCommentAdapter;
	 * it is reset to an empty string on every submit, even one without a selection.
	 */
	private String interferenceReportTorrentIds;

	/**
	 * Text of the last committed report; left unchanged when a submit has no torrent selected.
	 */
	private String interferenceReportComments;

	// the ISP
	private String ispName = null;

	// link to persistent data manager
	private PersistentData persistentDataManager = null;

	// subwindow for comments
	private Shell commentShell;
	// comment text string
	private Text commentText;
	// box for selecting torrents in a comment
	private List torrentList;

	// subwindow for ISP configuration
	private Shell ispShell;

	// isp list
	private Combo ispCombo;

	// To enter an ISP string
	private Text ispText;

	// ISP label
	private Label ispLabel;

	// The ISP according to Dasu
	private String reportedISP = null;

	/**
	 * init must run before the view is published through self so that getInstance never hands out
	 * a view without its entry list.
	 */
	public DasuView(PluginInterface pi) {
		this.pi = pi;
		init();

		self = this;
	}

	/**
	 * Synchronized on the class, not on the instance, so it orders only against other static
	 * synchronized methods.
	 */
	public synchronized static DasuView getInstance() {
		return self;
	}
	
	/**
	 * Turns off every user action except Change ISP; called at the end of initialize and by
	 * refresh whenever statistics recording is off.
	 */
	public void disable(){
		upnpTestButton.setEnabled(false);
		dotTorrentTestButton.setEnabled(false);
		interferenceTable.setEnabled(false);
		enterDescriptionButton.setEnabled(false);
	}
	
	/**
	 * Nothing is switched on until configIspButton is enabled, which happens only once the
	 * persistent data manager is known. Each test button stays off for an hour after its launch:
	 * launched at 10:00, an enable() at 10:30 leaves it off and one at 11:01 turns it back on.
	 */
	public void enable(){		
		if(configIspButton.isEnabled()){
			
			// Inactive tests:
			// check if the measurement has been used within the past hour
			if(System.currentTimeMillis() - dotTorrentTestTimer > 3600000){
				dotTorrentTestButton.setEnabled(true);
			}
					
			if(System.currentTimeMillis() - upnpTestTimer > 3600000){
				upnpTestButton.setEnabled(true);
			}
		
			// register if the user was experiencing any other types of 
			// interference
			interferenceTable.setEnabled(true);
			enterDescriptionButton.setEnabled(true);
		}
	}

	private void init() {
		interferenceNotices = new ArrayList<HVLogEntry>();
	}

	/**
	 * The body runs only on the first call that finds DasuManager initialized while
	 * persistentDataManager is still null; every later call does nothing, so after that the label
	 * changes only through the Change ISP dialog.
	 */
	public void refreshIspInfo() {
		// update ISP name
		if ((persistentDataManager == null) && DasuManager.isInitialized) {
			persistentDataManager = DasuManager.getPersistentDataManager();

			// The ISP info is a pair whose key is the ISP name; reportedISP keeps the raw value,
			// including null, for the dialog's fallback and combo.
			reportedISP = persistentDataManager.getIspInfo().getKey();
			ispName = reportedISP;
			// A null name is shown as "unknown", but reportedISP stays null, so the Change ISP
			// dialog then offers no entry in its combo.
			if (ispName == null) {
				ispName = "unknown";
			}

			// update fields that depend on ISP being known
			ispLabel.setEnabled(true);
			ispLabel.setText("Current ISP: " + ispName);
			configIspButton.setEnabled(true);
			// Called only after configIspButton is enabled, because enable() does nothing while
			// that button is off.
			enable();
		}

	}

	/**
	 * Builds the view top to bottom in one single-column grid: description text, header with links
	 * and the report button, the two test buttons, the ISP row, the log group with its table, and
	 * an empty description panel. All controls start disabled and refresh decides which ones to
	 * switch on.
	 */
	public void initialize(Composite composite) {
		scrollPanel = new ScrolledComposite(composite, SWT.H_SCROLL
				| SWT.V_SCROLL);
		scrollPanel.setExpandHorizontal(true);
		scrollPanel.setExpandVertical(true);
		// Only a starting minimum; the minimum width and height are replaced with the laid-out
		// panel size further down.
		scrollPanel.setMinSize(800, 600);

		shell = composite.getShell();

		panel = new Composite(scrollPanel, SWT.NULL);
		panel.setLayout(new GridLayout());
		
		display = composite.getDisplay();

		// Create Top region, or Description

		Composite textRegion = new Composite(panel, SWT.NONE);		
		
		GridData gridData = new GridData();
		gridData.widthHint = 800;
		textRegion.setLayoutData(gridData);
		GridLayout layout = new GridLayout();		
		textRegion.setLayout(layout);

		// The width hint gives the wrapping label a fixed width to wrap at; without one a SWT.WRAP
		// label is laid out as one long line.
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.widthHint = 800;

		Label desc;

		desc = new Label(textRegion, SWT.WRAP);
		String text = pi.getUtilities().getLocaleUtilities()
				.getLocalisedMessageText("Dasu.description");
		desc.setText(text);
		desc.setLayoutData(gridData);
		
		// Create header
		gridData = new GridData();
		layout = new GridLayout();
		Composite header = new Composite(panel, SWT.NONE);
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalAlignment = GridData.FILL;
		header.setLayoutData(gridData);
		// Two columns: the first link lands in column 0, the report button spans two rows in
		// column 1, so the second link drops into column 0 of the next row.
		layout.numColumns = 2;
		header.setLayout(layout);

		// This plain single-column layout is not used in the header; it is applied to the log
		// group further down.
		layout = new GridLayout();

		// The link label attaches itself to header in its constructor; the local variable is never
		// read.
		@SuppressWarnings("unused")
		LinkLabel linkForums = new LinkLabel(header, new GridData(),
				"Aqualab.label.forums", "http://forums.research.example");
		
		gridData = new GridData();
		gridData.verticalAlignment = GridData.FILL;
		gridData.verticalSpan = 2;
		gridData.horizontalAlignment = SWT.END;
		gridData.grabExcessHorizontalSpace = true;
		enterDescriptionButton = new Button(header, SWT.NONE);
		enterDescriptionButton.setBackground(Colors.fadedYellow);
		enterDescriptionButton.setLayoutData(gridData);
		enterDescriptionButton.setText("Report Undetected Interference");
		enterDescriptionButton
				.setToolTipText("If you suspect you are experiencing a type of interference that Dasu does not detect, please let us know!");
		enterDescriptionButton.addSelectionListener(addCommentAdapter);
		// Off until enable() runs, which needs the ISP to be known.
		enterDescriptionButton.setEnabled(false);

		@SuppressWarnings("unused")
		LinkLabel linkAqualab = new LinkLabel(header, new GridData(),
				"Aqualab.label.aqualab",
				"http://research.example");
		
		activeTestsPanel = new Composite(panel, SWT.NULL);
		GridLayout gridLayout = new GridLayout();
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		// Three columns for two buttons, so both sit on one row.
		gridLayout.numColumns = 3;
		
		activeTestsPanel.setLayout(gridLayout);
		activeTestsPanel.setLayoutData(gridData);
		
		// test button for .torrent download
		dotTorrentTestButton = new Button(activeTestsPanel, SWT.NONE);
		gridData = new GridData();
		dotTorrentTestButton.setLayoutData(gridData);
		dotTorrentTestButton.setText("Launch .torrent download test");
		dotTorrentTestButton
				.setToolTipText(".torrent download test will be launched as soon as possible");
		dotTorrentTestButton.addSelectionListener(dotTorrentTestAdapter);
		// Enabled by enable() only when no launch happened within the last hour.
		dotTorrentTestButton.setEnabled(false);

		
		// test button for port blocking
		upnpTestButton = new Button(activeTestsPanel, SWT.NONE);
		gridData = new GridData();
		upnpTestButton.setLayoutData(gridData);
		upnpTestButton.setText("Launch port blocking test");
		upnpTestButton
				.setToolTipText("port blocking test will be launched as soon as possible");
		upnpTestButton.addSelectionListener(upnpTestAdapter);
		upnpTestButton.setEnabled(false);

		// ISP display and config box
		Composite configIspRegion = new Composite(panel, SWT.NULL);
		gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		configIspRegion.setLayout(gridLayout);
		configIspRegion.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		configIspButton = new Button(configIspRegion, SWT.NONE);
		configIspButton.setText("Change ISP");
		configIspButton.setToolTipText("Select or enter the name of your ISP");
		// changeIspAdapter opens a new modal dialog on each press.
		configIspButton.addSelectionListener(changeIspAdapter);

		ispLabel = new Label(configIspRegion, SWT.WRAP);

		// persistentDataManager is set once refreshIspInfo() has run: a view opened after that
		// shows the ISP at once, also an unknown one.
		ispName = reportedISP;
		if (persistentDataManager == null) {
			ispName = "loading...";
			configIspButton.setEnabled(false);
			ispLabel.setEnabled(false);
		
		}
		// Reached with the name from refreshIspInfo when the view is opened after the data manager
		// was found; a null reportedISP still shows "unknown".
		ispLabel.setText("Current ISP: " + (ispName == null ? "unknown" : ispName));

		gridData = new GridData();
		gridData.widthHint = 700;
		ispLabel.setLayoutData(gridData);

		interferenceLog = new Group(panel, SWT.NULL);
		// The group's title comes from the localized message key rather than fixed text.
		Messages.setLanguageText(interferenceLog, "Dasu.view.log.header");

		gridData = new GridData();
		gridData.widthHint = 600;

		// A fresh random server URL is chosen each time the view is built; the inference version
		// is appended as a query parameter.
		String url = DasuManager.getInstance().getNewRandomDasuUrl();
		@SuppressWarnings("unused")
		LinkLabel linkInterference = new LinkLabel(interferenceLog, gridData,
				"Aqualab.label.dasu.interferencetypes.label", url
						+ "/dasu/ws/InterferenceTypes.php?version="
						+ DasuConfiguration.getInstance()
								.getInferenceVersion());

		gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.heightHint = 250;
		interferenceLog.setLayoutData(gridData);
		// Uses the single-column layout made for the header step, so the link label sits above the
		// table.
		interferenceLog.setLayout(layout);

		// SWT.VIRTUAL lets refresh create rows just by setting the item count; SWT.SINGLE
		// guarantees the one selection index that updateDescriptionBox uses.
		interferenceTable = new Table(interferenceLog, SWT.SINGLE | SWT.FULL_SELECTION
				| SWT.BORDER | SWT.VIRTUAL);

		String[] colHeaders = new String[] {
				"Dasu.view.log.column.time",
				"Dasu.view.log.column.type",
				"Dasu.view.log.column.status",
				"Dasu.view.log.column.progress",
		};

		int[] sizes = new int[] {
				200,
				300,
				100,
				300,
		};

		int[] aligns = new int[] {
				SWT.LEFT,
				SWT.LEFT,
				SWT.LEFT,
				SWT.LEFT,
		};

		// The header, size and alignment arrays are read at the same index, so all three must keep
		// the same length and order; Messages.setLanguageText then replaces the key text with the
		// localized string.
		for (int i = 0; i < colHeaders.length; i++) {
			TableColumn tc = new TableColumn(interferenceTable, aligns[i]);
			tc.setText(colHeaders[i]);
			tc.setWidth(sizes[i]);

			Messages.setLanguageText(tc, colHeaders[i]);
		}

		interferenceTable.setHeaderVisible(true);
		gridData = new GridData(GridData.FILL_BOTH);
		// Room for about six rows at the header's height.
		gridData.heightHint = interferenceTable.getHeaderHeight() * 6;

		interferenceTable.setLayoutData(gridData);
		
		interferenceTable.addSelectionListener(new SelectionListener(){

			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {
			}

			@Override
			public void widgetSelected(SelectionEvent arg0) {
				// Guards the description rebuild so it runs only when exactly one row is selected.
				if(interferenceTable.getSelectionCount() == 1){					
					updateDescriptionBox();
				}				
			}			
		});

		gridData = new GridData(GridData.FILL_BOTH);

		// create the display box for the information about a log entry when
		// selected
		descriptionPanel = new Composite(panel, SWT.NONE);
		descriptionPanel.setLayout(new GridLayout());

		// The panel must be sized before it becomes the scrolled content, and the minimum sizes
		// below make scroll bars appear when the view is smaller than the laid-out panel.
		panel.setSize(panel.computeSize(SWT.DEFAULT, SWT.DEFAULT, true));
		scrollPanel.setContent(panel);

		scrollPanel.setMinHeight(panel.computeSize(SWT.DEFAULT, SWT.DEFAULT,
				true).y);
		scrollPanel.setMinWidth(panel.computeSize(SWT.DEFAULT, SWT.DEFAULT,
				true).x);
		
		// Starts everything off, then refresh re-enables what the configuration and the ISP state
		// allow.
		disable();

		refresh();

	}

	/**
	 * Logs the request, asserts a FactFireAction with source RE to the engine, then disables the
	 * button and stores the launch time so enable() keeps it off for an hour.
	 */
	SelectionAdapter dotTorrentTestAdapter = new SelectionAdapter() {
		public void widgetSelected(SelectionEvent event) {
			
			AMCoordinatorV2.sendToLog(".torrent download blocking scheduled by user");		
			AMCoordinatorV2.assertToEngine(SourceType.RE,new FactFireAction("dotTorrent", "launchDotTorrentTest"));
			
			dotTorrentTestButton.setEnabled(false);
			dotTorrentTestTimer = System.currentTimeMillis();
		}
	};

	/**
	 * Same sequence as the .torrent test handler, for the port blocking test and its own timer.
	 */
	SelectionAdapter upnpTestAdapter = new SelectionAdapter() {
		public void widgetSelected(SelectionEvent event) {
			AMCoordinatorV2.sendToLog("Port blocking test scheduled by user");
			AMCoordinatorV2.assertToEngine(SourceType.RE,new FactFireAction("portBlocking", "launchPortBlockingTest"));
			
			upnpTestButton.setEnabled(false);
			upnpTestTimer = System.currentTimeMillis();
		}
	};
	
	SelectionAdapter changeIspAdapter = new SelectionAdapter() {
		public void widgetSelected(SelectionEvent event) {

			changeIsp();
		}

	};

	/**
	 * Builds a new modal dialog on each call and overwrites ispShell, ispCombo and ispText with
	 * its widgets. The combo lists only reportedISP, when it is known; the Select handler reads
	 * ispText and falls back to reportedISP when the text is empty.
	 */
	private void changeIsp() {
		ispShell = new Shell(display, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		ispShell.setText("Set ISP");
		ispShell.setSize(450, 200);

		GridLayout gridLayout = new GridLayout();
		GridData gridData = new GridData();

		gridLayout.numColumns = 1;
		ispShell.setLayout(gridLayout);

		Label selectLabel = new Label(ispShell, SWT.NULL);
		selectLabel.setLayoutData(new GridData());
		selectLabel.setText("Select ISP from the list or enter a new one.  ");

		ispCombo = new Combo(ispShell, SWT.NULL);
		if (reportedISP != null) {
			ispCombo.add(reportedISP);
		}
		ispCombo.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true,
				false));

		ispText = new Text(ispShell, SWT.BORDER | SWT.WRAP);
		gridData = new GridData();
		gridData.horizontalAlignment = GridData.FILL;
		gridData.grabExcessHorizontalSpace = true;
		gridData.verticalAlignment = GridData.FILL;
		gridData.grabExcessVerticalSpace = true;
		ispText.setLayoutData(gridData);

		// Limits a typed ISP name to 100 characters.
		ispText.setTextLimit(100);

		Composite optionsButtonArea = new Composite(ispShell, SWT.NULL);
		gridData = new GridData();
		gridData.horizontalSpan = 2;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.verticalAlignment = GridData.FILL;
		optionsButtonArea.setLayoutData(gridData);
		gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		optionsButtonArea.setLayout(gridLayout);
		optionsButtonArea.setData(new GridData(GridData.FILL_HORIZONTAL));

		Button submit = new Button(optionsButtonArea, SWT.NONE);
		gridData = new GridData();
		submit.setLayoutData(gridData);
		submit.setText("Select");
		submit.setToolTipText("Use selected or entered ISP name");
		submit.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent event) {
				// Typed text wins; with an empty box the name reverts to reportedISP, so a null
				// reportedISP shows "unknown" on the label.
				if (ispText.getText().length() > 0) {
					ispName = ispText.getText();
				} else {
					ispName = reportedISP;
				}

				ispLabel.setText("Current ISP: " + (ispName == null ? "unknown" : ispName));

				// The ISP name is saved with the current GMT time and then committed to Statistics
				// together with the BGP prefix of the ASN lookup. persistentDataManager is set by
				// then, because this dialog can only be opened after configIspButton is enabled,
				// which requires it.
				String prefix = NetworkAdminASNLookupImpl.getInstance().getASNInfo().getBGPPrefix();
				persistentDataManager.setIspInfo(new Pair<String, Long>(
						ispName, Util.currentGMTTime()));
				Statistics.getInstance().commitIspInfo(prefix, ispName);
				// Closing the dialog here means each submit stores the ISP exactly once.
				ispShell.dispose();
			}

		});

		Button cancel = new Button(optionsButtonArea, SWT.NONE);
		gridData = new GridData();
		cancel.setLayoutData(gridData);
		cancel.setText("Cancel");
		cancel.setToolTipText("Cancel submission and close window");
		cancel.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent event) {
				ispShell.dispose();
			}
		});

		ispShell.open();
		ispShell.setFocus();
		ispShell.layout();
	}

	// Adding a comment about types of interference the user has experienced
	// but we are not currently detecting
	SelectionAdapter addCommentAdapter = new SelectionAdapter() {
		public void widgetSelected(SelectionEvent event) {
			newCommentEvent();
		}
	};

	/**
	 * Opens a modal dialog whose list holds every download name followed by four fixed "All ..."
	 * entries; submitCommentAdapter matches those four strings literally, so a change to one of
	 * them must be made in both places.
	 */
	private void newCommentEvent() {
		commentShell = new Shell(display, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		commentShell.setSize(700, 500);
		commentShell.setText("Submit comments");

		GridLayout gridLayout = new GridLayout();
		GridData gridData;

		gridLayout.numColumns = 1;
		commentShell.setLayout(gridLayout);

		Label boxLabel = new Label(commentShell, SWT.WRAP);
		boxLabel.setText("Select a torrent (or all) that you suspect is"
				+ " experiencing interference and describe what you believe"
				+ " is happening (comments are cut off at 500 characters).\n"
				+ "NOTE: We do not record the names of any torrent files."
				+ "  We assign a randomly generated ID to each torrent that"
				+ " is used to identify interference.");
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.horizontalSpan = 1;
		boxLabel.setLayoutData(gridData);

		Label torrentsLabel = new Label(commentShell, SWT.RIGHT);
		torrentsLabel
				.setText("Select torrent(s) (use control to select multiple"
						+ " torrents");
		torrentsLabel.setLayoutData(new GridData());

		torrentList = new List(commentShell, SWT.MULTI | SWT.BORDER
				| SWT.H_SCROLL | SWT.V_SCROLL);

		Download[] downloads = Main.getPluginInterface().getDownloadManager()
				.getDownloads();
		// Torrent names are shown only in this local list; the submit handler converts the
		// selection to ids through Main.getId before anything is committed.
		for (Download d : downloads) {
			torrentList.add(d.getName());
		}

		torrentList.add("All torrents");
		torrentList.add("All active torrents");
		torrentList.add("All seeding torrents");
		torrentList.add("All downloading torrents");

		gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.widthHint = commentShell.getSize().y;
		// The list is three rows tall and scrolls for the rest.
		gridData.heightHint = torrentList.getItemHeight() * 3;

		torrentList.setLayoutData(gridData);

		Label commentLabel = new Label(commentShell, SWT.RIGHT);
		commentLabel.setText("Enter Description");
		gridData = new GridData();
		gridData.horizontalSpan = 2;
		commentLabel.setLayoutData(gridData);

		commentText = new Text(commentShell, SWT.MULTI | SWT.WRAP | SWT.BORDER);
		gridData = new GridData();
		gridData.horizontalSpan = 2;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.grabExcessHorizontalSpace = true;
		gridData.verticalAlignment = GridData.FILL;
		gridData.grabExcessVerticalSpace = true;

		commentText.setLayoutData(gridData);

		// Matches the 500-character cut-off promised in the label text.
		commentText.setTextLimit(500);

		Composite commentButtonArea = new Composite(commentShell, SWT.NULL);
		gridData = new GridData();
		gridData.horizontalSpan = 2;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.verticalAlignment = GridData.FILL;
		commentButtonArea.setLayoutData(gridData);
		gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		commentButtonArea.setLayout(gridLayout);
		commentButtonArea.setData(new GridData(GridData.FILL_HORIZONTAL));

		Button submit = new Button(commentButtonArea, SWT.NONE);
		gridData = new GridData();
		submit.setLayoutData(gridData);
		submit.setText("Submit");
		submit.setToolTipText("Submit report of undetected interference");
		submit.addSelectionListener(submitCommentAdapter);

		Button cancel = new Button(commentButtonArea, SWT.NONE);
		gridData = new GridData();
		cancel.setLayoutData(gridData);
		cancel.setText("Cancel");
		cancel.setToolTipText("Cancel submission and close window");
		cancel.addSelectionListener(cancelCommentAdapter);

		commentShell.open();
		commentShell.setFocus();
		commentShell.layout();
	}

	/**
	 * Each download is tested once against a chain of else-if rules, so it is appended at most
	 * once even if several selected options match it. Example: selecting "All seeding torrents"
	 * and one downloading torrent named X yields the ids of every seeding download plus X's id,
	 * each followed by ", ", leaving a trailing separator.
	 */
	SelectionAdapter submitCommentAdapter = new SelectionAdapter() {
		public void widgetSelected(SelectionEvent event) {
			HashSet<String> torrentSet = new HashSet<String>();
			interferenceReportTorrentIds = "";

			// it is possible to press submit without selecting a torrent
			// It will work but just ignore the submit
			if (torrentList.getSelectionCount() != 0) {
				for (int i = 0; i < torrentList.getSelectionCount(); i++) {
					torrentSet.add(torrentList.getSelection()[i]);
				}

				Download[] downloads = Main.getPluginInterface()
						.getDownloadManager().getDownloads();

				for (Download d : downloads) {
					if (torrentSet.contains("All torrents")) {
						interferenceReportTorrentIds += Main.getId(d) + ", ";
					} else if (torrentSet.contains("All active torrents")
							&& (d.getState() == Download.ST_DOWNLOADING || d.getState() == Download.ST_SEEDING)) {
						interferenceReportTorrentIds += Main.getId(d) + ", ";
					} else if (torrentSet.contains("All downloading torrents")
							&& d.getState() == Download.ST_DOWNLOADING) {
						interferenceReportTorrentIds += Main.getId(d) + ", ";
					} else if (torrentSet.contains("All seeding torrents")
							&& d.getState() == Download.ST_SEEDING) {
						interferenceReportTorrentIds += Main.getId(d) + ", ";
					} else if (torrentSet.contains(d.getName())) {
						interferenceReportTorrentIds += Main.getId(d) + ", ";
					}
				}

				// Kept in a field so getInterferenceReportComments returns the last committed
				// text.
				interferenceReportComments = commentText.getText();

				// Commit the comments
				Statistics.getInstance().commitUserComments(
						interferenceReportTorrentIds,
						interferenceReportComments);
			}

			commentShell.dispose();
		}
	};

	public String getInterferenceReportTorrentIds() {
		return interferenceReportTorrentIds;
	}

	public String getInterferenceReportComments() {
		return interferenceReportComments;
	}

	SelectionAdapter cancelCommentAdapter = new SelectionAdapter() {
		public void widgetSelected(SelectionEvent event) {
			commentShell.dispose();
		}
	};

	/**
	 * The selection index picks the entry, so the table and interferenceNotices must be in the
	 * same order. The old panel is disposed and a new two-column panel is filled from the entry's
	 * description objects, matched by exact class: a list of strings, an HVRow, a String or an
	 * HVPlot; objects of any other class, including subclasses, are skipped.
	 */
	private void updateDescriptionBox() {
		HVLogEntry entry = interferenceNotices.get(interferenceTable
				.getSelectionIndex());

		// dispose of old information
		descriptionPanel.dispose();

		// start on new information
		descriptionPanel = new Composite(panel, SWT.BORDER);

		GridLayout gridLayout = new GridLayout();
		GridData gridData = new GridData(GridData.FILL_BOTH);

		gridLayout.numColumns = 2;
		descriptionPanel.setLayout(gridLayout);
		descriptionPanel.setLayoutData(gridData);

		ArrayList<Object> objectList = entry.getDescriptionObjects();
		Iterator<Object> itr = objectList.iterator();
		
		// Counts plots only; each one adds 200 pixels to the scroll height at the end.
		int count = 0;
		while (itr.hasNext()) {
			Object object = itr.next();
			// Every element of the list must be a String, since each is passed to setText.
			if (object.getClass() == ArrayList.class) {
				// a list of strings
				@SuppressWarnings("unchecked")
				ArrayList<String> strings = (ArrayList<String>) object;
				Composite textRegion = new Composite(descriptionPanel, SWT.NONE);
				textRegion.setLayout(new GridLayout());
				gridData = new GridData(GridData.FILL_VERTICAL);
				gridData.widthHint = 300;				
				textRegion.setLayoutData(gridData);
				// display the list of strings
				Iterator<String> strItr = strings.iterator();

				while (strItr.hasNext()) {
					Label boxLabel = new Label(textRegion, SWT.WRAP);					

					boxLabel.setText(strItr.next());
					gridData = new GridData(GridData.FILL_HORIZONTAL);
					gridData.widthHint = 200;
					boxLabel.setLayoutData(gridData);
				}

			}
			// An HVRow spans both columns, and its label gets text only when the wrapped object is
			// a String; any other object leaves an empty label.
			if (object.getClass() == HVRow.class) {
				Composite textRegion = new Composite(descriptionPanel, SWT.NONE);
				gridData = new GridData(GridData.FILL_HORIZONTAL);
				gridData.horizontalSpan = 2;

				textRegion.setLayoutData(gridData);
				textRegion.setLayout(new GridLayout());
				HVRow row = (HVRow) object;

				Label boxLabel = new Label(textRegion, SWT.WRAP);

				if (row.getObject().getClass() == String.class) {
					boxLabel.setText((String) row.getObject());
				}

				gridData = new GridData(GridData.FILL_HORIZONTAL);
				gridData.horizontalSpan = 2;
				boxLabel.setLayoutData(gridData);
				gridData = new GridData(GridData.FILL_VERTICAL);
				gridData.widthHint = panel.computeSize(SWT.DEFAULT, SWT.DEFAULT,
						true).x;

			}

			// A single String takes a cell half the panel's preferred width, so two of them fill
			// one row.
			if (object.getClass() == String.class) {
				Composite textRegion = new Composite(descriptionPanel, SWT.NONE);
				textRegion.setLayout(new GridLayout());				
				gridData = new GridData(GridData.FILL_VERTICAL);
				gridData.widthHint = panel.computeSize(SWT.DEFAULT, SWT.DEFAULT,
						true).x / 2;

				textRegion.setLayoutData(gridData);
				Label boxLabel = new Label(textRegion, SWT.WRAP);
				boxLabel.setText((String) object);
				gridData = new GridData(GridData.FILL_HORIZONTAL);
				gridData.widthHint = 200;
				boxLabel.setLayoutData(gridData);
			} else if (object.getClass() == HVPlot.class) {
				Composite graphRegion = new Composite(descriptionPanel, SWT.NONE);
				graphRegion.setLayout(new GridLayout());
				graphRegion.setLayoutData(new GridData(GridData.FILL_BOTH));
				HVPlot plotData = (HVPlot) object;
				Label boxLabel = new Label(graphRegion, SWT.WRAP);				
				boxLabel.setText(plotData.getTitle());
				gridData = new GridData(GridData.FILL_HORIZONTAL);
				gridData.widthHint = 200;
				boxLabel.setLayoutData(gridData);
				// The canvas has no drawing of its own; PlotPaintListener redraws the plot on
				// every paint event, such as a resize.
				Canvas graph = new Canvas(graphRegion, SWT.BORDER);
				graph.setBackground(Colors.white);
				graph.setLayout(new GridLayout());

				gridData = new GridData(GridData.FILL_BOTH);
								
				graph.setLayoutData(gridData);

				graph.addPaintListener(new PlotPaintListener(plotData));
				graph.layout();
				count++;
			} 
		}		
		
		descriptionPanel.setSize(descriptionPanel.computeSize(SWT.DEFAULT, SWT.DEFAULT, true));		
		// The canvases have no size hint, so 200 pixels per plot is added to keep them visible
		// when scrolling.
		scrollPanel.setMinHeight(panel.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).y + count*200);
		// Lays the panel out again so the new description panel gets a position and size.
		panel.layout();

	}

	/**
	 * Paints an HVPlot onto a canvas, either as a connected line graph or as
	 * a scatter plot.
	 */

	private class PlotPaintListener implements PaintListener {

		/**
		 * The plot whose points, highlight and type are read on every paint.
		 */
		HVPlot plot;

		public PlotPaintListener(HVPlot plot) {
			this.plot = plot;
		}

		/**
		 * Finds the x and y ranges of the points, rounds the y range to nice tick steps, then
		 * draws axes, y ticks with labels, an optional highlight band, the data, and time labels
		 * at both ends of the x axis. Because min_y and max_y start at 0, the y range always
		 * includes 0.
		 */
		public void paintControl(PaintEvent e) {

			Canvas canvas = (Canvas) e.widget;
			GC gc = e.gc;

			double max_y = 0;
			double min_y = 0;
			Rectangle bounds = canvas.getClientArea();

			ArrayList<Pair<Long, Float>> points = plot.getPoints();
			long max_x = 0;
			long min_x = Long.MAX_VALUE;

			for (int i = 0; i < points.size(); i++) {
				max_x = Math.max(max_x, points.get(i).getKey());
				min_x = Math.min(min_x, points.get(i).getKey());
				max_y = Math.max(max_y, points.get(i).getValue());
				min_y = Math.min(min_y, points.get(i).getValue());
				
			}

			// round the y range to nice tick values
			int numTick = 5;
			// Example with y from 0 to 100: range = findNiceNum(100, false) = 100, d =
			// findNiceNum(25, true) = 20, so the axis runs 0 to 100 with ticks 0, 20, 40, 60, 80,
			// 100.
			double range = findNiceNum((max_y - min_y), false);
			double d = findNiceNum(range / (numTick - 1), true);
			double graphmin = Math.floor(min_y / d) * d;
			double graphmax = Math.ceil(max_y / d) * d;


			min_y = graphmin;
			max_y = graphmax;
			
			
			
			// Decimal places follow the step: d = 20 gives 0 decimals, d = 0.2 gives floor(log10
			// 0.2) = -1 and so 1 decimal.
			int nfrac = (int) Math.max(-Math.floor(Math.log10(d)), 0);
			int maxStrLength = 0;
			// we need to get the size of the longest string
			for (double i = graphmin; i <= graphmax + 0.5 * d; i += d) {
				String formatString = "%." + nfrac + "f";
				String str = String.format(formatString, i);
				maxStrLength = Math.max(str.length(), maxStrLength);
			}	

		
			

			// Leave just a tiny bit of room on top and left
			final int PAD_LEFT = (maxStrLength * 8) + 10;
			final int PAD_TOP = 10;
			final int PAD_BOTTOM = 30;
			final int PAD_RIGHT = 30;

			int usable_width = bounds.width - PAD_LEFT - PAD_RIGHT;
			int usable_height = bounds.height - PAD_TOP - PAD_BOTTOM;

			int x_axis_left_x = PAD_LEFT;
			int x_axis_left_y = usable_height + PAD_TOP;
			int x_axis_right_x = PAD_LEFT + usable_width;
			int x_axis_right_y = x_axis_left_y;
			gc.drawLine(x_axis_left_x, x_axis_left_y, x_axis_right_x,
					x_axis_right_y);

			int y_axis_bottom_x = PAD_LEFT;
			int y_axis_bottom_y = usable_height + PAD_TOP;

			int y_axis_top_x = PAD_LEFT;
			int y_axis_top_y = PAD_TOP;
			gc.drawLine(y_axis_bottom_x, y_axis_bottom_y, y_axis_top_x,
					y_axis_top_y);

			// The math for this is all about scaling up to the size of the
			// whole panel, which is y_ratio =
			// usable_height/(max_y - min_y)
			double x_ratio = ((double) usable_width) / (max_x - min_x);
			// Pixels per y unit; a value v is drawn at PAD_TOP + usable_height - y_ratio * (v -
			// min_y), so larger values appear higher. With usable_height 200 and y from 0 to 100,
			// v = 50 lands at 10 + 200 - 100 = 110.
			double y_ratio = ((double) (usable_height))
					/ (graphmax - graphmin);
		

			
			String formatString;
			String str;
			for (double i = graphmin; i <= graphmax + 0.5 * d; i += d) {				
				int y1 = PAD_TOP + usable_height - (int) (y_ratio * (i - min_y));
				formatString = "%." + nfrac + "f";
				str = String.format(formatString, i);				
				int length = str.length();
				// Shifting shorter labels right by 8 pixels per missing character right-aligns
				// them against the axis.
				gc.drawText(str, (3 + (maxStrLength - length) * 8), y1 - 10);
				gc.drawLine(x_axis_left_x - 3, y1, x_axis_left_x + 3, y1);
			}
			
			// The band is filled before the data is drawn so the line stays on top of it, and the
			// background is set back to white afterwards.
			if (plot.isShowHighlight()) {
				gc.setBackground(Colors.grey);
				int x1 = PAD_LEFT + (int) (x_ratio * (plot.getX1Highlight() - min_x));
				int x2 = PAD_LEFT + (int) (x_ratio * (plot.getX2Highlight() - min_x));
				int y1 = PAD_TOP;
				gc.fillRectangle(x1, y1, x2 - x1, usable_height);
				gc.setBackground(Colors.white);
			}

			// type 1: connected line graph
			if (plot.getType() == HVPlot.LINE_GRAPH) {
				gc.setForeground(Colors.blue);
				int x1, x2, y1, y2;
				// Joins consecutive points in list order, so n points give n - 1 segments; the
				// list is not sorted by x here.
				for (int i = 0; i < points.size() - 1; i++) {
					x1 = PAD_LEFT + (int) (x_ratio * (points.get(i).getKey() - min_x));
					x2 = PAD_LEFT + (int) (x_ratio * (points.get(i + 1).getKey() - min_x));
					y1 = PAD_TOP + usable_height
							- (int) (y_ratio * (points.get(i).getValue() - min_y));

					y2 = PAD_TOP + usable_height
							- (int) (y_ratio * (points.get(i + 1).getValue() - min_y));
					gc.drawLine(x1, y1, x2, y2);
				}
			} else if (plot.getType() == HVPlot.SCATTER_GRAPH) {
				// type 2: scatter plot, a small circle on each data point
				gc.setForeground(Colors.red);
				int x1, y1;
				for (int i = 0; i < points.size(); i++) {
					x1 = PAD_LEFT + (int) (x_ratio * (points.get(i).getKey() - min_x));
					y1 = PAD_TOP + usable_height
							- (int) (y_ratio * (points.get(i).getValue() - min_y));
					// A 4-pixel circle centered on the point.
					gc.drawOval(x1 - 2, y1 - 2, 4, 4);
				}
			}

			// What follows is the x labeling etc.

			SimpleDateFormat format = new SimpleDateFormat("hh:mm:ss");
			Date current;

			int shift = 28;

			gc.setForeground(Colors.black);

			int x1;
			// label both ends of the x axis; step at least 1 so a zero-width range terminates
			for (long i = min_x; i <= max_x; i += Math.max(max_x - min_x, 1)) {
				x1 = PAD_LEFT + (int) (x_ratio * (i - min_x));
				current = new Date(i);
				str = format.format(current);
				gc.drawText(str, x1 - shift, usable_height + PAD_TOP + 5);
				gc.drawLine(x1, usable_height + PAD_TOP + 2, x1, usable_height
						+ PAD_TOP - 2);
			}

		}
	}

	/**
	 * Rounds x to 1, 2, 5 or 10 times a power of ten. With roundDown, x = 25 gives f = 2.5 and
	 * returns 20. Without it, x = 73 gives f = 7.3 and returns 100. Below 1 it gives
	 * fractions: x = 0.5 gives 0.5.
	 */
	public double findNiceNum(double x, boolean roundDown) {
		// The exponent comes from the base-10 logarithm, so x = 0.073 gives exp = -2 and f = 7.3,
		// always between 1 and 10.
		int exp = (int) Math.floor(Math.log10(x));
		double f = x / Math.pow(10, exp);
		double nf;
		if (roundDown) {
			// Rounding down picks the nearest of 1, 2, 5 and 10 using the midpoints 1.5, 3 and 7;
			// the other branch picks the smallest of them that is not below f.
			if (f < 1.5)
				nf = 1;
			else if (f < 3)
				nf = 2;
			else if (f < 7)
				nf = 5;
			else
				nf = 10;
		} else {
			if (f <= 1)
				nf = 1;
			else if (f <= 2)
				nf = 2;
			else if (f <= 5)
				nf = 5;
			else
				nf = 10;
		}

		return nf * Math.pow(10, exp);
	}

	// add an interference entry
	public void addNewInterferenceEntry(HVLogEntry entry) {
		interferenceNotices.add(entry);
	}

	// get the entries
	public ArrayList<HVLogEntry> getInterferenceEvents() {
		return interferenceNotices;
	}

	// use this to populate the log
	public void setInterferenceEvents(ArrayList<HVLogEntry> entries) {
		interferenceNotices = entries;
	}

	// update an entry
	public void updateInterferenceEvent(int index, HVLogEntry entry) {
		interferenceNotices.set(index, entry);
	}

	public void updateTable() {

	}

	public String getFullTitle() {
		return MessageText.getString("Dasu.fullname");
	}

	public String getData() {
		return "DHTView.title.full";
	}

	/**
	 * The event data for TYPE_INITIALIZE is the parent composite. Returning false on a repeated
	 * create refuses a second instance while one exists; other event types fall through to true.
	 */
	public boolean eventOccurred(UISWTViewEvent event) {
		switch (event.getType()) {
		case UISWTViewEvent.TYPE_CREATE:
			if (isCreated)
				return false;

			isCreated = true;
			break;

		case UISWTViewEvent.TYPE_DESTROY:
			delete();
			isCreated = false;
			break;

		case UISWTViewEvent.TYPE_INITIALIZE:
			initialize((Composite) event.getData());
			break;

		case UISWTViewEvent.TYPE_REFRESH:
			refresh();
			break;
		}

		return true;
	}

	/**
	 * Disposes the whole widget tree under panel; the view can be built again by a later
	 * initialize.
	 */
	public void delete() {
		Utils.disposeComposite(panel);
	}

	/**
	 * Returns early until initialize has created the table. Otherwise each row gets the entry's
	 * localized date and time, type, status ("unknown" when null) and progress, which keeps its
	 * old text when null. The controls are then switched by the configuration, and the ISP info is
	 * fetched if it is not yet known.
	 */
	public void refresh() {
		// be sure that the gui elements are initialized
		if (interferenceTable == null || interferenceNotices == null) {
			return;
		} else {
			// set the item count while holding the view lock
			synchronized (this) {
				// Setting the count on a virtual table creates or removes rows so that the
				// getItems array below has one item per entry.
				interferenceTable.setItemCount(interferenceNotices.size());
			}

			TableItem[] items = interferenceTable.getItems();
			for (int i = 0; i < interferenceNotices.size(); i++) {
				items[i].setText(0,
						DateFormat.getDateTimeInstance().format(
								interferenceNotices.get(i).getTime()));
				items[i].setText(1, interferenceNotices.get(i).getType());

                if (interferenceNotices.get(i).getStatus() != null) {
					items[i].setText(2, interferenceNotices.get(i).getStatus());
                } else {
					items[i].setText(2, "unknown");
                }

                if (interferenceNotices.get(i).getProgress() != null) {
					items[i]
							.setText(3, interferenceNotices.get(i).getProgress());
                }

                DateFormat.getDateTimeInstance().format(
                        interferenceNotices.get(i).getTime());
			}

			// With statistics recording off, every control is disabled regardless of the test
			// timers.
			if (!DasuConfiguration.getInstance().isRecordStats()) {
				disable();
			} else {
				enable();
			}

			refreshIspInfo();
		}
	}

	/**
	 * Appends two sample entries for trying out the description panel. The first has a string list
	 * and a line plot of 125 points: x 0 to 99 with y rising from 0 to 99, then x 100 to 124 with
	 * y falling from 100 to 4 in steps of 4.
	 */
	public void addDebugEntries() {
		// list of test stuff
		HVLogEntry entry = new HVLogEntry();

		entry.setTime(System.currentTimeMillis() - 1000000);
		entry.setType("Interference event 1");
		ArrayList<Object> descriptionObjects = new ArrayList<Object>();
		ArrayList<String> stringList = new ArrayList<String>();
		stringList.add("Description: Drop in download speed");
		stringList.add("Time: "
				+ DateFormat.getDateTimeInstance()
						.format(entry.getTime()));
		descriptionObjects.add(stringList);
		
		HVPlot plot = new HVPlot();
		ArrayList<Pair<Long, Float>> points = new ArrayList<Pair<Long, Float>>();
		int x = 0;
		for (int i = 0; i < 100; i++) {
			Pair<Long, Float> point = new Pair<Long, Float>((long) x,
					(float) i);
			points.add(point);
			x++;
		}
		// Runs for i = 100, 96, ..., 4, which is 25 points.
		for (int i = 100; i > 0; i -= 4) {
			Pair<Long, Float> point = new Pair<Long, Float>((long) x,
					(float) i);
			points.add(point);
			x++;
		}

		plot.setPoints(points);
		plot.setTitle("Download Speeds Dropping");
		plot.setXLabel("Time");
		// connected line graph
		plot.setType(HVPlot.LINE_GRAPH);
		descriptionObjects.add(plot);
		entry.setDescriptionObjects(descriptionObjects);
		
		interferenceNotices.add(entry);

		entry = new HVLogEntry();

		entry.setTime(System.currentTimeMillis());
		entry.setType("Interference event 2");
		descriptionObjects = new ArrayList<Object>();
		stringList = new ArrayList<String>();
		stringList.add("Description: Drop in download speed");
		stringList.add("Time: "
				+ DateFormat.getDateTimeInstance()
						.format(entry.getTime()));
		descriptionObjects.add(stringList);

		plot = new HVPlot();
		points = new ArrayList<Pair<Long, Float>>();
	
		Pair<Long, Float> point = new Pair<Long, Float>(1269315895100l,
				8000.0f);
		points.add(point);
		point = new Pair<Long, Float>(1269315926332l, 8088.0f);
		points.add(point);
		point = new Pair<Long, Float>(1269315957466l, 8173.0f);
		points.add(point);
		point = new Pair<Long, Float>(1269315988874l, 7967.0f);
		points.add(point);
		point = new Pair<Long, Float>(1269316020036l, 8022.0f);
		points.add(point);
		point = new Pair<Long, Float>(1269316051210l, 9149.0f);
		points.add(point);
		point = new Pair<Long, Float>(1269316082364l, 7611.0f);
		points.add(point);
		point = new Pair<Long, Float>(1269316113518l, 9502.0f);
		points.add(point);
		point = new Pair<Long, Float>(1269316144974l, 9518.0f);
		points.add(point);
		point = new Pair<Long, Float>(1269316176439l, 7583.0f);
		points.add(point);
		point = new Pair<Long, Float>(1269316207615l, 7478.0f);
		points.add(point);
		point = new Pair<Long, Float>(1269316239048l, 7409.0f);
		points.add(point);
		point = new Pair<Long, Float>(1269316270240l, 7721.0f);
		points.add(point);
		point = new Pair<Long, Float>(1269316301453l, 8000.0f);
		points.add(point);
		point = new Pair<Long, Float>(1269316332851l, 7906.0f);
		points.add(point);
		point = new Pair<Long, Float>(1269316364059l, 8000.0f);
		points.add(point);
		point = new Pair<Long, Float>(1269316395485l, 7100.0f);
		points.add(point);
		point = new Pair<Long, Float>(1269316426675l, 8000.0f);
		points.add(point);
		point = new Pair<Long, Float>(1269316457843l, 7627.0f);
		points.add(point);
		point = new Pair<Long, Float>(1269316489255l, 6469.0f);
		points.add(point);
		point = new Pair<Long, Float>(1269316520682l, 7545.0f);
		points.add(point);
		point = new Pair<Long, Float>(1269316551864l, 8000.0f);
		points.add(point);
		point = new Pair<Long, Float>(1269316583321l, 7349.0f);
		points.add(point);
		

		plot.setShowHighlight(true);
		// Both bounds are x values of points in this list, so the grey band runs between those two
		// samples.
		plot.highlightSection(1269316332851l, 1269316489255l);
		plot.setPoints(points);
		plot.setTitle("Drop in download rate");
		plot.setXLabel("Time");
		// connected line graph
		plot.setType(HVPlot.LINE_GRAPH);
		//test adding other objects to list
		descriptionObjects.add(plot);
		// A long text wrapped in an HVRow, spanning both columns.
		HVRow row = new HVRow("hey hey heyasdffffffffffffffffffffffffffffffffffffffffffffffffffawefkaldfjlaskdjfllllkasdflaksjdfalsdjflasdjfla asdfl as r;flaj f;laks flasj flaskd lfkja sldf alsk flaskj dflajk sdlfj asldjf alsjd flasj dflasjk dflja sdlfja slfj asldjkf alsdj flaskdj flasdjk fskjdfljasdflkjasf");
		
		descriptionObjects.add(row);
		descriptionObjects.add(stringList);
		descriptionObjects.add(plot);
		entry.setDescriptionObjects(descriptionObjects);
		
		interferenceNotices.add(entry);

	}
	
}
