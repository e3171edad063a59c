/*
 * Static format checks for mobile numbers, Chinese names, 18-digit ID numbers and bank card
 * numbers, each returning false on null. It also has a card-masking helper and a file-delete
 * helper.
 */
package com.obvador.xiaomi.tools;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 输入格式校验
 */
public class RegHelper
{
	/**
	 * 大陆手机号: 11位, 1开头, 第二位3-9
	 */
	public static boolean isMobileNO(String mobile)
	{
		return mobile != null && mobile.matches("1[3-9]\\d{9}");
	}

	/**
	 * 中文姓名: 至少两个汉字, 可用间隔号·分开(少数民族姓名)
	 */
	public static boolean checkNameChese(String name)
	{
		// The length test ignores the dots: a single character fails, while "阿·卜" passes because
		// two characters remain once the dot is removed.
		return name != null && name.matches("[\\u4e00-\\u9fa5]+(\\u00b7[\\u4e00-\\u9fa5]+)*")
				&& name.replace("\u00b7", "").length() >= 2;
	}

	/**
	 * 18位身份证号: 前17位数字, 出生日期有效, 最后一位为ISO 7064 MOD 11-2校验码(0-9或X)
	 */
	public static boolean IDCardValidate(String idcard) throws ParseException
	{
		if (idcard == null || !idcard.matches("[1-9]\\d{16}[0-9Xx]"))
			return false;

		// 出生日期
		String birthday = idcard.substring(6, 14);
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
		// Strict parsing rejects impossible dates such as 19900230 instead of rolling them into
		// March.
		format.setLenient(false);
		Date date;
		try {
			date = format.parse(birthday);
		} catch (ParseException e) {
			return false;
		}
		int year = Integer.parseInt(birthday.substring(0, 4));
		if (year < 1900 || date.after(new Date()))
			return false;

		// 校验码
		int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
		String codes = "10X98765432";
		int sum = 0;
		for (int i = 0; i < 17; i++)
		{
			// Subtracting '0' turns each digit into its value; sum % 11 then indexes codes, so a
			// remainder of 0 requires '1' and a remainder of 2 requires 'X'.
			sum += (idcard.charAt(i) - '0') * weights[i];
		}
		char check = codes.charAt(sum % 11);
		return Character.toUpperCase(idcard.charAt(17)) == check;
	}

	/**
	 * 银行卡号: 12-19位数字, Luhn校验
	 */
	public static boolean checkBankCard(String cardId)
	{
		if (cardId == null || !cardId.matches("\\d{12,19}"))
			return false;

		int sum = 0;
		boolean twice = false;
		// Walks from the rightmost digit, doubling every second one and subtracting 9 when the
		// result is over 9 (8 becomes 16, then 7); the number is valid when the total is a
		// multiple of 10.
		for (int i = cardId.length() - 1; i >= 0; i--)
		{
			int n = cardId.charAt(i) - '0';
			if (twice)
			{
				n *= 2;
				if (n > 9)
					n -= 9;
			}
			sum += n;
			twice = !twice;
		}
		return sum % 10 == 0;
	}

	/**
	 * 显示用的银行卡号: 只留最后keep位, 如 "**** **** **** 1234"; 空号码返回""
	 */
	public static String getBankCard(String number, int keep)
	{
		if (number == null)
			return "";
		String card = number.replace(" ", "");
		if (card.length() <= keep)
			return card;
		// Example: "6222 0000 1234" with keep 4 becomes "**** **** **** 1234"; the masked prefix
		// is always four groups, whatever the card length.
		return "**** **** **** " + card.substring(card.length() - keep);
	}

	/**
	 * 删除图片文件(存在时)
	 */
	public static void deleteImages(String path)
	{
		if (path == null)
			return;
		File file = new File(path);
		if (file.exists())
			file.delete();
	}
}
