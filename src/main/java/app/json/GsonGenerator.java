package app.json;

import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;

import v1.d_2;
import v1.e;

/**
 * Gson-based implementation of abstract {@link e}.
 *
 */
public class GsonGenerator extends e {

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
    // Lenient mode lets l and m write NaN and infinite values instead of throwing
    // IllegalArgumentException.
    writer.setLenient(true);
  }

  @Override
  public void a() throws IOException {
    writer.close();
  }

  @Override
  public void b() throws IOException {
    // Two-space pretty-printing applies only to output written after this call.
    writer.setIndent("  ");
  }

  @Override
  public void c() throws IOException {
    writer.flush();
  }

  @Override
  public d_2 d() {
    return this.factory;
  }

  @Override
  public void g(boolean state) throws IOException {
    writer.value(state);
  }

  @Override
  public void h() throws IOException {
    writer.endArray();
  }

  @Override
  public void i() throws IOException {
    writer.endObject();
  }

  @Override
  public void j(String fieldName) throws IOException {
    writer.name(fieldName);
  }

  @Override
  public void k() throws IOException {
    writer.nullValue();
  }

  @Override
  public void l(double d) throws IOException {
    writer.value(d);
  }

  @Override
  public void m(float f) throws IOException {
    writer.value(f);
  }

  @Override
  public void n(int i) throws IOException {
    writer.value(i);
  }

  @Override
  public void o(long l) throws IOException {
    writer.value(l);
  }

  @Override
  public void p(String encodedValue) throws IOException {
    // Wrapping the text makes the writer emit encodedValue exactly as given, without reformatting
    // it through a double or long.
    writer.value(new RawNumber(encodedValue));
  }

  @Override
  public void q(BigDecimal value) throws IOException {
    writer.value(value);
  }

  @Override
  public void r(BigInteger value) throws IOException {
    writer.value(value);
  }

  @Override
  public void s() throws IOException {
    writer.beginArray();
  }

  @Override
  public void t() throws IOException {
    writer.beginObject();
  }

  @Override
  public void u(String value) throws IOException {
    writer.value(value);
  }

  /** Number whose string form is written as-is by the JSON writer. */
  public static final class RawNumber extends Number {
    /**
     * Written verbatim, so it must already be valid JSON number text; nothing here checks it.
     */
    public final String text;

    public RawNumber(String text) {
      this.text = text;
    }

    /**
     * The numeric accessors return 0 and carry no value; only toString holds the number, and that
     * is what the writer emits.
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

    public static final long serialVersionUID = 1L;
  }
}
