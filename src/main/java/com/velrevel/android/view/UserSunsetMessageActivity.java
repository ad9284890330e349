/*
 * Shows the message passed in the "userSunsetMessage" extra as HTML with clickable links. Closing
 * is allowed only when that message is dismissible or absent, and it happens through the dismiss
 * button, since key presses are swallowed.
 */
package com.velrevel.android.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velrevel.android.R;
import com.velrevel.android.model.UserSunsetMessage;

public class UserSunsetMessageActivity extends Activity implements View.OnClickListener{
	
	private UserSunsetMessage userMessage;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_user_message);
		
		TextView messageTextView = (TextView)findViewById(R.id.messageText);
		Button dismissButton = (Button)findViewById(R.id.dismissButton);
		
		Intent messageIntent = getIntent();
		
		if(messageIntent.hasExtra("userSunsetMessage")){
			userMessage = messageIntent.getParcelableExtra("userSunsetMessage");
		}

		// Shown only when the intent carries no message; otherwise it is overwritten just below.
		String text = "<html><header><title>Some title</title></header><h1>My Header</h1><body>my body</body></html>";
		
		messageTextView.setText(Html.fromHtml(text));
		if(userMessage != null){
			messageTextView.setText(Html.fromHtml(userMessage.getText()));
		}
		// Needed so links inside the HTML message respond to taps.
		messageTextView.setMovementMethod(LinkMovementMethod.getInstance());
		 
		// Without a message, the button stays visible and closes the screen.
		if(userMessage != null){
			if(userMessage.isDismissible()){
				//Button (back) present
				dismissButton.setOnClickListener(this);
				setResult(RESULT_OK);
			}
			else{
				// A non-dismissible message gets no button, and key presses are consumed, so this
				// screen offers no way out.
				dismissButton.setVisibility(View.GONE);
				setResult(RESULT_OK);
			}
		}
		else
			dismissButton.setOnClickListener(this);
	}
	
	// Consumes all key presses, including back.
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		if(keyCode == KeyEvent.KEYCODE_BACK){
			event.getAction();
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		dismissUserMessage();
		
	}
	
	private void dismissUserMessage(){
		// The same dismissible check as in onCreate, so a click closes the screen only when
		// closing is allowed.
		if(userMessage == null || userMessage.isDismissible()){
			Intent intent = new Intent();
			setResult(RESULT_OK, intent);
			finish();
		}
	}
	
}
