/*
 * Builds list rows for users and for ad placeholders in one recycled layout. getView shows either
 * the user part or the ad frame: adSlot maps a placeholder name to one of the base screen's five
 * ad slots, and the shared static ad loader renders that ad into the frame.
 */
package eu.pelnemex.conversations.ui.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.colntok.voicecall.R;

import java.util.List;

import eu.pelnemex.conversations.entities.Contact;
import eu.pelnemex.conversations.entities.ContactItem;
import eu.pelnemex.conversations.ui.ConversationsBaseActivity;
import eu.pelnemex.conversations.ui.FirebaseContactActivity2;
import eu.pelnemex.conversations.ui.threebytes.NativeAdManager;

/**
 * Rows of the users list: a user's picture, name and place; or, for the placeholder contacts named
 * FB_NATIVE_AD11/22/33/44/55 that the list inserts, the ad of the list screen's slot A/B/C/D/E.
 */
public class ContactAdapter extends ArrayAdapter<ContactItem> {
    private final Activity activity;

    public ContactAdapter(Activity activity, List<ContactItem> objects) {
        super(activity, 0, objects);
        this.activity = activity;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null)
            view = activity.getLayoutInflater().inflate(R.layout.activity_choose_contact_row, parent, false);
        ContactItem item = getItem(position);
        View row = view.findViewById(R.id.contact_row);
        FrameLayout adPlaceholder = (FrameLayout) view.findViewById(R.id.fl_adplaceholder);
        // A recycled view may have held an ad or a user, so both parts are reset before this item
        // decides which one is shown.
        adPlaceholder.removeAllViews();
        adPlaceholder.setVisibility(View.GONE);

        String name = item.getDisplayName();
        if (name != null && name.startsWith("FB_NATIVE_AD")) {
            row.setVisibility(View.GONE);
            NativeAdManager.NativeAd ad = adSlot(name);
            // With no slot, because the screen is not a ConversationsBaseActivity or the name is
            // unknown, or with no loader, both the user part and the ad frame stay hidden.
            if (ad != null && FirebaseContactActivity2.adLoader != null) {
                FirebaseContactActivity2.adLoader.getAdView(ad, adPlaceholder, parent, activity);
                adPlaceholder.setVisibility(View.VISIBLE);
            }
            return view;
        }

        row.setVisibility(View.VISIBLE);
        ((TextView) view.findViewById(R.id.contact_display_name)).setText(name);
        TextView location = (TextView) view.findViewById(R.id.contact_location);
        ImageView photo = (ImageView) view.findViewById(R.id.contact_photo);
        String picture = null;
        // Only Contact items carry a location and a picture; any other item keeps the default
        // avatar.
        if (item instanceof Contact) {
            location.setText(((Contact) item).getLocationName());
            picture = ((Contact) item).getPictureUrl();
        }
        // Only web addresses are loaded; anything else, such as an empty value, shows the default
        // avatar.
        if (picture != null && picture.startsWith("http"))
            Glide.with(activity).load(picture).centerCrop().placeholder(R.drawable.default_avatar_swiped_view)
                    .into(photo);
        else {
            // Cancels a load still pending for this recycled image view, which could otherwise
            // replace the default avatar with the picture of the row it showed before.
            Glide.clear(photo);
            photo.setImageResource(R.drawable.default_avatar_swiped_view);
        }
        return view;
    }

    /** The base screen's ad slot of a placeholder row: FB_NATIVE_AD11 is slot A, 22 B, 33 C, 44 D, 55 E. */
    private NativeAdManager.NativeAd adSlot(String placeholderName) {
        if (!(activity instanceof ConversationsBaseActivity))
            return null;
        ConversationsBaseActivity screen = (ConversationsBaseActivity) activity;
        switch (placeholderName) {
            case "FB_NATIVE_AD11":
                return screen.adSlotA;
            case "FB_NATIVE_AD22":
                return screen.adSlotB;
            case "FB_NATIVE_AD33":
                return screen.adSlotC;
            case "FB_NATIVE_AD44":
                return screen.adSlotD;
            case "FB_NATIVE_AD55":
                return screen.adSlotE;
            default:
                return null;
        }
    }
}
