package app.json;

import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.JsonGenerator;
import com.google.api.client.json.JsonParser;
import com.google.api.client.util.Beta;
import com.google.api.client.util.Charsets;
import com.google.gson.stream.JsonWriter;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.Charset;

/**
 * Gson-based JSON factory, available through {@link #getInstance()}.
 */
public class GsonFactory extends JsonFactory {

  public GsonFactory() {
  }

  @Override
  public JsonGenerator createJsonGenerator(OutputStream outputStream, Charset charset) {
    // The OutputStreamWriter buffers encoded bytes, so output reaches the stream only after the
    // generator is flushed or closed.
    return createJsonGenerator(new OutputStreamWriter(outputStream, charset));
  }

  @Override
  public JsonGenerator createJsonGenerator(Writer writer) {
    return new GsonGenerator(this, new JsonWriter(writer));
  }

  @Override
  public JsonParser createJsonParser(InputStream inputStream) {
    // Without an explicit charset, input is decoded with Charsets.UTF_8.
    return createJsonParser(new InputStreamReader(inputStream, Charsets.UTF_8));
  }

  @Override
  public JsonParser createJsonParser(InputStream inputStream, Charset charset) {
    // A null charset falls back to createJsonParser(InputStream) and its default decoding.
    if (charset == null) {
      return createJsonParser(inputStream);
    }
    return createJsonParser(new InputStreamReader(inputStream, charset));
  }

  @Override
  public JsonParser createJsonParser(Reader reader) {
    return new GsonParser(this, new com.google.gson.stream.JsonReader(reader));
  }

  @Override
  public JsonParser createJsonParser(String value) {
    return createJsonParser(new StringReader(value));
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
