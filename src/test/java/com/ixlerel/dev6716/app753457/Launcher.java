/*
 * Runs the app's launcher screen outside the test suite and reports what it shows. The activity is
 * found by resolving a MAIN and LAUNCHER intent against the app's own package, so whichever
 * activity the manifest marks is the one used. It runs with AppHost's bound services in place, is
 * laid out at 1080 by 1920, described on standard output row by row and drawn into a bitmap.
 * Native graphics mode makes that drawing render real pixels for the PNG.
 */
package com.ixlerel.dev6716.app753457;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.List;

/**
 * Opens the app as a user does, with Robolectric as its host: starts the manifest's launcher
 * activity, prints what the screen shows and saves a screenshot to target/screen.png. Run it with
 * the README's start command; the test suite leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	@Test
	public void launch() throws Exception {
		AppHost host = new AppHost();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(host.app.getPackageName());
		List<ResolveInfo> launchers = host.app.getPackageManager().queryIntentActivities(main, 0);
		// The first match is used; with no launcher activity, get(0) throws.
		Class<? extends Activity> screenClass =
				Class.forName(launchers.get(0).activityInfo.name).asSubclass(Activity.class);
		// visible() attaches the window, so the decor view can be measured and drawn below.
		Activity screen = Robolectric.buildActivity(screenClass, main).setup().visible().get();
		AppHost.idle();

		View root = screen.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1080, 1920);

		System.out.println("Screen: " + screenClass.getName());
		// The cast requires an AppCompatActivity with a support action bar.
		System.out.println("Title: " + ((AppCompatActivity) screen).getSupportActionBar().getTitle());
		RecyclerView list = screen.findViewById(R.id.recycler);
		// Only rows currently attached as children are listed, numbered from 1.
		for (int i = 0; i < list.getChildCount(); i++)
			System.out.println("Row " + (i + 1) + ": " + texts(list.getChildAt(i)));
		System.out.println("Controls: " + texts(screen.findViewById(R.id.music_controls)));

		Bitmap shot = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		// The target directory must already exist, since FileOutputStream does not create it.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/screen.png");
	}

	/**
	 * The visible texts and the words of the visible controls under a view.
	 */
	private static String texts(View view) {
		// Depth first: hidden views add nothing, a TextView (buttons included, as they extend it)
		// gives its text in brackets, another leaf gives its content description in parentheses,
		// and a group joins its children's results.
		if (view.getVisibility() != View.VISIBLE)
			return "";
		if (view instanceof TextView)
			return "[" + ((TextView) view).getText() + "] ";
		if (!(view instanceof ViewGroup))
			return view.getContentDescription() != null ? "(" + view.getContentDescription() + ") " : "";
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			text.append(texts(((ViewGroup) view).getChildAt(i)));
		return text.toString();
	}
}
