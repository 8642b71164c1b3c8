package com.dalrenex.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

  @Test
  public void firstStartShowsTheLoginForm() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    for (int id : new int[]{R.id.loginUser, R.id.loginPassword, R.id.loginAP, R.id.checkBoxKeepSignedIn, R.id.loginBtn})
      assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
    assertEquals(View.GONE, activity.findViewById(R.id.twofactorui).getVisibility());
    assertTrue(((TextView) activity.findViewById(R.id.textViewVersion)).getText().toString().startsWith("Version"));
  }
}
