/*
 * Presents a compiled binary XML block as an XmlResourceParser by moving a cursor over the block's
 * per-event arrays (type, line, text, namespace, name, attribute run) and per-attribute arrays
 * (namespace, name, raw string, type, data). The event index ev and the depth counter are the only
 * state that changes, and only next() changes them. Every other event getter reads the arrays at
 * ev, and every attribute getter maps its index into the attribute arrays through at(). Attribute
 * values are shown as raw text when the block kept it, or rendered from their type, with names
 * used for references and enums. Name-based overloads find the index by a linear search and then
 * call the index-based getter, and XmlPullParser features that need source text or namespace
 * tables throw.
 */
package com.calvebex.loader.axml;

import android.content.res.XmlResourceParser;
import android.util.TypedValue;

import com.calvebex.loader.BinaryXmlParser;

import org.xmlpull.v1.XmlPullParserException;

import java.io.InputStream;
import java.io.Reader;

/**
 * An {@link XmlResourceParser} over a parsed {@link AxmlBlock}, as the framework's own
 * XmlBlock parser walks compiled XML: values come raw when the file kept them, else rendered
 * from their typed form (references and enum or flag symbols named through {@code names}).
 */
public final class AxmlParser implements XmlResourceParser {
    /**
     * The parser only reads this block and never changes it.
     */
    private final AxmlBlock b;
    /**
     * Used only to label positions, printed in hex by getPositionDescription.
     */
    private final int cookie;
    /**
     * May be null, and then references and enum values are printed by TypedValue.coerceToString
     * alone.
     */
    private final BinaryXmlParser.Names names;
    /** Index of the current event; -1 before the first, eventCount() at the end. */
    private int ev = -1;
    /**
     * Counts open elements so that a START_TAG and its END_TAG report the same depth. For
     * <a><b/></a> the depths are 1, 2, 2, 1 and then 0 at END_DOCUMENT.
     */
    private int depth;
    /**
     * Only next() checks this flag. Getters still answer after close().
     */
    private boolean closed;

    public AxmlParser(AxmlBlock block, int cookie, BinaryXmlParser.Names names) {
        this.b = block;
        this.cookie = cookie;
        this.names = names;
    }

    // ---- events ----

    @Override public int getEventType() {
        // With an empty block (eventCount() 0) this gives START_DOCUMENT first and END_DOCUMENT
        // after a single next().
        return ev < 0 ? START_DOCUMENT : ev >= b.eventCount() ? END_DOCUMENT : b.evType[ev];
    }

    @Override public int next() throws XmlPullParserException {
        if (closed) throw new XmlPullParserException("parser closed");
        // Depth drops on leaving an END_TAG, not on reaching it, which is why the END_TAG still
        // reports its element's depth.
        if (ev >= 0 && ev < b.eventCount() && b.evType[ev] == END_TAG) depth--;
        // ev stops at eventCount(), so further calls keep returning END_DOCUMENT and never index
        // past the arrays.
        if (ev < b.eventCount()) ev++;
        int t = getEventType();
        if (t == START_TAG) depth++;
        return t;
    }

    @Override public int nextToken() throws XmlPullParserException {
        // The block holds no comments, processing instructions or ignorable whitespace as separate
        // tokens, so nextToken() gives the same events as next().
        return next();
    }

    @Override public void require(int type, String namespace, String name) throws XmlPullParserException {
        if (type != getEventType() || (namespace != null && !namespace.equals(getNamespace()))
                || (name != null && !name.equals(getName()))) {
            throw new XmlPullParserException("expected " + TYPES[type] + " " + getPositionDescription());
        }
    }

    @Override public String nextText() throws XmlPullParserException {
        // On success the parser ends on the END_TAG. For <a>hi</a> this returns "hi", and for
        // <a></a> it returns "".
        if (getEventType() != START_TAG) throw new XmlPullParserException(getPositionDescription() + ": precondition: START_TAG");
        int t = next();
        if (t == TEXT) {
            String s = getText();
            if (next() != END_TAG) throw new XmlPullParserException(getPositionDescription() + ": event TEXT must be followed by END_TAG");
            return s;
        }
        if (t == END_TAG) return "";
        throw new XmlPullParserException(getPositionDescription() + ": parser must be on START_TAG or TEXT to read text");
    }

    @Override public int nextTag() throws XmlPullParserException {
        int t = next();
        // Skips at most one whitespace-only TEXT event before it requires a tag.
        if (t == TEXT && isWhitespace()) t = next();
        if (t != START_TAG && t != END_TAG) throw new XmlPullParserException(getPositionDescription() + ": expected start or end tag");
        return t;
    }

    /**
     * Guards every per-event array read, because ev is -1 before the first event and eventCount()
     * after the last.
     */
    private boolean onEvent() {
        return ev >= 0 && ev < b.eventCount();
    }

    @Override public int getDepth() { return depth; }
    /**
     * Before the first event and at the end there is no line to report, so this gives -1.
     */
    @Override public int getLineNumber() { return onEvent() ? b.evLine[ev] : -1; }
    @Override public int getColumnNumber() { return -1; }

    @Override public String getPositionDescription() {
        return "Binary XML file line #" + getLineNumber() + " (resource 0x" + Integer.toHexString(cookie) + ")";
    }

    @Override public String getText() {
        // b.str takes a string-pool index. This is null on any event other than TEXT.
        return onEvent() && b.evType[ev] == TEXT ? b.str(b.evText[ev]) : null;
    }

    @Override public char[] getTextCharacters(int[] holderForStartAndLength) {
        String t = getText();
        if (t == null) return null;
        // The text always starts at offset 0, and each call builds a new array.
        holderForStartAndLength[0] = 0;
        holderForStartAndLength[1] = t.length();
        return t.toCharArray();
    }

    @Override public boolean isWhitespace() {
        String t = getText();
        // On non-TEXT events there is no text, so this is false rather than true.
        return t != null && t.trim().isEmpty();
    }

    @Override public String getNamespace() {
        // Gives null for TEXT events and outside events, and "" when a tag has no namespace
        // string.
        if (!onEvent() || b.evType[ev] == TEXT) return null;
        String ns = b.str(b.evNs[ev]);
        return ns != null ? ns : "";
    }

    @Override public String getName() {
        return onEvent() && b.evType[ev] != TEXT ? b.str(b.evName[ev]) : null;
    }

    @Override public String getPrefix() { return null; }
    @Override public boolean isEmptyElementTag() { return false; }

    // ---- attributes ----

    private int at(int index) {
        // Throws instead of returning a sentinel, also when the current event is not a START_TAG.
        // The attributes of an event form one contiguous run, so with evAttrFirst 7 and a count of
        // 3, indices 0 to 2 map to slots 7 to 9.
        if (!onEvent() || b.evType[ev] != START_TAG || index < 0 || index >= b.evAttrCount[ev]) {
            throw new IndexOutOfBoundsException("attribute " + index + " at " + getPositionDescription());
        }
        return b.evAttrFirst[ev] + index;
    }

    @Override public int getAttributeCount() {
        // Returns -1 away from a START_TAG, so indexOf then loops zero times and finds nothing.
        return onEvent() && b.evType[ev] == START_TAG ? b.evAttrCount[ev] : -1;
    }

    @Override public String getAttributeNamespace(int index) {
        // An absent namespace becomes "", matching getNamespace().
        String ns = b.str(b.atNs[at(index)]);
        return ns != null ? ns : "";
    }

    @Override public String getAttributeName(int index) {
        String n = b.str(b.atName[at(index)]);
        return n != null ? n : "";
    }

    @Override public String getAttributePrefix(int index) { return null; }
    @Override public String getAttributeType(int index) { return "CDATA"; }
    @Override public boolean isAttributeDefault(int index) { return false; }

    @Override public int getAttributeNameResource(int index) {
        // An attribute's name string index also indexes resIds. A name whose pool index is not
        // below resIds.length has no resource id and gives 0, so with 4 resIds a name at index 6
        // gives 0.
        int n = b.atName[at(index)];
        return n >= 0 && n < b.resIds.length ? b.resIds[n] : 0;
    }

    @Override public String getAttributeValue(int index) {
        int a = at(index);
        // A non-negative atRaw means the original text was kept, and it wins over the typed value.
        if (b.atRaw[a] >= 0) return b.str(b.atRaw[a]);
        int type = b.atType[a], data = b.atData[a];
        // For TYPE_STRING the data word is itself a string-pool index.
        if (type == TypedValue.TYPE_STRING) return b.str(data);
        if (names != null) {
            if (type == TypedValue.TYPE_REFERENCE || type == TypedValue.TYPE_ATTRIBUTE) {
                String tn = names.typeName(data);
                if (tn != null) {
                    // A top byte of 1 marks the framework package, which gets the "android:"
                    // prefix. With type name "x", a reference renders as "@android:x" and an
                    // attribute with any other top byte as "?x".
                    String n = ((data >>> 24) == 1 ? "android:" : "") + tn;
                    return type == TypedValue.TYPE_REFERENCE ? "@" + n : "?" + n;
                }
            } else if (type == TypedValue.TYPE_INT_DEC || type == TypedValue.TYPE_INT_HEX) {
                // The enum or flag symbol is looked up by the attribute's resource id. A null
                // result falls through to the numeric rendering.
                String sym = names.enumText(getAttributeNameResource(index), type, data);
                if (sym != null) return sym;
            }
        }
        String s = TypedValue.coerceToString(type, data);
        // Types that coerceToString cannot render come back as "".
        return s != null ? s : "";
    }

    @Override public String getAttributeValue(String namespace, String name) {
        int i = indexOf(namespace, name);
        return i < 0 ? null : getAttributeValue(i);
    }

    private int indexOf(String namespace, String name) {
        int n = getAttributeCount();
        for (int i = 0; i < n; i++) {
            // name must be non-null because equals is called on it. A null namespace matches any
            // namespace, and when names repeat the first match wins.
            if (name.equals(getAttributeName(i))
                    && (namespace == null || namespace.equals(getAttributeNamespace(i)))) return i;
        }
        return -1;
    }

    @Override public int getAttributeListValue(int index, String[] options, int defaultValue) {
        int a = at(index);
        // A value that is not a string is returned as its raw data, and options are ignored. A
        // string value is matched by its rendered text, so with options {"a","b"} the value "b"
        // gives 1, and an unmatched value gives defaultValue.
        if (b.atType[a] != TypedValue.TYPE_STRING) return b.atData[a];
        String v = getAttributeValue(index);
        for (int i = 0; options != null && i < options.length; i++) if (options[i].equals(v)) return i;
        return defaultValue;
    }

    @Override public boolean getAttributeBooleanValue(int index, boolean defaultValue) {
        int a = at(index);
        int t = b.atType[a];
        // Every integer-range type counts, including TypedValue's boolean type, and any nonzero
        // data is true.
        return t >= TypedValue.TYPE_FIRST_INT && t <= TypedValue.TYPE_LAST_INT ? b.atData[a] != 0 : defaultValue;
    }

    @Override public int getAttributeResourceValue(int index, int defaultValue) {
        int a = at(index);
        // Only direct references qualify, so a "?attr" value (TYPE_ATTRIBUTE) gives defaultValue.
        return b.atType[a] == TypedValue.TYPE_REFERENCE ? b.atData[a] : defaultValue;
    }

    @Override public int getAttributeIntValue(int index, int defaultValue) {
        int a = at(index);
        int t = b.atType[a];
        return t >= TypedValue.TYPE_FIRST_INT && t <= TypedValue.TYPE_LAST_INT ? b.atData[a] : defaultValue;
    }

    @Override public int getAttributeUnsignedIntValue(int index, int defaultValue) {
        // Returns the same 32 bits as getAttributeIntValue. Callers read them as unsigned.
        return getAttributeIntValue(index, defaultValue);
    }

    @Override public float getAttributeFloatValue(int index, float defaultValue) {
        int a = at(index);
        // The data word holds the float's IEEE bits.
        return b.atType[a] == TypedValue.TYPE_FLOAT ? Float.intBitsToFloat(b.atData[a]) : defaultValue;
    }

    @Override public int getAttributeListValue(String namespace, String attribute, String[] options, int defaultValue) {
        int i = indexOf(namespace, attribute);
        // In each name-based overload, an attribute that is not found gives defaultValue, and a
        // found one is handed to the index form.
        return i < 0 ? defaultValue : getAttributeListValue(i, options, defaultValue);
    }

    @Override public boolean getAttributeBooleanValue(String namespace, String attribute, boolean defaultValue) {
        int i = indexOf(namespace, attribute);
        return i < 0 ? defaultValue : getAttributeBooleanValue(i, defaultValue);
    }

    @Override public int getAttributeResourceValue(String namespace, String attribute, int defaultValue) {
        int i = indexOf(namespace, attribute);
        return i < 0 ? defaultValue : getAttributeResourceValue(i, defaultValue);
    }

    @Override public int getAttributeIntValue(String namespace, String attribute, int defaultValue) {
        int i = indexOf(namespace, attribute);
        return i < 0 ? defaultValue : getAttributeIntValue(i, defaultValue);
    }

    @Override public int getAttributeUnsignedIntValue(String namespace, String attribute, int defaultValue) {
        return getAttributeIntValue(namespace, attribute, defaultValue);
    }

    @Override public float getAttributeFloatValue(String namespace, String attribute, float defaultValue) {
        int i = indexOf(namespace, attribute);
        return i < 0 ? defaultValue : getAttributeFloatValue(i, defaultValue);
    }

    /** The 1-based index the element header gives for its id, class or style attribute, as 0-based; -1 if none. */
    private int special(int[] indices) {
        // The header stores these indices 1-based, with 0 meaning none. A stored 3 becomes
        // attribute index 2, and a stored 0 becomes -1.
        return onEvent() && b.evType[ev] == START_TAG ? indices[ev] - 1 : -1;
    }

    @Override public String getIdAttribute() {
        int i = special(b.evIdIndex);
        return i < 0 ? null : getAttributeValue(i);
    }

    @Override public String getClassAttribute() {
        int i = special(b.evClassIndex);
        return i < 0 ? null : getAttributeValue(i);
    }

    @Override public int getIdAttributeResourceValue(int defaultValue) {
        int i = special(b.evIdIndex);
        return i < 0 ? defaultValue : getAttributeResourceValue(i, defaultValue);
    }

    @Override public int getStyleAttribute() {
        int i = special(b.evStyleIndex);
        // Returns the attribute's data word without checking its type, and 0 when the element
        // names no style attribute.
        return i < 0 ? 0 : b.atData[at(i)];
    }

    // ---- the parts of XmlPullParser a compiled block has no use for ----

    @Override public void setFeature(String name, boolean state) throws XmlPullParserException {
        // The namespace features can only be turned on. Setting either one to false, or naming any
        // other feature, throws.
        if (FEATURE_PROCESS_NAMESPACES.equals(name) && state) return;
        if (FEATURE_REPORT_NAMESPACE_ATTRIBUTES.equals(name) && state) return;
        throw new XmlPullParserException("unsupported feature: " + name);
    }

    @Override public boolean getFeature(String name) {
        return FEATURE_PROCESS_NAMESPACES.equals(name) || FEATURE_REPORT_NAMESPACE_ATTRIBUTES.equals(name);
    }

    @Override public void setProperty(String name, Object value) throws XmlPullParserException {
        throw new XmlPullParserException("setProperty() not supported");
    }

    @Override public Object getProperty(String name) { return null; }

    @Override public void setInput(Reader in) throws XmlPullParserException {
        throw new XmlPullParserException("setInput() not supported");
    }

    @Override public void setInput(InputStream inputStream, String inputEncoding) throws XmlPullParserException {
        throw new XmlPullParserException("setInput() not supported");
    }

    @Override public void defineEntityReplacementText(String entityName, String replacementText) throws XmlPullParserException {
        throw new XmlPullParserException("defineEntityReplacementText() not supported");
    }

    @Override public String getNamespacePrefix(int pos) throws XmlPullParserException {
        throw new XmlPullParserException("getNamespacePrefix() not supported");
    }

    @Override public String getInputEncoding() { return null; }
    /**
     * Throws an unchecked exception because this signature declares no XmlPullParserException.
     */
    @Override public String getNamespace(String prefix) { throw new RuntimeException("getNamespace() not supported"); }
    @Override public int getNamespaceCount(int depth) throws XmlPullParserException {
        throw new XmlPullParserException("getNamespaceCount() not supported");
    }
    @Override public String getNamespaceUri(int pos) throws XmlPullParserException {
        throw new XmlPullParserException("getNamespaceUri() not supported");
    }

    @Override public void close() {
        // Sets only the flag that next() checks, and the block itself is left as it is.
        closed = true;
    }
}
