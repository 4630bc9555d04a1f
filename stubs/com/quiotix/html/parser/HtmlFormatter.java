// Stand-in for the Quiotix HTML parser library (com.quiotix.html.parser), which no registry
// serves: only the members PhotoPage calls. Writes what it visits back out as HTML text; for a
// whole document the surrounding whitespace is dropped, so text read back from a file that was
// written with it does not grow.
package com.quiotix.html.parser;

import java.io.PrintStream;

public class HtmlFormatter extends HtmlVisitor {
    private PrintStream out;
    private StringBuffer buf = new StringBuffer();

    public HtmlFormatter(PrintStream out) {
        this.out = out;
    }

    public void visit(HtmlDocument d) {
        super.visit(d);
        out.print(buf.toString().trim());
        out.flush();
    }

    public void visit(HtmlDocument.Tag t) { buf.append(t); }
    public void visit(HtmlDocument.EndTag t) { buf.append(t); }
    public void visit(HtmlDocument.Comment c) { buf.append(c); }
    public void visit(HtmlDocument.Text t) { buf.append(t); }
}
