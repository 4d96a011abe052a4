/*
 * Hosts a Cocos2d-x game and connects it to Android services. Callers post integer codes to
 * handler, which runs purchases, exit, web pages and redeem-code results on the main thread. A
 * purchase uses its code as an index into parallel arrays and calls the billing manager. On
 * success it calls back into native code to grant items. Redeem codes are typed into a dialog, and
 * a worker thread sends them to a server with a device ID. The JSON reply is turned back into
 * handler codes offset by TAG_RET_CODE. A static reference set in onCreate lets static helpers
 * reach the activity, so onCreate must run before those helpers.
 */
package cn.talmedex.minipopem;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.solrelin.android.pay.common.OnPayFinishListener;
import cn.solrelin.android.pay.mmbilling.EMMMBillingManager;
import cn.solrelin.android.pay.testdata.EMTestData;
import cn.solrelin.checkversion.CheckVersion;

import com.umeng.analytics.MobclickAgent;
import com.umeng.analytics.game.UMGameAgent;
import com.umeng.mobclickcpp.MobClickCppHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONException;
import org.json.JSONObject;

public class NewPopEM extends Cocos2dxActivity {
    /**
     * Price for each purchase index 0–8, kept parallel to PRO_ID and MM_PAY_CODE; for example
     * index 5 pairs price 1000 with product 179008.
     */
    public int [] PAY_RMB ={10,1900,100,400,800,1000,200,600,900};
    public int [] PRO_ID ={179001, 179009, 179002, 179004, 179006, 179008, 179003, 179005, 179007};//移动 0-8
    public String [] MM_PAY_CODE ={ 
        "30000887200901", "30000887200909", "30000887200902", "30000887200904", 
        "30000887200906", "30000887200908", "30000887200903", "30000887200905", "30000887200907" };
	public String [] EG_PAY_CODE ={"5050322", "5046795","5046796","5046797","5046798","5046799","0"};
	public String [] UNIM_PAY_CODE ={"001", "009","002","004","006","008","003","005","007"};
    
    /**
     * Index of the purchase in progress. The billing callbacks read this field when payment
     * finishes, not the argument that started the payment.
     */
    int ibuyIndex ;
    
    private String   duijiangStr;
    private Dialog   duijiangDialog;
    private ProgressDialog pgDialog;
    private String   duijiangCode;
    private Thread duijiangThread;      
	private String  mPayName[]={"新手礼包","588星星","10星星","55星星","128星星","228星星","25星星","88星星","168星星"};
	private int buyCount[]={3000,200,400,900,3,1,150};
	    
    /*umeng统计名称*/
    private String mPageName="NewPopEM";
    /*umeng统计end*/
    private static boolean PAY_DEBUG = false;
    /**
     * Set in onCreate. Static helpers such as getUDID, getAppVersionCode and getAPPKEY dereference
     * it, so an activity must have been created first.
     */
    private static NewPopEM newPopEM = null;

    /**
     * Offset added to a server retcode to form a handler code; for example retcode 102 becomes
     * message 602.
     */
    private static int TAG_RET_CODE = 500;
    
    String IMSI ;
    
    private final static String formatInfo = "%s|%s|%s|%s|%s|%s";
    private static String testInfo;

    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs there.
     * The redeem worker thread posts codes here to show toasts and dialogs.
     */
    public Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.e("em", "=================> 计费类型   =  " + msg.what);
            switch (msg.what) {
                // Codes 0–8 are purchase indices into the parallel price, product and pay-code
                // arrays.
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                {

                    final int iWhat = msg.what;
                    Log.i("info","iWhat============"+iWhat);
                    // With PAY_DEBUG set, the item is granted at once and billing is skipped:
                    // index 0 as the new-player pack, the others as coins. Otherwise billing
                    // decides whether anything is granted.
                    if (PAY_DEBUG) {
                        if (iWhat == 0) {
                            buyNewLibao(iWhat);
                        }
                        else {
                            buyJinbi(iWhat);
                        }
                        gameResume();
                    } else {
						Log.e("pay","============pay");
					
                        chargeCoin(msg.what); //MM计费
                    }
                }
                break;
                case 10: //禮包臨時,活动~~~
                    // Codes 10, 50 and 60 act only when PAY_DEBUG is set; otherwise they reach
                    // break and are ignored.
                    if (PAY_DEBUG) {
                        buyJinbilibao(3);//最新礼包
                        gameResume();
                    }
                    break;
                case 50:
                    if (PAY_DEBUG) {
                        buyDaoju();
                        gameResume();
                    }
                    break;
                case 60:
                    if (PAY_DEBUG) {
                        doFuhuo(true);
                        gameResume();
                    }
                    break;
                case 100: //确定退出
                    // Tells native code that the game is quitting before the activity finishes and
                    // the process ends.
                    quitGame(1, 221);
                    finish();
                    System.exit(1);
                    android.os.Process.killProcess(android.os.Process.myPid());
                    break;
                case 101: //退出
                    showExitDialog();
                    break;
                case 110://tips提示道具方式一
                case 115://tips提示道具方式一
                {
                    // Tips purchases are mapped by subtracting 110, so code 110 buys index 0 and
                    // code 115 buys index 5.
                    if(PAY_DEBUG){
                        buyJinbiFromTips(msg.what-110);
                        gameResume();
                    }
                    else {
                    Log.e("pay","============pay");               	
                        chargeCoinFromTips(msg.what-110);  //从游戏内计费入口申请的 MM计费
                    }
                }
                break;
                case 200:
                    openWebView();
                    break;
                case 300:
                    // The bundle must carry url and data strings; a missing key puts a null extra
                    // on the intent. Code 988 does the same thing.
                    Bundle b = msg.getData();
                    Intent intent = new Intent(NewPopEM.this, WebActivity.class);
                    intent.putExtra("url", b.getString("url"));
                    intent.putExtra("data", b.getString("data"));
                    newPopEM.startActivity(intent);
                    break;
                case 400:
                    showDuijiangDialog();
                    break;

                case 601:
                    // Codes 601–603 come from parseJson as retcode 101–103 plus TAG_RET_CODE.
                    Toast.makeText(getApplicationContext(), "不存在此兑换码", Toast.LENGTH_LONG).show();
                    break;
                case 602:
                    Toast.makeText(getApplicationContext(), "兑换码已经使用", Toast.LENGTH_LONG).show();
                    break;
                case 603:
                    Toast.makeText(getApplicationContext(), "兑换码已经过期", Toast.LENGTH_LONG).show();
                    break;
                case 604:
                    finishDuijiang(duijiangStr);
                    handler.sendEmptyMessage(700);
                    // parseJson built duijiangStr as type,number pairs, so after the split,
                    // indices 1, 3 and 5 hold the three counts. For "a,30,b,2,c,1" the message
                    // reads 30 coins, 2 cross bombs and 1 same-colour bomb.
                    String[] text = duijiangStr.split(",");
                    Toast.makeText(getApplicationContext(), "领取成功", Toast.LENGTH_LONG).show();
                    String toastText = "恭喜！您已成功领取" + Integer.parseInt(text[1]) + "金币、" + Integer.parseInt(text[3]) + "个十字炸弹、"
                            + Integer.parseInt(text[5]) + "个同色炸弹";
                    AlertDialog.Builder builder = new AlertDialog.Builder(NewPopEM.this);
                    builder.setMessage(toastText);
                    builder.setTitle(getString(R.string.quitgame_tishi));
                    builder.setPositiveButton(getString(R.string.queren), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int which) {
                            dialog.dismiss();
                        }
                    });

                    builder.create().show();
                    break;
                case 800: //无网络连接
                    Toast.makeText(getApplicationContext(), "无网络连接", Toast.LENGTH_LONG).show();
                    break;
                case 988:
                    Bundle bFullScreen = msg.getData();
                    Intent intentFullScreen = new Intent(NewPopEM.this, WebActivity.class);
                    intentFullScreen.putExtra("url", bFullScreen.getString("url"));
                    intentFullScreen.putExtra("data", bFullScreen.getString("data"));
                    newPopEM.startActivity(intentFullScreen);
                    break;
            }
        }
    };
    
    @Override
    public Cocos2dxGLSurfaceView onCreateView() { //设置颜色
         Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
        	// Requests an RGB565 colour buffer with no alpha, a 16-bit depth buffer and an 8-bit
        	// stencil buffer.
        	glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);      
		return glSurfaceView;
    }

    static {
        // Loaded when the class initialises, before any native method below can be called.
        System.loadLibrary("cocos2dcpp");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned first so that getInstance and the static helpers see this activity.
        newPopEM = this;
        TransJNI.mactActivity = this;
        
		CheckVersion ck = new CheckVersion(this);
		ck.Check();       
        // ----------------umeng---------------------
        UMGameAgent.init(this);
        // ------------------------------------------- 
        MobClickCppHelper.init(this);
        // Billing is initialised here, before any purchase code can reach chargeCoin.
        EMMMBillingManager.getInstance().init(this);//初始化
        // initData also builds pgDialog, which the redeem button shows later.
        initData();
    }
    
    private void initData(){
        //判断运营商类型
    	TelephonyManager tm =  (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    	String sOperator = tm.getSimOperator();
        Log.e("em","xjiang------IMSI = " + IMSI); 
        // IMSI holds the trimmed getSimOperator value.
        IMSI = sOperator.trim(); 
		// 统计界面start/========================================
        MobclickAgent.setDebugMode( true );     
        // Automatic activity tracking is turned off, so the onPageStart and onPageEnd calls in
        // onResume and onPause mark the page spans.
        MobclickAgent.openActivityDurationTrack(false);
        MobclickAgent.updateOnlineConfig(this);
		// 统计界面end/========================================

        if (pgDialog == null) {
            pgDialog = new ProgressDialog(this);
        }
        pgDialog.setMessage("正在兑换，请稍后...");
        // Not cancelable, so the user cannot close it while the redeem request runs. The worker
        // thread closes it, or the click handler closes it when there is no network.
        pgDialog.setCancelable(false);
        pgDialog.setCanceledOnTouchOutside(false);

    }
    //礼包的兑换码兑换
    private void doDuijiang() {
        // The network request and JSON parsing run off the main thread, and results reach the UI
        // only through handler messages.
        duijiangThread = new Thread() {
            public void run() {
                String resultStr = getData();
                Log.e("em", "================ resultStr = " + resultStr);
                // A failed request returns an empty string. JSONObject then throws JSONException,
                // which parseJson catches, so the dialog is still dismissed.
                parseJson(resultStr);
                pgDialog.dismiss();
            }
        };
        duijiangThread.setName("兑奖线程");
        duijiangThread.start();

    }
    private void parseJson(String resultStr) {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(resultStr);
            int retCode = jsonObject.getInt("retcode");
            // Retcodes below 104 are forwarded as retcode plus 500, but only 601–603 have handler
            // cases. Codes above 104 post nothing at all.
            if (retCode < 104) {
                handler.sendEmptyMessage(retCode + TAG_RET_CODE);
            }
            if (retCode == 104) {
                // On success, data holds type1..type3 and number1..number3. They are joined as
                // type,number pairs with no trailing comma, e.g. "a,30,b,2,c,1".
                JSONObject jsonObject2 = jsonObject.getJSONObject("data");
                StringBuffer tempStr = new StringBuffer();
                for (int k = 1; k <= 3; k++) {
                    String tempKey1 = "type" + k;
                    String tempKey2 = "number" + k;
                    String tempValue1 = jsonObject2.getString(tempKey1);
                    String tempValue2 = jsonObject2.getString(tempKey2);
                    Log.e("mm", String.format("key1 =  %s, value1 = %s,key2 = %s,value2 = %s", tempKey1, tempValue1, tempKey2,
                            tempValue2));
                    tempStr.append(tempValue1 + ",");
                    if (k < 3) {
                        tempStr.append(tempValue2 + ",");
                    } else {
                        tempStr.append(tempValue2);
                    }
                    // Assigned on every pass, but only the value after k reaches 3 is complete.
                    duijiangStr = tempStr.toString();
                }
                // Posted after duijiangStr is fully built, so the handler's 604 case reads the
                // whole string.
                handler.sendEmptyMessage(retCode + TAG_RET_CODE);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 添加点击事件 
     * @param iIndex
     */
    public void UMStatistics(int iIndex) {
        Log.i("info","index==="+iIndex);
        // The index is sent as a string event ID; for example 7 becomes event "7".
        MobclickAgent.onEvent(this, iIndex + "");
    }     
    
    @Override
	protected void onPause() {
		super.onPause();
		
		// 添加界面统计/========================================
		MobclickAgent.onPageEnd( mPageName );
		// Paired with onResume so that every page start gets a matching end.
		MobclickAgent.onPause(newPopEM);
		UMGameAgent.onPause(this);
		// 添加界面统计/========================================
	}

	@Override
	protected void onResume() {

		super.onResume();
		
		// 添加界面统计/========================================
		MobclickAgent.onPageStart( mPageName );
		MobclickAgent.onResume(newPopEM);
		UMGameAgent.onResume(this);
		// 添加界面统计/========================================
	}
	
    public void openWebView() {
        Intent more = new Intent(this, WebActivity.class);
        more.putExtra("url", "http://www.play.cn");
        startActivity(more);
    }

    public void toQuitGame() {
        // Posting instead of calling showExitDialog directly lets a caller on any thread trigger
        // the dialog, which the handler then shows on the main thread.
        handler.sendEmptyMessage(101);
    }

    public static NewPopEM getInstance() {
        return newPopEM;
    }

    public void resultInfo(String sInfo) {
    	
    	// Only strings that start with 2 are kept in testInfo, but every string is passed on to
    	// EMTestData.
    	if(sInfo.startsWith("2"))
    	{
    		testInfo=sInfo;
    	}
    	Log.e("em", "==============> sInfo = " + sInfo);
        EMTestData.testdata(this, sInfo);
    }

    /**
     * These are bound to the library loaded in the static block, so each call runs native game
     * code.
     */
    private native void doFuhuo(boolean isFullLife);
    private native void buyJinbilibao(int libaoType);        
    private native void buyNewLibao(int libaoType);
    private native void buyJinbi(int jinbiType);
    private native void buyJinbiFromTips(int jinbiType);
    private native void buyDaoju();
    private native void quitGame(int quitId, int result);
    private native void buyDaojuFail();
    private native void clickBtn();
    private native void gameResume();
    private native void finishDuijiang(String value);
    private native void payForResult(int result);   

    private void chargeCoin(int index) {
        ibuyIndex = index;
	    // The index picks the product, price and MM pay code. Status 1 or 4 counts as paid and
	    // grants coins for ibuyIndex; any other status is only logged.
	    EMMMBillingManager.getInstance().pay(newPopEM, PRO_ID[index], PAY_RMB[index], MM_PAY_CODE[index], null, new OnPayFinishListener() {   
        
				public void onPayFinish(int status) {
                    if (status == 1 || status == 4) {
                        buyJinbi(ibuyIndex);
                    } else {
                        
                    	Log.e("pay", "------>"+status);
                    }
                }
            }); 
    }
    private void chargeCoinFromTips(int index){
        ibuyIndex = index;
    	    // Same flow as chargeCoin, but a successful payment grants through buyJinbiFromTips.
    	    EMMMBillingManager.getInstance().pay(newPopEM, PRO_ID[index], PAY_RMB[index], MM_PAY_CODE[index], null, new OnPayFinishListener() {
				public void onPayFinish(int status) {
        	        if (status == 1 || status == 4) {
            	        buyJinbiFromTips(ibuyIndex);
            	    } else {
                		Log.e("pay", "------>"+status);
                	}
        	    }
        	});
    }
    
    public static String getAppVersionCode()
    {
        // Returns the versionCode of this app's own package as a decimal string.
        PackageManager manager = newPopEM.getPackageManager();
        PackageInfo info = null;
        try {
             info = manager.getPackageInfo(newPopEM.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
             e.printStackTrace();
        }
        return  String.valueOf(info.versionCode);
    }
    
    public static String getUDID() { 
        synchronized (NewPopEM.class) {
            String androidId = Settings.Secure.getString(newPopEM.getContentResolver(), Settings.Secure.ANDROID_ID);
            try {
            // ANDROID_ID is hashed into a name-based UUID, so the result stays the same across
            // calls. For one specific value it falls back to the telephony device ID.
            if (!"9774d56d682e549c".equals(androidId)) {
                return UUID.nameUUIDFromBytes(androidId.getBytes("utf8")).toString();
            }
            
            else {
                final String deviceId = ((TelephonyManager) newPopEM.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                // With no device ID, a random UUID is returned, which differs on every call.
                return deviceId != null ? UUID.nameUUIDFromBytes(deviceId.getBytes("utf8")).toString()
                        : UUID.randomUUID().toString();
            }
           } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
               }   
          }
    }
    
    public static String getAPPKEY(){
        String value = null;
        PackageManager manager = newPopEM.getPackageManager();
        try {
             // Reads the appKey meta-data entry; value stays null if the package lookup fails.
             ApplicationInfo appinfo = manager.getApplicationInfo(newPopEM.getPackageName(),PackageManager.GET_META_DATA);
             value=appinfo.metaData.getString("appKey");
        } catch (PackageManager.NameNotFoundException e) {
             e.printStackTrace();
        }
        return value;
    }

    private void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.quitgame_title));
        builder.setTitle(getString(R.string.quitgame_tishi));
        builder.setNegativeButton(getString(R.string.quxiao), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
                dialog.dismiss();
            }
        });

        builder.setPositiveButton(getString(R.string.queren), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
                dialog.dismiss();
                // Confirming posts 100, which quits through native code and ends the process.
                handler.sendEmptyMessage(100);
            }
        });

        builder.create().show();
    }

    private void showDuijiangDialog() {
        // Built once and then reused; the input is cleared on every show so that an earlier code
        // is never prefilled.
        if (duijiangDialog == null) {
            duijiangDialog = new Dialog(this, R.style.dialog_duijiang);
            duijiangDialog.setContentView(R.layout.duijiang_layout);
            EditText etText = duijiangDialog.findViewById(R.id.et_duihuan_num);
            etText.setText("");
            Button btnDuijiang = duijiangDialog.findViewById(R.id.btn_duijiang);
            btnDuijiang.setOnClickListener(mClick);
            Button btnCancel = duijiangDialog.findViewById(R.id.btn_cancel);
            btnCancel.setOnClickListener(mClick);

        }
        EditText etText = duijiangDialog.findViewById(R.id.et_duihuan_num);
        etText.setText("");

        duijiangDialog.show();

    }
    
    private View.OnClickListener mClick = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            switch (view.getId()) {
                case R.id.btn_duijiang:
                	
                    // Native code is told about the tap before it is handled.
                    clickBtn();
                    EditText etText = duijiangDialog.findViewById(R.id.et_duihuan_num);

                    // The code is read before the dialog closes; getData later sends it
                    // URL-encoded.
                    duijiangCode = etText.getText().toString();
                    duijiangDialog.cancel();
                    pgDialog.show();
                    // With no available network, the progress dialog closes at once and message
                    // 800 shows a toast instead of starting the thread.
                    if (CheckNetWork(NewPopEM.this)) {
                        doDuijiang();
                    } else {
                        pgDialog.dismiss();
                        handler.sendEmptyMessage(800);
                    }

                    break;
                case R.id.btn_cancel:
                	clickBtn();
                    duijiangDialog.cancel();
                    break;

            }
        }
    };
    
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Resumes the native game whenever the window regains focus, for example after a
            // dialog or the billing screen closes.
            gameResume();
        }
    }

    // 网络检测
    public boolean CheckNetWork(Context mContext) {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // Returns false both when there is no active network and when the active one is not
        // available.
        return info != null && info.isAvailable();
    }
    
    public String getData() {

        String result = "";
        HttpURLConnection conn = null;
        // The query carries the getUDID value and the URL-encoded code; a null code is formatted
        // as the text null.
        try {
            // 建立连接
            String urlStr = String.format("http://reward.example/server/cdkey.php?device=%s&cdkey=%s",
                    getUDID(), duijiangCode != null ? URLEncoder.encode(duijiangCode, "UTF-8") : null);
            Log.e("em", "================ urlStr = " + urlStr);
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.connect();

            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));

            // Only the first line of the response is read, and it is treated as the whole JSON
            // reply.
            result = br.readLine();
            br.close();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            // A network failure posts 800 and leaves result empty, so parseJson later rejects it.
            handler.sendEmptyMessage(800);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return result;

    }
}
