// Stand-in for the maker's com.cyberlink.you.activity.ChatDialogActivity.
package com.cyberlink.you.activity;

public class ChatDialogActivity {
}
