/*
 * In-memory HttpURLConnection whose response is preset through fluent setters: streams, status
 * code and headers sit in fields and are returned by the standard getters. connect and disconnect
 * do nothing and usingProxy is always false, so an HTTP client can run against fixed data without
 * a network.
 */
package net.jalvovia;

import com.google.api.client.util.Beta;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.api.client.util.Preconditions;

@Beta
public class MockHttpConnection extends HttpURLConnection {

  public boolean doOutput;
  /**
   * Starts as an empty in-memory buffer so writes work without setup; the initial capacity of 0
   * grows as bytes arrive.
   */
  public OutputStream outputStream = new ByteArrayOutputStream(0);
  public InputStream inputStream = null;
  public InputStream errorStream = null;

  @Deprecated public static final byte[] ONE_BYTE = new byte[1];
  @Deprecated public static final byte[] FIVE_BYTES = new byte[5];

  /**
   * LinkedHashMap keeps header names in insertion order, and each name maps to every value added
   * for it.
   */
  public Map<String, List<String>> headers = new LinkedHashMap<>();

  public MockHttpConnection(URL url) {
    super(url);
  }

  public MockHttpConnection addHeader(String key, String value) {
    // Calling getClass() makes a null key or value fail at once with a NullPointerException.
    key.getClass();
    value.getClass();
    // Repeated keys append; e.g. adding A=1 and then A=2 leaves A mapped to [1, 2].
    if (headers.containsKey(key)) {
      headers.get(key).add(value);
    } else {
      ArrayList<String> list = new ArrayList<>();
      list.add(value);
      headers.put(key, list);
    }
    return this;
  }

  public final boolean isDoOutput() {
    return doOutput;
  }

  public MockHttpConnection setErrorStream(InputStream errorStream) {
    errorStream.getClass();
    // The first stream set is kept; once the field is non-null, later calls leave it unchanged.
    if (this.errorStream == null) {
      this.errorStream = errorStream;
    }
    return this;
  }

  @Override
  public void connect() throws IOException {}

  public MockHttpConnection setInputStream(InputStream inputStream) {
    inputStream.getClass();
    // Same first-set-wins rule as setErrorStream.
    if (this.inputStream == null) {
      this.inputStream = inputStream;
    }
    return this;
  }

  @Override
  public void disconnect() {}

  public MockHttpConnection setOutputStream(OutputStream outputStream) {
    this.outputStream = outputStream;
    return this;
  }

  public MockHttpConnection setResponseCode(int responseCode) {
    // -1 is the lowest code accepted; anything lower throws IllegalArgumentException.
    Preconditions.checkArgument(responseCode >= -1);
    // Writes the inherited responseCode that getResponseCode and getInputStream read.
    this.responseCode = responseCode;
    return this;
  }

  @Override
  public InputStream getErrorStream() {
    return this.errorStream;
  }

  @Override
  public String getHeaderField(String name) {
    List<String> list = this.headers.get(name);
    // Only the first value for a name is returned, and a name that was never added gives null.
    return list == null ? null : list.get(0);
  }

  @Override
  public Map<String, List<String>> getHeaderFields() {
    // Returns the live map, so changes made through it show up here.
    return this.headers;
  }

  @Override
  public InputStream getInputStream() throws IOException {
    // Codes of 400 and above throw, e.g. 404; 200 or the unset -1 return inputStream, which is
    // still null if never set.
    if (responseCode >= 400) {
      throw new IOException();
    }
    return inputStream;
  }

  @Override
  public OutputStream getOutputStream() throws IOException {
    // The superclass is reached only after setOutputStream(null).
    if (outputStream != null) {
      return outputStream;
    } else {
      return super.getOutputStream();
    }
  }

  @Override
  public int getResponseCode() throws IOException {
    return responseCode;
  }

  // Only records that output was requested; the argument is ignored.
  @Override
  public void setDoOutput(boolean doOutput) {
    this.doOutput = true;
  }

  @Override
  public boolean usingProxy() {
    return false;
  }
}
