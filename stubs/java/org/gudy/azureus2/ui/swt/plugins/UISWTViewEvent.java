// Stand-in for the host client's API: only the members the plug-in calls.
package org.gudy.azureus2.ui.swt.plugins;

/**
 * What happens to a view. For TYPE_INITIALIZE the data is the Composite to draw into.
 */
public class UISWTViewEvent {

	public static final int TYPE_CREATE = 0;
	public static final int TYPE_INITIALIZE = 1;
	public static final int TYPE_REFRESH = 2;
	public static final int TYPE_DESTROY = 3;

	private final int type;
	private final Object data;

	public UISWTViewEvent(int type, Object data) {
		this.type = type;
		this.data = data;
	}

	public int getType() {
		return type;
	}

	public Object getData() {
		return data;
	}
}
