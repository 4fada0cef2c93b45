package com.midero.teaching.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.midero.teaching.R;
import com.midero.teaching.Screens;
import com.midero.teaching.knowledgeshare.KnowledgeShareTopic;
import com.midero.uplus.fragment.ListFragmentPagerAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KnowledgeShareTest {
  static final String TEACHER_PHONE = "13815000001";
  static final String TEACHER_PASSWORD = "654321";
  static final String STUDENT_PHONE = "13815000011";
  static final String STUDENT_PASSWORD = "123456";

  static KnowledgeShareTopicListActivity openHub(String phone, String password) {
    MainActivity main = LoginTest.logIn(phone, password);
    KnowledgeShareTopicListActivity hub = (KnowledgeShareTopicListActivity) Screens.openTab(main, MainActivity.TAB_KNOWLEDGE_SHARE);
    Screens.advance(100);
    return hub;
  }

  static List<String> shownTopics(KnowledgeShareTopicListActivity hub) {
    ViewPager pager = (ViewPager) hub.findViewById(R.id.view_pager);
    View page = ((ListFragmentPagerAdapter<?>) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
    List<String> shown = new ArrayList<String>();
    if (page == null) {
      return shown;
    }
    ListAdapter adapter = ((ListView) page.findViewById(R.id.list_view)).getAdapter();
    for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
      if (adapter.getItem(i) instanceof KnowledgeShareTopic) {
        shown.add(((KnowledgeShareTopic) adapter.getItem(i)).getTopicId());
      }
    }
    return shown;
  }

  @Test public void probe() {
    KnowledgeShareTopicListActivity hub = openHub(STUDENT_PHONE, STUDENT_PASSWORD);
    try {
      Screens.await(() -> shownTopics(hub).size() > 0);
    } finally {
      System.out.println("SHOWN " + shownTopics(hub) + " " + Screens.describe(hub));
    }
  }
}
