// Stand-in for the video SDK's chat resources, which no registry serves. The download jobs use no chat
// resources, so there is nothing to load.
package com.gensee.rtlib;

import android.content.Context;

public class ChatResource
{
    public static void initChatResource(Context context) {
    }
}
