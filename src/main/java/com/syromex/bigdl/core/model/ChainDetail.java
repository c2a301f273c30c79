/*
 * Field-only record of a chain's name, type, logo and contact details.
 */
package com.syromex.bigdl.core.model;

public class ChainDetail {
    public String id;
    public String name;
    public String type;
    public String logo;
    public String mobileSite;
    public String chainEmail;
    public String chainPhone;
    public String defaultOpenHours;
}
