// Stand-in for jp.wasabeef.recyclerview.animators.FadeInUpAnimator from recyclerview-animators 2.x
// (jp.wasabeef:recyclerview-animators). This is a stand-in: no served version has this package on
// the support RecyclerView.
package jp.wasabeef.recyclerview.animators;

import android.support.v7.widget.DefaultItemAnimator;

/** Added rows fade in and removed rows fade out, as DefaultItemAnimator does them. */
public class FadeInUpAnimator extends DefaultItemAnimator {

    public FadeInUpAnimator() {
    }
}
