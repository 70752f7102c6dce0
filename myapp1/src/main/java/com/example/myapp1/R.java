package com.example.myapp1;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_launcher = 0x7f020000;
    }
    public static final class id {
        public static final int buttonCall = 0x7f050005;
        public static final int buttonCallPhone = 0x7f05000f;
        public static final int buttonEnv = 0x7f050013;
        public static final int buttonInstMsg = 0x7f050007;
        public static final int buttonJoin = 0x7f050009;
        public static final int buttonLogin = 0x7f050001;
        public static final int buttonSendMsg = 0x7f05000b;
        public static final int buttonSwitch = 0x7f050003;
        public static final int checkBoxMute = 0x7f050011;
        public static final int checkBoxSpeaker = 0x7f050010;
        public static final int checkBoxVideo = 0x7f050012;
        public static final int editDst = 0x7f05000e;
        public static final int editSrc = 0x7f05000d;
        public static final int editText = 0x7f050000;
        public static final int editText2 = 0x7f050004;
        public static final int editText3 = 0x7f050008;
        public static final int editTextCallUser = 0x7f050006;
        public static final int editTextChannelName = 0x7f05000a;
        public static final int editTextLog = 0x7f050017;
        public static final int editTextName = 0x7f050002;
        public static final int pstn_line = 0x7f05000c;
        public static final int video1 = 0x7f050014;
        public static final int video2 = 0x7f050015;
        public static final int video3 = 0x7f050016;
    }
    public static final class layout {
        public static final int login = 0x7f030000;
    }
    public static final class string {
        public static final int app_name = 0x7f040000;
    }
}
