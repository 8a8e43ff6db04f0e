// Stand-in for the AppIntro library (not served by any registry here): how the intro's pages
// move when the user swipes.
package com.github.appintro;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

public abstract class AppIntroPageTransformerType implements ViewPager.PageTransformer {

    /** The next page slides in over the current one, which stays in place and fades. */
    public static final class SlideOver extends AppIntroPageTransformerType {
        public static final SlideOver INSTANCE = new SlideOver();

        private SlideOver() {
        }

        @Override
        public void transformPage(View page, float position) {
            if (position < 0 && position > -1) {
                page.setTranslationX(-position * page.getWidth());
                page.setAlpha(1 + position);
            } else {
                page.setTranslationX(0);
                page.setAlpha(1);
            }
        }
    }
}
