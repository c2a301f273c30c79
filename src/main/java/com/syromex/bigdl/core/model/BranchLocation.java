/*
 * Field-only record of a branch name, address, location string and distance.
 */
package com.syromex.bigdl.core.model;

import java.math.BigDecimal;

public class BranchLocation {
    public String id;
    public String name;
    public String address;
    public String location;
    public BigDecimal distance;
}
