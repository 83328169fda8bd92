/*
 * Runs data requests off the main thread. Each intent carries a request type and a command string,
 * and the service fetches XML either from bundled resources and assets in demo mode or from the
 * restaurant server over HTTP. onHandleIntent first clears all result fields, then calls one of
 * the two download methods, which choose a parse method by type. It then sends a broadcast whose
 * action depends on the type, with isError and the filled lists as extras. Type 0 instead hands
 * the message list to a Handler on the main thread, and type 4 writes order rows into a content
 * provider table rather than into the fields.
 */
package ua.od.restretail.restaurant;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class MyIntentService extends IntentService {

    /**
     * Null while a request is going well; any failure in downloading or parsing puts a user-facing
     * text here, and every broadcast sends it as EXTRA_KEY_OUT so the receiver can tell a failure
     * from an empty result.
     */
    private String isError;
    private ArrayList<String> messageList = new ArrayList<String>();
    /**
     * persCod, persName and persPass are parallel lists filled by parsePerson: the same index
     * holds the code, name and password of one person.
     */
    private ArrayList<Integer> persCod = new ArrayList<Integer>();
    private ArrayList<String> persName = new ArrayList<String>();
    private ArrayList<String> persPass = new ArrayList<String>();
    /**
     * Shared result text: parsePerson stores the KLIENT name here, parseFind the search heading
     * (or null when nothing matched), and parseDiscount the discount value (or null when none
     * came).
     */
    private String restName = "";
    /**
     * parsePanel fills only indices 1 and 2; index 0 stays null.
     */
    private String[] menuName = new String[3]; // menuCod, menuName
    /**
     * Indexed by panel code, so only codes 0 to 24 are kept; slots with no Panel tag stay null.
     */
    private String[] panelName = new String[25]; // панели в меню
    private ArrayList<Integer>  tovarKeys = new ArrayList<Integer>(); //кадрель, панель, уровень
    /**
     * The tovar lists are parallel, one index per item: parseMenu fills keys, codes, names, prices
     * and kolUp, parseFind fills codes, names, keys and kolUp, and parseKassa fills names,
     * quantities and prices.
     */
    private ArrayList<Integer>  tovarCod  = new ArrayList<Integer>();
    private ArrayList<String>   tovarName = new ArrayList<String>();
    private ArrayList<String>   tovarPrice= new ArrayList<String>();
    private ArrayList<String> tovarKolvo = new ArrayList<String>();
    private ArrayList<Integer> tovarKolUp = new ArrayList<Integer>();
    /**
     * One action per request type 1 to 7, so a receiver filtering on one action gets only that
     * kind of result.
     */
    public static final String ACTION_StartActivity_MyIntentService = "ua.od.restretail.restaurant.intentservice.StartActivity.RESPONSE";
    public static final String ACTION_Panel_MyIntentService         = "ua.od.restretail.restaurant.intentservice.Panel.RESPONSE";
    public static final String ACTION_Menu_MyIntentService          = "ua.od.restretail.restaurant.intentservice.Menu.RESPONSE";
    public static final String ACTION_Dozakaz_MyIntentService       = "ua.od.restretail.restaurant.intentservice.Dozakaz.RESPONSE";
    public static final String ACTION_Kassa_MyIntentService         = "ua.od.restretail.restaurant.intentservice.Kassa.RESPONSE";
    public static final String ACTION_Find_MyIntentService          = "ua.od.restretail.restaurant.intentservice.Find.RESPONSE";
    public static final String ACTION_Discount_MyIntentService      = "ua.od.restretail.restaurant.intentservice.Discount.RESPONSE";


    /**
     * Extra keys are reused across actions: EXTRA_KEY_OUT always holds isError, while the meaning
     * of DATA1 to DATA5 depends on the action, e.g. DATA2 is persName for the start activity but
     * tovarCod for the menu.
     */
    public static final String EXTRA_KEY_OUT    = "EXTRA_OUT";
    public static final String EXTRA_KEY_DATA1  = "EXTRA_DATA1";
    public static final String EXTRA_KEY_DATA2  = "EXTRA_DATA2";
    public static final String EXTRA_KEY_DATA3  = "EXTRA_DATA3";
    public static final String EXTRA_KEY_DATA4  = "EXTRA_DATA4";
    public static final String EXTRA_KEY_DATA5  = "EXTRA_DATA5";


    // Handler on the main thread: receives the loaded messages and hides the loader
    final Handler handlerMessage = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // 1 is the only code sent, by the type 0 branch of onHandleIntent, and obj is the list
            // that branch put in.
            if (msg.what == 1) {
                // Загрузка и вывод информационных сообщений
                MyAppl.messageList = (ArrayList<String>) msg.obj;
                // Runs on the main thread, which is why the view can be touched here and not in
                // onHandleIntent.
                StartActivity.loader.setVisibility(View.INVISIBLE);
            }
        }
    };

    /**
     * Intents are queued and handled one at a time on that worker thread, so the result fields are
     * never used by two requests at once.
     */
    public MyIntentService () { super("myDataname"); }  //Job Worker Thread.

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Cleared first so an error from an earlier request is not reported again.
        isError = null;

        // Обработка
        int type = intent.getIntExtra("type", 0);
        // The command is appended to the server URL, or in demo mode used as a file-name source or
        // search text; a missing type falls back to 0, the message request.
        String phpCommand = intent.getStringExtra("command");

        // Начало работы. Обновление объектов.

        // очистим глобальную переменную
        // new lists for each request: the ones handed to the main thread stay as they were sent
        persName = new ArrayList<String>();  persCod = new ArrayList<Integer>();  persPass = new ArrayList<String>();
        messageList = new ArrayList<String>();  restName = "";
        menuName = new String[3];  panelName = new String[25];
        tovarKeys = new ArrayList<Integer>();  tovarCod = new ArrayList<Integer>();  tovarName = new ArrayList<String>();
        tovarPrice = new ArrayList<String>();  tovarKolvo = new ArrayList<String>();  tovarKolUp = new ArrayList<Integer>();

        // Both download paths return only after parsing, so the fields are complete before the
        // broadcast below is built.
        if (MyAppl.demo) downloadfromRes(type, phpCommand);  // obtain data from a resource in demo-mode
        else             downloadfromHTTP(type, phpCommand); // obtain a data over internet

        // No broadcast for type 0, and with an empty list nothing is sent at all.
        if (type==0) { // информационные сообщения
            // Обработка и вывод информационных сообщений
            if (messageList.size() != 0) {
                // The list object itself travels in the message; since a fresh list is made per
                // request, later requests never change what the main thread received.
                Message msg = handlerMessage.obtainMessage(1, messageList); // 1-для обновления объекта messageList
                handlerMessage.sendMessage(msg);
            }
        }
        else if (type==1) { // Отдельная обработка переключения авторизации

            final Intent broadcastIntentFrgStartActivity = new Intent();
            broadcastIntentFrgStartActivity.setAction(ACTION_StartActivity_MyIntentService);
            broadcastIntentFrgStartActivity.addCategory(Intent.CATEGORY_DEFAULT);
            // Type 1 result: person codes, names and passwords plus the restaurant name from the
            // KLIENT tag.
            broadcastIntentFrgStartActivity.putExtra(EXTRA_KEY_OUT, isError);
            broadcastIntentFrgStartActivity.putExtra(EXTRA_KEY_DATA1, persCod);
            broadcastIntentFrgStartActivity.putExtra(EXTRA_KEY_DATA2, persName);
            broadcastIntentFrgStartActivity.putExtra(EXTRA_KEY_DATA3, persPass);
            broadcastIntentFrgStartActivity.putExtra(EXTRA_KEY_DATA4, restName);
            this.sendBroadcast(broadcastIntentFrgStartActivity);
        }
        else if (type==2) {
            // обновление панели
            final Intent broadcastIntentFrg1Panel = new Intent();
            broadcastIntentFrg1Panel.setAction(ACTION_Panel_MyIntentService);
            broadcastIntentFrg1Panel.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntentFrg1Panel.putExtra(EXTRA_KEY_OUT, isError);
            // Panel result: menuName with its null index 0, and panelName indexed by panel code.
            broadcastIntentFrg1Panel.putExtra(EXTRA_KEY_DATA1, menuName);
            broadcastIntentFrg1Panel.putExtra(EXTRA_KEY_DATA2, panelName);
            this.sendBroadcast(broadcastIntentFrg1Panel);
        }
        else if (type==3) {
            // обновление меню
            final Intent broadcastIntentFrg2TovMenu = new Intent();
            broadcastIntentFrg2TovMenu.setAction(ACTION_Menu_MyIntentService);
            broadcastIntentFrg2TovMenu.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntentFrg2TovMenu.putExtra(EXTRA_KEY_OUT, isError);
            broadcastIntentFrg2TovMenu.putExtra(EXTRA_KEY_DATA1, tovarKeys);
            broadcastIntentFrg2TovMenu.putExtra(EXTRA_KEY_DATA2, tovarCod );
            broadcastIntentFrg2TovMenu.putExtra(EXTRA_KEY_DATA3, tovarName );
            broadcastIntentFrg2TovMenu.putExtra(EXTRA_KEY_DATA4, tovarPrice );
            broadcastIntentFrg2TovMenu.putExtra(EXTRA_KEY_DATA5, tovarKolUp );
            this.sendBroadcast(broadcastIntentFrg2TovMenu);
        }
        else if (type==4){
            final Intent broadcastIntentFrg3DoZakaz = new Intent();
            broadcastIntentFrg3DoZakaz.setAction(ACTION_Dozakaz_MyIntentService);
            broadcastIntentFrg3DoZakaz.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntentFrg3DoZakaz.putExtra(EXTRA_KEY_OUT, isError);
            // Type 4 sends only the error text, since parseZakaz stores its rows in the provider
            // table instead of in fields.
            this.sendBroadcast(broadcastIntentFrg3DoZakaz);
        }
        else if (type==5) {
            final Intent broadcastIntentFrg4Kassa = new Intent();
            broadcastIntentFrg4Kassa.setAction(ACTION_Kassa_MyIntentService);
            broadcastIntentFrg4Kassa.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntentFrg4Kassa.putExtra(EXTRA_KEY_OUT, isError);
            // Kassa extras carry quantity first, then name and price.
            broadcastIntentFrg4Kassa.putExtra(EXTRA_KEY_DATA1, tovarKolvo);
            broadcastIntentFrg4Kassa.putExtra(EXTRA_KEY_DATA2, tovarName);
            broadcastIntentFrg4Kassa.putExtra(EXTRA_KEY_DATA3, tovarPrice);
            this.sendBroadcast(broadcastIntentFrg4Kassa);
        }
        else if (type==6) { // поиск товара
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_Find_MyIntentService);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_KEY_OUT, isError);
            // For search, DATA1 is codes and DATA3 is keys, the reverse of the menu broadcast
            // order; DATA5 is the heading, null when nothing matched.
            broadcastIntent.putExtra(EXTRA_KEY_DATA1, tovarCod );
            broadcastIntent.putExtra(EXTRA_KEY_DATA2, tovarName );
            broadcastIntent.putExtra(EXTRA_KEY_DATA3, tovarKeys );
            broadcastIntent.putExtra(EXTRA_KEY_DATA4, tovarKolUp );
            broadcastIntent.putExtra(EXTRA_KEY_DATA5, restName );
            this.sendBroadcast(broadcastIntent);
        }
        else if (type==7) { // код скидки/карты
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_Discount_MyIntentService);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_KEY_OUT, isError);
            // Discount value, or null when the reply had none.
            broadcastIntent.putExtra(EXTRA_KEY_DATA1, restName );
            this.sendBroadcast(broadcastIntent);
        }

    }

    /**
     * Demo-mode source that reads bundled XML instead of the server. Types 1 and 7 have no branch,
     * so their broadcasts go out with the empty values set in onHandleIntent and no error.
     */
    private void downloadfromRes (int p_Type, String phpCommand){
        InputStream inputStr = null;
        if (p_Type==0){
            inputStr = getResources().openRawResource(R.raw.mesg); //читаем из хмл ресурса
            parseMesg(inputStr);
        } else if (p_Type == 2) {
            inputStr = getResources().openRawResource(R.raw.panel);
            parsePanel(inputStr);
        }
        else if (p_Type==3) {
            // Keeps only digits, e.g. a command "?m=12&p=3" gives "123.xml" in assets.
            String nomS = phpCommand.replaceAll("[^0-9]+", ""); // имя файла из цифр команды
            try {
                // A missing asset is only printed; isError stays null, so the menu comes back
                // empty without an error.
                inputStr = getAssets().open(nomS+".xml");
                parseMenu(inputStr);
            } catch (IOException e) { e.printStackTrace(); }
        }
        else if (p_Type==4) {
            inputStr = getResources().openRawResource(R.raw.kassa);
            parseZakaz(inputStr);
        }
        else if (p_Type==5) {
            String parK = phpCommand.replaceAll("[^0-9]+", ""); // имя файла из цифр команды
            try {
                inputStr = getAssets().open(parK+".xml");
                parseKassa(inputStr);
            } catch (IOException e) { e.printStackTrace(); }
        }
        else if (p_Type==6) {
            // поиск товара по всей базе
            inputStr = getResources().openRawResource(R.raw.mfind);
            // Here the command is the search text, compared against lowercased item names in
            // parseFind.
            parseFind(inputStr, phpCommand);
        }
        // One close covers every branch; the parse methods never close their stream.
        try { if (inputStr != null) inputStr.close(); } catch (IOException e) { e.printStackTrace(); }
    }

    /**
     * Server source: one request per call to the URL built from the stored server address,
     * database path and command, then the same type-to-parser mapping as demo mode plus types 1
     * and 7.
     */
    private void downloadfromHTTP (int p_Type, String phpCommand) {

        String myFeed = "http://"+ MyAppl.ipAddress+"/"+MyAppl.phpDataBase + phpCommand;
        try {
            URL url = new URL(myFeed);
            URLConnection connection = url.openConnection();
            HttpURLConnection httpConnection = (HttpURLConnection) connection;

            // getResponseCode opens the connection and waits for the reply; any status other than
            // 200 is reported as an HTTP error naming the server address.
            int responseCode = httpConnection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {

                InputStream in = httpConnection.getInputStream();

                if (p_Type==0){
                    parseMesg(in);
                } else if (p_Type==1) {
                    parsePerson(in);
                } else if (p_Type==2) {
                    parsePanel(in);
                } else if (p_Type==3) {
                    parseMenu(in);
                } else if (p_Type==4) {
                    parseZakaz(in);
                } else if (p_Type==5) {
                    parseKassa(in);
                } else if (p_Type==6) {
                    // поиск товара по всей базе
                    parseFind(in, null);
                } else if (p_Type==7) {
                    // код скидки/карты
                    parseDiscount(in);
                }
                // Closed only on the success path, after the chosen parser has read the whole
                // stream.
                in.close();
            }
            else {
                isError = getString(R.string.error_http) + MyAppl.ipAddress;
            }
            httpConnection.disconnect();
        } catch (MalformedURLException e) { isError = "ERROR_http: MalformedURLException"; }
          catch (IOException e) { isError = getString(R.string.error_http) + MyAppl.ipAddress; }
    }

    /**
     * Collects attribute 0 of every item tag in document order.
     */
    private void parseMesg(InputStream p_in){

        // XML errors report error_odbc and stream errors the HTTP error; the list keeps whatever
        // was added before the failure.
        try {

            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(p_in, null);

            int eventType = xpp.getEventType();
            // Пролистываем XML
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("item") ) {
                    messageList.add(xpp.getAttributeValue(0));
                }
                eventType = xpp.next();
            }
            // Appends one extra entry only when at least one message arrived, so an empty reply
            // stays empty and the type 0 branch sends nothing.
            if (messageList.size()>0) messageList.add(getString(R.string.delete_msg));

        } catch (XmlPullParserException e) { isError = getString(R.string.error_odbc); }
          catch (IOException e) { isError = getString(R.string.error_http) + MyAppl.ipAddress; }

    }

    /**
     * Reads the KLIENT tag for the restaurant name and print flag, and each item tag into the
     * three person lists; attribute 0 of an item is not read.
     */
    private void parsePerson (InputStream p_in) {
        try {

            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(p_in, null);

            int eventType = xpp.getEventType();
            // Пролистываем XML
            while (eventType != XmlPullParser.END_DOCUMENT) {

                if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("KLIENT") ) {
                    restName = xpp.getAttributeValue(0);
                    // Only a value of 1 changes MyAppl.printSchet; any other value leaves it as it
                    // was.
                    if (Integer.valueOf(xpp.getAttributeValue(1))==1) { MyAppl.printSchet = true;}
                }

                if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("item") ) {
                    persCod.add(Integer.valueOf(xpp.getAttributeValue(1)));
                    persName.add(xpp.getAttributeValue(2));
                    persPass.add(xpp.getAttributeValue(3));
                }
                eventType = xpp.next();
            }
        } catch (XmlPullParserException e) {isError = getString(R.string.error_odbc);}
          catch (IOException e) {isError = getString(R.string.error_http)+ MyAppl.ipAddress;}
    }

    private void parsePanel (InputStream p_in) {
        try {

            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(p_in, null);
            int eventType = xpp.getEventType();
            // Пролистываем XML
            while (eventType != XmlPullParser.END_DOCUMENT) {

                // MENU attributes 0 and 1 go to menuName indices 1 and 2.
                if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("MENU") ) {
                    menuName[1] = xpp.getAttributeValue(0);
                    menuName[2] = xpp.getAttributeValue(1);
                }

                if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("Panel") ) {
                    int panelCod = Integer.valueOf(xpp.getAttributeValue(0));
                    // Panel codes outside the array, e.g. 25 or -1, are dropped.
                    if (panelCod >= 0 && panelCod < panelName.length) {
                        panelName[panelCod] = xpp.getAttributeValue(1);
                    }
                }

                eventType = xpp.next();
            }

        }
        catch (XmlPullParserException e) {isError = getString(R.string.error_odbc);}
        catch (IOException e) {isError = getString(R.string.error_http)+ MyAppl.ipAddress;}
    }

    /**
     * Each item gives one entry in all five menu lists, from attributes 0 to 4 in order, keeping
     * the lists the same length.
     */
    private void parseMenu (InputStream p_in) {
        try {

            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(p_in, null);
            int eventType = xpp.getEventType();

            // парсинг меню
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("item") ) {
                    tovarKeys.add(Integer.valueOf(xpp.getAttributeValue(0)));
                    tovarCod .add(Integer.valueOf(xpp.getAttributeValue(1)));
                    tovarName.add(xpp.getAttributeValue(2));
                    tovarPrice.add(xpp.getAttributeValue(3));
                    tovarKolUp.add(Integer.valueOf(xpp.getAttributeValue(4)));
                }
                eventType = xpp.next();
            }
        }
        catch (XmlPullParserException e) {isError = getString(R.string.error_odbc);}
        catch (IOException e) {isError = getString(R.string.error_http)+ MyAppl.ipAddress;}
    }

    /**
     * Rewrites the kassa table from the reply, turning each item tag's eight attributes into one
     * row through addKassa.
     */
    private void parseZakaz (InputStream p_in) {

        // Deleting before parsing means the table holds only this reply's rows; if the reply fails
        // partway, it keeps the rows inserted so far.
        deleteKassa(); // очистим таблицу в базе данных

        try {

            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(p_in, null);
            int eventType = xpp.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {

                if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("item") ) {
                    addKassa(
                        Integer.valueOf(xpp.getAttributeValue(0)),
                        Integer.valueOf(xpp.getAttributeValue(1)),
                        xpp.getAttributeValue(2),
                        Integer.valueOf(xpp.getAttributeValue(3)),
                        Integer.valueOf(xpp.getAttributeValue(4)),
                        xpp.getAttributeValue(5),
                        xpp.getAttributeValue(6),
                        xpp.getAttributeValue(7));
                }
                eventType = xpp.next();
            }
        }
        catch (XmlPullParserException e) {isError = getString(R.string.error_odbc);}
        catch (IOException e) {isError = getString(R.string.error_http)+ MyAppl.ipAddress;}
    }

    /**
     * In demo mode the whole item file is filtered here by name; from the server every item is
     * taken as sent.
     */
    private void parseFind (InputStream p_in, String phpCommand) {
        try {

            boolean ok = false;
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();

            xpp.setInput(p_in, null);
            int eventType = xpp.getEventType();

            // парсинг результатов поиска
            while (eventType != XmlPullParser.END_DOCUMENT) {

                if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("FIND") ) {
                    // In demo mode the heading is the search text itself.
                    if (MyAppl.demo) restName = phpCommand;
                    else restName = xpp.getAttributeValue(0);
                }

                if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("item") ) {

                    if (MyAppl.demo) {
                        // Only the name is lowercased, so a match needs lowercase search text:
                        // "soup" matches "Soup", but "Soup" matches nothing.
                        String sF = xpp.getAttributeValue(1).toLowerCase();
                        if (sF.contains(phpCommand)) {
                            tovarCod.add(Integer.valueOf(xpp.getAttributeValue(0)));
                            tovarName.add(xpp.getAttributeValue(1));
                            tovarKeys.add(Integer.valueOf(xpp.getAttributeValue(2)));
                            tovarKolUp.add(Integer.valueOf(xpp.getAttributeValue(3)));
                            ok = true;
                        }
                    }
                    else {
                        tovarCod.add(Integer.valueOf(xpp.getAttributeValue(0)));
                        tovarName.add(xpp.getAttributeValue(1));
                        tovarKeys.add(Integer.valueOf(xpp.getAttributeValue(2)));
                        tovarKolUp.add(Integer.valueOf(xpp.getAttributeValue(3)));
                        ok = true;
                    }
                }
                eventType = xpp.next();
            }
            // No item kept, so the heading becomes null, which the find broadcast passes on as
            // DATA5.
            if (!ok) restName = null;

        }
        catch (XmlPullParserException e) {isError = getString(R.string.error_odbc);}
        catch (IOException e) {isError = getString(R.string.error_http)+ MyAppl.ipAddress;}
    }

    /**
     * Keeps attribute 0 of the last DISCOUNT tag in restName.
     */
    private void parseDiscount (InputStream p_in){
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();

            xpp.setInput(p_in, null);
            int eventType = xpp.getEventType();

            // парсинг скидки
            while (eventType != XmlPullParser.END_DOCUMENT) {

                if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("DISCOUNT") ) {
                    restName = xpp.getAttributeValue(0);
                }
                eventType = xpp.next();
            }
            // restName starts as an empty string from onHandleIntent, so a missing tag and an
            // empty attribute both end as null.
            if (restName.length()==0) restName = null;
        }
        catch (XmlPullParserException e) {isError = getString(R.string.error_odbc);}
        catch (IOException e) {isError = getString(R.string.error_http)+ MyAppl.ipAddress;}
    }

    //Процедура для удаления строк из таблицы  кассы
    private void deleteKassa() {
        ContentResolver cr = getContentResolver();
        // A null selection deletes every row in the table.
        cr.delete(MyKassaProvider.CONTENT_URI, null, null);
    }

    //Процедура для добавления строк в таблицу  кассы
    private void addKassa(int ter, int num, String sum, int stl, int akt,
                          String stat, String skid, String dat){
        // An akt of 2 replaces the status text with a fixed bill label.
        if (akt==2){ stat="СЧЁТ"; }
        // A non-empty skid must be an integer; negative values become a percent label (e.g. "-5"
        // gives "скидка -5%") and others a card label.
        if (skid.length()>0){
            if (Integer.valueOf(skid) < 0) { skid = "скидка "+ skid +"%"; }
            else { skid = "д.карта "+ skid; }
        }
        ContentValues newValues = new ContentValues();
        newValues.put("ter", ter); //№ терминала
        newValues.put("num", num); //№ чека
        newValues.put("sum", sum); //сумма чека
        newValues.put("stl", stl); //№ столика
        newValues.put("akt", akt); //признак счёта
        newValues.put("stat", stat); //статус чека
        newValues.put("skid", skid); //скидка
        newValues.put("dat", dat); //дата чека
        ContentResolver cr = getContentResolver();
        // One provider insert per item, each row built from the values above.
        cr.insert(MyKassaProvider.CONTENT_URI, newValues);
    }

    /**
     * Reads order lines for the kassa broadcast: attributes 1 to 3 give name, quantity and price,
     * and attribute 0 is skipped.
     */
    private void parseKassa (InputStream p_in){

        try {

            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(p_in, null);

            int eventType = xpp.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {

                if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("item") ) {
                    tovarName.add(xpp.getAttributeValue(1));
                    tovarKolvo.add(xpp.getAttributeValue(2));
                    tovarPrice.add(xpp.getAttributeValue(3));
                }
                eventType = xpp.next();
            }
        }
        catch (XmlPullParserException e) {isError = getString(R.string.error_odbc);}
        catch (IOException e) {isError = getString(R.string.error_http)+ MyAppl.ipAddress;}
    }




}
