/*
 * Shows and edits the signed-in user's profile: avatar, nickname, background, basic information,
 * passwords, bank cards, addresses and group membership. onBuild wires each row either to the
 * shared onClick handler or to its own listener. It fills the nickname from the cached UserToken
 * and then calls getPersonalInfo. The response to that call sets the status fields that onClick
 * later branches on. A picked image goes through the camera or gallery, then onActivityResult,
 * then the ImageCroper page, then onPagementResult, which uploads the cropped file as avatar or
 * background depending on isHead. Every server call sends userid and token, and each handler
 * unwraps an encrypted safejson envelope, acts on error_code 0, sends error_code 2 to login after
 * clearing the token, and otherwise toasts the message.
 */
package com.obvador.xiaomi.pages;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.obvador.xiaomi.App;
import com.obvador.xiaomi.PageIntent;
import com.obvador.xiaomi.PageSingle;
import com.obvador.xiaomi.R;
import com.obvador.xiaomi.UserToken;
import com.obvador.xiaomi.dialog.HeadChangeDialog;
import com.obvador.xiaomi.dialog.LoadingDialog;
import com.obvador.xiaomi.object.GatewayUtils;
import com.obvador.xiaomi.object.HttpRequest;
import com.obvador.xiaomi.tools.FileHelper;
import com.obvador.xiaomi.tools.ImageCroper;
import com.obvador.xiaomi.tools.ImagePool;
import com.obvador.xiaomi.tools.JSONUtils;
import com.obvador.xiaomi.widget.CircleImage;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for the plain row frames. Rows that need extra state, or that do
 * something other than navigate, get anonymous listeners in onBuild instead.
 */
public class MyInfoPage extends PageSingle implements View.OnClickListener {
    /**
     * Request codes for startActivityForResult and startPagementForResult. Several call sites pass
     * the literal numbers 1, 2, 3, 4 and 6 rather than these names, so the values must stay as
     * they are for onActivityResult and onPagementResult to match them.
     */
    private static final int CODE_ALBUM_PHOTO = 2;
    private static final int CODE_CAMERA_PHOTO = 4;
    private static final int REQUEST_COPRER = 3;
    private static final int REQUEST_GROUP_PERFECT = 5;
    private static final int REQUEST_LOGIN = 1;
    private static final int REQUEST_PASSWORD_SET = 6;
    TextView dataText;
    FrameLayout dataFrame = null;
    FrameLayout mobileFrame = null;
    FrameLayout headFrame = null;
    CircleImage userPhoto = null;
    FrameLayout backgFrame = null;
    FrameLayout nichengFrame = null;
    EditText nichengEdit = null;
    TextView nichengText = null;
    TextView payPsdText = null;
    FrameLayout loginPsdFrame = null;
    FrameLayout payPsdFrame = null;
    FrameLayout backCardFrame = null;
    FrameLayout addressFrame = null;
    FrameLayout myGroupFrame = null;
    ImageView loadImage = null;
    HeadChangeDialog headDialog = null;
    LoadingDialog loadDialog = null;
    String download = null;
    String payment_password = null;
    /**
     * Holds -1 until the profile loads. A value of 1 opens bank cards, 0 asks the user to complete
     * basic info, and any other value makes the bank card row do nothing.
     */
    int basic_status = -1;
    /**
     * A value of 0 means no payment password exists yet: the row opens PasswordSetPage and the
     * label reads the set text. A value of 1 opens PasswordModifyPage. The initial -1 makes the
     * row navigate nowhere until the profile has loaded.
     */
    int payment_password_status = -1;
    TextView returnText = null;
    FrameLayout networkFrame = null;
    /**
     * Group id taken from the profile response and sent as the id extra when
     * user_organization_start is 2.
     */
    int organization = -1;
    /**
     * A value of 0 sends the user to complete their information, 1 opens AddOrganize, and 2 opens
     * the detail page of their group. The initial -1 makes the group row do nothing.
     */
    int user_organization_start = -1;
    // true when the cropped image becomes the avatar, false when it becomes the background
    boolean isHead = true;

    /**
     * Finds every view, attaches the listeners, seeds the nickname from the cached token and ends
     * by starting the profile load.
     */
    @Override
    public void onBuild() {
        super.onBuild();
        setContentView(R.layout.my_info_page);
        // Both dialogs are created once per page and reused for every avatar choice and every
        // upload.
        this.headDialog = new HeadChangeDialog(this);
        this.loadDialog = new LoadingDialog(this);
        ImageView appBack = (ImageView) findViewById(R.id.appBack);
        appBack.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                MyInfoPage.this.close();
            }
        });
        this.headFrame = (FrameLayout) findViewById(R.id.headFrame);
        this.userPhoto = (CircleImage) findViewById(R.id.userPhoto);
        this.backgFrame = (FrameLayout) findViewById(R.id.backgFrame);
        this.nichengFrame = (FrameLayout) findViewById(R.id.nichengFrame);
        this.nichengEdit = (EditText) findViewById(R.id.nichengEdit);
        this.nichengText = (TextView) findViewById(R.id.nichengText);
        this.mobileFrame = (FrameLayout) findViewById(R.id.mobileFrame);
        this.dataFrame = (FrameLayout) findViewById(R.id.dataFrame);
        this.dataText = (TextView) findViewById(R.id.dataText);
        this.payPsdText = (TextView) findViewById(R.id.payPsdText);
        this.loginPsdFrame = (FrameLayout) findViewById(R.id.loginPsdFrame);
        this.payPsdFrame = (FrameLayout) findViewById(R.id.payPsdFrame);
        this.backCardFrame = (FrameLayout) findViewById(R.id.backCardFrame);
        this.addressFrame = (FrameLayout) findViewById(R.id.addressFrame);
        this.myGroupFrame = (FrameLayout) findViewById(R.id.myGroupFrame);
        this.loadImage = (ImageView) findViewById(R.id.loadImage);
        // These rows are routed through onClick below. The head, background, nickname and retry
        // views get their own listeners further down.
        this.mobileFrame.setOnClickListener(this);
        this.dataFrame.setOnClickListener(this);
        this.loginPsdFrame.setOnClickListener(this);
        this.payPsdFrame.setOnClickListener(this);
        this.backCardFrame.setOnClickListener(this);
        this.addressFrame.setOnClickListener(this);
        this.myGroupFrame.setOnClickListener(this);
        this.headDialog.setOnHeadChnageListener(new HeadChangeDialog.OnHeadChangeListener() {
            @Override // com.obvador.xiaomi.dialog.HeadChangeDialog.OnHeadChangeListener
            public void onCameraListener() {
                // Records an analytics event before launching the camera; the album branch does
                // the same with its own event name.
                StatService.onEvent(MyInfoPage.this.getApplicationContext(), "my_takepthoto", "pass", 1);
                MyInfoPage.this.cameraMethod();
            }

            @Override // com.obvador.xiaomi.dialog.HeadChangeDialog.OnHeadChangeListener
            public void onAlbumListener() {
                StatService.onEvent(MyInfoPage.this.getApplicationContext(), "my_picture", "pass", 1);
                MyInfoPage.this.photoMethod();
            }
        });
        this.headFrame.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                // Marks the coming crop result as the avatar, so onPagementResult uploads it
                // through uploadheadFile.
                MyInfoPage.this.isHead = true;
                MyInfoPage.this.headDialog.show();
            }
        });
        App app = (App) getApplication();
        UserToken user = app.getUserToken();
        String nickname = "";
        // With no cached token the nickname stays empty. When the cached nickname is empty the
        // username is shown instead: nickname "" with username "abc" displays "abc".
        if (user != null) {
            if (user.getNickname().equals("")) {
                nickname = user.getUsername();
            } else {
                nickname = user.getNickname();
            }
        }
        this.nichengEdit.setText(nickname);
        // Puts the cursor after the last character, so typing appends to the current name.
        this.nichengEdit.setSelection(nickname.length());
        this.nichengText.setText(nickname);
        this.nichengText.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                // 8 is GONE and 0 is VISIBLE: tapping the text swaps it for the editor.
                // onNicknameResult swaps them back after a successful save.
                MyInfoPage.this.nichengText.setVisibility(8);
                MyInfoPage.this.nichengEdit.setVisibility(0);
            }
        });
        this.nichengEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override // android.widget.TextView.OnEditorActionListener
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // 6 is the IME Done action; any other editor action is ignored. Returning false
                // leaves the system's default handling of the action in place.
                if (actionId == 6) {
                    String nickname2 = MyInfoPage.this.nichengEdit.getText().toString().trim();
                    // The input is trimmed first, so a name made only of spaces is rejected with a
                    // toast instead of being sent.
                    if (TextUtils.isEmpty(nickname2)) {
                        MyInfoPage.this.doToast("请输入昵称");
                    } else {
                        MyInfoPage.this.uploadNiCheng(nickname2);
                    }
                }
                return false;
            }
        });
        this.backgFrame.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                MyInfoPage.this.hideInputMethod();
                // The background is chosen on BackgroundPage, not through headDialog, so isHead is
                // not touched here.
                MyInfoPage.this.startPagement(new PageIntent(MyInfoPage.this, BackgroundPage.class));
            }
        });
        this.returnText = (TextView) findViewById(R.id.returnText);
        this.networkFrame = (FrameLayout) findViewById(R.id.networkFrame);
        // The retry text inside the no-network frame reruns the same load that onBuild ends with.
        this.returnText.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                MyInfoPage.this.getPersonalInfo();
            }
        });
        // Initial load. Until it returns, the status fields hold -1 and the rows that depend on
        // them do nothing.
        getPersonalInfo();
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View v) {
        // Closes the soft keyboard before any navigation, since the nickname editor may still have
        // focus.
        hideInputMethod();
        switch (v.getId()) {
            case R.id.mobileFrame:
                StatService.onEvent(getApplicationContext(), "my_change_num", "pass", 1);
                PageIntent mobileIntent = new PageIntent(this, ModifyPhonePage.class);
                startPagement(mobileIntent);
                return;
            case R.id.dataFrame:
                PageIntent dataIntent = new PageIntent(this, PerfectInformationOne.class);
                Bundle dataExtras = new Bundle();
                // The group row passes the same styeId and REQUEST_GROUP_PERFECT. Both therefore
                // return through one branch of onPagementResult, which reloads the profile when
                // the result bundle carries information=true.
                dataExtras.putInt("styeId", 3);
                dataIntent.setExtras(dataExtras);
                startPagementForResult(dataIntent, REQUEST_GROUP_PERFECT);
                return;
            case R.id.loginPsdFrame:
                PageIntent loginPsdIntent = new PageIntent(this, PasswordResetPage.class);
                startPagement(loginPsdIntent);
                return;
            case R.id.payPsdFrame:
                // The event name is picked before branching: status 0 logs the set event, and any
                // other value, including -1, logs the change event.
                StatService.onEvent(getApplicationContext(), this.payment_password_status == 0 ? "my_set_password" : "my_change_password", "pass", 1);
                if (this.payment_password_status == 0) {
                    PageIntent setPsdIntent = new PageIntent(this, PasswordSetPage.class);
                    // Literal 6 equals REQUEST_PASSWORD_SET. onPagementResult reloads the profile
                    // when this page returns password=true.
                    startPagementForResult(setPsdIntent, 6);
                    return;
                } else if (this.payment_password_status == 1) {
                    PageIntent modifyPsdIntent = new PageIntent(this, PasswordModifyPage.class);
                    Bundle psdExtras = new Bundle();
                    // Passes the payment_password string from the last profile response to the
                    // modify page as an extra.
                    psdExtras.putString("payment_password", this.payment_password);
                    modifyPsdIntent.setExtras(psdExtras);
                    startPagement(modifyPsdIntent);
                    return;
                } else {
                    return;
                }
            case R.id.backCardFrame:
                // Bank cards are reachable only once basic information is complete, as reported by
                // basic_status.
                if (this.basic_status == 1) {
                    PageIntent bankIntent = new PageIntent(this, BankCardListPage.class);
                    Bundle bankExtras = new Bundle();
                    // comId 2 is handed through unchanged to BankCardListPage.
                    bankExtras.putInt("comId", 2);
                    bankIntent.setExtras(bankExtras);
                    startPagement(bankIntent);
                    return;
                } else if (this.basic_status != 0) {
                    return;
                } else {
                    doToast("请完善基本信息");
                    return;
                }
            case R.id.addressFrame:
                PageIntent addressIntent = new PageIntent(this, AddressListPage.class);
                startPagement(addressIntent);
                return;
            case R.id.myGroupFrame:
                // Branches on the group state from the last profile response. State 0 reuses the
                // information page and request code of the data row.
                if (this.user_organization_start == 0) {
                    PageIntent groupPerfectIntent = new PageIntent(this, PerfectInformationOne.class);
                    Bundle groupPerfectExtras = new Bundle();
                    groupPerfectExtras.putInt("styeId", 3);
                    groupPerfectIntent.setExtras(groupPerfectExtras);
                    startPagementForResult(groupPerfectIntent, REQUEST_GROUP_PERFECT);
                    return;
                } else if (this.user_organization_start == 1) {
                    PageIntent addOrganizeIntent = new PageIntent(this, AddOrganize.class);
                    startPagement(addOrganizeIntent);
                    return;
                } else if (this.user_organization_start == 2) {
                    PageIntent groupDetailsIntent = new PageIntent(this, GroupDetailsPage.class);
                    Bundle groupDetailsExtras = new Bundle();
                    groupDetailsExtras.putInt("is_join", 1);
                    // The group id comes from the last profile response, and is_join 1 goes with
                    // it to the detail page.
                    groupDetailsExtras.putInt("id", this.organization);
                    groupDetailsIntent.setExtras(groupDetailsExtras);
                    startPagement(groupDetailsIntent);
                    return;
                } else {
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Opens the system picker over external images. The chosen content Uri comes back to
     * onActivityResult under request 2 and is copied to the shared save path before cropping.
     */
    protected void photoMethod() {
        Intent intent = new Intent("android.intent.action.PICK", MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        startActivityForResult(intent, 2);
    }

    /**
     * The output extra makes the camera write the full picture straight to the save path, so
     * onActivityResult reads that file rather than the returned Intent.
     */
    private void cameraMethod() {
        String filepath = getImageSavePath();
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        intent.putExtra("output", Uri.fromFile(new File(filepath)));
        startActivityForResult(intent, 4);
    }

    /**
     * Returns one fixed path that the camera and the gallery copy both reuse, so each new image
     * overwrites the last one. The fallback path is kept only if building the external storage
     * path throws. The parent directory is created when missing, so callers can write to the path
     * right away.
     */
    public String getImageSavePath() {
        String imagepath = "/mnt/image.jpg";
        try {
            imagepath = Environment.getExternalStorageDirectory() + "/xiaomi/xiaomi/picture/image.jpg";
        } catch (Exception e) {
        }
        File dir = new File(imagepath).getParentFile();
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return imagepath;
    }

    @Override
    public void onActivityResult(int request, int result, Intent data) {
        // -1 is RESULT_OK. A camera result crops the file the camera already wrote. It then
        // reaches the next check, which returns because the request is not 2.
        if (request == 4 && result == -1) {
            openCroper(getImageSavePath());
        }
        if (request != 2 || result != -1) {
            return;
        }
        try {
            // The gallery Uri may point into another app's storage, so its bytes are first copied
            // to the local save path. Any failure is only logged, and no crop page opens.
            ContentResolver cr = getApplicationContext().getContentResolver();
            Uri uri = data.getData();
            String filepath = getImageSavePath();
            InputStream is = cr.openInputStream(uri);
            FileHelper.writeToFile(filepath, is);
            is.close();
            openCroper(filepath);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the crop page with the source path. Its result returns to onPagementResult as request
     * 3, carrying the cropped file under ImageCroper.CROP_FILE_PATH.
     */
    public void openCroper(String filepath) {
        Bundle extras = new Bundle();
        extras.putString("filepath", filepath);
        PageIntent intent = new PageIntent(this, ImageCroper.class);
        intent.setExtras(extras);
        startPagementForResult(intent, 3);
    }

    @Override
    public void onPagementResult(int request, int result, Bundle data) {
        // Each reload needs result -1 plus a true flag in the returned bundle. Request 1 is the
        // login page that onInfo opens for error_code 2.
        if (request == 1 && result == -1 && data != null && data.getBoolean("login")) {
            getPersonalInfo();
        }
        if (request == REQUEST_GROUP_PERFECT && result == -1 && data != null && data.getBoolean("information")) {
            getPersonalInfo();
        }
        if (request == 6 && result == -1 && data != null && data.getBoolean("password")) {
            getPersonalInfo();
        }
        // A successful crop is uploaded at once, and isHead decides whether it becomes the avatar
        // or the background.
        if (request == 3 && result == -1) {
            String filepath = data.getString(ImageCroper.CROP_FILE_PATH);
            if (this.isHead) {
                uploadheadFile(filepath);
            } else {
                uploadBackgroundFile(filepath);
            }
        }
    }

    private void getPersonalInfo() {
        // 8 is GONE and 0 is VISIBLE, so the no-network frame shows only when offline. In that
        // case the request is skipped and the status fields keep their previous values.
        this.networkFrame.setVisibility(JSONUtils.isNetwork(getActivity()) ? 8 : 0);
        if (!JSONUtils.isNetwork(getActivity())) {
            return;
        }
        // The shared animated drawable from App spins in loadImage until onInfo clears it.
        this.loadImage.setImageDrawable(App.drawable);
        this.loadImage.setVisibility(0);
        App.drawable.start();
        JSONObject json = new JSONObject();
        App app = (App) getApplication();
        UserToken user = app.getUserToken();
        // JSON failures while filling the body are only logged, and the request is still sent.
        try {
            json.put("userid", user.getUserid());
            json.put("token", user.getToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Both outcomes go to onInfo. A null argument marks a transport error, which onInfo turns
        // into the network_exception message.
        HttpRequest.ResultListener listener = new HttpRequest.ResultListener() {
            @Override // com.obvador.xiaomi.object.HttpRequest.ResultListener
            public void onRightResult(String data) {
                MyInfoPage.this.onInfo(data);
            }

            @Override // com.obvador.xiaomi.object.HttpRequest.ResultListener
            public void onErrorResult(String data) {
                MyInfoPage.this.onInfo(null);
            }
        };
        HttpRequest.getInstance().executePost(true, "http://api.service.example/api.php?c=My&a=personalInfo", json, listener);
    }

    private void onInfo(String result) {
        this.loadImage.setImageDrawable(null);
        this.loadImage.setVisibility(8);
        String picurl = "";
        String basic_prompt = "";
        int error_code = -1;
        String message = "";
        try {
            // The response is an outer object whose safejson string GatewayUtils decrypts into the
            // real JSON, holding error_code, message and data. A null result makes the constructor
            // throw, so control lands in the catch.
            JSONObject json = new JSONObject(result);
            String safejson = json.getString("safejson");
            JSONObject json2 = new JSONObject(GatewayUtils.jsonDecrypt(safejson));
            error_code = json2.getInt("error_code");
            message = JSONUtils.getJSONString(json2, "message");
            // The status fields are updated only when error_code is 0 and data is present;
            // otherwise they keep their earlier values.
            if (error_code == 0 && JSONUtils.getJSONObjectText(json2, "data")) {
                JSONObject data = json2.getJSONObject("data");
                picurl = JSONUtils.getJSONString(data, "picurl");
                basic_prompt = JSONUtils.getJSONString(data, "basic_prompt");
                this.basic_status = JSONUtils.getJSONInt(data, "basic_status");
                this.payment_password_status = JSONUtils.getJSONInt(data, "payment_password_status");
                this.payment_password = JSONUtils.getJSONString(data, "payment_password");
                this.user_organization_start = JSONUtils.getJSONInt(data, "user_organization_start");
                this.organization = JSONUtils.getJSONInt(data, "organization");
            }
        } catch (Exception e) {
            e.printStackTrace();
            error_code = -1;
            // Any exception forces error_code to -1. The toast reads network exception when no
            // body arrived, and JSON exception when a body arrived but could not be parsed or
            // decrypted.
            message = getResources().getString(result == null ? R.string.network_exception : R.string.json_exception);
        }
        // On success the avatar url is stored in App and displayed, and basic_prompt fills the
        // data row. The payment label follows the status: 0 shows the set text and anything else
        // shows the modify text.
        if (error_code == 0) {
            App app = (App) getApplication();
            app.updateUserPhoto(picurl);
            ImagePool.getInstance().displayCloudImage(this.userPhoto, picurl);
            this.dataText.setText(basic_prompt);
            this.payPsdText.setText(this.payment_password_status == 0 ? "设置交易密码" : "修改交易密码");
            return;
        }
        // error_code 2 clears the cached token and opens login for a result. A successful login
        // comes back as request 1 and reloads the profile. The message is toasted for every
        // non-zero code, including 2.
        if (error_code == 2) {
            App app2 = (App) getApplication();
            app2.setUserToken(null);
            PageIntent intent = new PageIntent(this, LoginPage.class);
            startPagementForResult(intent, 1);
        }
        doToast(message);
    }

    /**
     * Uploads the cropped file as a multipart form, with userid and token as text fields. When
     * offline it toasts and returns before showing loadDialog; otherwise the dialog stays up until
     * onUploadResult.
     */
    private void uploadheadFile(String filepath) {
        if (!JSONUtils.isNetwork(getActivity())) {
            doToast(R.string.no_network);
            return;
        }
        this.loadDialog.show();
        Map<String, String> uploadStr = new HashMap<>();
        App app = (App) getApplication();
        UserToken user = app.getUserToken();
        uploadStr.put("userid", String.valueOf(user.getUserid()));
        uploadStr.put("token", user.getToken());
        List<String> files = new ArrayList<>();
        files.add(filepath);
        HttpRequest.ResultListener listener = new HttpRequest.ResultListener() {
            @Override // com.obvador.xiaomi.object.HttpRequest.ResultListener
            public void onRightResult(String data) {
                MyInfoPage.this.onUploadResult(data);
            }

            @Override // com.obvador.xiaomi.object.HttpRequest.ResultListener
            public void onErrorResult(String data) {
                MyInfoPage.this.onUploadResult(null);
            }
        };
        HttpRequest.getInstance().uploadFiles(false, "http://api.service.example/api.php?c=My&a=changeHeadImg", uploadStr, files, listener);
    }

    /**
     * Unwraps the envelope the same way onInfo does. imgstr in data is the new avatar, which is
     * stored in App and shown. Unlike onInfo, error_code 2 opens login without waiting for a
     * result, so the profile is not reloaded afterwards.
     */
    public void onUploadResult(String result) {
        this.loadDialog.hide();
        String newpic = "";
        int error_code = -1;
        String message = "";
        try {
            JSONObject json = new JSONObject(result);
            String safejson = json.getString("safejson");
            JSONObject json2 = new JSONObject(GatewayUtils.jsonDecrypt(safejson));
            error_code = json2.getInt("error_code");
            message = JSONUtils.getJSONString(json2, "message");
            if (error_code == 0 && JSONUtils.getJSONObjectText(json2, "data")) {
                JSONObject data = json2.getJSONObject("data");
                newpic = JSONUtils.getJSONString(data, "imgstr");
            }
        } catch (Exception e) {
            e.printStackTrace();
            error_code = -1;
            message = getResources().getString(result == null ? R.string.network_exception : R.string.json_exception);
        }
        if (error_code == 0) {
            App app = (App) getApplication();
            app.updateUserPhoto(newpic);
            ImagePool.getInstance().displayCloudImage(this.userPhoto, newpic);
            return;
        }
        if (error_code == 2) {
            ((App) getApplication()).setUserToken(null);
            PageIntent intent = new PageIntent(this, LoginPage.class);
            startPagement(intent);
        }
        doToast(message);
    }

    /**
     * Sends the trimmed nickname with userid and token as a JSON post. The keyboard is hidden
     * first, even when the device turns out to be offline.
     */
    private void uploadNiCheng(String nickname) {
        hideInputMethod();
        if (!JSONUtils.isNetwork(getActivity())) {
            doToast(R.string.no_network);
            return;
        }
        this.loadDialog.show();
        JSONObject json = new JSONObject();
        App app = (App) getApplication();
        UserToken user = app.getUserToken();
        try {
            json.put("userid", user.getUserid());
            json.put("token", user.getToken());
            json.put("nickname", nickname);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpRequest.ResultListener listener = new HttpRequest.ResultListener() {
            @Override // com.obvador.xiaomi.object.HttpRequest.ResultListener
            public void onRightResult(String data) {
                MyInfoPage.this.onNicknameResult(data);
            }

            @Override // com.obvador.xiaomi.object.HttpRequest.ResultListener
            public void onErrorResult(String data) {
                MyInfoPage.this.onNicknameResult(null);
            }
        };
        HttpRequest.getInstance().executePost(true, "http://api.service.example/api.php?c=My&a=update_nickname", json, listener);
    }

    /**
     * On success it uses the nickname the server returns, not the one typed, to update App and the
     * text view, then swaps the editor back to the text. On failure the editor stays open with the
     * typed value.
     */
    public void onNicknameResult(String result) {
        this.loadDialog.hide();
        String nickname = "";
        int error_code = -1;
        String message = "";
        try {
            JSONObject json = new JSONObject(result);
            String safejson = json.getString("safejson");
            JSONObject json2 = new JSONObject(GatewayUtils.jsonDecrypt(safejson));
            error_code = json2.getInt("error_code");
            message = JSONUtils.getJSONString(json2, "message");
            if (error_code == 0 && JSONUtils.getJSONObjectText(json2, "data")) {
                JSONObject data = json2.getJSONObject("data");
                nickname = JSONUtils.getJSONString(data, "nickname");
            }
        } catch (Exception e) {
            e.printStackTrace();
            error_code = -1;
            message = getResources().getString(result == null ? R.string.network_exception : R.string.json_exception);
        }
        if (error_code == 0) {
            doToast(message);
            this.nichengText.setVisibility(0);
            this.nichengEdit.setVisibility(8);
            App app = (App) getApplication();
            app.updateNickname(nickname);
            this.nichengText.setText(nickname);
            return;
        }
        if (error_code == 2) {
            ((App) getApplication()).setUserToken(null);
            PageIntent intent = new PageIntent(this, LoginPage.class);
            startPagement(intent);
        }
        doToast(message);
    }

    /**
     * Same multipart upload as the avatar, sent to the background endpoint. It runs only when
     * isHead is false at the time the crop returns.
     */
    private void uploadBackgroundFile(String filepath) {
        if (!JSONUtils.isNetwork(getActivity())) {
            doToast(R.string.no_network);
            return;
        }
        this.loadDialog.show();
        Map<String, String> uploadStr = new HashMap<>();
        App app = (App) getApplication();
        UserToken user = app.getUserToken();
        uploadStr.put("userid", String.valueOf(user.getUserid()));
        uploadStr.put("token", user.getToken());
        List<String> files = new ArrayList<>();
        files.add(filepath);
        HttpRequest.ResultListener listener = new HttpRequest.ResultListener() {
            @Override // com.obvador.xiaomi.object.HttpRequest.ResultListener
            public void onRightResult(String data) {
                MyInfoPage.this.onBackgroundResult(data);
            }

            @Override // com.obvador.xiaomi.object.HttpRequest.ResultListener
            public void onErrorResult(String data) {
                MyInfoPage.this.onBackgroundResult(null);
            }
        };
        HttpRequest.getInstance().uploadFiles(false, "http://api.service.example/api.php?c=My&a=background_update", uploadStr, files, listener);
    }

    /**
     * On success the returned background is saved in App and the page closes. The network, parse
     * and error_code 2 branches match onUploadResult.
     */
    public void onBackgroundResult(String result) {
        this.loadDialog.hide();
        String background = "";
        int error_code = -1;
        String message = "";
        try {
            JSONObject json = new JSONObject(result);
            String safejson = json.getString("safejson");
            JSONObject json2 = new JSONObject(GatewayUtils.jsonDecrypt(safejson));
            error_code = json2.getInt("error_code");
            message = JSONUtils.getJSONString(json2, "message");
            if (error_code == 0 && JSONUtils.getJSONObjectText(json2, "data")) {
                JSONObject data = json2.getJSONObject("data");
                background = JSONUtils.getJSONString(data, "background");
            }
        } catch (Exception e) {
            e.printStackTrace();
            error_code = -1;
            message = getResources().getString(result == null ? R.string.network_exception : R.string.json_exception);
        }
        if (error_code == 0) {
            doToast(message);
            App app = (App) getApplication();
            app.updateUserBackground(background);
            close();
            return;
        }
        if (error_code == 2) {
            ((App) getApplication()).setUserToken(null);
            PageIntent intent = new PageIntent(this, LoginPage.class);
            startPagement(intent);
        }
        doToast(message);
    }
}
