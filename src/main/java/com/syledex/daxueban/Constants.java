/*
 * Holds the fixed addresses the app reads its notice data and usage instructions from.
 */
package com.syledex.daxueban;

public class Constants {
    // Notice 公告URL
    public static final String Notice_URL = "http://www.notice-host.example/xz/lll.xml";

    // Instructions 使用说明URL
    public static final String Instructions_URL = "http://www.notice-host.example/xz/lll.html";
}
