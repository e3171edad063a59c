/*
 * Walks the part-time job features end to end: the tab-2 list with paging, refresh and filters; a
 * job's details; signing up, with its login and profile checks; the Mine tab's sign-ups by state;
 * and joining and leaving a group. Server state is set through JobApi, Users and CreditApi before
 * or between UI steps and read back afterwards to confirm what the app sent. tab2() and pick() are
 * the shared steps for reaching the tab and choosing a filter option.
 */
package com.obvador.xiaomi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obvador.xiaomi.pages.AddOrganize;
import com.obvador.xiaomi.pages.BaiDuLocationPage;
import com.obvador.xiaomi.pages.GroupDetailsPage;
import com.obvador.xiaomi.pages.GroupMissionPage;
import com.obvador.xiaomi.pages.LoginPage;
import com.obvador.xiaomi.pages.MainSecondPage;
import com.obvador.xiaomi.pages.MyPartTimePage;
import com.obvador.xiaomi.pages.OurSchoolGroupPage;
import com.obvador.xiaomi.pages.PartTimeDetailsPage;
import com.obvador.xiaomi.pages.PerfectInformationOne;
import com.obvador.xiaomi.pages.WebViewPage;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stubserver.CreditApi;
import stubserver.JobApi;
import stubserver.StubServer;
import stubserver.Users;

/** Part-time jobs (tab 2 and the Mine tab's 我的兼职) and student groups, against the stand-in server. */
public class JobTest extends AppHarness {

	@Test
	public void jobListPagesRefreshesAndFilters() throws Exception {
		tab2();
		ListView list = view(R.id.listview);
		// Ten rows make one page; load-more below adds the remaining two.
		assertEquals(10, list.getCount());
		assertFalse("the group button is for logged-in users", view(R.id.groupWork).isShown());
		assertFalse(view(R.id.nullLoan).isShown());
		assertEquals("超市周末促销员", text(row(list, 0), R.id.huoText));
		// The signed-up count and the needed count of job 101, which start at 2 of 6.
		assertEquals("2 /6人", text(row(list, 0), R.id.renText));
		assertEquals("¥120 天", text(row(list, 0), R.id.monText));

		list.setSelection(9);
		settle();
		drag(view(R.id.freshLayout), 100, 200, 100, -200);
		assertEquals("load-more brings the second page", 12, list.getCount());

		// Another user signs up on the server only, so the refreshed first row must read 3 instead
		// of 2.
		JobApi.signUp(Users.create("13900000009", "abc123"), 101);
		list.setSelection(0);
		settle();
		drag(view(R.id.freshLayout), 100, 30, 100, 430);
		assertEquals("a refresh starts again at page 1", 10, list.getCount());
		assertEquals("3 /6人", text(row(list, 0), R.id.renText));

		pick(R.id.contentFrame, "教育培训");
		assertTrue(view(R.id.contentFrame).isSelected());
		assertEquals(2, list.getCount());
		assertEquals("初中数学家教", text(row(list, 0), R.id.huoText));
		assertEquals("英语口语陪练", text(row(list, 1), R.id.huoText));
		// The option text ends with a space and pick() compares with equals, so it must be written
		// exactly.
		pick(R.id.timeFrame, "8小时以上 ");
		// The filters combine, and no education job matches this time option.
		assertEquals(0, list.getCount());
		assertTrue("nothing matches both filters", view(R.id.nullLoan).isShown());
	}

	@Test
	public void detailsShowTheJobItsMapAndTheContract() throws Exception {
		tab2();
		tapRow(view(R.id.listview), 0);
		top(PartTimeDetailsPage.class);
		assertEquals("超市周末促销员", text(R.id.partName));
		assertEquals("上海市徐汇区漕溪北路88号", text(R.id.areaText));
		assertEquals("日结", text(R.id.payMode));
		assertEquals("09:00-12:00    13:00-17:00\n", text(R.id.workTime));
		DateTimeFormatter day = DateTimeFormatter.ofPattern("MM月dd日");
		// A job starting three days from today and lasting two days spans today+3 to today+4, each
		// formatted as MM月dd日.
		assertEquals("starts in 3 days, for 2 days", LocalDate.now().plusDays(3).format(day) + "-" + LocalDate.now().plusDays(4).format(day), text(R.id.timeText));

		click(R.id.locationFrame);
		top(BaiDuLocationPage.class);
		assertEquals("经度：121.4365    纬度：31.1883", text(R.id.contentText));
		back();

		TextView agree = view(R.id.agreeText);
		((Spanned) agree.getText()).getSpans(0, agree.length(), ClickableSpan.class)[0].onClick(agree);
		settle();
		top(WebViewPage.class);
	}

	@Test
	public void signingUpOpensMySignUps() throws Exception {
		Users.User user = login("13800000001");
		// School and city complete the profile, so this sign-up goes through; the next test omits
		// them.
		user.info.put("school", "北京大学").put("city", "北京市");
		tab2();
		tapRow(view(R.id.listview), 1);
		// Without the agreement ticked, commit only toasts.
		click(R.id.commitBttn);
		assertEquals("请阅读并同意《兼职合同协议书》", toast());
		click(R.id.agreeImage);
		click(R.id.commitBttn);
		top(MyPartTimePage.class);
		assertTrue(shows("初中数学家教"));
		assertEquals(JobApi.SIGNED, JobApi.state(user.id, 102));
		// One sign-up gives 1, so job 102 had none before it.
		assertEquals(1, JobApi.job(102).getInt("sign_up_number"));

		back();
		top(PartTimeDetailsPage.class);
		click(R.id.commitBttn);
		assertEquals("您已报名该兼职", toast());
	}

	@Test
	public void signUpNeedsALoginAndACompleteProfile() throws Exception {
		tab2();
		tapRow(view(R.id.listview), 0);
		click(R.id.agreeImage);
		click(R.id.commitBttn);
		top(LoginPage.class);
		assertEquals("登录已失效，请重新登录", toast());
		// A logged-out attempt changes nothing on the server: job 101 keeps its starting 2.
		assertEquals(2, JobApi.job(101).getInt("sign_up_number"));

		Users.User user = login("13800000002");
		back();
		top(PartTimeDetailsPage.class);
		// This user has no school, so commit leads to PerfectInformationOne instead of signing up.
		click(R.id.commitBttn);
		top(PerfectInformationOne.class);
		assertEquals("no school yet: not signed up", -1, JobApi.state(user.id, 101));
	}

	@Test
	public void mySignUpsByStateCancelAndDelete() throws Exception {
		Users.User user = login("13800000003");
		JobApi.signUp(user, 101);
		JobApi.signUp(user, 103);
		JobApi.signUp(user, 111);
		// Job 103 is moved to HIRED directly on the server, which leaves 101 and 111 signed.
		JobApi.setState(user.id, 103, JobApi.HIRED);
		launch();
		click(agent.getTopInstance().findViewById(R.id.menu_fourth));
		click(R.id.partTimeFrame);
		top(MyPartTimePage.class);
		ListView list = view(R.id.listView);
		assertEquals("the first load asks for the signed ones", 2, list.getCount());
		click(R.id.chemFrame);
		assertEquals(1, list.getCount());
		assertEquals("图书馆整理书架", text(row(list, 0), R.id.titleText));
		click(R.id.allFrame);
		assertEquals(3, list.getCount());
		assertEquals("奶茶店店员", text(row(list, 0), R.id.titleText));

		// This job starts within 24 hours, so cancel only toasts.
		click(row(list, 0).findViewById(R.id.cancleText));
		assertEquals("开始前24小时内不可取消", toast());
		// Cancelling a hired job opens a confirm dialog; even after confirming, the state stays
		// HIRED.
		click(row(list, 1).findViewById(R.id.cancleText));
		View yes = agent.findViewById(R.id.seeBtn);
		assertTrue("hired: the dialog asks", yes.isShown());
		click(yes);
		assertFalse(yes.isShown());
		assertEquals(JobApi.HIRED, JobApi.state(user.id, 103));

		// Job 101 started at 2 and this user's sign-up made 3; the cancel brings the count back to
		// 2, and the row shows status 3.
		click(row(list, 2).findViewById(R.id.cancleText));
		assertEquals(JobApi.OVER, JobApi.state(user.id, 101));
		assertEquals("3", text(row(list, 2), R.id.statusText));
		assertEquals(2, JobApi.job(101).getInt("sign_up_number"));
		// A second cancel of an ended sign-up is refused.
		click(row(list, 2).findViewById(R.id.cancleText));
		assertEquals("您没有报名该兼职", toast());

		View row = row(list, 2);
		// Swiping left across the middle of the row, from x 280 to 40, slides the delete button
		// into view.
		float y = row.getTop() + row.getHeight() / 2f;
		drag(list, 280, y, 40, y);
		assertTrue("swiped open", row.getScrollX() > 0);
		click(row.findViewById(R.id.deleteBtn));
		assertEquals("删除成功", toast());
		assertEquals(2, list.getCount());
		// Deleting removes the record, so the state reads -1, as for a job never signed up for.
		assertEquals(-1, JobApi.state(user.id, 101));
	}

	@Test
	public void joiningAGroupBringsItsTasksToTab2() throws Exception {
		Users.User user = login("13800000004");
		user.info.put("school", "北京大学").put("city", "北京市");
		tab2();
		assertEquals("加入组织", text(R.id.groupWork));
		click(R.id.groupWork);
		click(agent.findViewById(R.id.rightBttn));
		top(AddOrganize.class);
		// The city, all and school lists hold 3, 4 and 2 groups; the loop leaves the school list
		// open for the steps that follow.
		int[] frames = {R.id.cityFrame, R.id.allFrame, R.id.schoolFrame};
		String[] titles = {"本市组织", "所有组织", "本校组织"};
		int[] counts = {3, 4, 2};
		for (int i = 0; i < frames.length; i++) {
			click(frames[i]);
			top(OurSchoolGroupPage.class);
			assertEquals(titles[i], text(R.id.titleText));
			assertEquals(counts[i], ((ListView) view(R.id.listView)).getCount());
			if (i < 2) {
				back();
			}
		}
		// a login that the group's details ask for only reloads them; it joins nothing
		Users.login(user);
		tapRow(view(R.id.listView), 0);
		top(LoginPage.class);
		type(R.id.phoneEdit, "13800000004");
		type(R.id.passwordEdit, "abc123");
		click(R.id.loginBttn);
		top(GroupDetailsPage.class);
		assertEquals(0, JobApi.groupOf(user.id));
		assertEquals("北大青年志愿者协会", text(R.id.userName));
		assertEquals("加入", text(R.id.addIn));
		click(R.id.addIn);
		assertEquals("加入成功", toast());
		top(MainSecondPage.class);
		// Joining clears every page above the main group, leaving one entry on the stack.
		assertEquals(1, agent.pagestack.size());
		assertTrue("the main group is back on screen", top().decorView.isShown());
		assertEquals(1, JobApi.groupOf(user.id));
		assertEquals("组织任务", text(R.id.groupWork));

		click(R.id.groupWork);
		top(GroupMissionPage.class);
		ListView tasks = view(R.id.listview);
		assertEquals(2, tasks.getCount());
		assertEquals("迎新志愿服务", text(row(tasks, 0), R.id.huoText));
		tapRow(tasks, 0);
		// The task's image link travels to the details page in the job_img extra.
		assertEquals(StubServer.imageUrl("job201"), top(PartTimeDetailsPage.class).getExtras().getString("job_img"));
		assertEquals("迎新志愿服务", text(R.id.partName));
		back();

		click(R.id.settingText);
		top(GroupDetailsPage.class);
		assertEquals("脱离", text(R.id.addIn));
		back();
		back();

		// the Mine tab and the profile's 我的组织 know the group
		mine();
		assertEquals("已连接组织", text(R.id.nameStatus));
		click(R.id.userImage);
		click(R.id.myGroupFrame);
		top(GroupDetailsPage.class);
		assertEquals("北大青年志愿者协会", text(R.id.userName));
		// The same button now reads 脱离 and leaves the group.
		click(R.id.addIn);
		assertEquals("已脱离组织", toast());
		assertEquals(0, JobApi.groupOf(user.id));

		// no group and the basic information complete: 我的组织 leads to the groups to join
		CreditApi.Apply apply = CreditApi.apply(user.id);
		apply.realname = "张三";
		apply.schoolid = 4;
		// The same upload is used for all three photos.
		apply.idFront = apply.idBack = apply.studentCard = StubServer.keepUpload(png());
		apply.contacts = CreditTest.contacts();
		// Two back presses leave the group details and the profile before the Mine tab is opened
		// again.
		back();
		back();
		mine();
		click(R.id.userImage);
		click(R.id.myGroupFrame);
		top(AddOrganize.class);
	}

	// ---- steps ----

	void tab2() {
		// Each call starts the app afresh through launch() and then switches to the second tab.
		launch();
		click(agent.getTopInstance().findViewById(R.id.menu_second));
		top(MainSecondPage.class);
	}

	/** opens a filter of tab 2 and picks an option of its list */
	void pick(int frame, String option) {
		click(frame);
		// The filter options live in a real Dialog, so they are taken from ShadowDialog and not
		// from the page.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		ListView options = (ListView) dialog.findViewById(R.id.listview);
		for (int i = 0; i < options.getCount(); i++) {
			// Each option view is built through the adapter, so matching does not depend on which
			// rows the dialog's list has laid out.
			View item = options.getAdapter().getView(i, null, options);
			if (text(item, R.id.title).equals(option)) {
				// There is no break, so every option with equal text is clicked; if none matches,
				// the dialog stays open and the final assertion fails.
				options.performItemClick(item, i, i);
			}
		}
		settle();
		assertFalse(dialog.isShowing());
	}
}
