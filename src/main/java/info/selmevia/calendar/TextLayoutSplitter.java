/*
 * Breaks text into the lines a StaticLayout produces at a given width and style, so callers can
 * handle each visual line on its own. The settings travel in an immutable TextLayoutParams. It is
 * made through its builder, which can be filled from a laid-out TextView with fromTextView,
 * adjusted with chained setters and finished with build. splitIntoLines reads those settings,
 * builds the layout and slices the text at each line's start and end offsets.
 */
package info.selmevia.calendar;

import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class TextLayoutSplitter {
   /**
    * Each later build replaces the layout. On API 28 and up three layouts are built and the last
    * is kept, adding justification and fallback line spacing; API 26 and 27 add justification
    * only. The width must not be negative, since Layout rejects negative widths.
    */
   public static List<CharSequence> splitIntoLines(
           CharSequence text, TextLayoutParams textLayoutParams) {
       int apiLevel = Build.VERSION.SDK_INT;
      StaticLayout layout =
         StaticLayout.Builder.obtain(
                 text, 0, text.length(), textLayoutParams.paint, textLayoutParams.width)
            .setAlignment(textLayoutParams.alignment)
            .setLineSpacing(textLayoutParams.lineSpacingExtra,
                textLayoutParams.lineSpacingMultiplier)
            .setIncludePad(textLayoutParams.includePad)
            .setBreakStrategy(textLayoutParams.breakStrategy)
            .setHyphenationFrequency(textLayoutParams.hyphenationFrequency)
            .build();

       if( apiLevel >= 26) {
          layout = StaticLayout.Builder.obtain(
             text, 0, text.length(), textLayoutParams.paint, textLayoutParams.width)
             .setAlignment(textLayoutParams.alignment)
                  .setLineSpacing(textLayoutParams.lineSpacingExtra, textLayoutParams.lineSpacingMultiplier)
             .setIncludePad(textLayoutParams.includePad)
             .setBreakStrategy(textLayoutParams.breakStrategy)
             .setHyphenationFrequency(textLayoutParams.hyphenationFrequency)
             .setJustificationMode(textLayoutParams.justificationMode)
             .build();
       }

       if( apiLevel >= 28) {
         layout = StaticLayout.Builder.obtain(
             text, 0, text.length(), textLayoutParams.paint, textLayoutParams.width)
             .setAlignment(textLayoutParams.alignment)
             .setLineSpacing(textLayoutParams.lineSpacingExtra, textLayoutParams.lineSpacingMultiplier)
             .setIncludePad(textLayoutParams.includePad)
             .setBreakStrategy(textLayoutParams.breakStrategy)
             .setHyphenationFrequency(textLayoutParams.hyphenationFrequency)
             .setJustificationMode(textLayoutParams.justificationMode)
             .setUseLineSpacingFromFallbacks(textLayoutParams.useFallbackSpacing)
             .build();
       }

      List<CharSequence> lines = new ArrayList<>();
      // Each slice runs from the line's start offset to its end offset, so trailing spaces and
      // line breaks stay with their line and joining the list gives back the whole text. Empty
      // text yields one empty line, since a StaticLayout always has at least one line.
      for (int line = 0; line < layout.getLineCount(); line++) {
         lines.add(layout.getText().subSequence(
            layout.getLineStart(line), layout.getLineEnd(line)));
      }
      return lines;
   }

   /**
    * Immutable snapshot of the settings that splitIntoLines passes to StaticLayout.Builder. The
    * constructor throws NullPointerException if paint or alignment is null, and copies the other
    * values unchecked.
    */
   public static class TextLayoutParams {
      public TextLayoutParams(TextLayoutParamsBuilder builder) {
         paint = requireNonNull(builder.paint);
         alignment = requireNonNull(builder.alignment);

         lineSpacingExtra = builder.lineSpacingExtra;
         lineSpacingMultiplier = builder.lineSpacingMultiplier;
         includePad = builder.includePad;
         breakStrategy = builder.breakStrategy;
         hyphenationFrequency = builder.hyphenationFrequency;
         justificationMode = builder.justificationMode;
         useFallbackSpacing = builder.useFallbackSpacing;
         extra = builder.extra;
         width = builder.width;
      }

      public final TextPaint paint;
      public final Layout.Alignment alignment;
      public final float lineSpacingExtra;
      public final float lineSpacingMultiplier;
      public final boolean includePad;
      public final int breakStrategy;
      public final int hyphenationFrequency;
      public final int justificationMode;
      public final boolean useFallbackSpacing;
      public final Object extra;
      /**
       * Wrapping width in pixels handed to StaticLayout; it must be zero or more.
       */
      public final int width;

      /**
       * Mutable builder with these defaults: a line spacing multiplier of 1.0, font padding
       * included, and zero for the width, the extra spacing and the int modes. Paint and alignment
       * start as null and must be set before build.
       */
      public static final class TextLayoutParamsBuilder {
         public TextPaint paint;
         public Layout.Alignment alignment;
         public int width;
         public float lineSpacingExtra;
         public float lineSpacingMultiplier = 1.0f;
         public boolean includePad = true;
         public int breakStrategy;
         public int hyphenationFrequency;
         public int justificationMode;
         public boolean useFallbackSpacing;
         public Object extra;

         public TextLayoutParamsBuilder() {}

         // Copy constructor
         public TextLayoutParamsBuilder(TextLayoutParams textLayoutParams) {
            paint = textLayoutParams.paint;
            alignment = textLayoutParams.alignment;
            lineSpacingExtra = textLayoutParams.lineSpacingExtra;
            lineSpacingMultiplier = textLayoutParams.lineSpacingMultiplier;
            includePad = textLayoutParams.includePad;
            breakStrategy = textLayoutParams.breakStrategy;
            hyphenationFrequency = textLayoutParams.hyphenationFrequency;
            justificationMode = textLayoutParams.justificationMode;
            useFallbackSpacing = textLayoutParams.useFallbackSpacing;
            extra = textLayoutParams.extra;
            width = textLayoutParams.width;
         }

         /**
          * Needs a view that has been laid out, because getLayout returns null before that and
          * layout.getPaint would then throw. The width is the view width minus the compound
          * paddings; for example, 400 minus 24 and 16 gives 360. Below API 26 the justification
          * mode stays 0, and below API 28 fallback spacing stays false.
          */
         public static TextLayoutParamsBuilder fromTextView(TextView textView) {
            Layout layout = textView.getLayout();

            TextLayoutParamsBuilder builder = new TextLayoutParamsBuilder();

            builder.paint = layout.getPaint();
            builder.alignment = layout.getAlignment();
            builder.width = textView.getWidth() -
                textView.getCompoundPaddingLeft() -
                textView.getCompoundPaddingRight();
            
            int apiLevel = Build.VERSION.SDK_INT;

            builder.lineSpacingExtra = textView.getLineSpacingExtra();
            builder.lineSpacingMultiplier = textView.getLineSpacingMultiplier();
            builder.includePad = textView.getIncludeFontPadding();
            builder.breakStrategy = textView.getBreakStrategy();
            builder.hyphenationFrequency = textView.getHyphenationFrequency();
            if( apiLevel >= 26) {
               builder.justificationMode = textView.getJustificationMode();
            }
            if( apiLevel >= 28) {
               builder.useFallbackSpacing = textView.isFallbackLineSpacing();
            }
            
            return builder;
         }

         /**
          * Each setter stores one value and returns this, so calls can be chained before build.
          */
         public TextLayoutParamsBuilder setPaint(TextPaint paint) {
            this.paint = paint;
            return this;
         }

         public TextLayoutParamsBuilder setAlignment2(Layout.Alignment alignment) {
            this.alignment = alignment;
            return this;
         }

         public TextLayoutParamsBuilder setWidth(int width) {
            this.width = width;
            return this;
         }

         public TextLayoutParamsBuilder setLineSpacingExtra(float lineSpacingExtra) {
            this.lineSpacingExtra = lineSpacingExtra;
            return this;
         }

         public TextLayoutParamsBuilder setLineSpacingMultiplier(float lineSpacingMultiplier) {
            this.lineSpacingMultiplier = lineSpacingMultiplier;
            return this;
         }

         public TextLayoutParamsBuilder setIncludePad2(boolean includePad) {
            this.includePad = includePad;
            return this;
         }

         public TextLayoutParamsBuilder setBreakStrategy2(int breakStrategy) {
            this.breakStrategy = breakStrategy;
            return this;
         }

         public TextLayoutParamsBuilder setHyphenationFrequency2(int hyphenationFrequency) {
            this.hyphenationFrequency = hyphenationFrequency;
            return this;
         }

         public TextLayoutParamsBuilder setJustificationMode(int justificationMode) {
            this.justificationMode = justificationMode;
            return this;
         }

         public TextLayoutParamsBuilder setUseFallbackSpacing(boolean useFallbackSpacing) {
            this.useFallbackSpacing = useFallbackSpacing;
            return this;
         }

         public TextLayoutParamsBuilder setExtra(Object extra) {
            this.extra = extra;
            return this;
         }

         /**
          * Throws NullPointerException here if paint or alignment was never set.
          */
         public TextLayoutParams build() {
            return new TextLayoutParams(this);
         }
      }
   }

   /**
    * Throws a NullPointerException with no message for null and otherwise returns the value
    * unchanged, so it can be used inline in assignments.
    */
   public static <T> T requireNonNull(T o) {
      if(o == null) {
         throw new NullPointerException();
      }
      return o;
   }
}
