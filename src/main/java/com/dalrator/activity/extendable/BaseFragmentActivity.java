package com.dalrator.activity.extendable;

import android.support.v4.app.FragmentActivity;

/**
 * The base of the screens that host support fragments.
 */
public abstract class BaseFragmentActivity extends FragmentActivity {
}
