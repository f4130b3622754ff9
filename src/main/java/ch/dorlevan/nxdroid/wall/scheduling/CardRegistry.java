/*
 * Keeps one process-wide registry holding a visibility state for each card type, filled by a SAX
 * handler that reads a version element and card elements. startElement decides whether the next
 * text is wanted and records the card's type attribute, characters captures that text, and
 * endElement turns it into a version check or a map entry. State passes between these three
 * callbacks through the handler's fields, so they rely on SAX calling them in document order. Card
 * types missing from the map report hidden.
 */
package ch.dorlevan.nxdroid.wall.scheduling;

import ch.dorlevan.nxdroid.wall.logic.CardType;

import java.util.HashMap;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class CardRegistry {
    /**
     * Created on the first getInstance call.
     */
    private static CardRegistry instance = null;
    public HashMap<CardType, CardVisibility> cardVisibilities = new HashMap<>();
    /**
     * Last parsed version number; -1 until a version element has been read.
     */
    public int version = -1;

    public enum CardVisibility {
        defined,
        enabled,
        disabled,
        hidden;

        /**
         * Matches the exact lowercase constant name. Null, empty or unknown input throws
         * IllegalStateException.
         */
        public static CardVisibility parse(String name) {
            if (name == null || name.length() <= 0) {
                throw new IllegalStateException("Param must contain a value");
            }
            CardVisibility[] values = values();
            int length = values.length;
            CardVisibility cardVisibility = null;
            int i = 0;
            while (true) {
                if (i >= length) {
                    break;
                }
                CardVisibility cardVisibility2 = values[i];
                if (name.equals(cardVisibility2.toString())) {
                    cardVisibility = cardVisibility2;
                    break;
                }
                i++;
            }
            if (cardVisibility == null) {
                throw new IllegalStateException("Unknown CardType name " + name);
            }
            return cardVisibility;
        }
    }

    /**
     * An inner class, so that parsing writes straight into the enclosing registry's map and
     * version.
     */
    public final class CardXmlHandler extends DefaultHandler {
        /**
         * True only between the start tag of a version or card element and the first text that
         * follows it.
         */
        boolean expectingText;
        String text;
        String cardType;

        private CardXmlHandler() {
            this.text = "";
            this.cardType = "";
        }

        /**
         * The byte argument is unused and only selects this public constructor.
         */
        public CardXmlHandler(byte b) {
            this();
        }

        @Override // org.xml.sax.helpers.DefaultHandler, org.xml.sax.ContentHandler
        public final void characters(char[] ch, int start, int length) throws SAXException {
            super.characters(ch, start, length);
            if (this.expectingText) {
                this.text = new String(ch, start, length);
                this.expectingText = false;
            }
        }

        @Override // org.xml.sax.helpers.DefaultHandler, org.xml.sax.ContentHandler
        public final void endElement(String uri, String localName, String qName) throws SAXException {
            super.endElement(uri, localName, qName);
            this.expectingText = false;
            if (localName.equals("version")) {
                try {
                    CardRegistry.this.version = Integer.parseInt(this.text);
                    // A version above 1 aborts parsing with a SAXException, and so does a version
                    // that is not a number.
                    if (1 < CardRegistry.this.version) {
                        throw new SAXException(String.format(Locale.US, "'%s' XML Parser error: The XML version is %d but the version expected was <= %d", getClass().getSimpleName(), Integer.valueOf(CardRegistry.this.version), 1));
                    }
                } catch (NumberFormatException e) {
                    throw new SAXException(String.format(Locale.US, "'%s' XML Parser error: The XML version is not a number (%s)", getClass().getSimpleName(), this.text));
                }
            } else if (localName.equals("card")) {
                // A card whose type attribute is missing (getValue returns null) or empty is
                // skipped.
                CardType type = (this.cardType == null || this.cardType.isEmpty()) ? null : CardType.fromString(this.cardType);
                CardVisibility cardVisibility = null;
                if (this.text != null && !this.text.isEmpty()) {
                    // The text is lowercased first, so ENABLED and Enabled both parse; any other
                    // word throws IllegalStateException out of the parser.
                    cardVisibility = CardVisibility.parse(this.text.toLowerCase());
                }
                if (type != null) {
                    HashMap<CardType, CardVisibility> hashMap = CardRegistry.this.cardVisibilities;
                    // A card with empty text counts as defined, and a repeated card type
                    // overwrites the earlier entry.
                    if (cardVisibility == null) {
                        cardVisibility = CardVisibility.defined;
                    }
                    hashMap.put(type, cardVisibility);
                }
            }
        }

        @Override // org.xml.sax.helpers.DefaultHandler, org.xml.sax.ContentHandler
        public final void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            super.startElement(uri, localName, qName, attributes);
            // Any other element clears the flag, so its text is not captured; text is reset on
            // every start tag.
            this.expectingText = localName.equals("version") || localName.equals("card");
            if (localName.equals("card")) {
                this.cardType = attributes.getValue("type");
            }
            this.text = "";
        }
    }

    private CardRegistry() {
    }

    public static CardRegistry getInstance() {
        if (instance == null) {
            instance = new CardRegistry();
        }
        return instance;
    }

    public final CardVisibility getVisibility(CardType cardType) {
        CardVisibility visibility;
        CardVisibility cardVisibility = CardVisibility.hidden;
        if (this.cardVisibilities != null && this.cardVisibilities.containsKey(cardType)) {
            visibility = this.cardVisibilities.get(cardType);
        } else {
            visibility = cardVisibility;
        }
        return visibility;
    }
}
