package com.solvozo.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int solvozo_icon_background = 0x7f03000c;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_brand_mark = 0x7f050000;
        public static int ic_launcher_foreground = 0x7f050007;
        public static int ic_launcher_monochrome = 0x7f050008;
        public static int ic_mic_notification = 0x7f050009;
    }

    public static final class font {
        private font() {}
        public static int figtree_variable = 0x7f060000;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0a0000;
        public static int ic_launcher_round = 0x7f0a0001;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0b0001;
        public static int ime_beta_title = 0x7f0b0012;
        public static int ime_clear = 0x7f0b0013;
        public static int ime_error_audio = 0x7f0b0014;
        public static int ime_error_busy = 0x7f0b0015;
        public static int ime_error_client = 0x7f0b0016;
        public static int ime_error_generic = 0x7f0b0017;
        public static int ime_error_network = 0x7f0b0018;
        public static int ime_error_no_match = 0x7f0b0019;
        public static int ime_error_permission = 0x7f0b001a;
        public static int ime_error_server = 0x7f0b001b;
        public static int ime_error_timeout = 0x7f0b001c;
        public static int ime_insert = 0x7f0b001d;
        public static int ime_insert_text = 0x7f0b001e;
        public static int ime_inserted = 0x7f0b001f;
        public static int ime_listening = 0x7f0b0020;
        public static int ime_listening_ellipsis = 0x7f0b0021;
        public static int ime_mic = 0x7f0b0022;
        public static int ime_name = 0x7f0b0023;
        public static int ime_permission_required = 0x7f0b0024;
        public static int ime_prompt = 0x7f0b0025;
        public static int ime_ready_to_insert = 0x7f0b0026;
        public static int ime_recognizer_unavailable = 0x7f0b0027;
        public static int ime_sensitive_disabled = 0x7f0b0028;
        public static int ime_sensitive_field_disabled = 0x7f0b0029;
        public static int ime_stop = 0x7f0b002a;
        public static int ime_voice_typing = 0x7f0b002b;
        public static int shortcut_new_text_note = 0x7f0b006c;
        public static int shortcut_new_text_note_long = 0x7f0b006d;
        public static int shortcut_new_voice_note = 0x7f0b006e;
        public static int shortcut_new_voice_note_long = 0x7f0b006f;
    }

    public static final class style {
        private style() {}
        public static int Theme_SolvoZo = 0x7f0c000a;
        public static int Theme_SolvoZo_Dark = 0x7f0c000b;
        public static int Theme_SolvoZo_Light = 0x7f0c000c;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 0x7f0e0000;
        public static int data_extraction_rules = 0x7f0e0001;
        public static int method = 0x7f0e0003;
        public static int shortcuts = 0x7f0e0004;
    }
}
