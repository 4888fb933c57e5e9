/*
 * Reacts only to touches that no view consumed, turning each lift of a finger into exactly one
 * click on the start button.
 */
package com.dalvano.android.readmyemail_commercial;

import android.view.MotionEvent;

/**
 * Voice mode: the same screen and reading as the manual mode, where a tap on
 * the screen starts or stops the mail check like the Start/Stop button
 * */
public class TextToSpeechActivity extends TextToSpeechActivityManual {

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			findViewById(R.id.startBtn).performClick();
			return true;
		}
		// Down, move and cancel events get the activity's default handling.
		return super.onTouchEvent(event);
	}
}
