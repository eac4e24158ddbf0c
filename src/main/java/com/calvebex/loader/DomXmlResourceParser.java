package com.calvebex.loader;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xmlpull.v1.XmlPullParserException;

/**
 * An {@link XmlResourceParser} that walks a DOM via a pre-built event list.
 *
 * <h3>Why events, not on-the-fly cursor movement</h3>
 * The parser contract is cursor-based ({@link #next()} advances, the
 * attribute getters read the current tag), but a DOM is a tree. Instead of
 * tracking nesting by hand, the whole document is <b>flattened once</b> into
 * a linear {@code List<Event>}; the cursor then just indexes that list.
 * Attribute access reads the current element's {@link NamedNodeMap}.
 *
 * <h3>Namespace model</h3>
 * The {@link DocumentBuilderFactory} is {@code namespaceAware}, and names
 * and namespaces are reported through {@code getLocalName()} /
 * {@code getNamespaceURI()}. Namespace declarations ({@code xmlns:...=})
 * are not reported as attributes.
 *
 * <h3>Known fidelity gaps</h3>
 * <ul>
 *   <li>{@link #isAttributeDefault(int)} is always {@code false}.</li>
 *   <li>Line/column numbers are not tracked.</li>
 *   <li>{@link #getNamespaceCount(int)} and the positional namespace
 *       accessors report nothing.</li>
 * </ul>
 */
public final class DomXmlResourceParser implements XmlResourceParser {

  /**
   * Each event is one step of the flattened walk. Events are built only by buildEvents and never
   * changed, so the cursor can move over the list freely.
   */
  private static final class Event {
    final int type;
    final Node node;   // START/END: the element; TEXT*: the text/comment node
    final int depth;   // element-depth convention (see getDepth)
    final String text; // node value for text, whitespace and comment events

    Event(int type, Node node, int depth, String text) {
      this.type = type;
      this.node = node;
      this.depth = depth;
      this.text = text;
    }
  }

  private final List<Event> events = new ArrayList<>();
  private int cursor = -1; // -1 == START_DOCUMENT (not yet advanced)
  private boolean closed = false;

  /** Builds an empty parser; {@link #setInput(InputStream, String)} does the actual parse. */
  public DomXmlResourceParser() {}

  /** Parses {@code in} via {@link #setInput}. */
  public DomXmlResourceParser(InputStream in) throws XmlPullParserException {
    setInput(in, null);
  }

  /** From an already-built DOM. */
  public DomXmlResourceParser(Document dom) throws XmlPullParserException {
    if (dom == null) throw new XmlPullParserException("null Document");
    try {
      buildEvents(dom);
    } catch (Throwable t) { // any walk failure surfaces as a parser exception
      throw new XmlPullParserException("DOM walk failed: " + t);
    }
  }

  /**
   * Shares one {@link DocumentBuilder} per thread instead of building a
   * fresh {@link DocumentBuilderFactory}+builder per parse. Default ON; set
   * {@code CALVEBEX_DOM_BUILDER_REUSE=0} to fall back to a fresh per-call
   * builder.
   */
  static final boolean CALVEBEX_DOM_BUILDER_REUSE =
      !"0".equals(System.getenv("CALVEBEX_DOM_BUILDER_REUSE"));

  /**
   * The flag above is read once at class load, so changing the variable later in the process has
   * no effect.
   */
  private static DocumentBuilder newBuilder() throws ParserConfigurationException {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setNamespaceAware(true);
    try {
      // Layout XML never needs a DTD — refusing one closes the XXE hole.
      f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    } catch (Throwable ignored) {
      // Not every implementation supports the feature; at least keep
      // external entities from being resolved.
      try {
        f.setFeature("http://xml.org/sax/features/external-general-entities", false);
        f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      } catch (Throwable alsoIgnored) {
        // not supported either
      }
    }
    return f.newDocumentBuilder();
  }

  /** One DocumentBuilder per thread — see CALVEBEX_DOM_BUILDER_REUSE. */
  private static final ThreadLocal<DocumentBuilder> REUSED =
      ThreadLocal.withInitial(() -> {
        try {
          return newBuilder();
        } catch (ParserConfigurationException e) {
          // The initializer cannot throw a checked exception; parse's catch turns this back
          // into an XmlPullParserException.
          throw new IllegalStateException(e);
        }
      });

  @Override public void setInput(InputStream inputStream, String inputEncoding)
      throws XmlPullParserException {
    if (inputStream == null) throw new XmlPullParserException("null InputStream");
    this.inputEncoding = inputEncoding;
    // The encoding argument is only kept for getInputEncoding(); the
    // DocumentBuilder detects the document's encoding itself.
    parse(new InputSource(inputStream));
  }

  /** Parses {@code source} into the event list, with this thread's builder when reused. */
  private void parse(InputSource source) throws XmlPullParserException {
    try {
      DocumentBuilder builder =
          CALVEBEX_DOM_BUILDER_REUSE ? REUSED.get() : newBuilder();
      // A reused builder carries state from its last parse, and reset() returns it to its
      // configured state. Builders are kept per thread because a DocumentBuilder is not meant to
      // be shared across threads.
      if (CALVEBEX_DOM_BUILDER_REUSE) builder.reset();
      Document doc = builder.parse(source);
      buildEvents(doc);
    } catch (Throwable t) {
      // Every failure, including a DOCTYPE refused by the builder's features, surfaces here. If
      // parse throws, buildEvents never runs and the previous event list stays in place.
      throw new XmlPullParserException("DOM parse failed: " + t);
    }
  }

  @Override public void setInput(Reader in) throws XmlPullParserException {
    if (in == null) throw new XmlPullParserException("null Reader");
    try {
      StringBuilder sb = new StringBuilder();
      char[] buf = new char[4096];
      int n;
      while ((n = in.read(buf)) > 0) sb.append(buf, 0, n);
      // The text is parsed as characters, so an encoding named in the XML declaration is not
      // applied to it a second time. A leading byte order mark is dropped, as a byte parse skips it.
      if (sb.length() > 0 && sb.charAt(0) == '\uFEFF') sb.deleteCharAt(0);
      this.inputEncoding = "UTF-8";
      parse(new InputSource(new StringReader(sb.toString())));
    } catch (IOException e) {
      throw new XmlPullParserException("Reader read failed: " + e);
    }
  }

  private String inputEncoding;

  private void buildEvents(Document doc) {
    // Clearing here lets one instance be re-fed through setInput without the old cursor or merged
    // text surviving.
    events.clear();
    cursor = -1;
    mergedText = null;
    events.add(new Event(START_DOCUMENT, doc, 0, null));
    Element root = doc.getDocumentElement();
    // A document without a root element produces only START_DOCUMENT and END_DOCUMENT.
    if (root != null) walk(root, 1);
    events.add(new Event(END_DOCUMENT, doc, 0, null));
  }

  private void walk(Node element, int depth) {
    if (element.getNodeType() != Node.ELEMENT_NODE) return;
    events.add(new Event(START_TAG, element, depth, null));
    for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
      switch (child.getNodeType()) {
        case Node.ELEMENT_NODE:
          walk(child, depth + 1);
          break;
        case Node.TEXT_NODE:
        case Node.CDATA_SECTION_NODE: {
          String v = child.getNodeValue();
          // Text with content becomes TEXT; whitespace-only runs become
          // IGNORABLE_WHITESPACE events of their own.
          if (v != null && !v.trim().isEmpty()) {
            // Text children get the depth a child element would have: in <a>x<b/></a>, a is 1 and
            // both x and b are 2.
            events.add(new Event(TEXT, child, depth + 1, v));
          } else if (v != null && !v.isEmpty()) {
            // A zero-length text node produces no event at all.
            events.add(new Event(IGNORABLE_WHITESPACE, child, depth + 1, v));
          }
          break;
        }
        case Node.COMMENT_NODE:
          events.add(new Event(COMMENT, child, depth + 1, child.getNodeValue()));
          break;
        default:
          break; // entity refs, PIs, doctype decls: nothing to surface
      }
    }
    events.add(new Event(END_TAG, element, depth, null));
  }

  // --- cursor ---

  // Pull-parser call-sequence mode: whitespace reports as TEXT and adjacent
  // text runs are merged into one event.
  private boolean pullSemantics;

  /** Switches on {@link #pullSemantics}. */
  public void calvebexPullParserSemantics() { pullSemantics = true; }

  private int rawEventType() {
    if (cursor < 0) return START_DOCUMENT;
    if (cursor >= events.size()) return END_DOCUMENT;
    return events.get(cursor).type;
  }

  @Override public int getEventType() {
    int t = rawEventType();
    // In pull-parser mode whitespace-only text is reported as TEXT.
    return pullSemantics && t == IGNORABLE_WHITESPACE ? TEXT : t;
  }

  private String mergedText;

  @Override public int next() {
    if (pullSemantics) {
      // Pull-parser sequence rules:
      //  • comments, processing instructions and doctype events are skipped;
      //  • mixed content is ONE TEXT per run: adjacent text/whitespace nodes
      //    report as a single merged event before the next tag.
      mergedText = null;
      int t;
      // In this mode the START_DOCUMENT event at index 0 is also skipped, so the first next()
      // lands on the root START_TAG, or on END_DOCUMENT when there is no root.
      do {
        // The cursor is clamped at events.size(), which rawEventType reads as END_DOCUMENT, so
        // calls after the end keep returning END_DOCUMENT. END_DOCUMENT is not in the skip set, so
        // the loop always stops.
        cursor = Math.min(cursor + 1, events.size());
        t = rawEventType();
      } while (t == START_DOCUMENT || t == COMMENT || t == PROCESSING_INSTRUCTION
               || t == DOCDECL);
      if (t == TEXT || t == IGNORABLE_WHITESPACE) calvebexCoalesceText();
      if (System.getenv("CALVEBEX_TRACE_XMLPULL") != null) {
        NativeLog.i("Mac.apk.XmlPull", "next(pull) -> " + t + " name=" + getName());
      }
      return t == IGNORABLE_WHITESPACE ? TEXT : t;
    }
    // Default mode: skip whitespace-only text, comments, processing
    // instructions and doctype events.
    int t;
    do {
      cursor = Math.min(cursor + 1, events.size());
      // Here getEventType is the raw type because pullSemantics is false, so whitespace-only runs
      // still show as IGNORABLE_WHITESPACE and are skipped. START_DOCUMENT is not skipped, so the
      // first call on a fresh parser returns it.
      t = getEventType();
    } while (t == IGNORABLE_WHITESPACE || t == COMMENT || t == PROCESSING_INSTRUCTION
             || t == DOCDECL);
    if (System.getenv("CALVEBEX_TRACE_XMLPULL") != null) {
      NativeLog.i("Mac.apk.XmlPull", "next -> " + t + " name=" + getName()
          + " depth=" + getDepth() + " p@" + Integer.toHexString(System.identityHashCode(this)));
    }
    return t;
  }

  @Override public int nextToken() {
    if (pullSemantics) {
      mergedText = null;
      int t;
      do {
        cursor = Math.min(cursor + 1, events.size());
        t = rawEventType();
      } while (t == START_DOCUMENT);
      return t == IGNORABLE_WHITESPACE ? TEXT : t;
    }
    return next();
  }

  /**
   * Merges the maximal run of adjacent text/whitespace nodes starting at the
   * cursor into one event (getText/getTextCharacters/isWhitespace), consuming
   * the whole run: next() must not re-report already-merged nodes. Comments,
   * processing instructions and doctype events inside the run are skipped.
   */
  private void calvebexCoalesceText() {
    StringBuilder sb = null;
    int end = cursor;
    int i = cursor + 1;
    while (i < events.size()) {
      Event e = events.get(i);
      if (e.type == COMMENT || e.type == PROCESSING_INSTRUCTION || e.type == DOCDECL) {
        i++;
        continue; // transparent
      }
      if (e.type != TEXT && e.type != IGNORABLE_WHITESPACE) break;
      // The builder is only created once a second text event joins the run. A lone text node
      // therefore leaves mergedText null, and getText falls back to the event's own text.
      if (sb == null) {
        String first = events.get(cursor).text;
        sb = new StringBuilder(first == null ? "" : first);
      }
      if (e.text != null) sb.append(e.text);
      end = i;
      i++;
    }
    if (sb != null) {
      mergedText = sb.toString();
      // The cursor stops on the last merged node, not past it, so the following next() starts
      // right after the run and none of its nodes is reported again. Example: TEXT "a", COMMENT,
      // IGNORABLE_WHITESPACE " ", TEXT "b", END_TAG merge to "a b", with the cursor on "b".
      cursor = end;
    }
  }

  @Override public int nextTag() throws XmlPullParserException, IOException {
    int eventType = next();
    while (eventType != START_TAG && eventType != END_TAG && eventType != END_DOCUMENT) {
      // In pull mode whitespace arrives as TEXT, so whitespace-only text is passed over and only
      // text with content throws. Default mode has already skipped whitespace.
      if (eventType == TEXT && getText() != null && !getText().trim().isEmpty()) {
        throw new XmlPullParserException("unexpected text in nextTag");
      }
      eventType = next();
    }
    return eventType;
  }

  @Override public String nextText() throws XmlPullParserException, IOException {
    // An element with no text returns "" and leaves the cursor on its END_TAG.
    if (getEventType() != START_TAG) {
      throw new XmlPullParserException("nextText not on START_TAG");
    }
    int eventType = next();
    if (eventType == TEXT) {
      String result = getText();
      next(); // advance past the END_TAG
      return result == null ? "" : result;
    }
    if (eventType == END_TAG) return "";
    throw new XmlPullParserException("nextText: unexpected event " + eventType);
  }

  @Override public void require(int type, String namespace, String name)
      throws XmlPullParserException, IOException {
    // A null namespace or name means that part is not checked.
    if (getEventType() != type
        || (namespace != null && !namespace.equals(getNamespace()))
        || (name != null && !name.equals(getName()))) {
      throw new XmlPullParserException("require(" + type + ") failed at "
          + getPositionDescription());
    }
  }

  @Override public int getDepth() {
    // Depth is stored on each event: 0 for the document events, 1 for the
    // root element, one more per nesting level; outside the list it is 0.
    if (cursor < 0 || cursor >= events.size()) return 0;
    return events.get(cursor).depth;
  }

  @Override public int getLineNumber() { return -1; } // not tracked by DocumentBuilder
  @Override public int getColumnNumber() { return -1; }

  @Override public int getAttributeCount() {
    NamedNodeMap attrs = currentAttrs();
    // Off a START_TAG this returns -1, not 0.
    if (attrs == null) return -1;
    // Namespace declarations surface as attributes in the DOM but are not
    // reported through the attribute API.
    int n = 0;
    for (int i = 0; i < attrs.getLength(); i++) {
      Node a = attrs.item(i);
      // The calvebex-internal carriers (alias/attr-id/docname) are metadata,
      // not attributes.
      if (!a.getNodeName().startsWith("xmlns") && !calvebexInternalAttr(a)) n++;
    }
    return n;
  }

  /** Resolved attributes for the current START_TAG, or null at any other position. */
  private NamedNodeMap currentAttrs() {
    Event e = cursor >= 0 && cursor < events.size() ? events.get(cursor) : null;
    return (e != null && e.type == START_TAG && e.node != null) ? e.node.getAttributes() : null;
  }

  @Override public String getAttributeName(int index) {
    Node a = nthAttr(index);
    if (a == null) return null;
    String name = a.getLocalName() != null ? a.getLocalName() : a.getNodeName();
    // An Attr's parent node is always null in DOM, so this holds for every attribute found. The
    // name is then replaced by the docname carrier when one exists for it.
    if (a.getParentNode() == null && cursor >= 0 && cursor < events.size()) {
      Event e = events.get(cursor);
      if (e.node instanceof Element) {
        Element element = (Element) e.node;
        // getAttributeNS returns an empty string, not null, when the carrier is absent, hence the
        // isEmpty test.
        String originalName = element.getAttributeNS("http://calvebex/axml-docname", name);
        if (originalName != null && !originalName.isEmpty()) return originalName;
      }
    }
    return name;
  }

  @Override public String getAttributeNamespace(int index) {
    Node a = nthAttr(index);
    if (a == null) return null;
    String ns = a.getNamespaceURI();
    // An attribute without a namespace reports "" rather than null, matching getNamespace().
    return ns != null ? ns : "";
  }

  @Override public String getAttributePrefix(int index) {
    Node a = nthAttr(index);
    return a == null ? null : a.getPrefix();
  }

  @Override public String getAttributeType(int index) {
    return "CDATA"; // DOM doesn't carry a declared attribute type by default
  }

  @Override public boolean isAttributeDefault(int index) {
    // Defaulted attributes are not distinguished; always false.
    return false;
  }

  @Override public String getAttributeValue(int index) {
    Node a = nthAttr(index);
    return a == null ? null : a.getNodeValue();
  }

  @Override public String getAttributeValue(String namespace, String name) {
    NamedNodeMap attrs = currentAttrs();
    if (attrs == null || name == null) return null;
    // Pass one: name and namespace both match (an empty/null namespace
    // matches only attributes without one).
    for (int i = 0; i < attrs.getLength(); i++) {
      Node a = attrs.item(i);
      if (a.getNodeName().startsWith("xmlns")) continue;
      String local = a.getLocalName();
      String ans = a.getNamespaceURI();
      boolean nameHit = name.equals(local) || name.equals(a.getNodeName());
      boolean nsHit =
          (namespace == null || namespace.isEmpty()) ? (ans == null || ans.isEmpty())
                                                     : namespace.equals(ans);
      if (nameHit && nsHit) return a.getNodeValue();
    }
    // Pass two: with no namespace requested, match by local or qualified
    // name in any namespace.
    if (namespace == null || namespace.isEmpty()) {
      // This pass is reached only when no namespace was asked for. A namespaced attribute then
      // matches by name, so (null, "id") finds android:id when no plain id exists. Pass one runs
      // first, so the un-namespaced attribute wins when both are present.
      for (int i = 0; i < attrs.getLength(); i++) {
        Node a = attrs.item(i);
        if (a.getNodeName().startsWith("xmlns")) continue;
        if (name.equals(a.getLocalName()) || name.equals(a.getNodeName())) {
          return a.getNodeValue();
        }
      }
    }
    // Pass three: the calvebex-internal alias carrier (axml-alias@name), only
    // reached when the earlier passes miss.
    for (int i = 0; i < attrs.getLength(); i++) {
      // This pass runs for namespaced requests too, but only after the earlier passes miss, so a
      // real attribute always wins over its alias.
      Node a = attrs.item(i);
      if ("http://calvebex/axml-alias".equals(a.getNamespaceURI())
          && name.equals(a.getLocalName())) {
        return a.getNodeValue();
      }
    }
    return null;
  }

  /**
   * True when a is a calvebex-internal metadata carrier rather than a real
   * attribute: the alias carrier, the attr-id carrier, or the original-name
   * carrier. They are excluded from the positional attribute API.
   */
  private static boolean calvebexInternalAttr(Node a) {
    String ns = a.getNamespaceURI();
    return "http://calvebex/axml-alias".equals(ns)
        || "http://calvebex/axml-attrid".equals(ns)
        || "http://calvebex/axml-docname".equals(ns);
  }

  // Positional (index-based) attribute lookup — keeps the same filtering
  // getAttributeCount uses, so `index` matches what a caller sees through
  // getAttributeCount/getAttributeName.
  private Node nthAttr(int index) {
    NamedNodeMap attrs = currentAttrs();
    if (attrs == null) return null;
    int seen = 0;
    for (int i = 0; i < attrs.getLength(); i++) {
      Node a = attrs.item(i);
      if (a.getNodeName().startsWith("xmlns") || calvebexInternalAttr(a)) continue;
      if (seen++ == index) return a;
    }
    return null;
  }

  @Override public int getAttributeNameResource(int index) {
    if (System.getenv("CALVEBEX_TRACE_CSL_INFLATE") != null) {
      Node probe = nthAttr(index);
      String probeName = probe == null ? "?" : probe.getNodeName();
      // The "PROBE:" prefix keeps probe keys apart from warnUnresolvedAttr's "ns:name" keys in the
      // shared set, and each probed name is logged once per process.
      if (sUnresolvedAttrWarned.add("PROBE:" + probeName)) {
        NativeLog.i("Mac.apk.CSL", "ANDROIDX asked getAttributeNameResource for " + probeName);
      }
    }
    // This is checked after the trace probe, so probes still log when the switch forces 0.
    if ("0".equals(System.getenv("CALVEBEX_ATTR_NAME_RESOURCE"))) return 0;
    Node a = nthAttr(index);
    if (a == null) return 0;
    String localName = a.getLocalName();
    if (localName == null || localName.isEmpty()) localName = a.getNodeName();
    if (localName == null || localName.isEmpty()) return 0;

    // An attr-id carrier for this name supplies the id directly.
    NamedNodeMap attrs = currentAttrs();
    // The carrier is checked before any namespace-based lookup, so it overrides both the framework
    // table and the app index.
    for (int i = 0; attrs != null && i < attrs.getLength(); i++) {
      Node carrier = attrs.item(i);
      if ("http://calvebex/axml-attrid".equals(carrier.getNamespaceURI())
          && localName.equals(carrier.getLocalName())) {
        try {
          // The carrier value is parsed as decimal; a "0x..." value throws and the scan moves on.
          return Integer.parseInt(carrier.getNodeValue());
        } catch (NumberFormatException ignored) {
          // not a number: keep looking
        }
      }
    }

    String nsUri = a.getNamespaceURI();
    boolean isFrameworkNs =
        (nsUri != null && nsUri.startsWith("http://schemas.android.com/apk/res/android"));
    if (isFrameworkNs) {
      int id = Resources.getSystem().getIdentifier(localName, "attr", "android");
      if (id == 0) warnUnresolvedAttr("android", localName);
      return id;
    }

    // Another namespace URI: resolve as an app attr.
    if (nsUri != null && !nsUri.isEmpty()) {
      int id = lookupResource("attr", localName);
      if (id == 0) warnUnresolvedAttr(nsUri, localName);
      return id;
    }

    // No namespace URI: app lookup first, then the framework table.
    int id = lookupResource("attr", localName);
    if (id != 0) return id;
    return Resources.getSystem().getIdentifier(localName, "attr", "android");
  }

  /** Keys already logged this process (unresolved attrs and trace probes) — dedup. */
  private static final Set<String> sUnresolvedAttrWarned =
      Collections.synchronizedSet(new HashSet<>());

  /** Loud so an unresolved android state_* name can't stay codeless (-> wildcard). */
  private static void warnUnresolvedAttr(String ns, String name) {
    // Set.add returns false for a key already seen, so each ns:name is logged at most once per
    // process, across all instances and threads.
    if (!sUnresolvedAttrWarned.add(ns + ":" + name)) return;
    NativeLog.w("Mac.apk.Xml", "getAttributeNameResource: no id for "
        + ns + ":" + name + " (a state_* name here would silently become a wildcard row)");
  }

  @Override public int getAttributeListValue(String namespace, String attribute,
      String[] options, int defaultValue) {
    String value = getAttributeValue(namespace, attribute);
    if (value == null) return defaultValue;
    for (int i = 0; i < options.length; i++) {
      if (value.equals(options[i])) return i;
    }
    return defaultValue;
  }

  @Override public boolean getAttributeBooleanValue(String namespace, String attribute,
      boolean defaultValue) {
    String value = getAttributeValue(namespace, attribute);
    // Only "true" in any letter case gives true. Any other present value, such as "1", gives false
    // rather than the default.
    return value == null ? defaultValue : Boolean.parseBoolean(value);
  }

  @Override public int getAttributeResourceValue(String namespace, String attribute,
      int defaultValue) {
    return parseIntOrDef(getAttributeValue(namespace, attribute), defaultValue);
  }

  @Override public int getAttributeIntValue(String namespace, String attribute,
      int defaultValue) {
    return parseIntOrDef(getAttributeValue(namespace, attribute), defaultValue);
  }

  @Override public int getAttributeUnsignedIntValue(String namespace, String attribute,
      int defaultValue) {
    return parseIntOrDef(getAttributeValue(namespace, attribute), defaultValue);
  }

  @Override public float getAttributeFloatValue(String namespace, String attribute,
      float defaultValue) {
    String value = getAttributeValue(namespace, attribute);
    if (value == null) return defaultValue;
    try {
      return Float.parseFloat(value);
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  @Override public int getAttributeListValue(int index, String[] options, int defaultValue) {
    String value = getAttributeValue(index);
    if (value == null) return defaultValue;
    for (int i = 0; i < options.length; i++) {
      if (value.equals(options[i])) return i;
    }
    return defaultValue;
  }

  @Override public boolean getAttributeBooleanValue(int index, boolean defaultValue) {
    String value = getAttributeValue(index);
    return value == null ? defaultValue : Boolean.parseBoolean(value);
  }

  @Override public int getAttributeResourceValue(int index, int defaultValue) {
    return parseIntOrDef(getAttributeValue(index), defaultValue);
  }

  @Override public int getAttributeIntValue(int index, int defaultValue) {
    return parseIntOrDef(getAttributeValue(index), defaultValue);
  }

  @Override public int getAttributeUnsignedIntValue(int index, int defaultValue) {
    return parseIntOrDef(getAttributeValue(index), defaultValue);
  }

  @Override public float getAttributeFloatValue(int index, float defaultValue) {
    String value = getAttributeValue(index);
    if (value == null) return defaultValue;
    try {
      return Float.parseFloat(value);
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  @Override public String getIdAttribute() {
    // With a null namespace, the later passes of getAttributeValue apply, so a namespaced id
    // attribute also answers here.
    return getAttributeValue(null, "id");
  }

  @Override public String getClassAttribute() {
    return getAttributeValue(null, "class");
  }

  @Override public int getIdAttributeResourceValue(int defaultValue) {
    return parseIntOrDef(getIdAttribute(), defaultValue);
  }

  @Override public int getStyleAttribute() {
    return parseIntOrDef(getAttributeValue(null, "style"), 0);
  }

  /** Shared "@+id/x" / "@0x..." / numeric value-to-int fallback. */
  private static int parseIntOrDef(String value, int defaultValue) {
    if (value == null || value.isEmpty()) return defaultValue;
    try {
      if (value.startsWith("@")) {
        String body = value.substring(1);
        if (body.startsWith("+")) body = body.substring(1);
        // Pure hex as a resource id yields the id itself; peeling the
        // package/type prefix below would pick the `0x...` apart.
        if (body.startsWith("0x") || body.startsWith("0X")) {
          // Parsing as a long and then narrowing lets ids with the high bit set through:
          // "@0x7f010001" gives 2130771969, and "@0xffffffff" gives 4294967295 as a long, then -1
          // as an int, where Integer.parseInt would throw and fall back to the default.
          return (int) Long.parseLong(body.substring(2), 16);
        }
        int colon = body.indexOf(':');
        // The package prefix is dropped, so "@android:color/white" is looked up as color/white in
        // the same index.
        if (colon >= 0) body = body.substring(colon + 1);
        // "type/name" — resolved through the resource index.
        int slash = body.indexOf('/');
        // slash > 0 rejects an empty type and the second test rejects an empty name, so "@null" or
        // "@id/" fall to the default.
        if (slash > 0 && slash + 1 < body.length()) {
          // For example, "@+id/title" becomes lookupResource("id", "title").
          int idRef = lookupResource(body.substring(0, slash), body.substring(slash + 1));
          if (idRef != 0) return idRef;
        }
        return defaultValue;
      }
      // "0x10100ce"-style literal hex.
      if (value.startsWith("0x") || value.startsWith("0X")) {
        // This widens the same way as the "@0x" branch, so "0x80000000" becomes Integer.MIN_VALUE
        // rather than the default. More than 16 hex digits still throws and yields the default.
        return (int) Long.parseLong(value.substring(2), 16);
      }
      return Integer.parseInt(value);
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  /** Resolves a type/name pair through the resource index's {@code idOfName}; 0 if unknown. */
  private static int lookupResource(String type, String name) {
    try {
      Object idx = android.app.MacApkFramework.calvebexGetResourceIndex();
      if (idx == null) return 0;
      // The call passes name before type. Any failure, including a null index or a missing method,
      // yields 0, which every caller treats as not found.
      Object v = idx.getClass().getMethod(
          "idOfName",
          String.class, String.class, String.class)
          .invoke(idx, name, type, null);
      return v instanceof Integer ? (Integer) v : 0;
    } catch (Throwable ignored) {
      return 0;
    }
  }

  // --- no-op/default members ---

  @Override public void setFeature(String name, boolean state) { /* no-op */ }

  @Override public boolean getFeature(String name) { return false; }

  @Override public void setProperty(String name, Object value) { /* no-op */ }

  @Override public Object getProperty(String name) { return null; }

  @Override public String getInputEncoding() { return inputEncoding; }

  @Override public void defineEntityReplacementText(String entityName, String replacementText) {
    /* no-op */
  }

  @Override public String getNamespace(String prefix) {
    // Walk the cursor's own element up its ancestors, looking for an
    // xmlns:<prefix> (or, for prefix==null, a default xmlns) declaration.
    Node n = cursor >= 0 && cursor < events.size() ? events.get(cursor).node : null;
    // The walk starts at the cursor's node and moves outward, so the nearest declaration wins. For
    // a text event it starts at the text node and continues through its element.
    while (n != null) {
      if (n.hasAttributes()) {
        NamedNodeMap attrs = n.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
          Node a = attrs.item(i);
          String name = a.getNodeName();
          if (("xmlns:" + prefix).equals(name)) return a.getNodeValue();
          if (prefix == null && "xmlns".equals(name)) return a.getNodeValue();
        }
      }
      n = n.getParentNode(); // null past a Document/DocumentFragment root
    }
    return null;
  }

  @Override public int getNamespaceCount(int depth) { return 0; }

  @Override public String getNamespacePrefix(int pos) { return null; }

  @Override public String getNamespaceUri(int pos) { return null; }

  @Override public boolean isEmptyElementTag() {
    // True only at START_TAG when the element has no child nodes at all.
    Event e = cursor >= 0 && cursor < events.size() ? events.get(cursor) : null;
    // DOM keeps no trace of the source form, so <a/> and <a></a> both report true. Any child, even
    // whitespace or a comment, makes it false.
    return e != null && e.type == START_TAG
        && (e.node == null || !e.node.hasChildNodes());
  }

  @Override public String getPositionDescription() {
    return "event " + cursor + " of " + events.size();
  }

  @Override public boolean isWhitespace() {
    // Before the first next() or past the end, this reports true.
    if (cursor < 0 || cursor >= events.size()) return true;
    Event e = events.get(cursor);
    // Merged text takes precedence because it covers the whole run, not just the node under the
    // cursor.
    if (mergedText != null) return mergedText.trim().isEmpty();
    if (e.type == IGNORABLE_WHITESPACE) return true;
    return e.type == TEXT && e.text != null && e.text.trim().isEmpty();
  }

  @Override public String getText() {
    if (cursor < 0 || cursor >= events.size()) return null;
    Event e = events.get(cursor);
    if (mergedText != null) return mergedText;
    if (e.text != null) return e.text;
    if (e.node != null && e.node.getNodeType() == Node.TEXT_NODE) {
      return e.node.getNodeValue();
    }
    return null; // START_TAG/END_TAG/DOCUMENT events have no text of their own
  }

  @Override public char[] getTextCharacters(int[] holderForStartAndLength) {
    String t = getText();
    if (t == null) {
      holderForStartAndLength[0] = 0;
      holderForStartAndLength[1] = 0;
      return new char[0];
    }
    char[] chars = t.toCharArray();
    // Start is always 0 and the array holds only this text; the holder needs room for two ints.
    holderForStartAndLength[0] = 0;
    holderForStartAndLength[1] = chars.length;
    return chars;
  }

  @Override public String getName() {
    if (cursor < 0 || cursor >= events.size()) return null;
    Event e = events.get(cursor);
    if (e.node == null) return null;
    return e.node.getLocalName() != null ? e.node.getLocalName() : e.node.getNodeName();
  }

  @Override public String getPrefix() {
    if (cursor < 0 || cursor >= events.size()) return null;
    return events.get(cursor).node == null ? null : events.get(cursor).node.getPrefix();
  }

  @Override public String getNamespace() {
    if (cursor < 0 || cursor >= events.size()) return "";
    Node n = events.get(cursor).node;
    if (n == null) return "";
    String ns = n.getNamespaceURI();
    return ns != null ? ns : "";
  }

  @Override public void close() { closed = true; }
}
