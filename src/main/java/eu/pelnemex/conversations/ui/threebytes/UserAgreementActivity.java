/*
 * Shows the terms-of-use string resource as formatted HTML in a text view with tappable links. The
 * static start method launches it from any Context, and onCreate inflates the layout and then
 * loads the text.
 */
package eu.pelnemex.conversations.ui.threebytes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.colntok.voicecall.R;

public class UserAgreementActivity extends Activity {

    public static void start(Context ctx) {
        Intent starter = new Intent(ctx, UserAgreementActivity.class);
        ctx.startActivity(starter);
    }

    private TextView termsTextView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_agreement);

        loadAgreementText();

    }

    private void loadAgreementText() {

        this.termsTextView = (TextView) findViewById(R.id.user_agreement_text_view);

        String termsTextHtml = getString(R.string.user_termsofuse_text);
        Spanned termsText = Html.fromHtml(termsTextHtml);

        // LinkMovementMethod makes the link spans produced by Html.fromHtml respond to taps;
        // without it they are drawn but cannot be clicked.
        termsTextView.setMovementMethod(LinkMovementMethod.getInstance());
        termsTextView.setText(termsText);
    }
}
