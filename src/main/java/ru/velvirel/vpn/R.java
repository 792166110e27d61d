package ru.velvirel.vpn;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int velvirel_icon = 2130771968;
        public static int velvirel_icon_v2 = 2130771969;
        public static int velvirel_icon_v3 = 2130771970;
        public static int home_map_background = 2130771971;
        public static int ic_velvirel_notification = 2130771972;
        public static int ic_refresh_servers = 2130771973;
        public static int ic_vpn_key = 2130771974;
        public static int icon_speed = 2130771975;
        public static int icon_traffic = 2130771976;
        public static int subscription_active = 2130771977;
        public static int subscription_inactive = 2130771978;
        public static int tariff_max = 2130771979;
        public static int tariff_plus = 2130771980;
        public static int tariff_start = 2130771981;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2130837504;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2130903040;
    }
}
