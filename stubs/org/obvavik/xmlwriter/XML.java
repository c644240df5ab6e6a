/*
 * Stand-in replacement written for this project: a small XML writing library offering only what
 * the project calls.
 */
package org.obvavik.xmlwriter;

/**
 * Settings and checks shared by the XML writers.
 */
public final class XML {

  /** Whether the writer treats names as namespace-qualified (prefix:local). */
  public enum NamespaceAware {
    /** A name holds at most one colon, between a prefix and a local name. */
    Yes,
    /** A colon is an ordinary name character. */
    No
  }

  private XML() {
  }

  /**
   * @return true if the name is an XML name; when namespace aware, with at most one colon that is
   *         neither first nor last
   */
  static boolean isValidName(String name, NamespaceAware aware) {
    if (name.isEmpty()) return false;
    for (int i = 0; i < name.length(); i++) {
      char c = name.charAt(i);
      boolean ok = Character.isLetter(c) || c == '_' || c == ':'
          || (i > 0 && (Character.isDigit(c) || c == '-' || c == '.'));
      if (!ok) return false;
    }
    if (aware == NamespaceAware.No) return true;
    int colon = name.indexOf(':');
    return colon < 0 || (colon > 0 && colon == name.lastIndexOf(':') && colon < name.length() - 1);
  }

  /**
   * Escapes text for element content or, when <code>attribute</code> is true, for a double-quoted
   * attribute value. Characters that XML 1.0 cannot hold are left out.
   */
  static void escape(CharSequence text, boolean attribute, StringBuilder out) {
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '&' -> out.append("&amp;");
        case '<' -> out.append("&lt;");
        case '>' -> out.append("&gt;");
        case '"' -> out.append(attribute ? "&quot;" : "\"");
        case '\n', '\r', '\t' -> out.append(attribute ? "&#x" + Integer.toHexString(c).toUpperCase() + ";" : String.valueOf(c));
        default -> {
          if (c >= 0x20 && c != 0xFFFE && c != 0xFFFF) out.append(c);
        }
      }
    }
  }

}
