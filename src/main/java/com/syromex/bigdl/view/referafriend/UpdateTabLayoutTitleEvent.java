/*
 * Event carrying a contact count for one of two tabs, identified as NOT_INVITED (0) or INVITED
 * (1).
 */
package com.syromex.bigdl.view.referafriend;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class UpdateTabLayoutTitleEvent
{
   public static final int NOT_INVITED = 0;

   public static final int INVITED = 1;

   @TabLayoutTabs
   private int tabIndex;

   private int contactCount;

   public UpdateTabLayoutTitleEvent(@TabLayoutTabs final int tabIndex, final int contactCount)
   {
      this.tabIndex = tabIndex;
      this.contactCount = contactCount;
   }

   public int getContactCount()
   {
      return contactCount;
   }

   @TabLayoutTabs
   public int getTabIndex()
   {
      return tabIndex;
   }

   /**
    * Restricts tabIndex to the two constants at compile time only; SOURCE retention means nothing
    * checks the value at runtime.
    */
   @IntDef({NOT_INVITED, INVITED})
   @Retention(RetentionPolicy.SOURCE)
   @interface TabLayoutTabs
   {
   }
}
