package com.galdezo.Aitana;

/**
 * Attribute arrays of the app's own views, in the order the views read them by index. The attr
 * ids must ascend, as obtainStyledAttributes expects: src/main/res/values/attrs_aspect.xml
 * declares them in this order, with names that sort in this order, so aapt numbers them so.
 */
public final class ViewAttrs {

    private ViewAttrs() {
    }

    /** One array per view. */
    public static final class Styleable {

        private Styleable() {
        }

        /** 0 mode flags, 1 height ratio, 2 parent id, 3 width ratio. */
        public static final int[] AspectRatioImageView = {
            R.attr.aspectMode,
            R.attr.heightRatio,
            R.attr.parentId,
            R.attr.widthRatio
        };
    }
}
