/*
 * Shows the third step of a profile-completion flow, with three progress rows for ID card images,
 * student card image and third contacts, each opening a sub-page for a result. On build it posts
 * the user's id and token to the server to fetch progress. The reply's "safejson" field is
 * decrypted, and the first three "data" entries fill the row labels and the counters. Sub-page
 * results then update the same counters. The commit button checks the counters, and the styeId
 * from the page extras picks what commit does: open a quota page, post an activation call, return
 * a result to the caller, or nothing.
 */
package com.obvador.xiaomi.pages;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvador.xiaomi.App;
import com.obvador.xiaomi.PageIntent;
import com.obvador.xiaomi.PageSingle;
import com.obvador.xiaomi.R;
import com.obvador.xiaomi.UserToken;
import com.obvador.xiaomi.dialog.LoadingDialog;
import com.obvador.xiaomi.object.GatewayUtils;
import com.obvador.xiaomi.object.HttpRequest;
import com.obvador.xiaomi.tools.JSONUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 完善个人信息第三页
 *
 */

public class PerfectInformationThree extends PageSingle {
    /**
     * Request codes passed to startPagementForResult and matched again in onPagementResult to tell
     * which sub-page replied.
     */
    private static final int REQUEST_LOGIN = 1;
    private static final int REQUEST_ID_CARD = 2;        //身份证正反面
    private static final int REQUEST_STUDENG_CARD = 3;   //学生证正面
    private static final int REQUEST_THIRD_CONTACT = 4;  //第三联系人


    TextView idCradText = null;
    TextView studentText = null;
    TextView relateText = null;
    ImageView loadImage = null;
    List<MenuObject> datalist = null;
    Button commitBttn = null;

    /**
     * The three counters hold the number before the slash in each row's progress text, so "1/2"
     * stores 1; they are set by onGetResult and by sub-page results.
     */
    int idcardnumber=0; //认证完成个数
    int studentnumber=0; //认证完成个数
    int phonenumber=0; //认证完成个数
    LoadingDialog loadDialog= null;
    /**
     * Stays -1 until read from the extras; any value without a branch in the commit listener makes
     * commit do nothing.
     */
    int styeId = -1;

    TextView returnText = null;
    FrameLayout networkFrame = null;

    @Override
    public void onBuild() {
        super.onBuild();

        setContentView(R.layout.perfect_information_three);
        loadDialog = new LoadingDialog(this);

        Bundle bundle = getExtras();
        // Assumes the page was opened with extras; getInt returns 0 when "styeId" is absent.
        styeId = bundle.getInt("styeId");

        ImageView appBack = (ImageView) findViewById(R.id.appBack);
        appBack.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                close();
            }
        });
        //身份证正反面
        FrameLayout idCardFrame = (FrameLayout) findViewById(R.id.idCardFrame);
        idCradText = (TextView) findViewById(R.id.idCradText);
        //学生证正面
        FrameLayout studentFrame = (FrameLayout) findViewById(R.id.studentFrame);
        studentText = (TextView) findViewById(R.id.studentText);
        //第三联系人
        FrameLayout relateFrame = (FrameLayout) findViewById(R.id.relateFrame);
        relateText = (TextView) findViewById(R.id.relateText);
        //提交
        commitBttn = (Button) findViewById(R.id.commitBttn);
        loadImage = (ImageView) findViewById(R.id.loadImage);


        idCardFrame.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startPagementForResult(new PageIntent(PerfectInformationThree.this, IDCardImagePage.class), REQUEST_ID_CARD);
            }
        });

        studentFrame.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PageIntent intent = new PageIntent(PerfectInformationThree.this,StudentCardImagePage.class);
                startPagementForResult(intent,REQUEST_STUDENG_CARD);
            }
        });

        relateFrame.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PageIntent intent = new PageIntent(PerfectInformationThree.this,ThirdContactsPage.class);
                startPagementForResult(intent,REQUEST_THIRD_CONTACT);
            }
        });

        // Only the student and contact counters are checked here; the ID card counter gates
        // nothing.
        commitBttn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Needs exactly one student card image and exactly two contacts, while the button
                // is enabled for any non-zero counts, so a partly done state still reaches these
                // toasts.
                if(studentnumber != 1) {
                    doToast("请提交学生证正面图片");
                } else if(phonenumber != 2) {
                    doToast("请提交第三联系人");
                } else    if(styeId==1){
                    PageIntent intent = new PageIntent(PerfectInformationThree.this,QuotaDetailPage.class);
                    Bundle bundle1 = new Bundle();
                    bundle1.putInt("styeId",styeId);
                    intent.setExtras(bundle1);
                    startPagement(intent);
                }else if(styeId==2||styeId==8){
                    setIousData(styeId);
                } else if(styeId==3) {
                    Bundle bundle1 = new Bundle();
                    bundle1.putBoolean("information", true);
                    // RESULT_OK is the result that the caller looks for together with the
                    // "information" flag.
                    setResult(Activity.RESULT_OK, bundle1);
                    close();
                } else if(styeId==4) {
                    PageIntent intent = new PageIntent(PerfectInformationThree.this,QuotaDetailPage.class);
                    Bundle bundle1 = new Bundle();
                    bundle1.putInt("styeId",styeId);
                    intent.setExtras(bundle1);
                    startPagement(intent);
                } else if(styeId==5) {
                    //不做处理
                }else if(styeId==6) {
                    setIousData(styeId);
                }
            }
        });

        //网络问题处理
        returnText = (TextView) findViewById(R.id.returnText);
        networkFrame = (FrameLayout) findViewById(R.id.networkFrame);

        // The retry label sits in the no-network frame and repeats the same progress fetch.
        returnText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getPerfectData();
            }
        });

        getPerfectData();
    }

    /**
     * 取完成进度
     */
    private void getPerfectData() {
        // With no network only the retry frame is shown and no request is sent; the frame is
        // hidden again when a later call finds a network.
        networkFrame.setVisibility(JSONUtils.isNetwork(getActivity()) ? View.GONE : View.VISIBLE);
        if (JSONUtils.isNetwork(getActivity())) {
            loadImage.setImageDrawable(App.drawable);
            loadImage.setVisibility(View.VISIBLE);
            App.drawable.start();

            JSONObject json = new JSONObject();
            App app = (App)getApplication();
            UserToken user = app.getUserToken();
            try {
                json.put("userid", user.getUserid());
                json.put("token", user.getToken());
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The spinner started above is removed in onGetResult, which both the success and the
            // error callbacks call, the latter with null.
            HttpRequest.getInstance().executePost(true,
                    "https://api.loanapp.example/api.php?c=Applyforloan&a=stepthree", json,
                    new HttpRequest.ResultListener(){
                        public void onRightResult(String result) {
                            onGetResult(result);
                        }
                        public void onErrorResult(String msg) {
                            onGetResult(null);
                        }
                    });
        }
    }

    /**
     * 处理取得的信息
     * @param result 信息
     */
    private void onGetResult(String result) {
        loadImage.setImageDrawable(null);
        loadImage.setVisibility(View.GONE);

        // Rebuilt on each reply so old rows never mix with new ones.
        datalist = new ArrayList<MenuObject>();
        JSONObject json;
        String safejson,message;
        int error_code=-1;
        try {
            json = new JSONObject(result);
            safejson = json.getString("safejson");
            // The reply wraps its real payload: the outer JSON holds a "safejson" string that
            // decrypts to the JSON carrying error_code, message and data.
            safejson = GatewayUtils.jsonDecrypt(safejson);
            json = new JSONObject(safejson);
            error_code = json.getInt("error_code");
            message = JSONUtils.getJSONString(json, "message");
            if(error_code==0) {
                if (JSONUtils.getJSONObjectText(json, "data")) {
                    JSONArray array = json.getJSONArray("data");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject item = array.getJSONObject(i);
                        datalist.add(new MenuObject(JSONUtils.getJSONString(item, "name"),JSONUtils.getJSONString(item, "number")));
                    }
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
            // A null result throws when parsed and shows the network message; any other parse
            // failure shows the JSON message.
            error_code = -1;
            message = getResources().getString(result == null ? R.string.network_exception: R.string.json_exception);
        }

        if(error_code==0) {
            //第0项为身份证，第1项为学生证，第2项为第三联系人
            String[] idStr = datalist.get(0).number.split("/");
            // An empty number text splits to one empty string, which is read as 0; "2/2" gives 2.
            idcardnumber = Integer.valueOf(idStr[0].equals("") ? "0" : idStr[0]);
            idCradText.setText(datalist.get(0).number);
            // The empty check avoids parsing "" as a number; a text such as "1/1" gives
            // studentnumber 1.
            if(datalist.get(1).number.equals("")){
                studentnumber = 0;
            }else {
                String[] spStr = datalist.get(1).number.split("/");
                studentnumber = Integer.valueOf(spStr[0].equals("") ? "0" : spStr[0]);
            }
            if(datalist.get(2).number.equals("")){
                phonenumber = 0;
            }else {
                String[] spStr = datalist.get(2).number.split("/");
                phonenumber = Integer.valueOf(spStr[0].equals("") ? "0" : spStr[0]);
            }
            // Enabled only when both the student and contact counts are non-zero.
            commitBttn.setEnabled(studentnumber != 0&&phonenumber != 0);
            studentText.setText(datalist.get(1).number);
            relateText.setText(datalist.get(2).number);
        } else {
            // Error code 2 clears the stored token and opens the login page for a result, so a
            // successful login with "login" true reruns this fetch.
            if(error_code==2) {
                App app = (App)getApplication();

                app.setUserToken(null);
                PageIntent intent = new PageIntent(this, LoginPage.class);
                startPagementForResult(intent, REQUEST_LOGIN);
            }
            doToast(message);
        }
    }

    /**
     * 通知服务器
     * @param stype type
     */
    private void setIousData(final int  stype) {
        // Unlike the progress fetch, a missing network here only shows a toast.
        if (JSONUtils.isNetwork(getActivity())) {
            loadDialog.show();
            JSONObject json = new JSONObject();
            App app = (App) getApplication();
            UserToken user = app.getUserToken();
            try {
                json.put("userid", user.getUserid());
                json.put("token", user.getToken());

            } catch (Exception e) {
                e.printStackTrace();
            }

            HttpRequest.getInstance().executePost(true,
                    "https://api.loanapp.example/api.php?c=Shopping&a=active", json,
                    new HttpRequest.ResultListener() {
                        public void onRightResult(String result) {
                            // The type is passed through the callbacks so that onIousResult gets
                            // the value chosen at commit time.
                            onIousResult(result,stype);
                        }

                        public void onErrorResult(String msg) {
                            onIousResult(null,stype);
                        }
                    });
        }else{
            doToast(R.string.no_network);
        }
    }

    /**
     * The styeId parameter hides the field of the same name; the branches below use the value
     * passed from setIousData.
     */
    private void onIousResult(String result,int styeId){
        loadDialog.hide();

        // Resets the list to empty; this reply carries no rows to fill it.
        datalist = new ArrayList<MenuObject>();
        JSONObject json;
        String safejson,message;
        int error_code = -1;
        try {
            json = new JSONObject(result);
            safejson = json.getString("safejson");
            safejson = GatewayUtils.jsonDecrypt(safejson);
            json = new JSONObject(safejson);
            error_code = json.getInt("error_code");
            message = JSONUtils.getJSONString(json, "message");

        } catch (Exception e) {
            e.printStackTrace();
            error_code = -1;
            message = getResources().getString(result == null ? R.string.network_exception: R.string.json_exception);
        }
        if(error_code==0) {
            //成功，返回首页
            closeAll();
            App app = (App)getApplication();
            app.setMainGroupChanged(App.INDEX_MAIN_GROUP_FOURTH);
            // Only types 2 and 8 also move to the fourth page; type 6 skips this step.
            if(styeId==2||styeId==8) {
                app.updateToPage(App.INDEX_GROUP_FOURTH);
            }
            Bundle bundle = new Bundle();
            bundle.putBoolean("information", true);
            setResult(Activity.RESULT_OK, bundle);
            close();
        }else {
            if(error_code==2) {
                App app = (App)getApplication();
                app.setUserToken(null);
                PageIntent intent = new PageIntent(this, LoginPage.class);
                // Here login is opened without a request code, so its result never re-sends the
                // activation call.
                startPagement(intent);
            }
            doToast(message);
        }

    }

    /**
     * 返回消息处理
     */
    @Override
    public void onPagementResult(int requestCode, int resultCode, Bundle data) {
        // Each block needs RESULT_OK and a non-null bundle; a cancelled sub-page leaves all
        // counters unchanged.
        if (requestCode == REQUEST_LOGIN &&
            resultCode == Activity.RESULT_OK &&
            data != null) {
            boolean retry = data.getBoolean("login");
            if(retry) {
                getPerfectData();
            }
        }
        // The ID card result updates only its counter and label, never the commit button.
        if (requestCode == REQUEST_ID_CARD && resultCode == Activity.RESULT_OK && data != null) {
            idcardnumber = data.getInt("idcardnumber");
            idCradText.setText(idcardnumber + "/2");
        }
        // The label is rebuilt as count over 1, for example 1 becomes "1/1", and the button state
        // is checked again against the contact count.
        if (requestCode == REQUEST_STUDENG_CARD &&
            resultCode == Activity.RESULT_OK &&
            data != null) {
            int number = data.getInt("studentnumber");
                studentnumber = number;
                studentText.setText(String.valueOf(studentnumber) + "/1");
            commitBttn.setEnabled(studentnumber != 0&&phonenumber != 0);
        }
        if (requestCode == REQUEST_THIRD_CONTACT &&
            resultCode == Activity.RESULT_OK &&
            data != null) {
            // Contacts are shown out of 2, so a result of 1 shows "1/2" and enables commit if a
            // student image exists, though commit still needs 2.
            int number = data.getInt("phonenumber");
                phonenumber = number;
                relateText.setText(String.valueOf(phonenumber) + "/2");
            commitBttn.setEnabled(studentnumber != 0&&phonenumber != 0);
        }
    }


    /**
     * One row of the progress reply: its name, and its number text in the form "done/total" or
     * empty; this page reads only number.
     */
    class MenuObject {
        String name;
        String number;
        public MenuObject(String name,String number) { this.name = name; this.number = number; }
    }
}
