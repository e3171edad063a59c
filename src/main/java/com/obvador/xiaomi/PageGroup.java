/*
 * Hosts several child pages inside one page container, creating each child class once on first
 * display and keeping it afterwards. Only the current child is visible. Focus, pause, close, agent
 * changes and messages sent to the group are passed down to the children, and the search for the
 * top dialog looks in the current child first. Children take page indexes from the agent's shared
 * counter, so they can be found by index alongside the group.
 */
package com.obvador.xiaomi;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import java.util.LinkedHashMap;

/**
 * 容纳多个子页面(标签页)的页面,子页面各建一次并保留
 */
public class PageGroup extends PageSingle {

	FrameLayout childContainer;
	LinkedHashMap<Class<? extends PageSingle>, PageSingle> children = new LinkedHashMap<Class<? extends PageSingle>, PageSingle>();
	PageSingle current = null;

	public void setContainer(FrameLayout container) {
		childContainer = container;
	}

	/**
	 * Extras are used only when the child is first created; later calls with the same class reuse
	 * the existing instance and ignore them.
	 */
	public void displayChild(Class<? extends PageSingle> clazz, Bundle extras) {
		PageSingle child = children.get(clazz);
		if (child == null) {
			try {
				// Needs a public no-argument constructor; any reflection failure is rethrown
				// unchecked.
				child = clazz.getConstructor().newInstance();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			child.extrasData = extras;
			child.callObject = this;
			// -1 means doClose never reports a result back to the group.
			child.requestCode = -1;
			child.doSetup(++agent.pageIndex, agent);
			// -1 is MATCH_PARENT for both sides. The decor view is attached and the child stored
			// before onBuild runs, so a repeated call from inside onBuild finds the existing
			// child.
			childContainer.addView(child.decorView, new FrameLayout.LayoutParams(-1, -1));
			children.put(clazz, child);
			child.doBuild();
		}
		if (child == current) {
			return;
		}
		PageSingle old = current;
		current = child;
		for (PageSingle page : children.values()) {
			page.decorView.setVisibility(page == child ? View.VISIBLE : View.GONE);
		}
		// Focus moves only while the group itself is focused; otherwise the new current child is
		// focused later, by the group's doFocus.
		if (isFocused) {
			if (old != null) {
				old.doPause();
			}
			child.doFocus();
		}
	}

	int findMaxIndex() {
		int max = pageIndex;
		for (PageSingle page : children.values()) {
			max = Math.max(max, page.pageIndex);
		}
		return max;
	}

	/**
	 * Matches an index, such as the one startActivityForResult packs into the upper 16 bits,
	 * against the group first and then its children; returns null if none match.
	 */
	PageSingle findPageByIndex(int index) {
		if (pageIndex == index) {
			return this;
		}
		for (PageSingle page : children.values()) {
			if (page.pageIndex == index) {
				return page;
			}
		}
		return null;
	}

	@Override
	void doFocus() {
		super.doFocus();
		if (isFocused && current != null) {
			current.doFocus();
		}
	}

	@Override
	void doPause() {
		// The child is paused before the group, the reverse of the order in doFocus.
		if (current != null) {
			current.doPause();
		}
		super.doPause();
	}

	@Override
	void doClose() {
		if (isClosed) {
			return;
		}
		for (PageSingle page : children.values()) {
			page.doPause();
			page.doClose();
		}
		super.doClose();
	}

	@Override
	void doResume(PageAgent agent) {
		super.doResume(agent);
		for (PageSingle page : children.values()) {
			page.doResume(agent);
		}
	}

	@Override
	PageDialog getTopDialog() {
		PageDialog dialog = (current == null) ? null : current.getTopDialog();
		return (dialog != null) ? dialog : super.getTopDialog();
	}

	@Override
	public void onMessage(int msg) {
		for (PageSingle page : children.values()) {
			page.onMessage(msg);
		}
	}
}
