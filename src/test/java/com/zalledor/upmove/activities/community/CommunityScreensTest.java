/*
 * Runs the community screens as a user would, against the server that TestHost starts, with each
 * test registering users tagged by m_tag. Lists are read through their adapters: row() builds each
 * item's view, finds one by its text and notes its position in a tag that click() needs, and
 * awaitRow() polls until the asynchronous load has delivered the row. next() takes the intent that
 * a screen just started and builds that activity from it, so a test walks from screen to screen as
 * taps would. After a screen sends something, pause and resume make the earlier screen load its
 * list again.
 */
package com.zalledor.upmove.activities.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalledor.upmove.R;
import com.zalledor.upmove.TestHost;
import com.zalledor.upmove.activities.community.CommunityMyMessageListAc.FOLDER;
import com.zalledor.upmove.data.api.CommunityMessage;
import com.zalledor.upmove.data.api.MyMessage;
import com.zalledor.upmove.data.parameter.RegisterParameter;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;

/** The community screens as a user runs them, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class CommunityScreensTest
{
	private Application m_app;
	private UpmoveApiGateway m_gw;
	/**
	 * Six characters of a random UUID, appended to nicknames and posted texts so that each run
	 * finds its own entries among older ones.
	 */
	private final String m_tag = UUID.randomUUID().toString().substring(0, 6);

	@Before
	public void setUp()
	{
		TestHost.startServer();
		m_app = TestHost.prepare();
		m_gw = TestHost.gateway();
	}

	/** Registers a new user (the gateway logs it in) and returns its nickname. */
	private String register(String _nick)
	{
		String nick = _nick + m_tag;
		// Registering logs the new user in, so the user registered last is the one that acts.
		assertEquals(0, m_gw.registerUser(m_app, new RegisterParameter(nick + "@example.org", 0, false, nick, "geheim", null, 1)));
		return nick;
	}

	private void login(String _nick)
	{
		assertTrue(m_gw.changeUserLogin(m_app, _nick + "@example.org", "geheim"));
	}

	static void await(BooleanSupplier _cond)
	{
		assertTrue("timed out", TestHost.waitUntil(_cond));
	}

	/** The row the list's adapter draws for the item whose text view holds the text, or null. */
	static View row(ListView _list, int _textId, String _text)
	{
		// Rows come fresh from the adapter with no view to recycle, so they show its current data
		// whether or not the list has been laid out.
		for (int i = 0; i < _list.getAdapter().getCount(); i++) {
			View v = _list.getAdapter().getView(i, null, _list);
			if (_text.equals(((TextView) v.findViewById(_textId)).getText().toString())) {
				// The position is kept on the row because click() needs it and the view itself
				// does not know it.
				v.setTag(R.id.li_comm_root, i);
				return v;
			}
		}
		return null;
	}

	static View awaitRow(ListView _list, int _textId, String _text)
	{
		// The lambda can only answer true or false, so the row is built once more after the wait.
		await(() -> row(_list, _textId, _text) != null);
		return row(_list, _textId, _text);
	}

	static void click(ListView _list, View _row)
	{
		// Only rows from row() carry this tag; for any other view the tag is null and unboxing it
		// throws.
		int pos = (Integer) _row.getTag(R.id.li_comm_root);
		_list.performItemClick(_row, pos, pos);
	}

	static String text(Activity _a, int _id)
	{
		return ((TextView) _a.findViewById(_id)).getText().toString();
	}

	static String text(View _v, int _id)
	{
		return ((TextView) _v.findViewById(_id)).getText().toString();
	}

	static void type(Activity _a, int _id, String _text)
	{
		((EditText) _a.findViewById(_id)).setText(_text);
	}

	static <T extends Activity> ActivityController<T> next(Activity _from, Class<T> _class)
	{
		// Robolectric hands out each started intent once, so a second call sees the next intent or
		// null.
		Intent i = shadowOf(_from).getNextStartedActivity();
		assertNotNull(i);
		assertEquals(_class.getName(), i.getComponent().getClassName());
		// Building the activity from that intent keeps its extras, such as the folder or category.
		return Robolectric.buildActivity(_class, i).setup();
	}

	static void layout(View _v)
	{
		// A list creates child views only once it is measured and laid out; 480 by 800 px is
		// enough room for the rows these tests read.
		_v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		_v.layout(0, 0, 480, 800);
	}

	static int[] stars(View _row)
	{
		LinearLayout lay = (LinearLayout) _row.findViewById(R.id.rating_lay_ref);
		int[] ids = { R.id.star1, R.id.star2, R.id.star3, R.id.star4, R.id.star5 };
		int[] res = new int[5];
		for (int i = 0; i < 5; i++) {
			// Each star is compared by the drawable resource it was created from.
			res[i] = shadowOf(((ImageView) lay.findViewById(ids[i])).getDrawable()).getCreatedFromResId();
		}
		return res;
	}

	@Test
	public void communityTabListsMessagesWithAuthorRatingAndTitle()
	{
		String own = register("leser");
		assertTrue(m_gw.createBlog("Neu hier " + m_tag));
		// Switches to an existing account whose messages show a title and a rating.
		assertTrue(m_gw.changeUserLogin(m_app, "gipfel@example.org", "alpen123"));
		assertTrue(m_gw.createBlog("Sonne am Gipfel " + m_tag));

		CommunityMsgListAc ac = Robolectric.buildActivity(CommunityMsgListAc.class).setup().get();
		ListView list = (ListView) ac.findViewById(R.id.community_list);
		View rated = awaitRow(list, R.id.li_comm_message, "Sonne am Gipfel " + m_tag);
		assertEquals("Gipfelstürmer", text(rated, R.id.li_comm_title));
		int f = R.drawable.star_full, h = R.drawable.star_half, e = R.drawable.star_empty;
		// That account's rating draws four full stars and a half one.
		assertEquals(f + "," + f + "," + f + "," + f + "," + h, join(stars(rated)));

		// a recycled row of a user without rating shows five empty stars
		int pos = (Integer) row(list, R.id.li_comm_message, "Neu hier " + m_tag).getTag(R.id.li_comm_root);
		// Passing the rated row as the view to recycle checks that the adapter resets all five
		// stars for a user without a rating instead of keeping the old ones.
		View recycled = list.getAdapter().getView(pos, rated, list);
		assertEquals(own, text(recycled, R.id.li_comm_title));
		assertEquals(e + "," + e + "," + e + "," + e + "," + e, join(stars(recycled)));
	}

	static String join(int[] _a)
	{
		StringBuilder b = new StringBuilder();
		for (int i : _a) {
			// The comma goes before every number but the first, so {3, 4} gives "3,4".
			b.append(b.length() > 0 ? "," : "").append(i);
		}
		return b.toString();
	}

	@Test
	public void forumBrowsesToATopicAnswersItAndOpensANewTopic()
	{
		register("forum");
		ActivityController<CommunityForumListAc> forumCtl = Robolectric.buildActivity(CommunityForumListAc.class).setup();
		CommunityForumListAc forum = forumCtl.get();
		ListView list = (ListView) forum.findViewById(R.id.community_list);
		// The forum goes from areas to categories to topics, and each click replaces the list's
		// content.
		click(list, awaitRow(list, R.id.li_comm_title, "Mountainbike"));
		click(list, awaitRow(list, R.id.li_comm_title, "Touren"));
		awaitRow(list, R.id.li_comm_title, "Trails am Gardasee");
		// BACK goes up a level at a time and leaves the screen from the areas only
		forum.onBackPressed();
		// "Technik" showing again means the list is back at the level above the topics.
		awaitRow(list, R.id.li_comm_title, "Technik");
		forum.onBackPressed();
		click(list, awaitRow(list, R.id.li_comm_title, "Mountainbike"));
		assertFalse(forum.isFinishing());
		click(list, awaitRow(list, R.id.li_comm_title, "Touren"));
		click(list, awaitRow(list, R.id.li_comm_title, "Trails am Gardasee"));

		ActivityController<TopicDetailAc> topicCtl = next(forum, TopicDetailAc.class);
		TopicDetailAc topic = topicCtl.get();
		assertEquals("Trails am Gardasee", text(topic, R.id.title_txt));
		ListView answers = (ListView) topic.findViewById(R.id.answers_list);
		awaitRow(answers, R.id.message_description_txt, "Welche Trails könnt ihr rund um Riva empfehlen?");
		topic.findViewById(R.id.action_btn).performClick();
		TopicCreateAc answer = next(topic, TopicCreateAc.class).get();
		type(answer, R.id.subject_edt, "Re: Trails");
		type(answer, R.id.message_edt, "Der Ponale " + m_tag);
		answer.findViewById(R.id.create_btn).performClick();
		await(answer::isFinishing);
		// Pausing and resuming makes the topic reload its answers, where the new one must now
		// appear.
		topicCtl.pause().resume();
		awaitRow(answers, R.id.message_description_txt, "Der Ponale " + m_tag);

		// a new topic in the category, listed when the forum comes back
		assertEquals(View.VISIBLE, forum.findViewById(R.id.action_btn).getVisibility());
		forum.findViewById(R.id.action_btn).performClick();
		TopicCreateAc create = next(forum, TopicCreateAc.class).get();
		// The new-topic screen receives the category that the forum shows as an extra.
		assertEquals(11, create.getIntent().getIntExtra(TopicCreateAc.CATEGORY_ID_EXTRA, -1));
		type(create, R.id.subject_edt, "Neues Thema " + m_tag);
		type(create, R.id.message_edt, "Wer kommt mit?");
		create.findViewById(R.id.create_btn).performClick();
		await(create::isFinishing);
		forumCtl.pause().resume();
		awaitRow(list, R.id.li_comm_title, "Neues Thema " + m_tag);
	}

	@Test
	public void forumKeepsLockedTopicsAndEmptyOrAnonymousPostsOut()
	{
		CommunityForumListAc forum = Robolectric.buildActivity(CommunityForumListAc.class).setup().get();
		ListView list = (ListView) forum.findViewById(R.id.community_list);
		// At the area level there is nothing to post into, so the button is hidden.
		assertEquals(View.GONE, forum.findViewById(R.id.action_btn).getVisibility());
		click(list, awaitRow(list, R.id.li_comm_title, "Allgemein"));
		click(list, awaitRow(list, R.id.li_comm_title, "Die App"));
		awaitRow(list, R.id.li_comm_title, "Forenregeln");
		// logged out: a new topic asks to log in
		forum.findViewById(R.id.action_btn).performClick();
		assertEquals(m_app.getString(R.string.login_necessary_toast), ShadowToast.getTextOfLatestToast());
		// While the user is logged out, no screen is started.
		assertEquals(null, shadowOf(forum).getNextStartedActivity());
		// a locked topic offers no answer
		click(list, row(list, R.id.li_comm_title, "Forenregeln"));
		assertEquals(View.GONE, next(forum, TopicDetailAc.class).get().findViewById(R.id.action_btn).getVisibility());

		// TopicCreateAc sends what it is given; the server refuses an empty text, the screen stays
		register("leer");
		// The category comes as an extra; only the subject is typed, so the message stays empty.
		TopicCreateAc create = Robolectric.buildActivity(TopicCreateAc.class,
				new Intent(m_app, TopicCreateAc.class).putExtra(TopicCreateAc.CATEGORY_ID_EXTRA, 31)).setup().get();
		type(create, R.id.subject_edt, "Ohne Text");
		create.findViewById(R.id.create_btn).performClick();
		// Sending runs asynchronously, so the test waits for the failure toast before checking
		// that the screen stayed open.
		await(() -> m_app.getString(R.string.sending_failed_toast).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(create.isFinishing());
		// without any id the screen closes at once
		assertTrue(Robolectric.buildActivity(TopicCreateAc.class).setup().get().isFinishing());
	}

	@Test
	public void privateMessagesAreWrittenToAPickedUserAndReadByIt()
	{
		String reader = register("empf");
		String writer = register("send");

		CommunityMyMessageAc folders = Robolectric.buildActivity(CommunityMyMessageAc.class).setup().get();
		ListView folderList = (ListView) folders.findViewById(R.id.community_list);
		// The writer was registered last and so is logged in as the sender.
		click(folderList, row(folderList, R.id.li_comm_title, m_app.getString(R.string.folder_new_msg)));
		CommunityMyMessageCreateAc create = next(folders, CommunityMyMessageCreateAc.class).get();
		create.findViewById(R.id.choose_receiver_txt).performClick();
		CommunitySearchUsersAc search = next(create, CommunitySearchUsersAc.class).get();
		ListView users = (ListView) search.findViewById(R.id.user_list);
		EditText field = (EditText) search.findViewById(R.id.friend_search_field);
		field.setText(reader);
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		View hit = awaitRow(users, R.id.li_comm_nickname, reader);
		// A search by the full tagged nickname finds exactly one user.
		assertEquals(1, users.getAdapter().getCount());
		// The list is laid out before the click so that its first child exists and the row drawn
		// again can be read from it.
		layout(users);
		click(users, hit);
		// the picked row is drawn anew with its mark
		layout(users);
		assertEquals(View.VISIBLE, users.getChildAt(0).findViewById(R.id.li_comm_user_selected).getVisibility());
		search.findViewById(R.id.choose_receivers_btn).performClick();
		// Confirming the pick closes the search and fills the receiver field, which the test waits
		// for.
		await(() -> reader.equals(text(create, R.id.choose_receiver_txt)));
		type(create, R.id.subject_edt, "Tour am Sonntag");
		type(create, R.id.message_edt, "Kommst du mit? " + m_tag);
		create.findViewById(R.id.send_btn).performClick();
		await(create::isFinishing);

		CommunityMyMessageListAc sent = Robolectric.buildActivity(CommunityMyMessageListAc.class,
				new Intent(m_app, CommunityMyMessageListAc.class).putExtra(CommunityMyMessageListAc.FOLDER_EXTRA, FOLDER.OUTGOING)).setup().get();
		// In the outbox the message column shows the receiver and the title shows the subject.
		View out = awaitRow((ListView) sent.findViewById(R.id.my_messages_list), R.id.li_comm_message, reader);
		assertEquals("Tour am Sonntag", text(out, R.id.li_comm_title));

		// Logging in as the reader makes the folder screen, still open, show that user's inbox.
		login(reader);
		click(folderList, row(folderList, R.id.li_comm_title, m_app.getString(R.string.folder_incoming_msg)));
		ActivityController<CommunityMyMessageListAc> inCtl = Robolectric.buildActivity(CommunityMyMessageListAc.class,
				shadowOf(folders).getNextStartedActivity()).setup();
		ListView inbox = (ListView) inCtl.get().findViewById(R.id.my_messages_list);
		View unread = awaitRow(inbox, R.id.li_comm_message, writer);
		int blue = m_app.getResources().getColor(R.color.upmove_blue);
		// An unread message draws its title in the app's blue.
		assertEquals(blue, ((TextView) unread.findViewById(R.id.li_comm_title)).getCurrentTextColor());
		click(inbox, unread);
		CommunityMyMessageDetailAc detail = next(inCtl.get(), CommunityMyMessageDetailAc.class).get();
		assertEquals("Kommst du mit? " + m_tag, text(detail, R.id.message_description_txt));
		assertEquals(writer, text(detail, R.id.user_title_txt));
		// Opening the message marks it as read on the server; the test waits until the gateway
		// reports a read date.
		await(() -> {
			MyMessage[] m = m_gw.getMyMessages(false, null);
			return m.length == 1 && m[0].getDateRead() != null;
		});
		inCtl.pause().resume();
		// After the reload the title is drawn in another colour.
		await(() -> ((TextView) inbox.getAdapter().getView(0, null, inbox).findViewById(R.id.li_comm_title)).getCurrentTextColor() != blue);

		// the writer is now among the reader's friends, listed before any search
		CommunitySearchUsersAc friends = Robolectric.buildActivity(CommunitySearchUsersAc.class).setup().get();
		awaitRow((ListView) friends.findViewById(R.id.user_list), R.id.li_comm_nickname, writer);
	}

	@Test
	public void aNewUserSearchDropsEarlierPicks()
	{
		String a = register("wahl");
		register("such");
		CommunitySearchUsersAc search = Robolectric.buildActivity(CommunitySearchUsersAc.class).setup().get();
		ListView users = (ListView) search.findViewById(R.id.user_list);
		EditText field = (EditText) search.findViewById(R.id.friend_search_field);
		field.setText(a);
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// The first search picks a user; the second search must show its rows without that mark.
		click(users, awaitRow(users, R.id.li_comm_nickname, a));
		field.setText("gipfelst");
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		View other = awaitRow(users, R.id.li_comm_nickname, "Gipfelstürmer");
		assertEquals(View.INVISIBLE, other.findViewById(R.id.li_comm_user_selected).getVisibility());
	}

	@Test
	public void blogPostsAnEntryAndRefusesAnEmptyOne()
	{
		register("blog");
		CommunityBlogAc blog = Robolectric.buildActivity(CommunityBlogAc.class).setup().get();
		blog.findViewById(R.id.create_btn).performClick();
		// An empty entry only raises a toast, and nothing is sent.
		assertEquals(m_app.getString(R.string.empty_msg), ShadowToast.getTextOfLatestToast());
		type(blog, R.id.blog_edt, "Erster Schnee " + m_tag);
		blog.findViewById(R.id.create_btn).performClick();
		// The new entry is looked for among the community messages that the gateway fetches, until
		// its title appears.
		await(() -> {
			for (CommunityMessage m : m_gw.getCommunityMessages(null)) {
				if (("Erster Schnee " + m_tag).equals(m.getTitle())) {
					return true;
				}
			}
			return false;
		});
	}
}
