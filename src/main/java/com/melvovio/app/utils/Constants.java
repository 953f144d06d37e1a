package com.melvovio.app.utils;

public class Constants {
    /** Prefix of the private store's names, in the code's hidden form; set at app start. */
    public static String prefix;
}
