/*
 * Follows a teacher search from the chat tab to a chat and back. After logging in, the test waits
 * for the stored club principals and the tab titles, clicks the chat tab, takes the visible
 * ConversationFragment's view and opens search. A keyword with no match shows the empty view; a
 * matching one lists a single teacher, whose click starts ChatActivity with that teacher's user
 * id. A message sent there must then show in the conversation list, and that row reopens the chat
 * with the same id and nickname.
 */
package com.veldavio.familyforteacher.ui.conversation;

import static com.veldavio.familyforteacher.ui.LeftSlidingMenuFragmentTest.content;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.flyco.tablayout.SlidingTabLayout;
import com.veldavio.familyforteacher.AppTest;
import com.veldavio.familyforteacher.FamilyApplication;
import com.veldavio.familyforteacher.R;
import com.veldavio.familyforteacher.bean.ClubPrincipal;
import com.veldavio.familyforteacher.ui.MainActivity;
import com.veldavio.familyforteacher.ui.clazz.circle.ChatActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SearchChatActivityTest extends AppTest {

    /** The first view of this type under the view. */
    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first and pre-order: the view itself is tested before its children, children in
        // index order, so the first match in that order wins; null when nothing matches.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        // A view that is not a ViewGroup fails the instanceof test, so the loop ends without
        // reading children.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void teacherFoundByNameIsChattedWithFromTheChatTab() {
        logIn("13800000001");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // MainActivity stores the club principals in the background; two rows in the local
        // database show loading has finished.
        waitUntil(() -> FamilyApplication.liteOrm.query(ClubPrincipal.class).size() == 2);
        SlidingTabLayout tabs = (SlidingTabLayout) main.findViewById(R.id.tabLayout);
        waitUntil(() -> texts(tabs).contains("聊天"));
        // The tab views are the children of the layout's first child, and the test relies on them
        // being in the same order as texts(tabs).
        ViewGroup tabRow = (ViewGroup) tabs.getChildAt(0);
        tabRow.getChildAt(texts(tabs).indexOf("聊天")).performClick();
        View chatTab = null;
        // The loop keeps the last ConversationFragment whose user-visible hint is set; chatTab
        // stays null if none matches.
        for (Fragment f : content(main).getChildFragmentManager().getFragments()) {
            if (f instanceof ConversationFragment && f.getUserVisibleHint()) {
                chatTab = f.getView();
            }
        }
        chatTab.findViewById(R.id.tvSearch).performClick();

        // Building SearchChatActivity from the intent main started carries over any extras it set.
        SearchChatActivity search = Robolectric.buildActivity(SearchChatActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        EditText keyword = (EditText) search.findViewById(R.id.tvKeyword);
        keyword.setText("赵");
        // A keyword with no match shows lyNoResult; the list is checked only after switching to a
        // matching keyword.
        waitUntil(() -> search.findViewById(R.id.lyNoResult).getVisibility() == View.VISIBLE);
        keyword.setText("李");
        ListView teachers = (ListView) search.findViewById(R.id.lvOrg);
        waitUntil(() -> texts(teachers).contains("李强"));
        assertEquals(1, teachers.getAdapter().getCount());
        teachers.getChildAt(0).findViewById(R.id.llTeacher).performClick();
        Intent chat = shadowOf(search).getNextStartedActivity();
        // The teacher row starts the chat with the teacher's chat id as the userId extra.
        assertEquals("t13800000002", chat.getStringExtra("userId"));

        ChatActivity chatting = Robolectric.buildActivity(ChatActivity.class, chat).setup().get();
        View chatView = chatting.findViewById(R.id.container);
        // In the chat container, the first EditText and the first Button in view order are the
        // input and the send button.
        find(chatView, EditText.class).setText("周五家长会请到场");
        find(chatView, Button.class).performClick();
        chatting.finish();

        // Pausing and resuming MainActivity refreshes the conversation list so the sent message
        // shows.
        controller.pause().resume();
        ListView conversations = (ListView) chatTab.findViewById(R.id.lvConversation);
        waitUntil(() -> texts(conversations).contains("周五家长会请到场"));
        assertTrue(texts(conversations).contains("李强"));
        int row = 0;
        while (!texts(conversations.getChildAt(row)).contains("李强")) {
            row++;
        }
        conversations.performItemClick(conversations.getChildAt(row), row, row);
        Intent again = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), again.getComponent().getClassName());
        assertEquals("t13800000002", again.getStringExtra("userId"));
        assertEquals("李强", again.getStringExtra("nickName"));
    }
}
