package app.json;

import com.google.api.client.util.Beta;
import com.google.api.client.util.h_2;
import com.google.gson.stream.JsonWriter;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.Charset;

import v1.d_2;
import v1.e;

/**
 * Gson-based JSON factory, available through {@link #getInstance()}.
 */
public class GsonFactory extends d_2 {

  public GsonFactory() {
  }

  @Override
  public e a(OutputStream outputStream, Charset charset) {
    // The OutputStreamWriter buffers encoded bytes, so output reaches the stream only after the
    // generator is flushed or closed.
    return b(new OutputStreamWriter(outputStream, charset));
  }

  @Override
  public e b(Writer writer) {
    return new GsonGenerator(this, new JsonWriter(writer));
  }

  @Override
  public com.google.api.client.json.a_2 d(InputStream inputStream) {
    // Without an explicit charset, input is decoded with h_2.a.
    return f(new InputStreamReader(inputStream, h_2.a));
  }

  @Override
  public com.google.api.client.json.a_2 e(InputStream inputStream, Charset charset) {
    // A null charset falls back to d and its default decoding.
    if (charset == null) {
      return d(inputStream);
    }
    return f(new InputStreamReader(inputStream, charset));
  }

  @Override
  public com.google.api.client.json.a_2 f(Reader reader) {
    return new GsonParser(this, new com.google.gson.stream.JsonReader(reader));
  }

  @Override
  public com.google.api.client.json.a_2 g(String value) {
    return f(new StringReader(value));
  }

  /** Holder to ensure that {@link #getInstance()} is instantiated only when requested. */
  @Beta
  public static class InstanceHolder {
    /** A default instance. */
    public static final GsonFactory INSTANCE = new GsonFactory();
  }

  /** Returns the {@link GsonFactory} instance. */
  @Beta
  public static GsonFactory getInstance() {
    // The JVM initializes InstanceHolder on first access, so the shared instance is created once,
    // when first requested.
    return InstanceHolder.INSTANCE;
  }
}
