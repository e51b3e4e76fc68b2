/*
 * Launches whichever activity the package manager reports as the app's launcher, with its launch
 * intent, then prints its title, status text, scan button text and each device list row to
 * standard output. It asserts nothing.
 */
package com.garrivik.print;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host, Robolectric: the manifest's launcher activity, and prints its screen.
 * mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		// The launch intent is resolved from the manifest, so the test follows whichever activity
		// is marked as the launcher.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.garrivik.print");
		// The component's class is loaded by name and must be an Activity subclass; setup runs
		// create, start and resume.
		Activity activity = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		System.out.println("title:  " + activity.getTitle());
		System.out.println("status: " + ((TextView) activity.findViewById(R.id.status)).getText());
		System.out.println("button: " + ((Button) activity.findViewById(R.id.button_scan)).getText());
		ListView devices = activity.findViewById(R.id.devices);
		// Prints every row the list holds after launch.
		for (int i = 0; i < devices.getCount(); i++) {
			System.out.println("list:   " + devices.getItemAtPosition(i));
		}
	}
}
