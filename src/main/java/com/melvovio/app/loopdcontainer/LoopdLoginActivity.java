package com.melvovio.app.loopdcontainer;

/** Request and result code of the fingerprint prompt that follows a login. */
public class LoopdLoginActivity {
    public static final int REQUEST_TOUCHID = 4711;
}
