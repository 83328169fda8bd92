/*
 * Sends order data to the server at MyAppl.ipAddress over HTTP and reports the outcome by
 * broadcast. Type 0 builds one URL from every row of the order table, sends it, parses the XML
 * reply for row counts, and broadcasts the counts and status. Type 1 sends a caller-supplied
 * command and broadcasts nothing. Type 2 sends a command and broadcasts only the status. The count
 * field carries the status across methods, where null means no error and otherwise it holds error
 * text. The row counters are shared fields reset after each type 0 request.
 */
package ua.od.restretail.restaurant;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class MyIntentSendService extends IntentService {

	public static final String ACTION_Zakaz_MyIntentSendService =
			"ua.od.restretail.restaurant.intentservice.ZakazSend.RESPONSE";
	public static final String ACTION_Schet_MyIntentSendService =
			"ua.od.restretail.restaurant.intentservice.SchetSend.RESPONSE";
	public static final String EXTRA_SEND_OUT = "EXTRA_SEND_OUT";
	public static final String EXTRA_SEND_ROWOUT = "EXTRA_SEND_ROWOUT";
	public static final String EXTRA_SEND_ROWSEND = "EXTRA_SEND_ROWSEND";
	public static final String EXTRA_SEND_ROWREC = "EXTRA_SEND_ROWREC";

	/**
	 * Status text set by sendToHTTP and parseZakaz: null on success, an error string otherwise.
	 */
	private String count;
	/**
	 * The number of local rows sent; rowSend and rowRecord are taken from the server's RESULT
	 * element.
	 */
	private int rowOut;
	private int rowSend;
	private int rowRecord;


	public MyIntentSendService() {
		super("myDatanameSend");
	}

    
	@Override
	public void onCreate() {
		super.onCreate();
        
	}
    

	@Override
	protected void onHandleIntent(Intent intent) {
		String phpSend = null;
		count = null;
		int ter;
		int dop;
		int stl;
		int type = intent.getIntExtra("type", 0);
		
		if (type == 0) {				//запрос Zakaz

//			формируем запрос и отправку:
			ter = intent.getIntExtra("ter", 0);
			dop = intent.getIntExtra("dop", 0);
			stl = intent.getIntExtra("stl", 0);
			try {
				phpSend = getPhpSendCommand(ter, dop, stl);

			} catch (UnsupportedEncodingException e) {
				count = getString(R.string.error_create);
				e.printStackTrace();
			}
			// phpSend is null when the table is empty, and then nothing is sent; rowOut and
			// rowSend are then both 0, so no send error is reported.
			if (phpSend != null) {
				sendToHTTP(type, phpSend);
			}
			// A mismatch between the rows sent and the rows the server reports replaces any
			// earlier status text.
			if (rowSend != rowOut) {
				count = getString(R.string.error_send);
			}
			
			Intent intentResponse = new Intent();
	        intentResponse.setAction(ACTION_Zakaz_MyIntentSendService);
	        intentResponse.addCategory(Intent.CATEGORY_DEFAULT);
	        intentResponse.putExtra(EXTRA_SEND_OUT, count);
	        intentResponse.putExtra(EXTRA_SEND_ROWOUT, rowOut);
        	intentResponse.putExtra(EXTRA_SEND_ROWSEND, rowSend);
        	intentResponse.putExtra(EXTRA_SEND_ROWREC, rowRecord);
	        sendBroadcast(intentResponse);

			// The counters are instance fields, so they are cleared here to keep the next request
			// from seeing stale values.
			rowOut = 0;
			rowSend = 0;
			rowRecord = 0;
		} else if (type == 1) {		//отправка команды без ответа клиенту
			// The "command" extra is appended right after the database path, so it must supply its
			// own "/" and query.
			phpSend = "http://" + MyAppl.ipAddress+"/"+MyAppl.phpDataBase +
					intent.getStringExtra("command");
			sendToHTTP(type, phpSend);
			
		} else if (type == 2) {		//отправка команды с ответом клиенту
			phpSend = "http://"+MyAppl.ipAddress+"/"+MyAppl.phpDataBase+
						intent.getStringExtra("command");
			sendToHTTP(type, phpSend);
			//отправляем клиенту результат (ошибку или null)
    		Intent intentResponse = new Intent();
	        intentResponse.setAction(ACTION_Schet_MyIntentSendService);
	        intentResponse.addCategory(Intent.CATEGORY_DEFAULT);
	        intentResponse.putExtra(EXTRA_SEND_OUT, count);
	        sendBroadcast(intentResponse);

		}
	}

	
	/**
	 * Sets rowOut as a side effect, and returns null when the table has no rows.
	 */
	private String getPhpSendCommand(int ter, int dop, int stl) throws UnsupportedEncodingException {
		
		String sendCommand = null;
		
		StringBuilder builder = new StringBuilder();

		ContentResolver cr = getContentResolver();
		
    	String[] result_columns = new String[] {"cod",
    											"intkol", 
    											"rsd",
    											"msg"
    										   };
    	String where = null;
    	String[] whereArgs = null;
    	String order = null;
		
    	Cursor cursor = cr.query(MyContentProvider.CONTENT_URI, result_columns, where,
        		 whereArgs, order);
    	
		int COD_COLUMN_INDEX  = cursor.getColumnIndexOrThrow("cod");
		int KOL_COLUMN_INDEX = cursor.getColumnIndexOrThrow("intkol");
		int RSD_COLUMN_INDEX = cursor.getColumnIndexOrThrow("rsd");
		int MSG_COLUMN_INDEX = cursor.getColumnIndexOrThrow("msg");

		rowOut = cursor.getCount();  
    			
		if (rowOut != 0) {
			//формируем запрос и отправку:
			builder.append("http://");
			builder.append(MyAppl.ipAddress);
			builder.append("/");
			builder.append(MyAppl.phpDataBase);
			builder.append("/insert.php?data=");

			cursor.moveToFirst();
		        
    		do {
    			if (!cursor.isFirst()) {
    				builder.append("%7C");	// "|", which a URI carries percent-encoded
    			}
    			builder.append(cursor.getInt(COD_COLUMN_INDEX));
    			builder.append("*");
    			// Each line is sent as cod*intkol*rsd*msg, with lines separated by "|". Example:
    			// "data=12*1500*3*|7*1000*3*hot". The message and the "|" are URL-encoded.
    			builder.append(cursor.getInt(KOL_COLUMN_INDEX));
    			builder.append("*");
    			builder.append(cursor.getInt(RSD_COLUMN_INDEX));
    			builder.append("*");
    			String mesg = cursor.getString(MSG_COLUMN_INDEX);
    			if (mesg !=null) builder.append(URLEncoder.encode(mesg, "utf-8"));
    			
    			cursor.moveToNext();
            
			} while (cursor.isAfterLast() == false);
		    	
		    builder.append("&ofc=");
		    builder.append(String.valueOf(MyAppl.person));
		    builder.append("&stl=");	    	
		    builder.append(String.valueOf(stl));
		    builder.append("&ter=");
		    builder.append(String.valueOf(ter));
		    builder.append("&dop=");
		    builder.append(String.valueOf(dop));
		    
		    sendCommand = builder.toString();
		}
		cursor.close();
		return sendCommand;
	}
	
	
	/**
	 * Resets count first, so count afterwards describes only this request. Only type 0 reads the
	 * reply body.
	 */
	private void sendToHTTP(int type, String command) {
		
		count = null;
		
		try {
			
			URL urlPhp = new URL(command);
			URLConnection conn = urlPhp.openConnection();
			HttpURLConnection hConn = (HttpURLConnection)conn;
			
			if (hConn.getResponseCode() == HttpURLConnection.HTTP_OK) {

				InputStream in = hConn.getInputStream();
				
				if (type == 0) {				//Если запрос Zakaz
					
					parseZakaz(in);
				}
				in.close();
			} else {
				// A non-200 response becomes an error naming the server address.
				count = getString(R.string.error_http)+MyAppl.ipAddress;
			}
			hConn.disconnect();
		} catch(MalformedURLException e) {    	
			count = "ERROR_http: MalformedURLException";
		} catch (IOException e) {
			count = getString(R.string.error_http)+MyAppl.ipAddress;
		}
	}
	
	
	/**
	 * Scans the whole reply. In each RESULT element, the first attribute is taken as rowSend and
	 * the second as rowRecord, so their order matters, and a later RESULT overwrites an earlier
	 * one. If no RESULT appears, both stay at their previous values.
	 */
	private void parseZakaz(InputStream myInput) {

		// Обработка ответа от PHP Send
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();

			xpp.setInput(myInput, null);
			int eventType = xpp.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					if (xpp.getName().equals("RESULT")) {
						rowSend = Integer.valueOf(xpp.getAttributeValue(0));
                        rowRecord = Integer.valueOf(xpp.getAttributeValue(1));
					}
				}
				eventType = xpp.next();
			}
		} catch (XmlPullParserException e) {
			count = getString(R.string.error_odbc);
		} catch (IOException e) {
			count = getString(R.string.error_http)+ MyAppl.ipAddress;
		}
	}
}
