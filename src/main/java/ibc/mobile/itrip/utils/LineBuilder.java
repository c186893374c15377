/*
 * Wraps a StringBuilder. addLine appends text followed by a newline, append adds text alone, and
 * toString returns everything accumulated so far.
 */
package ibc.mobile.itrip.utils;

public class LineBuilder {

    private StringBuilder mBuilder;

    public LineBuilder () {
        mBuilder = new StringBuilder();
    }

    public void addLine (String text) {
        mBuilder.append(text);
        mBuilder.append("\n");
    }

    public void append (String text) {
        mBuilder.append(text);
    }

    @Override
    public String toString() {
        return mBuilder.toString();
    }
}
