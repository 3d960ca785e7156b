package com.cyrevik.abuali_anasheeds;

/**
 * The app's declare-styleable attribute sets, as R lists them.
 */
final class UiStyles {

    private UiStyles() {
    }

    static final class Styleables {

        private Styleables() {
        }

        /**
         * Indices: 0 scale-by flags, 1 height ratio, 2 ancestor id, 3 width ratio.
         */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
