/*
 * Field-only record of a branch: name, address, coordinates as nullable Doubles, manager contact,
 * opening-hours strings, and created, modified and deleted audit entries.
 */
package com.syromex.bigdl.core.model;

import java.util.Date;

public class Branch {
    public String id;
    public String name;
    public String address;
    public Double latitude;
    public Double longitude;
    public String manager;
    public String managerEmail;
    public String managerPhone;
    public String defaultOpenHours;
    public String openingHours;
    public boolean chainDefaultOpening;
    public String createdBy;
    public Date createdDate;
    public String modifiedBy;
    public Date modifiedDate;
    public String deletedBy;
    public Date deletedDate;
}
