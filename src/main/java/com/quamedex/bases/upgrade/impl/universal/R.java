package com.quamedex.bases.upgrade.impl.universal;

public final class R {

    private R() {
    }

    public static final class layout {
        public static final int upgrade_app_layout = 2131296299;
        public static final int upgrade_loading = 2131296300;

        private layout() {
        }
    }

    public static final class color {
        public static final int kprogresshud_default_color = 2130968628;

        private color() {
        }
    }

    public static final class style {
        public static final int UpgradeDialogStyle = 2131493141;

        private style() {
        }
    }

    public static final class string {
        public static final int app_name = 2131427368;
        public static final int upgrade_address_error = 2131427383;
        public static final int upgrade_check_fail_tips = 2131427384;
        public static final int upgrade_current_version = 2131427385;
        public static final int upgrade_data_parse_error = 2131427386;
        public static final int upgrade_data_query_fail = 2131427387;
        public static final int upgrade_download_failed = 2131427388;
        public static final int upgrade_download_progress = 2131427389;
        public static final int upgrade_downloading = 2131427390;
        public static final int upgrade_illegal_request = 2131427391;
        public static final int upgrade_install_update_package_fail = 2131427392;
        public static final int upgrade_invalid_request_url = 2131427393;
        public static final int upgrade_loading = 2131427394;
        public static final int upgrade_net_work_request_fail = 2131427395;
        public static final int upgrade_network_error = 2131427396;
        public static final int upgrade_network_error_check = 2131427397;
        public static final int upgrade_no_updates_required = 2131427398;
        public static final int upgrade_query_version_update_error = 2131427399;
        public static final int upgrade_request_argument_error = 2131427400;
        public static final int upgrade_request_argument_not_null = 2131427401;
        public static final int upgrade_sd_error = 2131427402;
        public static final int upgrade_tv_download_percent = 2131427403;
        public static final int upgrade_tv_download_progress = 2131427404;
        public static final int upgrade_update = 2131427405;
        public static final int upgrade_update_address_illegal = 2131427406;
        public static final int upgrade_update_desc = 2131427407;
        public static final int upgrade_version = 2131427408;

        private string() {
        }
    }

    public static final class drawable {
        public static final int upgrade_close_ = 2131099892;
        public static final int upgrade_progress_spinner = 2131099893;
        public static final int upgrade_progressbar_circle = 2131099894;
        public static final int upgrade_progressbar_horizontal = 2131099895;
        public static final int upgrade_selector_tv_update = 2131099896;
        public static final int upgrade_textview_update = 2131099897;
        public static final int upgrade_textview_update_grey = 2131099898;
        public static final int upgrade_tips_bg = 2131099899;
        public static final int upgrade_view_shape = 2131099900;

        private drawable() {
        }
    }

    public static final class dimen {
        public static final int u_h_10 = 2131034227;
        public static final int u_h_15 = 2131034228;
        public static final int u_h_25 = 2131034229;
        public static final int u_h_300 = 2131034230;
        public static final int u_h_370 = 2131034231;
        public static final int u_h_40 = 2131034232;
        public static final int u_h_5 = 2131034233;
        public static final int u_h_8 = 2131034234;
        public static final int u_w_10 = 2131034235;
        public static final int u_w_110 = 2131034237;
        public static final int u_w_15 = 2131034238;
        public static final int u_w_150 = 2131034239;
        public static final int u_w_16 = 2131034240;
        public static final int u_w_17 = 2131034241;
        public static final int u_w_20 = 2131034242;
        public static final int u_w_28 = 2131034243;
        public static final int u_w_30 = 2131034244;
        public static final int u_w_40 = 2131034245;
        public static final int u_w_47 = 2131034246;
        public static final int u_w_5 = 2131034247;
        public static final int u_w_622 = 2131034248;

        private dimen() {
        }
    }

    public static final class xml {
        public static final int provider_paths = 2131623936;
        private xml() {
        }
    }
    public static final class id {
        public static final int button_update = 2131165229;
        public static final int imageView_close = 2131165261;
        public static final int imageView_update_icon = 2131165262;
        public static final int progress = 2131165294;
        public static final int textView_content = 2131165345;
        public static final int textView_title = 2131165346;
        public static final int textView_update_hint = 2131165347;
        public static final int textView_version = 2131165348;
        public static final int tv_download_percent = 2131165357;
        public static final int tv_download_progress = 2131165358;
        public static final int tv_downloaded = 2131165359;
        public static final int tv_downloading = 2131165360;

        private id() {
        }
    }
}
