// Stand-in for the Quiotix HTML parser library (com.quiotix.html.parser), which no registry
// serves: only the members PhotoPage calls. Thrown when the input ends inside markup.
package com.quiotix.html.parser;

public class ParseException extends Exception {
    public ParseException(String message) {
        super(message);
    }
}
