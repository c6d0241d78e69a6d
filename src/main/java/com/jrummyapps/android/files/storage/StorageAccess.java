package com.jrummyapps.android.files.storage;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.provider.DocumentFile;

import com.jrummyapps.android.app.ActivityTracker;
import com.jrummyapps.android.app.AppContext;
import com.jrummyapps.android.files.CachedFile;
import com.jrummyapps.android.resources.AppResources;
import com.jrummyapps.android.storage.MountPoint;
import com.jrummyapps.android.storage.StorageUtils;
import com.jrummyapps.android.util.DocumentIds;
import com.jrummyapps.android.util.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p> Works in conjunction with {@link DocumentFile DocumentFile} to access storage areas (ie. external storage) on
 * Android Lollipop. </p>
 * <p> A {@link DocumentFile DocumentFile} is not a {@link java.io.File File} and thus cannot be accessed with java
 * {@link java.io.FileInputStream FileInputStream} or {@link java.io.FileOutputStream FileOutputStream}. Use {@link
 * android.content.ContentResolver ContentResolver} to open a stream to a {@link DocumentFile DocumentFile}. </p>
 *
 * <p> The following sample code will return a {@link DocumentFile DocumentFile} of a file in an external volume.
 *
 * <pre>
 * {@code
 *
 *    DocumentFile document = StorageAccess.getInstance().findOrCreateDocument(file);
 *
 * }
 * </pre>
 *
 * <p> To read a {@link DocumentFile DocumentFile} from an external volume: </p>
 *
 * <pre>
 * {@code
 *
 *    DocumentFile document = StorageAccess.getInstance().findOrCreateDocument(file);
 *    InputStream is = ContentResolver.openInputStream(document.getUri());
 *
 * }
 * </pre>
 *
 * <p> To write a {@link DocumentFile DocumentFile} to an external volume: </p>
 *
 * <pre>
 * {@code
 *
 *    DocumentFile document = StorageAccess.getInstance().findOrCreateDocument(file);
 *    OutputStream os = ContentResolver.openOutputStream(document.getUri());
 *
 * }
 * </pre>
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class StorageAccess {

  private final Map<String, DocumentFile> documentCache = Collections.synchronizedMap(new HashMap<>());
  private final UriHolder lock = new UriHolder();

  /**
   * Created eagerly, so every caller shares one volume cache and one permission handshake.
   */
  private static final StorageAccess instance = new StorageAccess();

  public static StorageAccess getInstance() {
    return instance;
  }

  /**
   * Finds a {@link DocumentFile DocumentFile} for a {@link File file}. This allows access to any location on
   * external storage using the Android storage access framework.
   *
   * @param file The {@link File file}
   * @return DocumentFile or <b>null</b>
   */
  public DocumentFile findDocument(File file) {
    // The storage access framework tree APIs used here need Lollipop, so older releases always get
    // null.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      return null;
    }
    String path = file.getAbsolutePath();
    MountPoint mountPoint = MountPoint.forPath(path);
    if (mountPoint == null) {
      return null;
    }
    DocumentFile document = getDocumentForVolume(mountPoint);
    if (document == null) {
      return null;
    }
    // The volume root itself needs no traversal.
    if (path.equals(mountPoint.getPath())) {
      return document;
    }

    String[] segments;
    try {
      // Strips the mount path and its separator, e.g. mount "/storage/sdcard1" and path
      // "/storage/sdcard1/Music/a.mp3" give ["Music", "a.mp3"]. Throws, and so returns null, when
      // the path is not longer than the mount path.
      segments = path.substring(mountPoint.getPath().length() + 1).split(File.separator);
    } catch (IndexOutOfBoundsException e) {
      return null;
    }

    // travel down the tree to find the "real" document
    for (String segment : segments) {
      // Nothing is created here; any missing segment ends the walk with null.
      document = document.findFile(segment);
      if (document == null) {
        return null;
      }
    }

    return document;
  }

  /**
   * Finds a {@link DocumentFile DocumentFile} for a {@link File file}. This allows access to any location on
   * external storage using the Android storage access framework. The underlying file structure will be created if
   * it does not exist.
   *
   * @param file The {@link File file}
   * @return <b>null</b> if error, otherwise creates file structure and returns DocumentFile
   */
  public DocumentFile findOrCreateDocument(File file) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      return null;
    }
    String path = file.getAbsolutePath();
    MountPoint mountPoint = MountPoint.forPath(path);
    if (mountPoint == null) {
      return null;
    }
    DocumentFile document = getDocumentForVolume(mountPoint);
    if (document == null) {
      return null;
    }
    if (path.equals(mountPoint.getPath())) {
      return document;
    }

    String[] segments;
    try {
      segments = path.substring(mountPoint.getPath().length() + 1).split(File.separator);
    } catch (IndexOutOfBoundsException e) {
      return null;
    }

    // travel down the tree to find the "real" document
    for (int i = 0; i < segments.length; i++) {
      String segment = segments[i];
      DocumentFile child = document.findFile(segment);
      if (child == null) {
        // create the document
        if (i == segments.length - 1) {
          String mimeType = DocumentIds.getInstance().getMimeType(file);
          child = document.createFile(mimeType, segment);
        } else {
          child = document.createDirectory(segment);
        }
      }
      document = child;
      if (document == null) {
        return null;
      }
    }

    return document;
  }

  /**
   * Open an {@link InputStream InputStream} to a {@link File file}. This allows access to any location
   * on external storage using the Android storage access framework.
   *
   * @param file The {@link File file}
   * @return An input stream for the file
   */
  public InputStream openInputStream(File file) throws IOException {
    DocumentFile document;
    // Existing files are only looked up; a missing file is created empty before the stream is
    // opened.
    if (file.exists()) {
      document = findDocument(file);
    } else {
      document = findOrCreateDocument(file);
    }
    if (document == null) {
      throw new IOException("Error creating or finding document for " + file);
    }
    ContentResolver contentResolver = AppContext.getAppContext().getContentResolver();
    return contentResolver.openInputStream(document.getUri());
  }

  /**
   * Wakes the thread waiting in getDocumentForVolume. A null uri means the request ended without a
   * grant and makes that thread give up.
   */
  public void setPermissionUri(Uri uri) {
    synchronized (lock) {
      lock.uri = uri;
      lock.notify();
    }
  }

  /**
   * Look for a {@link DocumentFile DocumentFile} matching a {@link MountPoint mount point}, asking the user for
   * access if no permission was granted yet.
   *
   * @param mountPoint The {@link MountPoint mount point} to match.
   * @return A matching {@link DocumentFile DocumentFile} if one exists.
   */
  private DocumentFile getDocumentForVolume(MountPoint mountPoint) {
    String path = mountPoint.getPath();
    // Once a volume is cached, later calls skip both the persisted-permission lookup and the
    // dialog.
    if (documentCache.containsKey(path)) {
      return documentCache.get(path);
    }

    // Look for an existing URI
    Uri uri = findPersistedUri(mountPoint);
    if (uri != null) {
      return cacheDocument(uri, path);
    }

    // This thread blocks while the dialog is shown, so it can't be the UI thread
    if (Looper.getMainLooper() == Looper.myLooper()) {
      Logger.error("Cannot request the storage permission from the UI thread.");
      return null;
    }

    String storageLabel = StorageUtils.getStorageLabel(new CachedFile(path));
    int messageId = AppResources.StringIds.storage_manager_permission_message;

    // Keep asking until the user grants access to the right volume or cancels
    while (true) {
      try {
        // Block this thread until the Activity confirms permission or cancels
        synchronized (lock) {
          // Posted while holding the lock, so its answer can't come before this thread waits.
          AppContext.getMainHandler().post(new ShowPermissionDialogTask(storageLabel, messageId));
          // wait releases the lock until setPermissionUri calls notify. A null uri covers cancel,
          // no foreground activity and no document picker, and is turned into an interrupt so the
          // method returns null.
          lock.wait();
          if (lock.uri == null) {
            throw new InterruptedException();
          }
          // The picked tree must be the directory of this volume. Otherwise the dialog is shown
          // again with the error message instead of the first prompt.
          uri = matchUri(lock.uri, path);
          if (uri != null) {
            return cacheDocument(uri, path);
          }
          messageId = AppResources.StringIds.storage_manager_permission_error;
        }
      } catch (IllegalStateException e) {
        Logger.error("Error showing dialog. Did the Activity get destroyed?", e);
      } catch (InterruptedException e) {
        Logger.warn("Requesting the storage permission was interrupted.", e);
        return null;
      }
    }
  }

  /**
   * Look for a {@link Uri persisted URI} for a {@link MountPoint mount point}.
   *
   * @param mountPoint The {@link MountPoint mount point} to look for.
   * @return The {@link Uri persisted URI} for a {@link MountPoint mount point}.
   */
  private Uri findPersistedUri(MountPoint mountPoint) {
    ContentResolver contentResolver = AppContext.getAppContext().getContentResolver();
    List<UriPermission> permissionList = contentResolver.getPersistedUriPermissions();
    String path = mountPoint.getPath();
    for (UriPermission permission : permissionList) {
      Uri uri = matchPermission(permission, path);
      if (uri != null) {
        return uri;
      }
    }
    return null;
  }

  /**
   * Match a {@link UriPermission URI permission}. This will only match a persisted write {@link UriPermission URI
   * permission}.
   *
   * @param permission The {@link UriPermission URI permission} to match.
   * @param path       The {@link File file} location.
   * @return The URI if one was found, otherwise {@code null}.
   */
  private Uri matchPermission(UriPermission permission, String path) {
    // Only write grants count, since documents may have to be created under the tree.
    if (!permission.isWritePermission()) {
      return null;
    }
    return matchUri(permission.getUri(), path);
  }

  private Uri matchUri(Uri uri, String path) {
    DocumentFile dir = DocumentFile.fromTreeUri(AppContext.getAppContext(), uri);
    if (dir == null) {
      return null;
    }
    File raw = new File(path);
    // The picked tree root is accepted only when its name and last-modified time both equal those
    // of the volume directory.
    if (!raw.getName().equals(dir.getName())) {
      return null;
    }
    if (raw.lastModified() != dir.lastModified()) {
      return null;
    }
    return uri;
  }

  /**
   * Take a persistable {@link UriPermission URI permission}.
   *
   * @param uri        The {@link Uri URI} of the document to cache.
   * @param mountPoint The path of the storage volume.
   * @return DocumentFile
   */
  private DocumentFile cacheDocument(Uri uri, String mountPoint) {
    ContentResolver contentResolver = AppContext.getAppContext().getContentResolver();
    int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
    // Persisting the grant keeps it after a restart, so findPersistedUri finds it without asking
    // again.
    contentResolver.takePersistableUriPermission(uri, takeFlags);
    DocumentFile directory = DocumentFile.fromTreeUri(AppContext.getAppContext(), uri);
    documentCache.put(mountPoint, directory);
    return directory;
  }

  /**
   * Serves as both the monitor and the slot that carries the picked uri between threads.
   */
  final class UriHolder {
    Uri uri;
  }

  private final class ShowPermissionDialogTask implements Runnable {

    private final String storageLabel;
    private final int messageId;

    ShowPermissionDialogTask(String storageLabel, int messageId) {
      this.storageLabel = storageLabel;
      this.messageId = messageId;
    }

    @Override public void run() {
      Activity activity = ActivityTracker.getInstance().getForegroundActivity();
      // With no activity to host the dialog, the waiting thread is released at once instead of
      // blocking forever.
      if (activity == null) {
        setPermissionUri(null);
      } else {
        PermissionDialogFragment.newInstance(storageLabel, messageId)
            .show(activity.getFragmentManager(), "RequestStoragePermissionDialog");
      }
    }
  }


  public static class PermissionDialogFragment extends DialogFragment {

    public static PermissionDialogFragment newInstance(String storageLabel, int messageResId) {
      PermissionDialogFragment instance = new PermissionDialogFragment();
      Bundle args = new Bundle();
      args.putInt("title_res_id", messageResId);
      args.putString("storage_label", storageLabel);
      instance.setArguments(args);
      return instance;
    }

    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
      String storageLabel = getArguments().getString("storage_label");
      int messageResId = getArguments()
          .getInt("title_res_id", AppResources.StringIds.storage_manager_permission_message);
      // Back and outside taps are disabled so the waiting thread is only released through the
      // buttons.
      setCancelable(false);
      return new AlertDialog.Builder(getActivity()).setCancelable(false)
          .setTitle(AppResources.StringIds.storage_manager_permission_title)
          .setMessage(getString(messageResId, storageLabel, AppContext.getAppLabel()))
          .setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              StorageAccess.getInstance().setPermissionUri(null);
            }
          })
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              try {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                // Limits the picker to on-device storage and asks for a persistable read and write
                // grant.
                intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // BaseActivity hands the result for request code 69 to setPermissionUri.
                getActivity().startActivityForResult(intent, 69);
              } catch (ActivityNotFoundException e) {
                // No app can pick a document tree, so the waiting thread is released with null.
                StorageAccess.getInstance().setPermissionUri(null);
              }
            }
          })
          .create();
    }
  }

}
