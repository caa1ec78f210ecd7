/*
 * Runs a fixed setup sequence for every screen: onCreate calls the abstract setContentView, turns
 * on the action bar title when the toolbar is enabled, and posts a one-shot ad callback, and
 * onPostCreate then passes the toolbar colours to the hook onToolbarSwatchReady. The handler and
 * runnable are shared by onCreate, which posts the callback, and onDestroy, which removes it.
 * Subclasses answer the abstract queries and may override the empty hooks.
 */
package com.ixlerel.dev6716.app753457;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

import java.util.Locale;

/**
 * Base of the app's screens: it sets the subclass's content, shows the action bar's title, hands
 * the toolbar's colours to the subclass and gives it a delayed moment to load an ad.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * How long after onCreate onDelayedAdLoad runs, so the ad does not slow the screen's start.
	 */
	private static final long AD_LOAD_DELAY_MILLIS = 1000;

	/**
	 * Bound to the looper of the thread that constructs the activity, so onDelayedAdLoad runs on
	 * that thread.
	 */
	private final Handler handler = new Handler();

	private final Runnable delayedAdLoad = new Runnable() {
		@Override
		public void run() {
			onDelayedAdLoad();
		}
	};

	protected abstract boolean isDetailActivity();

	/**
	 * The class names of the screens this one may go back up to.
	 */
	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isParentReachable();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean getHandleCustomWindowColor();

	/**
	 * Sets the screen's layout; called from onCreate.
	 */
	protected abstract void setContentView();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set first so the action bar lookups below see the screen as the subclass built it.
		setContentView();

		if (isToolbarEnabled()) {
			ActionBar actionBar = getSupportActionBar();
			// getSupportActionBar can return null, for example under a theme without an action
			// bar, and the title step is then skipped.
			if (actionBar != null)
				actionBar.setDisplayShowTitleEnabled(true);
		}

		// Posted once per onCreate, so a recreated screen gets a fresh callback after another
		// second.
		handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
	}

	/**
	 * The toolbar's colours go to the subclass here rather than in onCreate, because the
	 * subclass's onCreate has then finished and its views (a ViewStub's content, say) exist.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		if (isToolbarEnabled()) {
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				// The background colour comes from this activity's theme attribute and the text
				// colour from the action bar's themed context, so the two can differ when the
				// toolbar has its own theme.
				onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary),
						ThemeUtils.getPrimaryColor(actionBar.getThemedContext()));
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Removing the pending callback keeps onDelayedAdLoad from running on a screen closed
		// within the delay.
		handler.removeCallbacks(delayedAdLoad);
		super.onDestroy();
	}

	/**
	 * Called once the toolbar's background and title colours are known; -1 for toolbarColor
	 * means no colour.
	 */
	protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
	}

	/**
	 * Called once, a moment after the screen is created; subclasses load their ads here.
	 */
	public void onDelayedAdLoad() {
	}

	protected void setToolbarTitle(int titleResId) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
			actionBar.setTitle(titleResId);
	}

	/**
	 * Finishes a subclass's menu; the base adds no items of its own, so the inflater and the flag
	 * are not used here.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
		// The platform's result decides whether the menu is shown.
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Tells whether the app's theme is of a given kind, from the theme's resource name.
	 */
	public static class ThemeChecker {
		/**
		 * True when the name of the application's theme contains the word, ignoring case.
		 */
		public boolean matches(Context context, String word) {
			// 0 means the manifest names no application theme, so there is no name to test.
			int themeResId = context.getApplicationInfo().theme;
			if (themeResId == 0)
				return false;
			String name = context.getResources().getResourceEntryName(themeResId);
			// Both sides are lowercased with Locale.US so the match does not depend on the device
			// language; a theme named "LightTheme" matches the word "light".
			return name.toLowerCase(Locale.US).contains(word.toLowerCase(Locale.US));
		}
	}
}
