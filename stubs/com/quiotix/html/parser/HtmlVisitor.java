// Stand-in for the Quiotix HTML parser library (com.quiotix.html.parser), which no registry
// serves: only the members PhotoPage calls. Base visitor: walks documents, sequences and tag
// blocks; visits of single elements do nothing.
package com.quiotix.html.parser;

import java.util.Enumeration;

public abstract class HtmlVisitor {
    public void visit(HtmlDocument d) {
        visit(d.elements);
    }

    public void visit(HtmlDocument.ElementSequence s) {
        for (Enumeration e = s.elements(); e.hasMoreElements(); )
            ((HtmlDocument.HtmlElement) e.nextElement()).accept(this);
    }

    public void visit(HtmlDocument.TagBlock b) {
        visit(b.startTag);
        visit(b.body);
        visit(b.endTag);
    }

    public void visit(HtmlDocument.Tag t) { }
    public void visit(HtmlDocument.EndTag t) { }
    public void visit(HtmlDocument.Comment c) { }
    public void visit(HtmlDocument.Text t) { }
}
