/*
 * Runs the login screen. On first launch it reads saved preferences and checks whether the active
 * network is Wi-Fi. When a server address other than the default is set, it asks MyIntentService
 * for the staff list and the chat messages. StartBroadcastReceiver receives the staff codes, names
 * and passwords and switches the OK button from demo to login. OK then opens a name picker and a
 * password dialog, and a matching password stores the person in MyAppl and opens MainActivity.
 * With no server reply, OK starts demo mode instead; when MyAppl.person is already set, the screen
 * forwards straight to MainActivity.
 */
package ua.od.restretail.restaurant;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class StartActivity extends Activity implements View.OnClickListener{
	ImageView imgRRC;
	Button btnOk, btnCancel, btnSett;
	TextView lblStart;
	/**
	 * Static, so the spinner created by the latest onCreate is reachable without an activity
	 * reference; readMessage and the receiver toggle its visibility.
	 */
	public static ProgressBar loader;
	Animation anim;
	/**
	 * Parallel lists filled by StartBroadcastReceiver: the same index gives one person's code,
	 * display name and password.
	 */
	private ArrayList<Integer> persCod;
	private ArrayList<String> persName;
	private ArrayList<String> persPass;
	private BroadcastReceiver startBroadcastReceiver; 
	private static final String INTENTKEY_START = "ua.od.restretail.restaurant.intentPass_info";
	private static final String INTENTKEY_START_NAME = "ua.od.restretail.restaurant.intentName_info";
	private static final int SHOW_PREFS = 1;
	private static final String fNameAssets = "RestoMarket.jpg";

	/**
	 * Code, name and stored password of the person picked in the name dialog; ofc stays 0 until a
	 * pick is made, and onClick uses that to decide whether to open the picker.
	 */
	private Integer ofc=0;
	private String ofcName="";	
	private String pass="";
	private String editpass = "";
	/**
	 * Starts true so OK launches demo mode; only a successful staff-list broadcast sets it false.
	 */
	private boolean regimDemo=true;
	private boolean isWiFi;
	
	/**
	 * The which index is the tapped row of the adapter built from persName, so it indexes all
	 * three parallel lists directly; they are dropped afterwards, so choosing again needs a new
	 * broadcast.
	 */
	private DialogInterface.OnClickListener myClickListener = new 
			DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			ofc = persCod.get(which);
			ofcName = persName.get(which);
			pass = persPass.get(which);
			persCod=null;
			persName = null;
			persPass = null;
			displayPasswordDialog();
		}					    
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);
		
		btnOk = (Button)findViewById(R.id.btn_OK_st);
		btnCancel = (Button)findViewById(R.id.btn_Cancel_st);
		btnSett = (Button)findViewById(R.id.btn_Sett_st);
		lblStart = (TextView)findViewById(R.id.lblStart_st);
		imgRRC = (ImageView) findViewById(R.id.imageView_st);
		loader = (ProgressBar) findViewById(R.id.progressBar_start);
		
		btnOk.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		btnSett.setOnClickListener(this);
		
		anim = AnimationUtils.loadAnimation(this, R.anim.anim_start); 
		// загрузка из ассета
		loadImageFromAsset(fNameAssets, imgRRC);
		
		imgRRC.startAnimation(anim);
		
		// этот BR -> обработка ответов с сервиса 
		startBroadcastReceiver = new StartBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter("ua.od.restretail.restaurant.intentservice.StartActivity.RESPONSE");
		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		// From API 33 a context-registered receiver must declare whether other apps may send to
		// it; RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(startBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		}
		else {
			registerReceiver(startBroadcastReceiver, intentFilter);
		}
		// Person 0 means no one has logged in yet; any other value means the user came back from
		// the main screen, handled in the else branch.
		if(MyAppl.person==0){
			// по первому запуску (еще не вошли) - получение предпочтений
			getPreferences();	
			if (regimDemo){
				// первый запуск - режим демо
				btnOk.setText(getString(R.string.demo));
			}
			else{
				btnOk.setText(getString(R.string.Enter));			
			}
			
			ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			// проверить подключение к сети				
			NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo();
			// A null active network means no connection and is treated like a non-Wi-Fi network:
			// isWiFi stays false.
			if(activeNetwork == null){
				// нет подключения
				isWiFi=false;
			}
			else{
				if(activeNetwork.getType() == ConnectivityManager.TYPE_WIFI){
					// да, это WiFi
					isWiFi=true;				
				}
				else {
					// не Wi-Fi
					isWiFi=false;
				}					
			}
			// Requests go out only when the address differs from the built-in default; OK is
			// disabled here and only StartBroadcastReceiver enables it again.
			if (!MyAppl.ipAddress.equals(getString(R.string.ipAdr_default))){
				btnOk.setEnabled(false);
				if(!isWiFi){
					Toast.makeText(this, getString(R.string.label_noWiFi_start), Toast.LENGTH_LONG).show();
					lblStart.setText(getString(R.string.label_noWiFi_start));
				}
				else{
					// пробуем получить имена из базы
					lblStart.setText(getString(R.string.msg_try_connect));
					loader.setVisibility(View.VISIBLE);					
					String phpPers = "/pers.php";
					// Type 1 with /pers.php asks for the staff list; the answer comes back as the
					// RESPONSE broadcast registered above.
					startService(new Intent(this, MyIntentService.class)
					.putExtra("type", 1)
					.putExtra("command", phpPers));
					readMessage();					
				}		
			}
			else{				
				lblStart.setText(getString(R.string.msg_start_first));				
			}
		}
		else{
			// не первый запуск (выход с основной активности)
			Intent startIntent = new Intent(this, MainActivity.class);
			startActivity(startIntent);
			finish();
		}
	}
	
	/**
	 * Sends a type 0 request for /mesg.php and shows the spinner; used both after the staff
	 * request and when demo mode starts.
	 */
	private void readMessage(){
		// считываем сообщения, то-есть участвуем в чате
		String phpMsg = "/mesg.php";
		startService(new Intent(this, MyIntentService.class)
		.putExtra("type", 0)
		.putExtra("command", phpMsg));	 
		loader.setVisibility(View.VISIBLE);
	}	


	/**
	 * Fills img from an asset; an IOException leaves the view unchanged.
	 */
	private void loadImageFromAsset(String fName,ImageView img){
		 try {
		        InputStream ims = getAssets().open(fName);
		        // загрузка изображения из ассета
		        Drawable drw = Drawable.createFromStream(ims, null);
		        img.setImageDrawable(drw);
		        ims.close();
		 }
		 catch (IOException e){	       
		 }
	}
	
	/**
	 * In demo mode OK starts the demo and closes this screen; otherwise it opens the picker only
	 * while no person has been chosen (ofc is 0).
	 */
	public void onClick(View v) {
		if(v==btnOk){
			if (regimDemo){
				// демо-режим
				startDemoRegim();
				finish();
			}
			else{
				if (ofc==0){
					displayPersonDialog();				
				}	
			}
		}
		else if(v==btnSett){
			 // вызываем настройки
			 startSettingsAktivity();	 
		}
		
		else if(v==btnCancel){
			 finish();
		}
	}
	
	/**
	 * Builds a non-cancellable list from persName under the restaurant name, so persName must
	 * already have been filled by StartBroadcastReceiver.
	 */
	private void displayPersonDialog() {	
		// диалог выбора из имен
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(MyAppl.restName);

		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>
			(this, android.R.layout.select_dialog_item, persName);
		 
		dialog.setAdapter(arrayAdapter, myClickListener);
			
		dialog.setCancelable(false);
		dialog.show();			
	}
	
	/**
	 * Shows the chosen name with a password field taken from the table-number layout; OK copies
	 * the text into editpass and checks it, Cancel closes the activity.
	 */
	public void displayPasswordDialog(){	  
		AlertDialog.Builder passworddialog = new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		passworddialog.setTitle(ofcName+getString(R.string.label_pass_enter));
		LayoutInflater inflater = getLayoutInflater();
		View linearlayout = inflater.inflate(R.layout.numstol_dialog, null);
		passworddialog.setView(linearlayout);
		final EditText txtPassw = (EditText)linearlayout.findViewById(R.id.Stol_editText);
		 
		passworddialog.setPositiveButton(getString(R.string.OK), 
				new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int which) {
			 editpass = txtPassw.getText().toString();
			 checkPassword();				 
		 }});
		passworddialog.setNegativeButton(getString(R.string.Cancel), 
				new DialogInterface.OnClickListener() {

		  @Override
		  public void onClick(DialogInterface dialog, int which) {
		 	 finish();
		  }});
		passworddialog.create();
		passworddialog.show();	  
	}  
	  
	/**
	 * Equal strings pass, but the literal text "null" on either side fails: stored "1234" and
	 * typed "1234" gives true, stored "null" and typed "null" gives false.
	 */
	private boolean checkPass(){
		boolean result = false;
		if (!pass.equals("null")&&!editpass.equals("null")){
			result= pass.equals(editpass);
		}
		return result;		
	}
	
	/**
	 * On success the chosen code and name become the app-wide logged-in person before MainActivity
	 * starts; on failure a toast appears, and this screen closes either way.
	 */
	private void checkPassword(){		
		if (checkPass()){
			MyAppl.person = ofc;
			MyAppl.personName = ofcName; 
			// вызываем основную активити
			Intent startIntent = new Intent(this, MainActivity.class);
			startActivity(startIntent);
			finish();
		}
		else{
			Toast.makeText(this, getString(R.string.password_false), Toast.LENGTH_SHORT).show();
			finish();
		} 
	}

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate; the receiver holds references to this
		// activity's views.
		unregisterReceiver(startBroadcastReceiver);
	}

	/**
	 * Marks the app as demo with bill printing on and person code 1, so a later return to this
	 * screen skips login; the caller finishes this activity.
	 */
	public void startDemoRegim(){
		MyAppl.demo = true;
		MyAppl.printSchet=true;
		MyAppl.person=1;
		MyAppl.personName=getString(R.string.label_demo_name);
		// считать из базы сообщения (по сути - демонстрация чата)
		readMessage();
		// вызываем основную активити
		Intent startIntent = new Intent(this, MainActivity.class);
		startActivity(startIntent);
		Toast.makeText(this, getString(R.string.label_demo_start), Toast.LENGTH_SHORT).show();

	}
	private void startSettingsAktivity(){
		Intent intentPrefs = new Intent(this, SettingsActivity.class);
		startActivityForResult(intentPrefs, SHOW_PREFS);			
	}
	
	/**
	 * Copies saved settings into MyAppl fields, falling back to string resources for keys never
	 * saved; the sound switch defaults to on.
	 */
	private void getPreferences(){
		Context context =getApplicationContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		MyAppl.ipAddress = prefs.getString("ipAdr", getString(R.string.ipAdr_default));
		MyAppl.phpDataBase = prefs.getString("phpBase", getString(R.string.phpBase_default));
	    MyAppl.ringtone = Uri.parse(prefs.getString("notifications_new_message_ringtone", getString(R.string.content_default)));
	    MyAppl.allSoundOn=prefs.getBoolean("notifications_new_message",true);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Результат от настроечной активити
		super.onActivityResult(requestCode, resultCode, data);
		// After the settings screen, reload the address and request the staff list again, but only
		// if Wi-Fi was seen in onCreate; the network is not rechecked here.
		if (requestCode==SHOW_PREFS){
			getPreferences();
			if(isWiFi){
				// пробуем получить имена из базы
				lblStart.setText(getString(R.string.msg_try_connect));
				loader.setVisibility(View.VISIBLE);					
				String phpPers = "/pers.php";
				startService(new Intent(this, MyIntentService.class)
				.putExtra("type", 1)
				.putExtra("command", phpPers));
			}				
		}	

	}
	
	/**
	 * A missing EXTRA_OUT means success and carries the three parallel staff lists plus the
	 * restaurant name in EXTRA_DATA1 to 4; any EXTRA_OUT text is an error shown in the label.
	 * Either way the spinner hides and OK is enabled.
	 */
	public class StartBroadcastReceiver extends BroadcastReceiver {

	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	String result =  intent.getStringExtra("EXTRA_OUT");
	    				
			if(result==null){
				persCod=null;
				persName = null;
				persPass = null;	
		    	persCod = intent.getIntegerArrayListExtra("EXTRA_DATA1");
		    	persName = intent.getStringArrayListExtra("EXTRA_DATA2");
		    	persPass = intent.getStringArrayListExtra("EXTRA_DATA3");
		    	MyAppl.restName=intent.getStringExtra("EXTRA_DATA4");
		    	// From here OK means log in rather than demo.
		    	regimDemo=false;
		    	btnOk.setText(getString(R.string.Enter));
				lblStart.setText(MyAppl.restName);			
				
			}
			else{
				lblStart.setText(result);	
			}
			loader.setVisibility(View.INVISIBLE);
			btnOk.setEnabled(true);
	    }
	}
	
}
