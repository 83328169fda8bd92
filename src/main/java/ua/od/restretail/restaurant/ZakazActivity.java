/*
 * Lists the current order lines from MyContentProvider with a running total, lets the waiter edit
 * a line in KeyActivity, and sends or clears the whole order through background services. A tapped
 * row is read by getRow, wrapped in a KeyDialog and sent to KeyActivity; the edited KeyDialog
 * returns through onActivityResult and goes to MyIntentSQLService. The Send button asks for a
 * table, checks MyKassaProvider for open orders on that table, then starts MyIntentSendService;
 * its reply arrives through SendBroadcastReceiver, and a success dialog then clears the order. The
 * cursor field, the static loader, lblSum and stl, and the three openZakaz arrays are shared
 * between these steps, so refresh and readOpenZakaz must run before the code that reads them.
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
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Serves as the click listener for the three buttons and for the list rows.
 */
public class ZakazActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener
{
    /**
     * Starts with no cursor; refresh supplies each new one and closes the one it replaces.
     */
    private SimpleCursorAdapter adapter;
    /**
     * Each receiver is registered in onCreate and unregistered in onDestroy, so it hears
     * broadcasts for the activity's whole lifetime, including while the activity is paused.
     */
    private BroadcastReceiver zakazBroadcastReceiver;
    private BroadcastReceiver sendBroadcastReceiver;
    private BroadcastReceiver dozakazBroadcastReceiver;

    ListView listView;
    /**
     * Static so the static pereshetSum and the receivers can reach the views; these are only valid
     * after onCreate has assigned them.
     */
    public static ProgressBar loader;
    Button butClear,butSend,butMenu;
    TextView txtZak;
    static TextView lblSum;
    /**
     * Table chosen in the send dialog when adding to an open order; displayDozakazDialog uses it
     * for its title and dozakClickListener sends with it.
     */
    public static int stl;

    /**
     * openZakaz, openTer and openNum are parallel: index i in each describes the same open order.
     * readOpenZakaz sets all three to null when the table has none.
     */
    private String[] openZakaz;
    private int[] openTer;
    private int[] openNum;
    /**
     * The list's current cursor. onClick reads its count to detect an empty order, and onDestroy
     * closes it.
     */
    private Cursor cursor;

    /**
     * Request code for KeyActivity; onActivityResult does not check it, only the result code.
     */
    private static final int SHOW_KEYACTIV=3;
    public static final String INTENTKEY_INFO = "ua.od.restretail.restaurant.intentKey_info";

    @SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zakaz);
		
		listView= (ListView) findViewById(R.id.my_list_view);
        listView.setOnItemClickListener(this);
        
		loader=(ProgressBar)findViewById(R.id.progressBar_zakaz);

		butClear = (Button) findViewById(R.id.butCLR);
        butSend = (Button) findViewById(R.id.butSEND);
        butMenu = (Button) findViewById(R.id.butMENU);
		butClear.setOnClickListener(this);
		butSend.setOnClickListener(this);
		butMenu.setOnClickListener(this);

        txtZak = (TextView)findViewById(R.id.txt_zakaz);
        lblSum = (TextView)findViewById(R.id.summaZakaz);
        // dopNum 0 means a new order. Otherwise the header shows the order being extended as
        // terminal-number plus its table, e.g. dopTer 2, dopNum 15, dopStl 7 gives "№ 2-15"
        // followed by table 7.
        if(MyAppl.dopNum == 0) {
            txtZak.setText(getString(R.string.New));
        } else {
            txtZak.setText(getString(R.string.Dop)+" \u2116 "+MyAppl.dopTer+"-"+MyAppl.dopNum+" "+getString(R.string.st_stol)+MyAppl.dopStl);
        }
 
		// Flags 0 turn off automatic requery; the list changes only when refresh swaps in a fresh
		// cursor.
		adapter = new SimpleCursorAdapter(
				this, 
				R.layout.list_item_menu, 
                null,
			    new String[] {"cod","name","price","kol","msg"},
                new int[] {R.id.textCod,R.id.textName,R.id.textPrs,R.id.textKol, R.id.textMsg},0);

        listView.setAdapter(adapter);
		
        
        zakazBroadcastReceiver = new ZakazBroadcastReceiver();
        sendBroadcastReceiver = new SendBroadcastReceiver();
        dozakazBroadcastReceiver = new DozakazBroadcastReceiver();
        // register the BroadcastReceiver
        IntentFilter intentFilterZakaz = new IntentFilter("ua.od.restretail.restaurant.intentKey_zakaz_update");
        intentFilterZakaz.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(zakazBroadcastReceiver,  intentFilterZakaz);
        IntentFilter intentFilterSend = new IntentFilter("ua.od.restretail.restaurant.intentservice.ZakazSend.RESPONSE");
        intentFilterSend.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(sendBroadcastReceiver,  intentFilterSend);
        IntentFilter intentFilterDozakaz = new IntentFilter("ua.od.restretail.restaurant.intentservice.Dozakaz.RESPONSE");
        intentFilterDozakaz.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(dozakazBroadcastReceiver,  intentFilterDozakaz);

        // onResume calls refresh again, so the list also reloads each time the user returns from
        // KeyActivity.
        refresh();
    }
	
    @Override
	protected void onResume() {
		super.onResume();
        refresh();
	}
	
    /**
     * Queries one order line by its _id. For example, rowId 7 becomes CONTENT_URI/7. The caller
     * owns the returned cursor and must close it.
     */
    private Cursor getRow(long rowId) {
		

	    ContentResolver cr = getContentResolver();
		
	    String[] result_columns = new String[] {
				"cod", "name", 
				"kol", "intkol", 
				"price", "msg", 
				"kolup"};
		
		Uri rowAddress = ContentUris.withAppendedId(MyContentProvider.CONTENT_URI, rowId);
		
	    String where = null;
	    String[] whereArgs = null;
	    String order = null;
		
	    // Запрос к провайдеру. Получаемый в результате курсор имеет тип,
	    // соответствующий типу содержимого. Это заставляет
	    // последующие методы вести себя корректно.
	    Cursor resultCursor = cr.query(rowAddress,  result_columns,
	    						where, whereArgs, order);
		
	    return resultCursor; 
	}

@Override
public void onActivityResult(int requestCode, int resultCode, Intent data) {
	
	  // первым делом проверяем код результата
	  // RESULT_OK - все нормально, пользователь только что не нажал кнопку Back   
	  super.onActivityResult(requestCode, resultCode, data);
	  // Only RESULT_OK is handled; Back or cancel leaves the order unchanged. KeyActivity must put
	  // the edited KeyDialog under INTENTKEY_INFO. The service runs asynchronously, so the list
	  // shows the edit only after a later refresh.
	  if (resultCode == RESULT_OK) {
	    KeyDialog keyDialog =
	    		(KeyDialog)data.getSerializableExtra(
	    				INTENTKEY_INFO);
	    // и передать это технарям. пусть позаботятся о грешной массе
	    startService(new Intent(this, MyIntentSQLService.class)
	    .putExtra("type", 1)
	    .putExtra("dataLine", keyDialog));
	  }
	}


	@Override
	public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
        // The id is the row's _id, which SimpleCursorAdapter takes from the "_id" column in
        // refresh's projection. The position is not used.
        Cursor cursor = getRow(id);
		
	    final int COD_COLUMN_INDEX = cursor.getColumnIndexOrThrow("cod");
	    final int NAME_COLUMN_INDEX = cursor.getColumnIndexOrThrow("name");
	    final int PRICE_COLUMN_INDEX = cursor.getColumnIndexOrThrow("price");
	    final int MSG_COLUMN_INDEX = cursor.getColumnIndexOrThrow("msg");
	    final int KOLUP_COLUMN_INDEX = cursor.getColumnIndexOrThrow("kolup");
		
	    // Проверяем, что данные вообще получены
	    int count = cursor.getCount();
	    // A row deleted since the list was drawn gives a count of 0, so nothing opens; the cursor
	    // is still closed below.
	    if (count!=0) {
		    cursor.moveToFirst();
	
		    Integer cod = cursor.getInt(COD_COLUMN_INDEX);
		    String name = cursor.getString(NAME_COLUMN_INDEX);
		    String price = cursor.getString(PRICE_COLUMN_INDEX);
		    String mesg = cursor.getString(MSG_COLUMN_INDEX);
		    Integer kolUp = cursor.getInt(KOLUP_COLUMN_INDEX);
		    // подготовим всегда нужные данные
		    KeyDialog keyDialog =new KeyDialog(cod,name,price,0,false,mesg,kolUp);
			Intent intentKey =new Intent(this, KeyActivity.class);
			intentKey.putExtra(INTENTKEY_INFO, keyDialog);
			// The edited line comes back through onActivityResult.
			startActivityForResult(intentKey, SHOW_KEYACTIV); 
	    }
	    cursor.close();
	}	
	
    @Override
    public void onClick(View v) {
        // On Send, an empty order shows a toast and closes the screen, and no waiter selected
        // (person 0) only shows a toast. A new order asks for a table first. When extending an
        // existing order, its stored table is used and the add option is forced on.
        if (v == butSend) {
            if (cursor.getCount()==0) {
                Toast.makeText(this, getString(R.string.label_zak_empty), Toast.LENGTH_SHORT).show();
                finish();
            } else {
                if(MyAppl.person == 0) {
                    Toast.makeText(this, getString(R.string.label_non_person), Toast.LENGTH_LONG).show();
                } else {
                    if (MyAppl.dopNum == 0) {
                        displayStolDialog();
                    } else {
                        displaySendDialog(MyAppl.dopStl, true);
                    }
                }
            }
        } else if (v == butClear) {
            // Clearing an already empty order just leaves the screen; otherwise the user must
            // confirm.
            if (cursor.getCount()==0) {
                Toast.makeText(this, getString(R.string.label_zak_empty), Toast.LENGTH_SHORT).show();
                finish();
            } else {
                displayClearDialog();
            }
        } else if (v == butMenu) {
            finish();
        }
    }
		
    public void displayStolDialog() {
        AlertDialog.Builder messagehanddialog = new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);

        messagehanddialog.setTitle(getString(R.string.label_stl));
        LayoutInflater inflater = getLayoutInflater();
        final View linearlayout = inflater.inflate(R.layout.numstol_dialog,null);
        messagehanddialog.setView(linearlayout);
        final EditText txtMsgHand=(EditText) linearlayout.findViewById(R.id.Stol_editText);
        messagehanddialog.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                int stol=0;
                String strStol=txtMsgHand.getText().toString();
                // Only input of 1 to 4 characters is parsed. For example, "12" gives table 12,
                // while an empty field or "12345" leaves stol at 0 and shows the error toast. An
                // entry of "0" is also rejected.
                if(strStol.length()>0 && strStol.length()<5){
                    stol=Integer.parseInt(txtMsgHand.getText().toString());
                }
                if(stol==0){
                    Toast.makeText(getApplicationContext(), getString(R.string.label_stl_err), Toast.LENGTH_SHORT).show();
                } else {
                    // readOpenZakaz fills the open-order arrays for this table, and its result
                    // decides whether the send dialog offers an add-to-order button.
                    displaySendDialog(stol, readOpenZakaz(stol));
                }
            }
        });
 
        messagehanddialog.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
 
        messagehanddialog.create();
        messagehanddialog.show();
    }

    /**
     * Offers "New" only when no existing order is being extended, and "Dop" only when IsOpenZakaz
     * is true.
     */
    private void displaySendDialog(final int stol, boolean IsOpenZakaz) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        dialog.setTitle(getString(R.string.label_send)+String.valueOf(stol));

        if (MyAppl.dopNum == 0) {
            dialog.setPositiveButton(getString(R.string.New), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    sendZakaz(0, 0, stol);
                }
            });
        }
        if(IsOpenZakaz) {
            dialog.setNeutralButton(getString(R.string.Dop), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // For a new order, the chosen table is stored in stl and the user picks one of
                    // the open orders. When already extending an order, the lines go straight to
                    // that order.
                    if (MyAppl.dopNum == 0) {
                        stl = stol;
                        displayDozakazDialog();
                    } else {
                        sendZakaz(MyAppl.dopTer, MyAppl.dopNum, MyAppl.dopStl);
                    }
                }
            });
        }
        dialog.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * ter 0 and dop 0 ask the service for a new order; non-zero values name the existing order to
     * add to. In demo mode nothing is sent. The loader stays visible until SendBroadcastReceiver
     * hides it.
     */
    private void sendZakaz(int ter, int dop, int stl) {
        if(MyAppl.demo) {
            Toast.makeText(this, getString(R.string.label_demo_start), Toast.LENGTH_SHORT).show();
        } else {
            Intent intentSendService = new Intent(getApplicationContext(), MyIntentSendService.class);
            intentSendService.putExtra("type", 0);
            intentSendService.putExtra("ter", ter);
            intentSendService.putExtra("dop", dop);
            intentSendService.putExtra("stl", stl);
            startService(intentSendService);
            loader.setVisibility(View.VISIBLE);
        }
    }

    private void displayClearDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        dialog.setTitle(getString(R.string.label_delete));
        dialog.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                deleteZakaz();
            }
        });
        dialog.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialog.setCancelable(true);
        dialog.show();
    }
    
    /**
     * Type 2 with an empty KeyDialog asks the SQL service to remove the order lines. The activity
     * closes at once, without waiting for the service.
     */
    private void deleteZakaz() {
	    KeyDialog keyDialog = new KeyDialog(0,null,null,0,false,null,0);
	    startService(new Intent(this, MyIntentSQLService.class)
	    .putExtra("type", 2)
	    .putExtra("dataLine", keyDialog));
    	finish();
    }
	
	/**
	 * Adds price × intkol / 1000 over all rows; for example, price 25.50 with intkol 1500 adds
	 * 38.25. An empty cursor shows "0.00". "%.2f" follows the default locale, so the decimal
	 * separator may be a comma. The cursor is left after its last row.
	 */
	public static void pereshetSum(Cursor cursor)
	{
		String sum="0.00";
		
	    final int PRICE_COLUMN_INDEX = cursor.getColumnIndexOrThrow("price");
	    final int KOL_COLUMN_INDEX = cursor.getColumnIndexOrThrow("intkol");
	    
	    float sumfl=0;
	    
	    int count=cursor.getCount();
	    
	    if(count!=0){

		    cursor.moveToFirst();

		    while (cursor.isAfterLast()==false) {
		    	float prise = cursor.getFloat(PRICE_COLUMN_INDEX);
		    	Integer kol=cursor.getInt(KOL_COLUMN_INDEX);
		    	sumfl = sumfl + prise*kol/1000;
		    	cursor.moveToNext();		    	
		    }
		    
		    sum=String.format("%.2f", sumfl);
	    }
	    lblSum.setText(sum);
	}	
	
	/**
	 * Receivers are removed first, so no broadcast can call refresh on a destroyed activity. The
	 * cursor is then detached from the list before it is closed.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// unregister the BroadcastReceivers
        unregisterReceiver(zakazBroadcastReceiver);
        unregisterReceiver(sendBroadcastReceiver);
        unregisterReceiver(dozakazBroadcastReceiver);
        
        adapter.swapCursor(null);
        cursor.close();
	}	

    public void refresh() {
        String[] projection = new String [] {"_id","cod", "name", "kol", "intkol",
                                            "price", "msg", "kolup"};
        String where = null;
        String[] whereArgs = null;
        String sortOrder = null;

        ContentResolver cr = this.getContentResolver();
        // Loads every order line with no filter or ordering. The projection includes "_id", which
        // SimpleCursorAdapter and onItemClick rely on.
        cursor = cr.query(MyContentProvider.CONTENT_URI, projection, where, whereArgs, sortOrder);

        // The total is recalculated on every refresh, before the new cursor goes to the list; the
        // list's earlier cursor is closed.
        pereshetSum(cursor);
        Cursor oldCursor = adapter.swapCursor(cursor);
        if (oldCursor != null) oldCursor.close();
    }

    // A BroadcastReceiver to listen to e. g. a "finished" message
    // from our backgrounded started service
    // displays a message with the result from the service
 
    public class ZakazBroadcastReceiver extends BroadcastReceiver {
    	 
        /**
         * Any zakaz_update broadcast reloads the list and the total.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        	refresh();
        }
    }

    public class SendBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A null EXTRA_SEND_OUT means success. If the two row counts differ, for example 5 and
            // 4, the success dialog carries a warning. Missing counts both default to 0 and so
            // count as equal.
            String result = intent.getStringExtra("EXTRA_SEND_OUT");
            int rowOut = intent.getIntExtra("EXTRA_SEND_ROWOUT",0);
            int rowSend = intent.getIntExtra("EXTRA_SEND_ROWSEND",0);
            if (result == null) {
                String mess = null;
                if (rowOut != rowSend) {mess = getString(R.string.label_warning);}
                displayOkDialog(mess);
            } else {
                displayErrorDialog(result);
            }
            // The loader is hidden on both success and error.
            ZakazActivity.loader.setVisibility(View.INVISIBLE);
        }

    }

    public class DozakazBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Shows the add-to-order service's text only when one is present.
            String result = intent.getStringExtra("EXTRA_OUT");
            if (result != null) {
                Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The sound plays only on a success with no warning and with sounds enabled. The dialog can't
     * be cancelled, so OK is the only way out, and it always clears the local order and closes the
     * screen.
     */
    private void displayOkDialog(final String warning) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);

        dialog.setTitle(getString(R.string.label_resp_Yes));
        if(warning != null) {
            dialog.setMessage(warning);
        } else {
            if(MyAppl.allSoundOn) {
                Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), MyAppl.ringtone);
                r.play();
            }
        }
        dialog.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                deleteZakaz();
            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * On error the order lines stay in place, so the user can send again.
     */
    private void displayErrorDialog(final String result) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this,AlertDialog.THEME_HOLO_DARK);

        dialog.setTitle(getString(R.string.label_resp_No));
        dialog.setMessage(result);
        dialog.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialog.setCancelable(true);
        dialog.show();
    }

    private void displayDozakazDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);

        // stl and openZakaz must already be set, by the Dop button and readOpenZakaz respectively.
        dialog.setTitle(getString(R.string.label_dozakaz)+String.valueOf(stl));
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.select_dialog_item, openZakaz);
        dialog.setAdapter(adapter, dozakClickListener);
        dialog.setCancelable(true);
        dialog.show();
    }

    private DialogInterface.OnClickListener dozakClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            // which is the tapped row's index in openZakaz, so the same index picks that order's
            // terminal and number.
            sendZakaz(openTer[which], openNum[which], stl);
        }
    };

    /**
     * Picks orders in MyKassaProvider for this table whose akt is below 2; for example, table 12
     * gives "akt < 2 AND stl=12". Each call resets the three arrays, so they always describe the
     * last table queried.
     */
    private boolean readOpenZakaz(int stl) {
        boolean result = false;

        ContentResolver cr = getContentResolver();

        String[] result_columns = new String[] {"ter", "num",
                "sum", "stat", "dat"};
        String where = "akt" +" < "+ String.valueOf(2) +
                " AND "+"stl"+"="+String.valueOf(stl);
        String[] whereArgs = null;
        String order = null;

        Cursor cursor = cr.query(MyKassaProvider.CONTENT_URI, result_columns, where, whereArgs, order);

        openZakaz = null;
        openTer = null;
        openNum = null;

        int count = cursor.getCount();
        if (count!=0) {
            openZakaz = new String[count];
            openTer = new int[count];
            openNum = new int[count];
            int TER_COLUMN_INDEX = cursor.getColumnIndexOrThrow("ter");
            int NUM_COLUMN_INDEX = cursor.getColumnIndexOrThrow("num");
            int SUM_COLUMN_INDEX = cursor.getColumnIndexOrThrow("sum");
            int STAT_COLUMN_INDEX = cursor.getColumnIndexOrThrow("stat");
            int DAT_COLUMN_INDEX = cursor.getColumnIndexOrThrow("dat");

            cursor.moveToFirst();
            int i=0;
            while (!cursor.isAfterLast()) {
                openTer[i] = cursor.getInt(TER_COLUMN_INDEX);
                openNum[i] = cursor.getInt(NUM_COLUMN_INDEX);
                // Each label joins stat, terminal-number, sum and dat, with the dozak string
                // resources between them.
                openZakaz[i] = cursor.getString(STAT_COLUMN_INDEX)+
                        "  \u2116 " + cursor.getString(TER_COLUMN_INDEX)+
                        "-" + cursor.getString(NUM_COLUMN_INDEX)+
                        getString(R.string.label_dozak1)+
                        cursor.getString(SUM_COLUMN_INDEX)+
                        getString(R.string.label_dozak3)+
                        cursor.getString(DAT_COLUMN_INDEX);
                cursor.moveToNext();
                i++;
            }
            // True only when at least one open order was found and the arrays hold data.
            result = true;
        }

        cursor.close();

        return result;
    }

}
