/*
 * Shows a sorted list of news entries one line at a time, sliding the outgoing line up and the
 * next one in from below. addNewsItem wraps long text into extra entries linked to the first, and
 * entries are ordered by priority, post order and line order. The throttled update() removes
 * expired, selected or used-up entries and advances an index through the list. It swaps between
 * two sprite and texture slots so one line can leave while the other arrives. Tapping a line runs
 * the shown entry's callback through onSelect.
 */
package com.valvirel.android.kage.renderable;

import android.content.Context;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.KeyEvent;

import com.valvirel.android.kage.Sound;
import com.valvirel.android.kage.atlas.Bitmapable;
import com.valvirel.android.kage.atlas.BitmapableCanvas;
import com.valvirel.android.kage.atlas.BitmapableStub;
import com.valvirel.android.kage.atlas.BitmapableText;
import com.valvirel.android.kage.atlas.TextureAtlas;
import com.valvirel.android.kage.atlas.TextureAtlasImage;
import com.valvirel.android.kage.easing.Linear;
import com.valvirel.android.kage.sprite.Sprite;
import com.valvirel.android.kage.sprite.TappableButtonSprite;
import com.valvirel.android.kage.updatable.action.SetSpriteVisibilityAction;
import com.valvirel.android.kage.updatable.action.UpdatableActionBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class NewsTicker extends Window {

    /**
     * Which of the two slots (0 or 1) holds the line now on screen; update() flips it with 1 - idx
     * each time a new entry is shown.
     */
    private int currentLineIdx = 0;
    /**
     * Parallel two-slot arrays, one slot per line sprite. The incoming entry is drawn into the
     * slot not in use, so the outgoing sprite keeps its content while it slides away.
     */
    private TextureAtlasImage[] images = new TextureAtlasImage[2];
    private BitmapableText[] texts = new BitmapableText[2];
    private Sprite[] lineSprites = new Sprite[2];

    /**
     * Sorted by compareTo only when update() sees itemsNeedReSort; between an add and the next
     * update the list is in insertion order.
     */
    private List<NewsItem> items = new ArrayList<NewsItem>();
    private NewsItem currentItem = null;
    /**
     * Index in items of the shown entry. update() moves it back when entries at or before it are
     * removed, so that its next increment lands on the following entry.
     */
    private int currentItemIdx;
    /**
     * Set by addNewsItem and removeNewsItem so the next update restarts from index 0 instead of
     * advancing.
     */
    private boolean resetItemIdx = true;
    private boolean itemsNeedReSort = false;
    /**
     * Wall-clock time before which update() skips all ticker work. It is one second after each
     * check, or the shown entry's display duration after a new entry appears.
     */
    private long nextItemAtUTCMillis = 0;
    /**
     * Starts at 1 and only grows, so entries added later sort after earlier ones of equal
     * priority.
     */
    private int nextPostOrdinal = 1;
    /**
     * Key events other than back go through the layer's normal listener dispatch.
     */
    private Layer layer = new EventAbsorbingLayer(true) {
        @Override
        public boolean onKeyEvent(int keyCode, KeyEvent event) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    // Ignore back key, kindly letting event percolate down
                    // Z-order to whatever is below in Z-order.
                    return false;
            }

            return super.onKeyEvent(keyCode, event);
        }
    };

    private BitmapableStub stubImage;
    private BitmapableText measureText;

    public NewsTicker(Context context,
                      float totalWidth, float totalHeight,
                      RectF imageRect, RectF textRect,
                      TextureAtlas textureAtlas,
                      Typeface typeface, int colorARGB,
                      Sound soundSelect) {
        super(totalWidth, totalHeight);

        // Covers the whole ticker area so events anywhere inside it reach the layer.
        layer.setBounds(0, 0, Math.round(totalWidth), Math.round(totalHeight));
        layer.setWantEvents(true); // To absorb
        setDelegate(layer);

        final Runnable runOnSelect = new Runnable() {
            @Override
            public void run() {
                onSelect();
            }
        };

        // Blank bitmap of the image rectangle's size. Both image slots start with it, and update()
        // falls back to it when an entry has no image.
        stubImage = new BitmapableStub(Math.round(imageRect.width()), Math.round(imageRect.height()));
        for (int i = 0; i < 2; i++) {
            images[i] = textureAtlas.addBitmapable(stubImage);
            // Each slot's text gets its own atlas image and keeps a handle to it, so later setText
            // calls redraw into that slot.
            texts[i] = createText(textRect, textureAtlas, typeface, colorARGB);
            TextureAtlasImage textTexture = textureAtlas.addBitmapable(texts[i]);
            texts[i].setTextureAtlasImage(textTexture);

            // Image and text sit at their rectangles' offsets inside one composite, so the pair
            // moves and is tapped as a single sprite.
            CompositeRenderable compositeRenderable = new CompositeRenderable();
            compositeRenderable.add(new PositionedRenderable(images[i],
                    imageRect.left, imageRect.top));
            compositeRenderable.add(new PositionedRenderable(textTexture,
                    textRect.left, textRect.top));

            lineSprites[i] = new TappableButtonSprite(context, compositeRenderable, runOnSelect, soundSelect);
            // Both sprites start hidden; update() makes a sprite visible only as the first step of
            // its slide-in action.
            lineSprites[i].setVisible(false);
            layer.add(lineSprites[i]);
        }

        // Same settings as the display texts but never added to the atlas; addNewsItem uses it
        // only to measure how much text fits on one line.
        measureText = createText(textRect, textureAtlas, typeface, colorARGB);
    }

    private BitmapableText createText(RectF textRect, TextureAtlas textureAtlas, Typeface typeface, int colorARGB) {
        BitmapableText text = new BitmapableText(textRect.width(), textRect.height());
        text.setHorizontalAlignment(BitmapableText.HorizontalAlignment.LEFT);
        text.setAutoFit(false);
        // Text size equals the rectangle height and auto-fit is off, so text is never shrunk and
        // overflow has to be wrapped into further entries.
        text.setTextSize(textRect.height());
        text.setTypeface(typeface);
        text.setFillColor(colorARGB);
        return text;
    }

    /**
     * Acts on whichever entry is on screen when the tap arrives. Removal is only flagged here, and
     * only when a callback exists; the throttled update() performs it so currentItemIdx is
     * corrected in one place.
     */
    private void onSelect() {
        if (currentItem != null) {
            if (currentItem.onSelect != null) {
                currentItem.onSelect.run();
                if (currentItem.removeAfterSelect) {
                    currentItem.pendingRemoval = true;
                }
            }
        }
    }

    /**
     * Sorted ascending by priority, then postOrdinal, then itemOrdinal. Lower priority values
     * therefore show first, and the wrapped lines of one post stay together and in reading order.
     */
    public static class NewsItem implements Comparable<NewsItem>, Cloneable
    {

        private Bitmapable image;
        private String text;
        private int priority;
        /**
         * -1 means not yet assigned; addNewsItem then gives it the next post ordinal.
         */
        private long postOrdinal = -1;
        /**
         * 0 for the first line of a post; each wrapped line gets one more than the line before it.
         */
        private int itemOrdinal;
        private String type;
        /**
         * 0 means unset; addNewsItem replaces it with 4000.
         */
        private long durationToDisplayMillis = 0;
        /**
         * 0 means the entry never expires.
         */
        private long expirationUTCMillis = 0;
        /**
         * 0 means no display limit.
         */
        private int numTimesToDisplay = 0;
        private boolean removeAfterSelect = false;
        private Runnable onSelect;

        // Private stuff
        private NewsItem parentItem = null;
        /**
         * Set by onSelect; the next update() removes the entry's whole wrapped group.
         */
        private boolean pendingRemoval = false;
        /**
         * Counted per line, each time that line slides in.
         */
        private int numTimesDisplayed = 0;

        public NewsItem(Bitmapable image, String text) {
            this.image = image;
            this.text = text;
        }

        public NewsItem(String text) {
            this(null, text);
        }

        public Bitmapable getImage()  {
            return image;
        }

        public NewsItem setImage(Bitmapable image) {
            this.image = image;
            return this;
        }

        public String getText() {
            return text;
        }

        public NewsItem setText(String text) {
            this.text = text;
            return this;
        }

        public int getPriority() {
            return priority;
        }

        public NewsItem setPriority(int priority) {
            this.priority = priority;
            return this;
        }

        public long getPostOrdinal() {
            return postOrdinal;
        }

        public NewsItem setPostOrdinal(long postOrdinal) {
            this.postOrdinal = postOrdinal;
            return this;
        }

        public int getItemOrdinal() {
            return itemOrdinal;
        }

        public NewsItem setItemOrdinal(int itemOrdinal) {
            this.itemOrdinal = itemOrdinal;
            return this;
        }

        public String getType() {
            return type;
        }

        public NewsItem setType(String type) {
            this.type = type;
            return this;
        }

        public long getDurationToDisplayMillis() {
            return durationToDisplayMillis;
        }

        public NewsItem setDurationToDisplayMillis(long durationToDisplayMillis) {
            this.durationToDisplayMillis = durationToDisplayMillis;
            return this;
        }

        public long getExpirationUTCMillis() {
            return expirationUTCMillis;
        }

        public NewsItem setExpirationUTCMillis(long expirationUTCMillis) {
            this.expirationUTCMillis = expirationUTCMillis;
            return this;
        }

        public int getNumTimesToDisplay() {
            return numTimesToDisplay;
        }

        public NewsItem setNumTimesToDisplay(int numTimesToDisplay) {
            this.numTimesToDisplay = numTimesToDisplay;
            return this;
        }

        public boolean isRemoveAfterSelect() {
            return removeAfterSelect;
        }

        public NewsItem setRemoveAfterSelect(boolean removeAfterSelect) {
            this.removeAfterSelect = removeAfterSelect;
            return this;
        }

        public Runnable getOnSelect() {
            return onSelect;
        }

        public NewsItem setOnSelect(Runnable onSelect) {
            this.onSelect = onSelect;
            return this;
        }

        @Override
        public int hashCode() {
            // Entries that are equal under compareTo share postOrdinal, so they also share this
            // hash.
            return (int) postOrdinal;
        }

        @Override
        public boolean equals(Object o) {
            // Equality follows compareTo, so a list remove() matches any entry with the same
            // priority, post ordinal and item ordinal, not only the same object.
            return compareTo((NewsItem) o) == 0;
        }

        @Override
        public int compareTo(NewsItem another) {
            int result = 0;

            if (priority < another.priority) {
                result = -1;
            } else if (priority == another.priority) {
                result = 0;
            } else {
                result = 1;
            }
            if (result != 0) {
                return result;
            }

            if (postOrdinal < another.postOrdinal) {
                result = -1;
            } else if (postOrdinal == another.postOrdinal) {
                result = 0;
            } else {
                result = 1;
            }
            if (result != 0) {
                return result;
            }

            if (itemOrdinal < another.itemOrdinal) {
                result = -1;
            } else if (itemOrdinal == another.itemOrdinal) {
                result = 0;
            } else {
                result = 1;
            }
            return result;
        }

        @Override
        protected NewsItem clone() {
            try {
                // Shallow copy: the clone shares image and onSelect with its source and copies its
                // counters, type and parentItem.
                return (NewsItem) super.clone();
            } catch (CloneNotSupportedException e){
                return null;
            }
        }
    }

    /**
     * Both flags make the next update() re-sort and restart from the top. The original entry
     * becomes the first line. Each continuation is a clone whose parentItem is that original,
     * never the previous continuation, so a group is one level deep. For example, if 11 of 16
     * characters fit, the entry keeps those 11. A clone with itemOrdinal + 1 takes the trimmed
     * rest and is measured in the next pass.
     */
    public void addNewsItem(NewsItem newsItem) {
        itemsNeedReSort = true;
        resetItemIdx = true;
        NewsItem currentNewsItem = newsItem;

        if (newsItem.postOrdinal == -1) {
            newsItem.postOrdinal = nextPostOrdinal++;
        }
        if (newsItem.durationToDisplayMillis == 0) {
            newsItem.durationToDisplayMillis = 4000;
        }
        items.add(newsItem);

        // Wrap the text across as many lines as is necessary. Each line becomes a separate entry,
        // and this repeats while there's still text left.
        for (;;) {
            measureText.setText(currentNewsItem.text);
            String firstLine = measureText.getTextSubstringFittingWidth(true); // Truncate on word
            // Stops when nothing fits, leaving the entry as it is, or when the whole text fits.
            if (firstLine.length() <= 0 || firstLine.length() >= currentNewsItem.text.length()) {
                break;
            }

            // Wrapping text.
            String remainder = currentNewsItem.text.substring(firstLine.length()).trim();
            currentNewsItem.text = firstLine;
            NewsItem nextItem = currentNewsItem.clone();
            nextItem.text = remainder;
            // priority and postOrdinal are copied, so the higher ordinal sorts each continuation
            // right after the line it follows.
            ++nextItem.itemOrdinal;
            nextItem.parentItem = newsItem;
            items.add(nextItem);
            currentNewsItem = nextItem;
        }
    }

    /**
     * Removes the entry's whole wrapped group and makes the next update() start again from index
     * 0.
     */
    public void removeNewsItem(NewsItem newsItem) {
        removeNewsItemWithoutIdxReset(newsItem);
        resetItemIdx = true;
    }

    /**
     * Passing any line of a group removes the root and every entry whose parentItem is that root.
     * The recursion goes at most one level, because roots have no parent. items.remove matches by
     * equals, which uses the sort keys, while the loop matches children by identity.
     */
    private void removeNewsItemWithoutIdxReset(NewsItem newsItem) {
        if (newsItem.parentItem != null) {
            removeNewsItemWithoutIdxReset(newsItem.parentItem);
            return;
        }
        items.remove(newsItem);
        Iterator<NewsItem> iter = items.iterator();
        while (iter.hasNext()) {
            NewsItem nextItem = iter.next();
            if (nextItem.parentItem == newsItem) {
                iter.remove();
            }
        }
    }

    /**
     * Clones copy type, so the wrapped lines of a matching post are removed along with it.
     */
    public void removeNewsItemsByType(String type) {
        Iterator<NewsItem> iter = items.iterator();
        while (iter.hasNext()) {
            NewsItem nextItem = iter.next();
            if (type.equals(nextItem.type)) {
                iter.remove();
            }
        }
    }

    /**
     * Counts the entries of newsItem's group at indices 0 through lastIdx, which is how far
     * currentItemIdx must step back once the group is gone. For example, in [A, B, B', C] with the
     * index 2 on B', the count is 2. After removal the list is [A, C], the index becomes 0, and
     * update()'s increment shows C.
     */
    private int countGroupEntriesUpTo(NewsItem newsItem, int lastIdx) {
        NewsItem first = (newsItem.parentItem != null) ? newsItem.parentItem : newsItem;
        int count = 0;
        for (int i = 0; i <= lastIdx && i < items.size(); i++) {
            NewsItem item = items.get(i);
            if (item == first || item.parentItem == first) {
                ++count;
            }
        }
        return count;
    }

    @Override
    public void update() {
        // The base update runs every call. Everything after it runs at most once per second, or
        // once the shown entry's duration has passed.
        super.update();
        long nowMillis = System.currentTimeMillis();
        if (nowMillis < nextItemAtUTCMillis) {
            return;
        }
        nextItemAtUTCMillis = nowMillis + 1000; // Check again in one second

        // Remove?
        if (currentItem != null) {
            // Selected or expired entries take their whole wrapped group with them.
            if (currentItem.pendingRemoval ||
                ((currentItem.expirationUTCMillis > 0) && (nowMillis >= currentItem.expirationUTCMillis))) {
                // Remove the item together with its wrapped lines
                int removedUpToIdx = countGroupEntriesUpTo(currentItem, currentItemIdx);
                removeNewsItemWithoutIdxReset(currentItem);
                currentItemIdx -= removedUpToIdx;
            } else if ((currentItem.numTimesToDisplay > 0) && (currentItem.numTimesDisplayed >= currentItem.numTimesToDisplay)) {
                // Remove only this line; its other wrapped lines keep their own display counts.
                items.remove(currentItem);
                // Stepping back one keeps the coming increment on the entry that followed the
                // removed line.
                --currentItemIdx;
            }
        }

        // Sort?
        if (itemsNeedReSort) {
            // addNewsItem sets resetItemIdx together with this flag, so after a re-sort caused by
            // adding, the index restarts at 0 instead of pointing into the old order.
            Collections.sort(items);
            itemsNeedReSort = false;
        }

        // Choose news to display.
        if (resetItemIdx) {
            currentItemIdx = 0;
            resetItemIdx = false;
        } else {
            ++currentItemIdx;
        }

        // Out of range? Wrap around to the first item.
        if ((currentItemIdx < 0) || currentItemIdx >= items.size()) {
            currentItemIdx = 0;
        }

        // Same news item as currently shown?
        if (!items.isEmpty()) {
            // Identity check. When the index lands on the entry already shown, for instance the
            // only one left, the line stays up without sliding again or counting another display.
            if (items.get(currentItemIdx) == currentItem) {
                return;
            }
        }

        // Dismiss current one.
        currentItem = null;

        // Slide.
        Sprite lineSprite = lineSprites[currentLineIdx];
        // The outgoing sprite moves from y 0 to minus the ticker height and is then hidden, and
        // the chain ends with removeSelf(layer). Layer.add drives the action with the layer's
        // updatables when it is Updatable.
        layer.add(new UpdatableActionBuilder()
                .move(lineSprite, 0, 0, 0, -getHeight(), 500, Linear.INSTANCE, Linear.INSTANCE)
                .addAction(new SetSpriteVisibilityAction(lineSprite, false))
                .removeSelf(layer)
                .getAction());

        // New News item?
        if (items.isEmpty()) {
            // With nothing to show, the last line has just slid out and the ticker stays blank;
            // the one-second recheck remains in force.
            return;
        }
        // (Will wait minimum time until actual next item)
        nextItemAtUTCMillis = nowMillis + (currentItem = items.get(currentItemIdx)).durationToDisplayMillis;

        // Bitmap
        currentLineIdx = (1 - currentLineIdx);
        Bitmapable image = currentItem.image;
        // An entry without an image gets the blank stub, so the slot never keeps the previous
        // entry's picture.
        if (image == null) {
            image = stubImage;
        }
        // Writes into the slot chosen by the flip, leaving the outgoing slot's image untouched
        // during its slide-out.
        images[currentLineIdx].setBitmapable(image);
        // A canvas-backed image is given the atlas slot it is now drawn into.
        if (image instanceof BitmapableCanvas) {
            ((BitmapableCanvas)image).setTextureAtlasImage(images[currentLineIdx]);
        }
        texts[currentLineIdx].setText(currentItem.text);

        // Slide.
        lineSprite = lineSprites[currentLineIdx];
        // Scale is reset to 1 each time a sprite is reused for a new line.
        lineSprite.setScale(1, 1, 0, 0);
        // The sprite is made visible first, then moved from one ticker height below into place at
        // 0.
        layer.add(new UpdatableActionBuilder()
                .addAction(new SetSpriteVisibilityAction(lineSprite, true))
                .move(lineSprite, 0, getHeight(), 0, 0, 500, Linear.INSTANCE, Linear.INSTANCE)
                .removeSelf(layer)
                .getAction());

        // Counted when the line appears. The numTimesToDisplay check runs at the next throttled
        // update while this line is still current.
        ++currentItem.numTimesDisplayed;
    }

}
