package com.renrafen.lib.billing.impl;

public final class R {
    private R(){

    }

    public static final class string{

        private string(){}

        public static final int _billing_error_fix_cancel = 2131886081;

        public static final int _billing_error_fix_info = 2131886082;

        public static final int _billing_error_fix_ok = 2131886083;

        public static final int app_name = 2131886121;
    }
}
