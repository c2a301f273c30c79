// Stand-in for com.futuremind.recyclerviewfastscroll.SectionTitleProvider from recycler-fast-scroll
// (com.futuremind.recyclerfastscroll:fastscroll). This is a stand-in: the real library is not
// served by any registry here.
package com.futuremind.recyclerviewfastscroll;

/** Implemented by an adapter whose rows have section titles to show while fast scrolling. */
public interface SectionTitleProvider {

    String getSectionTitle(int position);
}
