package com.taboola.android;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Integration type codes: -1 Test, 0 Unknown, 1 STD, 2 JS, 3 API (see IntegrationTypeNames).
 */
@IntDef({-1, 0, 1, 2, 3})
@Retention(RetentionPolicy.SOURCE)
public @interface INTEGRATION_TYPE {
}
