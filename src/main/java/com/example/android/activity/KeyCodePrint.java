/*
 * Shows incoming input events on screen: onCreate routes the shared logger into the LogView from
 * the layout, and each touch, key press and long key press is logged as a number before default
 * handling. onDestroy detaches the view again.
 */
package com.example.android.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.example.android.bluetoothchat.R;
import com.example.android.common.logger.Log;
import com.example.android.common.logger.LogView;

public class KeyCodePrint extends Activity {
    private LogView lv;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_key_code_print);
		lv = (LogView) this.findViewById(R.id.keyMessage);
		Log.setLogNode(lv);
	}

	@Override
	protected void onDestroy() {
		// The log node is static; drop it with the view.
		Log.setLogNode(null);
		super.onDestroy();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Each handler only logs and then returns the default Activity result, so events keep
		// their usual handling; a touch logs its action code, not a key code.
		Log.i("MotionEvent_keyCode",event.getAction()+"");
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.i("KeyDown_keyCode", keyCode+"");
		return super.onKeyDown(keyCode, event);
	}


	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		Log.i("keyLongPress_keycode",keyCode+"");
		return super.onKeyLongPress(keyCode, event);
	}



}
