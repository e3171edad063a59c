/*
 * Hosts a four-tab main screen and checks for an app update. onBuild registers a receiver for
 * tab-switch and dialog broadcasts, prepares the dialogs, builds the menu-to-page map and posts a
 * version request. Both request outcomes go to onVersionResult, which may offer a download through
 * AppLoader. AppLoader then reports back through onProgress, onBreakDown and onComplete, and
 * onComplete hands the APK file to the system installer. onClose undoes the registration and
 * cancels the pending request and any running download.
 */
package com.obvador.xiaomi.pages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.obvador.xiaomi.App;
import com.obvador.xiaomi.PageDialog;
import com.obvador.xiaomi.PageGroup;
import com.obvador.xiaomi.PageIntent;
import com.obvador.xiaomi.PageSingle;
import com.obvador.xiaomi.R;
import com.obvador.xiaomi.dialog.ConfirmDialog;
import com.obvador.xiaomi.dialog.IousActivationDialog;
import com.obvador.xiaomi.dialog.ProgressDialog;
import com.obvador.xiaomi.object.HttpRequest;
import com.obvador.xiaomi.object.HttpSubtask;
import com.obvador.xiaomi.tools.AppLoader;

import java.io.File;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONObject;

public class MainGroup extends PageGroup implements AppLoader.OnLoaderListener {

    /**
     * Stays null until the user accepts the update offer, which is why onClose checks it before
     * cancelling.
     */
    AppLoader apploader;
    /**
     * Menu views mapped to the page class each one shows. Filled by setChildren and read by
     * setSelected, so it must exist before any selection, including one triggered by a broadcast.
     */
    HashMap<View, Class<? extends PageSingle>> children;
    ProgressDialog uiProgress;
    HttpSubtask updatetask;
    MainBroadcastReceiver mReceiver = null;
    IousActivationDialog iousDialog = null;

    @Override
    public void onBuild() {
        //注册广播
        mReceiver = new MainBroadcastReceiver();
        // Four actions switch tabs; the fifth only shows the activation dialog.
        IntentFilter filter = new IntentFilter();
        filter.addAction(App.INDEX_MAIN_GROUP_FIRST);

        filter.addAction(App.INDEX_MAIN_GROUP_SECOND);

        filter.addAction(App.INDEX_MAIN_GROUP_THIRD);

        filter.addAction(App.INDEX_MAIN_GROUP_FOURTH);

        filter.addAction(App.INDEX_GROUP_FOURTH);

        // Paired with unregisterReceiver in onClose; every onBuild needs a matching onClose.
        this.registerReceiver(mReceiver, filter);

        iousDialog = new IousActivationDialog(this);
        // Hides itself and opens AuditStatePage with auditId 1.
        iousDialog.setCheckedButton("马上看看", new PageDialog.OnClickListener(){

            @Override
            public void onClick(PageDialog dialog) {
                dialog.hide();
                PageIntent intent = new PageIntent(MainGroup.this, AuditStatePage.class);
                Bundle extras = new Bundle();
                extras.putInt("auditId", 1);
                intent.setExtras(extras);
                startPagement(intent);
            }
        });


        //应用首次启动时显示 AdvicePage
        App app = (App) getApplication();
        if (app.getFirstStart()) {
            PageIntent intent = new PageIntent(this, AdvicePage.class);
            startPagement(intent);
        }

        uiProgress = new ProgressDialog(this);
        // The progress dialog is shown only after apploader is assigned in the confirm handler, so
        // apploader is set whenever this button can be tapped.
        uiProgress.setButton("取消下载", new PageDialog.OnClickListener() {

            @Override
            public void onClick(PageDialog dialog) {
                apploader.cancleTask();
                dialog.hide();
            }
        });


        //setting layout
        setContentView(R.layout.main_group);
        FrameLayout container = (FrameLayout) findViewById(R.id.container);
        // Set before setChildren, because its final setSelected call displays the first page in
        // this container.
        setContainer(container);

        setChildren();

        //版本检查
        JSONObject json = new JSONObject();
        try {

            // The request body is {"fromtype":0}. If put fails, the error is only logged and the
            // request is still sent.
            json.put("fromtype", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Kept so onClose can cancel the request. A network error is passed on as null, so both
        // outcomes reach one handler.
        updatetask = HttpRequest
                .getInstance()
                .executePost(false,
                        "http://api.appserver.example/api.php?c=Bugorupdate&a=versionUpdate",
                        json, new HttpRequest.ResultListener() {
                            @Override
                            public void onRightResult(String result) {
                                onVersionResult(result);
                            }

                            @Override
                            public void onErrorResult(String result) {
                                // 访问网络时出错
                                onVersionResult(null);
                            }
                        });

    }

    @Override
    public void onClose() {
        // 撤销注册广播
        unregisterReceiver(mReceiver);
        updatetask.cancle();
        if (apploader != null) {
            apploader.cancleTask();
        }
    }


    /**
     * Any parse failure, missing field or non-zero error_code leaves needUpdate false, so no
     * dialog appears. A null argument also ends in the catch block for the same result.
     */
    public void onVersionResult(String resultjson) {
        boolean needUpdate = false;
        String downloadurl = null;
        try {

            JSONObject json = new JSONObject(resultjson);
            int error_code = json.getInt("error_code");
            if (error_code == 0) {
                json = json.getJSONObject("data");
                String newVersion = json.getString("version");
                downloadurl = json.getString("downloadaddress");
                Context context = this.getApplicationContext();
                PackageManager manager = context.getPackageManager();
                String oldVersion = manager.getPackageInfo(
                        context.getPackageName(), 0).versionName;
                // Plain string comparison, so any difference counts as an update, including an
                // older server version. For example, "1.2" against an installed "1.10" still
                // offers the download.
                if (newVersion.equals(oldVersion)) {
                    needUpdate = false;
                } else {
                    needUpdate = true;
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        if (needUpdate) {

            // Final copy so the click handler below can read the URL.
            final String apk_url = downloadurl;
            ConfirmDialog dialog = new ConfirmDialog(this);
            dialog.setMessage("检测到新版本，是否更新?");
            dialog.setPositiveButton("确定", new PageDialog.OnClickListener() {
                @Override
                public void onClick(PageDialog dialog) {
                    dialog.hide();
                    // A new loader is created on each confirmation and replaces the previous
                    // reference.
                    apploader = new AppLoader(apk_url, MainGroup.this);
                    apploader.start();
                    uiProgress.show();
                }
            });

            dialog.setNegativeButton("取消", new PageDialog.OnClickListener() {
                @Override
                public void onClick(PageDialog dialog) {
                    dialog.hide();
                }
            });

            dialog.show();
        }
    }


    @Override
    public void onProgress(float precent) {
        uiProgress.setProgress(precent);
    }

    @Override
    public void onBreakDown() {
        // Only informs the user; this method takes no other action.
        Toast.makeText(this.getApplicationContext(), "下载出错，重新开始下载", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onComplete(String apkfile) {
        uiProgress.hide();
        try {
            // NEW_TASK is added so the installer starts as its own task. A failure, for example no
            // activity able to handle the type, is only logged and leaves the progress dialog
            // hidden.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(Uri.fromFile(new File(apkfile)), "application/vnd.android.package-archive");
            startActivity(intent);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    public void setChildren() {
        View menu_first = findViewById(R.id.menu_first);
        View menu_second = findViewById(R.id.menu_second);
        View menu_third = findViewById(R.id.menu_third);
        View menu_fourth = findViewById(R.id.menu_fourth);

        // Keys are the view objects themselves, so lookups in setSelected must receive the same
        // instances found here.
        children = new HashMap<View, Class<? extends PageSingle>>();
        children.put(menu_first, MainFirstPage.class);
        children.put(menu_second, MainSecondPage.class);
        children.put(menu_third, MainThirdPage.class);
        children.put(menu_fourth, MainFourthPage.class);

        Set<View> keyset = children.keySet();
        // Every menu gets the same listener. The listener passes the tapped view to setSelected,
        // so the map's iteration order does not matter.
        for (View menu : keyset) {
            menu.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    setSelected(v);
                }
            });
        }

        // The first tab is shown by default.
        setSelected(menu_first);
    }


    class MainBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            View selectView = null;
            // Each tab action looks up its menu view again and selects it, just as a tap on that
            // menu would.
            if (action.equals(App.INDEX_MAIN_GROUP_FIRST)) {
                selectView = findViewById(R.id.menu_first);
                setSelected(selectView);
            } else if (action.equals(App.INDEX_MAIN_GROUP_SECOND)) {
                selectView = findViewById(R.id.menu_second);

                setSelected(selectView);
            } else if (action.equals(App.INDEX_MAIN_GROUP_THIRD)) {
                selectView = findViewById(R.id.menu_third);
                setSelected(selectView);
            } else if (action.equals(App.INDEX_MAIN_GROUP_FOURTH)) {
                selectView = findViewById(R.id.menu_fourth);
                setSelected(selectView);
            } else if (action.equals(App.INDEX_GROUP_FOURTH)) {
                // Shows the dialog built in onBuild; its button opens the audit page.
                iousDialog.show();
            }
        }
    }

    public void setSelected(View selected) {
        // Shows the page mapped to the given view, then updates the menu highlights below.
        Class<? extends PageSingle> mClass = children.get(selected);
        displayChild(mClass, null);


        Set<View> keyset = children.keySet();
        for (View menu : keyset) {

            // Compares references, so exactly one menu ends up highlighted when the given view is
            // one of the keys.
            menu.setSelected(menu == selected);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Reports every key as unhandled and never calls the superclass handler.
        return false;
    }

}
