/*
 * Declares a scroll callback that receives a page index.
 */
package com.weldetra.ui;

public interface OnCustomScrollListener {
	public void onScroll(int pageIdx);
}
