/*
 * Declares a fragment that adds nothing to BaseFragment's behaviour.
 */
package com.midero.teaching.livelesson;

import com.midero.uplus.fragment.BaseFragment;

public class LessonDiscussionFragment extends BaseFragment {
}
