package solutions.shieldnet.vpn;

public final class R {

    private R() {}

    public static final class drawable {

        public static int shield = 0x7f070014;

        public static int tv_banner = 0x7f070015;

        private drawable() {

        }
    }

    public static final class style {

        public static int AppTheme = 0x7f0c0000;

        private style() {

        }
    }

    public static final class string {

        public static int app_name = 0x7f0b0001;

        public static int created_by = 0x7f0b0009;

        private string() {

        }
    }

    public static final class xml {

        public static int file_paths = 0x7f0e0000;

        private xml() {

        }
    }
}
