// Stand-in host: the UI manager, its config and view models, and the SWT UI holding the plug-in's views.
package org.gudy.azureus2.host;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.gudy.azureus2.core3.config.COConfigurationManager;
import org.gudy.azureus2.core3.util.Debug;
import org.gudy.azureus2.plugins.config.ConfigParameterListener;
import org.gudy.azureus2.plugins.ui.UIManager;
import org.gudy.azureus2.plugins.ui.UIManagerListener;
import org.gudy.azureus2.plugins.ui.components.UIComponent;
import org.gudy.azureus2.plugins.ui.components.UITextArea;
import org.gudy.azureus2.plugins.ui.config.BooleanParameter;
import org.gudy.azureus2.plugins.ui.model.BasicPluginConfigModel;
import org.gudy.azureus2.plugins.ui.model.BasicPluginViewModel;
import org.gudy.azureus2.ui.swt.plugins.UISWTInstance;
import org.gudy.azureus2.ui.swt.plugins.UISWTViewEvent;
import org.gudy.azureus2.ui.swt.plugins.UISWTViewEventListener;

/**
 * Acts as both the UI manager and the SWT instance: the models and views the plug-in creates are
 * recorded in public lists, and once attach hands it a TabFolder, each added view becomes a tab
 * built on the display thread.
 */
public class HostUI implements UIManager, UISWTInstance {

	private final List<UIManagerListener> uiListeners = new CopyOnWriteArrayList<UIManagerListener>();
	public final List<ConfigModel> configModels = new CopyOnWriteArrayList<ConfigModel>();
	public final List<ViewModel> viewModels = new CopyOnWriteArrayList<ViewModel>();
	public final List<View> views = new CopyOnWriteArrayList<View>();
	private TabFolder folder;

	/**
	 * This stub ignores the section argument, while Azureus uses it as the parent section the page
	 * is shown under.
	 */
	public BasicPluginConfigModel createBasicPluginConfigModel(String section, String nameKey) {
		ConfigModel model = new ConfigModel(nameKey);
		configModels.add(model);
		return model;
	}

	public BasicPluginViewModel createBasicPluginViewModel(String name) {
		ViewModel model = new ViewModel(name);
		viewModels.add(model);
		return model;
	}

	public void addUIListener(UIManagerListener l) {
		uiListeners.add(l);
		if (folder != null) {
			l.UIAttached(this);
		}
	}

	public void removeUIListener(UIManagerListener l) {
		uiListeners.remove(l);
	}

	/** The window is up: its views go into the folder's tabs. */
	void attach(TabFolder folder) {
		this.folder = folder;
		for (UIManagerListener l : uiListeners) {
			l.UIAttached(this);
		}
	}

	void detach() {
		if (folder != null) {
			for (UIManagerListener l : uiListeners) {
				l.UIDetached(this);
			}
			folder = null;
		}
	}

	public void addView(String parentID, String viewID, UISWTViewEventListener listener) {
		final View view = new View(parentID, viewID, listener);
		onUI(() -> {
			if (folder == null || folder.isDisposed() || !view.send(UISWTViewEvent.TYPE_CREATE, null)) {
				return;
			}
			view.tab = new TabItem(folder, SWT.NONE, 0);
			view.tab.setText(viewID);
			Composite composite = new Composite(folder, SWT.NONE);
			composite.setLayout(new FillLayout());
			view.tab.setControl(composite);
			views.add(view);
			view.send(UISWTViewEvent.TYPE_INITIALIZE, composite);
			composite.layout(true, true);
			folder.setSelection(0);
		});
	}

	public void removeViews(String parentID, String viewID) {
		for (final View view : views) {
			if (view.parentID.equals(parentID) && view.viewID.equals(viewID)) {
				views.remove(view);
				onUI(() -> {
					view.send(UISWTViewEvent.TYPE_DESTROY, null);
					if (!view.tab.isDisposed()) {
						view.tab.getControl().dispose();
						view.tab.dispose();
					}
				});
			}
		}
	}

	/** Sends TYPE_REFRESH to every view; on the UI thread. */
	void refreshViews() {
		for (View view : views) {
			view.send(UISWTViewEvent.TYPE_REFRESH, null);
		}
	}

	private void onUI(Runnable r) {
		Display display = folder == null || folder.isDisposed() ? null : folder.getDisplay();
		if (display == null || display.getThread() == Thread.currentThread()) {
			r.run();
		} else {
			display.syncExec(r);
		}
	}

	/**
	 * A view the plug-in added: its listener and its tab.
	 */
	public static class View {
		final String parentID, viewID;
		public final UISWTViewEventListener listener;
		TabItem tab;

		View(String parentID, String viewID, UISWTViewEventListener listener) {
			this.parentID = parentID;
			this.viewID = viewID;
			this.listener = listener;
		}

		boolean send(int type, Object data) {
			try {
				return listener.eventOccurred(new UISWTViewEvent(type, data));
			} catch (Throwable e) {
				// a failing view leaves the window running
				Debug.printStackTrace(e);
				return false;
			}
		}
	}

	/**
	 * A page of settings, kept in the order the plug-in added them.
	 */
	public static class ConfigModel implements BasicPluginConfigModel {
		public final String nameKey;
		/** Each item: a BoolParam, a label key (String) or a hyperlink (String[] {label key, url}). */
		public final List<Object> items = new CopyOnWriteArrayList<Object>();
		public boolean destroyed;

		ConfigModel(String nameKey) {
			this.nameKey = nameKey;
		}

		public BooleanParameter addBooleanParameter2(String key, String labelKey, boolean defaultValue) {
			BoolParam param = new BoolParam(key, labelKey, defaultValue);
			items.add(param);
			return param;
		}

		public void addLabelParameter2(String labelKey) {
			items.add(labelKey);
		}

		public void addHyperlinkParameter2(String labelKey, String url) {
			items.add(new String[] { labelKey, url });
		}

		/**
		 * This stub only sets a flag, while in Azureus destroying the model also removes its page
		 * from the configuration view.
		 */
		public void destroy() {
			destroyed = true;
		}
	}

	/**
	 * A boolean setting held in COConfigurationManager under its key: the host's saved value, else the
	 * plug-in's default; a change is saved.
	 */
	public static class BoolParam implements BooleanParameter {
		public final String key, labelKey;
		private final List<ConfigParameterListener> listeners = new CopyOnWriteArrayList<ConfigParameterListener>();

		BoolParam(String key, String labelKey, boolean defaultValue) {
			this.key = key;
			this.labelKey = labelKey;
			COConfigurationManager.setParameter(key, COConfigurationManager.getBooleanParameter(key, defaultValue));
		}

		public boolean getValue() {
			return COConfigurationManager.getBooleanParameter(key);
		}

		public void setValue(boolean value) {
			if (value != getValue()) {
				COConfigurationManager.save(key, value);
				for (ConfigParameterListener l : listeners) {
					l.configParameterChanged(this);
				}
			}
		}

		public void addConfigParameterListener(ConfigParameterListener l) {
			listeners.add(l);
		}
	}

	/**
	 * A log page: the text appended to its log area.
	 */
	public static class ViewModel implements BasicPluginViewModel, UITextArea {
		public final String name;
		private final StringBuffer text = new StringBuffer();
		public boolean destroyed;
		private final UIComponent hidden = visible -> {
		};

		ViewModel(String name) {
			this.name = name;
		}

		public UIComponent getActivity() {
			return hidden;
		}

		public UIComponent getProgress() {
			return hidden;
		}

		public UITextArea getLogArea() {
			return this;
		}

		public void destroy() {
			destroyed = true;
		}

		/**
		 * This stub does nothing here, unlike Azureus, where this shows or hides the component.
		 */
		public void setVisible(boolean visible) {
		}

		public void appendText(String s) {
			text.append(s);
		}

		public String getText() {
			return text.toString();
		}
	}
}
