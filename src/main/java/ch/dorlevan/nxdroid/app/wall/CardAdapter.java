/*
 * Feeds wall cards to a RecyclerView from a list kept in descending id order. When hasHighlight is
 * set, a highlight item sits at position 0 with view types from 10000 up. Every other card is
 * built by a factory from the registry keyed by its CardType. Swipes and removals by id remove the
 * card, notify the RecyclerView and then hand the card to the WallCardCallback; removeItemSilently
 * skips the callback. List access in the count, bind, add, remove and lookup methods runs inside
 * synchronized(lock).
 */
package ch.dorlevan.nxdroid.app.wall;

import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import ch.dorlevan.nxdroid.app.wall.cards.WallCard;
import ch.dorlevan.nxdroid.app.wall.highlights.HighlightItem;
import ch.dorlevan.nxdroid.app.wall.highlights.HighlightViewHolder;
import ch.dorlevan.nxdroid.app.wall.swipe.SwipeListener;
import ch.dorlevan.nxdroid.wall.logic.CardType;
import ch.dorlevan.nxdroid.wall.report.CardItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.NoSuchElementException;

public final class CardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements SwipeListener {

    public final WallCardCallback listener;
    private CardFactoryRegistry viewHolderFactories;
    private final FragmentManager fragmentManager;
    /**
     * Public, so that code outside the adapter can synchronize on the same monitor when it touches
     * cardItems.
     */
    public final Object lock = new Object();
    /**
     * When true, item 0 must be a HighlightItem, otherwise the casts in getItemViewType and
     * onCreateViewHolder throw ClassCastException.
     */
    boolean hasHighlight = false;
    /**
     * Must stay sorted by descending id, because addItem and binarySearchById both rely on that
     * order.
     */
    public List<CardItem> cardItems;

    public CardAdapter(WallCardCallback listener, FragmentManager fragmentManager) {
        this.cardItems = new ArrayList<>();
        this.listener = listener;
        this.viewHolderFactories = new CardFactoryRegistry();
        this.fragmentManager = fragmentManager;
    }

    @Override
    public final int getItemCount() {
        synchronized (lock) {
            return cardItems.size();
        }
    }

    @Override
    public final int getItemViewType(int position) {
        if (hasHighlight && position == 0) {
            // The highlight type value is offset so it cannot clash with card types; for example,
            // value 3 becomes view type 10003. Card type values must therefore stay below 10000.
            return 10000 + ((HighlightItem) cardItems.get(0)).getHighlightType().value;
        } else {
            synchronized (lock) {
                return cardItems.get(position).getType().getValue();
            }
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        RecyclerView.ViewHolder viewHolder;
        if (viewType >= 10000) {// view types from 10000 on belong to the highlight card
            HighlightItem highlightItem = (HighlightItem) cardItems.get(0);
            viewHolder = new HighlightViewHolder(parent, inflater, highlightItem.getHighlight());
        } else {
            CardFactoryRegistry registry = viewHolderFactories;
            // A type without a registered factory fails here with NoSuchElementException instead
            // of returning a null holder.
            CardType type = CardType.fromInt(viewType);
            if (!registry.factories.containsKey(type)) {
                throw new NoSuchElementException();
            }
            viewHolder = registry.factories.get(type).createCard(parent, inflater, fragmentManager);
        }
        return viewHolder;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        synchronized (lock) {
            // A holder may be a WallCard, which is bound to its item and this adapter, or a
            // HighlightViewHolder, which loads its highlight content.
            if (holder instanceof WallCard) {
                ((WallCard) holder).bind(cardItems.get(position), this);
            }
            if (holder instanceof HighlightViewHolder) {
                ((HighlightViewHolder) holder).highlight.load();
            }
        }
    }

    @Override
    public final void onSwiped(int position) {
        final CardItem item;
        synchronized (lock) {
            item = cardItems.get(position);
            cardItems.remove(position);
            // The removal and the notification happen together under the lock; the listener is
            // called afterwards, outside the lock.
            notifyItemRemoved(position);
        }

        listener.onCardRemoved(item);
    }

    public final void removeItemById(int id) {
        int i;
        CardItem item = null;
        synchronized (lock) {
            i = binarySearchById(cardItems, id);

            // A negative result means the id is absent, and then nothing is removed or reported.
            if (i >= 0) {
                item = cardItems.remove(i);
                notifyItemRemoved(i);
            }
        }

        if (item != null) {
            listener.onCardRemoved(item);
        }
    }

    public final void selectItemAt(int position) {
        CardItem item = null;
        synchronized (lock) {
            // An index outside the list throws IndexOutOfBoundsException; the null check below
            // only covers a null entry stored in the list.
            item = cardItems.get(position);
        }
        if (item != null) {
            listener.onCardSelected(item);
        }
    }

    /**
     * Inserts the item into the internal list, which is kept sorted by
     * descending id, unless an item with the same id is already present.
     *
     * @return the index of the inserted or already present item
     */
    public final int addItem(CardItem item) {
        synchronized (lock) {
            int insertedAt;

            Integer i = Collections.binarySearch(this.cardItems, item, new Comparator<CardItem>() {
                @Override
                public int compare(CardItem left, CardItem right) {
                    // Comparing right to left reverses the natural order to match the descending
                    // list. For example, with ids [9, 5, 2], adding 7 gives -2, so 7 is inserted
                    // at index 1 and the list becomes [9, 7, 5, 2].
                    return right.getId().compareTo(left.getId());
                }
            });

            if (i < 0) {
                insertedAt = -i - 1; // insertion point
                this.cardItems.add(insertedAt, item);
                // notify the adapter's observers of the insertion
                notifyItemInserted(insertedAt);
            } else {
                // An item whose id is already present is not inserted; the existing index is
                // returned and observers are not notified.
                insertedAt = i;
            }

            return insertedAt;
        }
    }

    /**
     * Removes the card and notifies the RecyclerView like removeItemById, but the listener is not
     * told.
     */
    public final void removeItemSilently(int id) {
        synchronized (lock) {
            int i = binarySearchById(cardItems, id);
            if (i >= 0) {
                cardItems.remove(i);
                notifyItemRemoved(i);
            }
        }
    }

    /**
     * Returns the index, or the negative ~insertionPoint when the id is absent.
     */
    public final int findIndexById(int id) {
        synchronized (lock) {
            return binarySearchById(cardItems, id);
        }
    }

    /**
     * Because the ids descend, a middle id larger than the target sends the search right. The
     * unsigned shift keeps the midpoint non-negative even if low + high overflows. For example,
     * searching [9, 7, 5, 2] for 6 ends with low 2 and returns ~2 = -3, the same encoding
     * Collections.binarySearch uses.
     */
    private static Integer binarySearchById(List<CardItem> items, Integer id) {
        int low = 0;
        int high = items.size() - 1;

        while (low <= high) {
            int otIndex = (low + high) >>> 1;
            CardItem midObject = items.get(otIndex);
            if (midObject.getId() > id) {
                low = otIndex + 1;
            } else if (midObject.getId() < id) {
                high = otIndex - 1;
            } else {
                return Integer.valueOf(otIndex);
            }
        }
        return Integer.valueOf(~low);
    }
}
