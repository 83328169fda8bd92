/*
 * Lists the open orders of the logged-in waiter, read from MyKassaProvider into a cursor-backed
 * list that is re-queried on every resume and after a Dozakaz broadcast. Tapping an order reads
 * its row, keeps it in a pending KassaDialog and asks MyIntentService for its lines.
 * KassaBroadcastReceiver turns the reply into KOL/NAME/PRICE maps, attaches them and opens
 * KassaActivity. Depending on KassaActivity's result, this screen either requests all tables again
 * or closes. Other buttons open the settings or a control-print dialog, or close the screen.
 */
package ua.od.restretail.restaurant;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

public class StolActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener{
    // константы для Intent 
    public static final String INTENTKASSA_INFO = "ua.od.restretail.restaurant.intentKassa_info";    
    /**
     * Request code for KassaActivity, the only activity started here for a result;
     * onActivityResult does not check it.
     */
    private static final int SHOW_KASSA = 4;    
    private SimpleCursorAdapter adapter;
    /**
     * Cursor currently shown by the adapter; refresh replaces it and closes the previous one, and
     * onDestroy closes the last.
     */
    private Cursor cursor;
    private BroadcastReceiver dozakazBroadcastReceiver;
    private BroadcastReceiver kassaBroadcastReceiver;
    /**
     * Order waiting for its lines: non-null from a tap until KassaBroadcastReceiver consumes it,
     * which blocks further taps in the meantime.
     */
    private KassaDialog kassaDialog;
    public ProgressBar loader; 
    static TextView lblSum; 
    ListView listView;
    Button butSett, butKontr, butMenu;
    TextView txtStl;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stol);
		
		listView = (ListView) findViewById(R.id.my_stoly_view);    
	     // Обработчик выбора стола. При клике - запрашиваем заказ для кассы. 
	    listView.setOnItemClickListener(this);
	    loader = (ProgressBar) findViewById(R.id.progressBar_stoly);
	    butSett = (Button)findViewById(R.id.butSett);
		butKontr = (Button)findViewById(R.id.butKontr);
		butMenu = (Button)findViewById(R.id.butMenu);
		butSett.setOnClickListener(this);
		butKontr.setOnClickListener(this);
		butMenu.setOnClickListener(this);
		txtStl = (TextView)findViewById(R.id.txt_stoly);
		txtStl.setText(getString(R.string.label_openzakaz)+MyAppl.personName);
	    
	    // массив имен колонок 
	    String[] columns = new String[] {"stl","stat","ter","num","skid","sum","dat"};
	    // массив ID View для заполнения
	    int[] to = new int[] { R.id.textSTL,R.id.textSTAT,R.id.textTER,R.id.textNUM,
	    		R.id.textSKID,R.id.textSUM,R.id.textDAT};
	    // создаем адаптер и настраиваем список
	    adapter = new SimpleCursorAdapter(this, R.layout.list_item_zakaz, null, columns, to,0);
	    // The adapter starts with no cursor; onResume supplies the first one through refresh.
	    listView.setAdapter(adapter);
	    
	    dozakazBroadcastReceiver = new DozakazBroadcastReceiver();
	    kassaBroadcastReceiver = new KassaBroadcastReceiver();
	    
	    IntentFilter intentFilterDozakaz = new IntentFilter("ua.od.restretail.restaurant.intentservice.Dozakaz.RESPONSE");
	    intentFilterDozakaz.addCategory(Intent.CATEGORY_DEFAULT);
	    registerAppReceiver(dozakazBroadcastReceiver, intentFilterDozakaz);
	    
	    IntentFilter intentFilterKassa = new IntentFilter("ua.od.restretail.restaurant.intentservice.Kassa.RESPONSE");
	    intentFilterKassa.addCategory(Intent.CATEGORY_DEFAULT);
	    registerAppReceiver(kassaBroadcastReceiver, intentFilterKassa);   
	}

	/**
	 * From API 33 a context-registered receiver must declare its export state;
	 * RECEIVER_NOT_EXPORTED limits both receivers to broadcasts from this app.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else {
			registerReceiver(receiver, filter);
		}
	}

    @Override 
	protected void onResume() { 
      super.onResume(); 
    
      // Re-query on each resume so changes made in KassaActivity show when the user returns.
      refresh(); 
	} 
	//получение курсора по строке
	private Cursor getRow(long rowId){
		 // Queries one provider row by appending the list item id to CONTENT_URI, with no
		 // selection or order; the caller closes the cursor.
		 ContentResolver cr = getContentResolver();
		 // набор полей (колонок)
		 String[] result_columns = new String[] { 
			        "_id", "ter",
			        "num", "sum", 
			        "stl", "akt", 
			        "stat","skid",
			        "dat"};			 
		 // Получить URI на заданную запись
		 Uri rowAddress = ContentUris.withAppendedId(MyKassaProvider.CONTENT_URI, rowId);
		 String where = null;
		 String[] whereArgs = null;
		 String order = null;
		 // получить курсор
		 Cursor resultCursor = cr.query(rowAddress, result_columns, where, whereArgs, order);
		 return resultCursor;
	 }

	@Override
	public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
		if (kassaDialog != null) return; // the bill of the order tapped before is still loading
		Cursor cursor = getRow(id);
		// getColumnIndexOrThrow fails at once if the provider omits a column requested in getRow.
		int TER_COLUMN_INDEX = cursor.getColumnIndexOrThrow("ter");
		int NUM_COLUMN_INDEX = cursor.getColumnIndexOrThrow("num");
		int SUM_COLUMN_INDEX = cursor.getColumnIndexOrThrow("sum");
		int STL_COLUMN_INDEX = cursor.getColumnIndexOrThrow("stl");
		int AKT_COLUMN_INDEX = cursor.getColumnIndexOrThrow("akt");
		int STAT_COLUMN_INDEX = cursor.getColumnIndexOrThrow("stat");
		int SKID_COLUMN_INDEX = cursor.getColumnIndexOrThrow("skid");
		int DAT_COLUMN_INDEX = cursor.getColumnIndexOrThrow("dat");
		
		int count = cursor.getCount();
		// An id with no row does nothing; the cursor is still closed below.
		if (count!=0){
			cursor.moveToFirst(); 
			Integer ter =  cursor.getInt(TER_COLUMN_INDEX);
			Integer num = cursor.getInt(NUM_COLUMN_INDEX);
			String sum = cursor.getString(SUM_COLUMN_INDEX);
			Integer stl = cursor.getInt(STL_COLUMN_INDEX);
			Integer akt = cursor.getInt(AKT_COLUMN_INDEX);
			String stat = cursor.getString(STAT_COLUMN_INDEX);
			String skid = cursor.getString(SKID_COLUMN_INDEX);
			String dat = cursor.getString(DAT_COLUMN_INDEX);
			
			// Held in the field until the reply arrives, when its line map is filled.
			kassaDialog = new KassaDialog(ter, num, sum, stl, akt, stat, skid, dat);
			// но надо наполнить mapDialog через php Открываем запрос на таблицу КАССА
			String phpMsg = "/zakaz.php?ter="+ter+"&num="+num;
			
			// сделали запрос на подготовку данных для Кассы
			Intent intentKassaIntentService = new Intent(getApplicationContext(), MyIntentService.class);
			// Type 5 with the order's ter and num, e.g. ter 2 and num 15 give
			// /zakaz.php?ter=2&num=15; the answer comes back on the Kassa RESPONSE action.
			startService(intentKassaIntentService.putExtra("type", 5)
					.putExtra("command", phpMsg));	 
			loader.setVisibility(View.VISIBLE);			
			
		}
	    cursor.close();
	}

	@Override
	public void onClick(View v) {
		if( v==butSett){
			// вызываем настройки
		 	Intent intentPrefs = new Intent(this, SettingsActivity.class);
		 	startActivity(intentPrefs);
		}
		else if(v==butKontr){
			// контрольная печать
			displayKontrolDialog();
		}	
		else if(v==butMenu){
			// назад
			finish();
		}
	}

	private void displayKontrolDialog() {	
		// диалог контрольной печати
		AlertDialog.Builder dialog = new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		dialog.setTitle(getString(R.string.kontrol_print));
		dialog.setMessage(getString(R.string.kontrol_print_text));
		dialog.setPositiveButton(getString(R.string.kontrol),
			new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// In demo mode the request is never sent; a toast is shown instead.
					if(MyAppl.demo){
						// покажем тост 
						Toast.makeText(getApplicationContext(),getString(R.string.label_demo_start), Toast.LENGTH_SHORT).show();
					}
					else{
						// The control print goes through MyIntentSendService as type 1 with
						// /kontr.php.
						Intent intentKasssaIntentService = new Intent(getApplicationContext(), MyIntentSendService.class);
						startService(intentKasssaIntentService.putExtra("type", 1)
								.putExtra("command", "/kontr.php"));
					}
				}
			});
		dialog.setNegativeButton(getString(R.string.Cancel), 
				new DialogInterface.OnClickListener() {
		  @Override
		  public void onClick(DialogInterface dialog, int which) {
		  }});		
		dialog.setCancelable(true);
		dialog.show();			
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(dozakazBroadcastReceiver);
		unregisterReceiver(kassaBroadcastReceiver);
		// отвязываем и закрываем курсор
		adapter.swapCursor(null); 
		cursor.close();
		
	}
	
	/**
	 * Queries all provider rows with no filter or order, swaps the new cursor into the adapter and
	 * closes the one it returns; the first call gets null back.
	 */
	public void refresh(){
		ContentResolver cr = getContentResolver();
		
		 String[] projection = new String[] { "_id", "ter",
			        "num", "sum", "stl",
			        "akt", "stat","skid","dat"
			        };
		
		String where = null;
		String[] whereArgs = null;
		String sortOrder = null;
		
		cursor = cr.query(MyKassaProvider.CONTENT_URI, projection, where, whereArgs, sortOrder);
		Cursor oldCursor = adapter.swapCursor(cursor); 		
		if (oldCursor != null) {
			oldCursor.close();
		}
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// Only RESULT_OK acts: key 1 requests all of this person's tables again, any other key
    	// closes this screen. A cancelled result changes nothing.
    	if (resultCode == RESULT_OK){
    	    int key = data.getIntExtra("key", 0);
    		if(key==1){
    			try{
    				// Blocks the main thread for 2000 ms before the request is sent.
    				Thread.sleep(2000);
    			}
        		catch(InterruptedException ex){}
    			// обновить все столы
    			String phpMsg = "/kassa.php?ofc="+String.valueOf(MyAppl.person);			
    			// Type 4 with this person's code, e.g. person 7 gives /kassa.php?ofc=7.
    			startService(new Intent(getApplicationContext(), MyIntentService.class)
    					.putExtra("type", 4)
    										   .putExtra("command", phpMsg));   		
    	    }
    		
    		else{    		
    			// закрыть активити
    			finish();
    		}
    	}    	
    }

    
    //****************************************************************************
	// чтение ответа от службы по дозаказу ***************************************
	public class DozakazBroadcastReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	// A null EXTRA_OUT means the data changed successfully and the list is re-queried;
	    	// otherwise the text is shown as a toast.
	    	String result =  intent.getStringExtra("EXTRA_OUT");
			 if(result==null)
		     {	
				 refresh();				 
			 }	
		     else{
		    	 Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
		     }

	    }
	}
	//****************************************************************************
	// чтение ответа от службы после запроса Кассы ******************************
	public class KassaBroadcastReceiver extends BroadcastReceiver {
	    // коллекция для элементов списка
		ArrayList<HashMap<String, String>> zakazList;
		// создаем хеш для каждого элемента
		HashMap<String, String> map;
		
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	String result =  intent.getStringExtra("EXTRA_OUT");
	    	if (kassaDialog == null) return; // no order waits for these lines, e.g. after a rotation
			 // EXTRA_DATA1 to 3 are parallel lists of quantity, name and price; the loop runs over
			 // the names' size, so the other two lists must be at least as long.
			 if(result==null)
		     {	
				 // сюда прийдет массив данных для отображения в Кассе
		    	ArrayList<String> tovarKolvo = intent.getStringArrayListExtra("EXTRA_DATA1");
		    	ArrayList<String> tovarName = intent.getStringArrayListExtra("EXTRA_DATA2");
			   	ArrayList<String> tovarPrice = intent.getStringArrayListExtra("EXTRA_DATA3");
		    						
				zakazList = new ArrayList<HashMap<String, String>>();			
				// Each index yields one map; three names give three rows, each holding KOL, NAME
				// and PRICE from the same position.
				int count = tovarName.size();
			    for (int j = 0; j < count; j++) {		        
			        // создаем хеш для каждого элемента
			        map = new HashMap<String, String>();	
			        map.put("KOL", tovarKolvo.get(j));
			        map.put("NAME", tovarName.get(j));
			        map.put("PRICE", tovarPrice.get(j));
			        // добавляем в список
			        zakazList.add(map);
			        map = null;
			    }
			    // KassaActivity reads the order and its lines from the INTENTKASSA_INFO extra.
			    kassaDialog.setMapDialog(zakazList);
    			// вызвать активити Кассы
			    Intent intentKassa = new Intent(getApplicationContext(), KassaActivity.class);
	    		intentKassa.putExtra(INTENTKASSA_INFO, kassaDialog); 
	    		startActivityForResult(intentKassa, SHOW_KASSA); 
	    		zakazList = null;
	    		// Clearing the pending order lets the next tap through onItemClick.
	    		kassaDialog = null;
	    		loader.setVisibility(View.INVISIBLE);          
			 }	
		     else{
		    	 // Error path: show the text and drop the pending order so another tap can retry.
		    	 Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
		    	 kassaDialog = null;
		    	 loader.setVisibility(View.INVISIBLE);
		     }	     
	    }
	}
}
