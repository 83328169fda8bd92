/*
 * Shows one bill, passed in as a KassaDialog extra, as header text fields and a list of item rows,
 * and offers three buttons: back, add-on order, and cashier. The cashier path opens a dialog that
 * either issues the bill at once or first scans a discount card with ZXing. A scan starts a card
 * lookup through MyIntentService, and DiscountBroadcastReceiver passes the returned card number to
 * sendSchet. sendSchet hands the bill request to MyIntentSendService. Both receivers are
 * registered in onCreate and unregistered in onDestroy. Both finishing paths return RESULT_OK with
 * a "key" extra, 0 for an add-on order and 1 for a bill.
 */
package ua.od.restretail.restaurant;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;
import java.util.HashMap;

public class KassaActivity extends Activity implements View.OnClickListener {
	
	public static final String INTENTKASSA_INFO = "ua.od.restretail.restaurant.intentKassa_info";
	int 						layoutId;
	
	private Integer  ter = 0;
    private Integer  num = 0;
    private String   sum = null;
    private Integer  stl = 0;
	private Integer	 akt = 0;
	private String   stat = null;
	private String   skid = null;
	private String   dat = null;
	/**
	 * Each row map must hold the KOL, NAME and PRICE keys that the adapter reads; onCreate
	 * replaces this list with the one from the extra.
	 */
	private ArrayList<HashMap<String, String>>  zakazList = new ArrayList<HashMap<String, String>>();
	private SimpleAdapter adapter;
	/**
	 * Public static, so it holds the progress bar of the most recently created instance and can be
	 * reached without an activity reference.
	 */
	public  static ProgressBar  loader;
	Button btnRun,btnBack,btnDzk;
	ListView listView;
	
	 // For receiving information from the Intent service
	private BroadcastReceiver     		schetBroadcastReceiver;
	private BroadcastReceiver     		discntBroadcastReceiver;
	
	TextView txtDat,txtSum,txtStat,txtSkid,txtTer,txtNum,txtStl;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_kassa);
		
		layoutId = android.R.layout.simple_list_item_1;	
		listView = (ListView) findViewById(R.id.my_kassa_view);	
		btnBack = (Button) findViewById(R.id.but_Back);
		btnRun = (Button) findViewById(R.id.but_RUN);
		btnDzk = (Button) findViewById(R.id.but_DZK);
		
		btnBack.setOnClickListener(this);
		btnRun.setOnClickListener(this);
		btnDzk.setOnClickListener(this);
		
		loader = (ProgressBar) findViewById(R.id.progressBar_kassa);
		
		txtDat = (TextView) findViewById(R.id.text_DAT);
		txtSum = (TextView) findViewById(R.id.text_SUM);
		txtStat = (TextView) findViewById(R.id.text_STAT);
		txtSkid = (TextView) findViewById(R.id.text_SKID);
		txtTer = (TextView) findViewById(R.id.text_TER);
		txtNum = (TextView) findViewById(R.id.text_NUM);
		txtStl = (TextView) findViewById(R.id.text_STL);
		
		// The launching intent must carry a KassaDialog under INTENTKASSA_INFO; without one,
		// intentExtras is null and the first getter throws NullPointerException.
		KassaDialog intentExtras = (KassaDialog) getIntent().getSerializableExtra(INTENTKASSA_INFO);
		ter = intentExtras.getTerDialog();
		num = intentExtras.getNumDialog();
		sum = intentExtras.getSumDialog();
		stl = intentExtras.getStlDialog();
		akt = intentExtras.getAktDialog();
		stat = intentExtras.getStatDialog();
		skid = intentExtras.getSkidDialog();
		dat = intentExtras.getDatDialog();
		zakazList = intentExtras.getMapDialog();
		
		// Each row's KOL, NAME and PRICE values go, in that order, to the three text views of
		// list_item_kassa.
		adapter = new SimpleAdapter(this, zakazList, R.layout.list_item_kassa, 
			new String[] { "KOL", "NAME", "PRICE"}, 
			new int[] { R.id.text_KOL, R.id.text_NAME, R.id.text_PRICE });
		listView.setAdapter(adapter);
		
		
		
		// Initializes the broadcast receivers
        schetBroadcastReceiver = new SchetBroadcastReceiver();
        discntBroadcastReceiver = new DiscountBroadcastReceiver();

        // A filter for the bill response broadcast
        IntentFilter intentFilterSchet = new IntentFilter("ua.od.restretail.restaurant.intentservice.SchetSend.RESPONSE");
        intentFilterSchet.addCategory(Intent.CATEGORY_DEFAULT);
        
        // Registers the schetBroadcastReceiver and its intent filter
        registerReceiver(schetBroadcastReceiver, intentFilterSchet);
        
        // Discount lookup replies arrive on their own action, so a separate filter and receiver
        // keep them apart from bill replies.
        IntentFilter intentFilterDiscnt = new IntentFilter("ua.od.restretail.restaurant.intentservice.Discount.RESPONSE");        
        intentFilterDiscnt.addCategory(Intent.CATEGORY_DEFAULT);    
        registerReceiver(discntBroadcastReceiver, intentFilterDiscnt);
        
        btnRun.setEnabled(MyAppl.printSchet); //если прав на печать проверки нет - отключаем кнопку
        
        // refresh changes buttons only when MyAppl.printSchet is set, so with the flag off the
        // cashier button stays disabled as set above.
        refresh();
	}
	/**
	 * Copies the cached fields into the views; the Integer fields go through String.valueOf, so a
	 * null one shows as the text "null".
	 */
	private void refresh (){
		txtDat.setText(dat);
		txtSum.setText(sum);
		txtStat.setText(stat);
		txtSkid.setText(skid);
		txtTer.setText(String.valueOf(ter));
		txtNum.setText(String.valueOf(num));
		txtStl.setText(String.valueOf(stl));
		
		if (MyAppl.printSchet){
			// For example, akt 0 or 1 enables both buttons and labels the cashier button precheck,
			// and akt 2 disables both and labels it kash. With akt 3 or more, the buttons and
			// label stay as they were.
			if(akt<2) {
				btnDzk.setEnabled(true);
				btnRun.setEnabled(true);
				btnRun.setText(getString(R.string.precheck));
			}else if (akt==2){
				btnDzk.setEnabled(false);
				btnRun.setEnabled(false);
				btnRun.setText(getString(R.string.kash));
			}
		}
		
	}
	@Override
	public void onClick(View view) {
		
		 // Buttons are matched by reference, and clicks from any other view are ignored.
		 if (view==btnDzk){ //кнопка дозаказа
			 displayDozakazDialog();
	
		 }else if(view==btnBack){ //кнопка возврата
			 finish();
			 	    	 
	     }else if(view==btnRun){  //кнопка кассира
	    	 // The flag is checked again here, so the dialog opens only when bill printing is
	    	 // allowed.
	    	 if (MyAppl.printSchet)
	    		 displaySchetDialog();
	    	    
	     }
	}
	
	private void displaySchetDialog() { //запрос-подтверждение на выдачу счёта
		final AlertDialog.Builder dialog = new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		dialog.setTitle(getString(R.string.schet_qwest));
	
		// In demo mode every choice in this dialog only shows a toast and sends nothing.
		dialog.setPositiveButton(getString(R.string.Score), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if(MyAppl.demo)
					Toast.makeText(getApplicationContext(), getString(R.string.label_demo_start) , Toast.LENGTH_SHORT).show();
				else 					
					sendSchet(null); 
			}
		});
		
		dialog.setNeutralButton(getString(R.string.Discount), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if(MyAppl.demo)
					Toast.makeText(getApplicationContext(), getString(R.string.label_demo_start) , Toast.LENGTH_SHORT).show();
				else{  
					// The scan runs in a separate activity, and its answer comes back through
					// onActivityResult.
					IntentIntegrator scanIntegrator = new IntentIntegrator(KassaActivity.this);
				    scanIntegrator.initiateScan();
				 
				}
			}
		});
		
		dialog.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		dialog.setCancelable(true);
		dialog.show();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {		
		  // parseActivityResult returns null for request codes that did not come from
		  // IntentIntegrator, so any other activity result also lands in the NoScan toast.
		  IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
		  if (scanResult != null) {
		    String scanContent = scanResult.getContents();
		    String scanFormat = scanResult.getFormatName();
		   
		    if (scanContent != null){
		    	// The trimmed text goes into the query as it is; for example, a scan of " 12345 "
		    	// gives "/dcard.php?find=12345".
		    	scanContent = scanContent.trim();
		    	Toast.makeText(getApplicationContext(), scanFormat + ": "+ scanContent , Toast.LENGTH_SHORT).show();
		    	String  phpDisc = "/dcard.php?find=" + scanContent;
		    		// Type 7 with this command goes to MyIntentService. The card number or error
		    		// is expected back on the Discount response action handled by
		    		// DiscountBroadcastReceiver.
		    		startService(new Intent(this, MyIntentService.class)
				      .putExtra("type", 7)
				      .putExtra("command", phpDisc));
		    }else{  
		    	Toast.makeText(getApplicationContext(), getString(R.string.NoScan) , Toast.LENGTH_SHORT).show();
		    }
		    
		  }else{
			    // Если результат пустой то пишем что нет ничего
			Toast.makeText(getApplicationContext(), getString(R.string.NoScan) , Toast.LENGTH_SHORT).show();
			  }

	}
	
	private void displayDozakazDialog() { //запрос-подтверждение заказа в дозаказ
		final AlertDialog.Builder dialog = new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		dialog.setTitle(getString(R.string.Dop));
		dialog.setMessage(getString(R.string.Dop_text));

		dialog.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {				
			if(MyAppl.demo)
				Toast.makeText(getApplicationContext(), getString(R.string.label_demo_start) , Toast.LENGTH_SHORT).show();
			else{ 			
				// These values go into static fields of MyAppl, so they outlive this activity; the
				// text below also goes straight into MainActivity's static text views.
				MyAppl.dopTer = ter;
				MyAppl.dopNum = num;
				MyAppl.dopStl = stl;
				
				String t = getString(R.string.Dop) + " № " + MyAppl.dopTer + "-" + MyAppl.dopNum; //иформация для полей заказа
				String s = getString(R.string.st_stol) + MyAppl.dopStl;				
				
				// A num of 0 means there is no order to attach to, so both MainActivity fields are
				// cleared instead of filled.
				if(MyAppl.dopNum ==0){	//очистили поля MainActivity
					MainActivity.txtDozk.setText("");
					MainActivity.txtStol.setText("");
					if (MyAppl.demo)
					MainActivity.txtDozk.setText(getString(R.string.label_demo));					
				}else{
					MainActivity.txtDozk.setText(t);
					MainActivity.txtStol.setText(s);
				}
				 
				Toast.makeText(getApplicationContext(), getString(R.string.ficsieren) + t + " " + s , Toast.LENGTH_SHORT).show();
				Intent outData = new Intent();
				// Key 0 tells the caller an add-on order was chosen, while sendSchet returns key 1
				// for an issued bill.
				outData.putExtra("key", 0); //вызывающей активности передаем ключ 0
				setResult(RESULT_OK, outData);
				
				
				finishAktivity();
			}
			}
		});
		
		dialog.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		dialog.setCancelable(true);
		dialog.show();
	}
	
	private void finishAktivity() {

		// finish this Activity
		finish();
	}
	
	@Override
    protected void onDestroy() {    
        // When the Activity shuts down, unregisters the broadcast receivers
    	super.onDestroy();
    	// Each receiver is registered once in onCreate, so each is unregistered exactly once here.
    	unregisterReceiver(schetBroadcastReceiver);
    	unregisterReceiver(discntBroadcastReceiver);
    }
	
	

	/**
	 * A null EXTRA_SEND_OUT means success. refresh then redraws from the cached fields, which this
	 * receiver does not change.
	 */
	public class SchetBroadcastReceiver extends BroadcastReceiver {
		@Override
        public void onReceive(Context context, Intent intent) {
        	
        	//текст ошибки от сервиса, если она была
            String out = intent.getStringExtra("EXTRA_SEND_OUT");
            if (out==null) { //если null то ошибки нет
            	// обновить поля
            	refresh();            	
            	Toast.makeText(context, getString(R.string.schet_answer) , Toast.LENGTH_SHORT).show();            
            } else {
            	Toast.makeText(context, out , Toast.LENGTH_SHORT).show();
            }
        }
    }
	/**
	 * The reply is handled in this order: an error text in EXTRA_OUT is shown first, otherwise
	 * EXTRA_DATA1 holds the card number. A missing card shows discount_false, and a present one
	 * issues the bill with that card.
	 */
	public class DiscountBroadcastReceiver extends BroadcastReceiver {
		@Override
        public void onReceive(Context context, Intent intent) {
        	
        
            String out = intent.getStringExtra("EXTRA_OUT");            
            
            if (out==null) { 
            	out = intent.getStringExtra("EXTRA_DATA1"); //вернулся номер карты или null            	
            	if (out==null){
            		Toast.makeText(context, getString(R.string.discount_false) , Toast.LENGTH_SHORT).show();              		
            	}else{            		
            		sendSchet(out);
            	} 
            
            } else {
            	Toast.makeText(context, out , Toast.LENGTH_SHORT).show();  
            }
        }
    }
	/**
	 * Builds the bill path from num and ter and appends the card only when one is given. For
	 * example, num 15, ter 3 and card "777" give "/shet.php?num=15&ter=3&card=777".
	 */
	private void sendSchet(String dcard){ //передача на относительный адрес для платежа					
	    	    
	    String phpSchet;
	    if(dcard ==null)
	    	phpSchet = "/shet.php?num=" + num + "&ter=" + ter;
	    else
	    	phpSchet = "/shet.php?num=" + num + "&ter=" + ter + "&card=" + dcard;
	    
	    // Bills go to MyIntentSendService with type 2, which is a different service from the card
	    // lookup.
	    startService(new Intent(getApplicationContext(), MyIntentSendService.class)
	      .putExtra("type", 2)
	      .putExtra("command", phpSchet));		 
	    
	    Intent outData = new Intent();
		outData.putExtra("key", 1); //вызывающей активности передаем ключ 1
		setResult(RESULT_OK, outData);
	  	
	    // The activity finishes right after starting the service, without waiting for its reply.
	    finishAktivity(); 
    }
	
}
