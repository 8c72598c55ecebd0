/*
 * Builds a multipart/form-data request body for Apache HttpClient and writes it out with progress
 * reporting. Text fields and stream parts are encoded into one in-memory buffer as soon as they
 * are added, while each file part keeps only a prebuilt header and reads its file when the entity
 * is written. writeTo sends the buffer first, then each file part in the order added, then the
 * closing boundary, so file parts always follow buffered parts whatever order the adders were
 * called in. All parts share one random boundary fixed in the constructor, and getContentLength
 * must add up to exactly what writeTo emits.
 */
package com.mobvista.msdk.base.b.b;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.message.BasicHeader;

// multipart/form-data body: plain params and streams are buffered, files are read when written
final class e implements HttpEntity {
  private static final byte[] crlf = "\r\n".getBytes();
  private static final byte[] transferHeader = "Content-Transfer-Encoding: 8bit\r\n".getBytes();

  private String boundary;
  private byte[] boundaryLine;
  private byte[] closingLine;
  private ByteArrayOutputStream bodyBuffer;
  /**
   * File parts in the order added; all of them are written after the whole of bodyBuffer.
   */
  private List<FileParam> fileParts;

  private g listener;
  /**
   * Running byte count for the listener, reset at the start of each writeTo; totalLength holds the
   * content length cut to an int, which is -1 when a file part length is negative.
   */
  private int bytesWritten;
  private int totalLength;

  private final class FileParam {
    private byte[] header;
    private File file;

    public FileParam(String name, File file, String fileName, String contentType) {
      // The header embeds boundaryLine, so it is fixed to this entity's boundary when the part is
      // added.
      header = buildHeader(name, fileName, contentType);
      this.file = file;
    }

    private byte[] buildHeader(String name, String fileName, String contentType) {
      ByteArrayOutputStream headerBuffer = new ByteArrayOutputStream();
      try {
        headerBuffer.write(boundaryLine);
        headerBuffer.write(buildFileHeader(name, fileName));
        headerBuffer.write(("Content-Type: " + contentType + "\r\n").getBytes());
        headerBuffer.write(transferHeader);
        headerBuffer.write(crlf);
      } catch (IOException ex) {
        com.mobvista.msdk.base.utils.e.c("HttpMultipartEntity", "FileParam createHeader to RequestParamBufferStream exception", ex);
      }
      return headerBuffer.toByteArray();
    }

    public final long getLength() {
      // Header bytes, file bytes and the trailing CRLF, matching exactly what writeData emits.
      return file.length() + crlf.length + header.length;
    }

    public final void writeData(OutputStream out) throws IOException {
      out.write(header);
      updateProgress(header.length);

      // The file is opened again on every write, so writeTo can run more than once; the finally
      // block closes it even when a read or write throws.
      InputStream in = new FileInputStream(file);
      try {
        byte[] buffer = new byte[4096];
        int dataLength;
        // Progress is reported after each chunk of up to 4096 bytes.
        while ((dataLength = in.read(buffer)) != -1) {
          out.write(buffer, 0, dataLength);
          updateProgress(dataLength);
        }
        out.write(crlf);
        updateProgress(crlf.length);
        out.flush();
      } finally {
        try {
          in.close();
        } catch (IOException ex) {
          com.mobvista.msdk.base.utils.e.b("HttpMultipartEntity", "Cannot close input stream", ex);
        }
      }
    }
  }

  e(g listener) {
    bodyBuffer = new ByteArrayOutputStream();
    fileParts = new ArrayList<FileParam>();
    // A fresh random UUID per entity; its 36-character string gives a 40-byte boundary line (two
    // dashes, UUID, CRLF) and a 42-byte closing line.
    boundary = UUID.randomUUID().toString();
    boundaryLine = ("--" + boundary + "\r\n").getBytes();
    closingLine = ("--" + boundary + "--\r\n").getBytes();

    this.listener = listener;
  }

  /**
   * Appends a text field to the buffer at once, so it is sent ahead of every file part; an
   * IOException is only logged, and the part may then be left partly written.
   */
  final void a(String name, String value) {
    try {
      String contentType = "text/plain; charset=UTF-8";
      bodyBuffer.write(boundaryLine);
      bodyBuffer.write(("Content-Disposition: form-data; name=\"" + name + "\"\r\n").getBytes());
      bodyBuffer.write(new StringBuilder().append("Content-Type: ").append(contentType).append("\r\n").toString().getBytes());
      bodyBuffer.write(crlf);
      bodyBuffer.write(value.getBytes());
      bodyBuffer.write(crlf);
    } catch (IOException ex) {
      com.mobvista.msdk.base.utils.e.c("HttpMultipartEntity", "addParam to RequestParamBufferStream exception", ex);
    }
  }

  final void a(String name, File file, String fileName, String contentType) {
    fileParts.add(new FileParam(name, file, fileName, contentType));
  }

  /**
   * Copies the whole stream into memory now and then closes it; an IOException while reading
   * reaches the caller before the close step.
   */
  final void a(String name, String fileName, InputStream is, String contentType) throws IOException {
    bodyBuffer.write(boundaryLine);
    bodyBuffer.write(buildFileHeader(name, fileName));
    bodyBuffer.write(("Content-Type: " + contentType + "\r\n").getBytes());
    bodyBuffer.write(transferHeader);
    bodyBuffer.write(crlf);

    byte[] buffer = new byte[4096];
    int dataLength;
    while ((dataLength = is.read(buffer)) != -1)
      bodyBuffer.write(buffer, 0, dataLength);
    bodyBuffer.write(crlf);
    bodyBuffer.flush();

    try {
      is.close();
    } catch (IOException ex) {
      com.mobvista.msdk.base.utils.e.b("HttpMultipartEntity", "Cannot close input stream", ex);
    }
  }

  private static byte[] buildFileHeader(String name, String fileName) {
    String fileHeader = "Content-Disposition: form-data; name=\"" + name
            + "\"; filename=\"" + fileName + "\"\r\n";
    return fileHeader.getBytes();
  }

  /**
   * Adds to the running total and reports the total so far against totalLength, not the amount of
   * this call.
   */
  private void updateProgress(int dataLength) {
    bytesWritten += dataLength;

    if (listener != null)
      listener.a(bytesWritten, totalLength);
  }

  @Override
  public final long getContentLength() {
    // Example: buffered parts plus one 1,000-byte file with a 150-byte header give buffer size +
    // 1,152 + 42 for the closing line.
    long contentLength = bodyBuffer.size();

    for (FileParam part : fileParts) {
      long length = part.getLength();
      // Any negative part length turns the whole result into -1.
      if (length < 0) {
        com.mobvista.msdk.base.utils.e.d("HttpMultipartEntity", "get FileParam length failed.");
        return -1;
      }
      contentLength += length;
    }

    contentLength += closingLine.length;
    return contentLength;
  }

  @Override
  public final Header getContentType() {
    return new BasicHeader("Content-Type", "multipart/form-data; boundary=" + boundary);
  }

  @Override
  public final boolean isChunked() {
    return false;
  }

  @Override
  public final boolean isRepeatable() {
    // Writing leaves the buffer intact and reopens each file, so the body can be produced again.
    return true;
  }

  @Override
  public final boolean isStreaming() {
    return false;
  }

  @Override
  public final void writeTo(OutputStream out) throws IOException {
    bytesWritten = 0;
    // Counters are reset first so that a repeated write reports progress from zero.
    totalLength = (int) getContentLength();

    bodyBuffer.writeTo(out);
    // The whole buffer counts as one progress step.
    updateProgress(bodyBuffer.size());

    for (FileParam part : fileParts) {
      part.writeData(out);
    }
    out.write(closingLine);
    updateProgress(closingLine.length);
  }

  @Override
  public final Header getContentEncoding() {
    return null;
  }

  @Override
  public final void consumeContent() throws IOException {
  }

  @Override
  public final InputStream getContent() throws IOException {
    return new ByteArrayInputStream(toString().getBytes());
  }
}
