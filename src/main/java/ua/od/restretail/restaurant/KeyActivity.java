/*
 * Shows a keypad for entering the quantity and note of one order item. The launching intent
 * carries a KeyDialog under INTENTKEY_INFO, and onCreate copies it into fields; OK or delete sends
 * a new KeyDialog back under the same key with RESULT_OK, then finishes. Quantities are kept in
 * thousandths in kolvo. Short digit presses append through result(), long presses replace the
 * quantity with one whole digit, and the decimal dialog adds tenths and sets format. Message
 * dialogs build mesg from MyAppl.messageList or from typed text, and each handler ends with
 * refresh(), which redraws every label from the fields.
 */
package ua.od.restretail.restaurant;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class KeyActivity extends Activity implements View.OnClickListener, View.OnLongClickListener {
	
	/**
	 * Item code, passed back unchanged in every returned KeyDialog.
	 */
	private Integer cod = 0;
	// quantity, stored in thousandths
	private Integer kolvo = 0;
	/**
	 * Multiplier in thousandths (1500 means x1.5), applied to the quantity only when OK is
	 * pressed; 0 means no multiplier.
	 */
	public  Integer kolUp = 0;
	public  String kolUpStr = null;
	private String nominal = null;
	private String price = null;
	private String mesg = null;
	/**
	 * When false, digits append as whole numbers and the label shows whole units; when true,
	 * digits add whole units to a fractional value and the label shows two decimals.
	 */
	private Boolean format = false;
	private TextView txtName;
	private TextView txtKol;
	private TextView txtPrice;
	private TextView txtMsg;
	private TextView txtKolUp;
	private Button bt0;
	private Button bt1;
	private Button bt2;
	private Button bt3;
	private Button bt4;
	private Button bt5;
	private Button bt6;
	private Button bt7;
	private Button bt8;
	private Button bt9;
	private Button btMsg;
	private Button btDec;
	private Button btC;
	private Button btOK;
	private Button btDel;
	/**
	 * The item index arrives as which in decimalClickListener: index 0 cancels, and index n adds
	 * n*100 thousandths.
	 */
	private String[] dataDec = {"= Cancel =","0.100","0.200","0.300","0.400","0.500","0.600","0.700","0.800","0.900"};

	private static final String INTENTKEY_INFO = "ua.od.restretail.restaurant.intentKey_info";

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_key);
        
        txtName=(TextView) findViewById(R.id.lbl_Nominal);
        txtKol=(TextView) findViewById(R.id.lbl_Kolvo);
        txtPrice=(TextView) findViewById(R.id.lbl_Price);
        txtMsg=(TextView) findViewById(R.id.lbl_Msg);
        txtKolUp=(TextView) findViewById(R.id.lbl_KolUp);
        
        bt0=(Button)findViewById(R.id.but_0);
        bt0.setOnClickListener(this);
        bt1=(Button)findViewById(R.id.but_1);
        bt1.setOnClickListener(this);
        bt1.setOnLongClickListener(this);
        bt2=(Button)findViewById(R.id.but_2);
        bt2.setOnClickListener(this);
        bt2.setOnLongClickListener(this);
        bt3=(Button)findViewById(R.id.but_3);
        bt3.setOnClickListener(this);
        bt3.setOnLongClickListener(this);
        bt4=(Button)findViewById(R.id.but_4);
        bt4.setOnClickListener(this);
        bt4.setOnLongClickListener(this);
        bt5=(Button)findViewById(R.id.but_5);
        bt5.setOnClickListener(this);
        bt5.setOnLongClickListener(this);
        bt6=(Button)findViewById(R.id.but_6);
        bt6.setOnClickListener(this);
        bt6.setOnLongClickListener(this);
        bt7=(Button)findViewById(R.id.but_7);
        bt7.setOnClickListener(this);
        bt7.setOnLongClickListener(this);
        bt8=(Button)findViewById(R.id.but_8);
        bt8.setOnClickListener(this);
        bt8.setOnLongClickListener(this);
        bt9=(Button)findViewById(R.id.but_9);
        bt9.setOnClickListener(this);
        bt9.setOnLongClickListener(this);
        
        btMsg=(Button)findViewById(R.id.but_Msg);
        btMsg.setOnClickListener(this);
        btMsg.setOnLongClickListener(this);
        btDec=(Button)findViewById(R.id.but_Dec);
        btDec.setOnClickListener(this);
        btC=(Button)findViewById(R.id.but_C);
        btC.setOnClickListener(this);
        btOK=(Button)findViewById(R.id.but_OK);
        btOK.setOnClickListener(this);
        btDel=(Button)findViewById(R.id.but_del);
        btDel.setOnClickListener(this);
        
        // The launching intent must carry a KeyDialog under this key, and its kolUp and format
        // must be non-null, since both are unboxed below.
        KeyDialog keyDialog = (KeyDialog) getIntent().getSerializableExtra(INTENTKEY_INFO);
        cod = keyDialog.getCodDialog();
        nominal = keyDialog.getNameDialog();
        kolvo = keyDialog.getKolDialog();
        price = keyDialog.getPriceDialog();
        mesg = keyDialog.getMesgDialog();
        format = keyDialog.getFormatDialog();
        kolUp = keyDialog.getKolUpDialog();
        // Builds the multiplier label: 2000 gives "X 2" and 1500 gives "X 1.500", while 0 leaves
        // it null so the label is blank.
        if (kolUp == 0) {
           kolUpStr = null;
        }	
        else if (kolUp % 1000 == 0) 
           kolUpStr = "X " + String.valueOf(kolUp/1000);
        else 
           kolUpStr = "X " + String.valueOf(kolUp/1000) + "." + String.format("%03d", kolUp%1000);
        refresh();
    }
	
    private void refresh() {
    	// Whole mode truncates, so 2500 shows as "2"; decimal mode shows "2.50", with the default
    	// locale's separator.
    	if (!format)
    	txtKol.setText(String.valueOf(kolvo/1000));
    	else
    	txtKol.setText(String.format("%.2f", ((float)kolvo/1000)));
    	txtName.setText(nominal);
    	txtPrice.setText(price);
    	txtMsg.setText(mesg);
    	txtKolUp.setText(kolUpStr);
    }
 
    /**
     * Runs after onCreate, so the saved quantity replaces the one from the intent and is shown.
     * Format and message are not saved and come back from the intent.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
      kolvo=savedInstanceState.getInt("KOL", 0);
      refresh();
    }
 
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
      // Only the quantity survives recreation; onRestoreInstanceState reads it back under the same
      // "KOL" key.
      savedInstanceState.putInt("KOL", kolvo);
      super.onSaveInstanceState(savedInstanceState);
    }
    
	@Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.but_0: 
		     kolvo=result(kolvo, 0);
		     break;
		case R.id.but_1: 
			 kolvo=result(kolvo, 1);
		     break;
		case R.id.but_2: 
			 kolvo=result(kolvo, 2);
		     break;
		case R.id.but_3: 
			 kolvo=result(kolvo, 3);
		     break;
		case R.id.but_4: 
			 kolvo=result(kolvo, 4);
		     break;
		case R.id.but_5: 
			 kolvo=result(kolvo, 5);
		     break;
		case R.id.but_6: 
			 kolvo=result(kolvo, 6);
		     break;
		case R.id.but_7: 
			 kolvo=result(kolvo, 7);
		     break;
		case R.id.but_8: 
			 kolvo=result(kolvo, 8);
		     break;
		case R.id.but_9: 
			 kolvo=result(kolvo, 9);
		     break;
		case R.id.but_Msg: 
	         displayMessageDialog();
	         break;
		case R.id.but_Dec: 
		     displayDecimalDialog();
		     break;
		case R.id.but_C: 
			 // Clear resets the quantity, decimal mode and message but keeps the multiplier and
			 // code.
			 kolvo=0;
			 format = false;
			 mesg = null;
		     break;
		case R.id.but_del: 
			// Delete answers with quantity -1 and no name, price or message, through the same
			// RESULT_OK as OK.
			KeyDialog keyDialogReturn1 = new KeyDialog(cod, null, null, -1, false, null, 0);
			
			Intent  returnIntent1 = new Intent();
			returnIntent1.putExtra(INTENTKEY_INFO,keyDialogReturn1);
			setResult(RESULT_OK, returnIntent1);
			finish();
		     break;
		case R.id.but_OK: 
			int kol;
			// Multiplies before dividing to keep thousandths: 2000 (2) with kolUp 1500 gives
			// 3000000/1000 = 3000 (3).
			if (kolUp == 0)
				kol = kolvo;
			else 
				kol = kolvo*kolUp/1000;
			
			// A whole kolvo turns the decimal flag off in the result, even if it was reached
			// through tenths, such as 500 + 500.
			if ((kolvo%1000)==0)
				format = false;
			KeyDialog keyDialogReturn = new KeyDialog(cod, null, null, kol, format, mesg, kolUp);
			
			Intent  returnIntent = new Intent();
			returnIntent.putExtra(INTENTKEY_INFO,keyDialogReturn);
			setResult(RESULT_OK, returnIntent);
			finish();
		     break;
		}
		refresh();
	}
	
	// Appends a digit to the quantity (in thousandths)
	private Integer result(Integer kol, Integer newCfr) {
		// In whole mode, 35000 (35) /100 = 350, +7 = 357, *1000 = 357000, so pressing 7 turns 35
		// into 357. Decimal mode adds the digit as whole units instead: 2500 with 3 gives 5500.
		if (!format)
		   return (kol/100 + newCfr) * 1000;
		else
		   return (kol + newCfr*1000);
	}

	/**
	 * A long press replaces the quantity with that single whole digit and leaves decimal mode;
	 * returning true consumes the press, so onClick does not also fire.
	 */
	@Override
	public boolean onLongClick(View view) {
	   switch(view.getId()){
	   case R.id.but_1: 
		    kolvo=1000;
		    format = false;
	   	    break;
	   case R.id.but_2: 
		    kolvo=2000;
		    format = false;
	   	    break;
	   case R.id.but_3: 
		    kolvo=3000;
		    format = false;
	   	    break;
	   case R.id.but_4: 
		    kolvo=4000;
		    format = false;
	   	    break;
	   case R.id.but_5: 
		    kolvo=5000;
		    format = false;
	   	    break;
	   case R.id.but_6: 
		    kolvo=6000;
		    format = false;
	   	    break;
	   case R.id.but_7: 
		    kolvo=7000;
		    format = false;
	   	    break;
	   case R.id.but_8: 
		    kolvo=8000;
		    format = false;
	   	    break;
	   case R.id.but_9: 
		    kolvo=9000;
		    format = false;
	   	    break;
	   case R.id.but_Msg: 
		    displayMessageHandDialog();
	   	    break;
	   }			
	   refresh();
	   return true;
	}
	
	private DialogInterface.OnClickListener decimalClickListener =
		new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Each pick adds to kolvo, so choosing 0.500 twice on 2000 gives 3000. Cancel (index
			// 0) adds nothing and only leaves decimal mode, keeping any tenths already added.
			switch(which){
			case 1: kolvo += 100;
				    break;
			case 2: kolvo += 200;
			        break;
			case 3: kolvo += 300;
		            break;
			case 4: kolvo += 400;
		            break;
			case 5:  kolvo += 500;
		            break;
			case 6: kolvo += 600;
		            break;
			case 7: kolvo += 700;
		            break;
			case 8: kolvo += 800;
		            break;
			case 9: kolvo += 900;
		            break;
			}			
			if (which == 0) 
				format = false;
			else
				format = true;
			refresh();
		}
	};
	
	private DialogInterface.OnClickListener messageClickListener =
			new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The last list entry clears the message; any other entry is appended after a
				// space, so picks accumulate.
				if (which == MyAppl.messageList.size()-1)
					mesg = null;
				else
				if (mesg == null)
				    mesg = MyAppl.messageList.get(which);
				else
				    mesg = mesg + " " + MyAppl.messageList.get(which);
				
				refresh();
			}
		};
	
    public void displayMessageHandDialog() {
    	EditText txtMsgHand;
    	AlertDialog.Builder messagehanddialog = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
    	messagehanddialog.setTitle(getString (R.string.label_hand_msg));
    	LayoutInflater inflater=getLayoutInflater();
    	// Inflated without a parent because the dialog supplies its own container.
    	@SuppressLint("InflateParams") View linearlayout=inflater.inflate(R.layout.msghand_dialog, null);
    	messagehanddialog.setView(linearlayout);
    	txtMsgHand=(EditText) linearlayout.findViewById(R.id.HandMsg_editText); 
    	messagehanddialog.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
    			// Typed text is appended like list messages. Empty text still adds a trailing
    			// space when a message exists, or sets mesg to an empty string when none does.
    			if (mesg == null)
    				   mesg = txtMsgHand.getText().toString();
    				else
    				   mesg = mesg + " " + txtMsgHand.getText().toString();
    				
    				refresh();
    			}
    	});
	        messagehanddialog.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
		        	public void onClick(DialogInterface dialog, int which) {
		        	}
    	    });
    	
	    messagehanddialog.create(); 
		messagehanddialog.show();
    }	
	
	 private void displayDecimalDialog() {
		  AlertDialog.Builder  dialog = new AlertDialog.Builder(this);
	      dialog.setTitle(getString(R.string.label_dec));
	      ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, dataDec);
	      dialog.setAdapter(adapter, decimalClickListener);
	      dialog.setCancelable(true);
	      dialog.show();
	 }
	 
	 private void displayMessageDialog() {
		  AlertDialog.Builder  dialog = new AlertDialog.Builder(this);
	      dialog.setTitle(getString(R.string.label_msg));
	      // The list order is taken from the shared MyAppl.messageList, so its last item is the
	      // one that clears the message.
	      ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, MyAppl.messageList);
	      dialog.setAdapter(adapter, messageClickListener);
	      dialog.setCancelable(true);
	      dialog.show();
	 }

}
