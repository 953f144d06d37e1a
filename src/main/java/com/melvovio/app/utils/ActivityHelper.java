package com.melvovio.app.utils;

/** Helper the application hands out to activities (TCApplication.getHelper). */
public class ActivityHelper {
}
