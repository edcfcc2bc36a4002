/*
 * Declares an empty fragment type with no views or behavior.
 */
package jp.zalsatia.vr;

import android.app.Fragment;

public class PassCodeEntryFragment extends Fragment {
}
