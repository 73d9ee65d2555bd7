/*
 * Declares a single no-argument refresh callback for implementing classes.
 */
package com.calbetra.snor.view.fragment;

public interface Refreshable {
	public void refresh();
}
