/*
 * Hosts the question section as two swipeable tabs, 提问 backed by OtherQuestionFragment and 我的收藏
 * backed by MyCollectFragment, bound through FragmentAdapter to the ViewPager and
 * SlidingTabLayout. The back icon and the hardware back key both open MainActivity's sliding menu
 * when it exists, and the search button opens SearchQuestionActivity. The back-key hook is
 * reinstalled on every onResume by focusing the root view.
 */
package com.veldavio.familyforteacher.ui.question;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.flyco.tablayout.SlidingTabLayout;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.veldavio.familyforteacher.R;
import com.veldavio.familyforteacher.adapter.FragmentAdapter;
import com.veldavio.familyforteacher.ui.BaseFragment;
import com.veldavio.familyforteacher.ui.MainActivity;

import java.util.ArrayList;

public class QuestionMainFragment extends BaseFragment {
    private ImageView ivBack;
    private Button btnSearch;
    private SystemBarTintManager tintManager;
    private SlidingTabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * Order must match titles: index 0 pairs with 提问 and index 1 with 我的收藏.
     */
    private ArrayList<Fragment> fragments = new ArrayList<>();
    private final String[] titles = {"提问", "我的收藏"};

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_question, null);
        initViews(view);
        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
        getFocus();
    }

    private void initViews(View view) {
        ivBack = (ImageView) view.findViewById(R.id.ivBack);
        tabLayout = (SlidingTabLayout) view.findViewById(R.id.tabLayout);
        viewPager = (ViewPager) view.findViewById(R.id.vpQuestion);
        btnSearch = (Button) view.findViewById(R.id.btnSearchKey);
        initFragments();
        // The pages are nested inside this fragment, so they are managed by the child fragment
        // manager.
        FragmentAdapter adapter = new FragmentAdapter(getChildFragmentManager(), fragments, titles);
        viewPager.setAdapter(adapter);
        // A limit of 3 exceeds the two pages, so both tabs stay created while this view exists.
        viewPager.setOffscreenPageLimit(3);
        tabLayout.setViewPager(viewPager);
        // Both taps are routed to onClick below.
        ivBack.setOnClickListener(this);
        btnSearch.setOnClickListener(this);
    }

    private void initFragments() {
        if (fragments == null) {
            fragments = new ArrayList<>();
        }
        // The list is a field that outlives the view. When onCreateView runs again, the existing
        // page fragments are reused instead of being added a second time.
        if (fragments.isEmpty()) {
            fragments.add(new OtherQuestionFragment());
            fragments.add(new MyCollectFragment());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivBack:
                // The menu is a static on MainActivity and may be null; the tap then does nothing.
                if (MainActivity.leftRightSlidingMenu != null) {
                    MainActivity.leftRightSlidingMenu.showMenu();
                }
                break;
            case R.id.btnSearchKey:
                Intent intent = new Intent(getActivity(), SearchQuestionActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    private void getFocus() {
        // The key listener only receives events while the root view holds focus. The view is
        // therefore made focusable in touch mode and focused first, and onResume repeats this to
        // reclaim focus on return.
        this.getView().setFocusableInTouchMode(true);
        this.getView().requestFocus();
        this.getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                // Only the release of BACK is consumed and opens the menu; the press and all other
                // keys return false and pass on.
                if (event.getAction() == KeyEvent.ACTION_UP
                        && keyCode == KeyEvent.KEYCODE_BACK) {
                    if (MainActivity.leftRightSlidingMenu != null) {
                        MainActivity.leftRightSlidingMenu.showMenu();
                    }
                    handled = true;
                }
                return handled;
            }
        });
    }
}
