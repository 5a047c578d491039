package com.android.inputmethod.pinyin;

public final class R {
    public static final class array {
        public static final int keyboard_zh = 2131820547;
        public static final int keyboard_zh_digits = 2131820548;
        public static final int keyboard_zh_digits_alt = 2131820549;
        public static final int keyboard_zh_digits_alt_en = 2131820550;
        public static final int keyboard_zh_digits_en = 2131820551;
        public static final int keyboard_zh_en = 2131820552;
        public static final int keyboard_zh_shift = 2131820553;
    }
    public static final class color {
        public static final int myspin_chinese_prediction_color = 2131755205;
    }
    public static final class drawable {
        public static final int myspin_chinese_button_down = 2130838194;
        public static final int myspin_chinese_button_down_inactive = 2130838195;
        public static final int myspin_chinese_button_up = 2130838196;
        public static final int myspin_chinese_button_up_inactive = 2130838197;
        public static final int myspin_chinese_icon_button_close = 2130838198;
        public static final int myspin_chinese_icon_button_expand = 2130838199;
        public static final int myspin_chinese_keyboard_predictionlist = 2130838200;
    }
    public static final class raw {
        public static final int dict_pinyin = 2131361793;
        public static final int vera = 2131361801;
    }
}
