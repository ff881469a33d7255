// Stand-in for the maker's chat screen, com.cyberlink.you.activity.ChatDialogActivity. Chat needs the
// messaging service, which can't be had here: the screen says so and closes when tapped.
package com.cyberlink.you.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class ChatDialogActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView message = new TextView(this);
        message.setText("Chat is not available.");
        message.setOnClickListener(v -> finish());
        setContentView(message);
    }
}
