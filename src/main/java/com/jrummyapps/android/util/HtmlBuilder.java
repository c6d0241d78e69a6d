/*
 * Collects HTML in a StringBuilder while a stack keeps the names of tags that are open and not yet
 * closed. Opening methods push a name and write a start tag; close pops the innermost name and
 * writes its end tag; toString appends the end tags of whatever is still on the stack and changes
 * neither. Every method returns the builder so calls can be chained, and font() returns a Font
 * whose color call does the push.
 */
package com.jrummyapps.android.util;

import android.text.TextUtils;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Builds HTML for {@link android.text.Html#fromHtml(String)}. Methods without text open a tag that
 * stays open until {@link #close()}; methods with text write a whole element with the text escaped.
 * {@link #toString()} ends the tags still open.
 */
public class HtmlBuilder {

  private final StringBuilder html = new StringBuilder();
  /**
   * Innermost tag first, because push and iteration both work from the head of the deque.
   */
  private final Deque<String> open = new ArrayDeque<>();

  /** Appends raw HTML. */
  public HtmlBuilder append(String s) {
    html.append(s);
    return this;
  }

  public HtmlBuilder append(char c) {
    html.append(c);
    return this;
  }

  /** Appends text with HTML's special characters escaped. */
  public HtmlBuilder text(String text) {
    // Null text is written as the word "null".
    return append(TextUtils.htmlEncode(String.valueOf(text)));
  }

  /** Appends the text followed by a line break. */
  public HtmlBuilder line(String text) {
    return text(text).br();
  }

  public HtmlBuilder br() {
    return append("<br>");
  }

  public HtmlBuilder paragraph() {
    return open("p");
  }

  public HtmlBuilder heading() {
    return open("h3");
  }

  public HtmlBuilder bold() {
    return open("b");
  }

  public HtmlBuilder strong() {
    return open("strong");
  }

  public HtmlBuilder underline() {
    return open("u");
  }

  /** Opens a font tag; set its colour with {@link Font#color(int)}. */
  public Font font() {
    return new Font();
  }

  public HtmlBuilder bold(String text) {
    return element("b", text);
  }

  public HtmlBuilder strong(String text) {
    return element("strong", text);
  }

  public HtmlBuilder italic(String text) {
    return element("i", text);
  }

  public HtmlBuilder link(String url, String text) {
    // The URL is escaped too, so a quote in it cannot end the href attribute.
    return append("<a href=\"" + TextUtils.htmlEncode(url) + "\">").text(text).append("</a>");
  }

  /** Ends the innermost open tag. */
  public HtmlBuilder close() {
    // Each close needs an earlier open; on an empty stack pop throws NoSuchElementException.
    return append("</" + open.pop() + ">");
  }

  @Override public String toString() {
    StringBuilder result = new StringBuilder(html);
    // Example: bold().text("a").underline() gives "<b>a<u></u></b>". The builder is left as it
    // was, so more can be appended and toString called again.
    for (String tag : open) {
      result.append("</").append(tag).append('>');
    }
    return result.toString();
  }

  private HtmlBuilder open(String tag) {
    return open(tag, tag);
  }

  /** Writes the start tag and keeps the tag's name to end it later. */
  private HtmlBuilder open(String startTag, String name) {
    open.push(name);
    return append("<" + startTag + ">");
  }

  private HtmlBuilder element(String tag, String text) {
    return append("<" + tag + ">").text(text).append("</" + tag + ">");
  }

  /** A font tag about to be opened. */
  public final class Font {

    /** Opens the font tag with the colour's RGB (alpha is left out). */
    public HtmlBuilder color(int color) {
      // The start tag carries the attribute but the stack gets "font", so close writes "</font>".
      // Example: 0xFF3366CC gives color="#3366CC".
      return open(String.format("font color=\"#%06X\"", color & 0xFFFFFF), "font");
    }
  }
}
