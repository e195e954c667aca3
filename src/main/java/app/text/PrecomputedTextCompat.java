/*
 * Holds text layout settings as an immutable Params value: a paint, a text direction heuristic, a
 * break strategy and a hyphenation frequency. A Params is built through Params.Builder or copied
 * from a platform PrecomputedText.Params, and on API 29 or later it also keeps a matching platform
 * params object. isSameLayout compares the settings that affect line layout, and equals adds the
 * text direction on top of that. hashCode and toString read the same paint values, switching from
 * a single locale to a locale list at API 24.
 */
package app.text;

import app.util4.PackageMatcher;

import android.os.Build;
import android.text.PrecomputedText;
import android.text.Spannable;
import android.text.TextDirectionHeuristic;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.TextUtils;

/**
 * Abstract and declares nothing besides Params, so a subclass must supply all of Spannable's
 * methods.
 */
public abstract class PrecomputedTextCompat implements Spannable {

    public static final class Params {
        private final TextPaint textPaint;
        private final TextDirectionHeuristic textDir;
        private final int breakStrategy;
        private final int hyphenationFrequency;
        /**
         * Platform counterpart of these settings. It is null below API 29, so any reader has to
         * check it first.
         */
        final PrecomputedText.Params nativeParams;

        /**
         * Package-private, so outside code goes through Builder.build. The platform params are
         * built from the same four values, so both forms agree.
         */
        Params(TextPaint textPaint, TextDirectionHeuristic textDir, int breakStrategy, int hyphenationFrequency) {
            if (Build.VERSION.SDK_INT >= 29) {
                nativeParams = new PrecomputedText.Params.Builder(textPaint).setBreakStrategy(breakStrategy).setHyphenationFrequency(hyphenationFrequency).setTextDirection(textDir).build();
            } else {
                nativeParams = null;
            }
            this.textPaint = textPaint;
            this.textDir = textDir;
            this.breakStrategy = breakStrategy;
            this.hyphenationFrequency = hyphenationFrequency;
        }

        /**
         * Copies the four settings out of an existing platform params, and keeps that object as
         * nativeParams only on API 29 or later.
         */
        public Params(PrecomputedText.Params params) {
            textPaint = params.getTextPaint();
            textDir = params.getTextDirection();
            breakStrategy = params.getBreakStrategy();
            hyphenationFrequency = params.getHyphenationFrequency();
            nativeParams = Build.VERSION.SDK_INT < 29 ? null : params;
        }

        public static class Builder {
            private final TextPaint textPaint;
            private int breakStrategy;
            private int hyphenationFrequency;
            private TextDirectionHeuristic textDir;

            /**
             * Defaults are break strategy and hyphenation frequency both 1 from API 23 (both 0
             * below) and direction FIRSTSTRONG_LTR. The setters override these.
             */
            public Builder(TextPaint paint) {
                this.textPaint = paint;
                if (Build.VERSION.SDK_INT >= 23) {
                    this.breakStrategy = 1;
                    this.hyphenationFrequency = 1;
                } else {
                    this.hyphenationFrequency = 0;
                    this.breakStrategy = 0;
                }
                this.textDir = TextDirectionHeuristics.FIRSTSTRONG_LTR;
            }

            /**
             * Each call creates a new Params from the builder's current values, so one builder can
             * produce several Params.
             */
            public Params build() {
                return new Params(this.textPaint, this.textDir, this.breakStrategy, this.hyphenationFrequency);
            }

            /**
             * Setters return the builder for chaining and store values as given, with no range
             * check.
             */
            public Builder setBreakStrategy(int breakStrategy) {
                this.breakStrategy = breakStrategy;
                return this;
            }

            public Builder setHyphenationFrequency(int hyphenationFrequency) {
                this.hyphenationFrequency = hyphenationFrequency;
                return this;
            }

            public Builder setTextDirection(TextDirectionHeuristic textDirection) {
                this.textDir = textDirection;
                return this;
            }
        }

        public int getBreakStrategy() {
            return this.breakStrategy;
        }

        public int getHyphenationFrequency() {
            return this.hyphenationFrequency;
        }

        public TextDirectionHeuristic getTextDirection() {
            return this.textDir;
        }

        public TextPaint getTextPaint() {
            return this.textPaint;
        }

        /**
         * Compares only what changes line breaking: break strategy and hyphenation (checked only
         * from API 23), then paint size, scale, skew, letter spacing, font features and flags,
         * then locales and typeface. Text direction is not compared.
         */
        public boolean isSameLayout(Params params) {
            if (Build.VERSION.SDK_INT >= 23) {
                if (!(this.breakStrategy == params.getBreakStrategy() && this.hyphenationFrequency == params.getHyphenationFrequency())) {
                    return false;
                }
            }
            // TextUtils.equals treats two null feature strings as equal. The float values are
            // compared with ==, so they must match exactly.
            if (!(this.textPaint.getTextSize() == params.getTextPaint().getTextSize() && this.textPaint.getTextScaleX() == params.getTextPaint().getTextScaleX() && this.textPaint.getTextSkewX() == params.getTextPaint().getTextSkewX() && this.textPaint.getLetterSpacing() == params.getTextPaint().getLetterSpacing() && TextUtils.equals(this.textPaint.getFontFeatureSettings(), params.getTextPaint().getFontFeatureSettings()) && this.textPaint.getFlags() == params.getTextPaint().getFlags())) {
                return false;
            }
            // From API 24 the whole locale list must match, so [en-US, fr] differs from [en-US].
            // Below API 24 only the single primary locale is compared.
            if (Build.VERSION.SDK_INT >= 24) {
                if (!this.textPaint.getTextLocales().equals(params.getTextPaint().getTextLocales())) {
                    return false;
                }
            } else if (!this.textPaint.getTextLocale().equals(params.getTextPaint().getTextLocale())) {
                return false;
            }
            // Two null typefaces match, but a null typeface against a non-null one does not.
            if (this.textPaint.getTypeface() == null) {
                return params.getTextPaint().getTypeface() == null;
            }
            return this.textPaint.getTypeface().equals(params.getTextPaint().getTypeface());
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof Params)) {
                return false;
            }
            Params params = (Params) o;
            if (!isSameLayout(params)) {
                return false;
            }
            // The direction heuristics are compared by reference. For example, FIRSTSTRONG_LTR
            // against LTR makes two Params unequal even when their layout is the same.
            return this.textDir == params.getTextDirection();
        }

        @Override
        public int hashCode() {
            // Feeds the paint values, the direction and both strategy ints to Objects.hash. From
            // API 24 it uses the locale list, as isSameLayout does.
            if (Build.VERSION.SDK_INT >= 24) {
                return PackageMatcher.hash(this.textPaint.getTextSize(), this.textPaint.getTextScaleX(), this.textPaint.getTextSkewX(), this.textPaint.getLetterSpacing(), this.textPaint.getFlags(), this.textPaint.getTextLocales(), this.textPaint.getTypeface(), this.textPaint.isElegantTextHeight(), this.textDir, this.breakStrategy, this.hyphenationFrequency);
            }
            return PackageMatcher.hash(this.textPaint.getTextSize(), this.textPaint.getTextScaleX(), this.textPaint.getTextSkewX(), this.textPaint.getLetterSpacing(), this.textPaint.getFlags(), this.textPaint.getTextLocale(), this.textPaint.getTypeface(), this.textPaint.isElegantTextHeight(), this.textDir, this.breakStrategy, this.hyphenationFrequency);
        }

        @Override
        public String toString() {
            StringBuilder stringBuilder = new StringBuilder("{");
            stringBuilder.append("textSize=" + this.textPaint.getTextSize());
            stringBuilder.append(", textScaleX=" + this.textPaint.getTextScaleX());
            stringBuilder.append(", textSkewX=" + this.textPaint.getTextSkewX());
            stringBuilder.append(", letterSpacing=" + this.textPaint.getLetterSpacing());
            stringBuilder.append(", elegantTextHeight=" + this.textPaint.isElegantTextHeight());
            if (Build.VERSION.SDK_INT >= 24) {
                stringBuilder.append(", textLocale=" + this.textPaint.getTextLocales());
            } else {
                stringBuilder.append(", textLocale=" + this.textPaint.getTextLocale());
            }
            stringBuilder.append(", typeface=" + this.textPaint.getTypeface());
            // Font variation settings are printed only from API 26.
            if (Build.VERSION.SDK_INT >= 26) {
                stringBuilder.append(", variationSettings=" + this.textPaint.getFontVariationSettings());
            }
            stringBuilder.append(", textDir=" + this.textDir);
            stringBuilder.append(", breakStrategy=" + this.breakStrategy);
            stringBuilder.append(", hyphenationFrequency=" + this.hyphenationFrequency);
            stringBuilder.append("}");
            return stringBuilder.toString();
        }
    }
}
