/*
 * Starts the service, builds MainActivity and prints a plain-text dump of the main screen: the
 * toolbar title, every tab with a marker on the page the pager shows, and the texts of each row in
 * the first shown list inside the pager. findList and texts both walk the view tree depth first in
 * child order. The service is stopped in finally, so a failed lookup or cast still releases it.
 */
package com.welvano.flud;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host: the real FludApplication, TorrentDownloaderService (created and
 * bound as Android binds it) and MainActivity, then prints what the main screen shows.
 * Run with: mvn -B test -Dtest=MainScreenLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenLauncher {
	@Test
	public void start() {
		AppTestSupport.startService();
		try {
			MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			// The condition holds at once, so this call adds only what one waitFor pass does
			// before its first check; it does not wait on any state.
			AppTestSupport.waitFor(() -> true);
			StringBuilder screen = new StringBuilder("\n=== Main screen ===\n");
			Toolbar toolbar = activity.findViewById(R.id.toolbar);
			screen.append("Title: ").append(toolbar.getTitle()).append('\n');
			TabLayout tabs = activity.findViewById(R.id.indicator_torrent_list);
			ViewPager pager = activity.findViewById(R.id.pager_torrent_list);
			for (int i = 0; i < tabs.getTabCount(); i++) {
				screen.append("Tab: ").append(tabs.getTabAt(i).getText())
						.append(i == pager.getCurrentItem() ? " (shown)" : "").append('\n');
			}
			// The pager holds pages for several tabs, and findList skips lists that are not shown.
			// If no list is shown, rows is 0 and the loop below stops on its null test.
			ListView list = findList(pager);
			int rows = list == null ? 0 : list.getAdapter().getCount();
			screen.append("Rows: ").append(rows).append('\n');
			for (int i = 0; list != null && i < rows; i++) {
				// A null convertView asks the adapter for a fresh row view, so the texts come from
				// the adapter's current data rather than from the list's own children.
				View row = list.getAdapter().getView(i, null, list);
				screen.append("  ").append(texts(row, new StringBuilder())).append('\n');
			}
			System.out.println(screen);
		} finally {
			AppTestSupport.stopService();
		}
	}

	/**
	 * Returns the first ListView that isShown, in depth-first child order, or null if the subtree
	 * has none.
	 */
	private static ListView findList(View view) {
		if (view instanceof ListView && view.isShown()) {
			return (ListView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView list = findList(((ViewGroup) view).getChildAt(i));
				if (list != null) {
					return list;
				}
			}
		}
		return null;
	}

	/**
	 * Appends each VISIBLE TextView's text followed by " | ". Only the TextView's own visibility
	 * is checked, not its parents'. For example, a row with a name "a.bin" and a status "Seeding"
	 * gives "a.bin | Seeding | ". The same builder is returned so a call can be appended directly.
	 */
	private static StringBuilder texts(View view, StringBuilder out) {
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			out.append(((TextView) view).getText()).append(" | ");
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
		return out;
	}
}
