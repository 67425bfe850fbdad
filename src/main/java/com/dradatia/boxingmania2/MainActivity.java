/*
 * Connects a Unity game to a second device over Bluetooth, and handles ads, vibration, rating and
 * quit dialogs for it. Unity calls the public methods, which store any arguments in fields and
 * post a code to handler; handler runs on the activity's main looper and either does UI or
 * Bluetooth work or builds a text frame such as "18<#>1.5<#>2.0<#>" for sendMessage. Frames from
 * the peer arrive on mHandler as MSG_READ, are split on "<#>" and become UnitySendMessage calls to
 * "Main Camera". BTService exists only after the discoverable request returns, and sendMessage
 * drops frames until it reports STATE_CONNECTED. Joining repeats code 8 until the host answers
 * with 9.
 */
package com.dradatia.boxingmania2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class MainActivity extends UnityPlayerActivity{
	
	/**
	 * Posts MSG_JOIN every 600 ms while joinThreadRunFlag is set, so a joining device keeps
	 * sending code 8 until a host answers. The loop ends at its next flag check after case 9,
	 * CloseJoinThread or onDestroy clears the flag. A finished Thread cannot be started again, so
	 * JoinGame creates a new one instead.
	 */
	class JoinThread extends Thread{
		public void run(){
			while(joinThreadRunFlag){
				handler.sendEmptyMessage(Constant.MSG_JOIN);
				try {
					Thread.sleep(600);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private JoinThread joinThread;
	/**
	 * Volatile because JoinThread reads it on its own thread while the main thread writes it.
	 */
	private volatile boolean joinThreadRunFlag=false;
	/**
	 * Set by CreateGame; cleared after the first code 8 is answered, on code 30 and in onDestroy,
	 * so each CreateGame accepts at most one join.
	 */
	private boolean bSendJoinAcceptSig=false;
	
	
	
	private BluetoothAdapter btAdapter=null;
	private BTService mService=null;

	public static VibrateManager vibMgr;
	
	/**
	 * Handles the codes posted by Unity's calls. Most cases send one frame: a numeric code
	 * followed by "<#>", then each field followed by "<#>". Field values are read from the fields
	 * when the message is handled.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case Constant.MSG_DISAD:
				_disableAds();
				break;
			
			case Constant.MSG_ENAD:
				_enableAds();
				break;
			
			case Constant.MSG_ENVIBR:
				vibMgr.Vibrate(50);
				break;
			
			case Constant.MSG_PAIR:
				_dopair();
				break;
				
			case Constant.MSG_DISCOVERY:
				_discovery();
				break;
			
			case Constant.MSG_JOIN:
				((MainActivity)mContext).sendMessage("8<#>");
				break;
			
			case Constant.MSG_JOIN_ACCEPT:
				((MainActivity)mContext).sendMessage("9<#>");
				break;
				
			case Constant.MSG_PAUSE_GAME:
				((MainActivity)mContext).sendMessage("10<#>");
				break;
			
			case Constant.MSG_RESUME_GAME:
				((MainActivity)mContext).sendMessage("11<#>");
				break;
				
			case Constant.MSG_EVENT_LEFT_HIT:
				((MainActivity)mContext).sendMessage("12<#>");
				break;
			
			case Constant.MSG_EVENT_RIGHT_HIT:
				((MainActivity)mContext).sendMessage("13<#>");
				break;
			
			case Constant.MSG_EVENT_LEFT_PUNCH:
				((MainActivity)mContext).sendMessage("14<#>");
				break;
			
			case Constant.MSG_EVENT_RIGHT_PUNCH:
				((MainActivity)mContext).sendMessage("15<#>");
				break;
			
			case Constant.MSG_EVENT_COVER:
				((MainActivity)mContext).sendMessage("16<#>");
				break;
			
			case Constant.MSG_EVENT_UNCOVER:
				((MainActivity)mContext).sendMessage("17<#>");
				break;
			
			case Constant.MSG_EVENT_NORM_MOVE:
				((MainActivity)mContext).sendMessage("18<#>"+playerPosX+"<#>"+playerPosY+"<#>");
				break;
			
			case Constant.MSG_EVENT_BACK_MOVE:
				((MainActivity)mContext).sendMessage("19<#>"+playerPosX+"<#>"+playerPosY+"<#>");
				break;
			
			case Constant.MSG_EVENT_LEFT_TURN:
				((MainActivity)mContext).sendMessage("20<#>"+playerPosX+"<#>"+playerPosY+"<#>");
				break;
				
			case Constant.MSG_EVENT_RIGHT_TURN:
				((MainActivity)mContext).sendMessage("21<#>"+playerPosX+"<#>"+playerPosY+"<#>");
				break;
			
			case Constant.MSG_EVENT_IDLE:
				((MainActivity)mContext).sendMessage("22<#>");
				break;
			
			case Constant.MSG_EVENT_DEAD:
				((MainActivity)mContext).sendMessage("23<#>");
				break;
			
			case Constant.MSG_EVENT_LEFT_HIT_IMPACT:
				((MainActivity)mContext).sendMessage("24<#>");
				break;
			
			case Constant.MSG_EVENT_RIGHT_HIT_IMPACT:
				((MainActivity)mContext).sendMessage("25<#>");
				break;
			
			case Constant.MSG_EVENT_LEFT_PUNCH_IMPACT:
				((MainActivity)mContext).sendMessage("26<#>");
				break;
			
			case Constant.MSG_EVENT_RIGHT_PUNCH_IMPACT:
				((MainActivity)mContext).sendMessage("27<#>");
				break;

			case Constant.MSG_SEND_DATA_CONFIG:
				((MainActivity)mContext).sendMessage("28<#>"+chrCfg_and_sceneId+"<#>");
				break;
				
			case Constant.MSG_EXIT_GAME:
				// Exiting turns the adapter off and finishes the activity instead of sending a
				// frame.
				_close_bluetooth();
				break;
				
			case Constant.MSG_EXIT_VSSCENE:
				((MainActivity)mContext).sendMessage("30<#>");
				break;
				
			case Constant.MSG_RESTART_GAME:
				((MainActivity)mContext).sendMessage("31<#>");
				break;
				
			case Constant.MSG_GAME_READY:
				((MainActivity)mContext).sendMessage("32<#>");
				break;
				
			case Constant.MSG_EVENT_ROTATE:
				((MainActivity)mContext).sendMessage("33<#>"+playerRotAngle+"<#>");
				break;
				
			case Constant.MSG_RATE_APP:
				_rateApp();
				break;
				
			case Constant.MSG_QUIT_APP_QUERY:
				_quitAppQuery();
				break;

			
			
			}
		}
	};
	
	/**
	 * Given to BTService in onActivityResult. It receives MSG_READ with the received text in obj,
	 * and MSG_DEVICE_NAME with the peer's name in the data bundle.
	 */
	private final Handler mHandler = new Handler() {
        
		@Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            
            case Constant.MSG_READ:
            	// String.split drops trailing empty strings, so "9<#>" gives ["9"] and the field
            	// count picks the branch below. A non-numeric first field makes Integer.valueOf
            	// throw NumberFormatException out of the handler.
            	String[] strTemp=msg.obj.toString().split("<#>");
            	if(strTemp.length==1){
            		intoflag=Integer.valueOf(strTemp[0]);
            		switch(intoflag){
            		
            		case 8:
            			// Only a device that called CreateGame answers a join, and only once. It
            			// replies with code 9, and both sides tell Unity "go".
            			if(bSendJoinAcceptSig){
            				handler.sendEmptyMessage(Constant.MSG_JOIN_ACCEPT);
            				UnityPlayer.UnitySendMessage("Main Camera", "Message", "go");
            				bSendJoinAcceptSig=false;
            			}
            			break;
            			
            		case 9:
            			// The joiner stops repeating code 8 once the host has accepted.
            			joinThreadRunFlag=false;
            			UnityPlayer.UnitySendMessage("Main Camera", "Message", "go");
            			break;
            			
            		case 10:
            			UnityPlayer.UnitySendMessage("Main Camera", "Message", "pause");
            			break;
            		
            		case 11:
            			UnityPlayer.UnitySendMessage("Main Camera", "Message", "resume");
            			break;
            		
            		case 12:
            			UnityPlayer.UnitySendMessage("Main Camera", "AttackEvent", "jab");
            			break;
            		
            		case 13:
            			UnityPlayer.UnitySendMessage("Main Camera", "AttackEvent", "cross");
            			break;
            		
            		case 14:
            			UnityPlayer.UnitySendMessage("Main Camera", "AttackEvent", "uppercutleft");
            			break;
            			
            		case 15:
            			UnityPlayer.UnitySendMessage("Main Camera", "AttackEvent", "uppercutright");
            			break;
            		
            		case 16:
            			UnityPlayer.UnitySendMessage("Main Camera", "CoverEvent", "cubrirse");
            			break;
            		
            		case 17:
            			UnityPlayer.UnitySendMessage("Main Camera", "CoverEvent", "descubrirse");
            			break;     			   		
            		
            		case 22:
            			UnityPlayer.UnitySendMessage("Main Camera", "MoveEvent", "idle");
            			break;
            			
            		case 23:
            			UnityPlayer.UnitySendMessage("Main Camera", "MoveEvent", "muerte");
            			break;
            			
            		case 24:
            			UnityPlayer.UnitySendMessage("Main Camera", "ImpactEvent", "jab");
            			break;
            			
            		case 25:
            			UnityPlayer.UnitySendMessage("Main Camera", "ImpactEvent", "cross");
            			break;
            		
            		case 26:
            			UnityPlayer.UnitySendMessage("Main Camera", "ImpactEvent", "uppercutleft");
            			break;
            		
            		case 27:
            			UnityPlayer.UnitySendMessage("Main Camera", "ImpactEvent", "uppercutright");
            			break;
            				
            		case 30:
            			// The peer left the versus scene, so any pending accept is cancelled.
            			bSendJoinAcceptSig=false;
            			UnityPlayer.UnitySendMessage("Main Camera", "Message", "exitvsscene");
            			break;
            		
            		case 31:
            			UnityPlayer.UnitySendMessage("Main Camera", "Message", "restart");
            			break;
            		
            		case 32:
            			UnityPlayer.UnitySendMessage("Main Camera", "Message", "ready");
            			break;
            		
            		
            		}
            	}else if(strTemp.length==2){
            		intoflag=Integer.valueOf(strTemp[0]);
            		switch(intoflag){
            		
            		case 28:
            			UnityPlayer.UnitySendMessage("Main Camera", "CharacterConfig_and_Scene_Update", strTemp[1]);
            			break;
            			
            		case 33:
            			UnityPlayer.UnitySendMessage("Main Camera", "RotateEvent", strTemp[1]);
            			break;
            		
            		
            		}
            	}else if(strTemp.length==3){
            		intoflag=Integer.valueOf(strTemp[0]);
            		switch(intoflag){
            		
            		case 18:
            			UnityPlayer.UnitySendMessage("Main Camera", "MoveEvent", "avanzar");
            			break;
            		
            		case 19:
            			UnityPlayer.UnitySendMessage("Main Camera", "MoveEvent", "caminar_atras");
            			break;
            		
            		case 20:
            			UnityPlayer.UnitySendMessage("Main Camera", "MoveEvent", "caminar_izquierda");
            			break;
            		
            		case 21:
            			UnityPlayer.UnitySendMessage("Main Camera", "MoveEvent", "caminar_derecha");
            			break;
            		
            		}
            		// The coordinates go to Unity for any three-field frame, even when the code
            		// matched no move case.
            		UnityPlayer.UnitySendMessage("Main Camera", "MovePositionX", strTemp[1]);
            		UnityPlayer.UnitySendMessage("Main Camera", "MovePositionY", strTemp[2]);
            	}
                break;
                
            case Constant.MSG_DEVICE_NAME:
                // Kept in a static field and shown in a short toast.
                connectedNameStr = msg.getData().getString(Constant.DEVICE_NAME);
                Toast.makeText(mContext, "Connected to "+connectedNameStr, Toast.LENGTH_SHORT).show();
                break;
            }
        }
    };
	
	/**
	 * Last values passed in from Unity, read by handler when it builds the frame.
	 */
	private float playerPosX;
	private float playerPosY;
	private float playerRotAngle;
	/**
	 * Set by DataConfig_Push and sent as the field of code 28.
	 */
	private int chrCfg_and_sceneId;
	public static AdView adView;
	private static boolean adVisible=true;
	private static String packagename;
	private static String connectedNameStr=null;
	/**
	 * Code of the last received frame.
	 */
	public static int intoflag;
	private static Context mContext=null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		packagename=getPackageName();
		// If the package name differs, a dialog that cannot be cancelled finishes the activity
		// when OK is pressed. show() does not block, so the setup below still runs.
		if(!packagename.equals("com.dradatia.boxingmania2")){
				Dialog dialog=new AlertDialog.Builder(this)
				.setTitle("Warning")
				.setIcon(android.R.drawable.ic_dialog_info)
				.setMessage("Cracked apk! Please download 'Boxing Mania 2' on Google Play.")
				.setNeutralButton("OK", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which){
						MainActivity.this.finish();
					}
				})
				.setCancelable(false)
				.create();
				dialog.show();
			}
		
		mContext=this;

		// Ad setup runs before any Unity call can post MSG_ENAD or MSG_DISAD, so adView is set
		// when they run.
		_setupAds();
		vibMgr=new VibrateManager(mContext);
		btAdapter=BluetoothAdapter.getDefaultAdapter();
		// getDefaultAdapter returns null on devices without Bluetooth. mService is only created
		// after _discovery's request, which needs an adapter, so JoinGame finds joinThread set.
		if(btAdapter != null) {                               //Plataform Check:Bluetooth 是否有效？是否坏了？
        	joinThread=new JoinThread();
        }
		
	}
	
	private void _dopair(){
		// The chosen device's address comes back to onActivityResult under request code 1.
		Intent serverIntent = new Intent(mContext, BTDeviceListActivity.class);
        startActivityForResult(serverIntent, 1);
	}
	
	private void _discovery(){
		 // Asks only when the device is not already discoverable. The request lasts 300 seconds
		 // and returns under request code 2, which is where BTService is created.
		 if ( btAdapter != null && btAdapter.getScanMode() !=  BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE)
		 {
	    	Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);   //Intent:Action
	    	discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);  //时间长短代表Server"呆"在该状态的时长
	    	startActivityForResult(discoverableIntent, 2);
	    }
	}
	
	private void _close_bluetooth(){
		//此处实现关闭蓝牙的代码
		if( btAdapter != null && btAdapter.isEnabled() ) {
			// Any discovery in progress is cancelled before the adapter is turned off.
			if( btAdapter.isDiscovering()) {
				btAdapter.cancelDiscovery(); 
			}
			btAdapter.disable();   //关闭蓝牙
		}
		MainActivity.this.finish();
	}
	
	public void Dopair(){
		// Pairing needs the service, so Discovery must have succeeded first.
		if(mService != null){    
			handler.sendEmptyMessage(Constant.MSG_PAIR);
		}
	}
	
	public void Discovery(){
		handler.sendEmptyMessage(Constant.MSG_DISCOVERY);
	}
	
	public void DataConfig_Push(int chrCfg_n_sceneId){
		// Stored before posting so handler reads the new value when it builds the frame.
		chrCfg_and_sceneId=chrCfg_n_sceneId;
		handler.sendEmptyMessage(Constant.MSG_SEND_DATA_CONFIG);
	}
	
	public void CreateGame(){
		if(mService != null){
			// Arms this device as host; the answer itself happens when code 8 arrives in mHandler.
			bSendJoinAcceptSig=true;
		}
	}
	
	public boolean JoinGame(){
		if(mService != null){
			// The flag is set before the isAlive check, so a thread still running keeps looping
			// and no second thread is started. Returns false while no service exists.
			joinThreadRunFlag=true;
			if(!joinThread.isAlive()){
				joinThread=new JoinThread();
				joinThread.start();
			}
			return true;
		}else{
			return false;
		}
	}
	
	public void CloseJoinThread(){
		joinThreadRunFlag=false;
	}
	
	public void ReadyGame_Signal(){
		handler.sendEmptyMessage(Constant.MSG_GAME_READY);
	}
	
	public void PauseGame(){
		handler.sendEmptyMessage(Constant.MSG_PAUSE_GAME);
	}
	
	public void ResumeGame(){
		handler.sendEmptyMessage(Constant.MSG_RESUME_GAME);
	}
	
	public void RestartGame(){
		handler.sendEmptyMessage(Constant.MSG_RESTART_GAME);
	}
	
	public void ExitGame(){
		handler.sendEmptyMessage(Constant.MSG_EXIT_GAME);
	}
	
	public void ExitVsScene(){
		handler.sendEmptyMessage(Constant.MSG_EXIT_VSSCENE);
	}
	
	public void PlayerHit(int hitType){
		// Codes 0 to 5 map to frames 12 to 17; other values send nothing.
		switch(hitType){
		case 0:
			handler.sendEmptyMessage(Constant.MSG_EVENT_LEFT_HIT);
			break;
		case 1:
			handler.sendEmptyMessage(Constant.MSG_EVENT_RIGHT_HIT);
			break;
		case 2:
			handler.sendEmptyMessage(Constant.MSG_EVENT_LEFT_PUNCH);
			break;
		case 3:
			handler.sendEmptyMessage(Constant.MSG_EVENT_RIGHT_PUNCH);
			break;
		case 4:
			handler.sendEmptyMessage(Constant.MSG_EVENT_COVER);
			break;
		case 5:
			handler.sendEmptyMessage(Constant.MSG_EVENT_UNCOVER);
			break;
		}
	}
	
	public void PlayerMove(int moveType, float x, float y){
		// Position is stored before posting because the frame is built later from these fields.
		// Move types outside 0 to 3 only update the position.
		playerPosX=x;
		playerPosY=y;
		switch(moveType){
		case 0:
			handler.sendEmptyMessage(Constant.MSG_EVENT_NORM_MOVE);
			break;
		case 1:
			handler.sendEmptyMessage(Constant.MSG_EVENT_BACK_MOVE);
			break;
		case 2:
			handler.sendEmptyMessage(Constant.MSG_EVENT_LEFT_TURN);
			break;
		case 3:
			handler.sendEmptyMessage(Constant.MSG_EVENT_RIGHT_TURN);
			break;
		}
	}
	
	public void PlayerRotate(float rot){
		playerRotAngle=rot;
		handler.sendEmptyMessage(Constant.MSG_EVENT_ROTATE);
	}
	
	public void PlayerState(int state){
		// 0 sends idle (22) and 1 sends dead (23); other states are ignored.
		if(state==0){
			handler.sendEmptyMessage(Constant.MSG_EVENT_IDLE);
		}else if(state==1){
			handler.sendEmptyMessage(Constant.MSG_EVENT_DEAD);
		}
	}
	
	public void PlayerImpact(int impactType){
		// Codes 0 to 3 map to frames 24 to 27; other values send nothing.
		switch(impactType){
		case 0:
			handler.sendEmptyMessage(Constant.MSG_EVENT_LEFT_HIT_IMPACT);
			break;
		case 1:
			handler.sendEmptyMessage(Constant.MSG_EVENT_RIGHT_HIT_IMPACT);
			break;
		case 2:
			handler.sendEmptyMessage(Constant.MSG_EVENT_LEFT_PUNCH_IMPACT);
			break;
		case 3:
			handler.sendEmptyMessage(Constant.MSG_EVENT_RIGHT_PUNCH_IMPACT);
			break;
		}
	}
	
	public void sendMessage( String message ){
       // Nothing is sent before the service exists and is connected.
       if (mService == null || mService.getState() != BTService.STATE_CONNECTED){
            return;
       }
       // Empty messages are skipped.
       if (message.length() > 0) {
            mService.write(message);
       }
    }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case 1:
            // The device list returns the address chosen by the user, which becomes the connection
            // target.
            if (resultCode == Activity.RESULT_OK) {
            	String address = data.getExtras().getString(Constant.EXTRA_DEVICE_ADDR);
                BluetoothDevice device = btAdapter.getRemoteDevice(address);
                mService.connect(device);  //device 代表了连接的目标
            }
            break;
        case 2:
        	// A discoverable request returns the granted duration as its result code when
        	// accepted, and RESULT_CANCELED (0) when refused. The service is created at most once.
        	if (resultCode > 0){
	        	if(mService==null){
	        		mService=new BTService(this,mHandler);
	        	}
        	}
        	break;
        }
    }
	
	public void EnableAds(){
		handler.sendEmptyMessage(Constant.MSG_ENAD);
	}
	
	public void DisableAds(){
		handler.sendEmptyMessage(Constant.MSG_DISAD);
	}
	
	public void RateApp(){
		handler.sendEmptyMessage(Constant.MSG_RATE_APP);
	}
	
	private void _rateApp(){
        // Opens the store listing for this app's own package name.
        String mAddress = "market://details?id="+packagename;  
        Intent marketIntent = new Intent("android.intent.action.VIEW");  
        marketIntent.setData(Uri.parse(mAddress));  
        startActivity(marketIntent);
	}

	private void _disableAds(){
		// adVisible keeps repeated calls from changing the view's visibility again.
		if(adVisible){
			adView.setVisibility(View.GONE);
			adVisible=false;
		}
	}
	
	private void _enableAds(){
		if(!adVisible){
			adView.setVisibility(View.VISIBLE);
			adVisible=true;
		}
	}
	
	private void _setupAds(){
		// A full-screen vertical layout is added over the Unity view, and the banner takes only
		// its own height at the top.
		LinearLayout linearLayout=new LinearLayout(this);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		addContentView(
				linearLayout, 
				new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, 
						ViewGroup.LayoutParams.FILL_PARENT));
		
		adView=new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
		linearLayout.addView(
				adView, 
				new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, 
						ViewGroup.LayoutParams.WRAP_CONTENT));
		AdRequest request=new AdRequest();
		adView.loadAd(request);
	}
	
	public void QuitAppQuery(){
		handler.sendEmptyMessage(Constant.MSG_QUIT_APP_QUERY);
	}
	
	private void _quitAppQuery(){
		Dialog dialog=new AlertDialog.Builder(this)
		.setTitle("Quit Game")
		.setMessage("Do you want to quit this game ?")
		.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		})
		.setNegativeButton("OK", new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				UnityPlayer.UnitySendMessage("Main Camera", "Message", "exitgame");
			}
		}).setCancelable(true)
		.create();
		dialog.show();
	}
	
	public void StartKeyVibrate(){
		// Posted to handler, which vibrates for 50 ms.
		handler.sendEmptyMessage(Constant.MSG_ENVIBR);
		
	}


	@Override
	public synchronized void onPause(){
		super.onPause();
		
	}
	
	@Override
	public synchronized void onResume() {
        super.onResume();
        // Restarts the service when it reports STATE_NONE; before discovery there is no service to
        // restart.
        if (mService != null) {
              if (mService.getState() == BTService.STATE_NONE) {             	
                     mService.start();  
              } 
        }
    }
	
	@Override
    public void onDestroy() { 
		super.onDestroy();
		// Ends the join loop and drops any pending accept before stopping the Bluetooth service.
		joinThreadRunFlag=false;
		bSendJoinAcceptSig=false;
		if(mService!=null) {
			mService.stop();
		}
	}
	
}
