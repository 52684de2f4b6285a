/*
 * Integer codes passed between the Bluetooth layer and the UI thread. The HandlerId values go into
 * Message.what on an Android Handler, and WarningId numbers a separate set of warnings from 1 to
 * 5. Each nested HandlerId group shifts its own BASE left, so the codes stay distinct: DeviceInfo
 * gives 1, 2, 4, 8; BlowTest gives 3, 6, 12, 24; Abt gives 5, 10, 20, 40.
 */
package com.lanralio.opal;

public class Public {
    public static class HandlerId {
        public static class MainThread {
            public static final int EXIT_ACTIVITY = -1;
            public static class DeviceInfo {
                private final static int BASE = 1;
                public final static int TEMP_OK = BASE;
                public final static int TEMP_ERR = BASE << 1;
                public final static int BATTERY_OK = BASE << 2;
                public final static int BATTERY_LOW = BASE << 3;
            }
            public static class BlowTest {
                private final static int BASE = 3;
                public final static int CHECKING_FLOW = BASE;
                public final static int FINISH_BLOW = BASE << 1;
                public final static int ERROR_BLOW = BASE << 2;
                public final static int ERROR_FLOW = BASE << 3;
            }
            public static class Abt {
                private final static int BASE = 5;
                public final static int CALCULATING = BASE;
                /**
                 * RESULT is 5 << 2 = 20 and ERROR_RANGE is 5 << 1 = 10, so the declaration order
                 * here does not follow the numeric order.
                 */
                public final static int RESULT = BASE << 2;
                public final static int ERROR_RANGE = BASE << 1;
                public final static int TOTAL_COUNT = BASE << 3;
            }
        }
    }
    public static class WarningId {
        public final static int WIRELESS_ERROR = 1;
        public final static int LOW_BATTERY = 2;
        public final static int REMIND_CALIBRATION = 3;
        public final static int BLOW_ERROR = 4;
        public final static int TEMPERATURE_ERROR = 5;
    }
}
