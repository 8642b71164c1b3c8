/*
 * Checks that a first start shows the login form with its version line, and that with external
 * storage unmounted the app keeps both config roots in its cache directory.
 */
package com.dalrenex.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

public class StartTest extends AppTestBase {

  @Test
  public void firstStartShowsTheLoginForm() {
    MainActivity activity = start();
    // All five login controls must be visible, while the two-factor section stays hidden.
    for (int id : new int[]{R.id.loginUser, R.id.loginPassword, R.id.loginAP, R.id.checkBoxKeepSignedIn, R.id.loginBtn})
      assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
    assertEquals(View.GONE, activity.findViewById(R.id.twofactorui).getVisibility());
    assertTrue(((TextView) activity.findViewById(R.id.textViewVersion)).getText().toString().startsWith("Version"));
  }

  @Test
  public void unmountedStorageKeepsTheSettingsInTheAppsCache() {
    // Set before start(), so the storage state is already in place when the activity chooses the
    // config roots.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
    MainActivity activity = start();
    assertTrue(GladSettings.GetConfigRoot().startsWith(activity.getCacheDir().getPath()));
    assertTrue(GladFileMgr.GetConfigRoot().startsWith(activity.getCacheDir().getPath()));
  }
}
