/*
 * Adapts Gson's JsonWriter to the google-api-client JsonGenerator interface by forwarding each
 * write, flush and close call to the one writer. Callers must issue structural calls in valid JSON
 * order, because JsonWriter enforces it. GsonFactory builds instances, and getFactory hands that
 * factory back.
 */
package app.json;

import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.JsonGenerator;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Gson-based implementation of abstract {@link JsonGenerator}.
 *
 */
public class GsonGenerator extends JsonGenerator {

  /** JSON factory. */
  public final GsonFactory factory;

  /** Gson generator. */
  public final JsonWriter writer;

  /**
   * @param writer JSON writer
   */
  public GsonGenerator(GsonFactory factory, JsonWriter writer) {
    this.factory = factory;
    this.writer = writer;
    // Lenient mode lets writeNumber(double) and writeNumber(float) write NaN and infinite
    // values instead of throwing IllegalArgumentException.
    writer.setLenient(true);
  }

  @Override
  public void close() throws IOException {
    // Closing the JsonWriter also closes the underlying Writer; Gson throws an IOException if the
    // document is incomplete.
    writer.close();
  }

  @Override
  public void enablePrettyPrint() throws IOException {
    // Two-space indentation, under which JsonWriter puts each element on its own line.
    writer.setIndent("  ");
  }

  @Override
  public void flush() throws IOException {
    writer.flush();
  }

  @Override
  public JsonFactory getFactory() {
    return this.factory;
  }

  @Override
  public void writeBoolean(boolean state) throws IOException {
    writer.value(state);
  }

  @Override
  public void writeEndArray() throws IOException {
    writer.endArray();
  }

  @Override
  public void writeEndObject() throws IOException {
    writer.endObject();
  }

  @Override
  public void writeFieldName(String fieldName) throws IOException {
    // Inside an object, JsonWriter requires a name before each value and rejects a name anywhere
    // else.
    writer.name(fieldName);
  }

  @Override
  public void writeNull() throws IOException {
    writer.nullValue();
  }

  @Override
  public void writeNumber(double d) throws IOException {
    writer.value(d);
  }

  @Override
  public void writeNumber(float f) throws IOException {
    writer.value(f);
  }

  @Override
  public void writeNumber(int i) throws IOException {
    writer.value(i);
  }

  @Override
  public void writeNumber(long l) throws IOException {
    writer.value(l);
  }

  @Override
  public void writeNumber(String encodedValue) throws IOException {
    // Wrapping the text in RawNumber lets JsonWriter.value(Number) emit it through toString
    // unchanged; for example, "1.50" keeps its trailing zero instead of passing through a double.
    writer.value(new RawNumber(encodedValue));
  }

  @Override
  public void writeNumber(BigDecimal value) throws IOException {
    writer.value(value);
  }

  @Override
  public void writeNumber(BigInteger value) throws IOException {
    writer.value(value);
  }

  @Override
  public void writeStartArray() throws IOException {
    writer.beginArray();
  }

  @Override
  public void writeStartObject() throws IOException {
    writer.beginObject();
  }

  @Override
  public void writeString(String value) throws IOException {
    writer.value(value);
  }

  /** Number whose string form is written as-is by the JSON writer. */
  public static final class RawNumber extends Number {
    public final String text;

    public RawNumber(String text) {
      this.text = text;
    }

    /**
     * All the numeric views return 0; only the string form reaches the JSON output here.
     */
    @Override public double doubleValue() {
      return 0;
    }

    @Override public float floatValue() {
      return 0;
    }

    @Override public int intValue() {
      return 0;
    }

    @Override public long longValue() {
      return 0;
    }

    @Override public String toString() {
      return text;
    }

    /**
     * Number implements Serializable, hence the explicit version id.
     */
    public static final long serialVersionUID = 1L;
  }
}
