/*
 * Adapts Gson's JsonReader to the google-api-client JsonParser interface by pulling one Gson token
 * per nextToken call and keeping the mapped JsonToken and its text in token and currentText.
 * Entering an array or object is deferred to the next nextToken call, which lets skipChildren
 * discard a whole container with one skipValue. nameStack holds one slot per open container,
 * filled with the latest field name, and the numeric getters parse currentText after checkNumeric.
 */
package app.json;

import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.JsonParser;
import com.google.api.client.json.JsonToken;
import com.google.api.client.util.Preconditions;
import com.google.gson.stream.JsonReader;

import java.io.EOFException;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/** Gson-based implementation of abstract {@link JsonParser}. */
public class GsonParser extends JsonParser {

  /** Gson JSON factory. */
  public final GsonFactory factory;
  /** Gson JSON stream parser. */
  public final com.google.gson.stream.JsonReader reader;

  /** Current token or {@code null} for initial token. */
  public JsonToken token;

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
    // Lenient reading accepts input that Gson would otherwise reject, such as unquoted names or
    // single-quoted strings.
    reader.setLenient(true);
  }

  @Override
  public JsonParser skipChildren() throws IOException {
    if (token != null) {
      switch (token) {
        case START_ARRAY:
          // The opening bracket has not been consumed yet, because nextToken defers beginArray.
          // skipValue therefore drops the whole array, and reporting END_ARRAY keeps the next
          // nextToken from beginning it. nameStack was never pushed, so nothing is popped.
          reader.skipValue();
          this.token = JsonToken.END_ARRAY;
          this.currentText = "]";
          break;
        // Same as the array case: skipValue drops the unopened object, and nameStack stays
        // unchanged.
        case START_OBJECT:
          reader.skipValue();
          this.token = JsonToken.END_OBJECT;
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
   * number to Preconditions.checkArgument.
   */
  public final void checkNumeric() {
    JsonToken localToken = token;
    Preconditions.checkArgument(
        localToken == JsonToken.VALUE_NUMBER_INT || localToken == JsonToken.VALUE_NUMBER_FLOAT);
  }

  @Override
  public void close() throws IOException {
    reader.close();
  }

  @Override
  public BigInteger getBigIntegerValue() {
    checkNumeric();
    return new BigInteger(this.currentText);
  }

  @Override
  public byte getByteValue() {
    checkNumeric();
    // Parsing uses the raw number text, so range errors surface here: getByteValue on "300" or
    // getIntValue on "1.5" throws NumberFormatException.
    return Byte.valueOf(this.currentText);
  }

  @Override
  public String getCurrentName() {
    // Null at top level. Right after a container is entered, its slot stays null until a field
    // name arrives.
    return this.nameStack.isEmpty() ? null : this.nameStack.get(this.nameStack.size() - 1);
  }

  @Override
  public JsonToken getCurrentToken() {
    return this.token;
  }


  @Override
  public BigDecimal getDecimalValue() {
    checkNumeric();
    return new BigDecimal(this.currentText);
  }

  @Override
  public double getDoubleValue() {
    checkNumeric();
    return Double.valueOf(this.currentText);
  }

  @Override
  public JsonFactory getFactory() {
    return this.factory;
  }

  @Override
  public float getFloatValue() {
    checkNumeric();
    return Float.valueOf(this.currentText);
  }

  @Override
  public int getIntValue() {
    checkNumeric();
    return Integer.valueOf(this.currentText);
  }

  @Override
  public long getLongValue() {
    checkNumeric();
    return Long.valueOf(this.currentText);
  }

  @Override
  public short getShortValue() {
    checkNumeric();
    return Short.valueOf(this.currentText);
  }

  @Override
  public String getText() {
    return this.currentText;
  }

  @Override
  public JsonToken nextToken() throws IOException {
    // Consumes the bracket deferred by the previous call and pushes a null name slot for the new
    // level. If skipChildren replaced the token with an end token, this step does not run.
    if (token != null) {
      switch (token) {
        case START_ARRAY:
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
    com.google.gson.stream.JsonToken t;
    try {
      // peek throws EOFException at the end of input. Mapping it to END_DOCUMENT sends it to the
      // default branch, so an empty input yields a null token rather than an exception.
      t = reader.peek();
    } catch (EOFException exception) {
      t = com.google.gson.stream.JsonToken.END_DOCUMENT;
    }
    switch (t) {
      case BEGIN_ARRAY:
        this.currentText = "[";
        this.token = JsonToken.START_ARRAY;
        break;
      case END_ARRAY:
        this.currentText = "]";
        this.token = JsonToken.END_ARRAY;
        // Pops the level pushed when the array was entered, before the reader consumes the closing
        // bracket.
        nameStack.remove(nameStack.size() - 1);
        reader.endArray();
        break;
      case BEGIN_OBJECT:
        this.currentText = "{";
        this.token = JsonToken.START_OBJECT;
        break;
      case END_OBJECT:
        this.currentText = "}";
        this.token = JsonToken.END_OBJECT;
        nameStack.remove(nameStack.size() - 1);
        reader.endObject();
        break;
      case BOOLEAN:
        boolean booleanValue = reader.nextBoolean();
        if (booleanValue) {
          this.currentText = "true";
          this.token = JsonToken.VALUE_TRUE;
        } else {
          this.currentText = "false";
          this.token = JsonToken.VALUE_FALSE;
        }
        break;
      case NULL:
        this.currentText = "null";
        this.token = JsonToken.VALUE_NULL;
        // nextNull consumes the literal; the text is set by hand because the reader returns none.
        reader.nextNull();
        break;
      case STRING:
        this.currentText = reader.nextString();
        this.token = JsonToken.VALUE_STRING;
        break;
      case NUMBER:
        // nextString returns the number as written, so currentText keeps its exact text; "42"
        // becomes VALUE_NUMBER_INT and "4.2" becomes VALUE_NUMBER_FLOAT.
        this.currentText = reader.nextString();
        this.token = this.currentText.indexOf('.') == -1
            ? JsonToken.VALUE_NUMBER_INT : JsonToken.VALUE_NUMBER_FLOAT;
        break;
      case NAME:
        this.currentText = reader.nextName();
        this.token = JsonToken.FIELD_NAME;
        // Overwrites the current level's slot, so getCurrentName reports the most recent field of
        // the innermost open object.
        nameStack.set(nameStack.size() - 1, this.currentText);
        break;
      // Only END_DOCUMENT reaches here, leaving token and text null.
      default:
        this.currentText = null;
        this.token = null;
        break;
    }
    return this.token;
  }
}
