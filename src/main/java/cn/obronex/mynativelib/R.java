package cn.obronex.mynativelib;

public final class R {

    public static final class attr {
        public static final int zxing_framing_rect_height = 2130771981;
        public static final int zxing_framing_rect_width = 2130771980;
        public static final int zxing_possible_result_points = 2130771984;
        public static final int zxing_preview_scaling_strategy = 2130771983;
        public static final int zxing_result_view = 2130771985;
        public static final int zxing_scanner_layout = 2130771988;
        public static final int zxing_use_texture_view = 2130771982;
        public static final int zxing_viewfinder_laser = 2130771986;
        public static final int zxing_viewfinder_mask = 2130771987;
    }

    public static final class color {
        public static final int zxing_custom_possible_result_points = 2131230724;
        public static final int zxing_custom_result_view = 2131230725;
        public static final int zxing_custom_viewfinder_laser = 2131230726;
        public static final int zxing_custom_viewfinder_mask = 2131230727;
        public static final int zxing_possible_result_points = 2131230728;
        public static final int zxing_result_view = 2131230729;
        public static final int zxing_status_text = 2131230730;
        public static final int zxing_transparent = 2131230731;
        public static final int zxing_viewfinder_laser = 2131230732;
        public static final int zxing_viewfinder_mask = 2131230733;
    }

    public static final class drawable {
        public static final int btn_scannerback = 2130837507;
        public static final int scanner_frame = 2130837525;
        public static final int scanner_line = 2130837526;
        public static final int scanner_toast = 2130837527;
    }

    public static final class id {
        public static final int barcode_scanner = 2131361826;
        public static final int btn_back = 2131361829;
        public static final int centerCrop = 2131361823;
        public static final int fitCenter = 2131361824;
        public static final int fitXY = 2131361825;
        public static final int scanner_frame = 2131361827;
        public static final int scanner_line = 2131361828;
        public static final int scanner_toast = 2131361831;
        public static final int textView = 2131361830;
        public static final int zxing_back_button = 2131361809;
        public static final int zxing_barcode_scanner = 2131361857;
        public static final int zxing_barcode_surface = 2131361854;
        public static final int zxing_camera_closed = 2131361810;
        public static final int zxing_camera_error = 2131361811;
        public static final int zxing_decode = 2131361812;
        public static final int zxing_decode_failed = 2131361813;
        public static final int zxing_decode_succeeded = 2131361814;
        public static final int zxing_possible_result_points = 2131361815;
        public static final int zxing_preview_failed = 2131361816;
        public static final int zxing_prewiew_size_ready = 2131361817;
        public static final int zxing_status_view = 2131361856;
        public static final int zxing_viewfinder_view = 2131361855;
    }

    public static final class layout {
        public static final int activity_scanner = 2130903040;
        public static final int zxing_barcode_scanner = 2130903049;
        public static final int zxing_capture = 2130903050;
    }

    public static final class raw {
        public static final int zxing_beep = 2130968576;
    }

    public static final class string {
        public static final int app_name = 2131034262;
        public static final int zxing_app_name = 2131034113;
        public static final int zxing_button_ok = 2131034114;
        public static final int zxing_msg_camera_framework_bug = 2131034115;
        public static final int zxing_msg_default_status = 2131034116;
    }

    public static final class style {
        public static final int zxing_CaptureTheme = 2131296266;
    }

    public static final class styleable {
        public static final int zxing_camera_preview_zxing_framing_rect_height = 1;
        public static final int zxing_camera_preview_zxing_framing_rect_width = 0;
        public static final int zxing_camera_preview_zxing_preview_scaling_strategy = 3;
        public static final int zxing_camera_preview_zxing_use_texture_view = 2;
        public static final int zxing_finder_zxing_possible_result_points = 0;
        public static final int zxing_finder_zxing_result_view = 1;
        public static final int zxing_finder_zxing_viewfinder_laser = 2;
        public static final int zxing_finder_zxing_viewfinder_mask = 3;
        public static final int zxing_view_zxing_scanner_layout = 0;
        public static final int[] zxing_camera_preview = {2130771980, 2130771981, 2130771982, 2130771983};
        public static final int[] zxing_finder = {2130771984, 2130771985, 2130771986, 2130771987};
        public static final int[] zxing_view = {2130771988};
    }
}
