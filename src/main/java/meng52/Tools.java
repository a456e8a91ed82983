/*
 * Bridges string commands, mostly JSON, to the game SDK and Android APIs, and sends results back
 * through BindingJs.callJs under the command's own name. All methods share the static
 * mMainActivity and sdkInstance fields. init() must run first to create sdkInstance and register
 * the login, logout and init callbacks, and mMainActivity must already be set. A successful login
 * stores uid, which savePlayerInfo later submits for type "1000". Analytics for progress,
 * spending, social actions and purchases all go through uploadEvent, which sends one key/value
 * pair per event.
 */
package meng52;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.torrora.android.sdk.QuickGameManager;
import com.torrora.android.sdk.bean.QGOrderInfo;
import com.torrora.android.sdk.bean.QGRoleInfo;
import com.torrora.android.sdk.bean.QGUserData;
import com.torrora.android.sdk.model.QGUserHolder;

import java.util.HashMap;

import org.json.JSONObject;

public class Tools {
	/**
	 * Every method uses this for context, dialogs, preferences and intents, and this class never
	 * assigns it, so it must be set before the first call.
	 */
	public static Activity mMainActivity;

	/**
	 * Only init() assigns this. getPhoneID, openGoogle and openFacebook have no try block, so
	 * calling them before init throws a NullPointerException.
	 */
	public static QuickGameManager sdkInstance;
	/**
	 * Stays empty until a login callback with state code 1, so a type "1000" savePlayerInfo sent
	 * before login submits an empty uid.
	 */
	private static String uid = "";
	private static final String TAG = "Tools";
	
	public static String chName_package = "";
	/**
	 * Appended to the initSDK reply, and nothing in this class changes it from empty.
	 */
	public static String chName = "";
	
	public static String getAppName(){
		return mMainActivity.getPackageName();
	}
	
	public static void alert(String msg){
		Log.i("----测试映射---", "onPayResult: " + msg);
	}

	public static void checkPackage(String value){
		// The argument is ignored and the reply is always 1.
		BindingJs.callJs("checkPackage",1);
	}
	
	//检查更新
	public static void checkUpdate(String value){
		Log.i(TAG,"checkUpdate: "+value);
	}

	//获取设备的ID
	public static void getPhoneID(String value){
		// Hands the SDK device id back under the name "getPhoneID".
		BindingJs.callJs("getPhoneID",sdkInstance.getDeviceId(mMainActivity));
	}

	//init SDK
	public static void initSDK(String value){
		// With chName empty, the reply equals the input, so "abc" comes back as "abc".
		BindingJs.callJs("initSDK",value+chName);
	}

	//行为记录
	public static void saveActionInfo(String value) {
		String type = "";
		String index = "";
		String channel = "";
		String progress = "";
		try {
			// "type" selects the event family. A missing key or an unparsable number throws inside
			// the try, so nothing is uploaded for that call.
			JSONObject json=new JSONObject(value);//利用字符串生成JSONObject对象
			type = json.getString("type");

			if (type.equals("1")){
				progress = json.getString("progress");
				// Progress is treated as a fraction from 0 to 1. For example, "0.45" fails the
				// first test, passes 0.3 <= p < 0.6 and sends stage "2" if that stage has not been
				// sent yet.
				double percent = Double.parseDouble(progress);
				
				// Each stage is sent at most once because its flag is only ever set here. Stages
				// are independent, so if the first report is 0.7, stages 1 and 2 are never sent.
				// Stage 4 needs exactly 1, and "1" or "1.0" both parse to 1.0.
				if (!isUpdateResourceBegin && percent<0.3){
					//开始更新资源
					isUpdateResourceBegin = true;
					uploadEvent("custom_loss", "loading_schedule", "1");
				}else if(!isUpdateResource30per && percent>=0.3 && percent<0.6){
					//更新资源30%
					isUpdateResource30per = true;
					uploadEvent("custom_loss", "loading_schedule", "2");
				}else if(!isUpdateResource60per && percent>=0.6 && percent<1){
					//更新资源60%
					isUpdateResource60per = true;
					uploadEvent("custom_loss", "loading_schedule", "3");
				}else if(!isUpdateResourceEnd && percent==1){
					//更新资源结束
					isUpdateResourceEnd = true;
					uploadEvent("custom_loss", "loading_schedule", "4");
				}

			}else if (type.equals("2")){
				// Only index "0", "1" or "2" maps to an event, and any other index uploads
				// nothing.
				index = json.getString("index");
				if (index.equals("0")){
					uploadEvent("custom_money_change", "chibi_gacha", "1");

				}else if(index.equals("1")){
					uploadEvent("custom_money_change", "chibi_gacha360", "1");
				}else if (index.equals("2")){
					uploadEvent("custom_money_change", "chibi_gacha1500", "1");
				}

			}else if (type.equals("3")) {
				channel = json.getString("channel");
				if (channel.equals("0")){
					uploadEvent("custom_social", "send_msg_world", "1");
				}else if(channel.equals("1")){
					uploadEvent("custom_social", "send_msg_country", "1");
				}else if (channel.equals("2")){
					uploadEvent("custom_social", "send_msg1", "1");
				}

			}else if (type.equals("4")){
				//进阶
				uploadEvent("custom_active", "player_classup", json.getString("index"));
			}else if(type.equals("5")){
				uploadEvent("custom_money_change", "benefit_superpack", "1");
			}else if(type.equals("9")){
				uploadEvent("custom_loss", "click_landing", "1001");
			}else if(type.equals("12")){
				uploadEvent("custom_active", "get_code", "1");
			}else if (type.equals("100")){
				uploadEvent("custom_money_check", "recharge_check", "1");
			}else if(type.equals("110")){
				uploadEvent("custom_active", "battlearena_enter","1");
			}else if(type.equals("111")){
				uploadEvent("custom_active", "dungeon_enter","1");
			}else if(type.equals("301")){
				uploadEvent("custom_loss", "country_selecte", "1");
			}else if(type.equals("302")){
				uploadEvent("custom_loss", "player_random_name", "1");
			}else if(type.equals("303")){
				uploadEvent("custom_loss", "play_name_confirm", "1");
			}else if(type.equals("304")){
				uploadEvent("custom_loss", "play_gamestart", "1");
			}

		}catch (Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * A new one-entry map each call. For example, ("custom_social","send_msg_world","1") sends
	 * event custom_social with {send_msg_world: "1"}.
	 */
	private static void uploadEvent(String eventType, String key, String value){
		HashMap<String,Object> params=new HashMap<String, Object>();
		params.put(key, value);
		sdkInstance.appsFlyerEvent(eventType,params);
	}

	/**
	 * The once-per-process guards for the four resource-loading stages in saveActionInfo.
	 */
	static boolean isUpdateResourceBegin = false;
	static boolean isUpdateResource30per = false;
	static boolean isUpdateResource60per = false;
	static boolean isUpdateResourceEnd = false;

	//Tools.hidefloat
	public static void hidefloat(){

	}

	public static void showfloat(){

	}

	//Tools.setUserData
	public static void setUserData(String value){
		try
		{
			// Expects "userStandard" and "userStandardData", and getUserData reads back through
			// the same name.
			JSONObject json=new JSONObject(value);

			// The same value is used as both the preferences file name and the key inside it.
			// commit() writes synchronously.
			SharedPreferences sp= mMainActivity.getSharedPreferences(json.getString("userStandard"), Context.MODE_PRIVATE);
			SharedPreferences.Editor edit=sp.edit();
			edit.putString(json.getString("userStandard"), json.getString("userStandardData"));
			edit.commit();

        }catch(Exception e){ 
                e.printStackTrace();
        }
		
	}
	
	//Tools.getUserData
	public static void getUserData(String value){
		try
		{
			JSONObject json=new JSONObject(value);

			SharedPreferences sp= mMainActivity.getSharedPreferences(json.getString("userStandard"), Context.MODE_PRIVATE);
			// Falls back to "" when nothing is stored, so the reply cannot tell an unset entry
			// from a stored empty string.
			String data = sp.getString(json.getString("userStandard"), "");
			
			BindingJs.callJs("getUserData",data);
        }catch(Exception e){ 
                e.printStackTrace();
        }
	}

	//Tools.force_update_link
	public static void force_update_link(String value){
		try
		{
			JSONObject json=new JSONObject(value);
			// Declared final so the click listener below can capture it.
			final String url = json.getString("url");

			// Every key is read before show(), so a missing one throws first and no dialog
			// appears. The dialog then ignores touches outside it, and its only button dismisses
			// it and opens the url through other_fun.
			AlertDialog.Builder builder = new AlertDialog.Builder(mMainActivity);
		    builder.setTitle(json.getString("title"))
		    .setMessage(json.getString("msg"))
		    .setPositiveButton(json.getString("btn_ok"), new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface dialog, int which) {
		     
			        dialog.dismiss();
					
					//跳转网页打开
					other_fun(url);
		    	}
		    })
		    .show()
		   .setCanceledOnTouchOutside(false);



        }catch(Exception e){ 
                e.printStackTrace();
        }
		
	}

	//Tools.force_update_check
	public static void force_update_check(String value){
		 // Replies with versionCode as a decimal string, for example 57 becomes "57".
		 PackageManager packageManager = mMainActivity.getPackageManager();
		String versionCode = "";
		try {
			// getPackageName()是当前应用的包名
			PackageInfo packInfo = packageManager.getPackageInfo(
					mMainActivity.getPackageName(), PackageManager.GET_ACTIVITIES);
			versionCode = packInfo.versionCode + "";

			BindingJs.callJs("force_update_check",versionCode);

		} catch (Exception e) {
			e.printStackTrace();
		}catch (NoSuchMethodError f){
			f.printStackTrace();
		}
	}
	
	//other_fun
	public static void other_fun(String value){
		try  
        {
			// If no activity can show the URI, startActivity throws, and the catch below logs it.
			Intent intent = new Intent();  
			intent.setAction(Intent.ACTION_VIEW);  
			Uri content_url = Uri.parse(value);  
			intent.setData(content_url);
			mMainActivity.startActivity(intent);
        }catch(Exception e){ 
                e.printStackTrace();
        }
	}

	public static void init(){
		// sdkInstance is assigned before sdkInstance.init, so the callbacks below can already use
		// it.
		sdkInstance = QuickGameManager.getInstance();
		//api_key为SDK后台生成的key
		sdkInstance.init(mMainActivity, "YOUR_QG_API_KEY", new QuickGameManager.SDKCallback() {
			@Override
			public void onInitFinished(boolean success) {
				if (success) {
					Log.i(TAG, "onInitFinished: 成功");
				} else {
					Log.i(TAG, "onInitFinished: 失败");
				}
			}

			@Override
			public void onLoginFinished(QGUserData userData, QGUserHolder userHolder) {

				// State code 1 is the branch taken as a successful login. Any other code only
				// logs.
				if(userHolder.getStateCode() == 1) {

				 uid = userData.getUid();//用户ID，游戏可以用这个作为用户信息的唯一标识
				 String token = userData.getToken(); //向游戏服务器提交时，用于用户信息验证
				 //登录成功

				//使用json
					try{
						// Replies under "login" with a JSON object holding uid and token.
						JSONObject json=new JSONObject(); //创建json对象
						json.put("uid",uid);
						json.put("token",token);
						
						BindingJs.callJs("login",json);
					}catch(Exception e){ 
						e.printStackTrace();
					}


				} else {
					//游戏处理登录失败的逻辑
					Log.i(TAG, "onLoginFinished: 失败");
				}
			}

			@Override
			public void onLogout() {
				/**当用户登出之后，SDK会回调此方法*/
				// 游戏接收到这个回调之后退出当前帐户的操作
				MainHandler.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        if(mMainActivity instanceof MainActivity){
                            ((MainActivity)mMainActivity).reLoad();
                        }
                    }
                });
			}

			// 谷歌支付，订阅回调
			@Override
			public void onGooglePlaySub(String normalProductId, String purchaseToken, boolean isNewSub, boolean isAutoRenew) {

			}

		});
	}

	public static void login(String value){
		// The argument is ignored, and the SDK call runs later through MainHandler rather than
		// inside this call.
		MainHandler.getInstance().post(new Runnable() {
			@Override
			public void run() {
				sdkInstance.login(mMainActivity);
			}
		});
	}

	public static void logout(String value){
		// Same pattern as login: the argument is ignored and the logout is posted through
		// MainHandler.
		MainHandler.getInstance().post(new Runnable() {
			@Override
			public void run() {
				sdkInstance.logout(mMainActivity);
			}
		});
	}

	public static void pay(String payInfo) {
		try {

			// Every key below is required. "amount" is a string parsed to Double, so "4.99" gives
			// 4.99, while "abc" throws NumberFormatException, is caught, and no payment starts.
			JSONObject json = new JSONObject(payInfo);
			String productOrderId = json.getString("order_id");
			String goodsId = json.getString("product_id");
			String orderName = json.getString("product_name");
			Double orderAmount = Double.parseDouble(json.getString("amount"));
			String suggestCurrency = json.getString("currency");
			String skuType = json.getString("sku_type");
			String extrasParams = json.getString("ext");

			String roleId = json.getString("role_id");
			String roleName = json.getString("role_name");
			String roleLevel = json.getString("role_level");
			String serverId = json.getString("server_id");
			String serverName = json.getString("server_name");

			final QGOrderInfo orderInfo = new QGOrderInfo();
			orderInfo.setProductOrderId(productOrderId);
			orderInfo.setGoodsId(goodsId);
			orderInfo.setOrderSubject(orderName);
			orderInfo.setAmount(orderAmount);
			orderInfo.setSuggestCurrency(suggestCurrency);
			orderInfo.setSkuType(skuType);
			orderInfo.setExtrasParams(extrasParams);

			// 角色信息，务必正确填写
			final QGRoleInfo roleInfo = new QGRoleInfo();
			roleInfo.setRoleId(roleId);					    //游戏角色ID
			roleInfo.setRoleName(roleName);				  	//游戏角色名称
			roleInfo.setRoleLevel(roleLevel);						//游戏角色等级
			roleInfo.setServerId(serverId);					    //游戏服ID
			roleInfo.setServerName(serverName);			    //游戏服名

			sdkInstance.getDeviceId(mMainActivity);
			sdkInstance.getCountryInfo();

			sdkInstance.pay(mMainActivity, orderInfo, roleInfo, new QuickGameManager.QGPaymentCallback() {
				@Override
				public void onPaySuccess(String goodsId, String productOrderId, String orderId, String msg) {
					// 支付成功。

					if (goodsId.startsWith("gd0703|")) { //月卡
						uploadEvent("custom_money_change", "benefit_monthlycard", "1");
					}else if (goodsId.startsWith("gd0702|")){
						uploadEvent("custom_money_change", "benefit_weeklycard", "1");
					}else if(goodsId.startsWith("gd0705|")){
						uploadEvent("custom_money_change", "benefit_cscard", "1");
					}else if(goodsId.startsWith("gd06")) { //超值礼包。升级礼包
						uploadEvent("custom_money_change", "benefit_levelup_pack", "1");
					}

				}

				// Failure only logs and sends no event or reply.
				@Override
				public void onPayFailed(String goodsId, String productOrderId, String msg) {
					// 支付失败。
					Log.i(TAG, "onPayFailed: ");
				}

				@Override
				public void onPayCancel(String goodsId, String productOrderId, String msg) {
					// 支付取消。
					Log.i(TAG, "onPayCancel: ");
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public static void openGoogle(String value) {
		// An already bound account only shows a toast; otherwise binding starts with the code
		// given to bindUser.
		if(sdkInstance.getUserBindInfo().isBindGoogle()) {
			// 已经绑定过了，给出提示
			Toast.makeText(mMainActivity,"已绑定Google账号", Toast.LENGTH_SHORT).show();

		} else {
			// 还没绑定
			sdkInstance.bindUser("8");		//需要绑定帐户的，调用接口，可以是Facebook,Google
		}
	}
	
	public static void openFacebook(String value){
		// Same check as openGoogle, using the Facebook bind state and its own code.
		if(sdkInstance.getUserBindInfo().isBindFacebook()) {
			// 已经绑定过了，给出提示
			Toast.makeText(mMainActivity,"已绑定Facebook账号", Toast.LENGTH_SHORT).show();

		} else {
			// 还没绑定
			sdkInstance.bindUser("6");		//需要绑定帐户的，调用接口，可以是Facebook,Google
		}
	}
	
	//游戏行为事件上报接口 ---
	public static void savePlayerInfo(String value){
		try
		{
			// All six role keys are read before branching, so even types "4" and "7" fail without
			// them.
			JSONObject json=new JSONObject(value);

			String type = json.getString("type");	//调用类型type, 0创建角色 1游戏开始 2升好提交 1000的时候调用SDK submitRoleInfo接口
			String roleId = json.getString("role_id");//角色ID
			String roleName = json.getString("role_name");	//角色名字
			String roleLevel= json.getString("role_level");	// 角色等级
			String serverId = json.getString("server_id");	// serverId
			String serverName = json.getString("server_name");//serverName

			if (type.equals("0")){
				uploadEvent("custom_loss", "account_creation", "1");
			}else if (type.equals("1") || type.equals("2") || type.equals("1000")){
				QGRoleInfo roleInfo = new QGRoleInfo();
				roleInfo.setRoleId(roleId);					    //游戏角色ID
				roleInfo.setRoleName(roleName);				  	//游戏角色名称
				roleInfo.setRoleLevel(roleLevel);						//游戏角色等级
				roleInfo.setServerId(serverId);					    //游戏服ID
				roleInfo.setServerName(serverName);
				// True only for type "1000", which also submits uid before the shared
				// updateRoleInfo call.
				boolean isUploadToGameServer = false; // 如果想要服务器自行调用,此处拓展项设置为true
				if (type.equals("1")){
					uploadEvent("custom_loss", "story_start", "1201");
				}else if(type.equals("2")){
					uploadEvent("custom_active", "player_levelup", roleLevel);
				}else if(type.equals("1000")){
					isUploadToGameServer = true;
					sdkInstance.submitRoleInfo(uid, roleInfo);
				}

				sdkInstance.updateRoleInfo(isUploadToGameServer, roleInfo);		//调用接口完成角色信息的上报和更新
			}else if(type.equals("4")){
				String newCoinStr= json.getString("newCoin");//新金币的值
				String oldCoinStr = json.getString("oldCoin");//旧金币的值

				// The event carries the size of the change. Old 500 and new 320 send goldgot_cost
				// "180", and equal values send nothing.
				long newCoin = Long.parseLong(newCoinStr);
				long oldCoin = Long.parseLong(oldCoinStr);
				if (oldCoin>newCoin){
					uploadEvent("custom_money_change", "goldgot_cost", String.valueOf(oldCoin-newCoin)); //花费金币
				}else if(newCoin>oldCoin){
					uploadEvent("custom_money_change", "goldgot_get", String.valueOf(newCoin-oldCoin));//获得金币
				}
			}else if(type.equals("7")){
				String powerStr = json.getString("power");//角色的总战斗力

				// Each bucket's event is named by its upper bound, so 130000 sends cp_150000.
				// Values below 5000 or at least 390000 upload nothing, and values outside int
				// range throw and are caught.
				int power = Integer.parseInt(powerStr);
				if (power<5000){
					Log.i(TAG, "");
				}else if(power<50000){
					uploadEvent("custom_active", "cp_50000", "1");
				}else if(power<120000){
					uploadEvent("custom_active", "cp_120000", "1");
				}else if(power<150000){
					uploadEvent("custom_active", "cp_150000", "1");
				}else if(power<200000){
					uploadEvent("custom_active", "cp_200000", "1");
				}else if(power<240000){
					uploadEvent("custom_active", "cp_240000", "1");
				}else if(power<290000){
					uploadEvent("custom_active", "cp_290000", "1");
				}else if(power<390000){
					uploadEvent("custom_active", "cp_390000", "1");
				}
			}

		}catch (Exception ex){
			ex.printStackTrace();
		}

	}

}
