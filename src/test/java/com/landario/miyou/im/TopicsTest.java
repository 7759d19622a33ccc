/*
 * Robolectric tests of browsing, adding and joining topics. M_Topics lists the categories, opens
 * one to list its topics page by page, and leads on to M_T_AddTopics, M_T_Lookup, M_T_L_Users and
 * Pu_Join_Topics. The test starts each of those screens itself from the intent the previous screen
 * sent. Each step polls with waitFor on a list count, a button label or a toast before going on.
 * The first test leaves its join in server.joins. The second removes topics from server.topics and
 * restores them in finally.
 */
package com.landario.miyou.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.landario.miyou.im.dao.impl.WebDaoImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Topics (M_Topics and the screens it opens). */
@RunWith(RobolectricTestRunner.class)
public class TopicsTest extends AppTestBase {
    /**
     * Exactly 80 copies of one character: new char[80] is all '\0', and each is replaced. The
     * content check below accepts this length and judges only the title.
     */
    static final String LONG_TEXT = new String(new char[80]).replace('\0', '字');

    /**
     * Gets the row view from the adapter and clicks it, with the position used as both position
     * and id, as a tap on that row would.
     */
    private static void click(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /**
     * Adapter items are maps; this reads one key of the row at the given position.
     */
    private static Object field(ListView list, int position, String key) {
        return ((Map<?, ?>) list.getAdapter().getItem(position)).get(key);
    }

    @Test
    public void categoriesTopicsAddAndDetail() throws Exception {
        String me = signUp(newPhone(), "secret1");
        M_Topics topics = start(M_Topics.class, new Intent()).get();
        ListView list = (ListView) topics.findViewById(R.id.topic_list_list);
        // The list first shows 4 category rows with the add button hidden. Opening one makes the
        // add button visible.
        waitFor(() -> list.getAdapter().getCount() == 4);
        assertEquals(View.GONE, topics.findViewById(R.id.topic_list_add).getVisibility());
        click(list, 0);
        waitFor(() -> topics.findViewById(R.id.topic_list_add).getVisibility() == View.VISIBLE);

        topics.findViewById(R.id.topic_list_add).performClick();
        // M_Topics only sends the intent; the test starts M_T_AddTopics from it.
        M_T_AddTopics add = start(M_T_AddTopics.class, shadowOf(topics).getNextStartedActivity()).get();
        ((EditText) add.findViewById(R.id.topic_save_topic_title)).setText("周末爬山");
        ((EditText) add.findViewById(R.id.topic_save_topic_content)).setText(LONG_TEXT);
        // A four-character title with 80 characters of content is refused with a toast. The
        // five-character title below is accepted, the screen finishes and the success toast shows.
        add.findViewById(R.id.topic_save_topic_submit).performClick();
        assertEquals("标题不得少于5个字，详情介绍不得少于80个字，请认真输入", ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(R.id.topic_save_topic_title)).setText("周末去爬山");
        add.findViewById(R.id.topic_save_topic_submit).performClick();
        waitFor(add::isFinishing);
        assertEquals("恭喜您，提交成功", ShadowToast.getTextOfLatestToast());

        // Return goes back to the categories, hiding add. Reopening the first category then waits
        // until its topics, with parentId "1", are listed.
        topics.findViewById(R.id.topic_list_return_btn).performClick();
        waitFor(() -> topics.findViewById(R.id.topic_list_add).getVisibility() == View.GONE);
        click(list, 0);
        waitFor(() -> list.getAdapter().getCount() > 1 && "1".equals(field(list, 0, "parentId")));
        int mine = -1;
        // The last row is left out of the search. The row created by this user is the one opened.
        for (int i = 0; i < list.getAdapter().getCount() - 1; i++) {
            if (me.equals(field(list, i, "createUserPhone"))) mine = i;
        }
        click(list, mine);
        // The detail intent carries topicId, which is reused below to check the join key, the chat
        // room id and the joined-topic list.
        Intent detail = shadowOf(topics).getNextStartedActivity();
        String topicId = detail.getStringExtra("topicId");
        M_T_Lookup lookup = start(M_T_Lookup.class, detail).get();
        Button join = (Button) lookup.findViewById(R.id.topic_btn_join_now);
        // The join button switches between the join and cancel labels, and after the first join
        // the server holds me>topicId. The test ends joined so that the joiner list and
        // joined-topic list below are not empty.
        waitFor(() -> "报名参加".equals(join.getText().toString()));
        join.performClick();
        waitFor(() -> "取消报名".equals(join.getText().toString()));
        assertTrue(server.joins.contains(me + ">" + topicId));
        join.performClick();
        waitFor(() -> "报名参加".equals(join.getText().toString()));
        join.performClick();
        waitFor(() -> "取消报名".equals(join.getText().toString()));

        lookup.findViewById(R.id.topic_btn_chat_now).performClick();
        // The group chat id is "room_p" plus the topicId. The creator button opens a chat with the
        // creator, who is this user.
        assertEquals("room_p" + topicId, shadowOf(lookup).getNextStartedActivity().getStringExtra("CHAT_FORM_ID"));
        lookup.findViewById(R.id.topic_btn_look_creater).performClick();
        assertEquals(me, shadowOf(lookup).getNextStartedActivity().getStringExtra("CHAT_FORM_ID"));
        lookup.findViewById(R.id.topic_btn_look_joiner).performClick();
        // The port is set to 1 before the joiner list loads, so its first load gives the
        // no-joiners toast. After pointAtStandIn, the next-page button loads again and shows two
        // rows: this user and the last row.
        sp.edit().putInt("CACHE_SERVER_PORT", 1).commit();
        M_T_L_Users joiners = start(M_T_L_Users.class, shadowOf(lookup).getNextStartedActivity()).get();
        ListView joinList = (ListView) joiners.findViewById(R.id.black_list_list);
        waitFor(() -> "暂时还没有报名哦！".equals(ShadowToast.getTextOfLatestToast()));
        pointAtStandIn();
        joiners.findViewById(R.id.list_foot_next_btn).performClick();
        waitFor(() -> joinList.getAdapter().getCount() == 2);
        click(joinList, 0);
        assertEquals(me, shadowOf(joiners).getNextStartedActivity().getStringExtra("userPhone"));

        // This user's joined topics have two rows, the joined topic and a last row that is not
        // enabled. The topic row opens the same topicId.
        Pu_Join_Topics joined = start(Pu_Join_Topics.class, new Intent().putExtra("userPhone", me).putExtra("userName", "我")).get();
        ListView joinedList = (ListView) joined.findViewById(R.id.topic_list_list);
        waitFor(() -> joinedList.getAdapter().getCount() == 2);
        assertFalse(joinedList.getAdapter().isEnabled(1));
        click(joinedList, 0);
        assertEquals(topicId, shadowOf(joined).getNextStartedActivity().getStringExtra("topicId"));
    }

    @Test
    public void topicsPageByTenAndAnEmptyPageIsAskedAgain() throws Exception {
        // Ten topics under parentId 3 are saved straight through WebDaoImpl, enough to fill one
        // page of ten.
        String creator = signUp(newPhone(), "secret1");
        WebDaoImpl web = new WebDaoImpl(sp);
        for (int i = 0; i < 10; i++) {
            web.saveTopic("旅行话题第" + i + "个", "3", "0", LONG_TEXT);
        }
        M_Topics topics = start(M_Topics.class, new Intent()).get();
        ListView list = (ListView) topics.findViewById(R.id.topic_list_list);
        waitFor(() -> list.getAdapter().getCount() == 4);
        // Row 2 is the category of those topics. Its first page brings 10 topics plus the last
        // row, 11 in all.
        click(list, 2);
        waitFor(() -> list.getAdapter().getCount() == 11);
        // The next page adds one topic to the list instead of replacing it, giving 12 rows. The
        // page after that is empty: it shows a toast, and page is expected to stay at 2 rather
        // than move past the empty page.
        topics.findViewById(R.id.list_foot_next_btn).performClick();
        waitFor(() -> list.getAdapter().getCount() == 12);
        topics.findViewById(R.id.list_foot_next_btn).performClick();
        waitFor(() -> "暂时就这些了".equals(ShadowToast.getTextOfLatestToast()));
        int page = org.robolectric.util.ReflectionHelpers.getField(topics, "page");
        assertEquals(2, page);

        // Every parentId 2 topic is taken off the server for the rest of this test and put back in
        // finally, so later tests still see them.
        List<JSONObject> food = new ArrayList<>();
        for (JSONObject t : server.topics) {
            if ("2".equals(t.getString("parentId"))) food.add(t);
        }
        server.topics.removeAll(food);
        try {
            topics.findViewById(R.id.topic_list_return_btn).performClick();
            waitFor(() -> list.getAdapter().getCount() == 4);
            // The test relies on row 1 being the category whose topics were removed. It expects
            // the no-topics toast, only the last row left, and the add button shown.
            click(list, 1);
            waitFor(() -> "不好意思，没有哦".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(1, list.getAdapter().getCount());
            assertEquals(View.VISIBLE, topics.findViewById(R.id.topic_list_add).getVisibility());
        } finally {
            server.topics.addAll(food);
        }
    }
}
