package eu.pelnemex.conversations.ui.threebytes;

import android.support.v7.app.AppCompatActivity;

/**
 * The outgoing-call screen. Only its videoCall flag is used: whether the call started when the
 * remote answers (CALL_RESPONSE) is a video call.
 */
public class OutgoingCallActivity extends AppCompatActivity {

    public static boolean videoCall;
}
