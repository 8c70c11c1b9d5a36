package bo.gob.tarija.chatboalar;

public final class R {
    private R() {}

    public static final class id {
        private id() {}

        public static int updateApp = 0x7f0801cd;
        public static int loginPanel = 0x7f0800dd;
        public static int login = 0x7f0800dc;
        public static int email = 0x7f08009b;
        public static int password = 0x7f080142;
        public static int registration = 0x7f080151;
        public static int trackingPanel = 0x7f0801bd;
        public static int clients = 0x7f080068;
        public static int newClient = 0x7f080122;
        public static int sellerName = 0x7f080171;
        public static int status = 0x7f08018e;
        public static int statusCard = 0x7f08018f;
        public static int statusIcon = 0x7f080191;
        public static int statusDetail = 0x7f080190;
        public static int openSystem = 0x7f08012b;
        public static int message = 0x7f0800f8;
        public static int stop = 0x7f080192;
        public static int start = 0x7f080188;
        public static int logout = 0x7f0800de;
        public static int subtitle = 0x7f080196;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7f0b001c;
    }

    public static final class drawable {
        private drawable() {}

        public static int status_icon_active = 0x7f070102;
        public static int ic_stop = 0x7f0700b5;
        public static int status_active = 0x7f070101;
        public static int header_background = 0x7f07009d;
        public static int ic_email = 0x7f0700a8;
        public static int ic_arrow = 0x7f07009e;
        public static int ic_store = 0x7f0700b6;
        public static int boalar_logo = 0x7f07007a;
        public static int status_inactive = 0x7f070104;
        public static int ic_logout = 0x7f0700ac;
        public static int ic_lock = 0x7f0700ab;
        public static int boalar_app_icon = 0x7f070079;
        public static int status_icon_inactive = 0x7f070103;
        public static int message_background = 0x7f0700cd;
        public static int ic_location = 0x7f0700aa;
    }

    public static final class style {
        private style() {}

        public static int Theme_ChatBoalar = 0x7f0f0221;
    }

    public static final class color {
        private color() {}

        public static int success = 0x7f050311;
        public static int success_soft = 0x7f050312;
        public static int surface = 0x7f050313;
        public static int text_muted = 0x7f05031a;
        public static int danger = 0x7f05003c;
        public static int border = 0x7f050021;
        public static int dark_soft = 0x7f05003f;
        public static int text_secondary = 0x7f05031c;
        public static int border_strong = 0x7f050022;
        public static int header_muted = 0x7f05006e;
        public static int primary = 0x7f050301;
        public static int dark = 0x7f05003e;
        public static int danger_soft = 0x7f05003d;
        public static int white = 0x7f05031f;
        public static int primary_dark = 0x7f050302;
        public static int text_primary = 0x7f05031b;
    }
}
