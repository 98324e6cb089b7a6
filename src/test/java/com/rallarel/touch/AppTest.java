/*
 * Reads the app name from the packaged strings, then asks the content resolver for the update
 * file's type, which only resolves if the manifest registers a provider for the
 * com.rallarel.touch.templeupdates authority.
 */
package com.rallarel.touch;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** How the app is joined: its packaged resources and the provider its manifest registers. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
  @Test public void manifestAndResourcesJoinTheApp() {
    Context app = RuntimeEnvironment.getApplication();
    assertEquals("Temple", app.getString(R.string.app_name));
    assertEquals("application/vnd.android.package-archive", app.getContentResolver().getType(
        Uri.parse("content://com.rallarel.touch.templeupdates/temple-update.apk")));
  }
}
