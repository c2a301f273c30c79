/*
 * Deal type option adding nothing to what Selected provides.
 */
package com.syromex.bigdl.core.model;

public class DealType extends Selected {
}
