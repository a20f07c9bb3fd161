// Stand-in host: starts the plug-in and shows it in an SWT window.
package org.gudy.azureus2.host;

/*
 * Usage: Launcher PLUGIN_JAR_OR_CLASSES PLUGIN_DIR DOWNLOADS_FILE
 *
 * The downloads file is the user's input, one record a line, fields split by '|'. Blank lines
 * and lines starting with '#' are skipped, and so are records of a kind this host does not know.
 *
 *   download|NAME|STATE|T:DOWN:UP:SEEDS:PEERS,T:DOWN:UP:SEEDS:PEERS,...
 *       STATE: downloading, seeding, queued or stopped. Each step holds from T, in seconds since
 *       the host started, until the next: DOWN and UP in bytes/s, SEEDS and PEERS the connected
 *       seeds and leechers (also the tracker's counts). The host reports the latest step reached,
 *       and 0 before the first one or while the download is not running.
 *   peer|NAME|IP:PORT|CLIENT[|T]
 *       A peer of download NAME (listed above), connected from T seconds on (default 0).
 *   reset|NAME|IP:PORT|T
 *       At T seconds the connection to peer IP:PORT of download NAME (both listed above) is reset:
 *       the host tells the listeners of the download's peer manager, if the download runs and the
 *       peer is connected then.
 *   config|KEY|VALUE
 *       A host setting (COConfigurationManager) for this run, e.g. config|Max Download Speed KBs|100
 *       The host listens for peers on config|TCP.Listen.Port|PORT, or on none with
 *       config|TCP.Listen.Enable|false (see HostNetwork).
 */

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.gudy.azureus2.core3.config.COConfigurationManager;
import org.gudy.azureus2.core3.internat.MessageText;
import org.gudy.azureus2.core3.logging.LogAlert;
import org.gudy.azureus2.core3.logging.Logger;
import org.gudy.azureus2.plugins.UnloadablePlugin;
import org.gudy.azureus2.plugins.download.Download;
import org.gudy.azureus2.ui.swt.components.LinkLabel;
import org.gudy.azureus2.ui.swt.config.BooleanParameter;

public class Launcher {

	/** The host's saved settings (the values of the plug-in's config parameters) in the plug-in directory. */
	private static final String SETTINGS_FILE = "host-settings.properties";

	private final HostPluginInterface host;
	private final UnloadablePlugin plugin;
	private final Map<String, Button> checkBoxes = new HashMap<String, Button>();
	private Display display;
	private Shell shell;
	private Text logText;
	private Table downloadTable;
	private boolean closed, looping;

	private Launcher(HostPluginInterface host, UnloadablePlugin plugin) {
		this.host = host;
		this.plugin = plugin;
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 3) {
			System.err.println("usage: Launcher PLUGIN_JAR_OR_CLASSES PLUGIN_DIR DOWNLOADS_FILE");
			System.exit(2);
		}
		Launcher launcher = load(new File(args[0]), new File(args[1]), new File(args[2]));
		launcher.openWindow();
		launcher.runUntilClosed();
		System.exit(0);
	}

	/** Loads the plug-in, calls initialize and fires initializationComplete. */
	public static Launcher load(File pluginClasses, File pluginDir, File downloads) throws Exception {
		pluginDir.mkdirs();
		COConfigurationManager.load(new File(pluginDir, SETTINGS_FILE));
		HostDownloads hostDownloads = HostDownloads.read(downloads);
		URLClassLoader loader = new URLClassLoader(new URL[] { pluginClasses.toURI().toURL() }, Launcher.class.getClassLoader());
		URL url = loader.findResource("plugin.properties");
		if (url == null) {
			throw new FileNotFoundException("no plugin.properties in " + pluginClasses);
		}
		Properties props = new Properties();
		try (InputStream in = url.openStream()) {
			props.load(in);
		}
		HostPluginInterface host = new HostPluginInterface(props, pluginDir, loader, hostDownloads);
		HostNetwork.get().start();
		UnloadablePlugin plugin = (UnloadablePlugin) loader.loadClass(props.getProperty("plugin.class")).getDeclaredConstructor().newInstance();
		plugin.initialize(host);
		host.fireInitializationComplete();
		return new Launcher(host, plugin);
	}

	/** Opens the window and attaches the SWT UI; call from the thread that runs the UI. */
	public void openWindow() {
		display = Display.getCurrent() != null ? Display.getCurrent() : new Display();
		shell = new Shell(display);
		shell.setText(host.getPluginName() + " " + host.getPluginVersion() + " - stand-in host");
		shell.setLayout(new FillLayout());
		TabFolder folder = new TabFolder(shell, SWT.NONE);
		host.getUI().attach(folder);
		configTab(tab(folder, "Settings", new GridLayout()));
		logText = new Text(tab(folder, "Log", new FillLayout()), SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL | SWT.H_SCROLL);
		downloadTable = new Table(tab(folder, "Downloads", new FillLayout()), SWT.BORDER | SWT.FULL_SELECTION);
		downloadTable.setHeaderVisible(true);
		for (String column : new String[] { "Name", "State", "Down B/s", "Up B/s", "Seeds", "Leechers", "Peers" }) {
			TableColumn c = new TableColumn(downloadTable, SWT.LEFT);
			c.setText(column);
			c.setWidth(column.equals("Name") ? 300 : 90);
		}
		shell.addListener(SWT.Close, e -> close());
		shell.setSize(1000, 750);
		shell.open();
		display.timerExec(0, new Runnable() {
			public void run() {
				if (!shell.isDisposed()) {
					refresh();
					display.timerExec(1000, this);
				}
			}
		});
	}

	private static Composite tab(TabFolder folder, String title, Layout layout) {
		Composite composite = new Composite(folder, SWT.NONE);
		composite.setLayout(layout);
		TabItem item = new TabItem(folder, SWT.NONE);
		item.setText(title);
		item.setControl(composite);
		return composite;
	}

	private void configTab(Composite page) {
		for (HostUI.ConfigModel model : host.getUI().configModels) {
			Group group = new Group(page, SWT.NONE);
			group.setText(MessageText.getString(model.nameKey));
			group.setLayout(new GridLayout());
			group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			for (Object item : model.items) {
				if (item instanceof HostUI.BoolParam) {
					HostUI.BoolParam param = (HostUI.BoolParam) item;
					checkBoxes.put(param.key, new BooleanParameter(group, param, param.labelKey).getControl());
				} else if (item instanceof String[]) {
					new LinkLabel(group, new GridData(), ((String[]) item)[0], ((String[]) item)[1]);
				} else {
					Label label = new Label(group, SWT.WRAP);
					label.setText(MessageText.getString((String) item));
					GridData data = new GridData(GridData.FILL_HORIZONTAL);
					data.widthHint = 900;
					label.setLayoutData(data);
				}
			}
		}
	}

	/** Once a second: refreshes the plug-in's views and the host's tabs. */
	private void refresh() {
		host.getUI().refreshViews();
		for (Map.Entry<String, Button> box : checkBoxes.entrySet()) {
			box.getValue().setSelection(getParameter(box.getKey()).getValue());
		}
		String log = getLogText();
		if (!log.equals(logText.getText())) {
			logText.setText(log);
			logText.setTopIndex(logText.getLineCount());
		}
		downloadTable.removeAll();
		for (Download d : host.getDownloads().getDownloads()) {
			TableItem row = new TableItem(downloadTable, SWT.NONE);
			row.setText(new String[] { d.getName(), HostDownloads.stateName(d.getState()), "" + d.getStats().getDownloadAverage(),
					"" + d.getStats().getUploadAverage(), "" + d.getLastAnnounceResult().getSeedCount(),
					"" + d.getLastAnnounceResult().getNonSeedCount(),
					"" + (d.getPeerManager() == null ? 0 : d.getPeerManager().getPeers().length) });
		}
	}

	/** The log tab's text: the channels' lines, the view models' log areas and the alerts. */
	public String getLogText() {
		StringBuilder text = new StringBuilder();
		for (String line : host.getLogLines()) {
			text.append(line).append('\n');
		}
		for (HostUI.ViewModel model : host.getUI().viewModels) {
			text.append("--- ").append(model.name).append('\n').append(model.getText());
		}
		text.append("--- alerts\n");
		for (LogAlert alert : Logger.getAlerts()) {
			text.append(alert).append('\n');
		}
		return text.toString();
	}

	/** Runs the window until the user closes it. */
	public void runUntilClosed() {
		looping = true;
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		looping = false;
		display.dispose();
	}

	/** Runs the window's events (the once-a-second refresh among them) for a while. */
	public void runFor(long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!shell.isDisposed() && System.currentTimeMillis() < end) {
			if (!display.readAndDispatch()) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	/** Clicks the check box of the boolean setting (or, without a window, sets it the other way). */
	public void click(String key) {
		Button box = checkBoxes.get(key);
		if (box != null && !box.isDisposed()) {
			box.setSelection(!box.getSelection());
			box.notifyListeners(SWT.Selection, null);
		} else {
			getParameter(key).setValue(!getParameter(key).getValue());
		}
	}

	/** Fires closedownInitiated, detaches the UI, closes the window, fires closedownComplete. */
	public void close() {
		if (closed) {
			return;
		}
		closed = true;
		host.fireClosedownInitiated();
		host.getUI().detach();
		if (shell != null && !shell.isDisposed()) {
			shell.dispose();
		}
		if (display != null && !looping && !display.isDisposed()) {
			display.dispose();
		}
		host.fireClosedownComplete();
		HostNetwork.get().stop();
	}

	public HostPluginInterface getHost() {
		return host;
	}

	/** The boolean settings of the plug-in's config models, by key. */
	public HostUI.BoolParam getParameter(String key) {
		for (HostUI.ConfigModel model : host.getUI().configModels) {
			for (Object item : model.items) {
				if (item instanceof HostUI.BoolParam && ((HostUI.BoolParam) item).key.equals(key)) {
					return (HostUI.BoolParam) item;
				}
			}
		}
		return null;
	}

	/** The views the plug-in added (each has its listener). */
	public List<HostUI.View> getViews() {
		return host.getUI().views;
	}
}
