package com.fenradex.android.smiley;

public final class R {
    public static final class array {
        public static final int default_smiley_names = 2131361793;
        public static final int default_smiley_texts = 2131361792;
    }
    public static final class drawable {
        public static final int emo_im_angel = 2130837556;
        public static final int emo_im_cool = 2130837557;
        public static final int emo_im_crying = 2130837558;
        public static final int emo_im_embarrassed = 2130837559;
        public static final int emo_im_foot_in_mouth = 2130837560;
        public static final int emo_im_happy = 2130837561;
        public static final int emo_im_kissing = 2130837562;
        public static final int emo_im_laughing = 2130837563;
        public static final int emo_im_lips_are_sealed = 2130837564;
        public static final int emo_im_money_mouth = 2130837565;
        public static final int emo_im_sad = 2130837566;
        public static final int emo_im_surprised = 2130837567;
        public static final int emo_im_tongue_sticking_out = 2130837568;
        public static final int emo_im_undecided = 2130837569;
        public static final int emo_im_winking = 2130837570;
        public static final int emo_im_wtf = 2130837571;
        public static final int emo_im_yelling = 2130837572;
        public static final int laughing = 2130837586;
        public static final int love = 2130837590;
        public static final int love_over = 2130837591;
    }
    public static final class layout {
        public static final int main = 2130903051;
    }
    public static final class string {
        public static final int app_name = 2131165211;
        public static final int hello = 2131165210;
    }
}
