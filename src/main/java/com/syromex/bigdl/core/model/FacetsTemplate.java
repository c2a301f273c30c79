/*
 * Mirrors a facets response, made of a total count and a list of facet templates, and turns each
 * template into a Facet whose values map holds every value id. getFacet reorders the template's
 * own values list in place before copying ids, so later getKeys calls see that order.
 */
package com.syromex.bigdl.core.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Model helper class for serializing/deserializing facets from/to JSON
 * Can transform itself to Facet
 */
public class FacetsTemplate {
    public final int allCount;
    public final ArrayList<FacetTemplate> results;

    public class FacetValue {
        public String id;
        public String displayed;
    }

    public class FacetTemplate {
        public final ArrayList<FacetValue> values;
        public final String key;
        public final String name;

        public FacetTemplate() {
            key = "";
            name = "";
            values = new ArrayList<>();
        }

        /**
         * Chain values are sorted by lowercase display text. Category values are rebuilt in the
         * order of the given categories, keeping only the first value whose display text matches
         * each category name, so categories must be non-null there. Other facets keep server
         * order. Each id maps to -1 in the result.
         */
        public Facet getFacet(Category[] categories) {
            Facet result = new Facet();
            result.name = name;
            result.key = key;

            if (name.equals("Chain")) {
                Collections.sort(values, new Comparator<FacetValue>() {
                    @Override
                    public int compare(FacetValue lhs, FacetValue rhs) {
                        return lhs.displayed.toLowerCase().compareTo(rhs.displayed.toLowerCase());
                    }
                });
            }

            if (name.equals("Category")) {
                ArrayList<FacetValue> sorted = new ArrayList<>();
                for (Category category : categories) {
                    for (FacetValue value : values) {
                        if (category.name.equals(value.displayed)) {
                            sorted.add(value);
                            break;
                        }
                    }
                }
                values.clear();
                values.addAll(sorted);
            }

            for (FacetValue value : values) {
                result.values.put(value.id, -1);
            }
            return result;
        }

        public ArrayList<String> getKeys() {
            ArrayList<String> result = new ArrayList<>();
            for (FacetValue value : values) {
                result.add(value.id);
            }
            return result;
        }
    }

    public FacetsTemplate() {
        allCount = 0;
        results = new ArrayList<>();
    }
}
