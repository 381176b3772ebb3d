/*
 * Tests the class parent contacts list, the parent approval screen, contact search and the chat
 * opened from a contact, each reached from the teacher's dashboard through contacts(). Extra
 * parents are put straight into StubServer with addParent before the screens load. touchLetter
 * drives the alphabet side bar with raw touch events at a letter's position. Results are checked
 * on rendered rows, on the intents the screens start and on the server's stored state. Screens are
 * returned to with receiveResult or comeBackTo, so that counts on earlier screens refresh.
 */
package com.veldavio.familyforteacher.ui.clazz.circle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.hyphenate.EMError;
import com.hyphenate.chat.EMClient;
import com.veldavio.familyforteacher.R;
import com.veldavio.familyforteacher.bean.Clazz;
import com.veldavio.familyforteacher.bean.ParentContact;
import com.veldavio.familyforteacher.ui.MainActivity;
import com.veldavio.familyforteacher.widgets.SideBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.State;
import stubserver.StubServer;

public class ClassContactsActivityTest extends CircleTest {

    /**
     * Every added parent belongs to student 1 and is already approved, so it appears in the
     * contacts list. The phone number is built from the id, and the chat id is built from the
     * phone number.
     */
    private static void addParent(int parentId, String nickname) {
        State.Parent p = new State.Parent();
        p.parentId = parentId;
        p.studentId = 1;
        p.nickname = nickname;
        p.phoneNumber = "139000000" + parentId;
        p.hxChat = "p" + p.phoneNumber;
        p.checkState = "PASS";
        StubServer.state().parents.add(p);
    }

    /** Touches the letter on the side bar and lets the list scroll. */
    private static void touchLetter(ClassContactsActivity contacts, String letter) {
        View bar = contacts.findViewById(R.id.sidebar);
        // Targets the middle of the letter's band, where the bar's height is split evenly among
        // the letters. For example, if the bar held 20 letters over 400 pixels, index 3 would give
        // 3.5 × 20 = 70.
        float y = (Arrays.asList(SideBar.LETTERS).indexOf(letter) + 0.5f) * bar.getHeight() / SideBar.LETTERS.length;
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, y, 0));
        // Idling the main looper for two seconds lets delayed scrolling finish before the list is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** The chat opened from the row is the parent's conversation. */
    private static void chatsWith(View row, Activity from, String chatId) {
        ChatActivity chat = open(from, row.findViewById(R.id.ivChat), ChatActivity.class);
        assertEquals(chatId, chat.getToChatUsername());
    }

    @Test
    public void parentsAreSortedByPinyinAndTheirCountGoesBackToTheDashboard() {
        // The dashboard counts three approved parents. One pending parent is then approved only on
        // the server, so the contacts list loads four, sorted by pinyin under letter headers.
        // Passing the contacts screen's result back must update the dashboard count to four.
        MainActivity main = dashboard("13800000001");
        assertEquals("3人", text(main, R.id.tvParentNum));
        StubServer.state().parent(2).checkState = "PASS";   // approved elsewhere after the dashboard loaded
        ClassContactsActivity contacts = contacts(main);
        ListView rows = contacts.findViewById(R.id.lvParent);
        assertEquals(Arrays.asList("A", "安娜", "聊天", "电话", "L", "李梅", "聊天", "电话", "刘伟", "聊天", "电话", "W", "王建国",
                "聊天", "电话"), texts(rows));
        contacts.findViewById(R.id.lyBack).performClick();
        shadowOf(main).receiveResult(contacts.getIntent(), shadowOf(contacts).getResultCode(), shadowOf(contacts).getResultIntent());
        assertEquals("4人", text(main, R.id.tvParentNum));
    }

    @Test
    public void contactsOpenedWithoutAClassClose() {
        logIn("13800000001");
        // With no class chosen on a dashboard, the contacts screen must finish itself during
        // create.
        assertTrue(Robolectric.buildActivity(ClassContactsActivity.class).create().get().isFinishing());
    }

    @Test
    public void namesOfOtherScriptsComeLastInTheirOrderAndALetterShowsItsFirstRow() {
        // Two Chinese names join their pinyin groups, while two accented Latin names must sort
        // after every Chinese name in their own order. Touching '#' and then 'L' checks that a
        // letter scrolls its header into view, with the header's row container having a
        // non-negative top.
        addParent(7, "孙丽");
        addParent(8, "张华");
        addParent(9, "Émilie");
        addParent(10, "Ólafur");
        ClassContactsActivity contacts = contacts(dashboard("13800000001"));
        ListView rows = contacts.findViewById(R.id.lvParent);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            names.add(((ParentContact) rows.getAdapter().getItem(i)).getNickname());
        }
        assertEquals(Arrays.asList("安娜", "刘伟", "孙丽", "王建国", "张华", "Émilie", "Ólafur"), names);

        touchLetter(contacts, "#");
        touchLetter(contacts, "L");
        View title = withText(rows, "L");
        assertTrue(title != null && ((View) title.getParent().getParent()).getTop() >= 0);
    }

    @Test
    public void chatMadeAnewLeavesNoListenerOnTheOldPage() {
        ClassContactsActivity contacts = contacts(dashboard("13800000001"));
        ((ListView) contacts.findViewById(R.id.lvParent)).getChildAt(1).findViewById(R.id.ivChat).performClick();
        // The chat is started and then recreated, as on a configuration change. A connection
        // conflict must then show a dialog owned only by the new instance, so the old instance
        // left no listener behind.
        ActivityController<ChatActivity> chat = start(contacts, ChatActivity.class);
        ChatActivity old = chat.get();
        chat.recreate();    // e.g. the device turned
        EMClient.getInstance().reportDisconnected(EMError.CONNECTION_CONFLICT);
        List<Context> owners = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            owners.add(((ContextWrapper) d.getContext()).getBaseContext());
        }
        assertTrue(owners.contains(chat.get()));
        assertFalse(owners.contains(old));
    }

    @Test
    public void contactRowDialsOpensTheStudentAndChats() {
        ClassContactsActivity contacts = contacts(dashboard("13800000001"));
        // The second row belongs to a parent of student 2. Its phone icon starts a dial intent,
        // the row opens the student page with the student id and phone, and the chat icon opens
        // the conversation keyed by the prefixed phone.
        View row = ((ListView) contacts.findViewById(R.id.lvParent)).getChildAt(1);
        row.findViewById(R.id.ivTelephone).performClick();
        Intent dial = shadowOf(contacts).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL + " tel:13900000005", dial.getAction() + " " + dial.getDataString());
        Intent student = open(contacts, row.findViewById(R.id.llParentContact), StudentInfoActivity.class).getIntent();
        assertEquals(2, student.getIntExtra("studentId", 0));
        assertEquals("13900000005", student.getStringExtra("phoneNumber"));
        chatsWith(row, contacts, "p13900000005");
    }

    @Test
    public void approvedRequestLeavesTheListAndTheCountsDrop() {
        MainActivity main = dashboard("13800000001");
        // One request is pending at the start. Approving it must empty the approval list and store
        // PASS on the server. It must also hide the approval entry on the contacts screen and
        // clear the dashboard badge once each screen resumes.
        assertEquals("+1", text(main, R.id.tvWaitCheck));
        ClassContactsActivity contacts = contacts(main);
        ParentCheckActivity check = open(contacts, R.id.tvOperator, ParentCheckActivity.class);
        ListView rows = check.findViewById(R.id.lvParentCheck);
        waitUntil(() -> rows.getChildCount() == 1);
        assertEquals("刘思思妈妈 李梅", texts(rows).get(0));
        rows.getChildAt(0).findViewById(R.id.tvPass).performClick();
        waitForToast("审核成功");
        waitUntil(() -> rows.getChildCount() == 0);
        assertEquals("PASS", StubServer.state().parent(2).checkState);
        comeBackTo(contacts);
        assertEquals(View.GONE, contacts.findViewById(R.id.tvOperator).getVisibility());
        waitUntil(() -> ((ListView) contacts.findViewById(R.id.lvParent)).getChildCount() == 4);
        comeBackTo(main);
        assertEquals(View.GONE, main.findViewById(R.id.tvWaitCheck).getVisibility());
    }

    @Test
    public void rejectedRequestCarriesTheChosenReason() {
        ParentCheckActivity check = open(contacts(dashboard("13800000001")), R.id.tvOperator, ParentCheckActivity.class);
        ListView rows = check.findViewById(R.id.lvParentCheck);
        waitUntil(() -> rows.getChildCount() == 1);
        rows.getChildAt(0).findViewById(R.id.ivUnPass).performClick();
        Dialog reasons = ShadowDialog.getLatestDialog();
        RadioButton reason = reasons.findViewById(R.id.rbReason2);
        // The second reason is chosen, and the stored opinion must equal the radio button's own
        // text, so the check does not depend on the reason's wording.
        reason.performClick();
        reasons.findViewById(R.id.tvSave).performClick();
        waitForToast("审核成功");
        assertEquals("REJECT", StubServer.state().parent(2).checkState);
        assertEquals(reason.getText().toString(), StubServer.state().checkOpinions.get(2));
    }

    @Test
    public void searchFindsSavedParentsAndOpensTheStudentWithPhoneAndClass() {
        ClassContactsActivity contacts = contacts(dashboard("13800000001"));
        // Focusing the search field opens the search screen instead of typing in place. A
        // one-character keyword finds one parent, and that row leads to the student page, whose
        // class circle link must carry class 1.
        contacts.findViewById(R.id.etSearchKey).requestFocus();
        SearchContactActivity search = next(contacts, SearchContactActivity.class);
        ((EditText) search.findViewById(R.id.tvKeyword)).setText("刘");
        ListView rows = search.findViewById(R.id.lvOrg);
        waitUntil(() -> rows.getVisibility() == View.VISIBLE && rows.getChildCount() == 1);
        assertEquals(Arrays.asList("刘伟", "聊天", "电话"), texts(rows));
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        StudentInfoActivity student = next(search, StudentInfoActivity.class);
        waitUntil(() -> text(student, R.id.tvContactsName).equals("刘思思"));
        assertEquals("13900000005", text(student, R.id.tvTelephone));
        ClassCircleActivity circle = open(student, R.id.lyClassCircle, ClassCircleActivity.class);
        assertEquals(1, ((Clazz) circle.getIntent().getSerializableExtra("class")).getClassId());
        chatsWith(rows.getChildAt(0), search, "p13900000005");
    }
}
