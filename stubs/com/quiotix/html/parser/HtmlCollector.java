// Stand-in for the Quiotix HTML parser library (com.quiotix.html.parser), which no registry
// serves: only the members PhotoPage calls. Rewrites a flat document in place so that each end
// tag closes the nearest open start tag of the same name into a TagBlock. Start tags that are
// never closed and stray end tags stay where they are.
package com.quiotix.html.parser;

import java.util.Enumeration;
import java.util.Vector;

public class HtmlCollector extends HtmlVisitor {
    public void visit(HtmlDocument d) {
        Vector open = new Vector();     // start tags still open, outermost first
        Vector bodies = new Vector();   // element lists: the document's, then one per open tag
        bodies.add(new Vector());
        for (Enumeration e = d.elements.elements(); e.hasMoreElements(); ) {
            HtmlDocument.HtmlElement el = (HtmlDocument.HtmlElement) e.nextElement();
            int match = -1;
            if (el instanceof HtmlDocument.EndTag) {
                for (int i = open.size() - 1; i >= 0 && match < 0; i--)
                    if (((HtmlDocument.Tag) open.get(i)).tagName
                        .equalsIgnoreCase(((HtmlDocument.EndTag) el).tagName))
                        match = i;
            }
            if (match >= 0) {
                // Tags opened inside the matched one and never closed fall back into its body.
                while (open.size() > match + 1)
                    unwind(open, bodies);
                HtmlDocument.Tag start = (HtmlDocument.Tag) open.remove(match);
                Vector body = (Vector) bodies.remove(match + 1);
                ((Vector) bodies.lastElement()).add(new HtmlDocument.TagBlock(start,
                    new HtmlDocument.ElementSequence(body), (HtmlDocument.EndTag) el));
            }
            else if (el instanceof HtmlDocument.Tag && !((HtmlDocument.Tag) el).emptyTag) {
                open.add(el);
                bodies.add(new Vector());
            }
            else
                ((Vector) bodies.lastElement()).add(el);
        }
        while (open.size() > 0)
            unwind(open, bodies);
        d.elements = new HtmlDocument.ElementSequence((Vector) bodies.get(0));
    }

    private static void unwind(Vector open, Vector bodies) {
        Vector body = (Vector) bodies.remove(bodies.size() - 1);
        Vector parent = (Vector) bodies.lastElement();
        parent.add(open.remove(open.size() - 1));
        parent.addAll(body);
    }
}
