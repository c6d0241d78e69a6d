/*
 * Runs FileLister on a real temporary directory and parses fixed sample lines from three ls
 * flavours, checking paths, sizes, links, owners, permissions and dates. A third test lists the
 * root folder's known children. TestSupport.sh supplies stat and id output from the host to
 * compare against.
 */
package com.jrummyapps.android.root.listing;

import static com.jrummyapps.safetynetchecker.TestSupport.sh;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jrummyapps.android.files.CachedFile;
import com.jrummyapps.android.files.FilePermission;
import com.jrummyapps.android.files.SystemFileLister;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileListerTest {

  /**
   * Reads one Calendar field of a timestamp in the default time zone, the zone the parsed dates
   * are checked in.
   */
  static int field(long time, int field) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(time);
    return calendar.get(field);
  }

  /** Job: a real busybox listing of a temp dir through FileLister parses into LsEntry. */
  @Test public void listsARealDirectory() throws Exception {
    File dir = Files.createTempDirectory("ls").toFile();
    File file = new File(dir, "a b.txt");
    Files.write(file.toPath(), "hello\n".getBytes());
    new File(dir, "sub").mkdir();
    // The link's target is relative, so it resolves inside dir, and its canonical path is the real
    // file's path.
    Files.createSymbolicLink(new File(dir, "link").toPath(), new File("a b.txt").toPath());
    File suid = new File(dir, "suid");
    suid.createNewFile();
    // 4644 sets setuid with no owner execute, a case ls shows as a capital S.
    sh("chmod 4644 '" + suid + "'");

    Map<String, LsEntry> byName = new HashMap<>();
    for (LsEntry entry : FileLister.listFiles(false, dir.getPath())) {
      byName.put(entry.name, entry);
    }
    // Exactly four entries are expected: the file, sub, link and suid, with no "." or "..".
    assertEquals(byName.keySet().toString(), 4, byName.size());
    LsEntry a = byName.get("a b.txt");
    assertEquals(file.getPath(), a.path);
    // "hello\n" is six bytes.
    assertEquals(6, a.size);
    // ls shows minutes
    assertTrue(Math.abs(file.lastModified() - a.lastModified) < 60000);
    assertTrue(byName.get("sub").isDirectory);
    assertTrue(byName.get("link").isSymlink);
    assertEquals(file.getPath(), byName.get("link").canonicalPath);
    // the listed permissions give stat's mode, setuid without execute included
    FilePermission permission = FilePermission.fromFileInfo(byName.get("suid"));
    // stat's %A gives the symbolic form and %a the octal. For this file they are "-rwSr--r--" and
    // "4644".
    assertEquals(sh("stat -c %A '" + suid + "'"), permission.permissions);
    assertEquals(sh("stat -c %a '" + suid + "'"), permission.octalMode);
    // The test created the file, so its owner is the current user.
    assertEquals(Integer.parseInt(sh("id -u")), permission.uid);

    // findFile lists one path. /dev/null is a character device, so its type is 'c'.
    LsEntry devNull = FileLister.findFile("/dev/null");
    assertEquals('c', devNull.fileType);
    assertEquals("/dev/null", devNull.path);
  }

  /** Fixed lines of each ls flavour: sizes, links, owners by name, and dates. */
  @Test public void parsesEachFlavour() throws Exception {
    // toolbox: no link count, ISO dates, owners by name
    LsLineParser toolbox = new ToolboxLsParser(false);
    // The "1,   3" device numbers take the size column, so the size parses as 0.
    LsEntry dev = toolbox.parseLine("/dev", "crw-rw-rw- root     root       1,   3 2016-07-08 12:19 null");
    assertEquals("/dev/null", dev.path);
    assertEquals(0, dev.size);
    // A toolbox link line has no size column, and the target after "->" becomes canonicalPath.
    LsEntry sdcard = toolbox.parseLine("/", "lrwxrwxrwx root     shell             2016-07-08 12:19 sdcard -> /storage/self/primary");
    assertEquals("/storage/self/primary", sdcard.canonicalPath);
    // The group is given by name, and "shell" must map to gid 2000.
    assertEquals(2000, FilePermission.fromFileInfo(sdcard).gid);
    assertEquals(19, field(sdcard.lastModified, Calendar.MINUTE));

    // toybox: link count, ISO dates
    LsEntry spaces = new LinkCountLsParser(false)
        .parseLine("/sdcard", "-rw-rw---- 1 root sdcard_rw 1234 2016-07-08 12:19 my file.txt");
    assertEquals("/sdcard/my file.txt", spaces.path);
    assertEquals(1234, spaces.size);

    // busybox: inode, month names; a recent date keeps its time, an old one its year
    LsLineParser busybox = new LegacyDateLsParser(false);
    // A leading inode comes before the mode. A date with no year takes the current year and keeps
    // its time.
    LsEntry recent = busybox.parseLine("/data", " 12 drwxrwx--x    2 1000     1000          4096 Jul  8 12:19 app dir");
    assertEquals("app dir", recent.name);
    assertEquals(12, recent.inode);
    assertTrue(recent.isDirectory);
    assertEquals(Calendar.getInstance().get(Calendar.YEAR), field(recent.lastModified, Calendar.YEAR));
    assertEquals(12, field(recent.lastModified, Calendar.HOUR_OF_DAY));
    assertEquals(19, field(recent.lastModified, Calendar.MINUTE));
    // A year in place of the time marks an old date. The "7,   0" device numbers again leave the
    // size at 0.
    LsEntry old = busybox.parseLine("/dev/block", "brw-------    1 0        0           7,   0 Jul  8  2016 loop0");
    assertEquals(0, old.size);
    assertEquals(2016, field(old.lastModified, Calendar.YEAR));
    assertEquals(8, field(old.lastModified, Calendar.DAY_OF_MONTH));
  }

  /** An unreadable root folder lists its well-known children that exist, each once. */
  @Test public void listsTheRootFoldersKnownChildrenOnce() {
    Set<String> names = new HashSet<>();
    for (CachedFile child : SystemFileLister.listRootChildren(new CachedFile("/"))) {
      // add returns false on a repeated name, which fails the test and reports that child's path.
      assertTrue(child.getPath(), names.add(child.getName()));
    }
    assertTrue(names.toString(), names.contains("root") && names.contains("sbin"));
  }
}
