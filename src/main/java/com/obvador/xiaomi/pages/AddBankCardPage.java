/*
 * Shows a form for choosing a bank and typing a card number, then sends both to the server and
 * hands the saved card back to the page that opened this one. onBuild wires the views and starts
 * getBankNameData, whose reply fills banklist for the bank picker dialog. A TextWatcher regroups
 * the card digits into blocks of four while the user types. The add button checks the input and
 * calls setCardListData, whose reply is handled by onBankListResult. An error_code of 2 from the
 * bank-name call sends the user to LoginPage, and onPagementResult reloads the bank names after a
 * good login.
 */
package com.obvador.xiaomi.pages;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvador.xiaomi.App;
import com.obvador.xiaomi.PageIntent;
import com.obvador.xiaomi.PageSingle;
import com.obvador.xiaomi.R;
import com.obvador.xiaomi.UserToken;
import com.obvador.xiaomi.dialog.ListBankDialog;
import com.obvador.xiaomi.dialog.LoadingDialog;
import com.obvador.xiaomi.dialog.SelectObject;
import com.obvador.xiaomi.object.GatewayUtils;
import com.obvador.xiaomi.object.HttpRequest;
import com.obvador.xiaomi.tools.JSONUtils;
import com.obvador.xiaomi.tools.RegHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * 添加银行卡
 * */

public class AddBankCardPage extends PageSingle
{
	/**
	 * Separator inserted between digit groups; it is also stripped back out before validation and
	 * upload.
	 */
	private static final char SPACE = ' ';

	FrameLayout nameFrame = null;
	TextView bankName = null;
	EditText bankCard = null;//银行卡输入框
	
	ImageView loadImage = null;
	TextView messageText = null;
	ListBankDialog listDialog = null;
	LoadingDialog loadDialog = null;
	
	FrameLayout networkFrame = null;
	TextView returnText = null;
	/**
	 * Stays null until the first bank-name reply, then is replaced by a fresh list on every reply,
	 * so it may be empty.
	 */
	List<SelectObject> banklist = null;
	
	/**
	 * Request code for LoginPage; onPagementResult only reloads bank names for this code.
	 */
	private static final int REQUEST_LOGIN = 1;

	@Override
	public void onBuild() 
	{
		super.onBuild();
		
		setContentView(R.layout.add_bank_card_page);
		
		listDialog = new ListBankDialog(this);
		loadDialog = new LoadingDialog(this);
		
		ImageView appBack = (ImageView)findViewById(R.id.appBack);
		appBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0) 
			{
				close();
			}
		});
		
		nameFrame = (FrameLayout)findViewById(R.id.nameFrame);
		bankName = (TextView)findViewById(R.id.bankName);
		bankCard = (EditText)findViewById(R.id.bankCard);
		final View bankCardLine = findViewById(R.id.bankCardLine);
		Button addBttn = (Button)findViewById(R.id.addBttn);
		messageText = (TextView)findViewById(R.id.messageText);
		loadImage = (ImageView)findViewById(R.id.loadImage);
		
		nameFrame.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				hideInputMethod();
				// With no loaded banks the tap does nothing, so the user cannot pick a bank before
				// the list arrives.
				if(banklist != null && banklist.size() > 0)
				{
					listDialog.setTitle("选择银行");
					listDialog.setDataList(banklist);
					listDialog.show();
				}
			}
		});
		
		// The chosen name goes into bankName, which the add button later reads as the bank to
		// submit.
		listDialog.setOnItemSelectListener(new ListBankDialog.OnItemSelectListener()
		{
			@Override
			public void onItemSelect(SelectObject object) 
			{
				bankName.setText(object.content);
				messageText.setTextColor(getResources().getColor(R.color.color199de8));
				messageText.setText(object.content);
			}
		});
		
		bankCard.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus) 
			{
				bankCardLine.setFocusable(hasFocus);
			}
		});
		
		// Reformats the card number into groups of four and keeps the cursor beside the character
		// the user just typed.
		bankCard.addTextChangedListener(new TextWatcher()
		{
			int beforeTextLength = 0;
			int onTextLength = 0;
			// Set in onTextChanged and cleared at the end of afterTextChanged; it also guards
			// against the re-entry caused by bankCard.setText below.
			boolean isChanged = false;
			int location = 0;// 记录光标的位置
			private char[] tempChar;
			private StringBuffer buffer = new StringBuffer();
			int spaceCountBefore = 0;
			private CharSequence beforeChar;

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) 
			{
				// Snapshot of the old length and space count, used to tell a real edit from a
				// no-op and to move the cursor past inserted spaces.
				beforeTextLength = s.length();
				if (buffer.length() > 0) 
				{
					buffer.delete(0, buffer.length());
				}
				spaceCountBefore = 0;
				for (int i = 0; i < s.length(); i++) 
				{
					if (s.charAt(i) == SPACE) 
					{
						spaceCountBefore++;
					}
				}
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count)
			{
				onTextLength = s.length();
				// buffer was emptied in beforeTextChanged, so it now holds exactly the new text.
				buffer.append(s.toString());
				// Texts of three characters or fewer are left alone. During the nested call from
				// setText, isChanged is already true, so the else branch clears it and the nested
				// afterTextChanged skips reformatting.
				if (onTextLength != beforeTextLength && onTextLength > 3 && !isChanged) 
				{
					isChanged = true;
				}
				else
				{
					isChanged = false;
				}
			}

			@Override
			public void afterTextChanged(Editable s) 
			{
				if (isChanged) 
				{
					// Cursor position is taken before the text is rebuilt so it can be shifted by
					// the number of added spaces.
					location = bankCard.getSelectionEnd();
					int index = 0;
					// Removes every space, leaving only the typed characters.
					while (index < buffer.length()) 
					{
						if (buffer.charAt(index) == SPACE) 
							buffer.deleteCharAt(index);
						else 
							index++;
					}
					index = 0;
					int spaceCountAfter = 0;
					// Inserts a space at 4, 9, 14 and 19, giving blocks of four. For "12345678", a
					// space goes in at 4 and gives "1234 5678"; the loop then ends because index
					// reaches the new length.
					while (index < buffer.length()) 
					{
						if (index == 4 || index == 9 || index == 14 || index == 19)
						{
							buffer.insert(index, SPACE);
							spaceCountAfter++;
						}
						index++;
					}
					
					// Typing a fifth digit after "1234" gives cursor 5, no spaces before and one
					// after, so the cursor moves to 6, just past the new digit.
					if (spaceCountAfter > spaceCountBefore) 
					{
						location += (spaceCountAfter - spaceCountBefore);
					}
					
					tempChar = new char[buffer.length()];
					buffer.getChars(0, buffer.length(), tempChar, 0);
					String str = buffer.toString();
					// Keeps the cursor inside the rebuilt text, because setSelection needs a
					// position between 0 and the length.
					if (location > str.length())
					{
						location = str.length();
					}
					else if (location < 0) 
					{
						location = 0;
					}
					
					// This call fires the watcher again; the isChanged handling above stops it
					// from looping.
					bankCard.setText(str);
					Editable etable = bankCard.getText();
					Selection.setSelection(etable, location);
					
					isChanged = false;
				}
			}
		});
		
		addBttn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				hideInputMethod();
				String bankname = bankName.getText().toString().trim();
				// Spaces come only from the formatter, so they are removed to get the bare card
				// number.
				String bankid = bankCard.getText().toString().trim().replace(" ", "");
				if(TextUtils.isEmpty(bankname))
				{
					messageText.setTextColor(getResources().getColor(R.color.colordd2e44));
					messageText.setText("请选择银行");
				}
				else if(TextUtils.isEmpty(bankid))
				{
					messageText.setTextColor(getResources().getColor(R.color.colordd2e44));
					messageText.setText("请填写银行卡号");
				}
				else if(bankid.length() < 15)
				{
					messageText.setTextColor(getResources().getColor(R.color.colordd2e44));
					messageText.setText("请填写完整银行卡号");
				}
				else if(!RegHelper.checkBankCard(bankid))
				{
					messageText.setTextColor(getResources().getColor(R.color.colordd2e44));
					messageText.setText("请填写正确银行卡号");
				}
				else
				{
					setCardListData(bankname, bankid);
				}
			}
		});
		
		returnText = (TextView)findViewById(R.id.returnText);
		networkFrame = (FrameLayout)findViewById(R.id.networkFrame);
		returnText.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				getBankNameData();
			}
			
		});
		// Loads the bank names once when the page is built; returnText lets the user retry after a
		// failure.
		getBankNameData();
	}
	
	private void getBankNameData()
	{
		// The offline panel shows only when there is no network, and then no request is sent.
		networkFrame.setVisibility(JSONUtils.isNetwork(getActivity())?View.GONE:View.VISIBLE);
		if(JSONUtils.isNetwork(getActivity()))
		{
			loadImage.setImageDrawable(App.drawable);
			loadImage.setVisibility(View.VISIBLE);
			App.drawable.start();
			
			// Posts with no body. Both the success and the error callbacks go to onBankNameResult,
			// with null on error.
			HttpRequest.getInstance().executePost(false, "http://api.lending.example/api.php?c=Applyforloan&a=selectbank", null, new HttpRequest.ResultListener()
			{
				@Override
				public void onRightResult(String result) 
				{
					onBankNameResult(result);
				}
				
				@Override
				public void onErrorResult(String errorResult) 
				{
					onBankNameResult(null);
				}
			});
		}
	}
	
	private void onBankNameResult(String result)
	{
		loadImage.setImageDrawable(null);
		loadImage.setVisibility(View.GONE);
		
		int error_code = -1;
		String message = "";
		
		// Replaced before parsing, so a failed reply leaves an empty list rather than the previous
		// one.
		banklist = new ArrayList<SelectObject>();
		
		try 
		{
			JSONObject json = new JSONObject(result);
			error_code = json.getInt("error_code");
			message = JSONUtils.getJSONString(json, "message");
			if(error_code == 0)//回调成功
			{
				//设置数据
				JSONArray jarray = json.getJSONArray("data");
				for(int i = 0; i < jarray.length(); i++)
				{
					// Each bank's position in the array is used as its SelectObject id.
					SelectObject bank = new SelectObject(i, jarray.getString(i));
					banklist.add(bank);
				}
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			error_code = -1;
			// A null result means the request failed, so the network message is shown; any other
			// parse failure shows the JSON message.
			message = getResources().getString(result==null?R.string.network_exception:R.string.json_exception);
		}
		
		// On error_code 2 the stored token is cleared and LoginPage is opened for a result.
		if(error_code == 2)//登录失效
		{
			App app = (App)getApplication();
			app.setUserToken(null);
			
			PageIntent intent = new PageIntent(this, LoginPage.class);
			startPagementForResult(intent, REQUEST_LOGIN);
		}
		else if(error_code != 0)
		{
			doToast(message);
		}
	}
	
	private void setCardData(final String bankname, final String bankid)
	{
		if(!JSONUtils.isNetwork(getActivity()))
		{
			doToast(R.string.no_network);
		}
		else
		{
			loadDialog.show();
			
			JSONObject json = new JSONObject();
			App app = (App)getApplication();
			UserToken user = app.getUserToken();
			try 
			{
				json.put("userid", user.getUserid());
				json.put("token", user.getToken());
				json.put("banknumber", bankid);
				json.put("bank", bankname);
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			
			HttpRequest.getInstance().executePost(true, "http://api.lending.example/api.php?c=Applyforloan&a=addbankcard", json, new HttpRequest.ResultListener()
			{
				@Override
				public void onRightResult(String result) 
				{
					onBankCardResult(result);
				}
				
				@Override
				public void onErrorResult(String errorResult) 
				{
					onBankCardResult(null);
				}
			});
		}
	}
	
	private void onBankCardResult(String result)
	{
		loadDialog.hide();
		
		int error_code = -1;
		String message = "";
		String banknumber = "";
		String bank = "";
		String img = "";
		
		try 
		{
			JSONObject json = new JSONObject(result);
			String safejson = json.getString("safejson");
			safejson = GatewayUtils.jsonDecrypt(safejson);
			json = new JSONObject(safejson);
			error_code = json.getInt("error_code");
			message = JSONUtils.getJSONString(json, "message");
			
			if(error_code == 0 && JSONUtils.getJSONObjectText(json, "data"))
			{
				json = json.getJSONObject("data");

				banknumber = JSONUtils.getJSONString(json, "banknumber");
				bank = JSONUtils.getJSONString(json, "bank");
				img = JSONUtils.getJSONString(json, "img");
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			error_code = -1;
			message = getResources().getString(result==null?R.string.network_exception:R.string.json_exception);
		}
		
		if(error_code == 0)//回调成功
		{
			doToast(message);
			
			Bundle bundle = new Bundle();
			bundle.putString("bankimg", img);
			bundle.putString("bankid", banknumber);
			bundle.putString("bankname", bank);
			setResult(Activity.RESULT_OK, bundle);
			close();
		}
		else
		{
			if(error_code == 2)//登录失效
			{
				PageIntent intent = new PageIntent(this, LoginPage.class);
				startPagement(intent);
			}
			doToast(message);
		}
	}
	
	/**
	 * Sends the validated bank name and space-free card number with the current user's id and
	 * token; nothing is sent while offline.
	 */
	private void setCardListData(final String bankname, final String bankid)
	{
		if(!JSONUtils.isNetwork(getActivity()))
		{
			doToast(R.string.no_network);
		}
		else
		{
			loadDialog.show();
			
			JSONObject json = new JSONObject();
			App app = (App)getApplication();
			UserToken user = app.getUserToken();
			try 
			{
				json.put("userid", user.getUserid());
				json.put("token", user.getToken());
				json.put("banknumber", bankid);
				json.put("bank", bankname);
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			
			// Both callbacks go to onBankListResult, with null on error so that it can tell a
			// failed request from a bad reply.
			HttpRequest.getInstance().executePost(true, "http://api.lending.example/api.php?c=Applyforloan&a=addMybankcard", json, new HttpRequest.ResultListener()
			{
				@Override
				public void onRightResult(String result) 
				{
					onBankListResult(result);
				}
				
				@Override
				public void onErrorResult(String errorResult) 
				{
					onBankListResult(null);
				}
			});
		}
	}
	private void onBankListResult(String result)
	{
		loadDialog.hide();
		
		int error_code = -1;
		String message = "";
		String banknumber = "";
		String bank = "";
		String img = "";
		int bankid = -1;
		
		try 
		{
			JSONObject json = new JSONObject(result);
			// The real reply sits in a "safejson" string, which GatewayUtils.jsonDecrypt turns
			// into the JSON that is parsed next.
			String safejson = json.getString("safejson");
			safejson = GatewayUtils.jsonDecrypt(safejson);
			json = new JSONObject(safejson);
			error_code = json.getInt("error_code");
			message = JSONUtils.getJSONString(json, "message");
			
			// If the reply has no "data", the fields keep their defaults (id -1, empty strings),
			// and these are still returned on success.
			if(error_code == 0 && JSONUtils.getJSONObjectText(json, "data"))
			{
				json = json.getJSONObject("data");
				bankid = JSONUtils.getJSONInt(json, "id");
				banknumber = JSONUtils.getJSONString(json, "banknumber");
				bank = JSONUtils.getJSONString(json, "bank");
				img = JSONUtils.getJSONString(json, "img");
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			error_code = -1;
			message = getResources().getString(result==null?R.string.network_exception:R.string.json_exception);
		}
		
		if(error_code == 0)//回调成功
		{
			doToast(message);
			
			Bundle bundle = new Bundle();
			bundle.putInt("id", bankid);
			bundle.putString("banknumber", banknumber);
			bundle.putString("bank", bank);
			bundle.putString("img", img);
			// Tells the calling page that the bundle describes a newly added card.
			bundle.putBoolean("addBank", true);
			setResult(Activity.RESULT_OK, bundle);
			close();
		}
		else
		{
			// Unlike the bank-name call, the token is not cleared here and LoginPage is not opened
			// for a result; the error is still shown below.
			if(error_code == 2)//登录失效
			{
				PageIntent intent = new PageIntent(this, LoginPage.class);
				startPagement(intent);
			}
			
			messageText.setTextColor(getResources().getColor(R.color.colordd2e44));
			messageText.setText(message);
			doToast(message);
		}
	}
	@Override
	public void onPagementResult(int requestCode, int resultCode,
			Bundle returnBundle)
	{
		// Reloads the bank names only after LoginPage returns RESULT_OK with "login" set to true;
		// otherwise the list stays empty.
		if(requestCode == REQUEST_LOGIN)
		{
			if(resultCode == Activity.RESULT_OK)
			{
				if(returnBundle != null && returnBundle.getBoolean("login") == true)
				{
					getBankNameData();
				}
			}
		}
		
	}
}
