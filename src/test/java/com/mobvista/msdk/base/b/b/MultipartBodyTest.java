package com.mobvista.msdk.base.b.b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MultipartBodyTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void partsComeOutInOrderBetweenBoundariesWithProgress() throws Exception {
    File file = tmp.newFile("photo.png");
    byte[] fileBytes = new byte[10000];
    for (int i = 0; i < fileBytes.length; i++) fileBytes[i] = (byte) ('a' + i % 26);
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write(fileBytes);
    }
    final int[] last = {-1, -1};
    final int[] calls = {0};
    e body = new e(new g() {
      @Override
      public void a(int bytesWritten, int totalLength) {
        assertTrue(bytesWritten >= last[0]);
        last[0] = bytesWritten;
        last[1] = totalLength;
        calls[0]++;
      }
    });
    body.a("app_id", "42");
    body.a("upload", file, "photo.png", "image/png");
    body.a("log", "log.txt", new ByteArrayInputStream("stream-part".getBytes()), "text/plain");

    ByteArrayOutputStream written = new ByteArrayOutputStream();
    body.writeTo(written);
    String text = new String(written.toByteArray(), StandardCharsets.ISO_8859_1);

    assertEquals(body.getContentLength(), written.size());
    assertEquals(written.size(), last[0]);
    assertEquals(written.size(), last[1]);
    assertTrue(calls[0] > 3);

    String boundary = body.getContentType().getValue().replace("multipart/form-data; boundary=", "");
    int param = text.indexOf("name=\"app_id\"");
    int stream = text.indexOf("filename=\"log.txt\"");
    int filePart = text.indexOf("filename=\"photo.png\"");
    assertTrue(text.startsWith("--" + boundary + "\r\n"));
    assertTrue(param > 0 && param < stream && stream < filePart);
    assertTrue(text.contains("\r\n\r\n42\r\n"));
    assertTrue(text.contains(new String(fileBytes, StandardCharsets.ISO_8859_1) + "\r\n--" + boundary + "--\r\n"));
    assertTrue(text.endsWith("--" + boundary + "--\r\n"));

    // A second write restarts the progress and gives the same bytes.
    last[0] = -1;
    ByteArrayOutputStream again = new ByteArrayOutputStream();
    body.writeTo(again);
    assertEquals(written.size(), again.size());
    assertEquals(written.size(), last[0]);
  }
}
