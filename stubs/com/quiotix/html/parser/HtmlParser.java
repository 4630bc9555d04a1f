// Stand-in for the Quiotix HTML parser library (com.quiotix.html.parser), which no registry
// serves: only the members PhotoPage calls. Reads the whole input into a flat sequence of start
// tags, end tags, comments and text; HtmlCollector then nests it.
package com.quiotix.html.parser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Vector;

public class HtmlParser {
    private InputStream in;
    private String s;
    private int pos;

    public HtmlParser(InputStream in) {
        this.in = in;
    }

    public HtmlDocument HtmlDocument() throws ParseException {
        StringBuffer sb = new StringBuffer();
        try {
            Reader r = new InputStreamReader(in);
            char[] buf = new char[8192];
            for (int n; (n = r.read(buf)) > 0; )
                sb.append(buf, 0, n);
        }
        catch (IOException e) {
            throw new ParseException("read error: " + e.getMessage());
        }
        s = sb.toString();
        pos = 0;
        Vector list = new Vector();
        int textStart = 0;
        while (pos < s.length()) {
            int lt = s.indexOf('<', pos);
            if (lt < 0)
                break;
            pos = lt;
            HtmlDocument.HtmlElement el = markup();
            if (el == null) {
                pos = lt + 1;   // a '<' that starts no markup is text
                continue;
            }
            if (lt > textStart)
                list.add(new HtmlDocument.Text(s.substring(textStart, lt)));
            list.add(el);
            textStart = pos;
        }
        if (s.length() > textStart)
            list.add(new HtmlDocument.Text(s.substring(textStart)));
        return new HtmlDocument(new HtmlDocument.ElementSequence(list));
    }

    // Parses the markup at pos, which holds '<', and moves pos past it; null if it is no markup.
    private HtmlDocument.HtmlElement markup() throws ParseException {
        int start = pos;
        if (s.startsWith("<!--", pos))
            return new HtmlDocument.Comment(s.substring(start, pos = endOf("-->", pos + 4)));
        if (s.startsWith("<!", pos))
            return new HtmlDocument.Comment(s.substring(start, pos = endOf(">", pos + 2)));
        boolean end = s.startsWith("</", pos);
        pos += end ? 2 : 1;
        if (pos >= s.length() || !Character.isLetter(s.charAt(pos)))
            return null;
        String name = word();
        if (end) {
            pos = endOf(">", pos);
            return new HtmlDocument.EndTag(name);
        }
        HtmlDocument.Tag tag = new HtmlDocument.Tag(name);
        while (true) {
            skipSpace();
            if (s.startsWith(">", pos)) {
                pos++;
                return tag;
            }
            if (s.startsWith("/>", pos)) {
                pos += 2;
                tag.emptyTag = true;
                return tag;
            }
            String attrName = word();
            if (attrName.length() == 0)
                attrName = String.valueOf(s.charAt(pos++));
            String value = null;
            skipSpace();
            if (s.startsWith("=", pos)) {
                pos++;
                skipSpace();
                char q = s.charAt(pos);
                int valStart = pos;
                if (q == '"' || q == '\'')
                    pos = endOf(String.valueOf(q), pos + 1);
                else
                    while (pos < s.length() && s.charAt(pos) != '>'
                           && !Character.isWhitespace(s.charAt(pos)))
                        pos++;
                value = s.substring(valStart, pos);
            }
            tag.attributeList.attributes.add(new HtmlDocument.Attribute(attrName, value));
        }
    }

    // A tag or attribute name; throws when the input ends inside the tag.
    private String word() throws ParseException {
        int start = pos;
        while (pos < s.length() && "<>=/\"'".indexOf(s.charAt(pos)) < 0
               && !Character.isWhitespace(s.charAt(pos)))
            pos++;
        if (pos >= s.length())
            throw new ParseException("input ends inside a tag at offset " + start);
        return s.substring(start, pos);
    }

    private void skipSpace() throws ParseException {
        while (pos < s.length() && Character.isWhitespace(s.charAt(pos)))
            pos++;
        if (pos >= s.length())
            throw new ParseException("input ends inside a tag at offset " + pos);
    }

    // The offset just past the next 'close' at or after from.
    private int endOf(String close, int from) throws ParseException {
        int i = s.indexOf(close, from);
        if (i < 0)
            throw new ParseException("missing " + close + " after offset " + from);
        return i + close.length();
    }
}
