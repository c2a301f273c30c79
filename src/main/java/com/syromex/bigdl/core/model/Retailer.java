/*
 * Empty model class with no fields or behaviour.
 */
package com.syromex.bigdl.core.model;

public class Retailer {

}
