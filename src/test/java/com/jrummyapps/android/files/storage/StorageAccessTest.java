/*
 * Drives StorageAccess through its request for document access under Robolectric. A worker thread
 * opens a file on its own volume while the test acts as the user, answering the
 * RequestStoragePermissionDialog and the folder picker. FileDocuments serves the machine's file
 * system as the tree the picker returns, with paths as document ids. read starts a worker that
 * puts a stream or an IOException into a shared AtomicReference. open waits until that worker is
 * parked and a new dialog is showing. The controller field holds the activity so tearDown can take
 * it down.
 */
package com.jrummyapps.android.files.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import com.jrummyapps.android.app.ActivityTracker;
import com.jrummyapps.android.storage.MountPoint;
import com.jrummyapps.safetynetchecker.TestSupport;
import com.jrummyapps.safetynetchecker.activities.MainActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StorageAccessTest {

  /**
   * FileDocuments is registered under this authority, and the picked tree URI is built with it, so
   * the two must match.
   */
  private static final String AUTHORITY = "com.example.documents";

  private ActivityController<MainActivity> controller;

  @After public void tearDown() {
    // The controller stays null when the test stops before building the activity.
    if (controller != null) controller.pause().stop().destroy();
  }

  /** The folder picker's side: this machine's files as a document tree, their paths as ids. */
  public static class FileDocuments extends ContentProvider {
    @Override public boolean onCreate() {
      return true;
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args,
        String order) {
      // The document id is the absolute path itself, so no lookup table is needed.
      File file = new File(DocumentsContract.getDocumentId(uri));
      MatrixCursor cursor = new MatrixCursor(projection);
      // A URI ending in "children" lists the directory's files. Any other URI yields one row for
      // the file itself.
      for (File each : uri.getLastPathSegment().equals("children") ? file.listFiles()
          : new File[]{file}) {
        // The keyed add fills only columns in the requested projection, and other columns are
        // skipped.
        cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, each.getPath())
            .add(Document.COLUMN_DISPLAY_NAME, each.getName())
            .add(Document.COLUMN_LAST_MODIFIED, each.lastModified());
      }
      return cursor;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode)
        throws FileNotFoundException {
      // The mode argument is ignored, and every file opens read-only.
      return ParcelFileDescriptor.open(new File(DocumentsContract.getDocumentId(uri)),
          ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) {
      return null;
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
      return null;
    }

    @Override public int delete(Uri uri, String selection, String[] args) {
      return 0;
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
      return 0;
    }
  }

  /** Opens the file on a worker thread, as the app must (the user is asked): its stream or error. */
  private static Thread read(File file, AtomicReference<Object> result) {
    // The result is cleared first, so waiting for a non-null value waits for this call's answer
    // and not a stale one.
    result.set(null);
    Thread thread = new Thread(() -> {
      try {
        // openInputStream blocks this thread while the user is asked. That is why it runs off the
        // test thread.
        result.set(StorageAccess.getInstance().openInputStream(file));
      } catch (IOException e) {
        // The exception is stored rather than thrown, so the test thread can assert that the
        // request was refused.
        result.set(e);
      }
    });
    thread.start();
    return thread;
  }

  /** Opens the file on a worker thread; waits for the dialog. */
  private AlertDialog open(File file, AtomicReference<Object> result, DialogFragment previous) {
    Thread thread = read(file, result);
    AtomicReference<DialogFragment> asked = new AtomicReference<>();
    // Waits for a dialog fragment that differs from the previous one while the worker is WAITING.
    // Otherwise an earlier dialog still held by the fragment manager could be mistaken for the new
    // request.
    TestSupport.await(() -> {
      asked.set((DialogFragment) controller.get().getFragmentManager()
          .findFragmentByTag("RequestStoragePermissionDialog"));
      return asked.get() != null && asked.get() != previous
          && thread.getState() == Thread.State.WAITING;
    });
    // The fragment's dialog is an AlertDialog, so its buttons can be clicked directly.
    AlertDialog dialog = (AlertDialog) asked.get().getDialog();
    assertTrue(dialog.isShowing());
    return dialog;
  }

  /**
   * Job: document access asks the user for the volume's tree: refused with no activity to ask
   * from or when the user cancels,
   * granted with the tree the folder picker hands back to the activity.
   */
  @Test public void asksForTheVolumeTreeAndUsesThePickedOne() throws Exception {
    // on a volume of its own, as removable storage is
    File file = File.createTempFile("doc", ".txt", new File("/dev/shm"));
    file.deleteOnExit();
    // These five bytes are read back at the end to prove the picked tree opened the real file.
    Files.write(file.toPath(), "hello".getBytes());
    // the main thread can't wait for the user: refused at once
    assertNull(StorageAccess.getInstance().findDocument(file));

    // no activity to ask from: refused, also when the refusal comes before the worker waits
    ReflectionHelpers.setField(ActivityTracker.getInstance(), "foreground", null);
    AtomicReference<Object> result = new AtomicReference<>();
    // Holding StorageAccess's lock keeps the worker out of getDocumentForVolume until the main
    // looper has run.
    synchronized (ReflectionHelpers.<Object>getField(StorageAccess.getInstance(), "lock")) {
      Thread worker = read(file, result);
      // the worker waits for this lock, which the refusal needs too
      TestSupport.await(() -> worker.getState() == Thread.State.BLOCKED
          && worker.getStackTrace()[0].getMethodName().equals("getDocumentForVolume"));
      // Queued main-thread work runs while the lock is still held, so the refusal is in place
      // before the worker can wait.
      shadowOf(Looper.getMainLooper()).idle();
    }
    // Leaving the synchronized block frees the worker, which then meets the refusal and stores an
    // IOException.
    TestSupport.await(() -> result.get() != null);
    assertTrue(String.valueOf(result.get()), result.get() instanceof IOException);

    // the tracker is registered with the first app of the sandbox; this test's app is new
    ActivityTracker.register(RuntimeEnvironment.getApplication());
    // setup takes the activity to resumed, so it can host the permission dialog.
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    AlertDialog dialog = open(file, result, null);
    // The neutral button cancels, and the waiting worker gets an IOException.
    dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
    TestSupport.await(() -> result.get() != null);
    assertTrue(String.valueOf(result.get()), result.get() instanceof IOException);

    // The provider is registered only now, so the earlier requests had no tree to resolve.
    Robolectric.buildContentProvider(FileDocuments.class).create(AUTHORITY);
    // The first dialog is kept so that open waits for a newer one and not this one.
    DialogFragment first = (DialogFragment) controller.get().getFragmentManager()
        .findFragmentByTag("RequestStoragePermissionDialog");
    // The positive button asks for the picker. Idling the main looper then runs the click so the
    // picker intent is started.
    open(file, result, first).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    ShadowActivity.IntentForResult picker =
        shadowOf(controller.get()).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
    // The tree is rooted at the mount point holding the file, which is the volume StorageAccess
    // asked for.
    Uri tree = DocumentsContract.buildTreeDocumentUri(AUTHORITY,
        MountPoint.forPath(file.getPath()).getPath());
    // Delivering RESULT_OK with the tree URI lets the activity hand the grant to the waiting
    // worker.
    shadowOf(controller.get()).receiveResult(picker.intent, Activity.RESULT_OK,
        new Intent().setData(tree));
    TestSupport.await(() -> result.get() != null);
    assertTrue(String.valueOf(result.get()), result.get() instanceof InputStream);
    // try-with-resources closes the stream once its bytes are checked.
    try (InputStream in = (InputStream) result.get()) {
      assertEquals("hello", new String(in.readAllBytes()));
    }
  }
}
