package com.calvebex.loader;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Decodes Android binary XML (AXML) into a DOM {@link Document}. Pure JDK,
 * no dependencies.
 *
 * <p>Beyond a plain dump this also restores attribute semantics:
 * <ul>
 *   <li>complex dimensions (16sp / 8dp / …) decoded with their units;</li>
 *   <li>framework attribute ids (android:&#42; names and well-known ids) relabelled
 *       into readable names;</li>
 *   <li>enum-valued int attributes expanded to symbolic names when a
 *       {@link Names} resolver is supplied;</li>
 *   <li>resource-id values (@drawable/… @string/… …) emitted as real
 *       {@code @type/name} references when a resolver is supplied;</li>
 *   <li>attributes emitted in document order with their real android: prefix
 *       (no reordering).</li>
 * </ul>
 */
public final class BinaryXmlParser {

  private static final String TAG = "Mac.apk.AXML";

  /**
   * Resolver for resource ids, injected into {@link #parse(byte[], Names)} to:
   * <ul>
   *   <li>emit {@code @type/name} references when a resId resolves to one;</li>
   *   <li>relabel enum-valued int attributes (gravity, direction, …) from their
   *       raw integer to a symbolic name when the target attr has an enum map.</li>
   * </ul>
   */
  public interface Names {
    /** {@code "<type>/<name>"} for a resId (e.g. "drawable/icon"), or null. */
    String typeName(int resId);

    /**
     * Symbolic name for an int attribute's value, or null if unknown.
     * @param attrResId   resource id of the attribute (e.g. android:gravity)
     * @param valueType   {@link BinaryXmlParser#TYPE_INT_DEC} or
     *                    {@link BinaryXmlParser#TYPE_INT_HEX}
     * @param valueData   raw int value
     */
    String enumText(int attrResId, int valueType, int valueData);
  }

  private static final int CHUNK_STRING_POOL  = 0x0001;
  private static final int CHUNK_XML          = 0x0003;
  private static final int CHUNK_START_NS     = 0x0100;
  private static final int CHUNK_START_TAG    = 0x0102;
  private static final int CHUNK_END_TAG      = 0x0103;
  private static final int CHUNK_TEXT         = 0x0104;
  private static final int CHUNK_RESOURCE_MAP = 0x0180;

  private static final int STRING_POOL_FLAG_UTF8 = 1 << 8;

  // Android ResTable_value types
  private static final int TYPE_NULL             = 0x00;
  private static final int TYPE_REFERENCE        = 0x01;
  private static final int TYPE_ATTRIBUTE        = 0x02;
  private static final int TYPE_STRING           = 0x03;
  private static final int TYPE_FLOAT            = 0x04;
  private static final int TYPE_DIMENSION        = 0x05;
  private static final int TYPE_FRACTION         = 0x06;
  private static final int TYPE_INT_DEC          = 0x10;
  private static final int TYPE_INT_HEX          = 0x11;
  private static final int TYPE_INT_BOOLEAN      = 0x12;
  private static final int TYPE_COLOR_FIRST      = 0x1c;
  private static final int TYPE_COLOR_LAST       = 0x1f;

  private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

  // Private namespaces used in the output to carry:
  //   1) the resource id of an app attribute that has an alias name;
  //   2) the real Android type of each emitted non-string value;
  //   3) the alias name of an app attribute;
  //   4) the real document name for an attribute (where it differs from
  //      the relabelled name).
  public static final String CALVEBEX_ATTRID_NS  = "http://calvebex/axml-attrid";
  public static final String CALVEBEX_TYPE_NS    = "http://calvebex/axml-type";
  public static final String CALVEBEX_ALIAS_NS   = "http://calvebex/axml-alias";
  public static final String CALVEBEX_DOCNAME_NS = "http://calvebex/axml-docname";

  // A small set of well-known framework attribute ids, consulted before
  // FrameworkAttrIds when the resolver gives no name for a resId.
  private static final Map<Integer, String> WELL_KNOWN_ATTRS = new HashMap<>();
  static {
    WELL_KNOWN_ATTRS.put(0x01010000, "theme");
    WELL_KNOWN_ATTRS.put(0x01010001, "label");
    WELL_KNOWN_ATTRS.put(0x01010003, "name");
    WELL_KNOWN_ATTRS.put(0x0101000e, "enabled");
    WELL_KNOWN_ATTRS.put(0x01010010, "exported");
    // <provider authorities= / initOrder / grantUriPermissions>
    WELL_KNOWN_ATTRS.put(0x01010018, "authorities");
    WELL_KNOWN_ATTRS.put(0x0101001a, "initOrder");
    WELL_KNOWN_ATTRS.put(0x0101001b, "grantUriPermissions");
    // <meta-data value= / resource=>
    WELL_KNOWN_ATTRS.put(0x01010024, "value");
    WELL_KNOWN_ATTRS.put(0x01010025, "resource");
    // Manifest basics
    WELL_KNOWN_ATTRS.put(0x0101020c, "minSdkVersion");
    WELL_KNOWN_ATTRS.put(0x0101021b, "versionCode");
    WELL_KNOWN_ATTRS.put(0x0101021c, "versionName");
    WELL_KNOWN_ATTRS.put(0x01010270, "targetSdkVersion");
  }
  // resourceMap: attr index → resource id of that attribute name
  private int[] resourceMap = new int[0];
  // string pool
  private String[] pool = new String[0];

  private final byte[] data;
  private final Names names;

  private BinaryXmlParser(byte[] data, Names names) {
    this.data = data;
    this.names = names;
  }

  /** Parse a binary-XML document. Throws if the bytes are not AXML. */
  public static Document parse(byte[] data) throws Exception {
    // With no resolver, ints stay numeric, references stay hex and no alias attributes are
    // written.
    return new BinaryXmlParser(data, null).run();
  }

  /**
   * Parse a binary-XML document, resolving resource ids and enum values via
   * the given resolver.
   */
  public static Document parse(byte[] data, Names names) throws Exception {
    return new BinaryXmlParser(data, names).run();
  }

  /** True if the bytes look like a binary-XML document. */
  public static boolean isBinaryXml(byte[] data) {
    // The first four bytes must be little-endian chunk type 0x0003 followed by header size 8.
    return data != null && data.length >= 8
        && data[0] == 3 && data[1] == 0 && data[2] == 8 && data[3] == 0;
  }

  /**
   * Serialise a parsed {@link Document} produced by {@link #parse(byte[],
   * Names)} back to an XML text body, keeping the document-order attribute
   * listing with its android: prefix and the private alias / docname / attrid
   * namespaces. Type companion attributes are left out.
   */
  public static String toText(Document doc) {
    StringBuilder sb = new StringBuilder(4096);
    sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
    Element root = doc.getDocumentElement();
    if (root != null) writeElement(sb, root);
    return sb.toString();
  }

  private static void writeElement(StringBuilder sb, Element el) {
    sb.append('<').append(el.getTagName());
    NamedNodeMap attrs = el.getAttributes();
    // Each private namespace is declared inline, once per element, just before the first attribute
    // that uses it. Type attributes are skipped, so their namespace is never declared.
    boolean wroteA = false, wroteB = false, wroteD = false;
    for (int i = 0; i < attrs.getLength(); i++) {
      Node item = attrs.item(i);
      String qname = item.getNodeName();
      String ns = item.getNamespaceURI();
      // Type companion attributes are not written out.
      if (CALVEBEX_TYPE_NS.equals(ns)) continue;
      if (!wroteA && CALVEBEX_ALIAS_NS.equals(ns)) {
        sb.append(" xmlns:calvebexAlias=\"").append(CALVEBEX_ALIAS_NS).append('"');
        wroteA = true;
      } else if (!wroteB && CALVEBEX_ATTRID_NS.equals(ns)) {
        sb.append(" xmlns:calvebexAttrId=\"").append(CALVEBEX_ATTRID_NS).append('"');
        wroteB = true;
      } else if (!wroteD && CALVEBEX_DOCNAME_NS.equals(ns)) {
        sb.append(" xmlns:calvebexDocName=\"").append(CALVEBEX_DOCNAME_NS).append('"');
        wroteD = true;
      }
      sb.append(' ').append(qname).append("=\"");
      escape(sb, item.getNodeValue());
      sb.append('"');
    }
    NodeList kids = el.getChildNodes();
    boolean hasChildren = false;
    for (int i = 0; i < kids.getLength(); i++) {
      Node k = kids.item(i);
      if (k instanceof Element) {
        // A newline follows ">" only when an element child comes next, so text content stays on
        // the opening line.
        if (!hasChildren) { sb.append(">\n"); hasChildren = true; }
        writeElement(sb, (Element) k);
      } else if (k instanceof Text) {
        String t = k.getNodeValue();
        // Whitespace-only text nodes are dropped.
        if (t != null && !t.trim().isEmpty()) {
          if (!hasChildren) { sb.append('>'); hasChildren = true; }
          escape(sb, t);
        }
      }
    }
    if (hasChildren) sb.append("</").append(el.getTagName()).append(">\n");
    else sb.append(" />\n");
  }

  private static void escape(StringBuilder sb, String s) {
    if (s == null) return;
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        // Apostrophes are left as they are, because attribute values are always written in double
        // quotes.
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        default:  sb.append(c); break;
      }
    }
  }

  private int u8(int off) { return data[off] & 0xff; }

  private int u16(int off) { return (data[off] & 0xff) | ((data[off + 1] & 0xff) << 8); }

  /**
   * All fields are little-endian. i32 returns a signed value, so indices of 0xffffffff read as -1.
   */
  private int i32(int off) {
    return (data[off] & 0xff)
        | ((data[off + 1] & 0xff) << 8)
        | ((data[off + 2] & 0xff) << 16)
        | ((data[off + 3] & 0xff) << 24);
  }

  private Document run() throws Exception {
    if (data.length < 8 || u16(0) != CHUNK_XML) {
      throw new IllegalArgumentException("not binary XML (type=0x" + Integer.toHexString(u16(0)) + ")");
    }
    int fileSize = i32(4);
    // A declared size larger than the array is clamped. A negative size leaves no chunks to read,
    // so the no-root exception below follows.
    if (fileSize > data.length) fileSize = data.length; // tolerate truncated files

    DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
    Document doc = builder.newDocument();

    Deque<Element> stack = new ArrayDeque<>();
    // namespace prefix map declared so far at file scope (for emitting xmlns)
    Map<String, String> nsByUri = new HashMap<>();   // uri -> prefix
    // pending xmlns:prefix=uri decls to attach to the next element
    List<String[]> pendingNs = new ArrayList<>();

    // The first chunk starts right after the file header, whose size is the u16 at offset 2.
    int off = u16(2);
    while (off + 8 <= fileSize) {
      int type = u16(off);
      int headerSize = u16(off + 2);
      int size = i32(off + 4);
      // A chunk must be at least 8 bytes long, otherwise off would never advance. A chunk that
      // runs past the end ends parsing and keeps what was read so far.
      if (size < 8 || size > fileSize - off) break;

      switch (type) {
        case CHUNK_STRING_POOL:
          parseStringPool(off);
          break;
        case CHUNK_RESOURCE_MAP: {
          int count = (size - headerSize) / 4;
          resourceMap = new int[count];
          for (int i = 0; i < count; i++) {
            resourceMap[i] = i32(off + headerSize + i * 4);
          }
          break;
        }
        case CHUNK_START_NS: {
          // These offsets assume a 16-byte node header: the 8-byte chunk header, then a line
          // number and a comment index.
          int prefixIdx = i32(off + 16);
          int uriIdx = i32(off + 20);
          if (uriIdx >= 0 && prefixIdx >= 0) {
            // This prefix map is file-wide and is never trimmed, because end-namespace chunks fall
            // through to the default case. Pending declarations go only onto the next start tag.
            nsByUri.put(poolStr(uriIdx), poolStr(prefixIdx));
            pendingNs.add(new String[] { poolStr(prefixIdx), poolStr(uriIdx) });
          }
          break;
        }
        case CHUNK_START_TAG: {
          int body = off + headerSize;
          // body: ns(4) name(4) attrStart(2) attrSize(2) attrCount(2) ...
          int nameIdx = i32(body + 4);
          String name = poolStr(nameIdx);
          // The DOM rejects empty element names, so "unnamed" stands in.
          Element el = doc.createElement(name.isEmpty() ? "unnamed" : name);
          // attach pending namespace declarations to this element
          if (!pendingNs.isEmpty()) {
            for (String[] p : pendingNs) {
              if (!p[0].isEmpty() && !p[1].isEmpty()) {
                try {
                  el.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:" + p[0], p[1]);
                } catch (Throwable ignored) {
                  // skip declarations the DOM rejects
                }
              }
            }
            pendingNs.clear();
          }
          int attrStart = u16(body + 8);
          int attrSize = u16(body + 10);
          int attrCount = u16(body + 12);
          int attrsBase = body + attrStart;
          for (int i = 0; i < attrCount; i++) {
            // The stride is attrSize, but only the first 20 bytes are read: ns, name, raw string,
            // then Res_value (size u16, res0 u8, dataType u8, data u32).
            int a = attrsBase + i * attrSize;
            // A truncated attribute table ends the loop and keeps the attributes already set.
            if (a + 20 > fileSize) break;
            setAttr(el, a, nsByUri);
          }
          // While the stack is empty the element becomes the document root.
          if (stack.isEmpty()) doc.appendChild(el);
          else stack.peek().appendChild(el);
          stack.push(el);
          break;
        }
        case CHUNK_END_TAG: {
          // Unbalanced end tags are ignored.
          if (!stack.isEmpty()) stack.pop();
          break;
        }
        case CHUNK_TEXT: {
          int txtBody = off + headerSize;
          // The text body starts with a string index. -1, or a body cut off by the file end, adds
          // no text.
          int strIdx = txtBody + 4 <= fileSize ? i32(txtBody) : -1;
          if (strIdx >= 0 && !stack.isEmpty()) {
            String txt = poolStr(strIdx);
            if (!txt.isEmpty()) stack.peek().appendChild(doc.createTextNode(txt));
          }
          break;
        }
        default:
          // other chunks: skip
          break;
      }
      off += size;
    }
    if (doc.getDocumentElement() == null) {
      throw new IllegalArgumentException("binary XML had no root element");
    }
    return doc;
  }

  // --- binary value decoding --------------------------------------------------

  // Android complex-unit labels (index by unit code).
  private static final String[] UNIT_LABELS = {
      "px", "dip", "sp", "pt", "in", "mm"
  };

  /**
   * Decodes a complex dimension / fraction to a human-readable literal, e.g.
   * 16sp, 8dp, 50%. The value is a 32-bit field: high 24 bits mantissa,
   * bits 4-5 radix, bits 0-3 unit.
   */
  private static String complexLiteral(int raw, boolean fraction) {
    // The low byte holds the unit and radix, and bits 8-31 hold a signed 24-bit mantissa. Masking
    // instead of shifting keeps the sign, and each radix branch scales the value back down by 2^8
    // times the radix exponent. Example: 0x1002 is mantissa 16, radix 0 and unit 2, giving
    // "16.0sp".
    int mantissa = raw & 0xffffff00;
    int radixShift = ((raw >> 4) & 0x3);
    float result;
    switch (radixShift) {
      case 0: result = (mantissa >> 8); break;
      // The multiplier is 2^-15, which is 2^-8 for the mask times 2^-7 for the radix. Example:
      // fraction raw 0x4010 gives 16384 * 2^-15 = 0.5, printed as "50.0%".
      case 1: result = (mantissa * 3.0517578e-05f); break;
      // The multiplier is 2^-23.
      case 2: result = (mantissa * 1.1920929e-07f); break;
      // The multiplier is 2^-31.
      default: result = (mantissa * 4.656613e-10f); break;
    }
    int unit = raw & 0xf;
    if (fraction) {
      String unitLabel = (unit == 1) ? "%p" : "%";
      return (result * 100f) + unitLabel;
    }
    String unitLabel = unit < UNIT_LABELS.length ? UNIT_LABELS[unit] : "px";
    return result + unitLabel;
  }

  /**
   * Renders a resource-id reference as a real {@code @type/name} literal when a
   * resolver is available, else as a hex placeholder. Framework-package ids
   * (high byte 0x01) keep the {@code android:} qualifier.
   */
  private String refText(int resId, boolean attr) {
    // A resource id of 0 is the null reference.
    if (resId == 0) return attr ? "?0x00000000" : "@null";
    String typeName = (names != null) ? names.typeName(resId) : null;
    if (typeName == null) {
      return attr ? String.format("?0x%08x", resId) : String.format("@0x%08x", resId);
    }
    // Package byte 0x01 is the framework package.
    String pkg = (resId >>> 24 == 0x01) ? "android:" : "";
    // strip the "attr/" prefix in attribute refs
    if (attr && typeName.startsWith("attr/")) typeName = typeName.substring(5);
    return (attr ? "?" : "@") + pkg + typeName;
  }

  /** Renders a colour value from its dataType + raw data. */
  private static String colorText(int dataType, int data) {
    switch (dataType) {
      // Short forms keep only the high nibble of each expanded byte. Example: 0xffaabbcc as #RGB
      // gives "#abc".
      case 0x1c: return String.format("#%08x", data);        // #AARRGGBB
      case 0x1d: return String.format("#%06x", data & 0xffffff); // #RRGGBB
      case 0x1e: return String.format("#%x%x%x%x",             // #ARGB
          (data >>> 28) & 0xf, (data >>> 20) & 0xf, (data >>> 12) & 0xf, (data >>> 4) & 0xf);
      case 0x1f: return String.format("#%x%x%x",               // #RGB
          (data >>> 20) & 0xf, (data >>> 12) & 0xf, (data >>> 4) & 0xf);
      default:   return String.format("#%08x", data);
    }
  }

  private void setAttr(Element el, int off, Map<String, String> nsByUri) {
    int nsIdx = i32(off);
    int nameIdx = i32(off + 4);
    int rawIdx = i32(off + 8);
    int dataType = u8(off + 15);
    int data = i32(off + 16);

    // Resolve the attribute NAME's resource id via resourceMap so framework
    // attributes can be renamed to readable names.
    int nameResId = (nameIdx >= 0 && nameIdx < resourceMap.length) ? resourceMap[nameIdx] : 0;
    String rawName = poolStr(nameIdx);
    // The document's own attribute name, kept in the calvebexDocName namespace
    // when the relabelled name differs from it.
    boolean hasDocName = !rawName.isEmpty();
    String name = rawName;
    // The name comes from the first of these that resolves: the resolver's "attr/" name, then
    // WELL_KNOWN_ATTRS, then FrameworkAttrIds. If none resolves, the document's own name stays.
    String codebaseAttrName = (names != null && nameResId != 0)
        ? names.typeName(nameResId) : null;
    if (codebaseAttrName != null && codebaseAttrName.startsWith("attr/")) {
      name = codebaseAttrName.substring(5);
    } else if (nameResId != 0) {
      String known = WELL_KNOWN_ATTRS.get(nameResId);
      if (known == null) {
        known = FrameworkAttrIds.name(nameResId);
      }
      if (known != null) name = known;
    }
    // An attribute whose name is empty after relabelling is dropped, because the DOM would reject
    // it.
    if (name.isEmpty()) return;

    String value;
    String valueType;  // logical Android value type for calvebex-type hint
    switch (dataType) {
      case TYPE_NULL:
        // Distinguish a plain null (data=0) from the @empty sentinel (data=1)
        // when a resolver is present.
        if (names != null) {
          // Data 1 marks @empty and data 0 marks @null. Without a resolver both become an empty
          // string.
          value = (data == 1) ? "@empty" : "@null";
          valueType = "string";
        } else {
          value = "";
          valueType = "string";
        }
        break;
      case TYPE_REFERENCE:
        value = refText(data, false);
        valueType = "reference";
        break;
      case TYPE_ATTRIBUTE:
        value = refText(data, true);
        valueType = "attribute";
        break;
      case TYPE_STRING:
        // Prefer the raw string index, falling back to data.
        value = rawIdx >= 0 ? poolStr(rawIdx) : poolStr(data);
        valueType = "string";
        break;
      case TYPE_FLOAT:
        value = Float.toString(Float.intBitsToFloat(data));
        valueType = "float";
        break;
      case TYPE_DIMENSION:
        value = complexLiteral(data, false);
        // dip → dp when a resolver is present
        if (names != null && value.endsWith("dip")) value = value.substring(0, value.length() - 3) + "dp";
        valueType = "dimension";
        break;
      case TYPE_FRACTION:
        value = complexLiteral(data, true);
        valueType = "fraction";
        break;
      case TYPE_INT_DEC:
      case TYPE_INT_HEX: {
        String enumVal = (names != null && nameResId != 0)
            ? names.enumText(nameResId, dataType, data) : null;
        if (enumVal != null) value = enumVal;
        else value = (dataType == TYPE_INT_DEC) ? Integer.toString(data) : "0x" + Integer.toHexString(data);
        valueType = "int";
        break;
      }
      case TYPE_INT_BOOLEAN:
        value = (data != 0) ? "true" : "false";
        valueType = "boolean";
        break;
      default:
        if (dataType >= TYPE_COLOR_FIRST && dataType <= TYPE_COLOR_LAST) {
          // Without a resolver every colour type is printed as 8 hex digits.
          value = (names != null) ? colorText(dataType, data)
              : String.format("#%08x", data);
          valueType = "int";
          break;
        }
        value = Integer.toString(data);
        valueType = "int";
        break;
    }

    // Resolve namespace
    String ns = nsIdx >= 0 ? poolStr(nsIdx) : "";
    if (ns.isEmpty()) {
      // If no namespace string is given, it is inferred from the package byte of the attribute id.
      // 0x01 means the framework, and any other non-zero id means res-auto.
      if (nameResId >>> 24 == 0x01) ns = ANDROID_NS;
      else if (nameResId != 0) ns = "http://schemas.android.com/apk/res-auto";
    }
    // All writes for one attribute share this try. If the DOM rejects one of them, the later
    // companions for that attribute are dropped, but the element itself is kept.
    try {
      if (!ns.isEmpty()) {
        String prefix = nsByUri.get(ns);
        if (prefix == null || prefix.isEmpty()) {
          // "ns" stands in for any non-android URI that was declared without a prefix.
          prefix = ANDROID_NS.equals(ns) ? "android" : "ns";
        }
        String declared = el.lookupNamespaceURI(prefix);
        if (declared == null) {
          el.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:" + prefix, ns);
        }
        el.setAttributeNS(ns, prefix + ":" + name, value);
      } else {
        el.setAttribute(name, value);
      }
      // original name != relabelled name → keep the original alongside
      if (hasDocName && !rawName.equals(name)) {
        // This is written only when relabelling changed the name. It is keyed by the new name and
        // holds the document's original name.
        el.setAttributeNS(CALVEBEX_DOCNAME_NS, "calvebexDocName:" + name, rawName);
      }
      // Non-string values get a companion type hint. "string" is the default
      // and is omitted.
      if (!"string".equals(valueType)) {
        // Values of type "string" carry no hint, so a missing calvebexType attribute means string.
        el.setAttributeNS(CALVEBEX_TYPE_NS, "calvebexType:" + name, valueType);
      }
      // For an app attribute (0x7f??????) whose resolved name differs from
      // the emitted one, also emit the value under its alias name together
      // with the attribute id.
      if (hasDocName && nameResId != 0 && nameResId >>> 24 == 0x7f && names != null) {
        String appIdName = names.typeName(nameResId);  // "attr/<alias>" if present
        if (appIdName != null && appIdName.startsWith("attr/")) {
          String alias = appIdName.substring(5);
          if (!alias.isEmpty() && !alias.equals(name)) {
            el.setAttributeNS(CALVEBEX_ALIAS_NS, "calvebexAlias:" + alias, value);
            el.setAttributeNS(CALVEBEX_ATTRID_NS, "calvebexAttrId:" + name, Integer.toString(nameResId));
          }
        }
      }
    } catch (Throwable ignored) {
      // attributes the DOM rejects are skipped
    }
  }

  // --- string pool ------------------------------------------------------------

  private void parseStringPool(int off) {
    int headerSize = u16(off + 2);
    int chunkSize = i32(off + 4);
    int stringCount = i32(off + 8);
    int flags = i32(off + 16);
    int stringsStart = i32(off + 20);
    boolean utf8 = (flags & STRING_POOL_FLAG_UTF8) != 0;

    // Each string has a 4-byte offset entry inside the chunk.
    long maxCount = ((long) chunkSize - headerSize) / 4;
    if (stringCount < 0 || maxCount <= 0) {
      stringCount = 0;
    } else if (stringCount > maxCount) {
      stringCount = (int) maxCount;
    }

    pool = new String[stringCount];
    int offsetsBase = off + headerSize;
    int stringsBase = off + stringsStart;

    for (int i = 0; i < stringCount; i++) {
      // String offsets are relative to stringsStart, not to the chunk or file.
      int sOff = stringsBase + i32(offsetsBase + i * 4);
      try {
        pool[i] = utf8 ? readUtf8(sOff) : readUtf16(sOff);
      } catch (Throwable t) {
        // An unreadable string becomes empty so that later indices stay aligned.
        pool[i] = "";
      }
    }
  }

  private String readUtf16(int sOff) {
    int len = u16(sOff);
    int pos = sOff + 2;
    // If the high bit is set, the length spans two u16 values. Example: 0x8001 followed by 0x0002
    // gives 65538 chars.
    if ((len & 0x8000) != 0) {
      len = ((len & 0x7fff) << 16) | u16(pos);
      pos += 2;
    }
    // The check uses long arithmetic so that a large len cannot overflow past it.
    if ((long) pos + 2L * len > data.length) {
      throw new IndexOutOfBoundsException("string length " + len + " exceeds data");
    }
    char[] chars = new char[len];
    for (int i = 0; i < len; i++) {
      chars[i] = (char) u16(pos + i * 2);
    }
    return new String(chars);
  }

  private String readUtf8(int sOff) {
    int pos = sOff;
    // A UTF-8 entry holds a UTF-16 length, which is skipped, then a byte length. Each length takes
    // two bytes when its high bit is set. Example: 0x81 0x05 gives 261 bytes.
    int u16len = u8(pos++);
    if ((u16len & 0x80) != 0) pos++; // skip second byte of u16 length
    int byteLen = u8(pos++);
    if ((byteLen & 0x80) != 0) {
      byteLen = ((byteLen & 0x7f) << 8) | u8(pos);
      pos++;
    }
    // An out-of-range byte length throws here, and parseStringPool catches it.
    return new String(data, pos, byteLen, StandardCharsets.UTF_8);
  }

  private String poolStr(int idx) {
    // Negative or out-of-range indices, including -1 for "none", map to an empty string.
    if (idx < 0 || idx >= pool.length) return "";
    String s = pool[idx];
    return s != null ? s : "";
  }
}
