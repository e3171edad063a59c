/*
 * Shows one product's detail screen: a square image carousel, the price and discount, an
 * installment-period picker, a spec and quantity picker, a web page of details and an
 * installment-order button. onBuild binds the views and dialogs, then sends two POST requests, one
 * for the period list and one for the detail. Every response is an outer JSON whose safejson
 * string is decrypted and parsed again. The fields fenqi_times, goods_num, config_stock_id,
 * sale_price and server_feilv are shared state: the pickers change them, each change requests the
 * detail again with them, and each detail response overwrites them. Placing an order sends the
 * same fields and uses error_code to choose among the order dialog, login, password, audit and
 * activation pages.
 */
package com.obvador.xiaomi.pages;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.obvador.xiaomi.App;
import com.obvador.xiaomi.PageDialog;
import com.obvador.xiaomi.PageIntent;
import com.obvador.xiaomi.PageSingle;
import com.obvador.xiaomi.R;
import com.obvador.xiaomi.UserToken;
import com.obvador.xiaomi.dialog.DoubleDialog;
import com.obvador.xiaomi.dialog.GoodsDataDialog;
import com.obvador.xiaomi.dialog.ListSelectDialog;
import com.obvador.xiaomi.dialog.LoadingDialog;
import com.obvador.xiaomi.dialog.PlaceOrderDialog;
import com.obvador.xiaomi.dialog.SelectObject;
import com.obvador.xiaomi.object.GatewayUtils;
import com.obvador.xiaomi.object.HttpRequest;
import com.obvador.xiaomi.tools.ImagePool;
import com.obvador.xiaomi.tools.JSONUtils;
import com.obvador.xiaomi.widget.CircleImage;
import com.obvador.xiaomi.widget.PageIndicator;
import com.obvador.xiaomi.widget.PagesLayout;
import com.obvador.xiaomi.widget.UiPagerView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every detail response overwrites fenqi_times, goods_num, config_stock_id, sale_price, stock,
 * server_feilv and detail_url, so the pickers and the order request always start from the server's
 * latest values.
 */
public class GoodsDetailsPage extends PageSingle
{
    /** 跳转请求参数 */
    private static final int REQUEST_LOGIN = 1;;

    /** 标签页 */ 
    PagesLayout tabLayout = null;
    /** 轮播容器 */
    FrameLayout pagerFrame = null;
    /** 轮播组件 */
    UiPagerView pagerView = null;
    /** 轮播指示器 */
    PageIndicator indicator = null;
    /** 轮播列表 */
    List<BannerObject> bannerlist = null;
    /** 轮播适配 */
    BannerAdapter bannerAdapter = null;

    /** 名称 */
    TextView nameText = null;
    /** 售价 */
    TextView priceText = null;
    /** 折扣 */
    TextView loseText = null;
    /** 原价 */
    TextView yuanJia = null;
    /** 销量 */
    TextView xiaoLiang = null;

    /** 优惠容器 */
    FrameLayout youFrame = null;
    /** 优惠线条 */
    View viewLine = null;
    /** 优惠消息 */
    TextView youMessage = null;

    /** 期数容器 */
    FrameLayout stageFrame = null;
    /** 期数文本 */
    TextView stageText = null;

    /** 数据容器 */
    FrameLayout dataFrame = null;
    /** 数据文本 */
    TextView dataText = null;
    /** 库存文本 */
    TextView stockText = null;
    /** 退换 */
    ImageView day7 = null;
    /** 顺丰 */
    ImageView shunFeng = null;
    /** 内容视图 */
    WebView webView = null;
    /** 内容地址 */
    String detail_url = "";

    /** 支付月租 */
    TextView payMonth = null;
    /** 支付消息 */
    TextView payMessage = null;
    /** 月租文本 */
    TextView monthText = null;
    /** 分期按钮 */
    Button fenBttn = null;

    /** 载入图像 */
    ImageView loadImage = null;
    /** 下单对话 */
    PlaceOrderDialog orderDialog = null;
    /** 数据对话 */
    GoodsDataDialog goodsDialog = null;
    /** 列表选择 */
    ListSelectDialog listDialog = null;
    /** 载入对话 */
    LoadingDialog loadDialog = null;
    /** 期数列表 */
    List<SelectObject> rulelist = null;
    /** 双选对话 */
    DoubleDialog doubleDialog = null;

    /** 商品ID */
    int goods_id = 0;
    /** 分期期数 */
    int fenqi_times = 0;
    /** 商品数量 */
    int goods_num = 0;
    /** 库存编号 */
    int config_stock_id = 0;
    /** 售价文本 */
    String sale_price = "";
    /** 货物数量 */
    int stock;
    /** 服务费率 */
    float server_feilv;
    /** 重新返回按钮 */
    TextView returnText = null;
    /** 无网络视图 */
    FrameLayout networkFrame = null;
    /** 属性列表 */
    List<String> attrlist = null;


    @Override
    public void onBuild()
    {
        super.onBuild();
        setContentView(R.layout.goods_details_page);
        
        // The dialogs are created before any listener is attached below, because listDialog,
        // goodsDialog and orderDialog receive callbacks further down in this method.
        orderDialog = new PlaceOrderDialog(this);
        goodsDialog = new GoodsDataDialog(this);
        listDialog = new ListSelectDialog(this);
        loadDialog = new LoadingDialog(this);
        doubleDialog = new DoubleDialog(this);

        // goods_id comes from the extras of the PageIntent that opened this page. The period-list
        // request goes out here and fills rulelist asynchronously, so rulelist stays null until it
        // answers and taps on the period row do nothing.
        goods_id = getExtras().getInt("goods_id");
        getStageList(goods_id);
        
        ImageView appBack = (ImageView)findViewById(R.id.appBack);
        ImageView dataBack = (ImageView)findViewById(R.id.dataBack);

        appBack.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                close();
            }
        });


        tabLayout = (PagesLayout)findViewById(R.id.tabLayout);
        pagerFrame = (FrameLayout)findViewById(R.id.pagerFrame);
        pagerView = (UiPagerView)findViewById(R.id.pagerView);
        indicator = (PageIndicator)findViewById(R.id.indicator);

        // The frame's height is set to the screen width, which makes the carousel square; a 1080
        // px wide screen gives a 1080 x 1080 frame.
        int widthPixel = this.getResources().getDisplayMetrics().widthPixels;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, widthPixel);
        pagerFrame.setLayoutParams(params);

        nameText = (TextView)findViewById(R.id.nameText);
        priceText = (TextView)findViewById(R.id.priceText);
        loseText = (TextView)findViewById(R.id.loseText);
        yuanJia = (TextView)findViewById(R.id.yuanJia);
        xiaoLiang = (TextView)findViewById(R.id.xiaoLiang);

        youFrame = (FrameLayout)findViewById(R.id.youFrame);
        viewLine = findViewById(R.id.viewLine);
        youMessage = (TextView)findViewById(R.id.youMessage);

        stageFrame = (FrameLayout)findViewById(R.id.stageFrame);
        stageText = (TextView)findViewById(R.id.stageText);

        dataFrame = (FrameLayout)findViewById(R.id.dataFrame);
        dataText = (TextView)findViewById(R.id.dataText);
        stockText = (TextView)findViewById(R.id.stockText);
        day7 = (ImageView)findViewById(R.id.day7);
        shunFeng = (ImageView)findViewById(R.id.shunFeng);

        payMonth = (TextView)findViewById(R.id.payMonth);
        payMessage = (TextView)findViewById(R.id.payMessage);
        monthText = (TextView)findViewById(R.id.monthText);
        fenBttn = (Button)findViewById(R.id.fenBttn);

        loadImage = (ImageView)findViewById(R.id.loadImage);
        webView = (WebView)findViewById(R.id.webView);

        returnText = (TextView)findViewById(R.id.returnText);
        networkFrame = (FrameLayout)findViewById(R.id.networkFrame);

        // Keeps the indicator dot on the same page as the carousel.
        pagerView.setPositionListener(new UiPagerView.PositionListener()
        {
            public void onPositionChange(int position)
            {
                indicator.setPageIndex(position);
            }
        });

        dataBack.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                tabLayout.setPosition(0);
            }
        });

        // Swiping past the last banner switches tabLayout to page 1. dataBack above returns it to
        // page 0.
        pagerView.setOutRightListener(new UiPagerView.OutRightListener()
        {
            public void onRightSide()
            {
                tabLayout.setPosition(1);
            }
        });

        stageFrame.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // The guard skips the dialog until onStageResult has set rulelist, which happens
                // even when that request fails.
                if(rulelist != null)
                {
                    listDialog.setTitle("期数");
                    listDialog.setDataList(rulelist);
                    listDialog.show();
                }
            }
        });

        listDialog.setOnItemSelectListener(new ListSelectDialog.OnItemSelectListener()
        {
            // The chosen period's id is the period count, for example 12 for the "12期" entry. The
            // monthly amount shown at once is computed locally.
            public void onItemSelect(SelectObject object)
            {
                fenqi_times = object.id;
                stageText.setText(object.content);

                // Worked example: sale_price "1200" and server_feilv 2 give charge 24. With 12
                // periods, rule is (int)(1200/12) = 100 and sum is 124.00. sale_price must already
                // hold a number from a detail response.
                float charge = Float.valueOf(sale_price)*server_feilv/100;
                int rule = (int)(Float.parseFloat(sale_price)/fenqi_times);
                double sum = rule+charge;
                payMonth.setText(Html.fromHtml("<font color='#dd2e44'><big>¥" 
                + new DecimalFormat("##########0.00").format(sum) + "</big></font>"
                + "<font color='#dd2e44'></font> "));

                monthText.setText("x"+fenqi_times+"期");
                // Requests the detail again with the new period count. Its response replaces
                // payMonth with the server's permoney.
                getDetailData();;
            }
        });
        
        dataFrame.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                goodsDialog.getGoodsData(goods_id);
                goodsDialog.show();
            }
        });

        goodsDialog.setOnDataCallback(new GoodsDataDialog.OnDataCallback()
        {
            public void onDataCallback(int num, int stockid, String values)
            {
                // num and stockid come from GoodsDataDialog. The in-stock text here follows
                // stockid > 0, not the stock field used in onDetailResult.
                goods_num = num;
                config_stock_id = stockid;
                dataText.setText(values + " " + num + "件");
                stockText.setText(stockid > 0 ? "有货" : "无货");
                
                
                // Same formula as the period picker, multiplied by goods_num, with rule forced to
                // 0 when no period is set. Example: 1200 at rate 2 over 12 periods with 2 pieces
                // gives (100 + 24) * 2 = 248.00.
                float charge = Float.parseFloat(sale_price)*server_feilv/100;
                int rule = fenqi_times > 0 ? (int)(Float.parseFloat(sale_price)/fenqi_times) : 0;
                double sum = (rule+charge)*goods_num;
                payMonth.setText(Html.fromHtml("<font color='#dd2e44'><big>¥" 
                    + new DecimalFormat("##########0.00").format(sum) + "</big></font> "
                    + "<font color='#dd2e44'></font> "));


                monthText.setText("x"+fenqi_times+"期");
                getDetailData();
            }
        });

        fenBttn.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
            	// Records an analytics event, then places the order with the current shared
            	// fields.
            	StatService.onEvent(getApplicationContext(), "bai_goods_fenqi", "pass", 1);
                getPlaceOrder(goods_id, goods_num, config_stock_id, fenqi_times);
            }
        });

        orderDialog.setOnPlaceOrderCallback(new PlaceOrderDialog.OnPlaceOrderCallback()
        {
            // The order id from the dialog goes to OrderFirmPage together with the current
            // goods_num.
            public void onPlaceCallback(int order_id)
            {
            	StatService.onEvent(getApplicationContext(), "bai_lijixiadan", "pass", 1);
                PageIntent intent = new PageIntent(GoodsDetailsPage.this, OrderFirmPage.class);
                Bundle extras = new Bundle();
                extras.putInt("order_id", order_id);
                extras.putInt("goods_num", goods_num);
                intent.setExtras(extras);
                startPagement(intent);
            }
        });

        returnText.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Retry control inside the no-network frame. It runs the same network check again.
                getDetailData();
            }
        });

        // First detail request. fenqi_times, goods_num and config_stock_id are still 0 here, so
        // the server picks the defaults.
        getDetailData();
    }


    /** @Name 获取详情 */
    private void getDetailData()
    {
        // Offline, the network frame is shown and nothing else happens; no loading image, no
        // request.
        networkFrame.setVisibility(JSONUtils.isNetwork(getActivity()) ? View.GONE : View.VISIBLE);

        if(JSONUtils.isNetwork(getActivity()))
        {
            // App.drawable is a shared animation. It is started here, and onDetailResult detaches
            // it on every outcome.
            loadImage.setImageDrawable(App.drawable);
            loadImage.setVisibility(View.VISIBLE);

            App.drawable.start();

            // Puts only int values under fixed keys, so the catch is expected only to log.
            JSONObject json = new JSONObject();
            try 
            {
                json.put("goods_id", goods_id);
                json.put("rule", fenqi_times);
                json.put("goods_num", goods_num);
                json.put("config_stock_id", config_stock_id);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

			String url = "http://api.campus-shop.example/api.php?c=Shopping&a=shopdetail";
			// Both callbacks go to onDetailResult. The error path passes null, which ends in the
			// network-exception message.
			HttpRequest.getInstance().executePost(true, url, json, 
                new HttpRequest.ResultListener()
            {
                public void onRightResult(String response)
                {
                    onDetailResult(response);
                }

                public void onErrorResult(String errorMsg)
                {
                    onDetailResult(null);
                }
            });
        }
    }


    /** @Name 详情结果 */
    private void onDetailResult(String response)
    {
        // The loading image is cleared first, so it disappears on success and on failure alike.
        loadImage.setImageDrawable(null);
        loadImage.setVisibility(View.GONE);


        int error_code = 0;
        String message = null;

        String name = "";
        String market_price = "";
        int buynumber = 0;
        float discount = 0;
        // The lists are rebuilt for every response, so images and attributes from an earlier load
        // do not pile up.
        bannerlist = new ArrayList<BannerObject>();
        attrlist = new ArrayList<String>();

        float permoney = 0;
        String youhuixinxi = "";

        try
        {
            // Envelope: outer JSON with a safejson string, decrypted by GatewayUtils.jsonDecrypt
            // and parsed into a second JSON with error_code, message and data. A null response or
            // a malformed envelope throws into the catch below.
            JSONObject json = new JSONObject(response);
            String safejson = json.getString("safejson");
            safejson = GatewayUtils.jsonDecrypt(safejson);

            json = new JSONObject(safejson);
            error_code = json.getInt("error_code");
            message = JSONUtils.getJSONString(json, "message");
            // Fields are read only when error_code is 0 and data passes the JSONUtils check.
            // Otherwise the defaults above remain.
            if(error_code == 0 && JSONUtils.getJSONObjectText(json, "data"))
            {
                json = json.getJSONObject("data");

                JSONUtils.getJSONInt(json, "goods_id");
                name = JSONUtils.getJSONString(json, "name");

                market_price = JSONUtils.getJSONString(json, "market_price");
                sale_price = JSONUtils.getJSONString(json, "sale_price");
                buynumber = JSONUtils.getJSONInt(json, "buynumber");
                JSONUtils.getJSONString(json, "picture_path");
                discount = JSONUtils.getJSONFloat(json, "discount");
                JSONArray array = null;

                if(JSONUtils.getJSONObjectText(json, "goods_img_list"))
                {
                    array = json.getJSONArray("goods_img_list");
                    for(int i=0; i<array.length(); i++)
                    {
                        // Each image URL is wrapped in a BannerObject with an empty title and
                        // link; the adapter reads only urlPic.
                        bannerlist.add(new BannerObject("", array.getString(i), ""));
                    }
                }

                // The server's period count replaces whatever the user picked locally.
                fenqi_times = JSONUtils.getJSONInt(json, "rule");

                if(JSONUtils.getJSONObjectText(json, "attrvalue"))
                {
                    array = json.getJSONArray("attrvalue");
                    for(int i=0; i<array.length(); i++)
                    {
                        attrlist.add(array.getString(i));
                    }
                }

                permoney = JSONUtils.getJSONFloat(json, "permoney");
                config_stock_id = JSONUtils.getJSONInt(json, "config_stock_id");
                youhuixinxi = JSONUtils.getJSONString(json, "youhuixinxi");

                // These overwrite local state, so later picker calculations and getPlaceOrder use
                // the server's values.
                goods_num = JSONUtils.getJSONInt(json, "goods_num");
                stock = JSONUtils.getJSONInt(json, "stock");
                server_feilv = JSONUtils.getJSONFloat(json, "server_feilv");
                detail_url = JSONUtils.getJSONString(json, "detail_url");

            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // -1 forces the error branch. The message is network_exception when response is null
            // and json_exception when parsing failed.
            error_code = -1;
            if(response == null)
            {
                message = getResources().getString(R.string.network_exception);
            }
            else
            {
                message = getResources().getString(R.string.json_exception);
            }
        }

        if(error_code == 0)
        {
            // A new adapter is built for each response, and the indicator count follows the list
            // size; three images give three dots.
            bannerAdapter = new BannerAdapter(getLayoutInflater(), bannerlist);
            pagerView.setAdapter(bannerAdapter);
            indicator.setPageCount(bannerlist.size());

            nameText.setText(name);
            // Runs outside the try, so sale_price must be numeric. "1299.5" is shown as ¥1299.50.
            priceText.setText("¥"+new DecimalFormat("##########0.00").format(Float.valueOf(sale_price)));
            loseText.setText(discount+"折");

            yuanJia.setText("原价￥"+market_price);
            xiaoLiang.setText("销量"+buynumber+"笔");

            // The promotion frame and its divider show or hide together, depending on whether
            // youhuixinxi is empty.
            youFrame.setVisibility(youhuixinxi.equals("") ? View.GONE : View.VISIBLE);
            viewLine.setVisibility(youhuixinxi.equals("") ? View.GONE : View.VISIBLE);
            youMessage.setText(youhuixinxi);

            stageText.setText(fenqi_times+"期");

            String data = "";
            // Each attribute is followed by three spaces. For example ["Black","64G"] with
            // goods_num 2 gives "Black   64G     2件".
            for(String object : attrlist)
            {
                data = data + object + "   ";
            }
            dataText.setText(data + "  " + goods_num + "件");
            stockText.setText(stock > 0 ? "有货" : "无货");

            // Here the monthly amount is the server's permoney, not the local formula the pickers
            // use.
            payMonth.setText(Html.fromHtml("<font color='#dd2e44'><big>¥" 
            + new DecimalFormat("##########0.00").format(permoney) + "</big></font>"));

            // radius is (n+1)/(2n). With 12 periods it is 13/24, so sale 1200 at rate 2 for one
            // piece gives a fee of 1200 * 2 * 13/24 / 100 = 13.00.
            float radius = Float.valueOf((fenqi_times+1))/Float.valueOf((fenqi_times*2));
            float fuwu = Float.parseFloat(sale_price)*server_feilv*radius*goods_num/100;
            payMessage.setText("(含服务费" + new DecimalFormat("##########0.00").format(fuwu) + ")");
            monthText.setText("x"+fenqi_times+"期");

            // webview 显示url内容
            WebSettings webSet = webView.getSettings();
            // Settings are applied before loadUrl. The WebviewClient keeps followed links inside
            // this WebView.
            webSet.setJavaScriptEnabled(true);
            webSet.setAllowFileAccess(false);
            webSet.setBuiltInZoomControls(true);
            webView.loadUrl(detail_url);
            webView.setWebViewClient(new WebviewClient());
            webView.setWebChromeClient(new WebChromeClient());
        }
        else 
        {
            if(error_code == 2)
            {
                // error_code 2 clears the stored token and opens login for a result under
                // REQUEST_LOGIN, so onPagementResult can reload. The toast is shown as well.
                App app = (App)getApplication();
                app.setUserToken(null);
                PageIntent intent = new PageIntent(this, LoginPage.class);
                startPagementForResult(intent, REQUEST_LOGIN);
            }
            doToast(message);
        }
    }

    /** @Name 获取期数列表 */
    private void getStageList(int goods_id)
    {
        // The period-list body carries only goods_id.
        JSONObject json = new JSONObject();
        try 
        {
            json.put("goods_id", goods_id);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

		String url = "http://api.campus-shop.example/api.php?c=Shopping&a=selectrule";
        HttpRequest.getInstance().executePost(true, url, json, new HttpRequest.ResultListener()
        {
            public void onRightResult(String response)
            {
                onStageResult(response);
            }

            public void onErrorResult(String errorMsg)
            {
                onStageResult(null);
            }
        });
    }	


    /** @Name 期数结果 */
    private void onStageResult(String response)
    {
        // A fresh list is set before parsing, so on any failure the period dialog gets an empty
        // list rather than null.
        rulelist = new ArrayList<SelectObject>();

        int error_code = 0;
        String message = null;

        try
        {
            JSONObject json = new JSONObject(response);
            String safejson = json.getString("safejson");
            safejson = GatewayUtils.jsonDecrypt(safejson);

            json = new JSONObject(safejson);
            error_code = json.getInt("error_code");
            message = JSONUtils.getJSONString(json, "message");
            if(error_code == 0 && JSONUtils.getJSONObjectText(json, "data"))
            {
                JSONArray array = json.getJSONArray("data");

                for(int i=0; i<array.length(); i++)
                {
                    // Each entry's string becomes both the id and the label. "12" gives id 12 and
                    // content "12期". A non-integer entry throws into the catch, and earlier
                    // entries stay in the list.
                    rulelist.add(new SelectObject(Integer.valueOf(array.getString(i)), array.getString(i)+"期"));
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            error_code = -1;
            if(response == null)
            {
                message = getResources().getString(R.string.network_exception);
            }
            else
            {
                message = getResources().getString(R.string.json_exception);
            }
        }
    }


    /**
     * Offline, only a toast is shown. Otherwise the loading dialog opens and stays up until
     * onPlaceResult hides it.
     */
    public void getPlaceOrder(int goods_id, int goods_num, int config_stock_id, int fenqi_times)
    {
        if(!JSONUtils.isNetwork(getActivity()))
        {
            doToast(R.string.no_network);
        }
        else
        {
            loadDialog.show();
            App app = (App)getApplication();
            UserToken user = app.getUserToken();
            
            JSONObject json = new JSONObject();
            try
            {
                // With no logged-in user, userid and token are sent as empty strings.
                json.put("userid", user == null ? "" : user.getUserid());
                json.put("token", user == null ? "" : user.getToken());
                json.put("goods_id", goods_id);
                json.put("goods_num", goods_num);
                json.put("config_stock_id", config_stock_id);
                json.put("fenqi_times", fenqi_times);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            
			String url = "http://api.campus-shop.example/api.php?c=Shopping&a=addorder";
            HttpRequest.getInstance().executePost(true, url, json, new HttpRequest.ResultListener()
            {
                public void onRightResult(String response)
                {
                    onPlaceResult(response);
                }
    
                public void onErrorResult(String errorMsg)
                {
                    onPlaceResult(null);
                }
            });
        }
    }


    private void onPlaceResult(String response)
    {
        int error_code = 0;
        String message = null;
        // json is declared outside the try so the parsed data object reaches setPlaceData. If data
        // is absent, it still holds the decrypted top-level object.
        JSONObject json = null;

        try
        {
            json = new JSONObject(response);
            String safejson = json.getString("safejson");
            safejson = GatewayUtils.jsonDecrypt(safejson);
            
            json = new JSONObject(safejson);
            error_code = json.getInt("error_code");
            message = JSONUtils.getJSONString(json, "message");
            if(error_code == 0 && JSONUtils.getJSONObjectText(json, "data"))
            {
                json = json.getJSONObject("data");
                JSONUtils.getJSONInt(json, "goods_id");
                JSONUtils.getJSONInt(json, "config_stock_id");
                JSONUtils.getJSONInt(json, "goods_num");
                JSONUtils.getJSONInt(json, "fenqi_times");
                JSONUtils.getJSONFloat(json, "available_credit");
                JSONUtils.getJSONFloat(json, "price");
                JSONUtils.getJSONFloat(json, "server_feilv");
                JSONUtils.getJSONInt(json, "isshoufu");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            error_code = -1;
            if(response == null)
            {
                message = getResources().getString(R.string.network_exception);
            }
            else
            {
                message = getResources().getString(R.string.json_exception);
            }
        }

        // Hidden before any branch, so the loader closes on every outcome.
        loadDialog.hide();

        if(error_code == 0)
        {
            App app = (App)getApplication();
            UserToken user = app.getUserToken();
            // Hands the current token and the data object to the order dialog, whose callback
            // leads to OrderFirmPage.
            orderDialog.setPlaceData(user, json);
            orderDialog.show();
        }
        else if(error_code == 100)
        {
            PageIntent intent = new PageIntent(this, PasswordSetPage.class);
            startPagement(intent);
        }
        else if(error_code == 200)
        {
            PageIntent intent = new PageIntent(this, AuditStatePage.class);
            startPagement(intent);
        }
        else if(error_code == 300)
        {
        	// Both button listeners are attached again on each 300 response. Each button hides the
        	// dialog and logs its own analytics event before acting.
        	doubleDialog.setMessage("童鞋，激活校米白条才能购物");
        	doubleDialog.setNegativeButton("算了", new PageDialog.OnClickListener(){
				public void onClick(PageDialog dialog) {
					dialog.hide();
					StatService.onEvent(getApplicationContext(), "bai_ba_actived_no", "pass", 1);
				}
        		
        	});
        	doubleDialog.setPositiveButton("激活", new PageDialog.OnClickListener(){
				public void onClick(PageDialog dialog) {
					dialog.hide();
					StatService.onEvent(getApplicationContext(), "bai_ba_actived_yes", "pass", 1);
	            	PageIntent intent = new PageIntent(GoodsDetailsPage.this, PerfectInformationOne.class);
	            	Bundle extras = new Bundle();
	            	// The activation page receives styeId 6 in its extras.
	            	extras.putInt("styeId", 6);
	            	intent.setExtras(extras);
	            	startPagement(intent);
				}
        		
        	});
        	doubleDialog.show();
        }
        else 
        {
            // Unlike the detail path, login is started without a result, so nothing reloads
            // afterwards, and no toast is shown on this path.
            if(error_code == 2)
            {
                App app = (App)getApplication();
                app.setUserToken(null);
                PageIntent intent = new PageIntent(this, LoginPage.class);
                startPagement(intent);
            }
            else
            {
                doToast(message);
            }
        }
    }

    
    /**
     * Reloads the detail only for REQUEST_LOGIN with RESULT_OK and a data bundle whose "login"
     * flag is true. Every other result is ignored.
     */
    public void onPagementResult(int requestCode, int resultCode, Bundle data)
    {
        if(requestCode == REQUEST_LOGIN && resultCode == Activity.RESULT_OK)
        {
            if(data != null && data.getBoolean("login"))
            {
                getDetailData();
            }
        }
    }


    /**
     * One carousel entry. Only urlPic is read, in BannerAdapter.getView.
     */
    class BannerObject
    {
        /** 标题 */
        String title;
        /** 地址 */
        String urlPic;
        /** 链接 */
        String webLink;

        public BannerObject(String title, String urlPic, String webLink)
        {
            this.title = title;
            this.urlPic = urlPic;
            this.webLink = webLink;
        }
    }

    
    /**
     * Feeds UiPagerView from the list it was built with. onDetailResult replaces the adapter
     * instead of changing that list.
     */
    class BannerAdapter extends BaseAdapter
    {
        LayoutInflater inflater;

        /** 轮播列表 */
        List<BannerObject> bannerlist;

        public BannerAdapter(LayoutInflater inflater, List<BannerObject> bannerlist)
        {
            this.inflater = inflater;
            this.bannerlist = bannerlist;
        }

        @Override
        public int getCount()
        {
            return bannerlist.size();
        }

        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // A recycled view is reused and only its image is reset, so inflation happens once per
            // view.
            if(convertView == null)
            {
                convertView = inflater.inflate(R.layout.item_banner, null);
            }
            
            CircleImage bannerImage = (CircleImage)convertView.findViewById(R.id.bannerImage);
            BannerObject data = bannerlist.get(position);
            // ImagePool loads the URL into the CircleImage, with the account_banner drawable as
            // its resource argument.
            ImagePool.getInstance().displayCloudImage(bannerImage, data.urlPic, R.drawable.account_banner);

            return convertView;
        }
    }


    /**
     * Reports zero pages and matches no view to any object.
     */
    class ImageAdapter extends PagerAdapter
    {
        @Override
        public int getCount()
        {
            return 0;
        }
        
        @Override
        public boolean isViewFromObject(View arg0, Object arg1)
        {
            return false;
        }
    }
    
    
    /**
     * Keeps navigation inside the page's WebView.
     */
    private class WebviewClient extends WebViewClient 
    {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // Loading the URL in the same view and returning true stops the system from handing
            // the link to another app.
            view.loadUrl(url);
            return true;
        }
    }
}
