package eu.pelnemex.conversations.ui.threebytes.tindercard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.FrameLayout;

import com.lorentzos.flingswipe.FlingCardListener;

/**
 * The card stack of the swipe screen: the fling card view of com.lorentzos.swipecards, held in this frame and
 * offered under the names the screen uses. The adapter's first item is the top card; a card flung off or
 * swiped by a button is reported to the FlingListener with the adapter's getItem value.
 */
public class SwipeFlingAdapterView extends FrameLayout {
    private final com.lorentzos.flingswipe.SwipeFlingAdapterView cards;

    public SwipeFlingAdapterView(Context context) {
        this(context, null);
    }

    public SwipeFlingAdapterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        cards = new com.lorentzos.flingswipe.SwipeFlingAdapterView(context);
        addView(cards, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setAdapter(Adapter adapter) {
        cards.setAdapter(adapter);
    }

    public void setFlingListener(final FlingListener listener) {
        cards.setFlingListener(new com.lorentzos.flingswipe.SwipeFlingAdapterView.onFlingListener() {
            @Override
            public void removeFirstObjectInAdapter() {
                listener.onCardRemoved();
            }

            @Override
            public void onLeftCardExit(Object dataObject) {
                listener.onLeftExit(dataObject);
            }

            @Override
            public void onRightCardExit(Object dataObject) {
                listener.onRightExit(dataObject);
            }

            @Override
            public void onAdapterAboutToEmpty(int itemsInAdapter) {
                listener.onAdapterAboutToEmpty(itemsInAdapter);
            }

            @Override
            public void onScroll(float scrollProgressPercent) {
                listener.onScroll(scrollProgressPercent);
            }
        });
    }

    public void setOnItemClickListener(final OnItemClickListener listener) {
        cards.setOnItemClickListener(new com.lorentzos.flingswipe.SwipeFlingAdapterView.OnItemClickListener() {
            @Override
            public void onItemClicked(int itemPosition, Object dataObject) {
                listener.onItemClicked(itemPosition, dataObject);
            }
        });
    }

    /** The top card's view, or null while no card is shown. */
    public View getSelectedView() {
        return cards.getSelectedView();
    }

    /** Throws NullPointerException while no card is shown, as the served view does. */
    public TopCardListener getTopCardListener() {
        return new TopCardListener(cards.getTopCardListener());
    }

    public interface FlingListener {
        void onCardRemoved();

        void onLeftExit(Object dataObject);

        void onRightExit(Object dataObject);

        void onAdapterAboutToEmpty(int itemsInAdapter);

        void onScroll(float scrollProgressPercent);
    }

    public interface OnItemClickListener {
        void onItemClicked(int itemPosition, Object dataObject);
    }

    /** Flings the top card off as a drag past the border would. */
    public static class TopCardListener {
        private final FlingCardListener card;

        TopCardListener(FlingCardListener card) {
            this.card = card;
        }

        public void swipeLeft() {
            card.selectLeft();
        }

        public void swipeRight() {
            card.selectRight();
        }
    }
}
