/*
 * Runs the app's question screens under Robolectric against the in-memory StubServer, checking
 * both the views and the records in StubServer.state(). Each test logs in by phone number and
 * opens the question list in MainActivity, or the search activity, then acts on rows, answers and
 * dialogs. openQuestions must run first, because it sets main, and child() reads main to find the
 * tab fragments nested under QuestionMainFragment. Tests call onRefresh on those fragments
 * directly to stand for a pull, and row() builds item views straight from the adapter beneath any
 * header wrapper.
 */
package com.veldavio.familyforteacher.ui.question;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.veldavio.familyforteacher.AppTest;
import com.veldavio.familyforteacher.R;
import com.veldavio.familyforteacher.ui.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import stubserver.State;
import stubserver.StubServer;

public class QuestionTest extends AppTest {

    /**
     * Set only by openQuestions. child() and the tests read it afterwards, so calling child()
     * before openQuestions fails on a null main.
     */
    private MainActivity main;

    /** Logs in, opens 问答 from the side menu and waits for the first page of questions. */
    private ListView openQuestions(String phone, int rows) {
        logIn(phone);
        // setup() runs create, start and resume, so the activity's views exist before the
        // side-menu click.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.llQuestion).performClick();
        waitUntil(() -> main.findViewById(R.id.lvOtherQuestion) != null);
        ListView list = (ListView) main.findViewById(R.id.lvOtherQuestion);
        // the list loads page 1 at once, and again 500 ms after its tab shows: let both arrive
        long settled = System.currentTimeMillis() + 1500;
        // Waiting on the count alone could pass on the first load, before the delayed reload
        // lands. The 1500 ms floor, three times the 500 ms delay, makes both replies arrive first.
        // For example, with 23 questions and rows = 20, the wait ends only after that floor and
        // with 20 rows showing.
        waitUntil(() -> System.currentTimeMillis() > settled && list.getAdapter().getCount() == rows);
        return list;
    }

    private static View row(ListView list, int position) {
        ListAdapter adapter = list.getAdapter();
        // The pull-to-refresh list wraps its adapter with header and footer views. Unwrapping it
        // makes position count from the first data item, so row(list, 0) is the first question
        // rather than a header.
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        // A null convertView makes a fresh view on each call, not the one on screen. Two row()
        // calls therefore give two views, but their listeners act on the same item's data.
        return adapter.getView(position, null, list);
    }

    /** A finger's tap: a disabled view takes none. */
    private static void tap(View view) {
        // Both events fall at (1,1) at the same instant. A clickable view that is disabled
        // consumes them without clicking, whereas performClick calls the listener whatever the
        // enabled state.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    private static int count(ListView list) {
        // The cast holds only once the list has header views. anAnswerTakesLikesCommentsAndShares
        // waits for a HeaderViewListAdapter before it counts.
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    private <T extends Fragment> T child(Class<T> type) {
        // Looks only one level down, in the child managers of QuestionMainFragment. If no such
        // fragment exists, the AssertionError names the type that was asked for.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof QuestionMainFragment) {
                for (Fragment c : f.getChildFragmentManager().getFragments()) {
                    if (type.isInstance(c)) return type.cast(c);
                }
            }
        }
        throw new AssertionError(type.getSimpleName());
    }

    @Test
    public void allQuestionsComeInPagesOfTwentyAndARowOpensItsAnswer() {
        // Adds 20 questions, numbered 4 to 23, to the 3 already held, for 23 in all. The first
        // page then shows 20, and one pull up brings the other 3.
        for (int i = 4; i <= 23; i++) {
            State.Question q = new State.Question();
            q.questionId = i;
            q.parentId = 1;
            q.title = "问题" + i;
            q.description = "";
            StubServer.state().questions.add(q);
        }
        ListView list = openQuestions("13800000001", 20);
        // The newest question, 23, is expected at the top of the list.
        assertEquals("问题23", texts(row(list, 0)).get(0));

        OtherQuestionFragment fragment = child(OtherQuestionFragment.class);
        // BOTTOM stands for a pull up, which loads the next page.
        fragment.onRefresh(SwipyRefreshLayoutDirection.BOTTOM);
        waitUntil(() -> list.getAdapter().getCount() == 23);
        assertEquals(Arrays.asList("孩子写作业总是拖拉怎么办？", "答:先和孩子一起定好作业时间表，把作业分成小块完成，完成一块休息五分钟。",
                "1", "1", "评论 ", "2"), texts(row(list, 22)));
        // With all 23 questions already shown, a third page is empty, so the no-more-data toast is
        // expected.
        fragment.onRefresh(SwipyRefreshLayoutDirection.BOTTOM);
        waitForToast("没有更多数据");

        // the unanswered question: waiting for an answer, and no comments yet
        assertEquals("等待回答", texts(row(list, 20)).get(1));
        AnswerActivity answer = open(main, row(list, 20), AnswerActivity.class);
        assertEquals("孩子不愿意和同学交流怎么办？", text(answer, R.id.tvQuestion));
        assertEquals(View.VISIBLE, answer.findViewById(R.id.llNodata).getVisibility());
        assertEquals(View.GONE, answer.findViewById(R.id.llAnswer).getVisibility());
        waitUntil(() -> texts(answer.findViewById(R.id.lvComment)).contains("暂无评论"));

        // a like in an answer reloads page 1, and the next pull up brings page 2 again
        open(main, row(list, 22), AnswerActivity.class).findViewById(R.id.ivLike).performClick();
        // Reloading page 1 drops the list from 23 rows back to 20.
        waitUntil(() -> list.getAdapter().getCount() == 20);
        fragment.onRefresh(SwipyRefreshLayoutDirection.BOTTOM);
        waitUntil(() -> list.getAdapter().getCount() == 23);
    }

    @Test
    public void aQuestionFavouritedInItsAnswerAppearsInMyFavourites() {
        // This second phone number is expected to hold no favourites, so the favourites tab shows
        // its no-data view.
        ListView list = openQuestions("13800000002", 3);
        View none = main.findViewById(R.id.llNodata);
        waitUntil(() -> none.getVisibility() == View.VISIBLE);

        AnswerActivity answer = open(main, row(list, 2), AnswerActivity.class);
        answer.findViewById(R.id.ivCollect).performClick();
        // The favourite count goes from 1 to 2, and the server's favors list gains 2 after the 1
        // it held.
        waitUntil(() -> "2".equals(text(answer, R.id.tvCollectNum)));
        assertEquals(Arrays.asList(1, 2), StubServer.state().question(1).favors);

        ListView mine = (ListView) main.findViewById(R.id.lvMyCollect);
        waitUntil(() -> mine.getAdapter().getCount() == 1);
        assertEquals(View.GONE, none.getVisibility());
        assertEquals("孩子写作业总是拖拉怎么办？", texts(row(mine, 0)).get(0));
    }

    @Test
    public void repliesThatArriveAfterTheQuestionsWereLeftAreDropped() {
        openQuestions("13800000001", 3);
        // the login has run out, so both lists' reloads fail; the questions are left before the replies arrive
        StubServer.state().tokens.clear();
        OtherQuestionFragment questions = child(OtherQuestionFragment.class);
        questions.onRefresh(SwipyRefreshLayoutDirection.TOP);
        child(MyCollectFragment.class).onRefresh(SwipyRefreshLayoutDirection.TOP);
        main.getSupportFragmentManager().beginTransaction().remove(questions.getParentFragment()).commitNow();
        long settled = System.currentTimeMillis() + 1500;
        // There is no assertion: the test passes if the late replies land within this 1.5 s
        // without throwing.
        waitUntil(() -> System.currentTimeMillis() > settled);
    }

    @Test
    public void theQuestionsKeepTheirTwoTabsWhenTheirViewIsMadeAgain() {
        openQuestions("13800000001", 3);
        Fragment questions = child(OtherQuestionFragment.class).getParentFragment();
        // Detaching and attaching destroys the fragment's view and makes it again. The checks
        // below show the pager still has two pages and the list loads again.
        main.getSupportFragmentManager().beginTransaction().detach(questions).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(questions).commitNow();
        assertEquals(2, ((ViewPager) main.findViewById(R.id.vpQuestion)).getAdapter().getCount());
        ListView list = (ListView) main.findViewById(R.id.lvOtherQuestion);
        waitUntil(() -> list.getAdapter().getCount() == 3);
    }

    @Test
    public void searchShowsMatchingQuestionsOnlyAndTheirAnswersTakeALike() {
        logIn("13800000001");
        SearchQuestionActivity search = Robolectric.buildActivity(SearchQuestionActivity.class).setup().get();
        EditText keyword = (EditText) search.findViewById(R.id.tvKeyword);
        ListView list = (ListView) search.findViewById(R.id.lvOrg);
        // An empty keyword is rejected at once, before any request, so the toast is read without
        // waiting.
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("请输入搜索内容", ShadowToast.getTextOfLatestToast());

        keyword.setText("数学竞赛");
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // A keyword that matches nothing shows the no-result view and hides the list.
        waitUntil(() -> search.findViewById(R.id.lyNoResult).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.getVisibility());

        keyword.setText("阅读");
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitUntil(() -> list.getVisibility() == View.VISIBLE);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("一年级孩子每天阅读多长时间合适？", texts(row(list, 0)).get(0));

        // opened from a search result, the answer takes a like (it used to fail on the missing isFrom)
        AnswerActivity answer = open(search, row(list, 0), AnswerActivity.class);
        answer.findViewById(R.id.ivLike).performClick();
        waitUntil(() -> "1".equals(text(answer, R.id.tvLikeNum)));
        // The like appends to the question's approvals, which held none before.
        assertEquals(Arrays.asList(1), StubServer.state().question(2).approvals);
    }

    @Test
    public void anAnswerTakesLikesCommentsAndShares() {
        ListView list = openQuestions("13800000001", 3);
        AnswerActivity answer = open(main, row(list, 2), AnswerActivity.class);
        assertEquals("王建国", text(answer, R.id.tvFamName));
        assertEquals("周老师", text(answer, R.id.tvName));
        assertEquals("2讨论", text(answer, R.id.tvCommentNum));
        ListView comments = (ListView) answer.findViewById(R.id.lvComment);
        // Comments arrive after the answer opens, and the list is wrapped once its header or
        // footer is added.
        waitUntil(() -> comments.getAdapter() instanceof HeaderViewListAdapter && count(comments) == 2);
        assertEquals("在学校里也可以配合家长一起督促。", texts(row(comments, 0)).get(3));

        answer.findViewById(R.id.ivLike).performClick();
        waitUntil(() -> "2".equals(text(answer, R.id.tvLikeNum)));
        // The like count rises from 1 to 2, and 1 is appended after the 2 already in approvals.
        assertEquals(Arrays.asList(2, 1), StubServer.state().question(1).approvals);

        // a second tap on a comment's like before the reply is not taken
        row(comments, 0).findViewById(R.id.ivLike).performClick();
        row(comments, 0).findViewById(R.id.ivLike).performClick();
        // Row 0 maps to comments.get(1), so the newest comment is expected first.
        waitUntil(() -> !StubServer.state().question(1).comments.get(1).approvals.isEmpty());
        long settled = System.currentTimeMillis() + 1000;
        // The extra 1 s gives any reply from the second click time to land. The like count of 1
        // then shows that only one click was taken.
        waitUntil(() -> System.currentTimeMillis() > settled && answer.findViewById(R.id.ivLike).isEnabled());
        assertEquals("1", ((TextView) row(comments, 0).findViewById(R.id.tvLikeNum)).getText().toString());

        answer.onRefresh(SwipyRefreshLayoutDirection.BOTTOM);
        waitForToast("没有更多数据");
        answer.findViewById(R.id.btnComment).performClick();
        Dialog input = ShadowDialog.getLatestDialog();
        input.findViewById(R.id.tvSend).performClick();
        // An empty comment is refused in the dialog itself, with no request sent.
        assertEquals("评论内容不能为空", ShadowToast.getTextOfLatestToast());
        ((EditText) input.findViewById(R.id.etInput)).setText("谢谢老师的建议");
        input.findViewById(R.id.tvSend).performClick();
        // Sending the comment raises the discussion count from 2 to 3 and adds a row.
        waitUntil(() -> "3讨论".equals(text(answer, R.id.tvCommentNum)) && count(comments) == 3);
        assertEquals("谢谢老师的建议", StubServer.state().question(1).comments.get(2).comment);
        assertEquals("张丽", texts(row(comments, 0)).get(0));

        answer.findViewById(R.id.ivOperator).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ivWeiXin).performClick();
        assertEquals("微信分享成功", ShadowToast.getTextOfLatestToast());
        Intent sent = shadowOf(answer).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The shared text ends with the share page for question 1.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith("qa_share.html?questionId=1"));
    }

    @Test
    public void theFullAnswerTakesALikeAndBackReturnsItToTheAnswer() {
        ListView list = openQuestions("13800000001", 3);
        AnswerActivity answer = open(main, row(list, 2), AnswerActivity.class);
        answer.findViewById(R.id.tvLookDetail).performClick();
        Intent request = shadowOf(answer).getNextStartedActivityForResult().intent;
        // Building the detail activity from the captured intent hands it the same extras the
        // answer sent.
        AnswerDetailActivity detail = Robolectric.buildActivity(AnswerDetailActivity.class, request).setup().get();
        assertEquals("赞赏1", text(detail, R.id.tvLikeNum));
        assertEquals("收藏1", text(detail, R.id.tvCollectNum));

        // a second tap on a row before its reply is not taken
        View like = detail.findViewById(R.id.llLike), collect = detail.findViewById(R.id.llCollect);
        like.performClick();
        // This tap comes while the like row is disabled, waiting for its reply, so it is not
        // taken. The same holds for the tap on collect below.
        tap(like);
        collect.performClick();
        tap(collect);
        long settled = System.currentTimeMillis() + 1500;
        waitUntil(() -> System.currentTimeMillis() > settled && like.isEnabled() && collect.isEnabled());
        assertEquals("赞赏2", text(detail, R.id.tvLikeNum));
        // Collecting toggles: the count goes from 1 to 0, and favors ends up empty.
        assertEquals("收藏0", text(detail, R.id.tvCollectNum));
        assertTrue(StubServer.state().question(1).approvals.contains(1));
        assertTrue(StubServer.state().question(1).favors.isEmpty());

        detail.onBackPressed();
        assertEquals(10005, shadowOf(detail).getResultCode());
        // The result is passed back by hand, and the answer updates its counts from the returned
        // intent.
        shadowOf(answer).receiveResult(request, 10005, shadowOf(detail).getResultIntent());
        assertEquals("2", text(answer, R.id.tvLikeNum));
        assertEquals("0", text(answer, R.id.tvCollectNum));
    }
}
