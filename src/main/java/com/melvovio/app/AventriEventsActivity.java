package com.melvovio.app;

/**
 * Base of the container screens that come before an event is opened (access code, lost code).
 */
public class AventriEventsActivity extends BaseActivity {
}
