/*
 * Converts an amount typed on an on-screen keypad into cheque wording in English and in Chinese
 * numerals, refreshing both as each key is pressed. Each key handler edits the text in numberText,
 * often regrouping it with formatNumber, and then calls updateConversions, which reads that same
 * text back, strips the commas and rebuilds both outputs. numberText is the state the keys and the
 * converters share. The currency symbol, and whether the English wording names dollars, are fixed
 * from Settings.calendarType in onCreate before the views are built. Tapping either output copies
 * it to the clipboard unless it shows the "-" placeholder.
 */
package info.selmevia.calendar;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.text.DecimalFormat;
import java.util.Locale;

public class ChequeNumberActivity extends AppCompatActivity {
	/**
	 * Words indexed by value 0 to 19; belowHundredToWords reuses them for the ones digit and
	 * hundredsToWords for the hundreds digit.
	 */
	public static final String[] smallNumberWords = {
			"zero", "one", "two", "three", "four", "five", "six", "seven", "eight", "nine",
			"ten", "eleven", "twelve", "thirteen", "fourteen", "fifteen", "sixteen", "seventeen", "eighteen", "nineteen"
	};
	/**
	 * Starts at twenty, so the index is the tens digit minus 2.
	 */
	public static final String[] tensWords = {
			"twenty", "thirty", "forty", "fifty", "sixty", "seventy", "eighty", "ninety"
	};
	/**
	 * Names for each power of 1000 above the first; numberToWords uses scaleWords[k - 1] for group
	 * k, so only groups 1 to 3 can be named.
	 */
	public static final String[] scaleWords = {
			"thousand", "million", "billion"
	};
	/**
	 * Static, so once set it stays true for the rest of the process and later openings of this
	 * screen skip the disclaimer.
	 */
	public static boolean disclaimerShown = false;
	public Context context = this;
    public TextView numberText;
	public TextView chineseText;
	public Button clearButton, backButton, zeroButton, oneButton, twoButton, threeButton, fourButton, fiveButton, sixButton, sevenButton, eightButton, nineButton, doubleZeroButton, dotButton;
	public TextView englishText;
	public TextView symbolText;
	/**
	 * When false, updateEnglishText adds no "dollar" or "dollars" word after the whole amount;
	 * cents are still named "cents".
	 */
	public boolean dollarCurrency = true;
	public String currencySymbol = "$";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		CalendarUtils.prepareActivity(context, this);
		ActivityHelper.apply(this);
		// Must run before changeAppearance, which copies currencySymbol into symbolText.
		applyCurrencySettings();
		prepareActionBar();
		changeAppearance();
		if (!disclaimerShown)
			showDisclaimer();
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The action bar's up arrow closes this screen.
		if (id == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
	
	private void applyCurrencySettings() {
		// Each calendarType value picks a symbol; only value 6 sets dollarCurrency to false, and
		// the other branches set it to true or leave it at its initial true.
		if (Settings.calendarType == 1) {
			currencySymbol = "HK$";
		} else if (Settings.calendarType == 2) {
			dollarCurrency = true;
			currencySymbol = "NT$";
		} else if (Settings.calendarType == 3) {
			dollarCurrency = true;
			currencySymbol = "\u00A5";
		} else if (Settings.calendarType == 4) {
			dollarCurrency = true;
			currencySymbol = "HK$";
		} else if (Settings.calendarType == 5) {
			dollarCurrency = true;
			currencySymbol = "S$";
		} else if (Settings.calendarType == 6) {
			dollarCurrency = false;
			currencySymbol = "RM";
		} else
			currencySymbol = "$";
	}

	private void prepareActionBar() {
		ActionBar actionBar = this.getSupportActionBar();

		if (actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			CalendarUtils.styleActionBar(actionBar);
		}

		String title = getString(R.string.chequeu_number_generator);
		setTitle(title);
	}

	private void changeAppearance() {
		// The layout is inflated first because every findViewById below depends on it.
		setContentView(R.layout.activity_cheque_generator);
		
		numberText = (TextView)findViewById(R.id.txtNumber);
		chineseText = (TextView)findViewById(R.id.tvChinese);
		englishText = (TextView)findViewById(R.id.tvEnglish);
		symbolText = (TextView)findViewById(R.id.tvSymbol);
		symbolText.setText(this.currencySymbol);
		clearButton = (Button)findViewById(R.id.btnClear);
		backButton = (Button)findViewById(R.id.btnBack);
		zeroButton = (Button)findViewById(R.id.btn0);
		oneButton = (Button)findViewById(R.id.btn1);
		twoButton = (Button)findViewById(R.id.btn2);
		threeButton = (Button)findViewById(R.id.btn3);
		fourButton = (Button)findViewById(R.id.btn4);
		fiveButton = (Button)findViewById(R.id.btn5);
		sixButton = (Button)findViewById(R.id.btn6);
		sevenButton = (Button)findViewById(R.id.btn7);
		eightButton = (Button)findViewById(R.id.btn8);
		nineButton = (Button)findViewById(R.id.btn9);
		doubleZeroButton = (Button)findViewById(R.id.btn00);
		dotButton = (Button)findViewById(R.id.btnDot);
		
		clearButton.setTextColor(Color.WHITE);
		backButton.setTextColor(Color.WHITE);
		zeroButton.setTextColor(Color.WHITE);
		oneButton.setTextColor(Color.WHITE);
		twoButton.setTextColor(Color.WHITE);
		threeButton.setTextColor(Color.WHITE);
		fourButton.setTextColor(Color.WHITE);
		fiveButton.setTextColor(Color.WHITE);
		sixButton.setTextColor(Color.WHITE);
		sevenButton.setTextColor(Color.WHITE);
		eightButton.setTextColor(Color.WHITE);
		nineButton.setTextColor(Color.WHITE);
		doubleZeroButton.setTextColor(Color.WHITE);
		dotButton.setTextColor(Color.WHITE);

		// These starting values match what updateConversions produces for zero, where both outputs
		// show "-".
		numberText.setText("0");
		chineseText.setText("-");
		englishText.setText("-");
		
		bindDigitButton(zeroButton, 0);
		bindDigitButton(oneButton, 1);
		bindDigitButton(twoButton, 2);
		bindDigitButton(threeButton, 3);
		bindDigitButton(fourButton, 4);
		bindDigitButton(fiveButton, 5);
		bindDigitButton(sixButton, 6);
		bindDigitButton(sevenButton, 7);
		bindDigitButton(eightButton, 8);
		bindDigitButton(nineButton, 9);
		
		doubleZeroButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

				// Same length limit as the digit keys; when the entry is full the press is
				// ignored.
				if (isTooLong())
					return;
				
				appendDoubleZero();
				
				updateConversions();
			}
		});
		
		dotButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				
				// A dot typed on an empty or sign-only display gets a leading zero so the text
				// stays parseable, e.g. "" becomes "0."; otherwise a dot is added only when the
				// entry has none and does not already end in one.
				String originalDisplay = getNumberText();
				if (originalDisplay.equals("")) {
					numberText.setText("0.");
				} else if (originalDisplay.equals("+")) {
					numberText.setText("0.");
				} else if (originalDisplay.equals("\u2212")) {
					numberText.setText("\u22120.");
				} else if (!isDecimalEntry() && !endsWithDecimalPoint())
					numberText.setText(originalDisplay + ".");
								
				updateConversions();
			}
		});
		
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				// Deletion works on the grouped text, so formatNumber regroups it afterwards:
				// "1,234" becomes "1,23", then "123"; a trailing dot left behind is dropped, so
				// "12.5" goes to "12." and then "12".
				deleteLastDigit();
				updateConversions();

				formatNumber();
			}
		});
		
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				// A zero amount produces no wording, so both outputs show "-".
				numberText.setText("0");
				updateConversions();

				formatNumber();
			}
		});
		
		chineseText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// The "-" placeholder means there is nothing to copy; any clipboard failure is
					// only logged.
					String chinese = chineseText.getText().toString();
					if (!chinese.equals("-")) {
						ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
						ClipData clip = ClipData.newPlainText("chinese", chinese);
						clipboard.setPrimaryClip(clip);
						
						Toast.makeText(context, context.getString(R.string.text_copied), Toast.LENGTH_SHORT).show();
					}					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
				
		englishText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					String english = englishText.getText().toString();
					if (!english.equals("-")) {
						ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
						ClipData clip = ClipData.newPlainText("english", english);
						clipboard.setPrimaryClip(clip);

						Toast.makeText(context, context.getString(R.string.text_copied), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Writes each digit as its numeral from numberNames followed by the unit for its place,
	 * counting places from the right: mode 1 uses groupNamesMajor (13 places, for the whole part),
	 * mode 2 uses groupNamesMinor (2 places, for cents), and any other mode returns "". For "105"
	 * in mode 1 the result is numeral 1 + groupNamesMajor[2], numeral 0 + groupNamesMajor[1],
	 * numeral 5 + groupNamesMajor[0]. Zeros are kept here and removed later by cleanChineseAmount.
	 */
	public static String formatChineseDigits(int mode, String digits) {
		int digitCount = digits.length();
		String[] numberNames = { "\u96f6", "\u58f9", "\u8cb3", "\u53c1", "\u8086", "\u4f0d", "\u9678", "\u67d2", "\u634c", "\u7396" };	
		String[] groupNamesMajor = { "\u5143", "\u62fe", "\u4f70", "\u4edf", "\u842c", "\u62fe", "\u4f70", "\u4edf", "\u5104", "\u62fe", "\u4f70", "\u4edf", "\u842c" };
		String[] groupNamesMinor = { "\u5206", "\u89d2" };
		String convertNumber = "";
		
		for (int i = 0; i < digitCount; i++) {
			if (mode == 1) {
				// digits must hold only '0' to '9', since each character minus '0' indexes
				// numberNames.
				convertNumber += numberNames[digits.charAt(i) - '0'];
				convertNumber += groupNamesMajor[digitCount - i - 1];
			} else if (mode == 2) {
				convertNumber += numberNames[digits.charAt(i) - '0'];
				convertNumber += groupNamesMinor[digitCount - i - 1];
			}
		}
		return convertNumber;
	}

	/**
	 * Tidies the raw numeral-and-unit string from formatChineseDigits; an empty input returns "".
	 */
	public static String cleanChineseAmount(String convertNumber) {
        String result = "";
        if ("".equals(convertNumber)) {
            return result;
        }
        // Leading zero numerals are stripped together with their unit, hence substring(2); if
        // nothing remains, a single zero numeral is returned.
        while (convertNumber.charAt(0) == '\u96f6') {
            convertNumber = convertNumber.substring(2);

            if (convertNumber.length() == 0)
                return "\u96f6";
        }

        // A zero before a small place unit (regex0) becomes a bare zero; runs of zeros merge into
        // one; a zero directly before a group unit (regex1) is dropped so only that unit stays
        // (regex2); zeros before the two cent units vanish; and two adjacent large group units
        // collapse to the first.
        String[] regex0 = { "\u96f6\u4edf", "\u96f6\u4f70", "\u96f6\u62fe" };
        String[] regex1 = { "\u96f6\u5104", "\u96f6\u842c", "\u96f6\u5143" };
        String[] regex2 = { "\u5104", "\u842c", "\u5143" };
        String[] regex3 = { "\u96f6\u89d2", "\u96f6\u5206" };
        for (int i = 0; i < 3; i++) {
            convertNumber = convertNumber.replaceAll(regex0[i], "\u96f6");
        }

        for (int i = 0; i < 3; i++) {
            convertNumber = convertNumber.replaceAll("\u96f6\u96f6\u96f6", "\u96f6");
            convertNumber = convertNumber.replaceAll("\u96f6\u96f6", "\u96f6");
            convertNumber = convertNumber.replaceAll(regex1[i], regex2[i]);
        }

        for (int i = 0; i < 2; i++) {

            convertNumber = convertNumber.replaceAll(regex3[i], "");
        }
        convertNumber = convertNumber.replaceAll("\u5104\u842c", "\u5104");

        return convertNumber;
    }
	
	// Converts a whole number to English words, three digits at a time
	public static String numberToWords(long number) {		
		// Values up to 999 go straight to hundredsToWords, whose result may begin with " and " (5
		// gives " and five"); callers trim that.
		if (number < 0) {
			return "Minus " + numberToWords(-number);
		} else if (number <= 999) {
            return hundredsToWords(number, "");
        }
		
		String word = null;
		int k = 0;  // For thousands, millions, billions
		
		// Groups are read from the least significant end and each is prepended with its scale
		// word. For 1000005: group 5 gives " and five", the zero thousands group appends " and ",
		// and group 1 gives " and one million", so the result is " and one million  and five and
		// ", which updateEnglishText cleans to "one million and five".
		while (number > 0) {
			long numm = number % 1000;
			
			// Process group of 3 digits
			if (numm != 0) {
				String partialWord = hundredsToWords(numm, (k > 0) ? scaleWords[k - 1] : "");
				
				// Add scale word for thousands, millions, etc.
				if (k > 0) {
					partialWord += " " + scaleWords[k - 1];
				}
				
				// Prepend partial word to the result
				if (word != null) {
					word = partialWord + " " + word;
				} else {
					word = partialWord;
				}
			} else if (word != null) {
				word += " and ";
			}
			
			// Move to the next group (thousands, millions, etc.)
			number /= 1000;
			k++;
		}
		
		return word;
	}
	
	/**
	 * Drops the last character when the text after the dot has two or more characters, cutting the
	 * third decimal a "00" press leaves, e.g. "1.500" becomes "1.50". Only one character is
	 * removed per call, and any failure resets the display to "0".
	 */
	public final void trimExtraDecimal() {
		try {
			String originalText = getNumberText();
			if (originalText.contains(".") && !originalText.endsWith(".")) {
				String[] parts = originalText.split("\\.");
				if (parts.length > 1) {
					if (originalText.length() > 0 && parts[1].length() >= 2) {
						numberText.setText(originalText.substring(0, originalText.length() - 1));
					}
				}
			}	
		}
		catch (Exception e) {
			e.printStackTrace();
			numberText.setText("0");
		}
	}
	
	public final String getDisplayText() {
		return getNumberText();
	}
	
	public final String getNumberText() {
		return numberText.getText().toString();
	}
	
	/**
	 * Handles 0 to 99: values under 20 come from smallNumberWords, others are a tens word plus a
	 * hyphenated ones word, e.g. 47 gives "forty-seven" and 40 gives "forty".
	 */
	public static String belowHundredToWords(long number) {
		if (number < 20) {
			return smallNumberWords[(int) number];
		} else {
			String tensDigit = tensWords[(int) (number / 10 - 2)]; // tens digit 2 ("twenty") is at index 0
			String onesDigit = (number % 10 == 0) ? "" : "-" + smallNumberWords[(int) (number % 10)];
			return tensDigit + onesDigit;
		}
	}
	
	/**
	 * For 0 to 999. Values up to 99 return " and " plus their words, so a small group reads "and
	 * five" after a higher one; exact hundreds give e.g. "two hundred"; otherwise "and" is
	 * inserted only when the remainder is below 10, so 105 gives "one hundred and five" but 250
	 * gives "two hundred fifty".
	 */
	public static String hundredsToWords(long number, String suffix) {
		String word = smallNumberWords[(int) number / 100] + " hundred";
		long remainder = number % 100;
		String remainderWord = belowHundredToWords(remainder);
		
		if (number <= 99) {
			return " and " + remainderWord;
		} else {
			if (remainder == 0) {
				return word;
			} else if (number < 100) {
				return word + " " + remainderWord;
			} else {
				if (remainder < 10)
					return word + " and " + remainderWord;
				else
					return word + " " + remainderWord;
			}
		}
	}
	
	/**
	 * Commas are removed, the value is parsed and floored to its whole part, DecimalFormat "#,###"
	 * regroups that, and the original text after the dot is appended, so "1234.5" becomes
	 * "1,234.5". A dot with no digits after it is not written back, so "12." becomes "12". Text
	 * that does not parse makes Double.parseDouble throw out of this method.
	 */
	public final void formatNumber() {
		String originalText = getNumberText().replace(",", "");;
				
		double originalDouble = Double.parseDouble(originalText);						
		long dollars = (long) Math.floor(originalDouble);
    	
    	boolean containsDot = originalText.contains(".");
		boolean dotAtEnd = containsDot && originalText.endsWith(".");		
		
		String dollarsMap = "";
    	if (containsDot && !dotAtEnd) {
    		dollarsMap = new DecimalFormat("#,###").format(dollars);		

    		// The fraction is copied from the text rather than from the double, so "1.50" keeps
    		// its trailing zero.
    		String[] parts = originalText.split("\\.");
			if (parts.length > 1) {
				dollarsMap += ".";
				dollarsMap += parts[1];
			}
    		
    		numberText.setText(dollarsMap);
    	} else {
    		dollarsMap = new DecimalFormat("#,###").format(dollars);
        	numberText.setText(dollarsMap);  
    	}		
	}
	
	/**
	 * Each press checks the length limit, appends the digit and refreshes both conversions.
	 */
	public final void bindDigitButton(Button button, final int digit) {
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				
				if (isTooLong())
					return;
				
				appendDigit(digit);
				
				updateConversions();
			}
		});
	}
	
	public final void showDisclaimer() {
		String attention = context.getString(R.string.attention);
		String forReferenceOnly = context.getString(R.string.for_reference_only);
		String ok = context.getString(R.string.ok);
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// The flag is also set right after the dialog is requested, so the disclaimer
				// shows at most once per process even if OK is never pressed.
				disclaimerShown = true;
			}
		};
		CalendarUtils.showMessageDialog(
				context,
				attention, forReferenceOnly,
				ok,
				onClickListener
		);

		disclaimerShown = true;
	}
	
	/**
	 * Text over 12 characters, commas removed, is full; text with a dot is otherwise never full,
	 * since hasTwoDecimalDigits caps its decimals; a whole number is full once it has 9 digits, so
	 * "12345678" still takes one more digit. Parse failures are logged and treated as not full.
	 */
	public boolean isTooLong() {
		try {
			String text = numberText.getText().toString().replace(",", "");
			if (text.length() > 12)
				return true;
			
			double number = Double.parseDouble(text);						
			long dollars = (long) Math.floor(number);
			if (text.contains(".")) {
				return false;
			} else {
				return (String.valueOf(dollars).length() >= 9);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public boolean endsWithDecimalPoint() {
		String originalDisplay = this.getNumberText();
		
		// Empty text counts as not ending in a dot.
		if (originalDisplay.length() == 0)
			return false;
		
		String trailingString = originalDisplay.substring(originalDisplay.length() - 1, originalDisplay.length());
		
		if (trailingString.endsWith("."))
			return true;
		else
			return false;
	}
	
	public final boolean hasTwoDecimalDigits(String numberString) {
		try {
			if (!numberString.contains("."))
				return false;

			// The substring starts at the dot itself, so length 3 means two digits after it:
			// "3.14" gives ".14" and true, while "3." gives false.
			String decimalPart = numberString.substring(numberString.indexOf("."));

			return decimalPart.length() >= 3;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}
	
	public boolean isDecimalEntry() {
		String numbers = numberText.getText().toString();
		
		if (numbers.length() > 0) {
    		// Scans backward from the last character; a dot found first returns true, one of the
    		// listed sign characters found first returns false.
    		for (int i = numbers.length() - 1; i != 0; i--) {
    			String digit = String.valueOf(numbers.charAt(i));
    			if (digit.equals("+") || digit.equals("\u2212") || digit.equals("\u00D7") || digit.equals("\u00F7"))
    				return false;
    			else if (digit.equals("."))
    				return true;
    		}
    	}
		return false;
	}
	
	public String capitalizeFirst(String s) {
		if (s == null || s.length() == 0) return s;
	    // Locale.US keeps the uppercase mapping independent of the device language; only the first
	    // character changes, so "forty-seven" becomes "Forty-seven".
	    return s.substring(0, 1).toUpperCase(Locale.US) + s.substring(1);
	}

	/**
	 * Empty text or a zero amount shows the "-" placeholder. For example, "105.5" → "One Hundred and
	 * Five Dollars and Fifty Cents Only".
	 */
	public final void updateEnglishText() {
		String englishString = "";
		String originalNumber = numberText.getText().toString().replace(",", "");
		
		if (originalNumber.length() > 0 && Double.parseDouble(originalNumber) != 0) {
			double originalDouble = Double.parseDouble(originalNumber);						
			long dollars = (long) Math.floor(originalDouble);
			
			double cents = originalDouble - (double) dollars;
			
			// Get the words
			englishString = numberToWords(dollars);
			
			// Trim
    		englishString = englishString.trim();
    		
    		// Replace double spaces
    		englishString = englishString.replaceAll(" and  and ", " and ");
    		// Collapses the double spaces left where numberToWords joined a group that itself
    		// begins with " and ".
    		englishString = englishString.replaceAll("  ", " ");
    		englishString = englishString.trim();
    		
    		// numberToWords can leave "and" at the very start or end, e.g. "and one million and
    		// five and" becomes "one million and five".
    		if (englishString.startsWith("and ")) {
    			englishString = englishString.substring(4);
    		}
    		if (englishString.endsWith(" and")) {
    			englishString = englishString.substring(0, englishString.length() - 4);
    		}
    		
    		// Get final result
    		if (englishString.equals("zero"))
    			englishString = "";
    		else {
    			// Only a whole part of exactly one takes the singular; with dollarCurrency false
    			// no currency word is added at all.
    			if (englishString.equals("one") && dollarCurrency) {
    				englishString += " dollar";
    			} else {
    				if (dollarCurrency)
    					englishString += " dollars";
    			}
    		}
			
			// No cents
			if (cents == 0)
				;
			else {
				// Rounding through a two-decimal string absorbs floating-point error from the
				// subtraction: 12.3 − 12 is about 0.3000000000000007, which becomes "0.30" and
				// then 30.
				int cents2 = (int) Math.round(100 * Double.parseDouble(String.format(Locale.US, "%.2f", cents)));
				
				if (englishString.equals("")) {
					// No more text
				} else {
					englishString += " and ";
				}
									
				// A value under 100 comes back with a leading " and ", removed here, e.g. 30 gives
				// " and thirty" and then "thirty".
				String centsDigit =  numberToWords(cents2);				
				if (centsDigit.startsWith(" and "))
					centsDigit = centsDigit.substring(5);
				
				if (centsDigit.equals("zero")) {
					centsDigit = "";
				} else {				
					if (centsDigit.equals("one"))
						centsDigit += " cent";
					else
						centsDigit += " cents";
				}
				
				englishString += centsDigit;
			}
			
			if (!englishString.trim().equals("") && !englishString.trim().equals("zero"))
				englishString += " only";
			
			// Capitalize every word except "and"
			String[] array = englishString.split(" ");
			StringBuffer buffer = new StringBuffer();
			for (int i = 0; i != array.length; i++) {
				String str = array[i];
				if (!str.equals("and")) {
					str = " " + capitalizeFirst(str);
					buffer.append(str);
				} else {
					str = " " + str;
					buffer.append(str);
				}					
			}
			englishText.setText(buffer.toString().trim());
			// The copy icon is shown only while there is text to copy.
			englishText.setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.ic_action_copy_text, 0);
		} else {
			englishText.setText("-");
			englishText.setCompoundDrawablesWithIntrinsicBounds( 0, 0, 0, 0);
		}
	}

	public final void updateChineseText() {
		String chineseString = "";
		String originalNumber = numberText.getText().toString().replace(",", "");
		
		if (originalNumber.length() > 0) {
			double originalDouble = Double.parseDouble(originalNumber);
			long dollars = (long) Math.floor(originalDouble);		
			double cents = originalDouble - (double) dollars;

			String chineseDollars = formatChineseDigits(1, String.valueOf(dollars));
			int cents2 = (int) Math.round(100 * Double.parseDouble(String.format(Locale.US, "%.2f", cents)));

			if (cents2 == 0)
				chineseString = chineseDollars + "\u6574";
			else {
				String chineseCents = formatChineseDigits(2, String.valueOf(cents2));
				if (chineseCents.endsWith("\u96f6\u5206"))
					chineseCents += "\u6574";

				chineseString = chineseDollars + chineseCents;
			}

			chineseString = cleanChineseAmount(chineseString);

			// A zero amount reduces to the closing character alone once cleanChineseAmount strips
			// the leading zero pair, so it shows "-" instead.
			if (!chineseString.equals("") && !chineseString.equals("\u6574")) {
				chineseText.setText(chineseString);
				chineseText.setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.ic_action_copy_text, 0);
			} else {
				chineseText.setText("-");
				chineseText.setCompoundDrawablesWithIntrinsicBounds( 0, 0, 0, 0);
			}
		} else {
			chineseText.setText("-");
			chineseText.setCompoundDrawablesWithIntrinsicBounds( 0, 0, 0, 0);
		}
	}

	/**
	 * When the app's lang_code string is "cn", the Chinese text is passed through ChineseConverter
	 * after being built. Any exception, such as display text that does not parse, resets both
	 * outputs to "-" and removes their copy icons.
	 */
	public final void updateConversions() {
		try {		
			updateChineseText();
			updateEnglishText();
			
			String languageCode = getString(R.string.lang_code);
			if (languageCode.equals("cn")) {
				String chinese = chineseText.getText().toString();
				chinese = converter.ChineseConverter.convert(this, chinese);
				chineseText.setText(chinese);
			}			
		} catch (Exception e) {
			e.printStackTrace();
			chineseText.setText("-");
			englishText.setText("-");
			
			chineseText.setCompoundDrawablesWithIntrinsicBounds( 0, 0, 0, 0);
			englishText.setCompoundDrawablesWithIntrinsicBounds( 0, 0, 0, 0);
		}
	}
		
	public final void appendDoubleZero() {
		String numbers = getNumberText();				
		// An empty or zero display stays "0", so no leading zeros appear; an entry with two
		// decimals is left alone; otherwise "00" is appended, regrouped and the third decimal
		// trimmed, so "1.5" gives "1.50".
		if (numbers.equals("") || numbers.equals("0")) {
			numberText.setText("0");
			return;
		}
		
		if (hasTwoDecimalDigits(numbers)) {
    		return;
    	}
    	numberText.setText(numbers + "00");
		formatNumber();
    	
    	trimExtraDecimal();
	}
	
	public final void appendDigit(int digit) {		
		String displayText = getNumberText();

		// A lone "0" is replaced rather than extended, so "0" then 7 gives "7", while "0." then 5
		// gives "0.5"; once two decimals exist further digits are ignored.
		if (displayText.equals("0")) {
			setDigit(digit);
		} else {
			if (hasTwoDecimalDigits(displayText))
				return;

			numberText.setText(displayText + digit);
			formatNumber();
		}
	}
	
	public final void setDigit(int digit) {
		numberText.setText(String.valueOf(digit));
	}

    public void deleteLastDigit() {
        String displayText = getNumberText();
        // A single character becomes "0" so the display never goes empty; empty text is left as it
        // is.
        if (displayText.length() == 1) {
            numberText.setText("0");
        } else {
            if (displayText.length() > 0) {
            	numberText.setText(displayText.substring(0, displayText.length() - 1));
            }
        }
    }
}
