package com.novoda.downloadmanager;

public final class R {

    public static final class drawable {

        public static final int dl__ic_action_cancel = 0x7f020090;

    }

    public static final class plurals {

        public static final int dl__duration_hours = 0x7f110000;

        public static final int dl__duration_minutes = 0x7f110001;

        public static final int dl__duration_seconds = 0x7f110002;

        public static final int dl__notif_summary_active = 0x7f110003;

        public static final int dl__notif_summary_waiting = 0x7f110004;

    }

    public static final class string {

        public static final int dl__cancel = 0x7f09005a;

        public static final int dl__download_cancelled = 0x7f09005b;

        public static final int dl__download_complete = 0x7f09005c;

        public static final int dl__download_percent = 0x7f09005d;

        public static final int dl__download_size_requires_wifi = 0x7f09005e;

        public static final int dl__download_unsuccessful = 0x7f09005f;

        public static final int dl__downloading = 0x7f090060;

        public static final int dl__duration = 0x7f090061;

        public static final int dl__title_unknown = 0x7f090062;

    }

}
