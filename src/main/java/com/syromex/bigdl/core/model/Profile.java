/*
 * Plain data holder for a member's identity, preferences, home location and search settings.
 */
package com.syromex.bigdl.core.model;

import java.util.TreeSet;

public class Profile {

    public String memberId;

    public String email;
    public String firstName;
    public String lastName;
    public String birthDate;
    public String location;
    public String gender;

    public Integer savedDealsCount;

    /**
     * TreeSet keeps likes and dislikes sorted and free of duplicates.
     */
    public TreeSet<String> likes;
    public TreeSet<String> dislikes;

    public String hometown;
    public String homeChainId;
    public String homeBranchId;

    public int searchRadius;
    public String sortOptions;
    public String avatarUrl;
    public String locale;

    public String epointsToken;

    public boolean epoints;
    public boolean categoriesProvided;
}
