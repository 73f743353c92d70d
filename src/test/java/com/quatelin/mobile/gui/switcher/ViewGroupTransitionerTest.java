package com.quatelin.mobile.gui.switcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewGroupTransitionerTest {
	private final List<String> log = new ArrayList<String>();

	/**
	 * Logs its lifecycle callbacks so the test can check their order across pushes.
	 */
	private class Node extends ViewGroupNode {
		private final int layout;
		private final String name;

		Node(ViewGroupTransitioner manager, int layout, String name) {
			super(manager);
			this.layout = layout;
			this.name = name;
		}

		@Override
		public int getResourceId() {
			return layout;
		}

		@Override
		public void onCreate() {
			((TextView) getViewGroup().findViewById(android.R.id.text1)).setText(name);
			// The title set here is still there when the node is pushed again, because it is not
			// inflated twice.
			log.add("create " + name);
		}

		@Override
		public void onTransitionedOn() {
			log.add("on " + name);
		}

		@Override
		public void onTransitionedOff() {
			log.add("off " + name);
		}
	}

	@Test
	public void pushedNodesAreInflatedOnceAndReplaceEachOtherInTheBase() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout base = new FrameLayout(activity);
		activity.setContentView(base);
		// The handler posts to the main looper, so pushes settle only when the test idles it.
		ViewGroupTransitioner transitioner = new ViewGroupTransitioner(activity, new Handler(Looper.getMainLooper()), base);
		transitioner.setAnimater(new ViewGroupTransitionAnimater() {
			@Override
			public void animatePush(ViewGroupNode previous, ViewGroupNode next) {
				// The first push has no previous node and logs "-".
				log.add("animate " + (previous == null ? "-" : ((Node) previous).name) + ">" + ((Node) next).name);
			}

			@Override
			public void animatePop(ViewGroupNode previous, ViewGroupNode next) {
			}
		});
		Node list = new Node(transitioner, android.R.layout.activity_list_item, "list");
		Node detail = new Node(transitioner, android.R.layout.simple_list_item_2, "detail");
		// Only list is registered. detail is pushed directly and never made available.
		transitioner.makeAvailable(list);

		transitioner.push(transitioner.getAvailable(android.R.layout.activity_list_item));
		transitioner.push(detail);
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(detail, transitioner.getCurrentNode());
		// The base holds just the current node's view.
		assertEquals(1, base.getChildCount());
		assertSame(detail.getViewGroup(), base.getChildAt(0));
		assertSame(base, detail.getOwner());

		// The first node comes back as the same inflated view.
		TextView title = (TextView) list.getViewGroup().findViewById(android.R.id.text1);
		transitioner.push(list);
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(list.getViewGroup(), base.getChildAt(0));
		assertEquals("list", title.getText().toString());
		// Each push animates first, then turns the old node off before turning the new one on.
		assertEquals(List.of("create list", "create detail", "animate ->list", "on list",
				"animate list>detail", "off list", "on detail", "animate detail>list", "off detail", "on list"), log);

		try {
			// detail's layout was never made available, so looking it up fails.
			transitioner.push(transitioner.getAvailable(android.R.layout.simple_list_item_2));
			fail("a node never made available can't be pushed");
		} catch (Exception expected) {
		}
	}
}
