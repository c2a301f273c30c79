/*
 * Turns a SavingStructure into display text such as "Up to 20% off" or "3 for £5". dealType checks
 * the type string and that enough values exist, returning an index from 0 to 8, or -1 when it
 * cannot format. The switch sends the values to a small builder for that index, and every builder
 * that shows an amount of money goes through formatPounds. A null structure, null type or values,
 * an unknown type or too few values all give an empty string and a debug log.
 */
package com.syromex.bigdl.data.deal;

import com.syromex.bigdl.core.model.SavingStructure;

import java.text.DecimalFormat;

import timber.log.Timber;

/**
 * Formats deal saving structure
 */

public final class SavingStructureFormatter {

    public static String formatSavingStructure(SavingStructure savingStructure) {
        String savings;
        // dealType already checked the value count, so the get(0) and get(1) calls below stay in
        // range.
        switch (dealType(savingStructure)) {
            case 0: // "up_to_percent"
                savings = pct(savingStructure.values.get(0));
                break;
            case 1: // "up_to_total"
                savings = pounds(savingStructure.values.get(0));
                break;
            case 2: // "x_for_x"
                savings = xForX(savingStructure.values.get(0), savingStructure.values.get(1));
                break;
            case 3: // "x_for_price"
                savings = xForPrice(savingStructure.values.get(0), savingStructure.values.get(1));
                break;
            case 4: // "free"
                savings = free(savingStructure.values.get(0));
                break;
            case 5: // "only"
                savings = onlyPrice(savingStructure.values.get(0));
                break;
            case 6: // "saving_total"
                savings = getAmountOff(savingStructure.values.get(0));
                break;
            case 7: // "saving_percent"
                savings = getAmountOffPercent(savingStructure.values.get(0));
                break;
            case 8: // "free_text"
                savings = freeText(savingStructure.values.get(0));
                break;
            default:
                // Prints "NULL" for a missing structure; otherwise the type, which may also be
                // null or a known type with too few values.
                Timber.d("SavingStructure " + (savingStructure == null ? "NULL" : "TYPE??? = " + savingStructure.type));
                savings = "";
                break;
        }
        return savings;
    }

    /**
     * The value is used unchanged: "20" gives "Up to 20% off".
     */
    private static String pct(String value) {
        return "Up to " + value + "% off";
    }

    private static String pounds(String value) {
        String savingVal = formatPounds(value);
        return "Up to " + savingVal + " off";
    }

    /**
     * Neither value is formatted: "3" and "2" give "3 for 2".
     */
    private static String xForX(String valOne, String valTwo) {
        return valOne + " for " + valTwo;
    }

    /**
     * Only the price is formatted: "3" and "5" give "3 for £5".
     */
    private static String xForPrice(String valOne, String valTwo) {
        String savingVal = formatPounds(valTwo);
        return valOne + " for " + savingVal;
    }

    private static String free(String value) {
        return "Free " + value;
    }

    private static String onlyPrice(String value) {
        String savingVal = formatPounds(value);
        return "Only " + savingVal;
    }

    private static String getAmountOff(String value) {
        String savingVal = formatPounds(value);
        return "Get " + savingVal + " off";
    }

    private static String getAmountOffPercent(String value) {
        return "Get " + value + "% off";
    }

    /**
     * free_text is shown exactly as sent.
     */
    private static String freeText(String value) {
        return value;
    }

    private static int dealType(SavingStructure savingStructure) {
        // -1 matches no case and falls to the switch's default.
        int type = -1;

        // Each type also needs values: one for most, two for x_for_x and x_for_price.
        if (savingStructure != null && savingStructure.type != null && savingStructure.values != null) {
            if (savingStructure.type.equals("up_to_percent") && savingStructure.values.size() > 0) {
                type =  0;
            } else if (savingStructure.type.equals("up_to_total") && savingStructure.values.size() > 0) {
                type =  1;
            } else if (savingStructure.type.equals("x_for_x") && savingStructure.values.size() > 1) {
                type =  2;
            } else if (savingStructure.type.equals("x_for_price") && savingStructure.values.size() > 1) {
                type =  3;
            } else if (savingStructure.type.equals("free") && savingStructure.values.size() > 0) {
                type =  4;
            } else if (savingStructure.type.equals("only") && savingStructure.values.size() > 0) {
                type =  5;
            } else if (savingStructure.type.equals("saving_total") && savingStructure.values.size() > 0) {
                type =  6;
            } else if (savingStructure.type.equals("saving_percent") && savingStructure.values.size() > 0) {
                type =  7;
            } else if (savingStructure.type.equals("free_text") && savingStructure.values.size() > 0) {
                type =  8;
            }
        }

        return type;
    }

    private static String formatPounds(String value) {
        try {
            double money = Double.parseDouble(value);
            // Whole amounts of at least one pound drop the decimals and group thousands: "1500"
            // gives "£1,500".
            if (money >= 1d && money == (int) money) {
                return "\u00A3" + new DecimalFormat("#,###").format((int) money);
            } else if (money >= 1d) {
                // Fractional amounts of one pound or more keep two decimals: "2.5" gives "£2.50";
                // amounts below one are shown in pence, "0.29" giving "29p".
                return "\u00A3" + new DecimalFormat(money < 1d ? "0.00" : "#,###.00").format(money);
            } else {
                // rounded, as e.g. 0.29 * 100 is slightly below 29 in floating point
                return (int) Math.round(money * 100) + "p";
            }
        } catch (NumberFormatException e) {
            // A value that does not parse as a number is kept and prefixed: "ten" gives "£ten".
            return "\u00A3" + value;
        }
    }

}
