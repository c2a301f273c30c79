/*
 * Selection-flag model that adds nothing to Selected.
 */
package com.syromex.bigdl.core.model;

public class Saving extends Selected {

}
