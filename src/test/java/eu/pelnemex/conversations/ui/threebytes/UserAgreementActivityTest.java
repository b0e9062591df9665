package eu.pelnemex.conversations.ui.threebytes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.colntok.voicecall.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserAgreementActivityTest {

    @Test
    public void showsTheTermsWithWorkingLinks() {
        UserAgreementActivity activity = Robolectric.setupActivity(UserAgreementActivity.class);
        TextView terms = activity.findViewById(R.id.user_agreement_text_view);
        assertTrue(terms.getText().toString().startsWith("Terms of Use"));
        URLSpan[] links = ((Spanned) terms.getText()).getSpans(0, terms.length(), URLSpan.class);
        assertEquals("https://www.colntok.com/terms", links[0].getURL());
        assertTrue(terms.getMovementMethod() instanceof LinkMovementMethod);
    }
}
