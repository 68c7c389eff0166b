package com.cydevia.laguhijaudaun;

/** Styleable attribute arrays of the app's custom views. */
final class AttrResources {
    private AttrResources() {
    }

    static final class Styleable {
        private Styleable() {
        }

        /** aspectMode, heightRatio, targetViewId, widthRatio: the indexes AspectRatioImageView reads. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
