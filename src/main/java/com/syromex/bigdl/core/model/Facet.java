package com.syromex.bigdl.core.model;

import android.text.TextUtils;

import com.syromex.bigdl.core.utils.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Facet consists of restriction items that can be enabled or selected for request/
 * Generally - item has name and some code that should be passed to server
 * If multiple select is allowed (singleSelect == false) many items can be enabled/selected
 * If single select is allowed (singleSelect == true) one item can be selected
 */
public class Facet {
    public final HashMap<String, Integer> values; // all possible items

    public final ArrayList<String> all; // list of all possible codes/ Does not know about selected ones
    public final ArrayList<String> enabled; // list of codes that are enabled for selection
    public final ArrayList<String> selected; // list of selected codes

    public boolean singleSelect; // true if only one item can be selected
    public String key;
    public String name;

    /**
     * Index into enabled for a single-select choice, or -1 for none.
     */
    private int selectedSingle;

    public Facet() {
        this("");
    }

    public Facet(String name) {
        this.key = "";
        this.name = name;
        values = new HashMap<>();

        all = new ArrayList<>();
        enabled = new ArrayList<>();
        selected = new ArrayList<>();
        singleSelect = false;
        selectedSingle = -1;
    }

    /**
     * Sets the single-select index and clears any multi-select codes. Values outside 0 to 6 reset
     * it to -1.
     */
    public void selected(int num) {
        selected.clear();
        if (num < 0 || num > 6) {
            selectedSingle = -1;
        } else {
            selectedSingle = num;
        }
    }

    public int selected() {
        return selectedSingle;
    }

    /**
     * Builds this facet's part of the REST filter. The trailing comma lets parts from several
     * facets be joined end to end. Example: key "chain" with selected [a, b] gives "chain:a|b,".
     * Returns an empty result when nothing is chosen.
     */
    public StringBuilder getRestParamString() {
        StringBuilder result = new StringBuilder();
        if (!selected.isEmpty()) {
            result.append(key).append(':');
            for (String s : selected) {
                result.append(s).append('|');
            }
            // Drops the last '|' before adding the comma.
            result.setLength(result.length() - 1);
            result.append(',');
        } else
            // "selected" template doesn't exists if "singleSelect == true"
            if (singleSelect) {
                // The index must fall inside enabled; otherwise nothing is added.
                if (selectedSingle >= 0 && selectedSingle < enabled.size()) {
                    String val = enabled.get(selectedSingle);
                    if (val != null) {
                        result.append(key).append(':').append(val).append(",");
                    }
                }
            }
        return result;
    }

    /**
     * Label for the filter button. Location shows a fixed marker when anything is chosen. A
     * single-select facet shows the chosen enabled item. A multi-select facet joins its codes with
     * ", ", and deal types are translated first. The label is empty when nothing is chosen.
     */
    public String getFilterButtonText() {
        String result = "";
        if ("Location".equals(name) && selectedSingle >= 0) {
            result = "Location*, ";
        } else
            if (singleSelect && selectedSingle >= 0) {
                try {
                    result = enabled.get(selectedSingle);
                } catch (IndexOutOfBoundsException e) {
                    // selected index is not among enabled items, keep empty text
                }
            } else
                if (!selected.isEmpty()) {
                    if (name.equals("Deal Type")) {
                        StringBuilder s = new StringBuilder();

                        Iterator<String> it = selected.iterator();
                        if (it.hasNext()) {
                            s.append(Tools.translateDealType(it.next()));
                            while (it.hasNext()) {
                                s.append(", ");
                                s.append(Tools.translateDealType(it.next()));
                            }
                        }
                        result = s.toString();
                    } else {
                        result = TextUtils.join(", ", selected);
                    }
                }
        return result;
    }


}
