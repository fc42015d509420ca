package ru.norrivik.engine;

/** 
 * Automatically generated file. DO NOT MODIFY 
 */
public final class R {
    public static final class anim {
        public static final int fade_in=0x7f040000;
        public static final int fade_out=0x7f040001;
    };
    public static final class array {
        public static final int urls=0x7f060000;
    };
    public static final class attr {
    };
    public static final class drawable {
        public static final int icon=0x7f020000;
        public static final int loading=0x7f020001;
        public static final int logo=0x7f020002;
    };
    public static final class id {
        public static final int ImageView01=0x7f070002;
        public static final int ImgView01=0x7f070003;
        public static final int progressBar1=0x7f070001;
        public static final int progressTxt=0x7f070000;
    };
    public static final class layout {
        public static final int download=0x7f030000;
        public static final int download2=0x7f030001;
        public static final int main=0x7f030002;
        public static final int preload=0x7f030003;
    };
    public static final class string {
        public static final int ConnectionFailed=0x7f050003;
        public static final int InstallComplete=0x7f050009;
        public static final int NeedToDownloadMsg=0x7f050008;
        public static final int OK=0x7f05000a;
        public static final int QuitDuringLoading=0x7f050004;
        public static final int app_name=0x7f050001;
        public static final int downloading=0x7f050002;
        public static final int hello=0x7f050000;
        public static final int isLite=0x7f050007;
        public static final int more_games_url=0x7f050006;
        public static final int show_telco_logo=0x7f050005;
    };
}
