/*
 * Applies one order-line change, read from a KeyDialog, to the order table behind
 * MyContentProvider.CONTENT_URI and can broadcast the refreshed list of lines. It then recomputes
 * the order total and shows it on MainActivity. Each intent is handled on the IntentService worker
 * thread. onHandleIntent first copies the KeyDialog fields and the current MyAppl values into
 * instance fields, which addRecord and kontrolKOL then read, so that copy must come before them.
 * Quantities are stored twice per row, as an integer in thousandths in "intkol" and as display
 * text in "kol". The UI update goes through a Handler, because the worker thread must not touch
 * views.
 */
package ua.od.restretail.restaurant;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

public class MyIntentSQLService extends IntentService {

    /**
     * These three lists run in parallel, one entry per table row. regueryKolMenu replaces them on
     * each call, and sets them to null when the table is empty.
     */
    private ArrayList<Integer> reqrCod = new ArrayList<>();
    private ArrayList<Integer> reqrKol = new ArrayList<>();
    private ArrayList<String> reqrMsg = new ArrayList<>();
    
    private Integer cod = 0;
    private String name = null;
    private Integer kol = 0;
    private String price = null;
    private Integer rsd = 0;
    private String mesg = null;
    private Integer ofc = 0;
    private Integer stl = 0; 
    private Integer ter = 0;
    private Integer dop = 0;
    private Integer kolUp = 0;

	MyContentProvider myContentProvider;
	
	/**
	 * The action broadcast by regueryKolMenu, whose three extras carry the code, quantity and
	 * message lists.
	 */
	public static final String ACTION_Zakaz_Update = "ua.od.restretail.restaurant.intentKey_zakaz_update";
	public static final String EXTRA_REQUERY_COD = "EXTRA_DATA_COD";
	public static final String EXTRA_REQUERY_KOL = "EXTRA_DATA_KOL";
	public static final String EXTRA_REQUERY_MSG = "EXTRA_DATA_MSG";
	
	public MyIntentSQLService() {
		super("myDatanameSQL");
		myContentProvider = new MyContentProvider();
	}


	@Override
	public void onCreate() {
		super.onCreate();
		
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent) {

		// A missing type is treated as 0. "dataLine" is read before the type is checked, so even
		// types 2 and 3 must carry a KeyDialog.
		int type = intent.getIntExtra("type", 0);
		final KeyDialog keyDialog = (KeyDialog) intent.getSerializableExtra("dataLine");
		
		this.cod = keyDialog.getCodDialog();
		this.name = keyDialog.getNameDialog();
		this.kol = keyDialog.getKolDialog();
		this.price = keyDialog.getPriceDialog();
		this.mesg = keyDialog.getMesgDialog();
		this.kolUp = keyDialog.getKolUpDialog();
		// These values are read from MyAppl's global state at handling time, not when the intent
		// was sent.
		this.rsd = MyAppl.rsd;
		this.ofc = MyAppl.person;
		this.stl = MyAppl.dopStl;
		this.ter = MyAppl.dopTer;
		this.dop = MyAppl.dopNum;



		//type 0: Добавить строку
		//type 1: Добавить строку и обновить Fragmnet
		//type 2: Удалить все строки
		//type 3: Обновить Fragmnet
		
		if (type == 0) {

			addRecord();
	        
		} else if (type == 1) {

			addRecord();
			regueryKolMenu();
	
		} else if (type == 2) {
			
			deleteAll();
			regueryKolMenu();

		} else if (type == 3) {
			
			regueryKolMenu();

		}

		// The total is computed after every type, here on the worker thread, and only the
		// resulting string is handed to the handler.
		Message message = handlerMessage.obtainMessage(1, pereshetSumma());
		handlerMessage.sendMessage(message);

	}

    /**
     * Built when the service object is constructed, so it uses that thread's looper, and
     * handleMessage runs there rather than on the worker thread.
     */
    final Handler handlerMessage = new Handler() {
		
		@Override
		public void handleMessage(Message message) {
			if (message.what == 1) {
				MainActivity.txtSumma.setText((String) message.obj);

				// A dopNum of 0 means there is no supplementary order, so both labels are cleared
				// and only the demo label may be shown.
				if (MyAppl.dopNum == 0) {
					MainActivity.txtDozk.setText("");
					MainActivity.txtStol.setText("");

					//вывод надписи демо на главное окно
					if (MyAppl.demo) {
						MainActivity.txtDozk.setText(getString(R.string.label_demo));
					}
				} else {
					// With dopTer 2 and dopNum 15, the label reads the Dop string followed by " №
					// 2-15".
					MainActivity.txtDozk.setText( getString(R.string.Dop) +
							" № " + MyAppl.dopTer + "-" + MyAppl.dopNum);
					MainActivity.txtStol.setText(getString(R.string.st_stol) + MyAppl.dopStl);
				}
			}
		}
	};


    //Пересчёт суммы. 
	//Реализация с БД SQLite
    public String pereshetSumma() {
    
    	// Sums price times intkol over every row. An empty table also resets MyAppl.rsd to 0.
    	float prise = 0;
    	Integer kol = 0;
    	float sumfl = 0; 
  	
		ContentResolver cr = getContentResolver(); 

		String[] projection = { 
									            
	            "intkol",    
	            "price"};
			    
	    String where = null;
	    String[] whereArgs = null;
	    String sortOrder = null;
		
	    Cursor cursor = cr.query(MyContentProvider.CONTENT_URI, projection, where, 
		    				 whereArgs, sortOrder);
	    
	    int PRICE_COLUMN_INDEX = cursor.getColumnIndexOrThrow("price"); 
	    int KOL_COLUMN_INDEX  = cursor.getColumnIndexOrThrow("intkol");

	    int count = cursor.getCount();  
  	    String sum;
  	    
	    if (count == 0) {	//если таблица пуста
	    	sum = "0.00";
	    	MyAppl.rsd = 0;
	    } else {
	
		    cursor.moveToFirst();
		   
		    do {
		    	
		    	prise = cursor.getFloat(PRICE_COLUMN_INDEX);
		    	kol = cursor.getInt(KOL_COLUMN_INDEX);
		    	// The quantity is in thousandths: a price of 12.50 and an intkol of 1500 add
		    	// 18.75.
		    	sumfl = sumfl + prise * kol / 1000;
		    	cursor.moveToNext();
		    	 
		    } while (cursor.isAfterLast() == false);
	
		    // Uses the default locale, so the decimal separator can differ by device.
		    sum = String.format("%.2f", sumfl);
	    }
	    cursor.close();
        return sum;
     }


    //Подключение к БД для добавления кол-ва и подключение к БД
    //для добавления Zakaz в ContentProvider
	public void addRecord() {	
   		
	    // The branch is chosen by the sign of kol: a positive value adds, a negative one deletes,
	    // and zero only changes the message.
	    if (kol > 0) {

	    	// kontrolKOL returns the stored intkol for this code and rsd, or 0 when there is no
	    	// such row.
	    	if (kontrolKOL() == 0) {
	    		ContentValues newValues = new ContentValues(); 
	    		newValues.put("cod", cod);
	    		newValues.put("name", name);
	    		newValues.put("kol", kolvoStrMili(kol));
	    		newValues.put("price", price);
	     		newValues.put("rsd", rsd);
	     		newValues.put("msg", mesg);
	    		newValues.put("ofc", ofc);
	    		newValues.put("stl", stl);
	     		newValues.put("ter", ter);
	     		newValues.put("dop", dop);
	     		newValues.put("intkol", kol);
	     		newValues.put("kolup", kolUp);
	    		ContentResolver cr = getContentResolver();
	    		cr.insert(MyContentProvider.CONTENT_URI, newValues);
	    		
			} else {
	
				ContentValues updatedValues = new ContentValues();

				// The new total is the existing quantity plus kol: 1000 stored plus 500 gives
				// intkol 1500 and kol "1.50".
				String kolStr = kolvoStrMili(kontrolKOL() + kol);
				Integer kolInt = kontrolKOL() + kol;

				updatedValues.put("kol", kolStr);
				updatedValues.put("intkol", kolInt);
				updatedValues.put("msg", mesg);
				
				// The filter is built by concatenating integers, so whereArgs stays null.
				String where = "cod="+cod + " AND " + "rsd" + "="+rsd;
				String[] whereArgs = null;
				ContentResolver cr = getContentResolver();
				cr.update(MyContentProvider.CONTENT_URI, updatedValues, where, whereArgs);
			}
	    } else if (kol < 0){
			ContentResolver cr = getContentResolver();
			String where = "cod="+cod;
			String[] whereArgs = null;
			cr.delete(MyContentProvider.CONTENT_URI, where, whereArgs);
			
		} else if (kol == 0) {
			//Если заводим сообщение на поз. без количества
		 	ContentValues updatedValues = new ContentValues();
		 	updatedValues.put("msg", mesg);							
			String where = "cod="+cod + " AND " + "rsd" + "="+rsd;
			String[] whereArgs = null;
			ContentResolver cr = getContentResolver();
			cr.update(MyContentProvider.CONTENT_URI, updatedValues, where, whereArgs);
		}
	}
	
	
	/**
	 * Also zeroes the supplementary-order numbers in MyAppl, so the handler then shows no Dop
	 * label.
	 */
	public void deleteAll() {
   	
	   	ContentResolver cr = getContentResolver();
	   	String where = null;
	   	String[] whereArgs = null;
	   	cr.delete(MyContentProvider.CONTENT_URI, where, whereArgs);
	   	MyAppl.dopTer = 0;
	   	MyAppl.dopNum = 0;
	   	MyAppl.dopStl = 0;
	   }

	/**
	 * Reads only the first matching row.
	 */
	private Integer kontrolKOL() {
   	
		ContentResolver cr = getContentResolver();
		
		String[] result_columns = new String[] {"intkol"};
		String where = "cod="+cod +" AND "+
					   "rsd="+rsd; 
		String[] whereArgs = null;
		String order = null;
		
		Cursor cursor = cr.query(MyContentProvider.CONTENT_URI, result_columns, 
				where, whereArgs,
				order);
		
		
		int KOL_COLUMN_INDEX  = cursor.getColumnIndexOrThrow("intkol");
		
		int count = cursor.getCount();  
		
		Integer kol;
		
		if (count == 0) {	//если позиция в этом стол-чеке отсутствует
			kol = 0;
		} else {
			cursor.moveToFirst();
			kol = cursor.getInt(KOL_COLUMN_INDEX);
		}
	
		cursor.close();
		return kol;
	}


	/**
	 * Keeps two decimals by truncation: 2000 gives "2", 1250 gives "1.25" and 1257 gives "1.25".
	 */
	private String kolvoStrMili(Integer kol2) {
		
		String kolvoStr ="";
		
		if (kol2%1000 == 0) {				//Если кол-во целое
			kolvoStr = String.valueOf(kol2/1000);
		} else {							//Если кол-во дробное
			kolvoStr = String.valueOf(kol2/1000)+"."+String.format("%02d", kol2%1000/10);
		}
		return kolvoStr;
	}


   	//Запрос обновленного списка блюд
    private void regueryKolMenu() {

    	ContentResolver cr = getContentResolver();
    	String[] result_columns = {"cod",
    			"intkol", 
    			"rsd",
    			"msg"};
    	String where = null;
    	String[] whereArgs = null;
    	String order = null;

    	Cursor cursor = cr.query(MyContentProvider.CONTENT_URI, result_columns, where,
    						 whereArgs, order);

    	int COD_COLUMN_INDEX  = cursor.getColumnIndexOrThrow("cod");
    	int KOL_COLUMN_INDEX = cursor.getColumnIndexOrThrow("intkol");
		int RSD_COLUMN_INDEX = cursor.getColumnIndexOrThrow("rsd");
		int MSG_COLUMN_INDEX = cursor.getColumnIndexOrThrow("msg");
		
    	int count = cursor.getCount();
    	int rsd, rsdRecord;

		if (count == 0) {	//если таблица пуста

			reqrCod = null;
			reqrKol = null;
			reqrMsg = null;

		} else {

			//новые списки на каждый запрос
			reqrCod = new ArrayList<>();
			reqrKol = new ArrayList<>();
			reqrMsg = new ArrayList<>();

	    	cursor.moveToFirst();

			do {

	    		reqrCod.add(cursor.getInt(COD_COLUMN_INDEX));
	    		reqrKol.add(cursor.getInt(KOL_COLUMN_INDEX));

				rsdRecord = cursor.getInt(RSD_COLUMN_INDEX);
				rsd = MyAppl.rsd;

				if (rsdRecord == rsd) {
					reqrMsg.add(cursor.getString(MSG_COLUMN_INDEX));
				} else {
					reqrMsg.add("");
				}

	        	cursor.moveToNext();

	        } while (cursor.isAfterLast() == false);
		}
    	cursor.close();

    	Intent intentResponse = new Intent();
        intentResponse.setAction(ACTION_Zakaz_Update);
        intentResponse.addCategory(Intent.CATEGORY_DEFAULT);
        intentResponse.putExtra(EXTRA_REQUERY_COD, reqrCod);
        intentResponse.putExtra(EXTRA_REQUERY_KOL, reqrKol);
        intentResponse.putExtra(EXTRA_REQUERY_MSG, reqrMsg);
        sendBroadcast(intentResponse);
    }

}
