/*
 * Collects feedback text and an optional phone number and posts them, with the user's id and
 * token, to the feedback endpoint. Submitting needs non-empty trimmed content, and a loading
 * dialog covers the request. onFeedBackResponse unwraps the encrypted "safejson" envelope and
 * shows the server message in every case; it closes the page on success, and on error_code 2 it
 * clears the token and opens LoginPage.
 */
package com.obvador.xiaomi.pages;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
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

import org.json.JSONObject;

/**
 * 意见反馈
 */
public class FeedBackPage extends PageSingle {

    TextView commitBttn = null;
    EditText messageEdit = null;
    EditText phoneEdit = null;

    LoadingDialog loadDialog = null;

    @Override
    public void onBuild() {
        super.onBuild();
        setContentView(R.layout.feed_back_page);

        loadDialog = new LoadingDialog(this);

        ImageView appBack = (ImageView) findViewById(R.id.appBack);
        appBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        commitBttn = (TextView) findViewById(R.id.commitBttn);
        messageEdit = (EditText) findViewById(R.id.messageEdit);
        phoneEdit = (EditText) findViewById(R.id.phoneEdit);

        commitBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both inputs are trimmed; only content is required, and the phone may be empty.
                String content = messageEdit.getText().toString().trim();
                String phone = phoneEdit.getText().toString().trim();
                if (TextUtils.isEmpty(content)) {
                    doToast("请填写建议");
                    return;
                } else {
                    getFeedBackPage(content, phone);
                }
            }
        });
    }

    private void getFeedBackPage(String content, String phone) {
        // When offline this returns with a toast before the dialog is shown; otherwise the dialog
        // stays up until onFeedBackResponse hides it.
        if (!JSONUtils.isNetwork(getActivity())) {
            doToast(R.string.no_network);
            return;
        }
        loadDialog.show();
        JSONObject json = new JSONObject();
        App app = (App) getApplication();
        UserToken user = app.getUserToken();
        try {
            // Also works without a login: when there is no user, empty strings are sent for userid
            // and token.
            json.put("userid", user == null ? "" : user.getUserid());
            json.put("token", user == null ? "" : user.getToken());
            // The feedback type is fixed at 0 on this page.
            json.put("type", 0);
            json.put("phone", phone);
            json.put("content", content);
        } catch (Exception e) {
            e.printStackTrace();
        }

        HttpRequest.getInstance().executePost(true, "https://api.loan-service.example/api.php?c=Index&a=addFeedback", json, new HttpRequest.ResultListener() {
            @Override
            public void onRightResult(String response) {
                onFeedBackResponse(response);
            }

            @Override
            public void onErrorResult(String errorMsg) {
                onFeedBackResponse(null);
            }
        });
    }

    private void onFeedBackResponse(String response) {
        loadDialog.hide();
        int error_code = 0;
        String message = null;
        try {
            // The reply is a JSON object whose "safejson" string is decrypted into the payload
            // holding error_code and message.
            JSONObject json = new JSONObject(response);
            String safejson = json.getString("safejson");
            safejson = GatewayUtils.jsonDecrypt(safejson);
            json = new JSONObject(safejson);
            error_code = json.getInt("error_code");
            message = JSONUtils.getJSONString(json, "message");
        } catch (Exception e) {
            e.printStackTrace();
            error_code = -1;
            // A null response means the transport failed; a reply that could not be decoded gets
            // the JSON message instead.
            message = getResources().getString(response == null ? R.string.network_exception : R.string.json_exception);
        }
        if (error_code == 0) {
            // The server message is shown before the page closes so that its confirmation is still
            // visible.
            doToast(message);
            close();
        } else {
            if (error_code == 2) {
                ((App) getApplication()).setUserToken(null);
                PageIntent intent = new PageIntent(this, LoginPage.class);
                startPagement(intent);
            }
            doToast(message);
        }
    }
}
