package com.jrummyapps.android.files.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;

import com.jrummyapps.android.app.ActivityTracker;
import com.jrummyapps.safetynetchecker.TestSupport;
import com.jrummyapps.safetynetchecker.activities.MainActivity;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StorageAccessTest {

  private ActivityController<MainActivity> controller;

  @After public void tearDown() {
    controller.pause().stop().destroy();
  }

  /** Job: with no granted tree, document access is refused (the user is asked and cancels). */
  @Test public void refusesDocumentsWithoutAGrantedTree() throws Exception {
    File file = File.createTempFile("doc", ".txt");
    // the main thread can't wait for the user: refused at once
    assertNull(StorageAccess.getInstance().findDocument(file));

    // the tracker is registered with the first app of the sandbox; this test's app is new
    ActivityTracker.register(RuntimeEnvironment.getApplication());
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    AtomicReference<Object> result = new AtomicReference<>();
    Thread thread = new Thread(() -> {
      try {
        result.set(StorageAccess.getInstance().openInputStream2(file));
      } catch (IOException e) {
        result.set(e);
      }
    });
    thread.start();
    AtomicReference<DialogFragment> asked = new AtomicReference<>();
    TestSupport.await(() -> {
      asked.set((DialogFragment) controller.get().getFragmentManager()
          .findFragmentByTag("RequestStoragePermissionDialog"));
      return asked.get() != null && thread.getState() == Thread.State.WAITING;
    });
    AlertDialog dialog = (AlertDialog) asked.get().getDialog();
    assertTrue(dialog.isShowing());
    dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
    TestSupport.await(() -> result.get() != null);
    assertTrue(String.valueOf(result.get()), result.get() instanceof IOException);
  }
}
