/*
 * Logs each click at info level through AppLog, with the view's resource ID and, for buttons,
 * their text.
 */
package com.elralio.coptersdk.util;

import android.view.View;
import android.widget.Button;

/**
 * 记录点击事件的简易的OnClickListener . 点击后会记录View的资源ID，如果点击的是Button,还会记录Button的文字
 */
public final class ClickLogger implements View.OnClickListener {

	private static final String TAG = "ClickEvent";
	
	@Override
	public void onClick(View v) {
		String btnText = "";
		if (v instanceof Button) {
			btnText = ((Button) v).getText().toString();
		}
        // ID and text are joined without a separator, so ID 100 on a button labelled OK logs
        // 100OK.
        AppLog.info(TAG, v.getId()+btnText);// v.getId()为资源ID
	}
}
