/*
 * Keeps the pager's fragments indexed by page position. It tells the newly shown page to resume
 * and the previous page to pause.
 */
package com.ralnetro.icpooch.tutorial;

import java.util.ArrayList;
import java.util.List;

public class PageChangeNotifier {

    private List<PagerFragmentLifecycle> mFragments = new ArrayList<PagerFragmentLifecycle>();

    public void registerFragment(PagerFragmentLifecycle frag, int position) {
        // List.add(index) throws IndexOutOfBoundsException if position exceeds the current size.
        if(frag != null)
            mFragments.add(position, frag);
    }

    public void onPageChange(int newPage, int oldPage) {
        // The new page resumes before the old page pauses. Positions out of range, such as -1, are
        // skipped.
        if(newPage >= 0 && newPage < mFragments.size()) {
            mFragments.get(newPage).onResumeFragment();
        }

        if(oldPage >= 0 && oldPage < mFragments.size()) {
            mFragments.get(oldPage).onPauseFragment();
        }
    }
}
