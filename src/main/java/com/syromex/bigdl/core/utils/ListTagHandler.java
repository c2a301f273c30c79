package com.syromex.bigdl.core.utils;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Lets Html.fromHtml show the lists in the FAQ and product texts: ul items get a bullet, ol items
 * a running number, each on its own line and indented by nesting depth. Html only passes on the
 * tags it does not know; from Android N it draws ul/li itself, so then only ol reaches here.
 */
public class ListTagHandler implements Html.TagHandler {
    private static final String UL = "ul";
    private static final String OL = "ol";
    private static final String LI = "li";
    private static final String INDENT = "    ";
    private static final int UNORDERED = -1;

    /** Next number of each open list, innermost last; UNORDERED for ul. */
    private final Deque<Integer> lists = new ArrayDeque<>();

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if (UL.equalsIgnoreCase(tag) || OL.equalsIgnoreCase(tag)) {
            if (opening) {
                lists.push(UL.equalsIgnoreCase(tag) ? UNORDERED : 1);
            } else if (!lists.isEmpty()) {
                lists.pop();
            }
            startNewLine(output);
        } else if (LI.equalsIgnoreCase(tag)) {
            if (opening) {
                startNewLine(output);
                // An li outside any list is treated like a bullet item.
                int depth = Math.max(lists.size(), 1);
                for (int i = 1; i < depth; i++) {
                    output.append(INDENT);
                }
                Integer number = lists.peek();
                if (number == null || number == UNORDERED) {
                    output.append("\u2022 ");
                } else {
                    output.append(String.valueOf(number)).append(". ");
                    lists.pop();
                    lists.push(number + 1);
                }
            } else {
                startNewLine(output);
            }
        }
    }

    private static void startNewLine(Editable output) {
        if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
            output.append('\n');
        }
    }
}
