package com.example.xfexamapproval;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (not a test): does the launcher's part under Robolectric. Starts the app's launcher
 * activity, taps the button that -Dbutton names (btnLocal when none), starts the activity that the
 * tap asks for, and prints what each screen shows.
 * Run: mvn -q test -Dtest=Launch -Dbutton=btnRemote
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void launch() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Activity welcome = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		String button = System.getProperty("button", "btnLocal");
		System.out.println("tap " + button);
		welcome.findViewById(app.getResources().getIdentifier(button, "id", app.getPackageName())).performClick();
		start(shadowOf(welcome).getNextStartedActivity());
	}

	@SuppressWarnings("unchecked")
	private static Activity start(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		System.out.println("== " + type.getSimpleName() + " (" + activity.getTitle() + ")");
		show(activity.getWindow().getDecorView());
		return activity;
	}

	private static void show(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String name = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
		if (view instanceof WebView) {
			System.out.println("  " + name + ": " + shadowOf((WebView) view).getLastLoadedUrl());
		} else if (view instanceof TextView && !name.isEmpty()) {
			System.out.println("  " + name + ": [" + ((TextView) view).getText() + "]");
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				show(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
