/*
 * Drives the app's credit flows end to end under Robolectric through the AppHarness helpers. The
 * stub server's CreditApi, AccountApi and ShopApi records serve both as seed and as evidence. Each
 * test logs in a fresh phone number, may seed what the server already holds through holding, and
 * launches the app. It then clicks and types through the pages and asserts both the visible texts
 * and the server records those pages wrote. Helpers at the end walk the three information steps
 * and the loan application, so later tests can start where earlier ones proved the way.
 */
package com.obvador.xiaomi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.obvador.xiaomi.pages.AddBankCardPage;
import com.obvador.xiaomi.pages.ApplyAmountPage;
import com.obvador.xiaomi.pages.AuditStatePage;
import com.obvador.xiaomi.pages.AuditStatusPage;
import com.obvador.xiaomi.pages.AuditSuccessPage;
import com.obvador.xiaomi.pages.BankCardDataPage;
import com.obvador.xiaomi.pages.BankCardListPage;
import com.obvador.xiaomi.pages.ElectronSignPage;
import com.obvador.xiaomi.pages.IDCardImagePage;
import com.obvador.xiaomi.pages.ImageDeletePage;
import com.obvador.xiaomi.pages.MainFirstPage;
import com.obvador.xiaomi.pages.MainFourthPage;
import com.obvador.xiaomi.pages.MessageListPage;
import com.obvador.xiaomi.pages.MyInfoPage;
import com.obvador.xiaomi.pages.PasswordSetPage;
import com.obvador.xiaomi.pages.PerfectInformationOne;
import com.obvador.xiaomi.pages.PerfectInformationThree;
import com.obvador.xiaomi.pages.PerfectInformationTwo;
import com.obvador.xiaomi.pages.QuotaDetailPage;
import com.obvador.xiaomi.pages.StudentCardImagePage;
import com.obvador.xiaomi.pages.ThirdContactsPage;
import com.obvador.xiaomi.pages.WebViewPage;

import java.lang.reflect.Constructor;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import stubserver.AccountApi;
import stubserver.CreditApi;
import stubserver.ShopApi;
import stubserver.StubServer;
import stubserver.Users;

public class CreditTest extends AppHarness {

	/**
	 * A valid identity number that holding stores and step one accepts; the same number with a
	 * different last digit is refused.
	 */
	static final String ID = "420106199803120034";
	/**
	 * A card number the add-card page accepts; wherever a card is listed it is masked down to its
	 * last four digits, 6781.
	 */
	static final String CARD = "6214830123456781";

	/**
	 * Fills in the three information steps from an empty account, checking each field's validation
	 * and what each step writes to the server, then reopens the steps to see them reloaded.
	 */
	@Test
	public void theThreeStepsAreFilledInFromTheHomeTabAndLoadWhatTheServerHolds() {
		Users.User user = login("13800000001");
		launch();
		assertEquals("申请", text(R.id.semilBttn));
		click(R.id.semilBttn);
		top(PerfectInformationOne.class);
		assertTrue("the card is required for a loan", shows("取现银行卡"));
		// Next stays disabled while step one is empty.
		assertFalse(view(R.id.nextBttn).isEnabled());

		type(R.id.nameEdit, "Tom");
		assertEquals("the name field keeps Chinese only", "", text(R.id.nameEdit));
		type(R.id.nameEdit, "张");
		// Differs from ID only in its last digit, so the check after the name is fixed refuses it.
		type(R.id.idNumberEdit, "420106199803120035");
		click(R.id.noHas);
		top(AddBankCardPage.class);
		click(R.id.nameFrame);
		tap("中国建设银行");
		// Differs from CARD only in its last digit and is refused by the add button.
		type(R.id.bankCard, "6214830123456782");
		click(R.id.addBttn);
		assertEquals("请填写正确银行卡号", text(R.id.messageText));
		type(R.id.bankCard, CARD);
		// The field groups the typed digits in fours as they are entered.
		assertEquals("6214 8301 2345 6781", text(R.id.bankCard));
		click(R.id.addBttn);
		top(PerfectInformationOne.class);
		assertEquals("中国建设银行", text(R.id.bankName));
		assertEquals("**** **** **** 6781", text(R.id.bankId));

		// The name still holds only one character, so step one is refused for the name before the
		// identity number is checked.
		click(R.id.nextBttn);
		assertEquals("请输入真实中文姓名", toast());
		type(R.id.nameEdit, "张三");
		click(R.id.nextBttn);
		assertEquals("身份证号码有误，请重新输入", toast());
		type(R.id.idNumberEdit, ID);
		click(R.id.nextBttn);
		top(PerfectInformationTwo.class);
		// Step one has written the name, the identity number and the id of the card just added
		// into the server's application record.
		CreditApi.Apply apply = CreditApi.apply(user.id);
		assertEquals("张三", apply.realname);
		assertEquals(ID, apply.idcardnumber);
		assertEquals(CreditApi.cards(user.id).get(0).id, apply.bankid);

		click(R.id.areaFrame);
		// The area picker asks for province, city and district in turn, and the area text joins
		// the three names.
		tap("北京市");
		tap("北京市");
		tap("海淀区");
		assertEquals("北京市北京市海淀区", text(R.id.areaText));
		click(R.id.schoolFrame);
		tap("清华大学");
		click(R.id.comingFrame);
		// The entry year picked is the one before the current year, which the server record must
		// then hold.
		String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 1);
		tap(year);
		type(R.id.dromitoryEdit, "紫荆公寓5号楼302");
		click(R.id.nextBttn);
		top(PerfectInformationThree.class);
		// The stub maps the tapped school to id 2; the city and school names also land in the
		// user's info.
		assertEquals(2, apply.schoolid);
		assertEquals(Integer.parseInt(year), apply.entryyear);
		assertEquals("清华大学", user.info.optString("school"));
		assertEquals("北京市", user.info.optString("city"));
		// Step three starts with none of its two identity photos, its one student card photo or
		// its two contacts.
		assertEquals("0/2", text(R.id.idCradText));
		assertEquals("0/1", text(R.id.studentText));
		assertEquals("0/2", text(R.id.relateText));
		assertFalse(view(R.id.commitBttn).isEnabled());

		// later the steps show what the server holds
		top().closeAll();
		// settle lets the closing pages finish before the home button is clicked again.
		settle();
		click(R.id.semilBttn);
		assertEquals("张三", text(R.id.nameEdit));
		assertEquals("**** **** **** 6781", text(R.id.bankId));
		click(R.id.nextBttn);
		top(PerfectInformationTwo.class);
		assertEquals("北京市北京市海淀区", text(R.id.areaText));
		assertEquals("清华大学", text(R.id.schoolText));
		assertEquals(year, text(R.id.comingText));
		assertEquals("紫荆公寓5号楼302", text(R.id.dromitoryEdit));
	}

	/**
	 * Takes, deletes, retakes and uploads the identity and student card photos from step three,
	 * then checks that reopening the photo page shows the server's copies without uploading them
	 * again.
	 */
	@Test
	public void idCardAndStudentCardArePhotographedCroppedAndUploaded() throws Exception {
		// With false, holding seeds identity, card and school but no photos or contacts, so step
		// three starts empty.
		Users.User user = holding("13800000002", false);
		// Registers the test's MediaScanner provider under the media store authority before
		// launch, so the photo pages' media store requests reach it.
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		launch();
		toStepThree();
		click(R.id.idCardFrame);
		top(IDCardImagePage.class);
		click(R.id.sureBttn);
		assertEquals("请拍照二代身份证正反面", toast());
		click(R.id.idCardZheng);
		photograph();
		top(IDCardImagePage.class);
		// Once the front is photographed, its camera button is hidden in favour of the picture.
		assertFalse(view(R.id.idCardZheng).isShown());
		click(R.id.idZhengImage);
		top(ImageDeletePage.class);
		click(R.id.deleteImage);
		top(IDCardImagePage.class);
		assertTrue("deleted: the camera again", view(R.id.idCardZheng).isShown());
		click(R.id.idCardZheng);
		photograph();
		click(R.id.idCardFan);
		photograph();
		assertTrue(view(R.id.idFanImage).isShown());
		click(R.id.sureBttn);
		top(PerfectInformationThree.class);
		assertEquals("2/2", text(R.id.idCradText));
		CreditApi.Apply apply = CreditApi.apply(user.id);
		assertTrue(StubServer.upload(apply.idFront).length > 0);
		assertTrue(StubServer.upload(apply.idBack).length > 0);
		// The identity upload must have gone through the stub's secure endpoint.
		assertTrue("over TLS", StubServer.secureCalls().contains("Applyforloan&idcardsubmit"));

		click(R.id.studentFrame);
		top(StudentCardImagePage.class);
		click(R.id.sureBttn);
		assertEquals("请上传您的学生证正面原件", toast());
		click(R.id.studentCamera);
		photograph();
		click(R.id.sureBttn);
		top(PerfectInformationThree.class);
		assertEquals("1/1", text(R.id.studentText));
		assertTrue(StubServer.upload(apply.studentCard).length > 0);

		// the uploaded photos come back from the server, and confirming them uploads nothing new
		click(R.id.idCardFrame);
		assertTrue(view(R.id.idZhengImage).isShown());
		assertTrue(view(R.id.idFanImage).isShown());
		click(R.id.sureBttn);
		top(PerfectInformationThree.class);
		// Only the first confirmation called the identity upload; confirming the server's photos
		// made no new call.
		assertEquals(1, StubServer.calls().stream().filter("Applyforloan&idcardsubmit"::equals).count());
	}

	/**
	 * Fills the contacts by typing and from the address book, then checks the normalised numbers
	 * the server receives and the page reloads.
	 */
	@Test
	public void contactsArePickedFromThePhoneBookOrTyped() throws Exception {
		Users.User user = holding("13800000003", false);
		// The Phonebook provider below answers the app's contact queries.
		Robolectric.setupContentProvider(Phonebook.class, ContactsContract.AUTHORITY);
		launch();
		toStepThree();
		click(R.id.relateFrame);
		top(ThirdContactsPage.class);
		type(R.id.thirdEdit, "张建国");
		// A seven-digit number, kept until confirming so that the phone format check fires.
		type(R.id.thirdPhone, "1390000");
		click(R.id.criticalPhoneImg);
		// Contact 7 is stored as +86 138-0013-8000; the app shows 13800138000, without the country
		// code, spaces and dashes.
		pickContact(7);
		assertEquals("王五", text(R.id.criticalEdit));
		assertEquals("13800138000", text(R.id.criticalPhone));
		// the counselor's pick fills the counselor's fields and leaves the emergency contact
		click(R.id.counselorPhone);
		// Contact 8, stored as 137 0013 7000, becomes 13700137000.
		pickContact(8);
		assertEquals("赵老师", text(R.id.counselorEdit));
		assertEquals("13700137000", text(R.id.counselorPhone));
		assertEquals("王五", text(R.id.criticalEdit));
		assertEquals("13800138000", text(R.id.criticalPhone));
		click(R.id.sureBttn);
		assertEquals("手机号格式不正确", toast());
		type(R.id.thirdPhone, "13900139000");
		click(R.id.sureBttn);
		top(PerfectInformationThree.class);
		assertEquals("2/2", text(R.id.relateText));
		// The server holds the typed third contact first and the picked emergency contact second.
		JSONArray contacts = CreditApi.apply(user.id).contacts;
		assertEquals("张建国", contacts.getJSONObject(0).getString("name"));
		assertEquals("13900139000", contacts.getJSONObject(0).getString("phone"));
		assertEquals("王五", contacts.getJSONObject(1).getString("name"));
		assertEquals("13800138000", contacts.getJSONObject(1).getString("phone"));

		click(R.id.relateFrame);
		// Reopening the page loads the saved contacts back from the server.
		assertEquals("张建国", text(R.id.thirdEdit));
		assertEquals("13800138000", text(R.id.criticalPhone));
	}

	/**
	 * Chooses a second card for the loan at step one, then deletes it and adds another from the
	 * profile's card list, checking the server's cards and the application's card id.
	 */
	@Test
	public void bankCardsArePickedFromTheStepAndAddedOrDeletedFromTheMineTab() {
		Users.User user = holding("13800000004", true);
		// A 17-digit card with id 8, listed masked by its last four digits, 7894.
		CreditApi.Card other = card(user, 8, "62148301234567894", "招商银行");
		launch();
		click(R.id.semilBttn);
		click(R.id.banlkChanged);
		top(BankCardListPage.class);
		tap("**** **** **** 7894");
		top(PerfectInformationOne.class);
		assertEquals("招商银行", text(R.id.bankName));
		click(R.id.nextBttn);
		top(PerfectInformationTwo.class);
		// Step one saved the chosen card's id, 8, as the application's card.
		assertEquals(other.id, CreditApi.apply(user.id).bankid);
		top().closeAll();
		settle();

		mine();
		click(R.id.userImage);
		top(MyInfoPage.class);
		click(R.id.backCardFrame);
		top(BankCardListPage.class);
		tap("**** **** **** 7894");
		tap("删除银行卡");
		assertEquals("删除成功", toast());
		assertFalse(shows("**** **** **** 7894"));
		assertEquals(1, CreditApi.cards(user.id).size());
		// Deleting the card the application used leaves the application with no card, marked -1,
		// and the user with one card, the seeded id 7.
		assertEquals(-1, CreditApi.apply(user.id).bankid);
		click(R.id.addFrame);
		top(AddBankCardPage.class);
		click(R.id.nameFrame);
		tap("交通银行");
		type(R.id.bankCard, "6222600123456788");
		click(R.id.addBttn);
		top(BankCardListPage.class);
		assertTrue(shows("交通银行"));
		assertEquals(2, CreditApi.cards(user.id).size());
	}

	/**
	 * Starts from the profile with the contacts missing: the card list is blocked until the
	 * information is complete, and completing it leads back to the profile.
	 */
	@Test
	public void theBasicInformationIsCompletedFromTheProfile() {
		Users.User user = holding("13800000005", true);
		// Emptying the seeded contacts leaves step three incomplete while the rest is held.
		CreditApi.apply(user.id).contacts = new JSONArray();
		launch();
		mine();
		click(R.id.userImage);
		click(R.id.backCardFrame);
		// The card list is refused while the information is incomplete.
		assertEquals("请完善基本信息", toast());
		click(R.id.dataFrame);
		top(PerfectInformationOne.class);
		assertTrue("the card is optional here", shows("可不填"));
		toStepThree();
		assertEquals("0/2", text(R.id.relateText));
		// The contacts are restored on the server behind the open page; closing step three and
		// reopening it from step two makes it reload them, so the count turns 2/2.
		CreditApi.apply(user.id).contacts = contacts();
		top().close();
		settle();
		click(R.id.nextBttn);
		top(PerfectInformationThree.class);
		assertEquals("2/2", text(R.id.relateText));
		click(R.id.commitBttn);
		top(MyInfoPage.class);
		assertTrue(shows("已完善"));
		click(R.id.backCardFrame);
		top(BankCardListPage.class);
	}

	/**
	 * Walks the limit page and the amount page, whose bounds are 500 up to the 2000 limit in
	 * hundreds, chooses instalments, and checks the audit page and the server's loan.
	 */
	@Test
	public void theLoanAmountAndInstalmentsAreChosenWithinTheLimit() {
		Users.User user = holding("13800000006", true);
		launch();
		click(R.id.semilBttn);
		toStepThree();
		click(R.id.commitBttn);
		top(QuotaDetailPage.class);
		assertTrue(view(R.id.bottomFrame).isShown());
		// The seeded user's loan limit is 2000, all of it usable, and the IOU credit is not
		// active.
		assertEquals("¥2,000.00", text(R.id.totalAmount));
		assertEquals("¥2,000.00", text(R.id.loanUsableText));
		assertEquals("白条未激活", text(R.id.iousTotalAmount));
		click(R.id.creditImage);
		assertTrue(shows("信用总额度=借款总额度+白条总额度"));
		back();
		click(R.id.nextBttn);
		top(ApplyAmountPage.class);
		// The amount starts at the full limit.
		assertEquals("2000", text(R.id.applyMoney));

		type(R.id.applyMoney, "2500");
		assertEquals("金额最大不超过2000元", toast());
		// An amount over the limit is refused and cleared as it is typed.
		assertEquals("", text(R.id.applyMoney));
		type(R.id.applyMoney, "250");
		click(R.id.ruleFrame);
		assertEquals("申请金额为100的整数倍", toast());
		type(R.id.applyMoney, "300");
		click(R.id.ruleFrame);
		assertEquals("金额最小不小于500元", text(R.id.messageText));
		type(R.id.applyMoney, "1200");
		click(R.id.submitBttn);
		assertEquals("请选择借款期数", toast());
		click(R.id.loanAgree);
		assertTrue(shows("2.借款服务费按月（30天）收取；"));
		click(agent.container.findViewById(R.id.explainClose));
		click(R.id.ruleFrame);
		// Each instalment is the amount divided by the count plus one percent of the amount:
		// 1200/3 + 12 = 412.00, and over six, 200 + 12 = 212.00.
		assertTrue(shows("3期　　每期¥412.00"));
		tap("6期　　每期¥212.00");
		assertEquals("6期", text(R.id.ruleText));
		click(R.id.submitBttn);

		top(AuditStatusPage.class);
		assertEquals("借款申请审核中", text(R.id.statuText));
		assertEquals("申请金额", text(R.id.accountTitle));
		assertEquals("1200.00元", text(R.id.accountText));
		assertEquals("6期", text(R.id.fenqiText));
		assertEquals("¥212.00", text(R.id.meiqiText));
		// The application date shown is today in year-month-day form.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date()), text(R.id.timeText));
		CreditApi.Loan loan = CreditApi.loan(user.id);
		assertEquals(2, loan.status);
		assertEquals(1200, loan.money, 0);
		assertEquals(6, loan.fenqitimes);
		// The loan is paid to the card the application holds.
		assertEquals(CreditApi.apply(user.id).bankid, loan.bankid);
	}

	/**
	 * Follows a loan through refusal, resubmission and approval, with the home button's label
	 * following each state.
	 */
	@Test
	public void theAuditStatusRoutesAsTheReviewerDecides() {
		Users.User user = holding("13800000007", true);
		launch();
		// 1500 over six instalments gives 250 + 15 = 265.00 each.
		applyForLoan("1500");
		assertTrue(view(R.id.repaymentAgree).isShown());
		click(R.id.repaymentAgree);
		assertTrue(shows("2.可提前还款，只收取剩余期数50%的服务费；"));
		click(agent.container.findViewById(R.id.explainClose));
		click(R.id.sureBttn);
		top(MainFirstPage.class);
		assertEquals("查看", text(R.id.semilBttn));

		// The stub's reviewer refuses, so the home button now opens the audit page in its refused
		// form.
		CreditApi.reviewLoan(user.id, false);
		click(R.id.semilBttn);
		top(AuditStatusPage.class);
		assertEquals("审核未通过，请重新提交资料", text(R.id.statuText));
		assertEquals("重新提交", text(R.id.sureBttn));
		assertFalse(view(R.id.statuImage).isShown());
		click(R.id.sureBttn);
		top(PerfectInformationOne.class);
		assertTrue(shows("取现银行卡"));
		// The held information passes each step unchanged: next twice, commit on step three, then
		// next on the limits.
		click(R.id.nextBttn);
		click(R.id.nextBttn);
		click(R.id.commitBttn);
		click(R.id.nextBttn);
		click(R.id.ruleFrame);
		// The amount was not typed, so it stays at the 2000 limit: 2000/3 + 20 = 686.67.
		tap("3期　　每期¥686.67");
		click(R.id.submitBttn);
		top(AuditStatusPage.class);
		assertEquals("借款申请审核中", text(R.id.statuText));
		assertEquals(3, CreditApi.loan(user.id).fenqitimes);

		CreditApi.reviewLoan(user.id, true);
		click(R.id.appBack);
		top(MainFirstPage.class);
		// After approval the home button offers the withdrawal, which opens the success page.
		assertEquals("取现", text(R.id.semilBttn));
		click(R.id.semilBttn);
		top(AuditSuccessPage.class);
	}

	/**
	 * Withdraws an approved loan through the repayment plan, the card and agreement page and the
	 * signature, including a refused signature that is signed again.
	 */
	@Test
	public void theApprovedLoanIsWithdrawnWithTheSignedContract() throws Exception {
		Users.User user = holding("13800000008", true);
		launch();
		applyForLoan("1200");
		CreditApi.reviewLoan(user.id, true);
		click(R.id.appBack);
		click(R.id.semilBttn);
		top(AuditSuccessPage.class);
		assertEquals("恭喜您，借款申请已通过", text(R.id.statuText));
		assertEquals("1200.00元", text(R.id.accountText));
		// 1200 over six gives 212.00 each, and the first repayment falls one month after today.
		assertEquals("分6期，每期¥212.00", text(R.id.ruleText));
		Calendar due = Calendar.getInstance();
		due.add(Calendar.MONTH, 1);
		assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(due.getTime()), text(R.id.timeText));
		click(R.id.ruleFrame);
		// The total is six instalments of 212.00, that is 1272.00, and the plan starts at the
		// first of six.
		assertTrue(shows("总金额：￥1272.00"));
		assertTrue(shows("1/6"));
		click(agent.container.findViewById(R.id.repatClose));

		click(R.id.sureBttn);
		top(BankCardDataPage.class);
		assertEquals("中国建设银行", text(R.id.bankName));
		assertEquals("本人已阅读并同意《信用借贷服务协议》《征信授权书》", text(R.id.agreeText));
		// Withdrawing stays disabled until the agreement box is ticked; opening the agreement text
		// does not tick it.
		assertFalse(view(R.id.sureBttn).isEnabled());
		Spanned agreement = (Spanned) ((TextView) view(R.id.agreeText)).getText();
		// Fires the first clickable span in the agreement text, which opens the web page for that
		// agreement.
		agreement.getSpans(0, agreement.length(), ClickableSpan.class)[0].onClick(view(R.id.agreeText));
		settle();
		top(WebViewPage.class);
		back();
		click(R.id.agreeImage);
		assertTrue(view(R.id.sureBttn).isEnabled());
		click(R.id.sureBttn);

		top(ElectronSignPage.class);
		click(R.id.commitBttn);
		assertEquals("请签名再提交", toast());
		sign();
		// A signature hides the signing hint; clean brings the hint back and clears the signature,
		// so commit is refused again.
		assertFalse(view(R.id.messageLayout).isShown());
		click(R.id.cleanBttn);
		assertTrue(view(R.id.messageLayout).isShown());
		click(R.id.commitBttn);
		assertEquals("请签名再提交", toast());
		sign();
		click(R.id.commitBttn);
		top(AuditStatusPage.class);
		assertEquals("取现申请审核中", text(R.id.statuText));
		assertEquals("取现金额", text(R.id.accountTitle));
		CreditApi.Loan loan = CreditApi.loan(user.id);
		// After signing, the server's loan holds status 5 and the uploaded signature.
		assertEquals(5, loan.status);
		assertTrue(StubServer.upload(loan.signature).length > 0);

		// a refused signature is signed again
		CreditApi.reviewLoan(user.id, false);
		click(R.id.appBack);
		click(R.id.semilBttn);
		assertEquals("电子签名未通过，请重新签名", text(R.id.statuText));
		click(R.id.sureBttn);
		top(ElectronSignPage.class);
		sign();
		click(R.id.commitBttn);
		top(AuditStatusPage.class);
		assertEquals(5, loan.status);
	}

	/**
	 * Cancels an approved loan from the success page after confirming the dialog; the server then
	 * holds no loan and the home offers to apply again.
	 */
	@Test
	public void theApprovedLoanCanBeCancelled() {
		Users.User user = holding("13800000009", true);
		launch();
		applyForLoan("1200");
		CreditApi.reviewLoan(user.id, true);
		click(R.id.appBack);
		click(R.id.semilBttn);
		top(AuditSuccessPage.class);
		click(R.id.cancelOrder);
		assertTrue(shows("确定要取消此次的借款申请？"));
		tap("确定");
		assertEquals("借款申请已取消", toast());
		top(MainFirstPage.class);
		assertEquals("申请", text(R.id.semilBttn));
		assertEquals(null, CreditApi.loan(user.id));
	}

	/**
	 * Applies for the IOU credit from the profile and follows its review through refusal and
	 * approval.
	 */
	@Test
	public void theIousActivationShowsItsDialogAndItsReviewFromTheMineTab() {
		Users.User user = holding("13800000010", true);
		launch();
		mine();
		click(R.id.iousFrame);
		top(PerfectInformationOne.class);
		assertTrue(shows("可不填"));
		toStepThree();
		click(R.id.commitBttn);
		top(MainFourthPage.class);
		// Committing step three returns to the main screen with its fourth tab selected and a
		// dialog offering to look at the review.
		assertTrue(agent.getTopInstance().findViewById(R.id.menu_fourth).isSelected());
		assertTrue(shows("马上看看"));
		tap("马上看看");
		top(AuditStatePage.class);
		// The second text on the state page carries the review state.
		assertEquals("资料审核中", texts().get(1));
		assertTrue(shows("提交申请"));
		click(R.id.pho_text);
		// The phone number on the state page starts a dial intent.
		assertEquals(Intent.ACTION_DIAL, shadowOf(agent).getNextStartedActivity().getAction());
		click(R.id.appBack);
		assertEquals("审核中", text(R.id.iousText));

		// refused: the first step of the timeline leads back to the information
		CreditApi.reviewIous(user.id, false);
		click(R.id.iousFrame);
		top(AuditStatePage.class);
		assertEquals("审核未通过", texts().get(1));
		// When refused, the first step of the timeline offers to resubmit and opens step one.
		tap("资料不完整，点击重新提交资料");
		top(PerfectInformationOne.class);
		toStepThree();
		click(R.id.commitBttn);
		assertTrue(shows("马上看看"));
		// Resubmitting puts the IOU back into review on the server.
		assertEquals(CreditApi.IOUS_REVIEWING, CreditApi.lousStatus(user));

		// passed: the trade password comes next, and the limits show the IOU credit
		CreditApi.reviewIous(user.id, true);
		back();
		click(R.id.iousFrame);
		top(AuditStatePage.class);
		assertEquals("审核通过", texts().get(1));
		click(R.id.appBack);
		click(R.id.iousFrame);
		// Once the IOU is approved, its frame opens the trade password setting instead of the
		// state page.
		top(PasswordSetPage.class);
		back();
		click(R.id.quotaFrame);
		top(QuotaDetailPage.class);
		assertFalse(view(R.id.bottomFrame).isShown());
		// The total credit of 5000 is the 2000 loan limit plus the 3000 IOU credit, and the loan
		// apply bar is hidden.
		assertEquals("¥5,000.00", text(R.id.totalAmount));
		assertEquals("白条总额度 ¥3000.00", text(R.id.iousTotalAmount));
	}

	/**
	 * Signs an order's IOU from the message the server delivered for it; the order's status then
	 * moves to 3 and its signature is stored.
	 */
	@Test
	public void anOrdersIousIsSignedFromItsMessage() throws Exception {
		Users.User user = holding("13800000011", true);
		// The order is built through its declared (int, int) constructor made accessible, with id
		// 901 for this user, and added to the stub's orders as submitted.
		Constructor<ShopApi.Order> make = ShopApi.Order.class.getDeclaredConstructor(int.class, int.class);
		make.setAccessible(true);
		ShopApi.Order order = make.newInstance(901, user.id);
		order.submitted = true;
		ShopApi.orders.add(order);
		// Delivers a message to the user that carries the order's id.
		AccountApi.deliver(user.id, "请签署白条借据", "您的订单已提交，请完成电子签名", 31, "", order.id, 0);
		launch();
		click(R.id.messageFrame);
		top(MessageListPage.class);
		tap("请签署白条借据");
		top(ElectronSignPage.class);
		click(R.id.commitBttn);
		assertEquals("请签名再提交", toast());
		sign();
		click(R.id.commitBttn);

		top(MessageListPage.class);
		assertTrue(StubServer.upload(CreditApi.orderSignature(order.id)).length > 0);
		assertEquals(3, order.status);
	}

	// ---- what the user had given earlier, and the ways through the steps ----

	/** a logged-in user whose identity, card and school the server holds; with documents also the photos and contacts */
	Users.User holding(String phone, boolean documents) {
		// Logs in, then writes what the earlier steps would have saved straight into the server's
		// application record.
		Users.User user = login(phone);
		CreditApi.Apply apply = CreditApi.apply(user.id);
		apply.realname = "张三";
		apply.idcardnumber = ID;
		// The card with id 7 becomes the application's card; the bank card test adds id 8 beside
		// it.
		apply.bankid = card(user, 7, CARD, "中国建设银行").id;
		apply.schoolid = 4;
		// The entry year is the current year.
		apply.entryyear = Calendar.getInstance().get(Calendar.YEAR);
		apply.dormitory = "韵苑12栋";
		if (documents) {
			// Each photo is stored on the stub as an upload and the record holds its key, so the
			// photo pages can show it.
			apply.idFront = StubServer.keepUpload(png());
			apply.idBack = StubServer.keepUpload(png());
			apply.studentCard = StubServer.keepUpload(png());
			apply.contacts = contacts();
		}
		return user;
	}

	/**
	 * Adds a card to the user's list on the stub, with a bank image url keyed by its id, and
	 * returns it so tests can compare ids.
	 */
	static CreditApi.Card card(Users.User user, int id, String number, String bank) {
		CreditApi.Card card = new CreditApi.Card();
		card.id = id;
		card.banknumber = number;
		card.bank = bank;
		card.img = StubServer.imageUrl("bank" + id);
		CreditApi.cards(user.id).add(card);
		return card;
	}

	/**
	 * Two contacts, a third party and then the emergency contact; the JSON text is fixed, so the
	 * wrapped exception can only come from a broken literal.
	 */
	static JSONArray contacts() {
		try {
			return new JSONArray("[{relate:'',name:'张建国',phone:'13900139000'},{relate:'紧急联系人',name:'王五',phone:'13800138000'}]");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** from step one as the server holds it, through step two, to step three */
	void toStepThree() {
		// Opens step one from the home button unless a step one page is already on top, as when
		// the profile or a resubmission opened it.
		if (!(top() instanceof PerfectInformationOne)) {
			click(R.id.semilBttn);
		}
		// Every field must already be held, since next only passes filled steps.
		click(R.id.nextBttn);
		top(PerfectInformationTwo.class);
		click(R.id.nextBttn);
		top(PerfectInformationThree.class);
	}

	/** from the home tab through the steps and the limits to the application of an amount over 6 instalments */
	void applyForLoan(String money) {
		toStepThree();
		click(R.id.commitBttn);
		click(R.id.nextBttn);
		type(R.id.applyMoney, money);
		click(R.id.ruleFrame);
		// Taps the six-instalment row by its text: money/6 + money/100 with two decimals in the
		// root locale, so 1200 gives 212.00 and 1500 gives 265.00.
		tap("6期　　每期¥" + String.format(Locale.ROOT, "%.2f", Double.parseDouble(money) * (1 / 6.0 + 0.01)));
		click(R.id.submitBttn);
		top(AuditStatusPage.class);
	}

	/** the address book answers the pick with one of its contacts */
	void pickContact(long id) {
		// Takes the pick the page started, checks it is a pick intent, and answers it with the
		// content uri of the given contact, as the address book would.
		ShadowActivity.IntentForResult pick = shadowOf(agent).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		agent.onActivityResult(pick.requestCode, Activity.RESULT_OK, new Intent().setData(ContentUris.withAppendedId(Contacts.CONTENT_URI, id)));
		// settle lets the page run its contact queries against Phonebook before the test reads the
		// fields.
		settle();
	}

	/** the phone's address book: contacts 7 and 8 */
	public static class Phonebook extends EmptyProvider {
		/**
		 * Each person is an id, a name and a number; the numbers carry a prefix, spaces and dashes
		 * for the app to strip.
		 */
		static final String[][] PEOPLE = {{"7", "王五", "+86 138-0013-8000"}, {"8", "赵老师", "137 0013 7000"}};

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// The app asks twice: the contact's uri for its name, then the phone uri with the
			// contact id as the first selection argument for its number.
			boolean phones = uri.equals(Phone.CONTENT_URI);
			String id = phones ? args[0] : uri.getLastPathSegment();
			MatrixCursor cursor = new MatrixCursor(phones ? new String[] {Phone.NUMBER}
					: new String[] {Contacts._ID, Contacts.DISPLAY_NAME, Contacts.HAS_PHONE_NUMBER});
			for (String[] person : PEOPLE) {
				if (person[0].equals(id)) {
					// An unknown id yields an empty cursor with the right columns; every listed
					// contact claims a phone number.
					cursor.addRow(phones ? new Object[] {person[2]} : new Object[] {person[0], person[1], "1"});
				}
			}
			return cursor;
		}
	}
}
