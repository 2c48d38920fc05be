/*
 * Drives Updater through the headless base. Each test starts from an empty working folder and a
 * fresh copy of the bundled data on the served side, and watches the analytics events that
 * HeadlessAppTest records along with the files in the working folder. A higher served version must
 * be downloaded, unpacked into data with dataTmp removed, and followed by a pack reload that shows
 * an edited manifest title. An equal version must stop after the version check. A zip holding a
 * ../ entry, passed straight to DownloadListener, must be refused without writing anywhere.
 */
package com.ellaria.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.net.HttpStatus;
import com.ellaria.core.Prefs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

/** Data updates: Updater against the stand-in pack host. */
public class DataUpdateTest extends HeadlessAppTest {

  /**
   * Replaces only the version file in the served copy; the rest stays as the bundled data.
   */
  private static void serve(String versionFile) throws Exception {
    Files.write(new File(served, "dataVersion.json").toPath(), versionFile.getBytes(StandardCharsets.UTF_8));
  }

  private static void checkForUpdates() throws Exception {
    Prefs.writeLong("updateCheckTime", 0);
    // Posted to the headless app's thread and awaited there, as checkForUpdates runs on the render
    // thread in the app.
    DesktopAppTest.run(() -> {
      new Updater().checkForUpdates();
      return null;
    });
  }

  @Test
  public void aNewerVersionIsDownloadedSwappedInAndThePacksReloaded() throws Exception {
    File manifest = new File(served, "manifest.json");
    String text = new String(Files.readAllBytes(manifest.toPath()), StandardCharsets.UTF_8);
    // Renames the first pack in the served manifest, so a reload after the swap can be seen in
    // Packs.get(0).title().
    Files.write(manifest.toPath(), text.replace("Starter Stories", "Starter Stories Plus").getBytes(StandardCharsets.UTF_8));
    // Version 2 must count as newer than the bundled data; the equal-version test relies on that
    // data staying unchanged.
    serve("{\"version\": 2, \"updateMessage\": \"\"}");

    checkForUpdates();
    waitFor("the update", () -> logged("dataUpdateSuccessful"));
    assertTrue(Gdx.files.local("data/dataVersion.json").readString().contains("\"version\": 2"));
    // A file other than the version file shows that the whole folder arrived.
    assertTrue(Gdx.files.local("data/daily/week01.json").exists());
    assertFalse(Gdx.files.local("dataTmp").exists());
    assertEquals("Starter Stories Plus", Packs.get(0).title());
  }

  @Test
  public void anEqualVersionDownloadsNothing() throws Exception {
    checkForUpdates();
    waitFor("the version check", () -> logged("dataVersionCheckSuccessful"));
    // An absence cannot be waited for, so this pause gives a wrongly started download time to log
    // its event.
    Thread.sleep(500);
    assertFalse(logged("newDataDownloadInitiated"));
    assertFalse(Gdx.files.local("data").exists());
  }

  @Test
  public void aZipEntryOutsideTheTargetFolderIsRefused() throws Exception {
    // An in-memory zip with a valid version file followed by an entry whose path climbs out of the
    // target folder.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ZipOutputStream zip = new ZipOutputStream(bytes);
    zip.putNextEntry(new ZipEntry("dataVersion.json"));
    zip.write("{\"version\": 2}".getBytes(StandardCharsets.UTF_8));
    zip.putNextEntry(new ZipEntry("../escaped.txt"));
    zip.write('x');
    zip.close();
    final byte[] reply = bytes.toByteArray();

    // The listener is called directly with a 200 response and no network; as an inner class it
    // needs an Updater instance, hence the qualified new.
    new Updater().new DownloadListener().handleHttpResponse(new Net.HttpResponse() {
      public byte[] getResult() {
        return reply;
      }

      public String getResultAsString() {
        // ISO-8859-1 maps every byte to one char, so the string form keeps the bytes one to one.
        return new String(reply, StandardCharsets.ISO_8859_1);
      }

      public InputStream getResultAsStream() {
        return new ByteArrayInputStream(reply);
      }

      public HttpStatus getStatus() {
        return new HttpStatus(200);
      }

      public String getHeader(String name) {
        return null;
      }

      public Map<String, List<String>> getHeaders() {
        return null;
      }
    });
    // The refusal shows up as the stage-1 exception event.
    assertTrue(logged("dataUpdateStage1Exception"));
    assertFalse(new File(DesktopAppTest.WORK, "escaped.txt").exists());
    // dataTmp remains but is empty, so the valid entry written before the bad one was removed too.
    assertEquals(0, Gdx.files.local("dataTmp").list().length);
    // An empty task that returns only after runnables posted earlier have run, so any queued
    // follow-up step has finished before data is checked.
    DesktopAppTest.run(() -> null);
    assertFalse(Gdx.files.local("data").exists());
  }
}
