package app.json;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.EOFException;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import v1.d_2;
import v1.g;

/** Gson-based implementation of abstract {@link com.google.api.client.json.a_2}. */
public class GsonParser extends com.google.api.client.json.a_2 {

  /** Gson JSON factory. */
  public final GsonFactory factory;
  /** Gson JSON stream parser. */
  public final com.google.gson.stream.JsonReader reader;

  /** Current token or {@code null} for initial token. */
  public g token;

  /** Current text value. */
  public String currentText;

  /** Current stack of entry names; {@code null} entry for a newly started array or object. */
  public List<String> nameStack = new ArrayList<>();

  /**
   * @param reader JSON reader
   */
  public GsonParser(GsonFactory factory, JsonReader reader) {
    this.factory = factory;
    this.reader = reader;
    // Lenient mode accepts non-standard input such as unquoted names, single-quoted strings and
    // comments.
    reader.setLenient(true);
  }

  @Override
  public com.google.api.client.json.a_2 L() throws IOException {
    if (token != null) {
      switch (token) {
        case START_ARRAY:
          // The opening bracket has not been consumed yet, because o defers beginArray. skipValue
          // therefore drops the whole array, and reporting END_ARRAY keeps the next o from
          // beginning it. nameStack was never pushed, so nothing is popped.
          reader.skipValue();
          this.token = g.END_ARRAY;
          this.currentText = "]";
          break;
        case START_OBJECT:
          reader.skipValue();
          this.token = g.END_OBJECT;
          this.currentText = "}";
          break;
        default:
          break;
      }
    }
    return this;
  }

  /**
   * Each numeric getter calls this before parsing currentText; it passes whether the token is a
   * number to y1.c_2.d.
   */
  public final void checkNumeric() {
    g localToken = token;
    y1.c_2.d(
        localToken == g.VALUE_NUMBER_INT || localToken == g.VALUE_NUMBER_FLOAT);
  }

  @Override
  public void a() throws IOException {
    reader.close();
  }

  @Override
  public BigInteger b() {
    checkNumeric();
    return new BigInteger(this.currentText);
  }

  @Override
  public byte c() {
    checkNumeric();
    return Byte.valueOf(this.currentText);
  }

  @Override
  public String e() {
    // The top entry is the field name of the innermost object, or null inside an array or before
    // the object's first name.
    return this.nameStack.isEmpty() ? null : this.nameStack.get(this.nameStack.size() - 1);
  }

  @Override
  public g f() {
    return this.token;
  }


  @Override
  public BigDecimal g() {
    checkNumeric();
    return new BigDecimal(this.currentText);
  }

  @Override
  public double h() {
    checkNumeric();
    return Double.valueOf(this.currentText);
  }

  @Override
  public d_2 i() {
    return this.factory;
  }

  @Override
  public float j() {
    checkNumeric();
    return Float.valueOf(this.currentText);
  }

  @Override
  public int k() {
    checkNumeric();
    return Integer.valueOf(this.currentText);
  }

  @Override
  public long l() {
    checkNumeric();
    return Long.valueOf(this.currentText);
  }

  @Override
  public short m() {
    checkNumeric();
    return Short.valueOf(this.currentText);
  }

  @Override
  public String n() {
    return this.currentText;
  }

  @Override
  public g o() throws IOException {
    if (token != null) {
      switch (token) {
        case START_ARRAY:
          // Start tokens are only peeked when they are reported. The bracket is consumed on the
          // following call, which also pushes a null name slot.
          reader.beginArray();
          nameStack.add(null);
          break;
        case START_OBJECT:
          reader.beginObject();
          nameStack.add(null);
          break;
        default:
          break;
      }
    }
    JsonToken t;
    try {
      t = reader.peek();
    } catch (EOFException exception) {
      // Running out of input ends the document instead of failing; the default case then sets
      // token and text to null.
      t = JsonToken.END_DOCUMENT;
    }
    switch (t) {
      case BEGIN_ARRAY:
        this.currentText = "[";
        this.token = g.START_ARRAY;
        break;
      case END_ARRAY:
        this.currentText = "]";
        this.token = g.END_ARRAY;
        nameStack.remove(nameStack.size() - 1);
        reader.endArray();
        break;
      case BEGIN_OBJECT:
        this.currentText = "{";
        this.token = g.START_OBJECT;
        break;
      case END_OBJECT:
        this.currentText = "}";
        this.token = g.END_OBJECT;
        nameStack.remove(nameStack.size() - 1);
        reader.endObject();
        break;
      case BOOLEAN:
        boolean booleanValue = reader.nextBoolean();
        if (booleanValue) {
          this.currentText = "true";
          this.token = g.VALUE_TRUE;
        } else {
          this.currentText = "false";
          this.token = g.VALUE_FALSE;
        }
        break;
      case NULL:
        this.currentText = "null";
        this.token = g.VALUE_NULL;
        reader.nextNull();
        break;
      case STRING:
        this.currentText = reader.nextString();
        this.token = g.VALUE_STRING;
        break;
      case NUMBER:
        // Reads the number's literal text, so no precision is lost before a getter parses it.
        this.currentText = reader.nextString();
        // Only a '.' marks a float: 1e5 has none and is reported as VALUE_NUMBER_INT.
        this.token = this.currentText.indexOf('.') == -1
            ? g.VALUE_NUMBER_INT : g.VALUE_NUMBER_FLOAT;
        break;
      case NAME:
        this.currentText = reader.nextName();
        this.token = g.FIELD_NAME;
        // Replaces the placeholder pushed at START_OBJECT.
        nameStack.set(nameStack.size() - 1, this.currentText);
        break;
      default:
        this.currentText = null;
        this.token = null;
        break;
    }
    return this.token;
  }
}
