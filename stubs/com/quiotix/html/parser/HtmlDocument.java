// Stand-in for the Quiotix HTML parser library (com.quiotix.html.parser), which no registry
// serves: only the members PhotoPage calls. A parsed document: a sequence of elements, each of
// which gives back its HTML text from toString().
package com.quiotix.html.parser;

import java.util.Enumeration;
import java.util.Vector;

public class HtmlDocument {
    ElementSequence elements;

    public HtmlDocument(ElementSequence elements) {
        this.elements = elements;
    }

    public void accept(HtmlVisitor v) {
        v.visit(this);
    }

    public abstract static class HtmlElement {
        public abstract void accept(HtmlVisitor v);
    }

    public static class ElementSequence extends HtmlElement {
        Vector list;

        public ElementSequence(Vector list) {
            this.list = list;
        }

        public Enumeration elements() {
            return list.elements();
        }

        public void accept(HtmlVisitor v) {
            v.visit(this);
        }

        public String toString() {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < list.size(); i++)
                sb.append(list.get(i));
            return sb.toString();
        }
    }

    public static class Attribute {
        public String name;
        /** As written, quotes included. */
        public String value;
        public boolean hasValue;

        public Attribute(String name, String value) {
            this.name = name;
            this.value = value;
            hasValue = (value != null);
        }

        public String toString() {
            return hasValue ? name + "=" + value : name;
        }
    }

    public static class AttributeList {
        public Vector attributes = new Vector();
    }

    public static class Tag extends HtmlElement {
        public String tagName;
        public AttributeList attributeList = new AttributeList();
        /** Written as <name/>, so it opens no block. */
        public boolean emptyTag = false;

        public Tag(String tagName) {
            this.tagName = tagName;
        }

        public void accept(HtmlVisitor v) {
            v.visit(this);
        }

        public String toString() {
            StringBuffer sb = new StringBuffer("<" + tagName);
            for (int i = 0; i < attributeList.attributes.size(); i++)
                sb.append(" ").append(attributeList.attributes.get(i));
            return sb.append(emptyTag ? "/>" : ">").toString();
        }
    }

    public static class EndTag extends HtmlElement {
        public String tagName;

        public EndTag(String tagName) {
            this.tagName = tagName;
        }

        public void accept(HtmlVisitor v) {
            v.visit(this);
        }

        public String toString() {
            return "</" + tagName + ">";
        }
    }

    public static class TagBlock extends HtmlElement {
        public Tag startTag;
        public ElementSequence body;
        public EndTag endTag;

        public TagBlock(Tag startTag, ElementSequence body, EndTag endTag) {
            this.startTag = startTag;
            this.body = body;
            this.endTag = endTag;
        }

        public void accept(HtmlVisitor v) {
            v.visit(this);
        }

        public String toString() {
            return "" + startTag + body + endTag;
        }
    }

    /** A comment or a declaration such as <!DOCTYPE ...>, kept as written. */
    public static class Comment extends HtmlElement {
        public String comment;

        public Comment(String comment) {
            this.comment = comment;
        }

        public void accept(HtmlVisitor v) {
            v.visit(this);
        }

        public String toString() {
            return comment;
        }
    }

    /** Text between markup, whitespace and newlines kept. */
    public static class Text extends HtmlElement {
        public String text;

        public Text(String text) {
            this.text = text;
        }

        public void accept(HtmlVisitor v) {
            v.visit(this);
        }

        public String toString() {
            return text;
        }
    }
}
