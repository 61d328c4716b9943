package ru.rustore.sdk.pushclient;

public final class R {

    private R() {
    }

    public static final class color {
        public static int push_client_alert_dialog_button = 0x7f05024d;

        private color() {
        }
    }

    public static final class drawable {
        public static int vkpns_default_notification_icon = 0x7f0700b2;

        private drawable() {
        }
    }

    public static final class style {
        public static int Theme_PushClient_Transparent = 0x7f0f025e;

        private style() {
        }
    }

    public static final class string {
        public static int push_client_common_cancel = 0x7f0e0093;
        public static int push_client_common_close = 0x7f0e0094;
        public static int push_client_common_not_now = 0x7f0e0095;
        public static int push_client_common_ok = 0x7f0e0096;
        public static int push_client_default_open_error = 0x7f0e0097;
        public static int ru_store_push_client_background_work_unavailable_button = 0x7f0e0098;
        public static int ru_store_push_client_background_work_unavailable_text = 0x7f0e0099;
        public static int ru_store_push_client_background_work_unavailable_title = 0x7f0e009a;
        public static int ru_store_push_client_not_installed_button = 0x7f0e009b;
        public static int ru_store_push_client_not_installed_text = 0x7f0e009c;
        public static int ru_store_push_client_not_installed_title = 0x7f0e009d;
        public static int ru_store_push_client_outdated_button = 0x7f0e009e;
        public static int ru_store_push_client_outdated_text = 0x7f0e009f;
        public static int ru_store_push_client_outdated_title = 0x7f0e00a0;
        public static int ru_store_push_client_unknown_feature_text = 0x7f0e00a1;
        public static int ru_store_push_client_unknown_feature_title = 0x7f0e00a2;
        public static int ru_store_push_client_user_unauthorized_button = 0x7f0e00a3;
        public static int ru_store_push_client_user_unauthorized_text = 0x7f0e00a4;
        public static int ru_store_push_client_user_unauthorized_title = 0x7f0e00a5;
        public static int vkpns_default_notification_channel_name = 0x7f0e00a8;

        private string() {
        }
    }
}
