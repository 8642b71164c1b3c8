package com.dalrenex.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;

import java.io.File;

public class LoginTest extends AppTestBase {

  @Test
  public void loginShowsTheRootAndTheFullName() throws Exception {
    new File(serverRoot, "alice/Photos").mkdirs();
    MainActivity activity = login();
    assertTrue(names(currentList(activity)).contains("Photos"));
    assertEquals("Alice Smith", ((TextView) activity.findViewById(R.id.drawerTitle)).getText().toString());
  }
}
