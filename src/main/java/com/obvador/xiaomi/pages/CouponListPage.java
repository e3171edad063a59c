/*
 * Shows the signed-in user's coupons in a pull-to-refresh list with two tabs, and loads them page
 * by page from the coupon endpoint. A tab click goes through setOnClick, which resets the list and
 * paging state and then calls getEnvelopeData. getEnvelopeData cancels any pending request,
 * computes load_page and posts it; its callback runs onCouponResult while holding syncObject.
 * onCouponResult unwraps the encrypted "safejson" envelope, adds rows to or replaces rows in
 * datalist, and updates the FreshLayout indicators and the empty view; only after that does it set
 * curr_page to load_page. An error_code of 2 clears the stored token and opens LoginPage, and a
 * successful login result starts a fresh reload.
 */
package com.obvador.xiaomi.pages;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obvador.xiaomi.App;
import com.obvador.xiaomi.PageIntent;
import com.obvador.xiaomi.PageSingle;
import com.obvador.xiaomi.R;
import com.obvador.xiaomi.UserToken;
import com.obvador.xiaomi.object.GatewayUtils;
import com.obvador.xiaomi.object.HttpRequest;
import com.obvador.xiaomi.object.HttpSubtask;
import com.obvador.xiaomi.tools.JSONUtils;
import com.obvador.xiaomi.widget.FreshLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 优惠券页面
 */
public class CouponListPage extends PageSingle {

    /**
     * Request code that onPagementResult matches to recognise the return from LoginPage.
     */
    private static final int REQUEST_LOGIN = 1;

    ListView listView = null;
    /**
     * Backing list shared with the adapter, which holds this same reference, so clearing or
     * appending here changes what the ListView shows once it is notified.
     */
    List<CouponObject> datalist = null;
    CouponAdapter mAdapter = null;
    FrameLayout noFrame = null;
    FrameLayout hasFrame = null;

    ImageView loadImage = null;
    /**
     * The in-flight request, kept so that a newer load can cancel it; it is read and replaced only
     * while syncObject is held.
     */
    HttpSubtask mRequest;
    Object syncObject;

    FreshLayout freshLayout = null;
    /**
     * True until the first response is handled, and a load shows the loadImage spinner only while
     * it is true.
     */
    boolean isFirst = true;
    /**
     * PAGE_FROM is the first page number sent to the server; load_page and curr_page both start at
     * PAGE_FROM - 1 = 0, meaning nothing has been loaded yet.
     */
    int PAGE_FROM = 1;
    /**
     * Not sent in the request; it is used only to decide that paging has ended when a page returns
     * fewer rows than this.
     */
    int PAGE_SIZE = 10;
    /**
     * The page most recently requested, as opposed to curr_page, which is the last page applied
     * successfully.
     */
    int load_page = PAGE_FROM - 1;
    int curr_page = PAGE_FROM - 1;
    /**
     * Tab filter sent as "isused": 0 for the noFrame tab and 1 for the hasFrame tab; it is also
     * stored in each CouponObject to style the rows.
     */
    int useId = 0;

    FrameLayout nullLoan = null;
    TextView nullText = null;
    TextView returnText = null;

    FrameLayout networkFrame = null;

    @Override
    public void onBuild() {
        super.onBuild();
        setContentView(R.layout.coupon_list_page);

        loadImage = (ImageView) findViewById(R.id.loadImage);
        syncObject = new Object();

        datalist = new ArrayList<>();
        ImageView appBack = (ImageView) findViewById(R.id.appBack);
        appBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        nullLoan = (FrameLayout) findViewById(R.id.nullLoan);
        nullText = (TextView) findViewById(R.id.nullText);

        noFrame = (FrameLayout) findViewById(R.id.noFrame);
        hasFrame = (FrameLayout) findViewById(R.id.hasFrame);

        noFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before setOnClick so that the reload it triggers requests the newly chosen
                // tab.
                useId = 0;
                setOnClick(v);
            }
        });
        hasFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                useId = 1;
                setOnClick(v);
            }
        });

        freshLayout = (FreshLayout) findViewById(R.id.freshLayout);
        listView = (ListView) findViewById(R.id.listView);
        returnText = (TextView) findViewById(R.id.returnText);

        networkFrame = (FrameLayout) findViewById(R.id.networkFrame);

        // A pull-down reloads from PAGE_FROM, while a pull-up asks for curr_page + 1.
        freshLayout.setRefreshOrLoadListener(new FreshLayout.RefreshOrLoadListener() {
            @Override
            public void onRefresh() {
                getEnvelopeData(true);
            }

            @Override
            public void onGetmore() {
                getEnvelopeData(false);
            }
        });

        returnText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retries from the first page.
                getEnvelopeData(true);
            }
        });

        // The initial load selects the first tab, and useId still holds its initial 0, so the two
        // agree.
        setOnClick(noFrame);
    }

    /**
     * Highlights the clicked tab, empties the shared list and rewinds curr_page before refreshing,
     * so rows from the other tab never mix with the new results; the adapter is notified at once
     * so the old rows disappear while the request is running.
     */
    private void setOnClick(View v) {
        noFrame.setSelected(noFrame == v);
        hasFrame.setSelected(hasFrame == v);
        datalist.clear();
        curr_page = PAGE_FROM - 1;
        if (mAdapter != null) {
            mAdapter.updateDataList(datalist);
        }
        getEnvelopeData(true);
    }

    @Override
    public void onClose() {
        // Always reports RESULT_OK, with no extras, to the page that opened this one.
        setResult(Activity.RESULT_OK, null);
    }

    /**
     * With refresh true this requests PAGE_FROM, otherwise curr_page + 1. When there is no network
     * it only shows networkFrame and returns before sending any request or changing any paging
     * state.
     */
    private void getEnvelopeData(final boolean refresh) {
        networkFrame.setVisibility(JSONUtils.isNetwork(getActivity()) ? View.GONE : View.VISIBLE);
        if (!JSONUtils.isNetwork(getActivity())) {
            return;
        }
        if (isFirst) {
            loadImage.setImageDrawable(App.drawable);
            loadImage.setVisibility(View.VISIBLE);
            App.drawable.start();
        }
        // Cancelling the previous request and setting load_page happen under the same lock the
        // callbacks take, so a callback never sees load_page half-way through a switch.
        synchronized (syncObject) {
            if (mRequest != null) {
                mRequest.cancle();
            }
            // Example: once pages 1 and 2 are shown (curr_page 2), a load-more sets load_page to
            // 3, and a refresh always sets it to 1.
            load_page = refresh ? PAGE_FROM : curr_page + 1;

            JSONObject json = new JSONObject();
            App app = (App) getApplication();
            UserToken user = app.getUserToken();
            // A failure while putting a field is only logged, and the request is still sent with
            // whatever fields were put.
            try {
                json.put("userid", user.getUserid());
                json.put("token", user.getToken());
                json.put("page", load_page);
                json.put("isused", useId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mRequest = HttpRequest.getInstance().executePost(true,
                    "https://api.loan-service.example/api.php?c=Coupon&a=index", json, new HttpRequest.ResultListener() {
                        @Override
                        public void onRightResult(String response) {
                            // The response is handled under syncObject so that it runs in turn
                            // with getEnvelopeData's cancel-and-replace step.
                            synchronized (syncObject) {
                                onCouponResult(response, refresh);
                            }
                        }

                        @Override
                        public void onErrorResult(String errorMsg) {
                            synchronized (syncObject) {
                                onCouponResult(null, refresh);
                            }
                        }
                    });
        }
    }

    /**
     * response is null when the transport fails. Any failure to parse, decrypt or find a key is
     * caught and turned into error_code -1 with a network or JSON message.
     */
    private void onCouponResult(String response, boolean refresh) {
        isFirst = false;
        loadImage.setImageDrawable(null);
        loadImage.setVisibility(View.GONE);

        // ignore responses that belong to an outdated page request
        if (load_page == PAGE_FROM || load_page == curr_page + 1) {
            // The guard above compares the field load_page, which belongs to the latest request
            // issued, against curr_page. With curr_page 2, load_page 3 passes, and a refresh
            // (load_page 1) always passes.
            int leng = 0;
            int error_code = 0;
            String message = null;
            try {
                // The body is a JSON object whose "safejson" string GatewayUtils decrypts into the
                // real payload holding error_code, message and data.
                JSONObject json = new JSONObject(response);
                String safejson = json.getString("safejson");
                safejson = GatewayUtils.jsonDecrypt(safejson);
                json = new JSONObject(safejson);
                error_code = json.getInt("error_code");
                message = JSONUtils.getJSONString(json, "message");

                // Rows are replaced only on a refresh and only after a successful decode, so a
                // failed refresh leaves the old rows on screen.
                if (error_code == 0 && JSONUtils.getJSONObjectText(json, "data")) {
                    if (refresh) {
                        datalist.clear();
                    }
                    JSONArray array = json.getJSONArray("data");
                    // leng counts this page's rows. It stays 0 when data is missing, and with
                    // error_code 0 that marks everything as loaded.
                    leng = array.length();
                    for (int index = 0; index < array.length(); index++) {
                        JSONObject child = array.getJSONObject(index);
                        // Each row records the tab it was loaded under, which getView uses to
                        // decide how to style it.
                        datalist.add(new CouponObject(
                                JSONUtils.getJSONInt(child, "id"),
                                JSONUtils.getJSONString(child, "name"),
                                JSONUtils.getJSONInt(child, "price"),
                                JSONUtils.getJSONInt(child, "buyamount"),
                                JSONUtils.getJSONString(child, "enddate"),
                                JSONUtils.getJSONString(child, "apply"),
                                JSONUtils.getJSONInt(child, "end_status"), useId));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                error_code = -1;
                // A null response means the transport failed; a response that arrived but could
                // not be parsed gets the JSON message instead.
                message = getResources().getString(
                        response == null ? R.string.network_exception
                                : R.string.json_exception);
            }

            // The refresh and load-more indicators are both closed with the same success flag,
            // whichever gesture started the load.
            freshLayout.noticeGetmoreDone(error_code == 0);
            freshLayout.noticeRefreshDone(error_code == 0);
            // Example: a page of 7 rows (fewer than PAGE_SIZE 10) marks all data as loaded, while
            // exactly 10 rows leaves load-more enabled.
            freshLayout.noticeDataAllLoad(error_code == 0 && leng < PAGE_SIZE);

            if (error_code == 0) {
                // The empty view shows only when the whole accumulated list is empty, and its text
                // depends on the current tab.
                nullLoan.setVisibility(datalist.size() > 0 ? View.GONE : View.VISIBLE);
                String nullString = "";
                if (useId == 0) {
                    nullString = "暂无未使用优惠券";
                }
                if (useId == 1) {
                    nullString = "暂无已使用优惠券";
                }
                nullText.setText(nullString);
                // The adapter is created on the first successful response and is afterwards only
                // pointed at the same list and notified.
                if (mAdapter == null) {
                    mAdapter = new CouponAdapter(datalist, getLayoutInflater());
                    listView.setAdapter(mAdapter);
                } else {
                    mAdapter.updateDataList(datalist);
                }
                // curr_page advances only on success, so a load-more that fails asks for the same
                // page again next time.
                curr_page = load_page;
            } else {
                // error_code 2 drops the stored token and opens LoginPage for a result; the server
                // message is still shown as a toast.
                if (error_code == 2) {
                    ((App) getApplication()).setUserToken(null);
                    PageIntent intent = new PageIntent(this, LoginPage.class);
                    startPagementForResult(intent, REQUEST_LOGIN);
                }
                doToast(message);
            }
        }
    }

    @Override
    public void onPagementResult(int requestCode, int resultCode, Bundle data) {
        // Reloads from the first page only when LoginPage returns OK with a "login" flag set to
        // true.
        if (requestCode == REQUEST_LOGIN && resultCode == Activity.RESULT_OK
                && data != null && data.getBoolean("login")) {
            getEnvelopeData(true);
        }
    }

    /**
     * Adapter over a CouponObject list; updateDataList swaps in the list reference and calls
     * notifyDataSetChanged.
     */
    class CouponAdapter extends BaseAdapter {
        List<CouponObject> couponList;
        LayoutInflater inflater;

        public CouponAdapter(List<CouponObject> couponList, LayoutInflater inflater) {
            this.couponList = couponList;
            this.inflater = inflater;
        }

        public void updateDataList(List<CouponObject> couponList) {
            this.couponList = couponList;
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return couponList.size();
        }

        @Override
        public Object getItem(int position) {
            return couponList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_coupon_list, null);
            }
            LinearLayout itemLayout = (LinearLayout) convertView.findViewById(R.id.itemLayout);

            TextView rateText = (TextView) convertView.findViewById(R.id.rateText);
            TextView titleText = (TextView) convertView.findViewById(R.id.titleText);
            TextView statuText = (TextView) convertView.findViewById(R.id.statuText);
            TextView timeText = (TextView) convertView.findViewById(R.id.timeText);
            TextView dayText = (TextView) convertView.findViewById(R.id.dayText);
            Resources res = getResources();
            DisplayMetrics metrics = res.getDisplayMetrics();
            int wodth = metrics.widthPixels;
            // Row height scales with screen width at 236/750; on a screen 1080 px wide that is
            // 1080*236/750 = 339 px after integer division.
            LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, wodth * 236 / 750);
            itemLayout.setLayoutParams(linearParams);

            CouponObject coupon = couponList.get(position);
            // Rows from the useId 0 tab are shown selected, and dayText is also selected only when
            // end_status is 1.
            rateText.setSelected(coupon.useId == 0);
            // The price is rendered as HTML, with an enlarged number followed by the currency
            // unit, in a fixed blue.
            rateText.setText(Html.fromHtml("<font color='#199de8'><big>" + coupon.price + "</big>元</font>"));
            titleText.setText("满" + coupon.buyamount + "元可用");
            statuText.setText(coupon.name);
            timeText.setText(coupon.apply);
            dayText.setSelected(coupon.useId == 0 && coupon.end_status == 1);
            dayText.setText(coupon.enddate);
            return convertView;
        }
    }

    /**
     * Holds one parsed coupon row together with the tab (useId) it was loaded under.
     */
    class CouponObject {
        int id;
        String name;
        int price;
        int buyamount;
        String enddate;
        String apply;
        int end_status;
        int useId;

        public CouponObject(int id, String name, int price, int buyamount, String enddate, String apply, int end_status, int useId) {
            this.id = id;
            this.name = name;
            this.price = price;
            this.buyamount = buyamount;
            this.enddate = enddate;
            this.apply = apply;
            this.end_status = end_status;
            this.useId = useId;
        }
    }
}
