/*
 * Holds the server endpoint addresses the app calls, plus the directory path used for crash
 * output. Each address is one shared base followed by an api.php query string. Most feature groups
 * share one c value; for example, every address-book endpoint uses c=My. The URL fields are final
 * strings built only from constants, so they are fixed at compile time and need no setup.
 * CRASH_DIR is the one mutable field: a static block fills it in and creates the folder on
 * external storage when the class is first initialized.
 */
package com.obvador.xiaomi.object;

import android.os.Environment;

import com.obvador.xiaomi.App;

import java.io.File;

/**
 * Every member is static and no constructor is declared, so an instance would carry nothing and
 * all fields are reached through the class name. A new endpoint built the same way from
 * DOMAIN_PUBLIC keeps switching servers down to changing one string.
 */
public class Constants {

	/**
	 * Every URL below is this base followed by a suffix that starts with api.php, so the trailing
	 * slash is what separates host from path; without it the host and api.php would run together
	 * in every endpoint. URL_LOGIN, for instance, is this base immediately followed by
	 * api.php?c=User&a=login. Because the base and each suffix are constants, every concatenation
	 * is a constant expression. Changing servers therefore means editing this value and rebuilding
	 * everything that reads these fields, since constant values are taken at compile time.
	 */
	public static final String DOMAIN_PUBLIC = "http://api.campus-shop.example/";
	
	/** 检查更新 */
	public static final String API_APK_UPDATE = DOMAIN_PUBLIC + "api.php?c=Bugorupdate&a=versionUpdate";
	/** 捕获错误提交 */
	public static final String API_ERROR_UPDATE = DOMAIN_PUBLIC + "api.php?c=Bugorupdate&a=bugAdd";
	/** 极光标签 */ 
	public static final String API_JPUSH_STAG_CODE = DOMAIN_PUBLIC+"api.php?c=User&a=setPushTags";
	/** 分享接口 */
	public static final String API_UMENG_SHARED_CODE= DOMAIN_PUBLIC+"api.php?c=Bproxy&a=share";
	
	/**注册*/
	public static final String URL_REGISTER = DOMAIN_PUBLIC + "api.php?c=User&a=register";
	/**获取验证码*/
	public static final String URL_REGISTER_CODE = DOMAIN_PUBLIC + "api.php?c=User&a=sendRegisterCode";
	/**获取密码验证码*/
	public static final String URL_RESET_PASSWORD_CODE = DOMAIN_PUBLIC+"api.php?c=User&a=sendResetpasswordCode";
	/**重置密码*/
	public static final String URL_RESET_PASSWORD = DOMAIN_PUBLIC+"api.php?c=User&a=resetPassword";
	/**登录接口*/
	public static final String URL_LOGIN = DOMAIN_PUBLIC+"api.php?c=User&a=login";
	/**修改手机短信验证码*/
	public static final String URL_MODIFY_PHONE = DOMAIN_PUBLIC+"api.php?c=My&a=messagecode";
	/**修改手机提交*/
	public static final String URL_MODIFY_PHONE_UPDATE = DOMAIN_PUBLIC+"api.php?c=My&a=updetaPhone";
	/**激活借款*/
	public static final String URL_IOUS_ACTIVE = DOMAIN_PUBLIC+"api.php?c=Shopping&a=active";
	//************************************首页************************************************************
	/**首页*/
	public static final String URL_MAIN_FRIST_PAGE = DOMAIN_PUBLIC+"api.php?c=Index&a=index";
	/**固定打开URL*/
	public static final String URL_FASTEN = DOMAIN_PUBLIC+"api.php?c=Indexsecond&a=index";
	/**
	 * The section headers do not always match the c value. This keyword endpoint sits under the
	 * home-page header but uses c=Shopping, URL_QIANMING_SUBMIT uses c=Shopping under the
	 * withdrawal header, and URL_MY_PART_TIME uses c=My under the part-time header. The a value
	 * alone is not unique either: a=messagecode appears under both c=My and c=Shopping, and
	 * a=index under several groups. Locate an endpoint by its c and a pair, not by its section.
	 */
	public static final String URL_HOT_KEYWORDS = DOMAIN_PUBLIC+"api.php?c=Shopping&a=keywords";
	/**设置*/
	public static final String URL_STTING = DOMAIN_PUBLIC+"api.php?c=Index&a=setting";
	/**反馈*/
	public static final String URL_FEED_BACK_PAGE = DOMAIN_PUBLIC+"api.php?c=Index&a=addFeedback";
	/**简单设置*/
	public static final String URL_SETTING_PAGE = DOMAIN_PUBLIC+"api.php?c=Index&a=settingPage";
	//************************************个人信息查询********************************************************
	/**查询个人信息*/
	public static final String URL_PERSONAL_INFO = DOMAIN_PUBLIC+"api.php?c=My&a=personalInfo";
	/**上传头像*/
	public static final String URL_CHANGE_HEAD = DOMAIN_PUBLIC+"api.php?c=My&a=changeHeadImg";
	/**修改昵称*/
	public static final String URL_UPDATE_NICKNAME = DOMAIN_PUBLIC+"api.php?c=My&a=update_nickname";
	/**设置付款密码 -- 验证旧密码*/
	public static final String URL_PAYMENT_SET = DOMAIN_PUBLIC+"api.php?c=My&a=paymentPassword";
	/**修改付款密码*/
	public static final String URL_MODIFY_PAYMENT_PWD = DOMAIN_PUBLIC+"api.php?c=My&a=changePaymentPassword";
	/**默认背景图*/
	public static final String URL_DEFAULT_BACKGROUND = DOMAIN_PUBLIC+"api.php?c=My&a=default_background";
	/**个人信息修改背景*/
	public static final String URL_UPDATE_BACKGROUND = DOMAIN_PUBLIC+"api.php?c=My&a=background_update";
	//---------------------我的地址--------------------------------------------------------
	/**查询地址*/
	public static final String URL_ADDRESS = DOMAIN_PUBLIC+"api.php?c=My&a=addressInfo";
	/**修改地址*/
	public static final String URL_MODIFICATION_ADDRESS = DOMAIN_PUBLIC+"api.php?c=My&a=updateAddress";
	/**添加地址*/
	public static final String URL_ADDRESS_ADD = DOMAIN_PUBLIC+"api.php?c=My&a=addAddress";
	/**设置默认地址*/
	public static final String URL_ACQUIESCE_IN = DOMAIN_PUBLIC+"api.php?c=My&a=updateDefaultAddress";
	//************************************商城*******************************************
	/**分类 课本 配件*/
	public static final String URL_SELECT_CONFIG = DOMAIN_PUBLIC+"api.php?c=Shopping&a=selectconfig";
	/**奖学金  资质 -- 介绍*/
	public static final String URL_SELECT_RULE = DOMAIN_PUBLIC+"api.php?c=Shopping&a=selectrule";
	/**支付宝支付获取配置*/
	public static final String URL_PAYSETTING = DOMAIN_PUBLIC+"api.php?c=Alipay&a=getPaysetting";
	/**课本配件 -- 提交订单*/
	public static final String URL_ORDER_PAGE_SUBMIT = DOMAIN_PUBLIC+"api.php?c=Shopping&a=ordersubmit";
	/**课本配件 -- 无首付*/
	public static final String URL_NO_FIRST_SUBMIT = DOMAIN_PUBLIC+"api.php?c=Shopping&a=noshoufupay";
	/**课本配件 -- 多付*/
	public static final String URL_SUBMIT_ADD_ORDER = DOMAIN_PUBLIC+"api.php?c=Shopping&a=addordersubmit";
	/**商品 获取数据接口　*/
	public static final String URL_SEARCH_GOODS = DOMAIN_PUBLIC+"api.php?c=Shopping&a=shoplist";
	/**商品详情*/
	public static final String URL_GOODS_DETAIL = DOMAIN_PUBLIC+"api.php?c=Shopping&a=shopdetail";
	/**商品立即购买*/
	public static final String URL_GOODS_ADD_ORDER = DOMAIN_PUBLIC+"api.php?c=Shopping&a=addorder";
	/**确认订单*/
	public static final String URL_ORDER_CONSENT = DOMAIN_PUBLIC+"api.php?c=Shopping&a=orderconfirm";
	/**支付页面*/
	public static final String URL_PAYMENT_DEFAULT = DOMAIN_PUBLIC+"api.php?c=Shopping&a=zhifu";
	/**支付提交*/
	public static final String URL_PAYMENT_SUBMIT = DOMAIN_PUBLIC+"api.php?c=Shopping&a=zhifuSubmit";
	/**交易密码短信验证码*/
	public static final String URL_TRANSACTION_PASSWORD_CODE = DOMAIN_PUBLIC+"api.php?c=Shopping&a=messagecode";
	/**找回支付密码*/
	public static final String URL_GETBACK_PAY_PASSWORD = DOMAIN_PUBLIC+"api.php?c=Shopping&a=findpwd";
		
	//************************************信息*********************************************
	/**信息列表*/
	public static final String URL_MESSAGE_LIST = DOMAIN_PUBLIC+"api.php?c=Message&a=msgList";
	/**标记为已读*/
	public static final String URL_MESSAGE_CHANGE = DOMAIN_PUBLIC+"api.php?c=Message&a=changeStatus";
	//************************************申请信息**********************************************
	/**完善信息*/
	public static final String URL_PERFECT_ONE =DOMAIN_PUBLIC+"api.php?c=Applyforloan&a=stepone";
	/**提交信息*/
	public static final String URL_PERFECT_ONE_SUBMIT = DOMAIN_PUBLIC+"api.php?c=Applyforloan&a=steponesubmit";
	/**进入第二步*/
	public static final String URL_PERFECT_TWO = DOMAIN_PUBLIC+"api.php?c=Applyforloan&a=steptwo";
	/**提交第二步*/
	public static final String URL_PERFECT_TWO_SUBMIT = DOMAIN_PUBLIC+"api.php?c=Applyforloan&a=steptwosubmit";
	/**转态*/
	public static final String URL_APPLY_STATUS = DOMAIN_PUBLIC+"api.php?c=Applyforloan&a=applystatus";
	/**进入第三步*/
	public static final String URL_PERFECT_THREE = DOMAIN_PUBLIC+"api.php?c=Applyforloan&a=stepthree";
	/**绑定银行卡*/
	public static final String URL_ADD_BANK_CARD = DOMAIN_PUBLIC+"api.php?c=Applyforloan&a=addbankcard";
	/**添加我的银行卡*/
	public static final String URL_ADD_BANKLIST = DOMAIN_PUBLIC+"api.php?c=Applyforloan&a=addMybankcard";
	/**银行卡列表*/
	public static final String URL_BANK_LIST = DOMAIN_PUBLIC+"api.php?c=Applyforloan&a=bankcardList";
	/**删除银行卡*/
	public static final String URL_BANK_DELETE = DOMAIN_PUBLIC+"api.php?c=Applyforloan&a=bankcardDelete";
	/**提交提款金额*/
	public static final String URL_APPLY_MONEY = DOMAIN_PUBLIC+"api.php?c=Applyforloan&a=money";
	/**身份证上传图片*/
	public static final String URL_GET_IDCARD_IMAGE = DOMAIN_PUBLIC+"api.php?c=Applyforloan&a=idcard";
	/**身份证提交*/
	public static final String URL_SUBMIT_IDCARD_IMAGE = DOMAIN_PUBLIC+"api.php?c=Applyforloan&a=idcardsubmit";
	/**学生证上传图片*/
	public static final String URL_GET_STUDENTCARD_IMAGE = DOMAIN_PUBLIC+"api.php?c=Applyforloan&a=studentcard";
	/**学生证提交*/
	public static final String URL_SUBMIT_STUDENTCARD_IMAGE = DOMAIN_PUBLIC+"api.php?c=Applyforloan&a=studentcardsubmit";
	/**获取省市县*/
	public static final String URL_SELECT_PCD = DOMAIN_PUBLIC+"api.php?c=Applyforloan&a=getpcd";
	/**开户银行*/
	public static final String URL_SELECT_BANK = DOMAIN_PUBLIC+"api.php?c=Applyforloan&a=selectbank";
	/**提交银行金额*/
	public static final String URL_SUBMIT_MONEY = DOMAIN_PUBLIC+"api.php?c=Applyforloan&a=moneysubmit";
	/**选择入学时间*/
	public static final String URL_SELECT_ENTRYYEAR = DOMAIN_PUBLIC+"api.php?c=Applyforloan&a=entryyear";
	/**选择学校*/
	public static final String URL_SELECT_SCHOOL = DOMAIN_PUBLIC+"api.php?c=Applyforloan&a=school";
	/**上传联系人*/
	public static final String URL_GET_CONTACT = DOMAIN_PUBLIC+"api.php?c=Applyforloan&a=contact";
	/**联系人提交*/
	public static final String URL_SUBMIT_CONTACT = DOMAIN_PUBLIC+"api.php?c=Applyforloan&a=contactsubmit";
	//***************************************提款***********************************************************
	/**提款进入*/
	public static final String URL_VALIDATION = DOMAIN_PUBLIC+"api.php?c=TakeCash&a=repaymentRule";
	/**签名页*/
	public static final String URL_SIGN_PAGE = DOMAIN_PUBLIC+"api.php?c=TakeCash&a=autograph";
	/**签名*/
	public static final String URL_QIANMING_SUBMIT = DOMAIN_PUBLIC+"api.php?c=Shopping&a=qianming";
	/**查看银行卡信息*/
	public static final String URL_DROWALCARD = DOMAIN_PUBLIC+"api.php?c=TakeCash&a=bankCardInfo";
	/**取消提款*/
	public static final String URL_CANCEL_ORDER = DOMAIN_PUBLIC+"api.php?c=TakeCash&a=cancelLoan";
	//分期付款进入
	public static final String URL_STAGING = DOMAIN_PUBLIC+"api.php?c=Repayment&a=repayRule";
	/**分期付款进入*/
	public static final String URL_PERIODS_APPLY = DOMAIN_PUBLIC+"api.php?c=Applyforloan&a=newfenqitimes";
	//****************************************我白条list*******************************
	/**白条list*/
	public static final String URL_HISTORY = DOMAIN_PUBLIC+"api.php?c=Repayment&a=historyList";
	/***白条list页点击进入*/
	public static final String URL_DETALPAGE = DOMAIN_PUBLIC+"api.php?c=Repayment&a=historyView";
	//****************************************可用额度*****************************************
	/**可用额度*/
	public static final String URL_AVAILABLE_CREDIT = DOMAIN_PUBLIC+"api.php?c=My&a=myAvailableCredit";
	/**优惠卷*/
	public static final String URL_COUPON = DOMAIN_PUBLIC+"api.php?c=Coupon&a=index";
	//*****************************************主页**************************************
	//case = 我的订单
	/**个人中心详情*/
	public static final String URL_MAIN_FOUTHT = DOMAIN_PUBLIC+"api.php?c=My&a=index";
	/**还款首页*/
	public static final String URL_API_ALREADY = DOMAIN_PUBLIC+"api.php?c=Repayment&a=index";
	/**申请分期*/
	public static final String URL_BILLIS_PAYMENT = DOMAIN_PUBLIC+"api.php?c=Repayment&a=prepaymentSubmit";
	/**提交二次分期付*/
	public static final String URL_BILLS_DETAIL_PAYMENT_TWO = DOMAIN_PUBLIC+"api.php?c=Repayment&a=prepaymentTwo";
	/**还款类型*/
	public static final String URL_REPAYMENT_ENTER = DOMAIN_PUBLIC+"api.php?c=Repayment&a=selectPaytype";
	/**智扣环款*/
	public static final String URL_REPAYMENT_SMILE = DOMAIN_PUBLIC+"api.php?c=Repayment&a=repaymentSubmit";
	/**初次还款记录*/
	public static final String URL_REPAYMENT_RECORD = DOMAIN_PUBLIC+"api.php?c=Ious&a=repaymentRecord";
	/**二次还款*/
	public static final String URL_ED_ENTERAMOUNT = DOMAIN_PUBLIC+"api.php?c=Repayment&a=repaymentTwo";
	//case = 我的白条
	/**白条还款二次提交*/
	public static final String URL_REPAYMENT_SUBMIT = DOMAIN_PUBLIC+"api.php?c=Ious&a=alearyMoreSubmit";
	/**白条首页*/
	public static final String URL_SCHOOL_IOUS = DOMAIN_PUBLIC+"api.php?c=Ious&a=index";
	/**白条列表*/
	public static final String URL_IOUS_BILL_LIST = DOMAIN_PUBLIC+"api.php?c=Ious&a=iousList";
	/**依据IousId 获取订单金额*/
	public static final String URL_REPAYMENT_MONEY = DOMAIN_PUBLIC+"api.php?c=Ious&a=repaymentMoreSubmit";
	/**白条审核进度*/
	public static final String URL_IOUS_AUDIT_IN = DOMAIN_PUBLIC+"api.php?c=Ious&a=iousSchedule";
	/**白条还款金额提交*/
	public static final String URL_IOUS_BILLS_DETIAL = DOMAIN_PUBLIC+"api.php?c=Ious&a=repaymentSubmitMoney";
	/**提前还款*/
	public static final String URL_IOUS_BILLS_PAYMENT = DOMAIN_PUBLIC+"api.php?c=Ious&a=advanceMoney";
	/**立即还款*/
	public static final String URL_REPAYMENT_ONE = DOMAIN_PUBLIC+"api.php?c=Ious&a=repaymentOneSubmit";
	//case =本月应还未还的钱
	/**小米分 */
	public static final String URL_MIFEN_PAGE = DOMAIN_PUBLIC+"api.php?c=IntegralShop&a=integralInfo";
	/**还款列表*/
	public static final String URL_REPAYMENT_LIST = DOMAIN_PUBLIC+"api.php?c=Ious&a=advanceMoreMoney";
	/**未出白条的申请日期*/
	public static final String URL_MONTH_UNPAID=  DOMAIN_PUBLIC+"api.php?c=Ious&a=thisMonthMoney";
	/**点击白条跳个人信息页*/
	public static final String URL_WHITE_DETAIL= DOMAIN_PUBLIC+"api.php?c=Ious&a=iousDetail";
	
	//*******************************************兼职**************************************************
	/**首页展示接口*/
	public static final String URL_PART_TIME_JOB = DOMAIN_PUBLIC+"api.php?c=PartTimeJob&a=index";
	/**兼职工作详情页面*/
	public static final String URL_JOB_DETAILED = DOMAIN_PUBLIC+"api.php?c=PartTimeJob&a=jobDetailed";
	/**申请兼职*/
	public static final String URL_SIGN_UP_JOB = DOMAIN_PUBLIC+"api.php?c=PartTimeJob&a=signUpJob";
	/**我的所有兼职*/
	public static final String URL_MY_PART_TIME = DOMAIN_PUBLIC+"api.php?c=My&a=job";
	/**取消兼职*/
	public static final String URL_MY_PART_TIME_CANCLE = DOMAIN_PUBLIC+"api.php?c=My&a=cancelJob";
	/**删除 兼职*/
	public static final String URL_MY_PART_TIME_DEL = DOMAIN_PUBLIC+"api.php?c=My&a=delJob";
	
	//******************************************部落******************************************************
	/**部落主页面数据*/
	public static final String URL_ORGANAITON_INFO = DOMAIN_PUBLIC+"api.php?c=Organization&a=organizationInfo";
	/**部落的所有的兼职*/
	public static final String URL_ORGANAITON_JOB = DOMAIN_PUBLIC+"api.php?c=PartTimeJob&a=organizationJob";
	/**加入部落信息展示*/
	public static final String URL_ADD_DETAIL= DOMAIN_PUBLIC+"api.php?c=Organization&a=joinOrganization";
	/**解散部落*/
	public static final String URL_DETEL_GROUP= DOMAIN_PUBLIC+"api.php?c=Organization&a=divorcedOrganization";
	/**所有部落*/
	public static final String URL_ALL_ORGANAITON= DOMAIN_PUBLIC+"api.php?c=Organization&a=CurrentAllOrganization";
	/**市级部落*/
	public static final String URL_CITY_ORGANATION = DOMAIN_PUBLIC+"api.php?c=Organization&a=CurrentCityOrganization";
	/**学校部落*/
	public static final String URL_SCHOOL_ORGANAITON = DOMAIN_PUBLIC+"api.php?c=Organization&a=CurrentSchoolOrganization";
	//******************************* 订单*********************************************
	/**我的订单*/
	public static final String URL_MY_ORDERS = DOMAIN_PUBLIC+"api.php?c=Myorder&a=index";
	/**我的订单详情*/
	public static final String URL_ORDERS_DETAIL = DOMAIN_PUBLIC+"api.php?c=Myorder&a=info";

	/**订单各种转态*/
	public static final String URL_ORDERS_STATUES = DOMAIN_PUBLIC+"api.php?c=Myorder&a=orderStatus";
	/**单地取消 提示框*/
	public static final String URL_ORDER_CANCLE_DIALOG = DOMAIN_PUBLIC+"api.php?c=Myorder&a=cancelReason";
	/**取消订单*/
	public static final String URL_MY_ORDERS_CLOSE = DOMAIN_PUBLIC+"api.php?c=Myorder&a=cancelorder";
	/**确认收货*/
	public static final String URL_MYORDER_CONFIRMTECEIPT = DOMAIN_PUBLIC+"api.php?c=Myorder&a=confirmReceipt";
	/**提醒收获*/
	public static final String URL_REMIND_RECEIPT = DOMAIN_PUBLIC+"api.php?c=Myorder&a=remindReceipt";
	/**申请售后 首页*/
	public static final String URL_AFTER_SERVICE_PAGE = DOMAIN_PUBLIC+"api.php?c=Refund&a=refundApplay";
	/**提交申请售后*/
	public static final String URL_AFTER_SERVICE_APPLY = DOMAIN_PUBLIC+"api.php?c=Refund&a=apply";
	/**提交物流信息*/
	public static final String URL_RETURN_LOGISTICS = DOMAIN_PUBLIC+"api.php?c=Refund&a=saveLogistics";
	/**退货物流服务端查询*/
	public static final String URL_LOGISTICS_DETAIL = DOMAIN_PUBLIC+"api.php?c=Myorder&a=selectLogistics";
	/**查看售后*/
	public static final String URL_AFTER_SERVICE_LIST = DOMAIN_PUBLIC+"api.php?c=Refund&a=seeRefund";
	/**售后申请进度*/
	public static final String URL_AFTER_PROGRESS = DOMAIN_PUBLIC+"api.php?c=Refund&a=seeRefundstatus";
	/**售后申请进度 -- 我已经收货*/
	public static final String URL_AFTER_PROGRESS_REFUND = DOMAIN_PUBLIC+"api.php?c=Refund&a=RefundReceipt";
	/**取消售后*/
	public static final String URL_AFTER_SERVICE_REFUND = DOMAIN_PUBLIC+"api.php?c=Refund&a=cancelRefund";
	
	/**
	 * This field is neither final nor initialized at its declaration, so it stays null until the
	 * static block below assigns it, and stays null if that block throws before the assignment.
	 * Reading one of the string constants does not initialize this class, because constant
	 * variables are resolved at compile time. The block therefore first runs when CRASH_DIR
	 * itself, or another non-constant member, is touched. Being public and not final, it can be
	 * reassigned from anywhere.
	 */
	public static String CRASH_DIR;
	
	/**微信支付获取配置**/
	public static final String URL_WXPAY= DOMAIN_PUBLIC+"api.php?c=Weixinpay&a=getPaysetting";
	/**微信订单查询**/
	public static final String URL_WX_ORDER_QUERY= DOMAIN_PUBLIC+"api.php?c=Weixinpay&a=orderQuery";
	
	static{
		// The whole block is wrapped so that a failure in Environment or App.getVersionName() does
		// not escape. An exception escaping a static initializer would surface as
		// ExceptionInInitializerError, and every later use of Constants would then fail with
		// NoClassDefFoundError.
		try {
			// The File returned by Environment becomes its path text, then the fixed folders and
			// the version name are appended with no separator after crash. For a storage root R
			// and version name V, the result is R/xiaomi/xiaomi/crashV/, giving each app version
			// its own folder. The trailing slash lets a file name be appended directly. App must
			// be able to answer getVersionName() at the moment Constants is first initialized.
			CRASH_DIR = Environment.getExternalStorageDirectory()+"/xiaomi/xiaomi/crash"+App.getVersionName()+"/";
			// Only a File object is created here; the file system is not touched until exists() is
			// called.
			File file = new File(CRASH_DIR);
			// The check skips creation when the path is already present. exists() also returns
			// true when a plain file has that name, and in that case nothing is created.
			if (!file.exists()) {
				// mkdirs() creates every missing parent too, so a fresh device gets both xiaomi
				// folders and the versioned crash folder in one call. Its boolean result is not
				// checked, so CRASH_DIR keeps the path whether or not the folder could be made.
				file.mkdirs();
			}
		} catch (Exception e) {
			// Only Exception is caught here. After the trace is printed, class initialization
			// still completes, and the URL constants are unaffected because they never depend on
			// this block. If the failure came before the assignment, CRASH_DIR remains null for
			// good, since a static block runs only once.
			e.printStackTrace();
		}
	}
}
